/*
 * Wraps the widget's own content view in a native Android scroll container and connects it to Lua.
 * A vertical model gets a pull-to-refresh wrapper around a scroll view. A horizontal model gets an
 * observable horizontal scroll view, optionally with a vertical ScrollView nested inside for
 * two-way scrolling. In both cases the content view sits in a wrap-content LinearLayout that the
 * scroller holds. Offsets cross the boundary through the page sandbox scale: Lua uses reference
 * units and the views use pixels. Touch, scroll-change and drag-down events call LuaFunction
 * values stored on the ScrollViewModel, and the drag-down header is built from a Lua layout map
 * into a cell placed in the loading layout.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.PackedArray;
import com.hp.eos.view.refreshable.LoadingLayout;
import com.hp.eos.view.refreshable.PullInfoBase;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.eos.view.refreshable.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements ScrollViewWidgetDelegate for the scrolling calls and PullInfoBase for the
 * pull-to-refresh wrapper, which receives this widget in createVertical.
 */
public class ScrollViewWidget extends ViewWidget<ScrollViewModel> implements ScrollViewWidgetDelegate,PullInfoBase{
	/**
	 * Loading layout that receives the drag-down header cell; only the first value given to
	 * setLoadingLayout is kept.
	 */
	public LoadingLayout pullView;
	Context mContext;
	private int maxScoller;
	public float pull_height;
	/**
	 * 内嵌组件
	 */
    ListWidgetCell cell_view;
    
	/**
	 * Forces the model's overflow to hidden, replacing whatever the model declared before the view
	 * is created.
	 */
	public ScrollViewWidget(ScrollViewModel model,
			PageSandbox pageSandbox) {
		super(model, pageSandbox);
		model.overflow = ViewModel.OverflowType.OverflowTypeHidden;
	}

	/**
	 * 包裹内容视图的容器
	 */
	private LinearLayout measureContainer;

