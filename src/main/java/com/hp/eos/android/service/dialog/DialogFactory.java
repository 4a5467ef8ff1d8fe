/*
 * Builds the busy and progress dialogs. The class and layout name come from public static fields
 * that default to the built-in dialogs and can be reassigned before creation. Layout names are
 * resolved to resource ids in the current activity's package. A replacement class is instantiated
 * through its public Context constructor, falling back to the default dialog if that throws, and
 * initLayout always runs before the dialog is returned.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.content.res.Resources;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.conf.CAPManager;

public class DialogFactory {
    private static final String DEFAULT_BUSY_DIALOG_LAYOUT = "default_busy_dialog";
    private static final String DEFAULT_PROGRESS_DIALOG_LAYOUT = "default_progress_dialog";
    private static final Class<? extends BusyDialog> DEFAULT_BUSY_DIALOG = DefaultBusyDialog.class;
    private static final Class<? extends ProgressDialog> DEFAULT_PROGRESS_DIALOG = DefaultProgressDialog.class;

    public static Class<? extends BusyDialog> BUSY_DIALOG = DEFAULT_BUSY_DIALOG;
    public static String BUSY_DIALOG_LAYOUT = DEFAULT_BUSY_DIALOG_LAYOUT;
    public static Class<? extends ProgressDialog> PROGRESS_DIALOG = DEFAULT_PROGRESS_DIALOG;
    public static String PROGRESS_DIALOG_LAYOUT = DEFAULT_PROGRESS_DIALOG_LAYOUT;

    public static BusyDialog createBusyDialog(Context context, SizeManager rootViewSize) {
        return createBusyDialog(context, getLayout(context.getResources(), BUSY_DIALOG_LAYOUT), rootViewSize);
    }

    public static BusyDialog createBusyDialog(Context context, int layoutid, SizeManager rootViewSize) {
        BusyDialog bd = null;
        Class<? extends BusyDialog> clazz = BUSY_DIALOG;
        // The default class is constructed directly. Reflection is used only for a replacement
        // class, which needs a public Context constructor because getConstructor finds only public
        // ones.
        if (clazz == DEFAULT_BUSY_DIALOG) {
            bd = new DefaultBusyDialog(context);
        } else {
            try {
                bd = clazz.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                e.printStackTrace();
                bd = new DefaultBusyDialog(context);
            }
        }

        bd.initLayout(layoutid, rootViewSize);
        return bd;
    }

    public static ProgressDialog createProgressDialog(Context context, SizeManager rootViewSize) {
        return createProgressDialog(context, getLayout(context.getResources(), PROGRESS_DIALOG_LAYOUT), rootViewSize);
    }

    public static ProgressDialog createProgressDialog(Context context, int layoutid, SizeManager rootViewSize) {
        ProgressDialog pd = null;
        Class<? extends ProgressDialog> clazz = PROGRESS_DIALOG;
        if (clazz == DEFAULT_PROGRESS_DIALOG) {
            pd = new DefaultProgressDialog(context);
        } else {
            try {
                pd = clazz.getConstructor(Context.class).newInstance(context);
            } catch (Exception e) {
                pd = new DefaultProgressDialog(context);
            }
        }
        pd.initLayout(layoutid, rootViewSize);
        return pd;
    }

    public static int getTheme(Resources res, String theme) {
        return res.getIdentifier(theme, "style", CAPManager.getCurrentActivity().getPackageName());
    }

    public static int getLayout(Resources res, String layout) {
        // An unknown name yields 0, which initLayout treats as a request for DefaultView.
        return res.getIdentifier(layout, "layout", CAPManager.getCurrentActivity().getPackageName());
    }

}
