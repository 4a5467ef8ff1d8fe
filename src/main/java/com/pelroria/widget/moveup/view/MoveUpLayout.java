/*
 * Stacks a pager of scrollable pages under a header that collapses through a negative top margin.
 * Pages report their scroll through ScrollTabHolder callbacks, and for lists the offset is rebuilt
 * from item heights recorded per page. Selecting a page animates the header with a Scroller, gives
 * the page its scroll offset and calls the Lua callbacks. Touches above the header's visible edge
 * go to DragLayout; the rest are forwarded to the current page's view.
 */
package com.pelroria.widget.moveup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;

import androidx.collection.SparseArrayCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ScrollTabHolder;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;

public class MoveUpLayout extends DragLayout implements ScrollTabHolder {

    /**
     * Animates header collapse and expansion; computeScroll applies its Y as a negative top
     * margin.
     */
    private Scroller mScroller;
    public FrameLayout header;
    private MoveUpViewPager content;
    FrameLayout.LayoutParams header_param;
    FrameLayout.LayoutParams content_param;
    private int current;
    private View currentList;
    public ViewWidget widget;
    public boolean showAllHeader = false;

    public MoveUpLayout(Context context) {
        super(context);
        mScroller = new Scroller(context);

        init(getContext());
    }

    public MoveUpLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        init(getContext());
    }

    /**
     * This constructor also calls init, so header and content are created as with the other
     * constructors.
     */
    public MoveUpLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScroller = new Scroller(context);
        init(getContext());
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Animations start at -topMargin, so the current Y is the amount the header is
            // collapsed.
            header_param.topMargin = -mScroller.getCurrY();
            header.setLayoutParams(header_param);
        }
    }

    public void setSwipeAble(boolean swipe) {
        if (content != null) {
            content.setScrollble(swipe);
        }
    }

    public void setWidget(ViewWidget widget) {
        this.widget = widget;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void switch_(int index) {
        this.content.setCurrentItem(index);
        current = index;
    }

    Object onWillChange;
    Object onchange = null;
    public SparseArrayCompat<ScrollTabHolder> views;

	/**
	 * index is the last selected page; oldindex is the last page reported through onchange.
	 */
	int index = 0;
	int oldindex = 0;
	/**
	 * views must hold keys 0..n-1 and must not be empty, since page 0 is selected by calling the
	 * listener directly after the adapter and listener are set.
	 */
	public void setPages(SparseArrayCompat<ScrollTabHolder> viewss, Object onchange,Object will) {
		this.onchange = onchange;
		this.onWillChange = will;
		this.views = viewss;
		this.content.setAdapter(pageAdapter);
		this.content.setOnPageChangeListener(changeListener);
		changeListener.onPageSelected(0);
		if(this.onchange instanceof LuaFunction){
			((LuaFunction) this.onchange).executeWithoutReturnValue(widget,0);
		}

	}

	public void init(Context context) {
		header = new EOSLayout(context);
		content = new MoveUpViewPager(context);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		header_param = new FrameLayout.LayoutParams(-1, -2);
		content_param = new FrameLayout.LayoutParams(-1, -1);
		this.header.setLayoutParams(this.header_param);
		this.content.setLayoutParams(this.content_param);
		// content is added before header so the header is drawn over the pages.
		this.addView(content);
		this.addView(header);
	}

	ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int arg0) {
			current = arg0;
			// valueAt uses the position as an index, which matches only because keys were put in
			// order from 0.
			ScrollTabHolder cu = views.valueAt(arg0);
			currentList = ((AbstractUIWidget<?>) cu).innerView();
			index = arg0;
			if(showAllHeader){
				cu.setScrollTabHolder(((ScrollTabHolder) MoveUpLayout.this),arg0);
				cu.adjustScroll((int)(headerHeight + header.getTop()), (int)headerHeight + (int)keepHeight);
				onScroller(0,current);
			}else{
				// Page 0 animates the header back to margin 0. Other pages animate it fully
				// collapsed, but only when no animation is running. Example: margin -60 and
				// headerHeight 150 start at y 60 with dy 90, ending at margin -150.
				if (current == 0 && header_param.topMargin != 0) {
					mScroller.startScroll(0, -header_param.topMargin, 0, header_param.topMargin, 250);
				}else if (current != 0 && mScroller.isFinished() && header_param.topMargin != -headerHeight) {
					mScroller.startScroll(0, -header_param.topMargin, 0, (int)(headerHeight + header_param.topMargin), 250);//自动滚上去

				}
				// The first argument is the visible header height. Page 0 is offset by header plus
				// keep height; other pages by keep height only, because the header is collapsed
				// there.
				if (arg0 == 0) {
					cu.setScrollTabHolder(MoveUpLayout.this, arg0);
					cu.adjustScroll((int)(headerHeight + header.getTop()), (int)headerHeight + (int)keepHeight);
				} else {
					cu.setScrollTabHolder(MoveUpLayout.this, arg0);
					cu.adjustScroll((int)(headerHeight + header.getTop()), (int)keepHeight);
				}
			}

			// onWillChange runs on every selection, including the initial one from setPages.
			if (onWillChange instanceof LuaFunction) {
				((LuaFunction) onWillChange).executeWithoutReturnValue(widget, arg0);

			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			// onchange fires on a later scroll-state change once the selection has moved; oldindex
			// advances only when onchange is a LuaFunction.
			if (index != oldindex) {
				if (onchange instanceof LuaFunction) {
					oldindex = index;
					((LuaFunction) onchange).executeWithoutReturnValue(widget, oldindex);

				}
			}
		}
	};

	/**
	 * Pages are the widgets' inner views looked up by position; instantiateItem returns the view
	 * itself, which is what isViewFromObject compares.
	 */
	PagerAdapter pageAdapter = new PagerAdapter() {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(((AbstractUIWidget<?>) views.get(position)).innerView());
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = ((AbstractUIWidget<?>) views.get(position)).innerView();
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
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	};

	public float headerHeight;
	public float keepHeight;

	/**
	 * Already scaled to pixels; this is the collapsible part of the header.
	 */
	public void setHeaderHeigth(float heigth) {
		headerHeight = heigth;
	}

	public void setKeepHeigth(float keepHeight) {
		this.keepHeight = keepHeight;
	}

	/**
	 * Example: headerHeight 150, keepHeight 50 and header top -60 give a threshold of 150 - 60 +
	 * 50 = 140.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

//        如果滚动到了头部，则把自己的事件交给父类处理
		if (ev.getY() <= (headerHeight - Math.abs(header.getTop())) + keepHeight) {
			return super.onInterceptTouchEvent(ev);
		} else {
//            否则交给子类处理
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches the layout receives are passed on to the current page's view, and false is
		// returned.
		if(this.currentList != null){
			this.currentList.dispatchTouchEvent(event);
		}
		return false;
	}


	@Override
	public void adjustScroll(int scrollHeight, int headerHeight) {

	}

	@Override
	public void onScrollViewScroll(View view, int x, int y, int oldX, int oldY, int pagePosition) {
	}


	/*
	* 由于ListView,RecyclerView高度是不可知的，只能通过记录的方式获取
	* */
	private SparseArray<SparseArray<ItemRecod>> recordSp = new SparseArray<>(0);//记录每个page的item 高度

	@Override
	public void onListViewScroll(View view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {

		// Unless showAllHeader is set, only page 0's scrolling moves the header, and only the
		// current page's reports count.
		if (current != 0 && !showAllHeader) return;
		if (pagePosition != current) return;
		View c = ((ListView) view).getChildAt(0);
		if (c != null) {

			SparseArray<ItemRecod> itemRecodSp = recordSp.get(current);
			if (itemRecodSp == null) {
				itemRecodSp = new SparseArray<>(0);
				recordSp.append(current, itemRecodSp);
			}

			ItemRecod itemRecod = itemRecodSp.get(firstVisibleItem);
			if (itemRecod == null) {
				itemRecod = new ItemRecod();
			}

			itemRecod.height = c.getHeight();
			itemRecod.top = c.getTop();

			// append replaces any earlier record for this position, so the latest height and top
			// are kept.
			itemRecodSp.append(firstVisibleItem, itemRecod);
		}

		int scrollY = getListScrollY(firstVisibleItem);

		// The header moves only while the list offset is at most header plus keep height.
		if (scrollY <= (int)headerHeight + (int)keepHeight)
			onScroller(scrollY + (int)headerHeight + (int)keepHeight, pagePosition);

	}

	/**
	 * Sums recorded heights of items before the first visible one, skipping unrecorded ones, then
	 * subtracts its top. Example: heights 100 and 80, first visible top -30, gives 210. A page
	 * with no records gives 0.
	 */
	public int getListScrollY(int firstVisibleItem) {
		int height = 0;
		if (recordSp.get(current) == null) return height;
		//加上排在当前第一个之前的所有item高度
		for (int i = 0; i < firstVisibleItem; i++) {
			ItemRecod itemRecod = recordSp.get(current).get(i);
			//跳过未记录高度的item
			if (itemRecod != null) {
				height += itemRecod.height;
			}
		}

		//减掉第一个item已经滚动的距离
		ItemRecod itemRecod = recordSp.get(current).get(firstVisibleItem);
		if (itemRecod == null) {
			itemRecod = new ItemRecod();
		}

		height = height - itemRecod.top;
		return height;
	}

	//item的滚动信息记录
	class ItemRecod {
		//当前item的高度
		int height = 0;
		//当前item距顶部的偏移
		int top = 0;
	}
	
	@Override
	public void onRecyclerViewScroll(View recyclerView, int firstVisibleItem, int visibleItemCount, int dy, int pagePosition) {
        if (current != 0 && !showAllHeader) return;
		// RecyclerView reports pass dy directly as the offset.
		onScroller(dy, pagePosition);
	}

	public void onScroller(int scrollY, int pagePosition) {
		if (pagePosition != current) return;//只处理当前page的滚动
		// The margin is clamped between -scrollY and -headerHeight. Example: headerHeight 150 with
		// scrollY 60 gives -60, while 200 gives -150.
		int h = -scrollY;
		if (h >= -headerHeight) {
			header_param.topMargin = h;
			header.setLayoutParams(header_param);
		} else {
			header_param.topMargin = -(int) headerHeight;
			header.setLayoutParams(header_param);
		}
	}

	@Override
	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder, int pos) {
	}

	/**
	 * Dropping the records makes later list offsets start from zero.
	 */
	public void clean() {
		if (recordSp != null) {
			recordSp.clear();
		}
	}

}
