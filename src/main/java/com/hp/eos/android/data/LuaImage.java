/*
 * Wraps one image for Lua scripts. The image is either a file path or "content" URI string whose
 * pixels are decoded lazily, or a Bitmap held in memory. getImage is the single decode point, and
 * the options field selects its mode: sampled re-decode when set, cached full decode when null.
 * getThumbnail, getFullScreenImage and scale first read only the image bounds, pick a power-of-two
 * sample size, and return a new LuaImage. The encoders turn the decoded bitmap into PNG or JPEG
 * bytes, Base64 text, files or a photo-library entry. The photo-library save runs on a worker
 * thread while the calling thread waits on this object's monitor for the result in tmpPath.
 */
package com.hp.eos.android.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The width and height fields are filled from a bounds-only decode or from a wrapped bitmap, so
 * they can be known before any pixels are decoded. They are not re-read after each decode.
 */
public class LuaImage extends AbstractLuaTableCompatible implements LuaTableCompatible {

    /**
     * Cache for getThumbnail, which builds it on the first call and returns the same object on
     * every later call.
     */
    public LuaImage thumbnail;

    /**
     * Either a plain file path or a URI string starting with "content". getImage checks that
     * prefix to choose how to open it.
     */
    public String path;

    /**
     * When non-null, getImage decodes with these options on every call, usually with a sample
     * size. When null, getImage decodes at full resolution once and reuses bit.
     * getFullResolutionImage sets it to null.
     */
    public BitmapFactory.Options options;

    /**
     * File name part of path, set by initByPath and copied onto sampled images by scale and
     * getFullScreenImage.
     */
    public String fileNmae;

    /**
     * Name of the directory that holds the file, set by initByPath.
     */
    public String order;

    public int height;

    public int width;

    /**
     * Exported to Lua by toLuaTable together with the two date fields and the dimensions.
     */
    public String creationDate;

    public String modificationDate;

    public long size;

    /**
     * Copied onto the results of scale and getFullScreenImage so derived images keep the same
     * identifier.
     */
    public String _id;

    /**
     * Decoded pixels. recycle() frees them and sets this to null, so a later getImage with null
     * options decodes again from path.
     */
    public Bitmap bit;

    /**
     * Result slot for the photo-library save. The worker thread writes it, and the waiting caller
     * reads it after being woken. null means the save did not produce a path.
     */
    public String tmpPath;

    /**
     * Only the two dates and the two dimensions reach the Lua table. Path, name and pixels are not
     * included.
     */
    public LuaTable toLuaTable() {
        LuaTable t = new LuaTable();
        t.map.put("creationDate", creationDate);
        t.map.put("modificationDate", modificationDate);
        t.map.put("height", height);
        t.map.put("width", width);
        return t;
    }

    /**
     * The result has no path, so its getImage returns this bitmap as long as it is not recycled.
     * Width and height come from the bitmap itself.
     */
    public static LuaImage create(Bitmap bit) {
        LuaImage img = new LuaImage();
        img.bit = bit;
        img.width = bit.getWidth();
        img.height = bit.getHeight();
        return img;
    }

    public static LuaImage create(String path) {
        return initByPath(path);
    }

    /**
     * Builds a File from path without checking that it exists.
     */
    public File getImageFile() {
        File file = new File(path);
        return file;
    }

    /**
     * Decodes only the header (inJustDecodeBounds), so the dimensions are read without allocating
     * pixels. The local options object is never stored, so t.options stays null and the first
     * getImage later does a full-resolution decode.
     */
    public static LuaImage initByPath(String path) {
        LuaImage t = new LuaImage();
        t.path = path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            // If the stream cannot be opened or read, the trace is printed and the dimensions are
            // taken from whatever the options report.
            InputStream in = BitmapUtils.getStream(path);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        t.height = options.outHeight;
        t.width = options.outWidth;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;
        File file = new File(path);
        t.fileNmae = file.getName();
        t.order = file.getParentFile().getName();
        return t;
    }

    public String toString() {
        // Appends the options object's own toString, or "null" when no options are set.
        return "LuaImage [path=" + path + "]" + options;
    }

