/*
 * Moves header, content and footer together by scrolling this frame itself with scrollTo, not by
 * moving the children. The header is laid out above the top and the footer below the bottom, so a
 * negative scroll shows the header and a positive one the footer. onInterceptTouchEvent claims a
 * gesture once startDrag accepts it. dragBy then turns finger movement into the scroll offset and
 * tells the handler. release either springs back or opens to the spring height and calls the
 * listener. The dragging and working fields carry the state between these steps, and the Scroller
 * animates every return.
 */
package com.pelroria.widget.waterfall.reflush;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Pull-to-refresh frame around one content view (its first child, the list). Dragging down while
 * the content is at its top reveals the header, dragging up while it is at its end reveals the
 * footer; header, content and footer move together. Letting go at or past the handler's limit
 * height keeps its spring height open and starts a refresh (header) or load-more (footer), which
 * lasts until onFinishFreshAndLoad; letting go earlier springs back.
 */
public class SpringView extends FrameLayout {

    public enum Type {
        /**
         * Header and footer follow the content as it is dragged.
         */
        FOLLOW
    }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    /**
     * Supplies the header or footer view and how far it may be dragged, and hears the drag.
     */
    public interface DragHander {
        /**
         * Creates the view and adds it to viewGroup.
         */
        View getView(LayoutInflater inflater, ViewGroup viewGroup);

        /**
         * Drag distance at or past which letting go starts the refresh or load-more.
         */
        int getDragLimitHeight(View rootView);

        /**
         * Farthest drag distance; 0 for no bound.
         */
        int getDragMaxHeight(View rootView);

        /**
         * Distance kept open while the refresh or load-more runs.
         */
        int getDragSpringHeight(View rootView);

        /**
         * Called once when a drag starts on this side, before the first dragBy.
         */
        void onPreDrag(View rootView);

        /**
         * Called on every move with the current distance in pixels, which is zero or positive for
         * both sides.
         */
        void onDropAnim(View rootView, int dy);

        /**
         * Called when the drag crosses the limit height: true once letting go would start the
         * action, false when it no longer would.
         */
        void onLimitDes(View rootView, boolean canFinish);

        /**
         * Called from release right after the spring animation to the spring height has been
         * started.
         */
        void onStartAnim();

        /**
         * Called from onFinishFreshAndLoad when the running refresh or load-more ends.
         */
        void onFinishAnim();
    }

    /**
     * The content moves half as far as the finger.
     */
    private static final float DRAG_RATE = 0.5f;

    /**
     * Length in milliseconds of every spring animation started by springTo.
     */
    private static final int SPRING_DURATION = 300;

    /**
     * Animates the springs; computeScroll applies its position on each frame.
     */
    private final Scroller scroller;

    /**
     * Finger travel in pixels before a move counts as a drag, so taps and small moves still reach
     * the content.
     */
    private final int touchSlop;

    private OnFreshListener listener;

    private DragHander headerHander;

    private DragHander footerHander;

    private View header;

    private View footer;

    private View content;

    /**
     * Y of the last ACTION_DOWN; startDrag measures the slop from it.
     */
    private float downY;

    /**
     * Y of the last move that was handled; dragBy moves by the difference from it.
     */
    private float lastY;

    /**
     * The side being dragged (header or footer), or null when no drag runs.
     */
    private DragHander dragging;

    /**
     * Kept as a float apart from getScrollY, so the fractional half-rate steps add up instead of
     * being lost when the position is truncated to an int.
     */
    private float dragOffset;

    /**
     * Whether the last dragBy was at or past the limit height. It is compared with the new state
     * so that onLimitDes fires only when the limit is crossed.
     */
    private boolean overLimit;

    /**
     * The side held open by a running refresh or load-more, or null.
     */
    private DragHander working;

