/*
 * Works as a short-lived screen. onCreate opens the system content picker once. onActivityResult
 * decodes the chosen stream, shrinks it if asked, writes it through save and reports the name, and
 * the activity always finishes afterwards. The static fields are the shared input that must be
 * filled in before the screen starts.
 */
package com.hp.marykay.beautycontest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.hp.eos.luajava.LuaFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick a picture from the gallery and saves it as mSavePath/mSaveFileName (scaled down
 * first when mIsCut is set), then calls mCallback_selectPicture with the file name. The settings are
 * static, filled in by BeautyContestServiceImpl.selectPicture just before it starts this screen. A
 * cancelled or unreadable pick calls nothing.
 */
public class SelectPictureActivity extends Activity {

    private static final String TAG = SelectPictureActivity.class.getSimpleName();
    private static final int REQUEST_PICK = 1;
    /** Longest side, in pixels, of a picture saved with mIsCut. */
    private static final int CUT_MAX_SIDE = 1024;

    public static String mSavePath;
    public static String mSaveFileName;
    public static boolean mIsCut;
    public static LuaFunction mCallback_selectPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a recreation the picker is already open and its result
        // still arrives here, so launching it again would open a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                Bitmap bitmap;
                // The finally block closes the stream even when decoding throws.
                InputStream in = getContentResolver().openInputStream(data.getData());
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // decodeStream returns null for data it can't decode; the throw sends that case to
                // the catch below, so no file is written and no callback runs.
                if (bitmap == null) {
                    throw new IllegalArgumentException("not an image: " + data.getData());
                }
                if (mIsCut) {
                    bitmap = scaleDown(bitmap);
                }
                // The file goes under mSavePath, but the callback gets only the bare file name,
                // not the full path.
                save(bitmap, new File(mSavePath, mSaveFileName));
                if (mCallback_selectPicture != null) {
                    mCallback_selectPicture.executeWithoutReturnValue(mSaveFileName);
                }
            } catch (Exception e) {
                Log.e(TAG, "can't save the picture: " + e);
            }
        }
        // Reached on every result, so the screen closes whether the pick succeeded, failed or was
        // cancelled.
        finish();
    }

    private static Bitmap scaleDown(Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // A picture already within the limit is returned as the same object, unscaled.
        if (longest <= CUT_MAX_SIDE) {
            return bitmap;
        }
        // One factor scales both sides and keeps the aspect ratio: 4000x3000 gives 1024/4000 =
        // 0.256, so 1024x768. The max(1, ...) keeps a very thin side from rounding down to 0.
        float scale = (float) CUT_MAX_SIDE / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** PNG for a .png name, JPEG otherwise. */
    private static void save(Bitmap bitmap, File file) throws Exception {
        // mkdirs' result is not checked, so a folder that can't be created shows up as the
        // FileOutputStream exception below.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The extension check ignores case, so .PNG is saved as PNG too; the quality of 90 only
        // matters for JPEG.
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(format, 90, out);
        } finally {
            out.close();
        }
    }
}
