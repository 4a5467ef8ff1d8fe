/*
 * Turns images from files, MediaStore content URIs, data: URIs and streams into Bitmaps, and wraps
 * bitmaps in Drawables laid out by a scale keyword: none, center, fill, fitWidth, fitHeight,
 * repeat or clip(...). File loading first asks MediaStore for a content URI that matches the
 * absolute path and decodes through the ContentResolver; otherwise it reads the file directly. The
 * three scaleImage variants share one keyword chain. Fit modes wrap the drawable in an
 * InsetDrawable, and clip hands cap insets to NinePatchBitmapFactory. Target sizes are multiplied
 * by ScreenScale factors before use.
 */
package com.hp.eos.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Gravity;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.meta.ScreenScale;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jivesoftware.smack.util.Base64;

public final class BitmapUtils {

	private final static String TAG = "BitmapUtils";
	
	/**
	 * Matches clip(a), clip(a, b) or clip(a, b, c, d), where each value is an integer or a
	 * decimal. The four numbers land in capture groups 1, 4, 7 and 9, which the CLIP_POS constants
	 * name.
	 */
	private final static Pattern PATTERN_CLIP = Pattern.compile(
			"clip\\s*\\(\\s*(\\d+(\\.\\d+)?)\\s*(,\\s*(\\d+(\\.\\d+)?))?\\s*(,\\s*(\\d+(\\.\\d+)?)\\s*,\\s*(\\d+(\\.\\d+)?))?\\s*\\)");
	
	/**
	 * Captures an optional type/subtype in group 1, the charset in group 3, the literal ;base64
	 * flag in group 4 and the payload after the comma in group 5.
	 */
	private final static Pattern PATTERN_DATA_URI = Pattern
			.compile("data:([\\w\\d-]+/[\\w\\d-]+)?(;charset=([\\w-]+))?(;base64)?,(.+)");
	
    /**
     * Group indexes into a PATTERN_CLIP match. The groups in between hold fractional parts and the
     * optional comma-led wrappers.
     */
    private final static int CLIP_POS_TOP = 1;
    private final static int CLIP_POS_RIGHT = 4;
    private final static int CLIP_POS_BOTTOM = 7;
    private final static int CLIP_POS_LEFT = 9;

	/**
	 * Returns null when the file is null, missing or a directory; otherwise doLoadImage decides,
	 * and it can also return null.
	 */
	public static Bitmap loadImage(File file) {
		if(file != null && file.exists() && file.isFile()) {
			return doLoadImage(file);
		}
		
		return null;
	}
    
	private static Bitmap doLoadImage(File file) {
		Bitmap bitmap = null;
		
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = config;
		opts.inPurgeable = true;
        
        opts.inInputShareable = true;
        
        try {
        	// The MediaStore lookup uses the current activity. A match is decoded through a
        	// read-only file descriptor from the ContentResolver.
        	Uri uri = getImageContentUri(CAPManager.getCurrentActivity(), file.getAbsolutePath());
        	if(uri != null) {
        		bitmap = getBitmapFromUri(CAPManager.getCurrentActivity(), uri, opts);
        	}else{
        		// With no MediaStore row, the bitmap is decoded straight from the file on disk.
        		InputStream stream = new FileInputStream(new File(file.getAbsolutePath()));
        		Rect rect = new Rect();
    			bitmap = BitmapFactory.decodeStream(stream, rect, opts);
    			stream.close();
            }
        	
        } catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;		
	}

	/**
	 * The whole string must match PATTERN_DATA_URI. Otherwise the result is null, as it is for a
	 * short or malformed percent escape or for bytes BitmapFactory cannot decode.
	 */
	public static Bitmap loadDataImage(String src) {
		Matcher matcher = PATTERN_DATA_URI.matcher(src);
		if(matcher.matches()) {
			String mimeType = matcher.group(1);
			String charset = matcher.group(3);
			String base64 = matcher.group(4);
			String data = matcher.group(5);

			byte[] buffer = null;
			// Without the ;base64 flag, the payload is treated as percent-encoded text and decoded
			// byte by byte.
			if(StringUtils.isEmpty(base64)) {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				int len = data.length();
				for(int i=0 ; i<len ; i++) {
					char ch = data.charAt(i);
					if(ch == '%') {
						// A '%' needs two characters after it: "%4" at the end of the payload
						// gives i+2 == len and fails.
						if(i+2 >= len) {
							return null;
						}

						// Example: "%3F" gives (3 << 4) | 15 = 0x3F. A bad digit makes parseHex
						// return -1, and shifting -1 or OR-ing it in keeps the result negative, so
						// the check below rejects it.
						int hex = (parseHex(data.charAt(i+1)) << 4) | parseHex(data.charAt(i+2));
						if(hex < 0 || hex > 0xff) {
							return null;
						}

						bao.write(hex);
						// Skips the two hex digits just consumed; the loop's own i++ then moves
						// past them.
						i += 2;
					}else{
						// Plain characters are written as their low 8 bits.
						bao.write(ch);
					}
				}

				buffer = bao.toByteArray();
			}else{
				buffer = Base64.decode(data);
			}

			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = config;
			opts.inPurgeable = true;

			opts.inInputShareable = true;

			return BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);
		}

