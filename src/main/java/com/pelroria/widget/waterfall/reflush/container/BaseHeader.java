/*
 * Lets a header handler implement only getView and the callbacks. With all three heights at 0,
 * SpringView leaves the drag unbounded, counts any movement as past the limit, and keeps nothing
 * open while the refresh runs.
 */
package com.pelroria.widget.waterfall.reflush.container;

import android.view.View;

import com.pelroria.widget.waterfall.reflush.SpringView;

/**
 * Default header handler that reports 0 for the drag limit, max and spring heights; subclasses
 * override these.
 */
public abstract class BaseHeader implements SpringView.DragHander {

    @Override
    public int getDragLimitHeight(View parent) {
        return 0;
    }

    @Override
    public int getDragMaxHeight(View parent) {
        return 0;
    }

    @Override
    public int getDragSpringHeight(View parent) {
        return 0;
    }
}
