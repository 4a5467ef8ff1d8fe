/*
 * Full-screen dialog base that hosts one content view and swallows every touch, so the screen
 * behind stays blocked while it shows. The view is built either from a layout resource or from the
 * programmatic DefaultView. initLayout must run before show, because it creates containerView,
 * which subclasses then resize and search.
 */
package com.hp.eos.android.service.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.hp.eos.android.R;
import com.hp.eos.android.activity.SizeManager;

public class CustomizableDialog extends Dialog{

    public View containerView;

    public CustomizableDialog(Context context) {
        super(context, R.style.default_dialog);
    }

    public void initLayout(int layout, SizeManager rootViewSize) {
        // Resources.getIdentifier returns 0 for an unknown name, so a layout id of 0 falls back to
        // the built-in view.
        if (layout == 0) {
            containerView = new DefaultView(getContext());
        } else {
            containerView = ViewGroup.inflate(getContext(), layout, null);
        }
        setContentView(containerView);
        setDialogStyle(this);


    }


    public void setDialogStyle(Dialog dialog) {
        WindowManager windowManager = (WindowManager) dialog.getContext().getSystemService("window");
        Window window = dialog.getWindow();
        // Pads the decor view by a ninth of the display width on each side, e.g. 120 pixels on a
        // 1080-pixel-wide screen, while the window itself fills the parent.
        window.getDecorView().setPadding(windowManager.getDefaultDisplay().getWidth() / 9, 0, windowManager.getDefaultDisplay().getWidth() / 9, 0);
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //DO NOTHING INTERCEPT ALL TOUCH EVENTS
        return true;
    }

    @Override
    public void show() {
        // Exceptions from show are printed and swallowed rather than passed to callers.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
