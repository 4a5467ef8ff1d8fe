/*
 * Stacks a pager of section lists under a floating header whose top margin follows the current
 * list's scroll and pull-to-refresh offsets, and moves the header content between that floating
 * header and the list's own head view. setPages and the adapter turn each SectionListWidget into a
 * page and report page changes to Lua callbacks. setCurrentList binds one list and installs the
 * scroll listener, which records item heights to estimate the scroll offset and reports header
 * state changes through the model. The shared fields currentRefresh, currentScroll and
 * currentTotalTop are summed into the header's top margin. Set the model, heights and header
 * layout before calling setCurrentList or scrolling, because both read them.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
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
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.marykay.mycustomer.model.ComplexListModel;

import java.util.List;

/**
 * The pager is added first and the header second, so the header draws above the pages.
 */
public class MyComplexLayout extends FrameLayout {
    public FrameLayout header;
    public FrameLayout toolbar;
    private ViewPager content;
    public float headerHeight;
    public float keepHeight;
    public List<SectionListWidget> views;
    PinnedHeaderListView currentList;
    View headerLayout;
    public ComplexListModel model;
    public ViewWidget widget;
    private int current;
    public ViewGroup listheader;
    /**
     * Pull-to-refresh offset of the current list, set by its refresh callback.
     */
    public volatile int currentRefresh = 0;
    public volatile int currentTotalTop = 0;
    /**
     * Header offset from list scrolling: -headerHeight once past item 0, else the list head view's
     * top.
     */
    public volatile int currentScroll = 0;
    FrameLayout.LayoutParams header_param;
    FrameLayout.LayoutParams content_param;
    int index = 0;
    int oldindex = 0;
    private Scroller mScroller;
    /**
     * 0 at start, then 1 while the header content is on the floating header and 2 while it is in
     * the list head view.
     */
    int headerState;
    public int currentfirst;