	/**
	 * At most one of the two scrollers is non-null, chosen by direction in onCreateView, so
	 * methods null-check the one they need.
	 */
	private ObservableHorizontalScrollView hscrollView;
	private PullToRefreshScrollView.ObservableScrollView vscrollView;
	@Override
	protected void onCreateView(Context context) {
		super.onCreateView(context);
		// Stored before createVertical and createReuseCell run, because both build views with this
		// context.
		mContext = context;
		// Direction is compared as an exact string; a value other than "vertical" or "horizontal"
		// builds neither scroller, and innerView then returns null.
		if(((ScrollViewModel)this.model).getDirection().equals("vertical")){
			vscrollView = createVertical();
			vscrollView.setFadingEdgeLength(0);
			vscrollView.setPadding(0, 0, 0, 0);
			// A minimum pull movement of exactly zero turns drag-down off; any other value, even a
			// negative one, turns it on.
			if(((ScrollViewModel)this.model).dragDownMinMovement==0){
				mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
			}else{
				mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(true);
			}
			// A drag-down layout the widget is created with is built as one set later is.
			_LUA_setDragDownLayout(((ScrollViewModel) this.model).dragDownLayout);
			
			// The content view goes into a wrap-content LinearLayout, and that container, not the
			// content view itself, is the scroller's child.
			measureContainer = new LinearLayout(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			measureContainer.addView(this.view,layoutParams);
			ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			vscrollView.addView(measureContainer,lp);
			
			vscrollView.setVerticalScrollBarEnabled(false);
		}
		if(((ScrollViewModel)this.model).getDirection().equals("horizontal")){
			hscrollView = new ObservableHorizontalScrollView(context);
			hscrollView.setPadding(0,0,0,0);
			hscrollView.setFadingEdgeLength(0);
			measureContainer = new LinearLayout(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			measureContainer.addView(this.view,layoutParams);
			ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// In "hvmodel" a vertical ScrollView that fills the width sits between the horizontal
			// scroller and the container, so the content can scroll on both axes.
			if("hvmodel".equals(this.model.getScrollmodel())){
				ScrollView acView=new ScrollView(context);
				acView.addView(measureContainer,lp);
				lp=new ViewGroup.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				hscrollView.addView(acView,lp);
			}else{
				hscrollView.addView(measureContainer,lp);
				
			}
				
			
			
			hscrollView.setHorizontalScrollBarEnabled(false);
			// Only the horizontal scroller gets this listener. It forwards touch coordinates to
			// Lua in reference units via scale.getRefLength and returns false so the scroll view
			// still handles the event itself.
			hscrollView.setOnTouchListener(new View.OnTouchListener() {
				// True at the start and again after each UP, so the first MOVE of a gesture also
				// calls ontouchdown; later MOVEs call only ontouchmove.
				boolean down=true;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action=event.getAction();
					Log.d(TAG,"onTouch action "+action);
					// Masking strips the pointer index, so secondary-pointer down and up events
					// match no case and are not forwarded.
					switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if (((ScrollViewModel) ScrollViewWidget.this.model).ontouchdown != null
								&& ((ScrollViewModel) ScrollViewWidget.this.model).ontouchdown instanceof LuaFunction) {
							LuaFunction callback = (LuaFunction) ((ScrollViewModel) ScrollViewWidget.this.model).ontouchdown;
							callback.executeWithoutReturnValue(ScrollViewWidget.this, (float) scale.getRefLength(event.getX()),(float) scale.getRefLength(event.getY()));
						}
						break;
					 case MotionEvent.ACTION_UP:
						if (((ScrollViewModel) ScrollViewWidget.this.model).ontouchup != null
								&& ((ScrollViewModel) ScrollViewWidget.this.model).ontouchup instanceof LuaFunction) {
							LuaFunction callback1 = (LuaFunction) ((ScrollViewModel) ScrollViewWidget.this.model).ontouchup;
							callback1.executeWithoutReturnValue(ScrollViewWidget.this, (float) scale.getRefLength(event.getX()),(float) scale.getRefLength(event.getY()));
						}
						down=true;
					        break;
					 case MotionEvent.ACTION_MOVE:
						 if(down){
							 if (((ScrollViewModel) ScrollViewWidget.this.model).ontouchdown != null
										&& ((ScrollViewModel) ScrollViewWidget.this.model).ontouchdown instanceof LuaFunction) {
										LuaFunction callback = (LuaFunction) ((ScrollViewModel) ScrollViewWidget.this.model).ontouchdown;
										callback.executeWithoutReturnValue(ScrollViewWidget.this, (float) scale.getRefLength(event.getX()),(float) scale.getRefLength(event.getY()));
									}
							 down=false;
						 }
						 if (((ScrollViewModel) ScrollViewWidget.this.model).ontouchmove != null
									&& ((ScrollViewModel) ScrollViewWidget.this.model).ontouchmove instanceof LuaFunction) {
							 LuaFunction callback1 = (LuaFunction) ((ScrollViewModel) ScrollViewWidget.this.model).ontouchmove;
								callback1.executeWithoutReturnValue(ScrollViewWidget.this, (float) scale.getRefLength(event.getX()),(float) scale.getRefLength(event.getY()));
							}
						 break;
					}
					return false;
				}
			});
		}
		
	}
	/**
	 * For vertical it returns the pull-to-refresh wrapper, which is the outermost view holding
	 * vscrollView; otherwise it returns the horizontal scroller, which may be null.
	 */
	@Override
	public View innerView() {
		if(vscrollView==null){
			return hscrollView;
		}else{
			  return mpPullToRefreshPinnedScrollerView;
		}
	}

	/**
	 * Unlike setContentOffset, the value is used as pixels without scale conversion and is
	 * truncated by the cast. It returns true even when there is no horizontal scroller.
	 */
	@Override
	public boolean scrollX(float x) {
		if(hscrollView!=null)
			hscrollView.scrollTo((int)x, 0);
		return true;
	}

	/**
	 * Same as scrollX for the vertical scroller: raw pixels, truncated, and always true.
	 */
	@Override
	public boolean scrollY(float y) {
		if(vscrollView!=null)
		vscrollView.scrollTo(0, (int)y);
		return true;
	}
	/**
	 * The deceleration flag is copied to the stable model and applied only when the reloaded value
	 * differs, so an unchanged reload does not reapply it.
	 */
	@Override
	protected void onReload() {
		super.onReload();
		if(((ScrollViewModel)stableModel).decelerationEnabled!=((ScrollViewModel)model).decelerationEnabled){
			((ScrollViewModel)stableModel).decelerationEnabled = ((ScrollViewModel)model).decelerationEnabled;
			this.setDecelerationEnabled(((ScrollViewModel)model).decelerationEnabled);
		}
	}

