/*
 * Scrolls one table row horizontally, keeps every registered row at the same offset, and snaps to
 * a column edge when the finger lifts. onScrollChanged pushes each new offset to the other views
 * in the shared map and records it in the static currentscroll, which a view restores whenever its
 * layout changes. onInterceptTouchEvent claims a gesture once the horizontal movement passes the
 * touch slop; onTouchEvent then scrolls by the finger's delta and, on release, snaps through
 * checkPos unless item_width is 0 or model.noAlign is set.
 */
package com.hp.marykay.mycustomer.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.hp.marykay.mycustomer.model.TableModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HorizontalScrollView滚动的监听
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
    private HashMap<SyncHorizontalScrollView, String> views;
    /**
     * Static, so it is shared by all instances: the last offset seen by any row.
     */
    public static int currentscroll;
    /**
     * Pixel width used for fallback snapping; 0 turns off snapping on release.
     */
    public int item_width;
    public TableModel model;
    private float mLastMotionX;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    private int mTouchState = TOUCH_STATE_REST;
    private VelocityTracker mVelocityTracker;
    ViewGroup viewGroup;
    String TAG = "sync";
    private int mTouchSlop;
    public SyncHorizontalScrollView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }
    public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setModel(TableModel model) {
        this.model = model;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A row whose layout changed, such as a recycled one, is moved back to the shared offset.
        if(changed){
            scrollTo(currentscroll, 0);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.e(TAG,"onTouchEvent-slop:"+mTouchSlop);
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                scrollBy(deltaX, 0);
                break;
            case MotionEvent.ACTION_UP:
                if (item_width > 0 && (model == null || !model.noAlign)) {
                    int pagex = checkPos();
                    smoothScrollTo(pagex, 0);
                }
                mTouchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && (mTouchState != TOUCH_STATE_REST)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mTouchState = TOUCH_STATE_REST;
                break;

            case MotionEvent.ACTION_MOVE:
                final int xDiff = (int) Math.abs(mLastMotionX - x);
                if (xDiff > mTouchSlop) {
                    mTouchState = TOUCH_STATE_SCROLLING;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                mTouchState = TOUCH_STATE_REST;
                break;
        }

        return mTouchState != TOUCH_STATE_REST;
    }

    /**
     * Follows chains of single-child ViewGroups down to the first group with more than one child.
     * It ends with null if the chain reaches a leaf or an empty group.
     */
    public void checkViewGroup(ViewGroup parent){
        viewGroup = null;
        int count = parent.getChildCount();
        if (count == 1 && parent.getChildAt(0) instanceof ViewGroup){
            checkViewGroup((ViewGroup) parent.getChildAt(0));
        }else if (count > 1){
            viewGroup = parent;
        }
    }

    /**
     * Snaps to the nearer of the first child starting beyond the scroll offset and the child
     * before it. Example: children at 0, 100 and 200 with scrollX 140 give 100; scrollX 160 gives
     * 200. A tie goes to the later child, and an offset past every child gives the last one.
     */
    public int checkPos(){
        checkViewGroup(this);

        int pagex;
        int currtentx = getScrollX();
        if (viewGroup != null && viewGroup.getChildCount() > 0) {
            ViewGroup viewGroupParent = viewGroup;
            int childCount = viewGroupParent.getChildCount();
            int[] positions = new int[childCount];
            for (int i = 0; i < childCount; i++) {
                positions[i] = (int) viewGroupParent.getChildAt(i).getX();
                if (positions[i] > currtentx) {
                    if (i > 0) {
                        if (Math.abs(positions[i] - currtentx) > Math.abs(positions[i - 1] - currtentx)) {
                            pagex = positions[i - 1];
                        } else {
                            pagex = positions[i];
                        }
                    } else {
                        pagex = positions[i];
                    }
                    return pagex;
                }
            }
            pagex = positions[childCount - 1];
        } else {
            // Divides by item_width, so it needs a positive value; onTouchEvent calls checkPos
            // only when item_width > 0. A remainder over a quarter width rounds up: with width
            // 100, 230 snaps to 300 and 220 snaps to 200.
            if(getScrollX()%item_width>(item_width/4)){
                pagex = (getScrollX() / item_width + 1) * item_width;
            }else{
                pagex = (getScrollX() / item_width) * item_width;
            }
        }

        return pagex;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        Iterator iterator = views.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry entry = (Map.Entry) iterator.next();
            currentscroll = l;
            if (entry.getKey() != this){
                ((SyncHorizontalScrollView)entry.getKey()).scrollTo(l,t);
            }
        }
    }

    /**
     * Takes the map by reference, so rows the adapter registers later are included.
     */
    public void setScrollView(HashMap<SyncHorizontalScrollView, String> views) {
        this.views = views;
    }

}
