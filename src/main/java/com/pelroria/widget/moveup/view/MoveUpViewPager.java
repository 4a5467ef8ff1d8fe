/*
 * A ViewPager whose swiping can be switched off. When disabled it consumes its own touches without
 * paging and never intercepts, so the page content still receives events.
 */
package com.pelroria.widget.moveup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MoveUpViewPager extends ViewPager {
    private boolean scrollble = true;

    public MoveUpViewPager(Context context) {
        super(context);
    }

    public MoveUpViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true consumes the event without letting the pager page.
        if (!scrollble) return true;
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch stream with the child views.
        if (!scrollble) return false;
        return super.onInterceptTouchEvent(ev);
    }

    public boolean isScrollble() {
        return scrollble;
    }

    public void setScrollble(boolean scrollble) {
        this.scrollble = scrollble;
    }
}