	@Override
	public void reLayoutChildren() {
		super.reLayoutChildren();
	}

	/**
	 * Converts the reference-unit offset to pixels with getActualSize, then posts the scroll so it
	 * runs later on the view's UI-thread queue.
	 */
	@Override
	public void setContentOffset(float x, float y) {
		ESize origSize = new ESize(x,y);
		ESize modifiedSize = this.pageSandbox.getAppSandbox().scale.getActualSize(origSize);
		x=modifiedSize.width;
		y=modifiedSize.height;
		
		Log.d(TAG,"Direction "+model.getDirection()+" x "+x+" y "+y);
		final int dx = (int)x;
		final int dy = (int)y;
		if(this.model.getDirection().equals("vertical")){
			if(this.vscrollView==null){
				return;
			}
			// Negative y scrolls the pull-to-refresh wrapper itself, zero resets both the wrapper
			// and the inner scroller, and positive y scrolls only the inner scroller. With a scale
			// that doubles lengths, (0, -30) becomes a posted wrapper scrollTo(0, -60).
			if(y < 0 ) {
				this.mpPullToRefreshPinnedScrollerView.post(new Runnable() {
		            @Override
		            public void run() {
		            	ScrollViewWidget.this.mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
		            }
		        });
			} else if(y == 0.0) {
				this.mpPullToRefreshPinnedScrollerView.post(new Runnable() {
		            @Override
		            public void run() {
		            	ScrollViewWidget.this.mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
		            }
		        });
		        this.vscrollView.post(new Runnable() {
		            @Override
		            public void run() {
		            	ScrollViewWidget.this.vscrollView.scrollTo(dx, dy);
		            }
		        });
			}else {
				this.vscrollView.post(new Runnable() {
		            @Override
		            public void run() {
		            	ScrollViewWidget.this.vscrollView.scrollTo(dx, dy);
		            }
		        });
			}
		}
		// In this overload the horizontal offset is always animated with smoothScrollTo.
		if(this.model.getDirection().equals("horizontal")){
			if(this.hscrollView==null){
				return;
			}
				this.hscrollView.post(new Runnable() {
		            @Override
		            public void run() {
		            	ScrollViewWidget.this.hscrollView.smoothScrollTo(dx, dy);
		            }
		        });
		}
	}
	
	/**
	 * Follows the same branching as the two-argument overload. anim is honored only for positive
	 * vertical offsets and for horizontal ones; negative or zero y always jumps immediately.
	 */
	@Override
	public void setContentOffset(float x,float y,final boolean anim){
		ESize origSize = new ESize(x,y);
		ESize modifiedSize = this.pageSandbox.getAppSandbox().scale.getActualSize(origSize);
		x=modifiedSize.width;
		y=modifiedSize.height;
		
		Log.d(TAG,"Direction "+model.getDirection()+" x "+x+" y "+y);
		final int dx = (int)x;
		final int dy = (int)y;
		if(this.model.getDirection().equals("vertical")){
			if(this.vscrollView==null){
				return;
			}
			if(y < 0 ) {
				this.mpPullToRefreshPinnedScrollerView.post(new Runnable() {
		            @Override
		            public void run() {
		            	ScrollViewWidget.this.mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
		            }
		        });
			} else if(y == 0.0) {
				this.mpPullToRefreshPinnedScrollerView.post(new Runnable() {
		            @Override
		            public void run() {
		            	ScrollViewWidget.this.mpPullToRefreshPinnedScrollerView.scrollTo(dx, dy);
		            }
		        });
		        this.vscrollView.post(new Runnable() {
		            @Override
		            public void run() {
		            	ScrollViewWidget.this.vscrollView.scrollTo(dx, dy);
		            }
		        });
			}else {
				this.vscrollView.post(new Runnable() {
		            @Override
		            public void run() {
		            	if(anim){
		            		ScrollViewWidget.this.vscrollView.smoothScrollTo(dx, dy);
		            	}else{
		            		ScrollViewWidget.this.vscrollView.scrollTo(dx, dy);
		            	}
		            }
		        });
			}
		}
		if(this.model.getDirection().equals("horizontal")){
			if(this.hscrollView==null){
				return;
			}
				this.hscrollView.post(new Runnable() {
		            @Override
		            public void run() {
		            	if(anim){
		            		ScrollViewWidget.this.hscrollView.smoothScrollTo(dx, dy);
		            	}else{
		            		ScrollViewWidget.this.hscrollView.scrollTo(dx, dy);
		            	}
		            }
		        });
		}
	}

