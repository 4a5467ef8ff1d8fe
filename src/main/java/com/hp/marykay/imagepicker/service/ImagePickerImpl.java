/*
 * Connects a script to an image picker using state held in static fields shared by every instance:
 * labels, one-shot callbacks and an optional resize target. Scripts set up the translations,
 * callbacks and resize, then call showPicker(), which launches the picker under REQUEST_ID.
 * success() or cancel() runs the registered callback and then clear(). Callbacks and resizing must
 * therefore be set again before each pick, while width, height and labels stay as they were.
 */
package com.hp.marykay.imagepicker.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.mvc.imagepicker.ImagePicker;

import eu.janmuller.android.simplecropimage.CropImage;

public class ImagePickerImpl extends AbstractLuaTableCompatible implements IService {
    private static final String TAG = "ImagePickerImpl";

    /**
     * Request code passed to the picker; picker results must be matched against this value.
     */
    public static final int REQUEST_ID = 234;
    public static String cancel = "";
    public static String done = "";
    public static String title = "";

    private static Activity activity;
    private static LuaFunction callback_selectPicture;
    private static LuaFunction callback_cancelPicture;
    private String saveFileName;
    private Context context;

    public static int width;
    public static int height;
    public static boolean needResize;

    /**
     * Stores the activity.
     *
     * @param activity
     */
    public static void setActivity(Activity activity) {
        ImagePickerImpl.activity = activity;
    }

    public void addTranslation(String title, String done, String cancel) {
        ImagePickerImpl.title = title;
        ImagePickerImpl.done = done;
        ImagePickerImpl.cancel = cancel;

        // cancel and done are also passed to the crop screen; title is used by showPicker().
        CropImage.setLang(cancel, done);

    }

    public void showPicker() {
        ImagePicker.pickImage(RuntimeContext.getCurrentActivity(), title, REQUEST_ID, false);
    }

    public static void clear() {
        needResize = false;
        callback_selectPicture = null;
        callback_cancelPicture = null;
    }

    public static void success(LuaImage image) {
        Log.i(TAG, "success");
        Log.i(TAG, callback_selectPicture + "");
        if (callback_selectPicture != null) {
            callback_selectPicture.executeWithoutReturnValue(image);
        }
        // clear() runs even when no callback was registered, so a later result never reuses an
        // earlier callback.
        clear();
    }

    public static void cancel() {
        Log.i(TAG, "cancel");
        if (callback_cancelPicture != null) {
            callback_cancelPicture.executeWithoutReturnValue();
        }
        clear();
    }


    public void addcallbackselectDone(LuaFunction callback) {
        callback_selectPicture = callback;
    }

    public void addcallbackselectCancel(LuaFunction callback) {
        callback_cancelPicture = callback;
    }

    public void setResize (String w, String h){
        // A non-numeric value throws NumberFormatException before needResize is set, so resizing
        // stays off.
        height = Integer.parseInt(h);
        width = Integer.parseInt(w);
        needResize = true;
    }

    public static Bitmap getResizedBitmap (Bitmap source) {
        if (!needResize) return source;
        else return Bitmap.createScaledBitmap(source, width, height, false);
    }

    @Override
    public boolean singleton() {
        return true;
    }
}
