/*
 * Default progress dialog that centres its content in a box sized from the root view's width. It
 * drives a progress bar and a percentage text, found by the tags progress and message. Without a
 * bar, getMax reports Integer.MAX_VALUE, and the same value serves as the divisor for the
 * percentage.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;

public class DefaultProgressDialog extends ProgressDialog {
    private TextView msg;
    private ProgressBar bar;

    protected DefaultProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void initLayout(int layout, SizeManager rootViewSize) {
        super.initLayout(layout, rootViewSize);
        ESize size=rootViewSize.getSize();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) containerView.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        lp.width=(int)(size.width*0.5f);
        // Both dimensions come from the width, e.g. a 1080-wide root gives a 540 by 378 box.
        lp.height=(int)(size.width*0.35f);
        lp.gravity= Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
        containerView.setLayoutParams(lp);

        if (containerView instanceof ViewGroup) {
            bar = (ProgressBar)containerView.findViewWithTag("progress");
            msg = (TextView)containerView.findViewWithTag("message");
            if(null!=msg){
                msg.setTextColor(Color.WHITE);
                msg.getPaint().setFakeBoldText(true);
            }

        }
    }

    @Override
    public void setMax(int max) {
        if (bar != null) {
            bar.setMax(max);
        }
    }

    @Override
    public int getMax() {
        if (bar != null) {
            return bar.getMax();
        } else {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void setProgress(int progress) {
        int tmpmax = Integer.MAX_VALUE;
        if (bar != null) {
            bar.setProgress(progress);
            tmpmax = bar.getMax();
        }

        if (msg != null) {
            // The percentage is progress over the bar's max, truncated to an int, e.g. progress 37
            // of max 100 shows 37% and progress 1 of max 3 shows 33%. Without a bar the divisor is
            // Integer.MAX_VALUE, so small values show 0%.
            msg.setText(Math.round((int) (progress * 100.0f / tmpmax)) + "%");
        }
    }

}