    public SpringView(Context context) {
        this(context, null);
    }

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Read before setHeader or setFooter add their views, so child 0 is the inflated content.
        // A SpringView built in code never gets here and keeps content null, which the null checks
        // below treat as no content.
        content = getChildAt(0);
    }

    /**
     * FOLLOW is the one way this view moves.
     */
    public void setType(Type type) {
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    /**
     * Removes the old header first, so only one header stays. The returned view is not added here,
     * so the handler's getView must add it.
     */
    public void setHeader(DragHander hander) {
        if (header != null) {
            removeView(header);
        }
        headerHander = hander;
        header = hander.getView(LayoutInflater.from(getContext()), this);
        requestLayout();
    }

    public void setFooter(DragHander hander) {
        if (footer != null) {
            removeView(footer);
        }
        footerHander = hander;
        footer = hander.getView(LayoutInflater.from(getContext()), this);
        requestLayout();
    }

    /**
     * Ends a running refresh or load-more and springs the content back.
     */
    public void onFinishFreshAndLoad() {
        // working is cleared before onFinishAnim, so if the handler calls back into this view it
        // finds no action running.
        if (working != null) {
            DragHander done = working;
            working = null;
            done.onFinishAnim();
        }
        // While a finger is still dragging, the drag keeps control and its release decides where
        // the content goes.
        if (dragging == null) {
            springTo(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        if (content != null) {
            // The content fills the whole frame. Measuring is left to FrameLayout, so the header
            // and footer use the heights it measured.
            content.layout(0, 0, width, height);
        }
        // The header sits just above the content and the footer just below it, out of sight
        // until a drag scrolls them in.
        if (header != null) {
            header.layout(0, -header.getMeasuredHeight(), width, 0);
        }
        if (footer != null) {
            footer.layout(0, height, width, height + footer.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded here as well because when a child consumes the DOWN, onTouchEvent never
                // sees it.
                downY = lastY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once this returns true, the rest of the gesture goes to onTouchEvent and the
                // child receives ACTION_CANCEL.
                return dragging != null || startDrag(ev.getY());
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // Returning true keeps the gesture here when no child took the DOWN, so later
                // moves can still start a drag.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A startDrag that has just succeeded set lastY to this y, so the first dragBy
                // moves by zero and the content does not jump by the slop distance.
                if (dragging != null || startDrag(ev.getY())) {
                    dragBy(ev.getY() - lastY);
                    lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL both end a drag; CANCEL also comes when a parent takes over the
                // gesture.
                if (dragging != null) {
                    release();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Starts a drag once the finger has moved past the touch slop towards a side that has a
     * handler while the content can scroll no further that way. No drag starts while a refresh
     * or load-more runs.
     */
    private boolean startDrag(float y) {
        float dy = y - downY;
        // For example, with touchSlop 8 a move 8 px below downY is still a tap, while 9 px can
        // start a header drag.
        if (working != null || Math.abs(dy) <= touchSlop) {
            return false;
        }
        DragHander side;
        View sideView;
        if (dy > 0) {
            // canScrollVertically(-1) is true while the list can still scroll up, so the gesture
            // stays with the list. A null content counts as being at both ends.
            if (headerHander == null || (content != null && content.canScrollVertically(-1))) {
                return false;
            }
            side = headerHander;
            sideView = header;
        } else {
            if (footerHander == null || (content != null && content.canScrollVertically(1))) {
                return false;
            }
            side = footerHander;
            sideView = footer;
        }
        // Stops a spring-back that is still running, so the drag continues from the current scroll
        // position, which dragOffset takes next.
        scroller.forceFinished(true);
        dragging = side;
        dragOffset = getScrollY();
        overLimit = false;
        lastY = y;
        side.onPreDrag(sideView);
        return true;
    }

    private void dragBy(float dy) {
        View sideView = dragging == headerHander ? header : footer;
        // A finger moving down (dy > 0) lowers the offset: 20 px down gives -10, which shows 10 px
        // of header.
        dragOffset -= dy * DRAG_RATE;
        // The header side scrolls to negative offsets, the footer side to positive ones.
        if (dragging == headerHander) {
            // Clamped at 0, so dragging back past the start does not reveal the footer during a
            // header drag.
            dragOffset = Math.min(0, dragOffset);
        } else {
            dragOffset = Math.max(0, dragOffset);
        }
        int max = dragging.getDragMaxHeight(sideView);
        // For example, a max of 200 and an offset of -260 end at -200. A handler that reports 0,
        // as BaseHeader does, leaves the drag unbounded.
        if (max > 0) {
            dragOffset = Math.max(-max, Math.min(max, dragOffset));
        }
        // The cast truncates toward zero, so -10.5 scrolls to -10.
        scrollTo(0, (int) dragOffset);

        int distance = Math.abs((int) dragOffset);
        dragging.onDropAnim(sideView, distance);
        // The distance > 0 test stops a limit of 0 from counting as over while the content is at
        // rest; with such a limit, any movement does count. With a limit of 100, distance 99 is
        // under it and 100 is over, so onLimitDes(true) fires once.
        boolean over = distance > 0 && distance >= dragging.getDragLimitHeight(sideView);
        if (over != overLimit) {
            overLimit = over;
            dragging.onLimitDes(sideView, over);
        }
    }

    private void release() {
        DragHander side = dragging;
        dragging = null;
        // When the drag ended short of the limit, or was dragged back under it, the content
        // springs back and the listener is not called.
        if (!overLimit) {
            springTo(0);
            return;
        }
        overLimit = false;
        // Set before the listener runs, so startDrag refuses new drags until onFinishFreshAndLoad
        // is called.
        working = side;
        boolean isHeader = side == headerHander;
        int spring = side.getDragSpringHeight(isHeader ? header : footer);
        // For example, a spring height of 80 scrolls a header to -80, leaving 80 px of it visible,
        // and scrolls a footer to +80.
        springTo(isHeader ? -spring : spring);
        side.onStartAnim();
        if (listener != null) {
            if (isHeader) {
                listener.onRefresh();
            } else {
                listener.onLoadmore();
            }
        }
    }

    private void springTo(int y) {
        // Starts no animation when the content is already at the target.
        if (getScrollY() == y) {
            return;
        }
        scroller.forceFinished(true);
        // Starts from the current scroll position, which may be mid-drag or mid-animation, and
        // covers the difference in SPRING_DURATION ms.
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), SPRING_DURATION);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation has ended, which stops the
        // invalidate loop.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
    }
}
