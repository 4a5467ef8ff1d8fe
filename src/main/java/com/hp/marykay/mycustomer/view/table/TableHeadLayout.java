/*
 * Stacks a floating header layer over a content layer and moves one header view between that layer
 * and a sectioned list's head view. The header scrolls with the list until the list has scrolled
 * past headerHeight, and then it floats. setCurrentList wires the list's scroll listener and its
 * pull-to-refresh scroll event. Each writes its offset into currentScroll or currentRefresh and
 * sets the floating header's top margin to their sum. setComplexModel, setHeaderHeigth and
 * setKeepHeigth must be called before setCurrentList, which reads them, and setHeaderLayout must
 * be called before the first scroll. Each switch between the two placements is reported to the
 * model's Lua header-state callback.
 */
package com.hp.marykay.mycustomer.view.table;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.marykay.mycustomer.model.ComplexListModel;

public class TableHeadLayout extends FrameLayout {


    /**
     * Offset from the pull-to-refresh view; added to currentScroll to give currentTotalTop, which
     * becomes the floating header's top margin. These three fields are volatile and are written by
     * both the refresh event and the list listener.
     */
    public volatile int currentRefresh=0;
    public volatile int currentTotalTop=0;
    public volatile int currentScroll=0;
    public int currentfirst;
    /**
     * Scroll distance in pixels at which the header leaves the list and floats; once it floats, it
     * is also how far the floating header is shifted up.
     */
    public float headerHeight;
    public float keepHeight;
    public FrameLayout header;
    private FrameLayout content;
    FrameLayout.LayoutParams header_param;
    FrameLayout.LayoutParams content_param;
    /**
     * The list's own head view; it is null until setCurrentList runs, so setHeaderLayout puts the
     * view in the floating header before then.
     */
    public ViewGroup listheader;
    View headerLayout;


    public CListView views;
    public FrameLayout toolbar;
    PinnedHeaderListView currentList;
    /**
     * Starts at 0, becomes 2 while the header sits in the list and 1 while it floats; only changes
     * reach the Lua callback.
     */
    int headerState;
    public ViewWidget widget;
    public ComplexListModel model;
    boolean isAddInlist = true;
    public void setWidget(ViewWidget widget) {
        this.widget=widget;
    }
    public void setComplexModel(ComplexListModel complexModel) {
        this.model=complexModel;
    }
    public TableHeadLayout(Context context)
    {
        super(context);
        mScroller = new Scroller(context);
        init(getContext());


    }

