/*
 * Fallback content view built in code when no dialog layout resource exists: a progress bar and an
 * empty text view, both centred in an inner layout that is itself centred. Neither view carries a
 * tag, so the default dialogs find no message or progress view in it.
 */
package com.hp.eos.android.service.dialog;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

class DefaultView extends RelativeLayout {

    public DefaultView(Context context) {
        super(context);

        RelativeLayout containerLayout = new RelativeLayout(context);

        ProgressBar bar = new ProgressBar(context);

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView text = new TextView(context);

        containerLayout.addView(bar, lp);
        containerLayout.addView(text, lp);

        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(containerLayout, lp2);
    }
}
