/*
 * A plain FrameLayout subclass whose three constructors only pass their arguments on, so it
 * measures, lays out and handles touches exactly as FrameLayout does.
 */
package com.pelroria.widget.moveup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of MoveUpLayout: a frame that stacks the header over the pages.
 */
public class DragLayout extends FrameLayout {

    public DragLayout(Context context) {
        super(context);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
