// Stand-in for the mvc image picker library (com.mvc.imagepicker), which no registry here serves.
// pickImage opens the system's image chooser (gallery, and the camera when asked) for a result;
// getImageFromResult turns that result into a Bitmap.
package com.mvc.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;

public final class ImagePicker {
    private static final String TAG = "ImagePicker";

    private ImagePicker() {
    }

    public static void pickImage(Activity activity, String title, int requestCode, boolean camera) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        Intent chooser = Intent.createChooser(pick, title);
        if (camera) {
            // Without EXTRA_OUTPUT the camera app returns only a small thumbnail bitmap in the
            // result's "data" extra, and getImageFromResult reads that thumbnail.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        activity.startActivityForResult(chooser, requestCode);
    }

    /**
     * The picked image: the content the result's data Uri points at, or the camera's "data" bitmap;
     * null when the pick was cancelled or can't be read.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (data.getData() != null) {
            try {
                InputStream in = context.getContentResolver().openInputStream(data.getData());
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "can't read " + data.getData() + ": " + e);
                return null;
            }
        }
        Bundle extras = data.getExtras();
        return extras == null ? null : (Bitmap) extras.getParcelable("data");
    }
}
