/*
 * Adds nothing to FrameLayout; the three constructors mirror FrameLayout's so the layout can be
 * built in code, from XML, or from XML with a default style.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the pager-with-header layouts: a frame that stacks its header over its content.
 */
public class MoveupLayout extends FrameLayout {

    public MoveupLayout(Context context) {
        super(context);
    }

    public MoveupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoveupLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