    /**
     * With options set, this re-decodes on every call and replaces bit. Without options, it
     * decodes only when no usable cached bitmap exists. Any Throwable is printed, and bit is
     * returned as it stands, which may be null or an earlier bitmap.
     */
    public Bitmap getImage() {
        if (options != null) {
            options.inPurgeable = true;
            options.inInputShareable = true;
            try {
                // A "content" URI is opened through the content resolver. For a file path,
                // BitmapUtils is asked for a media-store URI first, and the file is read directly
                // only when that lookup gives null.
                if (path.startsWith("content")) {
                    bit = getBitmapFromUri(CAPManager.getCurrentActivity(), Uri.parse(path));
                } else {
                    Uri imageUri = BitmapUtils.getImageContentUri(CAPManager.getCurrentActivity(), path);
                    if (imageUri != null) {
                        bit = getBitmapFromUri(CAPManager.getCurrentActivity(), imageUri);
                    } else {
                        InputStream in = new FileInputStream(new File(path));
                        // The Rect receives the image's padding and is then discarded. The options
                        // apply the sample size.
                        bit = BitmapFactory.decodeStream(in, new Rect(), options);
                        in.close();
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            if (bit == null || bit.isRecycled()) {
                try {
                    if (path.startsWith("content")) {
                        bit = getBitmapFromUri(CAPManager.getCurrentActivity(), Uri.parse(path));
                    } else {
                        Uri imageUri = BitmapUtils.getImageContentUri(CAPManager.getCurrentActivity(), path);
                        if (imageUri != null) {
                            bit = getBitmapFromUri(CAPManager.getCurrentActivity(), imageUri);
                        } else {
                            InputStream in = new FileInputStream(new File(path));
                            // The whole file is read into memory and decoded from the byte array,
                            // with no options, so the result is full resolution.
                            byte[] bytes = IOUtils.toByteArray(in);
                            bit = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            in.close();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                return bit;
            }
        }
        return bit;
    }

    /**
     * Opens a read-only descriptor through the content resolver and decodes from it, applying this
     * image's options when set so that sampling also works for URIs. Any exception gives null.
     */
    public Bitmap getBitmapFromUri(Context context, Uri uri) {

        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = null;
            if (options != null) {
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                parcelFileDescriptor.close();
            } else {
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                parcelFileDescriptor.close();
            }
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Safe to call repeatedly. After it runs, bit is null, so callers must not keep using a Bitmap
     * reference taken from this image earlier.
     */
    public void recycle() {
        if (bit != null && !bit.isRecycled()) {
            bit.recycle();
            bit = null;
        }
    }

    /**
     * Returns the cached thumbnail if present. Otherwise there are two paths. With no live bitmap,
     * it builds a lazy thumbnail that holds only path and sampling options. With a live bitmap, it
     * crops a square thumbnail and frees the source bitmap.
     */
    public LuaImage getThumbnail() {
        if (thumbnail != null) {
            return thumbnail;
        }
        try {
            if (bit == null || bit.isRecycled()) {
                thumbnail = new LuaImage();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                InputStream in = BitmapUtils.getStream(path);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
                // Target edge is one sixth of the screen width. Example: a 1080-pixel-wide screen
                // gives 180.
                int display = CAPManager.getCurrentActivity().getResources().getDisplayMetrics().widthPixels;
                display = display / 6;
                int sx = options.outWidth;
                int sy = options.outHeight;
                int sImg = 1;
                // Halves while both halved sides stay at or above the target, so the sampled image
                // never drops below it. Trace for 4000x3000 with a target of 180: it goes through
                // 2000x1500, 1000x750, 500x375 and 250x187, then stops because 125 < 180, leaving
                // sImg = 16.
                while (sx / 2 >= display && sy / 2 >= display) {
                    sImg = sImg * 2;
                    sx = sx / 2;
                    sy = sy / 2;
                }
                thumbnail.options = new BitmapFactory.Options();
                thumbnail.options.inSampleSize = sImg;
                thumbnail.path = path;
                // A second bounds-only decode with inSampleSize set reports the sampled size,
                // which gives the thumbnail its width and height without decoding pixels.
                thumbnail.options.inJustDecodeBounds = true;
                InputStream inp = BitmapUtils.getStream(path);
                BitmapFactory.decodeStream(inp, null, thumbnail.options);
                inp.close();
                thumbnail.height = thumbnail.options.outHeight;
                thumbnail.width = thumbnail.options.outWidth;
                thumbnail.options.inPurgeable = true;
                thumbnail.options.inInputShareable = true;
                // Bounds mode is switched off so the thumbnail's own getImage decodes real pixels.
                // RGB_565 uses two bytes per pixel and has no alpha channel.
                thumbnail.options.inJustDecodeBounds = false;
                thumbnail.options.inPreferredConfig = Bitmap.Config.RGB_565;
                thumbnail.fileNmae = fileNmae;
                thumbnail.order = order;
            } else {
                int display = CAPManager.getResources().getDisplayMetrics().widthPixels;
                display = display / 6;
                // extractThumbnail center-crops and scales to a display/6 square, and the source
                // bitmap is then recycled. This image re-decodes from path if it is asked for
                // pixels again.
                Bitmap thumb = ThumbnailUtils.extractThumbnail(bit, display, display);
                thumbnail = create(thumb);
                recycle();
            }
        } catch (Exception e) {
            // On failure the trace is printed, and whatever thumbnail holds at this point is
            // returned and stays cached.
            e.printStackTrace();
        }
        return thumbnail;
    }

    /**
     * Produces an image that covers the whole screen. Large sources are first decoded with
     * subsampling, so the full-size bitmap is never allocated.
     */
    public LuaImage getFullScreenImage() {
        LuaImage imgNow = null;
        int width = CAPManager.getResources().getDisplayMetrics().widthPixels;
        int height = CAPManager.getResources().getDisplayMetrics().heightPixels;
        LuaImage img = new LuaImage();
        img._id = _id;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        try {
            InputStream in = BitmapUtils.getStream(path);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int sx = options.outWidth;
            int sy = options.outHeight;
            // Threshold is twice the smaller screen side. Example: a 1080x1920 screen gives 2160.
            // A 4000x3000 image halves once to 2000x1500, so sImg = 2.
            int min = Math.min(width, height) * 2;
            int sImg = 1;
            Bitmap b;
            // The entry test checks only the width. The loop checks both sides, so a wide but
            // short image enters this branch with sImg still 1.
            if (sx >= min && path != null) {
                while (sx >= min && sy >= min) {
                    sImg = sImg * 2;
                    sx = sx / 2;
                    sy = sy / 2;
                }
                options.inSampleSize = sImg;
                InputStream inp = BitmapUtils.getStream(path);
                BitmapFactory.decodeStream(inp, null, options);
                inp.close();
                // img is a temporary sampled decoder. Its bitmap is recycled once the scaled copy
                // exists, and the returned image keeps only the path and the new pixels.
                img.options = options;
                options.inJustDecodeBounds = false;
                img.path = path;
                img.height = options.outHeight;
                img.width = options.outWidth;
                img.fileNmae = fileNmae;
                b = scaleImgFull(img.getImage(), width, height);
                imgNow = create(b);
                imgNow.path = path;
                img.recycle();
            } else {
                // Small images are decoded through this object. This image's bitmap is then freed,
                // unless createBitmap handed back the same object.
                b = scaleImgFull(getImage(), width, height);
                img = create(b);
                if (b != bit) {
                    recycle();
                }
                imgNow = img;
            }
        } catch (Exception e) {
            e.printStackTrace();
            imgNow = img;
        }

        return imgNow;
    }

    /**
     * Scales uniformly by the larger of the two ratios, so the result covers both target sides and
     * the aspect ratio is kept. Example: 2000x1500 scaled to 1080x1920 gives ratios 0.54 and 1.28,
     * so it uses 1.28 and yields 2560x1920.
     */
    protected Bitmap scaleImgFull(Bitmap imageData, int newWidth, int newHeight) {
        int width = imageData.getWidth();
        int height = imageData.getHeight();

        Matrix matrix = new Matrix();
        float scaleWidthRate = (float) newWidth / (float) width;
        float scaleHeigthRate = (float) newHeight / (float) height;
        float scaleRate = Math.max(scaleWidthRate, scaleHeigthRate);

        matrix.postScale(scaleRate, scaleRate);

        Bitmap resizedBitmap = Bitmap.createBitmap(imageData, 0, 0, width, height, matrix, true);

        return resizedBitmap;
    }

    /**
     * Changes this object in place and returns it, not a copy. The next getImage decodes the full
     * image and caches it.
     */
    public LuaImage getFullResolutionImage() {
        options = null;
        return this;
    }

    /**
     * Always encodes as JPEG at quality 100. commons-codec's encodeBase64 produces unchunked
     * Base64, and the bytes are ASCII, so the default charset does not change the text.
     */
    public String getBase64String() {
        Bitmap bitmap = getImage();
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            String s = new String(Base64.encodeBase64(out.toByteArray()));
            out.close();
            return s;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives the same string as getBase64String().
     */
    public String getBase64String(int a) {
        Bitmap bitmap = getImage();
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            String s = new String(Base64.encodeBase64(out.toByteArray()));
            out.close();
            return s;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PNG output is lossless, so the quality value 100 has no effect on it. Returns null when no
     * bitmap can be decoded.
     */
    public byte[] getPNGData() {
        Bitmap bitmap = getImage();
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * quality is a fraction in 0..1, multiplied by 100 and truncated. Example: 0.5 gives JPEG
     * quality 50.
     */
    public byte[] getJPEGData(float quality) {
        Bitmap bitmap = getImage();
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        bitmap.compress(format, (int) (quality * (float) 100), out);

        return out.toByteArray();
    }

    /**
     * Lua-facing wrapper. When no bitmap is available, the null array is passed straight to
     * LuaData.
     */
    public LuaData _LUA_getJPEGData(float quality) {
        return new LuaData(getJPEGData(quality));
    }

    public LuaData _LUA_getPNGData() {
        return new LuaData(getPNGData());
    }

    /**
     * Reports the stored width and height fields, not the current bitmap's size.
     */
    public PackedArray getSize() {
        return new PackedArray(width, height);
    }

    /**
     * Same sampling scheme as getFullScreenImage, but the threshold is 1.2 times the smaller
     * target side, and the final resize stretches to the exact requested size.
     */
    public LuaImage scale(int newWidth, int newHeight) {
        LuaImage imgNow = null;
        LuaImage img = new LuaImage();
        img._id = _id;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        try {
            InputStream in = BitmapUtils.getStream(path);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int sx = options.outWidth;
        int sy = options.outHeight;
        // Example: a 300x200 target gives min = 240. For 4000x3000, the loop tests the current
        // size, so it reaches 250x187 with sImg = 16. That is below 240 on one side, and scaleImg
        // then enlarges it.
        int min = (int) (Math.min(newWidth, newHeight) * 1.2);
        int sImg = 1;
        Bitmap b;
        if (sx >= min && path != null) {
            while (sx >= min && sy >= min) {
                sImg = sImg * 2;
                sx = sx / 2;
                sy = sy / 2;
            }
            options.inSampleSize = sImg;
            try {
                InputStream in = BitmapUtils.getStream(path);
                BitmapFactory.decodeStream(in, null, options);
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            img.options = options;
            options.inJustDecodeBounds = false;
            img.path = path;
            img.height = options.outHeight;
            img.width = options.outWidth;
            img.fileNmae = fileNmae;
            // img decodes with the sampling options. After scaling, its bitmap is recycled, and
            // only the resized bitmap survives in imgNow.
            b = scaleImg(img.getImage(), newWidth, newHeight);
            imgNow = create(b);
            imgNow.path = path;
            img.recycle();
        } else {
            b = scaleImg(getImage(), newWidth, newHeight);
            img = create(b);
            if (b != bit) {
                recycle();
            }
            imgNow = img;
        }
        return imgNow;
    }

    /**
     * Scales x and y independently, so the result matches the requested size but may distort the
     * aspect ratio.
     */
    protected Bitmap scaleImg(Bitmap imageData, int newWidth, int newHeight) {
        int width = imageData.getWidth();
        int height = imageData.getHeight();

        Matrix matrix = new Matrix();
        float scaleWidthRate = (float) newWidth / (float) width;
        float scaleHeigthRate = (float) newHeight / (float) height;
        matrix.postScale(scaleWidthRate, scaleHeigthRate);

        Bitmap resizedBitmap = Bitmap.createBitmap(imageData, 0, 0, width, height, matrix, true);

        return resizedBitmap;
    }

    /**
     * Returns null if either bitmap cannot be decoded. The output has the mask's size. This image
     * is drawn at the origin, so it is clipped or padded with transparency to fit.
     */
    public LuaImage mask(LuaImage alphaMask) {
        Bitmap bit1 = getImage();
        if (bit1 == null) {
            return null;
        }
        Bitmap bit2 = alphaMask.getImage();
        if (bit2 == null) {
            return null;
        }
        Bitmap bmDest = Bitmap.createBitmap(bit2.getWidth(), bit2.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmDest);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // DST_IN keeps the pixels already drawn (this image) and multiplies their alpha by the
        // mask's alpha, so the mask's colors never appear in the result.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawBitmap(bit1, 0, 0, null);
        canvas.drawBitmap(bit2, 0, 0, p);
        p.setXfermode(null);
        // Neither source bitmap is recycled. The result has no path, so it lives only in memory.
        LuaImage ret = new LuaImage();
        ret.bit = bmDest;
        ret.width = bit2.getWidth();
        ret.height = bit2.getHeight();
        return ret;
    }

    public LuaImage crop(int x, int y, int w, int h) {
        LuaImage ret = new LuaImage();
        Bitmap bmDest = getImage();
        if (bmDest == null) {
            return this;
        }
        // Only crops when the rectangle ends inside the bitmap. Otherwise this image is returned
        // unchanged. After a successful crop, this image's own bitmap is recycled unless the crop
        // is that bitmap itself (a whole-image crop).
        if (bmDest.getWidth() >= x + w && bmDest.getHeight() >= y + h) {
            Bitmap retb = Bitmap.createBitmap(bmDest, x, y, w, h);
            ret = create(retb);
            if (retb != bmDest) {
                recycle();
            }
            return ret;
        }
        return this;
    }

    /**
     * filename selects the format: "png" writes PNG, and anything else writes JPEG at quality 0.9.
     * The raw-copy branch runs only when no bitmap could be decoded and no options are set, and it
     * copies the original file byte for byte.
     */
    public boolean save(String path1, String filename) {
        if (bit == null || bit.isRecycled()) {
            bit = getImage();
        }
        // getImage has already run, so bit is null here only when decoding failed.
        if (bit == null && options == null) {
            File f = new File(path);
            if (!f.exists()) {
                return false;
            }
            try {
                FileUtils.copyFile(f, new File(path1));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            if (path1 == null) {
                return false;
            } else {
                try {
                    if ("png".equals(filename)) {
                        FileUtils.writeByteArrayToFile(new File(path1), getPNGData());
                    } else {
                        FileUtils.writeByteArrayToFile(new File(path1), getJPEGData((float) 0.9));
                    }
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Lua-facing twin of getPath.
     */
    public String _LUA_getPath() {
        return path;
    }

    public String getPath() {
        return path;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getFileName() {
        return fileNmae;
    }

    /**
     * Picks PNG when the target name ends in ".png" in any letter case, and JPEG at quality 0.9
     * otherwise. Returns the given path on success and null on failure.
     */
    public String writeToFile(String path1) {
        if (path1 == null) {
            return null;
        } else {
            try {
                if (path1.toLowerCase(Locale.getDefault()).endsWith(".png")) {
                    FileUtils.writeByteArrayToFile(new File(path1), getPNGData());
                } else {
                    FileUtils.writeByteArrayToFile(new File(path1), getJPEGData((float) 0.9));
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
                return null;
            }
            return path1;
        }
    }

    /**
     * Same save with no completion callback.
     */
    public String _COROUTINE_saveIntoPhotoLibrary() {
        return _COROUTINE_saveIntoPhotoLibrary(null);
    }

    /**
     * Blocks the calling thread until the worker thread's permission callback has saved the image
     * and notified this object. If fun is a LuaFunction, it is called with a success flag. Returns
     * the saved path or null.
     */
    public String _COROUTINE_saveIntoPhotoLibrary(final Object fun) {
        Thread thread = new Thread() {
            public void run() {
                PermissionHelper helper = new PermissionHelper();
                helper.checkPermission(CAPManager.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int permission) {

                        File dcimFile = null, dirFile = null;
                        // Get the directory for the user's public pictures
                        File sdDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM);
                        File extDir = Environment.getExternalStorageDirectory();

                        // Same test as in save: with no decoded bitmap and no options, the
                        // original file is copied as is. Otherwise the bitmap is written out as
                        // PNG.
                        if (bit == null && options == null) {
                            File f = new File(path);
                            if (!f.exists()) {
                                Log.e("save error", "no path " + path);
                                tmpPath = null;
                                // The wake-up runs on a new thread that must take this object's
                                // monitor. It can only get it once the caller has released it
                                // inside wait().
                                Thread th = new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        synchronized (LuaImage.this) {
                                            LuaImage.this.notifyAll();
                                        }
                                    }
                                };
                                th.start();
                                return;
                            }
                            try {
                                // On Android 10 and later, the image is inserted through
                                // MediaStore under DCIM/Camera. dcimFile is only built here to
                                // report a path and scan it, because the bytes are written through
                                // the resolver.
                                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                    ContentValues values = new ContentValues();
                                    String imageName = "hydra" + System.currentTimeMillis() + ".png";
                                    dcimFile = new File(extDir,"DCIM/Camera/" + imageName);
                                    // The name has no slash, so lastIndexOf returns -1, the
                                    // substring starts at 0, and the whole name is passed to the
                                    // MIME guess.
                                    String type = OSUtils.guessMimeType(imageName.substring(imageName.lastIndexOf("/") + 1));
                                    ContentResolver resolver = CAPManager.getContext().getContentResolver();
                                    values.put(MediaStore.Images.Media.DESCRIPTION, "create image");
                                    values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
                                    values.put(MediaStore.Images.Media.MIME_TYPE, type);
                                    values.put(MediaStore.Images.Media.TITLE, imageName);
                                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
                                    Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
                                    // Bytes are streamed only when the insert returned a URI. They
                                    // are copied in 1 KB chunks.
                                    if ( insertUri != null){
                                        InputStream iss = null;
                                        OutputStream oss = null;
                                        try {
                                            iss = new FileInputStream(f);
                                            byte[] buffer = new byte[1024];
                                            oss = resolver.openOutputStream(insertUri);
                                            int len;
                                            while ( (len  = iss.read(buffer)) != -1){
                                                oss.write(buffer,0,len);
                                            }
                                            oss.flush();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                if ( oss!=null){
                                                    oss.close();
                                                }
                                                if ( iss!=null){
                                                    iss.close();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }else {
                                    // Before Android 10, the copy goes to DCIM/Camera, or to the
                                    // configured image directory under external storage when the
                                    // DCIM path is empty. The original file name is kept, and
                                    // missing parent directories are created.
                                    if (android.text.TextUtils.isEmpty(sdDir.getAbsolutePath())) {
                                        dcimFile = new File(extDir.getAbsoluteFile() + "/" + CAPManager.getDefaultConfig().getImagesavedir() + "/" + f.getName());
                                    } else {
                                        dcimFile = new File(sdDir.getAbsoluteFile() + "/Camera/" + f.getName());
                                    }

                                    if (!dcimFile.getParentFile().exists()) {
                                        dcimFile.getParentFile().mkdirs();
                                    }

                                    FileUtils.copyFile(f, dcimFile);
                                }

                                // setConnection must come before connect, so the client holds the
                                // connection by the time onMediaScannerConnected calls back.
                                CConnectionClient c = new CConnectionClient(dcimFile.getAbsolutePath());

                                MediaScannerConnection msc = new MediaScannerConnection(CAPManager.getCurrentActivity(), c);
                                c.setConnection(msc);
                                msc.connect();
                                tmpPath = dcimFile.getAbsolutePath();
                            } catch (Exception e) {
                                // The return still runs the finally block, so the waiting caller
                                // is woken with tmpPath null.
                                e.printStackTrace();
                                tmpPath = null;
                                return;
                            } finally {
                                Thread th = new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        synchronized (LuaImage.this) {
                                            LuaImage.this.notifyAll();
                                        }
                                    }
                                };
                                th.start();
                            }
                        } else {
                            // This branch encodes PNG data from the bitmap, for both the
                            // MediaStore route and the direct-file route.
                            try {
                                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                                    ContentValues values = new ContentValues();
                                    String imageName = "hydra" + System.currentTimeMillis() + ".png";
                                    dcimFile = new File(extDir,"DCIM/Camera/" + imageName);
                                    String type = OSUtils.guessMimeType(imageName.substring(imageName.lastIndexOf("/") + 1));
                                    ContentResolver resolver = CAPManager.getContext().getContentResolver();
                                    values.put(MediaStore.Images.Media.DESCRIPTION, "create image");
                                    values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
                                    values.put(MediaStore.Images.Media.MIME_TYPE, type);
                                    values.put(MediaStore.Images.Media.TITLE, imageName);
                                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
                                    Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
                                    if ( insertUri != null){
                                        InputStream iss = null;
                                        OutputStream oss = null;
                                        try {
                                            // A null from getPNGData makes this constructor throw.
                                            // The broad catch below absorbs that, and nothing is
                                            // written.
                                            iss = new ByteArrayInputStream(getPNGData());
                                            byte[] buffer = new byte[1024];
                                            oss = resolver.openOutputStream(insertUri);
                                            int len;
                                            while ( (len  = iss.read(buffer)) != -1){
                                                oss.write(buffer,0,len);
                                            }
                                            oss.flush();
                                        } catch ( Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            try {
                                                if ( oss!=null){
                                                    oss.close();
                                                }
                                                if ( iss!=null){
                                                    iss.close();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }else {
                                    if (android.text.TextUtils.isEmpty(sdDir.getAbsolutePath())) {
                                        dirFile = new File(extDir.getAbsoluteFile() + "/" + CAPManager.getDefaultConfig().getImagesavedir() + "/");
                                    } else {
                                        dirFile = new File(sdDir.getAbsoluteFile() + "/Camera/");
                                    }
                                    if (!dirFile.exists()) {
                                        dirFile.mkdirs();
                                    }
                                    // createTempFile creates a new, uniquely named file beginning
                                    // with "hydra" and ending in ".png" inside dirFile, so earlier
                                    // saves are never overwritten.
                                    dcimFile = File.createTempFile("hydra", ".png", dirFile);
                                    FileUtils.writeByteArrayToFile(dcimFile, getPNGData());
                                }

                                CConnectionClient c = new CConnectionClient(dcimFile.getAbsolutePath());

                                MediaScannerConnection msc = new MediaScannerConnection(CAPManager.getCurrentActivity(), c);
                                c.setConnection(msc);
                                msc.connect();
                                tmpPath = dcimFile.getAbsolutePath();
                            } catch (Exception e) {
                                e.printStackTrace();
                                tmpPath = null;
                                return;
                            } finally {
                                Thread th = new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                        synchronized (LuaImage.this) {
                                            LuaImage.this.notifyAll();
                                        }
                                    }
                                };
                                th.start();
                            }
                        }
                    }

                    @Override
                    public void getPermissionFail(int permission) {
                        tmpPath = null;
                        synchronized (LuaImage.this) {
                            LuaImage.this.notifyAll();
                        }
                    }
                }, PermissionHelper.STORAGE);
            }
        };
        // Block until the permission callback has finished saving
        synchronized (this) {
            // The thread is started while this thread holds the monitor, so no notifyAll can run
            // before wait() releases it, and the wake-up cannot be missed.
            thread.start();
            try {
                this.wait();
            } catch (InterruptedException e) {
                // An interrupt is only printed. The method then goes on with whatever tmpPath
                // holds at that moment.
                e.printStackTrace();
            }
        }

        // The callback runs on the caller's thread after the wait, and receives true exactly when
        // a path was recorded.
        if ( fun instanceof LuaFunction){
            ((LuaFunction)fun).executeWithoutReturnValue( tmpPath != null);
        }

        return tmpPath;
    }

    /**
     * Asks the media scanner to index one file, then closes its connection when the scan reports
     * back.
     */
    public class CConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
        /**
         * Separate from the outer image's path field. It holds the destination file passed in by
         * the save.
         */
        String path;
        MediaScannerConnection msc;

        public CConnectionClient(String path) {
            this.path = path;
        }

        public void setConnection(MediaScannerConnection msc) {
            this.msc = msc;
        }

        @Override
        public void onMediaScannerConnected() {
            // Runs once the connection is up and starts the scan of the stored path.
            msc.scanFile(path, "image/jpeg");
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            Log.v(TAG, "scan completed");
            // Disconnects after the single scan so the scanner connection is released.
            msc.disconnect();
        }
    }
}