    public TableHeadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        init(getContext());
    }

    /**
     * Like the other constructors this one calls init, so header, content and their layout
     * params are set before computeScroll or setCurrentList run.
     */
    public TableHeadLayout(Context context,  AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        init(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    private Scroller mScroller;


    @Override
    public void computeScroll() {
        // Runs only while a scroller animation is active, shifting both the floating header and
        // the list head up by the scroller's current Y.
        if( mScroller.computeScrollOffset() ) {
            header_param.topMargin = -mScroller.getCurrY();
            listheader.setTop(-mScroller.getCurrY());
            header.setLayoutParams(header_param);
        }
    }

    public void setPages(CListView page,Object excel,Object pdf)
    {
        this.views=page;

    }

    public void init(Context context)
    {
        header=new EOSLayout(context);
        content=new EOSLayout(context);


        header_param = new FrameLayout.LayoutParams
                ( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content_param = new FrameLayout.LayoutParams
                ( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        header.setLayoutParams(header_param);
        content.setLayoutParams(content_param);
        // Content is added before header, so the header is drawn above it; the header wraps its
        // content while content fills the layout.
        addView(content);
        addView(header);

    }



    public void setHeaderLayout(View layout)
    {
        // A view can have only one parent, so it is detached first; otherwise addView throws
        // IllegalStateException.
        if(layout.getParent()!=null)
        {
            ((ViewGroup)layout.getParent()).removeView(layout);
        }
        headerLayout=layout;
        if(listheader!=null)
        {
            listheader.addView(layout);

        }
        else
        {
            header.addView(layout);
        }

    }

    public void setHeaderHeigth(float headerHeight)
    {
        this.headerHeight=headerHeight;

    }

    public void setKeepHeigth(float keepHeigth)
    {
        this.keepHeight =keepHeigth;
    }

    int index=0;
    int oldindex=0;

    public void setCurrentList(SectionListWidget list)
    {
        currentList=(PinnedHeaderListView)list.getListView();

        // The head is sized from headerHeight plus keepHeight, so both must be set first: e.g. 200
        // and 48 give a head 248 px tall. The model is read just below, so it must be set too.
        AbsListView.LayoutParams param=new  AbsListView.LayoutParams( LayoutParams.MATCH_PARENT,(int)(headerHeight+keepHeight));

        list._LUA_setDragDownLayout(model.dragDownLayout);
        list._LUA_setDragDownMinMovement(model.dragDownMinMovement);
        list._LUA_setOnDragDownAction(model.onDragDownAction);
        list._LUA_setOnDragDownStateChanged(model.onDragDownStateChanged);
        listheader=list.getHeadView();

        listheader.setLayoutParams(param);
        currentList.setOnScrollListener(scrollListener);

        // currentRefresh becomes the negated offset and the margin is recomputed from both parts,
        // e.g. a refresh offset of 40 and a scroll of -120 give a top margin of -80.
        list.getRefreshView().setOnScrollEvent(new PullToRefreshBase.OnScrollEvent() {
            @Override
            public void onScrollEvent(int l, int t) {

                currentRefresh=-t;
                currentTotalTop=currentRefresh+currentScroll;
                header_param.topMargin=currentTotalTop;
                header.setLayoutParams(header_param);
                header.postInvalidate();

            }
        });
    }
    public void setMode()
    {
    }
    AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener() {

        // Height and top of each row position, recorded only while that position is the first
        // visible one; a position never recorded counts as 0.
        private SparseArray<ItemRecod> recordSp = new SparseArray<ItemRecod>();

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {


                // True when the estimated scroll is at most headerHeight, so the header belongs in
                // the list; it is re-added there only if the head is empty.
                if (-getListScrollY(currentfirst) >= -headerHeight) {
                    if (listheader.getChildCount()==0) {
                        if(headerLayout.getParent()!=null)
                        {
                            ((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
                        }
                        listheader.addView(headerLayout);
                    }
                }  else {
                    if(headerLayout.getParent()!=null)
                    {
                        ((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
                    }
                    header.addView(headerLayout);
                }
            }
        }

        // Estimates the scroll distance as the recorded heights of all rows above the first
        // visible one, minus that row's top. E.g. rows 0 and 1 recorded at 248 and 100, with row 2
        // first at top -30, give 348 + 30 = 378. A row skipped by a fast fling adds nothing.
        public int getListScrollY(int firstVisiablePostion) {
            int itemRecod = 0;
            ItemRecod itemRecord;
            for (int i = 0; i < firstVisiablePostion; i++) {
               itemRecord = recordSp.get(i);
                if (itemRecord != null) {
                    itemRecod += itemRecord.height;
                }
            }

            itemRecord = recordSp.get(firstVisiablePostion);
            if (itemRecord == null) {

                itemRecord= new ItemRecod();
            }
            return itemRecod -  itemRecord.top;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentfirst=firstVisibleItem;
            View itemView = view.getChildAt(0);
            if(itemView != null) {
                ItemRecod itemRecord = recordSp.get(firstVisibleItem);
                if (itemRecord == null) {
                    itemRecord = new ItemRecod();
                }
                itemRecord.height = itemView.getHeight();
                itemRecord.top = itemView.getTop();
                // SparseArray.append replaces an existing key's value, so each position keeps only
                // its latest measurement.
                recordSp.append(firstVisibleItem, itemRecord);
            }
            if (-getListScrollY(currentfirst) >= -headerHeight) {
                // 整个tabhost显示出来了，headerview作为第一个元素显示
                if(listheader.getChildCount()==0)
                {
                    if(headerLayout.getParent()!=null)
                    {
                        ((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
                    }
                    listheader.addView(headerLayout);

                }
                // Past row 0 the head has scrolled off, so the floating header is parked at
                // -headerHeight; on row 0 it follows the head's top, e.g. a top of -60 gives -60.
                if(firstVisibleItem>=1)
                {
                    currentScroll=(int)-headerHeight;
                }
                else
                {
                    currentScroll=listheader.getTop();
                }
                currentTotalTop=currentRefresh+currentScroll;
                header_param.topMargin=currentTotalTop;
                header.setLayoutParams(header_param);
                header.postInvalidate();
                // The callback fires only on a change of state, and only when the model holds a
                // LuaFunction; it receives the widget and the new state.
                if(2!=headerState)
                {
                    headerState=2;
                    if(model.getOnHeaderStateChanged() instanceof LuaFunction)
                    {
                        ((LuaFunction)model.getOnHeaderStateChanged()).executeWithoutReturnValue(widget,headerState);
                    }
                }

                }



            else // 未到达显示tabhost标签的状态
            {
                // 将headerview添加到子元素中
                if(headerLayout.getParent()!=null)
                {
                    ((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
                }
                // The header now floats, shifted up by headerHeight, so only the part below that
                // offset stays visible; the refresh offset still adds on.
                header.addView(headerLayout);
                currentScroll=(int)-headerHeight;
                currentTotalTop=currentRefresh+currentScroll;
                header_param.topMargin=currentTotalTop;
                header.setLayoutParams(header_param);
                header.postInvalidate();
                if(1!=headerState)
                {
                    headerState=1;
                    if(model.getOnHeaderStateChanged() instanceof LuaFunction)
                    {
                        ((LuaFunction)model.getOnHeaderStateChanged()).executeWithoutReturnValue(widget,headerState);
                    }
                }

            }
        }
    };

    class ItemRecod {
        int height = 0;
        int top = 0;
    }

}
