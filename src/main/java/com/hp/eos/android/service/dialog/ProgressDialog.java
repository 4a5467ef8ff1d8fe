/*
 * Abstract dialog for determinate progress. Subclasses supply the maximum and the current value,
 * and the customizable base sets up the layout.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;

import com.hp.eos.android.activity.SizeManager;

public abstract class ProgressDialog extends CustomizableDialog {

    protected ProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void initLayout(int layout, SizeManager rootViewSize) {
        super.initLayout(layout, rootViewSize);
    }

    public abstract void setMax(int max);

    public abstract int getMax();

    public abstract void setProgress(int progress);

}
