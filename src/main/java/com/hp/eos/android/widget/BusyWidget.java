/*
 * A widget that shows a ProgressBar inside a transparent EOSLayout, which innerView exposes. Each
 * frame update hands the bar half the frame's width and height. onDestroy empties and releases the
 * layout.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.view.EOSLayout;

public class BusyWidget extends AbstractUIWidget<BusyModel> {
    private ProgressBar bar;
    private EOSLayout view;

    @Override public View innerView() {
        return view;
    }

    public BusyWidget(BusyModel model, PageSandbox sandbox) {
        super(model, sandbox);

        Context context = sandbox.getGlobalSandbox().getContext();

        bar = new ProgressBar(context);

        view = new EOSLayout(context);
        view.addView(bar);

        view.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected void applyViewFrame(View view, ERect bounds) {
        super.applyViewFrame(view, bounds);

        // Half the frame width and height are passed along with two zeros. For example, a 200 by
        // 100 frame gives 100 and 50.
        bar.setLayoutParams(new EOSLayout.LayoutParams(bounds.width/2.0F,bounds.height/2.0F,0,0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This runs after super.onDestroy. Once the layout is nulled, innerView returns null.
        view.removeAllViews();

        view = null;
    }
}
