/*
 * Shows a pager of section lists under a floating header that follows the first page's list, or
 * every page's list when showAllHeader is true. When another page is selected, a 500 ms Scroller
 * animation hides or reveals the header, and computeScroll applies each frame to the header's top
 * margin. Touches are intercepted only inside the visible header band, and the layout's own
 * touches go to the bound list. setPages also calls both Lua callbacks with page 0 at once.
 * Heights and setCurrentList must come before scrolling, paging or touch, since listheader and
 * currentList are read there.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

import java.util.List;

public class MyLayout extends MoveupLayout {
    public FrameLayout header;
    public FrameLayout toolbar;
    private MyViewPager content;
    public float headerHeight;
    public float keepHeight;
    public List<SectionListWidget> views;
    PinnedHeaderListView currentList;
    public boolean showAllHeader = false;
    public ViewWidget widget;
    private int current;
    ViewGroup listheader;
    FrameLayout.LayoutParams header_param;
    FrameLayout.LayoutParams content_param;
    int index = 0;
    int oldindex = 0;
    private Scroller mScroller;

    public MyLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        init(getContext());
    }

    public MyLayout(Context context) {
        super(context);
        mScroller = new Scroller(context);
        init(getContext());
    }

    /**
     * This constructor also calls init, so content and header are created as with the other
     * constructors.
     */
    public MyLayout(Context context, AttributeSet attrs,
                    int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        init(getContext());
    }

    public void setSwipeAble(boolean isAble) {
        if (content != null) {
            // MyViewPager is created in init, so the check covers only calls made before
            // construction ends.
            content.setScrollble(isAble);
        }
    }

    public void setWidget(ViewWidget widget) {
        this.widget = widget;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void switch_(int item) {
        this.content.setCurrentItem(item);
        this.current = item;
    }

    @Override
    public void computeScroll() {
        // Each animation frame sets the header's top margin and the list head view's top to
        // -currY.
        if (mScroller.computeScrollOffset()) {
            this.header_param.topMargin = -mScroller.getCurrY();
            this.listheader.setTop(-mScroller.getCurrY());
            header.setLayoutParams(header_param);
        }
    }

    /**
     * Page changes fire onWillChangeOBj on selection and onchange once per change on the next
     * scroll state change, both with the page index.
     */
    public void setPages(List<SectionListWidget> ls, final Object onchange, final Object onWillChangeOBj) {
        views = ls;

        this.content.setAdapter(this.pageAdapter);
        this.content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                current = index;
                // With showAllHeader, every page binds its own list and restarts at the top so the
                // header tracks it.
                if (showAllHeader) {
                    setCurrentList(views.get(index));
                    currentList.setSelection(0);
                    currentList.setOnScrollListener(scrollListener);
                } else {
                    if (current == 0) {
                        if (header_param.topMargin != 0) {
                            // Scrolls y from -topMargin to 0, so the margin returns to 0. Example:
                            // topMargin -300 starts at 300 with dy -300, revealing the header over
                            // 500 ms.
                            mScroller.startScroll(0, -header_param.topMargin, 0, header_param.topMargin, 500);
                            currentList.setSelection(0);
                            currentList.setOnScrollListener(scrollListener);
                        }
                    } else {
                        // Hides the header by moving y from -topMargin to headerHeight. Example:
                        // topMargin 0 with headerHeight 300 animates the margin from 0 to -300.
                        if (mScroller.isFinished() && header_param.topMargin != -headerHeight) {
                            mScroller.startScroll(0, -header_param.topMargin, 0, (int) (headerHeight + header_param.topMargin), 500);
                        }
                        // currentList still points to the last bound list, so page 0's list stops
                        // moving the header while another page is shown.
                        currentList.setOnScrollListener(null);
                    }
                }
                invalidate();
                MyLayout.this.index = index;
                if (onWillChangeOBj instanceof LuaFunction) {
                    ((LuaFunction) onWillChangeOBj).executeWithoutReturnValue(MyLayout.this.widget, (Integer) index);

                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                if (MyLayout.this.index != MyLayout.this.oldindex && onchange instanceof LuaFunction) {
                    MyLayout.this.oldindex = MyLayout.this.index;
                    ((LuaFunction) onchange).executeWithoutReturnValue(MyLayout.this.widget, (Integer) MyLayout.this.oldindex);
                }
            }
        });
        // Both callbacks hear page 0 at once because the pager does not report its first page as a
        // selection.
        if (onWillChangeOBj instanceof LuaFunction) {
            ((LuaFunction) onWillChangeOBj).executeWithoutReturnValue(widget, (Integer) 0);
        }
        if (onchange instanceof LuaFunction) {
            ((LuaFunction) onchange).executeWithoutReturnValue(widget, (Integer) 0);
        }
    }

    public void init(Context context) {
        this.header = new EOSLayout(context);
        this.content = new MyViewPager(context);
        header_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        content_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.header.setLayoutParams(header_param);
        this.content.setLayoutParams(content_param);
        this.addView(this.content);
        this.addView(this.header);

    }


    PagerAdapter pageAdapter = new PagerAdapter() {


        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position).innerView());
        }

        @Override
        public Object instantiateItem(View container, int position) {
            View view = views.get(position).innerView();
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

    public void setHeaderHeigth(float heigth) {
        headerHeight = heigth;
    }

    public void setKeepHeigth(float heigth) {
        keepHeight = heigth;

    }


    public void setCurrentList(SectionListWidget list) {
        currentList = (PinnedHeaderListView) list.getListView();
        AbsListView.LayoutParams fp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (headerHeight + keepHeight));
        listheader = list.getHeadView();
        listheader.setLayoutParams(fp);
        // The listener ignores scrolling on pages other than 0 unless showAllHeader is set.
        currentList.setOnScrollListener(scrollListener);
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (current != 0 && !showAllHeader)
                return;
            // While item 0 is at the top and the head view has not passed headerHeight, the header
            // mirrors the head view's top; updates wait while the Scroller animates so the two do
            // not fight.
            if (firstVisibleItem == 0 && listheader.getTop() >= -headerHeight) {
                if (mScroller.isFinished()) {
                    header_param.topMargin = listheader.getTop();
                    header.setLayoutParams(header_param);
                }
            } else if (firstVisibleItem != 0) {
                if (header.getTop() != -headerHeight) {
                    if (mScroller.isFinished()) {
                        header_param.topMargin = (int) -headerHeight;
                        header.setLayoutParams(header_param);
                    }
                }
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The band's bottom is the visible header plus keepHeight. Example: headerHeight 300,
        // header top -100 and keepHeight 50 give 250, so touches at y up to 250 use the default
        // handling and touches below it are left to the children.
        if (ev.getY() <= (headerHeight - Math.abs(header.getTop()) + keepHeight)) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach this layout are replayed on the bound list so dragging the header can
        // scroll it; false means the layout keeps none of them.
        if (currentList != null) {
            currentList.dispatchTouchEvent(event);
        }
        return false;
    }
}