		return null;
	}

	/**
	 * Value of one hex digit in either case, or -1 for any other character.
	 */
	private static int parseHex(char ch) {
		if(ch >= '0' && ch <= '9') {
			return ch - '0';
		}

		if(ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		}

		if(ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		}

		return -1;
	}

	/**
	 * Wraps the bitmap in a BitmapDrawable at the bitmap's own density. Its gravity or insets then
	 * follow the scale keyword, matched case-insensitively. Fit modes multiply totalWidth and
	 * totalHeight by the default scale, and clip values are multiplied by the image scale. A
	 * keyword that matches nothing keeps top-left gravity.
	 */
	public static Drawable scaleImage(Bitmap bitmap, String path, String scale, int totalWidth, int totalHeight, ScreenScale screenScale){
		BitmapDrawable drawable = new BitmapDrawable(CAPManager.getResources(), bitmap);
		drawable.setTargetDensity(bitmap.getDensity());

        //Clip
        drawable.setGravity(Gravity.TOP | Gravity.LEFT);

		// A missing keyword or a non-positive target size falls back to stretching the bitmap over
		// the whole bounds.
		if(scale == null || scale.length() == 0 || totalWidth <= 0 || totalHeight <= 0) {
			drawable.setGravity(Gravity.FILL);
			return drawable;
		}

		// Lowercasing in Locale.US lets "fitWidth" and "Clip(...)" match the keywords below.
		scale = scale.toLowerCase(Locale.US);
		
		if(scale.equals("none")) {
			drawable.setGravity(Gravity.TOP | Gravity.LEFT);
		} else if(scale.equals("center")) {
			drawable.setGravity(Gravity.CENTER);
		}else if(scale.equals("fill")) {
			drawable.setGravity(Gravity.FILL);
		}else if(scale.equals("fitwidth")) {
			// Example: totalWidth 100, totalHeight 200 and default scale 2 give w = 200. A 400x300
			// bitmap then gives h = 200*300/400 = 150 and a bottom inset of 400 - 150 = 250, so
			// the image fills the width at its own aspect ratio along the top.
			int w = (int)(totalWidth * screenScale.getDefaultScale());
			// A bitmap already at the target width is returned as is, keeping top-left gravity.
			if(bitmap.getWidth() == w) {
				return drawable;
			}

			int h = w * bitmap.getHeight() / bitmap.getWidth();

			drawable.setGravity(Gravity.FILL);
			return new InsetDrawable(drawable, 0, 0, 0, (int)(totalHeight * screenScale.getDefaultScale() - h));
		}else if(scale.equals("fitheight")) {
			// Mirrors fitwidth: the image takes the full height, its width follows from the aspect
			// ratio, and the remainder is inset on the right.
			int h = (int)(totalHeight * screenScale.getDefaultScale());
			if(bitmap.getHeight() == h) {
				return drawable;
			}

			int w = h * bitmap.getWidth() / bitmap.getHeight();
			drawable.setGravity(Gravity.FILL);
			return new InsetDrawable(drawable, 0, 0, (int)(totalWidth * screenScale.getDefaultScale() - w), 0);
		}else if(scale.equals("repeat")) {
			// Tiles the bitmap both horizontally and vertically.
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			drawable.setDither(true);
		}else{
			// clip(top[, right][, bottom, left]) builds a nine-patch with these cap insets
			Matcher matcher = PATTERN_CLIP.matcher(scale);
			// Example: clip(10) gives 10 on all four sides. clip(10, 20) gives top 10, right 20,
			// bottom 10 and left 20. clip(10, 20, 30, 40) uses each value as given. Missing groups
			// are null, so toFloat returns the fallback it is given.
			if(matcher.matches()) {
				int top = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_TOP));
				int right = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_RIGHT), top);
				int bottom = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_BOTTOM), top);
				int left = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_LEFT), right);

                // The last two insets are the bottom and right cap lines, measured from the
                // top-left corner. A 100x60 bitmap with clip(10) and image scale 2 gives 20, 20,
                // 40, 80.
                return NinePatchBitmapFactory.createNinePathWithCapInsets(CAPManager.getContext().getResources(), bitmap,
                        (int)(top * screenScale.getImageScale()), (int)(left * screenScale.getImageScale() ), bitmap.getHeight() - (int)(bottom * screenScale.getImageScale()) , bitmap.getWidth() - (int)(right * screenScale.getImageScale()), path);
			}
		}

		return drawable;
	}

    /**
     * Applies the same keyword handling to a RealtimeDrawable directly. Sizes come from the
     * drawable's getWidth and getHeight, and clip builds the nine-patch from its getBitmap with a
     * null path.
     */
    public static Drawable scaleImage(RealtimeDrawable drawable, String scale, int totalWidth, int totalHeight, ScreenScale screenScale){
        Drawable tmpDrawable = drawable;
        //Clip
        drawable.setGravity(Gravity.TOP | Gravity.LEFT);

        // The destination size is set before the early return, so every branch, the fallback
        // included, carries the scaled target size.
        drawable.setDestWidth((int)(totalWidth * screenScale.getDefaultScale()));
        drawable.setDestHeight((int)(totalHeight * screenScale.getDefaultScale()));

        if(scale == null || scale.length() == 0 || totalWidth <= 0 || totalHeight <= 0) {
            drawable.setGravity(Gravity.FILL);
            return drawable;
        }

        scale = scale.toLowerCase(Locale.US);

        if(scale.equals("none")) {
            drawable.setGravity(Gravity.TOP | Gravity.LEFT);
        } else if(scale.equals("center")) {
            drawable.setGravity(Gravity.CENTER);
        }else if(scale.equals("fill")) {
            drawable.setGravity(Gravity.FILL);
        }else if(scale.equals("fitwidth")) {
            int w = (int)(totalWidth * screenScale.getDefaultScale());
            if(drawable.getWidth() == w) {
                return drawable;
            }

            int h = w * drawable.getHeight() / drawable.getWidth();

            drawable.setGravity(Gravity.FILL);
            return new InsetDrawable(drawable, 0, 0, 0, (int)(totalHeight * screenScale.getDefaultScale() - h));
        }else if(scale.equals("fitheight")) {
            int h = (int)(totalHeight * screenScale.getDefaultScale());
            if(drawable.getHeight() == h) {
                return drawable;
            }

            int w = h * drawable.getWidth() / drawable.getHeight();
            drawable.setGravity(Gravity.FILL);
            return new InsetDrawable(drawable, 0, 0, (int)(totalWidth * screenScale.getDefaultScale() - w), 0);
        }else if(scale.equals("repeat")) {
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            drawable.setDither(true);
        }else{
            // clip(top[, right][, bottom, left]) builds a nine-patch with these cap insets
            Matcher matcher = PATTERN_CLIP.matcher(scale);
            if(matcher.matches()) {
                int top = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_TOP));
                int right = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_RIGHT), top);
                int bottom = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_BOTTOM), top);
                int left = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_LEFT), right);

                Bitmap tmpBitmap = drawable.getBitmap();
                tmpDrawable = NinePatchBitmapFactory.createNinePathWithCapInsets(CAPManager.getContext().getResources(), tmpBitmap,
                        (int)(top * screenScale.getImageScale()), (int)(left * screenScale.getImageScale() ), drawable.getHeight() - (int)(bottom * screenScale.getImageScale()) , drawable.getWidth() - (int)(right * screenScale.getImageScale()), null);

                return tmpDrawable;
            }
        }

        return tmpDrawable;
    }

    /**
     * Widget variant of scaleImage. A null keyword defaults to fitWidth, and an empty keyword or a
     * non-positive size keeps top-left gravity instead of filling.
     */
    public static Drawable scaleImageWidget(Bitmap bitmap, String path, String scale, int totalWidth, int totalHeight, ScreenScale screenScale){
        if(scale == null) {
            // This is lowercased below, so it reaches the fitwidth branch.
            scale = "fitWidth";
        }
        BitmapDrawable drawable = new BitmapDrawable(CAPManager.getContext().getResources(), bitmap);
        drawable.setTargetDensity(bitmap.getDensity());

        //Clip
        drawable.setGravity(Gravity.TOP | Gravity.LEFT);


        if(scale == null || scale.length() == 0 || totalWidth <= 0 || totalHeight <= 0) {
            drawable.setGravity(Gravity.TOP | Gravity.LEFT);
            return drawable;
        }

        scale = scale.toLowerCase(Locale.US);

        if(scale.equals("none")) {
            drawable.setGravity(Gravity.TOP | Gravity.LEFT);
        } else if(scale.equals("center")) {
            drawable.setGravity(Gravity.CENTER);
        }else if(scale.equals("fill")) {
            drawable.setGravity(Gravity.FILL);
        }else if(scale.equals("fitwidth")) {
            int w = (int)(totalWidth * screenScale.getDefaultScale());
            if(bitmap.getWidth() == w) {
                return drawable;
            }

            int h = w * bitmap.getHeight() / bitmap.getWidth();

            drawable.setGravity(Gravity.FILL);
            return new InsetDrawable(drawable, 0, 0, 0, (int)(totalHeight * screenScale.getDefaultScale() - h));
        }else if(scale.equals("fitheight")) {
            int h = (int)(totalHeight * screenScale.getDefaultScale());
            if(bitmap.getHeight() == h) {
                return drawable;
            }

            int w = h * bitmap.getWidth() / bitmap.getHeight();
            drawable.setGravity(Gravity.FILL);
            return new InsetDrawable(drawable, 0, 0, (int)(totalWidth * screenScale.getDefaultScale() - w), 0);
        }else if(scale.equals("repeat")) {
            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            drawable.setDither(true);
        }else{
            // clip(top[, right][, bottom, left]) builds a nine-patch with these cap insets
            Matcher matcher = PATTERN_CLIP.matcher(scale);
            if(matcher.matches()) {
                int top = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_TOP));
                int right = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_RIGHT), top);
                int bottom = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_BOTTOM), top);
                int left = (int) NumberUtils.toFloat(matcher.group(CLIP_POS_LEFT), right);

                return NinePatchBitmapFactory.createNinePathWithCapInsets(CAPManager.getContext().getResources(), bitmap,
                        (int)(top * screenScale.getImageScale()), (int)(left * screenScale.getImageScale() ), bitmap.getHeight() - (int)(bottom * screenScale.getImageScale()) , bitmap.getWidth() - (int)(right * screenScale.getImageScale()), path);
            }
        }

        return drawable;
    }

	// 重新定义图片大小
	public static Bitmap resizeImage(Bitmap bitmap, int w, int h)
			throws Exception {
		// The scale factors are per axis: resizing 200x100 to 100x100 gives 0.5 and 1.0.
		// createBitmap applies them with filtering on and yields a w x h bitmap.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Matrix matrix = new Matrix();
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidht, scaleHeight);

		Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return newbm;
	}

	/**
	 * Opens the URI read-only, decodes with opts when they are given, and closes the descriptor.
	 * Any exception is printed and yields null.
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri, BitmapFactory.Options opts){
		try {
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor fd = pfd.getFileDescriptor();
			Bitmap bitmap = null;
			if(opts != null) {
				bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opts);
				pfd.close();
			}else {
				bitmap = BitmapFactory.decodeFileDescriptor(fd);
				pfd.close();
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 根据local file uri 获取content uri
	 * @param context to get root Activity,ContentResolver
	 * @param path  local file uri
	 * @return   if not found return null
	 */
	public static Uri getImageContentUri(Context context,String path) {
		// Looks for MediaStore external images whose DATA column equals the path exactly, and
		// appends the first row's _ID to the external content URI. The cursor is closed on both
		// branches.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns._ID },
				MediaStore.Images.Media.DATA+"=? ", new String[] { path}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				Uri baseUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,String.valueOf(id));
				cursor.close();
				return baseUri;
			}
			cursor.close();
		}
		return null;
	}


	/**
	 * 根据相片路径得到输入流
	 * @param path  absolute path or content:// uri
	 * @return  the input stream for the path
	 * @throws java.io.FileNotFoundException
	 */
	public static InputStream getStream(String path) throws FileNotFoundException {
		InputStream is;
		// Any path starting with "content" is parsed as a URI and opened through the application
		// context's resolver.
		if (path.startsWith("content")) {
			Uri uri = Uri.parse(path);
			ContentResolver contentResolver = CAPManager.getContext().getContentResolver();
			is = contentResolver.openInputStream(uri);
		} else {
			// Other paths use a MediaStore URI when one exists; otherwise they open a plain file,
			// which throws FileNotFoundException if it is absent.
			Uri  imageContentUri = getImageContentUri(CAPManager.getCurrentActivity(), path);
			if(imageContentUri != null){
				ContentResolver contentResolver = CAPManager.getContext().getContentResolver();
				is = contentResolver.openInputStream(imageContentUri);
			}else {
				is = new FileInputStream(new File(path));   // 加载外部图片
			}

		}

		// The caller owns the returned stream and must close it.
		return is;
	}


	public static final String createNinePathImage() {
		return "";
	}

}
