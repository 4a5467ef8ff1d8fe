/*
 * Base busy dialog that adds a message setter and a way to pin the content view near the top of
 * the screen by a margin. The setter does nothing here, so subclasses override it.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.SizeManager;

public abstract class BusyDialog extends CustomizableDialog {
    public BusyDialog(Context context) {
        super(context);
    }

    @Override
    public void initLayout(int layout, SizeManager rootViewSize) {
        super.initLayout(layout, rootViewSize);
    }

    public void setMessage(String message) {
    }

    public void setPosition(int width, int topMargin) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        // A zero margin leaves the view's current margin and gravity as they are, e.g. the centred
        // gravity that DefaultBusyDialog sets in initLayout.
        if (topMargin != 0) {
            lp.topMargin = topMargin;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        containerView.setLayoutParams(lp);
    }

    @Override
    public void show() {
        super.show();
    }

}