    public MyComplexLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        init(getContext());
    }

    public MyComplexLayout(Context context) {
        super(context);
        mScroller = new Scroller(context);
        init(getContext());
    }

    /**
     * This constructor also calls init, so header and content are created as with the other
     * constructors.
     */
    public MyComplexLayout(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        init(getContext());
    }

    public void setWidget(ViewWidget widget){
        this.widget=widget;
    }

    public void setComplexModel(ComplexListModel model){
        this.model=model;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The pager moves to the page, but current also keys the scroll records, which are kept only
     * while current is 0.
     */
    public void switch_(int item) {
        this.content.setCurrentItem(item);
        this.current=item;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            this.header_param.topMargin = -mScroller.getCurrY();
            this.listheader.setTop(-mScroller.getCurrY());
            header.setLayoutParams(header_param);
        }
    }

    /**
     * onWillChangeOBj hears each selected page, o each page the pager settles on, both with the
     * index.
     */
    public void setPages(List<SectionListWidget> ls, final Object o, final Object onWillChangeOBj) {
        views = ls;

        // getCount reads views, so views must be assigned before the adapter is attached.
        this.content.setAdapter(this.pageAdapter);
        this.content.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                index = i;
                if (onWillChangeOBj instanceof LuaFunction) {
                    ((LuaFunction) onWillChangeOBj).executeWithoutReturnValue(widget, i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (index != oldindex && o instanceof LuaFunction) {
                    oldindex = index;
                    ((LuaFunction) o).executeWithoutReturnValue(widget, oldindex);
                }
            }
        });
    }

    public void init(Context context) {
        this.header = new EOSLayout(context);
        this.content = new ViewPager(context);
        header_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        content_param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.header.setLayoutParams(header_param);
        this.content.setLayoutParams(content_param);
        this.addView(this.content);
        this.addView(this.header);

    }


    /**
     * Each page is the inner view of its SectionListWidget; instantiateItem returns that view
     * itself, so isViewFromObject can compare by identity.
     */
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

    public void setHeaderLayout(final View headerTextView) {
        // An Android view can have only one parent, so it is detached before being added
        // elsewhere.
        if(headerTextView.getParent()!=null){
            ((ViewGroup)headerTextView.getParent()).removeView(headerTextView);
        }
        headerLayout = headerTextView;
        // Once a list is bound, the content goes into its head view; otherwise it goes into the
        // floating header.
        if (listheader != null) {
            this.listheader.addView(headerTextView);
        } else {
            this.header.addView(headerTextView);
        }
    }

    public void setHeaderHeigth(float heigth) {
        headerHeight = heigth;
    }

    public void setKeepHeigth(float heigth) {
        keepHeight = heigth;

    }

    boolean isAddInlist = true;

    /**
     * Precondition: model and both heights are set, since they are read here. Example:
     * headerHeight 300 and keepHeight 50 make the list head view 350 px tall.
     */
    public void setCurrentList(SectionListWidget list) {
        currentList = (PinnedHeaderListView) list.getListView();
        AbsListView.LayoutParams fp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (headerHeight + keepHeight));

        list._LUA_setDragDownLayout(model.dragDownLayout);
        list._LUA_setDragDownMinMovement(model.dragDownMinMovement);
        list._LUA_setOnDragDownAction(model.onDragDownAction);
        list._LUA_setOnDragDownStateChanged(model.onDragDownStateChanged);
        listheader = list.getHeadView();
        listheader.setLayoutParams(fp);

        currentList.setOnScrollListener(scrollListener);
        // Pulling sums the refresh offset with the last scroll offset. Example: scrollY -40 gives
        // currentRefresh 40, and with currentScroll -100 the top margin becomes -60.
        list.getRefreshView().setOnScrollEvent(new PullToRefreshBase.OnScrollEvent() {
            @Override
            public void onScrollEvent(int scrollX, int scrollY) {
                currentRefresh = -scrollY;
                currentTotalTop = currentRefresh + currentScroll;
                header_param.topMargin = currentTotalTop;
                header.setLayoutParams(header_param);
                header.postInvalidate();
            }
        });
    }

    /**
     * Height and top of an item, taken when it was last the first visible child.
     */
    class ItemRecod {
        int height = 0;
        int top = 0;
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        // Records per page key (current), each mapping item position to its ItemRecod.
        private SparseArray<SparseArray<ItemRecod>> recordSp = new SparseArray<>(0);

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling stops, the header content is re-placed by the same test onScroll
            // uses, without changing offsets or state.
            if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                // -y >= -headerHeight is the same as y <= headerHeight: the list has not yet
                // scrolled past the header.
                if (-getListScrollY(currentfirst) >= -headerHeight) {
                    if(listheader.getChildCount()==0){
                        if(headerLayout.getParent()!=null){
                            ((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
                        }
                        listheader.addView(headerLayout);
                    }
                }else {
                    if (headerLayout.getParent() != null) {
                        ((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
                    }
                    header.addView(headerLayout);
                }
            }
        }

        // Estimates the list's scroll offset from the recorded heights of the items above the first visible one.
        public int getListScrollY(int firstVisibleItemPosition) {
            // Items never seen as first visible have no record and add 0 to the sum. Example:
            // items 0 and 1 recorded at 200 and 150 px, with item 2 first visible at top -30, give
            // 350 - (-30) = 380.
            if (recordSp.get(current) == null) {
                return 0;
            }
            int h = 0;
            for (int i = 0; i < firstVisibleItemPosition; i++) {
                ItemRecod itemRecode = recordSp.get(current).get(i);
                if (itemRecode != null) {
                    h += itemRecode.height;
                }
            }
            ItemRecod itemRecode = recordSp.get(current).get(firstVisibleItemPosition);
            if (itemRecode == null) {
                itemRecode = new ItemRecod();
            }
            return h - itemRecode.top;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentfirst=firstVisibleItem;
            // currentfirst updates on every page, but records and header movement run only for
            // page key 0.
            if (current != 0)
                return;
            // The first child on screen is the firstVisibleItem row, so its size and offset
            // describe that position.
            View c = view.getChildAt(0);
            if (c != null) {
                SparseArray<ItemRecod> recodes = recordSp.get(current);
                if (recodes == null) {
                    recodes = new SparseArray<>(0);
                    recordSp.append(current, recodes);
                }
                ItemRecod recode = recodes.get(firstVisibleItem);
                if (recode == null) {
                    recode = new ItemRecod();
                }
                recode.height = c.getHeight();
                recode.top = c.getTop();
                recodes.append(firstVisibleItem, recode);
            }
            // With the header at 300 px, the 380 px example fails this test, so the content moves
            // to the floating header and the state becomes 1.
            if (-getListScrollY(currentfirst) >= -headerHeight) {
                if(listheader.getChildCount()==0){
                    if (headerLayout.getParent() != null) {
                        ((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
                    }
                    listheader.addView(headerLayout);
                }
                if(firstVisibleItem>=1){
                    currentScroll=(int)(-headerHeight);
                }else{
                    currentScroll=listheader.getTop();
                }
                currentTotalTop=currentRefresh+currentScroll;
                header_param.topMargin=currentTotalTop;
                header.setLayoutParams(header_param);
                header.postInvalidate();
                // headerState starts at 0, so the first scroll always reports a state; later calls
                // report only changes.
                if (2 != headerState) {
                    headerState = 2;
                    if (model.getOnHeaderStateChanged() instanceof LuaFunction) {
                        ((LuaFunction) model.getOnHeaderStateChanged()).executeWithoutReturnValue(widget, headerState);
                    }
                }
            } else {
                // Past the header, the content is pinned to the floating header and hidden up by
                // its full height, plus any refresh pull.
                if (headerLayout.getParent() != null) {
                    ((ViewGroup) headerLayout.getParent()).removeView(headerLayout);
                }
                header.addView(headerLayout);
                currentScroll=(int)(-headerHeight);
                currentTotalTop=currentRefresh+currentScroll;
                header_param.topMargin=currentTotalTop;
                header.setLayoutParams(header_param);
                header.postInvalidate();
                if (1 != headerState) {
                    headerState = 1;
                    if (model.getOnHeaderStateChanged() instanceof LuaFunction) {
                        ((LuaFunction) model.getOnHeaderStateChanged()).executeWithoutReturnValue(widget, headerState);
                    }
                }
            }
        }
    };

    public void setMode() {

    }
}
