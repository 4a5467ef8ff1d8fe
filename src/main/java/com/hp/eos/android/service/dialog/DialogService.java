/*
 * Declares the app's dialog operations: a nestable busy indicator, alerts, progress reporting and
 * progress monitors, all set up once from a root view and its size before use.
 */
package com.hp.eos.android.service.dialog;

import android.view.ViewGroup;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.view.ProgressMonitor;

public interface DialogService {
    void initDialogService(ViewGroup rootView,SizeManager rootViewSize);
    boolean isShowing();
    void startBusy(final String y, final String title);
    void stopBusy();
    void stopAllBusy();
    void alert(final String title, final String message, final String ok);
    void alertAsync(final String title, final String message, final String ok);
    void setProgress(float progress);
    ProgressMonitor createProgressMonitor();
}