	/**
	 * Reads the pixel scroll position of the scroller matching the direction and converts it back
	 * to reference units. With no scroller it converts (0, 0).
	 */
	@Override
	public PackedArray getContentOffset() {
		float x=0;
		float y=0;
		if(this.model.getDirection().equals("vertical")){
			if(this.vscrollView!=null){
				x = this.vscrollView.getScrollX();
				y = this.vscrollView.getScrollY();
			}
		}
		if(this.model.getDirection().equals("horizontal")){
			if(this.hscrollView!=null){
				x = this.hscrollView.getScrollX();
				y = this.hscrollView.getScrollY();
			}
		}
		ESize newSize = pageSandbox.getAppSandbox().scale.getRefSize(new ESize(x,y));
		 return new PackedArray(newSize.width,newSize.height);
	}

	/**
	 * Codes 0 and 1 jump the vertical scroller to the bottom and top; 2 and 3 jump the horizontal
	 * one to the right and left. Any other code, or a code for the absent axis, does nothing. The
	 * work is posted to whichever scroller exists.
	 */
	@Override
	public void fullScroll(int direction) {
		final int dirction = direction;
		if(this.vscrollView==null && this.hscrollView==null){
			return;
		}
		View target = this.vscrollView!=null ? this.vscrollView : this.hscrollView;
		target.post(new Runnable() {
            @Override
            public void run() {
            	if(dirction==0){
            		if(ScrollViewWidget.this.vscrollView!=null)
            		ScrollViewWidget.this.vscrollView.fullScroll(View.FOCUS_DOWN);
            	}else if(dirction==1){
            		if(ScrollViewWidget.this.vscrollView!=null)
            		ScrollViewWidget.this.vscrollView.fullScroll(View.FOCUS_UP);
            	}else if(dirction==2){
            		if(ScrollViewWidget.this.hscrollView!=null)
            		ScrollViewWidget.this.hscrollView.fullScroll(View.FOCUS_RIGHT);
            	}else if(dirction==3){
            		if(ScrollViewWidget.this.hscrollView!=null)
            		ScrollViewWidget.this.hscrollView.fullScroll(View.FOCUS_LEFT);
            	}
            }
        });
	}
	/**
	 * After the base teardown, the scroller's children are removed on the UI thread, which
	 * detaches the content container.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(vscrollView==null){
					if(hscrollView!=null)
					hscrollView.removeAllViews();
				}else{
					if(vscrollView!=null)
					vscrollView.removeAllViews();
				}
			}
		});
	}
	
	/**
	 * Union of the widget bounds and every visible child's rect. measureRect writes it and
	 * reloadRect reads it on old platforms.
	 */
	private ESize currentContentSize;
	
	
	/**
	 * Vertical paddings resolve against the container height and horizontal ones against its
	 * width; they shrink the widget rect into contentRect. For example, a 320×480 widget with
	 * padding 10 on every side gets contentRect (10, 10, 300, 460). Each child is measured against
	 * that size and shifted into it. Because usedRect starts at the widget bounds, the content
	 * size is never smaller than the widget.
	 */
	@Override
	public ERect measureRect(ESize containingSize) {
		ERect result = super.measureSelfRect(containingSize);
		float containerWidth = containingSize.width;
		float containerHeight = containingSize.height;
		
		float paddingTop = ((ScrollViewModel)model).paddingTop.getValue(containerHeight,0);
        float paddingRight = ((ScrollViewModel)model).paddingRight.getValue(containerWidth,0);
        float paddingBottom = ((ScrollViewModel)model).paddingBottom.getValue(containerHeight,0);
        float paddingLeft = ((ScrollViewModel)model).paddingLeft.getValue(containerWidth,0);
        
        contentRect = new ERect(paddingLeft, paddingTop, result.width-paddingLeft-paddingRight,result.height-paddingTop-paddingBottom);
        
        ERect usedRect = new ERect(0,0,result.width,result.height);
        // Iterating a copy keeps the loop stable if a child's measurement changes subitems.
        List<AbstractUIWidget> children = new ArrayList<AbstractUIWidget>(subitems);
        for(AbstractUIWidget child : children){
            ERect subRect = child.measureRect(contentRect.getSize());
            // Hidden children are still measured but are neither placed nor counted in the content
            // size, and they keep their previous currentRect.
            if(child.model.hidden){
            	continue;
            }
            subRect.offset(contentRect.x, contentRect.y);
            child.currentRect = subRect;
            usedRect.union(subRect);
        }
        //计算当前View内所有View的坐标和位置,用于显示各个View.
        currentContentSize = usedRect.getSize();
        return result;
	}

