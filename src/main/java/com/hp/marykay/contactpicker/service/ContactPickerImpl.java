/*
 * A singleton service that opens the system phone-number picker after a contacts permission check,
 * keeping Lua callbacks and picker settings in static fields. Scripts register done and cancel
 * callbacks and translation strings, then call showPicker, which starts the picker on the current
 * activity under SELECT_PHONE_NUMBER. The static success and cancel methods each run their
 * callback once and then clear both callbacks, so callbacks have to be registered again before
 * each pick.
 */
package com.hp.marykay.contactpicker.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;

public class ContactPickerImpl extends AbstractLuaTableCompatible implements IService {
    /**
     * Request code under which the picker result comes back to the current activity.
     */
    public static final int SELECT_PHONE_NUMBER = 0x83;
    private static final String TAG = ContactPickerImpl.class.getSimpleName();

    private Context context;

    /**
     * Static, so every instance shares the same callbacks, and the most recently registered
     * function is the one that runs.
     */
    private static LuaFunction callback_selectPicture;
    private static LuaFunction callback_cancelPicture;

    public static int height;
    public static int width;
    public static boolean needResize;

    private static Activity activity;

    public static String cancel = "";
    public static String empty = "";
    public static String title = "";

    public static void setActivity(Activity activiy) {
        activity = activiy;
    }

    private String saveFileName;

    public ContactPickerImpl(Context context) {
        this.context = context;
    }

    public ContactPickerImpl() {
    }

    public void showPicker() {
        PermissionHelper permissionHelper = new PermissionHelper();
        // On a permission failure nothing happens: no callback runs, and the stored callbacks stay
        // until the next success or cancel.
        permissionHelper.checkPermission(CAPManager.getLastGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(final int requestCode) {
                Intent intent = new Intent("android.intent.action.PICK");
                // The phone_v2 directory type restricts the picker to phone-number entries.
                intent.setType("vnd.android.cursor.dir/phone_v2");
                RuntimeContext.getCurrentActivity().startActivityForResult(intent, SELECT_PHONE_NUMBER);
            }
            @Override
            public void getPermissionFail(final int requestCode) {
            }
        }, PermissionHelper.CONTACTS.intValue());
    }

    /**
     * needResize is reset here as well, but height, width and the translation strings keep their
     * values.
     */
    public static void clear() {
        callback_selectPicture = null;
        callback_cancelPicture = null;
        needResize = false;
    }

    public static void success(Object object) {
        Log.i(TAG, "success");
        Log.i(TAG, "" + callback_selectPicture);
        if (callback_selectPicture != null) {
            // The object is handed to Lua unchanged; clear runs even when no callback was
            // registered.
            callback_selectPicture.executeWithoutReturnValue(object);
        }
        clear();
    }

    public static void cancel() {
        Log.i(TAG, "cancel");
        if (callback_cancelPicture != null) {
            callback_cancelPicture.executeWithoutReturnValue();
        }
        clear();

    }

    public void addcallbackselectDone(LuaFunction func) {
        callback_selectPicture = func;
    }

    public void addcallbackselectCancel(LuaFunction func) {
        callback_cancelPicture = func;
    }

    /**
     * Static fields, so these strings apply to every instance until replaced.
     */
    public void addTranslation(String _title, String _cancel, String _empty) {
        title = _title;
        cancel = _cancel;
        empty = _empty;
    }

    @Override
    public boolean singleton() {
        return true;
    }

}
