/*
 * Default busy dialog that sizes its content to a box proportional to the root view's smaller
 * side. It shows text in the view tagged message, which it finds after the base layout is built.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;

class DefaultBusyDialog extends BusyDialog {

    //view from root View
    private TextView msg;

    public DefaultBusyDialog(final Context context) {
        super(context);
    }

    @Override
    public void initLayout(int layout, SizeManager rootViewSize) {
        super.initLayout(layout, rootViewSize);
        ESize size = rootViewSize.getSize();
        // Using the smaller side keeps the box proportional in both orientations: a 1080 by 1920
        // root gives side 1080, so the box is 540 wide and 216 high, centred.
        float side=Math.min(size.width, size.height);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        lp.width=(int)(side*0.5f);
        lp.height=(int)(side*0.2f);
        lp.gravity= Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
        containerView.setLayoutParams(lp);

        if (containerView instanceof ViewGroup) {
            msg = (TextView)containerView.findViewWithTag("message");
            if(null!=msg){
                msg.setTextColor(Color.WHITE);
                msg.getPaint().setFakeBoldText(true);
            }
        }
    }

    @Override
    public void setMessage(String message) {
        // If the layout has no view tagged message, messages are silently dropped.
        if(null!=msg){
            msg.setText(message);
        }
    }

}