	/**
	 * Below API 14 the content view's layout params are sized explicitly; newer levels rely on the
	 * wrap-content container. It needs measureRect to have run first so that currentContentSize is
	 * set.
	 */
	@Override
	public void reloadRect() {
		super.reloadRect();
		// API 14 以下手动设置内容尺寸。
		if(Build.VERSION.SDK_INT<14){
			if(measureContainer!=null){
				//获取到计算好的高度，和宽度。
				float height = currentContentSize.height;
				float width = currentContentSize.width;
				int maxHeightTemp;
				int maxwidthTemp;
		        // Extends the measured content to the far edge of each placed child. For example,
		        // a child at y=100 with height 300 raises a content height of 350 to 400 reference
		        // units.
		        for(AbstractUIWidget child : subitems){
		            ERect subRect = child.currentRect;
		            if(subRect!=null){
		            	maxHeightTemp = (int) (subRect.height+subRect.y);
		            	maxwidthTemp = (int) (subRect.width+subRect.x);
		            	if(maxHeightTemp>height){
		            		height = (float)maxHeightTemp;
		            	}
		            	if(maxwidthTemp>width){
		            		width = (float)maxwidthTemp;
		            	}
		            }
		        }
		        if(measureContainer.getChildCount()>0){
		        	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)measureContainer.getChildAt(0).getLayoutParams();
		        	// Reference units become floored pixels, and a result of zero leaves the
		        	// existing width or height unchanged.
		        	float actualHeight = (float)Math.floor(pageSandbox.getAppSandbox().scale.getActualLength(height));
		        	float actualWidth = (float)Math.floor(pageSandbox.getAppSandbox().scale.getActualLength(width));
		        	if(actualHeight>0){
		        		lp.height = (int)actualHeight;
		        	}
		        	if(actualWidth>0){
		        		lp.width = (int)actualWidth;
		        	}
		        }
			}
		}
	}
	@Override
	public String getDirection() {
		return this.model.getDirection();
	}
	/**
	 * Exposes the inner native scroller. For vertical this is vscrollView, not the wrapper
	 * returned by innerView; any other direction gives null.
	 */
	@Override
	public Object getPrototype() {
		if(this.model.getDirection().equals("vertical")){
			return this.vscrollView;
		}
		if(this.model.getDirection().equals("horizontal")){
			return this.hscrollView;
		}
		return null;
	}
	/**
	 * The interface setters and their _LUA_ counterparts write the same model fields that the
	 * horizontal touch listener reads, so a change takes effect on the next event.
	 */
	@Override
	public void setOnTouchDown(Object function) {
		((ScrollViewModel) this.model).ontouchdown = function;
	}
	
	public void _LUA_setOntouchdown(Object l_function) {
		((ScrollViewModel) this.model).ontouchdown = l_function;
	}
	@Override
	public Object getOnTouchDown(){
		return ((ScrollViewModel) this.model).ontouchdown;
	}
	
	public Object _LUA_getOntouchdown(){
		return ((ScrollViewModel) this.model).ontouchdown;
	}
	@Override
	public void setOnTouchMove(Object function) {
		 ((ScrollViewModel) this.model).ontouchmove =function;
	}
	
	public void _LUA_setOntouchmove(Object l_function) {
		 ((ScrollViewModel) this.model).ontouchmove =l_function;
	}
	
	@Override
	public Object getOnTouchMove() {
		return ((ScrollViewModel) this.model).ontouchmove;
	}
	
	public Object _LUA_getOntouchmove() {
		return ((ScrollViewModel) this.model).ontouchmove;
	}
	
	@Override
	public void setOnTouchUp(Object function) {
		 ((ScrollViewModel) this.model).ontouchup =function;
	}
	
	public void _LUA_setOntouchup(Object l_function) {
		 ((ScrollViewModel) this.model).ontouchup =l_function;
	}
	
	@Override
	public Object getOnTouchUp() {
		return ((ScrollViewModel) this.model).ontouchup;
	}
	
	public Object _LUA_getOntouchup() {
		return ((ScrollViewModel) this.model).ontouchup;
	}
	
	/**
	 * Left empty: the horizontal scroller gets its listener in onCreateView, and nothing is
	 * mounted here.
	 */
	@Override
	public void autoMountTouchListener() {
	}
	/**
	 * 按页滚动。
	 * @param direction
	 */
	@Override
	public void pageScroll(int direction) {
		// direction goes straight to Android's pageScroll, which expects focus constants such as
		// View.FOCUS_DOWN or View.FOCUS_RIGHT, not the 0–3 codes used by fullScroll.
		if(this.model.getDirection().equals("vertical")){
			if(this.vscrollView==null){
				return;
			}
			this.vscrollView.pageScroll(direction);
		}
		if(this.model.getDirection().equals("horizontal")){
			if(this.hscrollView==null){
				return;
			}
			this.hscrollView.pageScroll(direction);
		}
	}
	/**
	 * Only stores the flag; the horizontal scroller's fling override reads it each time a fling
	 * starts.
	 */
	@Override
	public void setDecelerationEnabled(boolean bool) {
		Log.d(TAG,"setDecelerationEnabled - "+bool);
		model.setDecelerationEnabled(bool);
	}
	
	public boolean getDecelerationEnabled() {
		return model.getDecelerationEnabled();
	}
	
	/**
	 * Horizontal scroller that reports offset changes to Lua and can suppress flinging.
	 */
	class ObservableHorizontalScrollView extends HorizontalScrollView {

		public ObservableHorizontalScrollView(Context context) {
			super(context);
		}

		public ObservableHorizontalScrollView(Context context,
				AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public ObservableHorizontalScrollView(Context context,
				AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * Calls onchange with the offsets in reference units, in the order current x, current y,
		 * previous x, previous y.
		 */
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			//添加滚动时触发事件
			if (((ScrollViewModel) ScrollViewWidget.this.model).onchange != null
					&& ((ScrollViewModel) ScrollViewWidget.this.model).onchange instanceof LuaFunction) {
				Log.d(TAG,"onScrollChanged LuaFunction");
				LuaFunction callback = (LuaFunction) ((ScrollViewModel) ScrollViewWidget.this.model).onchange;
				ESize curOffset = ScrollViewWidget.this.pageSandbox.getAppSandbox().scale.getRefSize(new ESize(l,t));
				ESize preOffset = ScrollViewWidget.this.pageSandbox.getAppSandbox().scale.getRefSize(new ESize(oldl, oldt));
				callback.executeWithoutReturnValue(ScrollViewWidget.this, curOffset.width,curOffset.height,preOffset.width,preOffset.height);
			}
			
		}
		/**
		 * When deceleration is disabled the fling is dropped, so scrolling stops where the finger
		 * lifts.
		 */
		public void fling(int velocityX){
			if(ScrollViewWidget.this.model.getDecelerationEnabled()){
				super.fling(velocityX);;
			}
		}
	}
	
	/**
	 * 下面是针对下拉操作的。
	   增加拉动刷新
	 */
	private PullToRefreshScrollView mpPullToRefreshPinnedScrollerView;
	
	/**
	 * Creates the pull-to-refresh wrapper only once, with pull disabled at first, and returns its
	 * refreshable view as the inner scroller. mContext must already be set, which onCreateView
	 * does before calling this.
	 */
	public PullToRefreshScrollView.ObservableScrollView createVertical(){
		if(mpPullToRefreshPinnedScrollerView==null){
			//增加拉动操作的处理
			mpPullToRefreshPinnedScrollerView = new PullToRefreshScrollView(mContext,this);
			mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
			//添加刷新监听
			mpPullToRefreshPinnedScrollerView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					currentrefreshView = refreshView;
					onDragDownAction(true);
				}
			});
		}
		
		return (com.hp.eos.view.refreshable.PullToRefreshScrollView.ObservableScrollView) mpPullToRefreshPinnedScrollerView.getRefreshableView();
		
	}
	
	/**
	 * Keeps the first loading layout given and ignores later ones. getPullDragDownView adds the
	 * header cell to it, so it must be set before that UI-thread step runs.
	 */
	public void setLoadingLayout(LoadingLayout pSetLoadingLayout){
		if(this.pullView==null){
			this.pullView = pSetLoadingLayout;
		}
	}
	
	@UIThread
	public void _LUA_setDragDownLayout(Object pSetLayout) {
		if (pSetLayout instanceof Map<?, ?>) {
			Map<?, ?> models = (Map<?, ?>) pSetLayout;
			((ScrollViewModel) this.model).dragDownLayout = pSetLayout;
			this.getPullDragDownView();
		}
	}
	@UIThread
	public void _LUA_setDragDownMinMovement(float pSetLayout) {
		((ScrollViewModel) this.model).dragDownMinMovement = pSetLayout;
		// Only the vertical branch builds the wrapper. For a horizontal widget,
		// mpPullToRefreshPinnedScrollerView is null here.
		if(mpPullToRefreshPinnedScrollerView==null){
			return;
		}
		if(((ScrollViewModel) this.model).dragDownMinMovement==0){
			mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(false);
		}else{
			mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(true);
		}
	}

	/**
	 * Converts the model's reference-unit minimum movement to pixels.
	 */
	public int getDragDownMinMovement(){
		return pageSandbox.getAppSandbox().scale.getActualLength(((ScrollViewModel) this.model).dragDownMinMovement);
	}
	
	/**
	 * Pixel height of the drag-down header, set when the header is measured; it is 0 until then.
	 */
	public int getPullMaxScoller(){
		return this.maxScoller;
	}
	
	/**
	 * Builds the header at most once, returning early when there is no layout or when cell_view
	 * already exists. The layout map, or a LuaFunction's result via getMap, becomes a model and
	 * then a cell. On the UI thread the widget receives the data and is measured against this
	 * widget's current size; its height becomes maxScoller, and the cell then moves into pullView.
	 */
	public void getPullDragDownView() {
		if (((ScrollViewModel) this.model).dragDownLayout == null)
			return;
		
		if (this.cell_view!=null)
			return;	
		Map<?, ?> dataProvider = getMap(((ScrollViewModel) this.model).dragDownLayout, this, "PullDragDownView_", null);
	    UIModel cellmodelmap = null;
		if (dataProvider != null){
			cellmodelmap = WidgetFactory.createModel(ModelDataFactory.parse((Map<String, ?>) dataProvider));
		}
		
		cell_view =  this.createReuseCell("PullDragDownView_",cellmodelmap);
		// The final local copy shadows the field so the runnable captures this exact cell.
		final ListWidgetCell cell_view = this.cell_view;
		final AbstractUIWidget widget = cell_view.getWidget();

		if (widget != null) {
			final Map<?, ?> cellmodelmap2 = dataProvider;
			CAPManager.runOnUiThread(new Runnable() {
				public void run() {
					if(mpPullToRefreshPinnedScrollerView != null){
						mpPullToRefreshPinnedScrollerView.setPullToRefreshEnabled(true);
					}
					widget.suspendLayout();
					widget.setDataProvider(cellmodelmap2);
					widget.resumeLayout();
					ERect subRect = widget.measureRect(new ESize(currentRect.width, currentRect.height));
					widget.setCurrentRect(subRect);
					maxScoller = pageSandbox.getAppSandbox().scale.getActualLength(subRect.getSize().height);
					widget.reloadRect();
					if(mpPullToRefreshPinnedScrollerView != null){
						mpPullToRefreshPinnedScrollerView.updateUIForMode();
					}
					// The cell is detached from any earlier parent first, because Android's
					// addView throws for a view that already has a parent.
					ViewGroup vg = (ViewGroup) cell_view.getParent();
				    if (vg != null) {
				    	vg.removeView(cell_view);
				    }
					pullView.addView(cell_view);
				}
			});
		}
	}
	
	/**
	 * A LuaFunction is called with the widget and both arguments, and its result is used instead.
	 * A Map is returned as is; null or any other value yields null.
	 */
	public Map<?,?> getMap(Object mapobj, ScrollViewWidget reference, Object argument1,
			Object argument2) {
		if (mapobj == null)
			return null;
		if (mapobj instanceof LuaFunction) {
			LuaFunction interval = (LuaFunction) mapobj;
			mapobj = interval.executeWithReturnValue(reference, argument1,
					argument2);
		}
		if (mapobj instanceof Map<?, ?>) {
			return (Map<?, ?>) mapobj;
		}
		return null;
	}
	
	/**
	 * Builds a cell holding a single widget, created from the model with the cell as its container
	 * and given its view before being attached.
	 */
	private ListWidgetCell createReuseCell(String cellId,UIModel pSetUIModel) {
		ListWidgetCell cell = new ListWidgetCell(mContext);
		cell.setWillNotDraw(true);
		cell.setAlwaysDrawnWithCacheEnabled(true);
		cell.setClipChildren(true);
		cell.identifier = cellId;
		AbstractUIWidget subItem = WidgetFactory.createWidget(pSetUIModel, cell, this.getPageSandbox());
		System.currentTimeMillis();
		subItem.createView();
		cell.setWidget(subItem);
		return cell;
	}
	
	public void _LUA_setOnDragDownStateChanged(Object pSetFunction) {
		((ScrollViewModel) this.model).onDragDownStateChanged = pSetFunction;
	}
	
	/**
	 * Calls the Lua state callback with whether dragging is active, on the caller's thread; it is
	 * skipped once the widget is destroyed.
	 */
	public void onDragDownStateChange(boolean pIsDrag){
		if (((ScrollViewModel) this.model).onDragDownStateChanged != null
				&& ((ScrollViewModel) this.model).onDragDownStateChanged instanceof LuaFunction && (!this.isDestory())) {
			LuaFunction callback1 = (LuaFunction) ((ScrollViewModel) this.model).onDragDownStateChanged;
			callback1.executeWithoutReturnValue(this, pIsDrag);
		}
	}
	
	public void _LUA_setOnDragDownAction(Object pSetFunction) {
		((ScrollViewModel) this.model).onDragDownAction = pSetFunction;
	}
	//是否为刷新事件。
	public void onDragDownAction(final boolean type){
		  // Each call starts a new thread, so the Lua action runs off the UI thread and calls may
		  // overlap. The destroyed check happens on that new thread.
		  Thread thread = new Thread(){
			  public void run(){
				  if (((ScrollViewModel) ScrollViewWidget.this.model).onDragDownAction != null
							&& ((ScrollViewModel) ScrollViewWidget.this.model).onDragDownAction instanceof LuaFunction && (!ScrollViewWidget.this.isDestory())) {
						LuaFunction callback1 = (LuaFunction) ((ScrollViewModel) ScrollViewWidget.this.model).onDragDownAction;
						callback1.executeWithoutReturnValue(ScrollViewWidget.this, type);	
				  }
			  }
		  };
		  thread.start();
		
	}
	
	/**
	 * Refresh view of the most recent pull, kept so that closeDragDown can end it.
	 */
	private PullToRefreshBase<ScrollView> currentrefreshView;
	/**
	 * Ends the pull-to-refresh state; does nothing if no refresh has fired yet.
	 */
	@UIThread
	public void closeDragDown() {
		if(currentrefreshView!=null){
			currentrefreshView.onRefreshComplete();
		}
	}
	
	/**
	 * Nothing to release here; the scroller's children are cleared in onDestroy.
	 */
	@Override
	public void release() {
	}
	
}
