/*
 * Drives a ProgressDialog on a fixed 0 to 100 scale from long amounts of work. init sets the total
 * and the start point. perform adds work and pushes the rounded percentage, showing the dialog if
 * needed. done or cancel dismiss the dialog. Counters change on the caller's thread, while the
 * progress, show and dismiss calls are posted through CAPManager.runOnUiThread.
 */
package com.hp.eos.android.view;

import android.view.ViewGroup;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.service.dialog.ProgressDialog;

import org.apache.commons.lang.NullArgumentException;

public class StandardProgressMonitor implements ProgressMonitor {

    private ProgressDialog progressDialog;
    private ViewGroup rootView;
    private long max;
    private long current;

    public StandardProgressMonitor(ViewGroup rootView, ProgressDialog progressDialog) {
        super();

        if (progressDialog == null) {
            throw new NullArgumentException("progressDialog");
        }
        this.rootView = rootView;
        this.progressDialog = progressDialog;
    }

    @Override
    public void init(long max) {
        init(max, 0);
    }


    @Override
    public void init(long max, long current) {
        this.max = max;
        this.current = current;
        // The dialog's max stays 100 whatever max is, so perform has to scale current into a
        // percentage.
        this.progressDialog.setMax(100);
        this.perform(0);
    }

    @Override
    public long perform(long amount) {
        // The sum is capped at max. For example, with max 200, current 190 and perform(30), the
        // result is 200. Negative amounts are not floored.
        this.current = Math.min(this.current + amount, this.max);
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // current and max are read when the Runnable runs, not when it is posted, so a
                // later perform may already have moved them. For example, current 50 of max 200
                // gives 5000/200, which is 25.
                progressDialog.setProgress(Math.round((current * 100F) / max));
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });

        return this.current;
    }

    @Override
    public void done() {
        this.current = max;
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This uses the dialog's own max, which is 100 after init, so the dialog shows
                // full just before it is dismissed.
                progressDialog.setProgress(progressDialog.getMax());
                progressDialog.dismiss();
            }
        });

    }

    @Override
    public void cancel() {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // The reset follows the dismiss, so the next perform that reshows the dialog
                // starts it from empty.
                progressDialog.setProgress(0);
            }
        });
    }

}
