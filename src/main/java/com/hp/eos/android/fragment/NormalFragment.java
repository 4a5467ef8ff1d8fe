/*
 * Hosts one page of the current application: on first view creation it takes the top page model of
 * the current app, builds a page panel inside the app's sandbox through the widget factory, and
 * wraps the panel's view in a frame layout that watches for flings. Flings are turned into a
 * direction and forwarded to the page sandbox's swipe callbacks, with Lua errors dropped. onResume
 * and setBackend drive the panel's onFront and onBackend, and isPause makes each call happen once
 * per change of state. onDestroy releases the panel and clears images in the view tree, while
 * modelPush and modelPop add or remove this page and its app in the shared model stacks under a
 * lock on the manager.
 */
package com.hp.eos.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.page.BasePage;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

public class NormalFragment extends Fragment implements BasePage {

	FrameLayout mContainer;
    private  String TAG = getClass().getName();
    private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();
    ApplicationModel applicationModel;
	PageModel pageModel;
	private PagePanel pagePanel;
	private String pageId;	
    private String stackFlag;

	private boolean isPause = true;
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Passes the last global sandbox held by CAPManager; if that sandbox is null or state is
		// being restored, initLayout removes this fragment and returns an empty view.
		return initLayout(savedInstanceState,CAPManager.getLastGlobalSandbox());
	}

	/**
	 * Builds the page only on the first call; later calls reuse mContainer and detach it from its
	 * old parent first, since a view can have only one parent. Uses the fragment's own context
	 * when CAPManager has no current activity.
	 */
	public View initLayout(Bundle savedInstanceState, GlobalSandbox global) {
		Context activity = CAPManager.getCurrentActivity();
		if (mContainer == null) {
			if (activity == null) {
				activity = getContext();
			}
			
			applicationModel = modelManager.currentApp();
			 // With no current app there is nothing to show, so the fragment removes itself and
			 // returns a placeholder view.
			 if(null==applicationModel){
				removeSelf();
		    	return new View(activity);
		  }
		    // peek reads the top page model without removing it; the page id is its mark id, or
		    // the app id when the mark id is null or empty.
		    pageModel = (PageModel) applicationModel.getPageModels().peek();
           
		    String markId = pageModel.getMarkId();
		    setPageId(TextUtils.isEmpty(markId)?applicationModel.getId():markId);
		    if(pageModel.getAppContext() != null) {
		        // stackFlag is set only when the page context holds a "stackflag" entry; otherwise
		        // getStackFlag returns null.
		        Object stackflag = pageModel.getAppContext().get("stackflag");
		        if(stackflag != null) {
		            stackFlag = stackflag.toString();
		        }
		    }

		    long time = System.currentTimeMillis();
			// A non-null savedInstanceState means the system is recreating the fragment; in that
			// case it is removed rather than rebuilt.
			if (savedInstanceState == null && global != null) {
				if (global != null) {//must not be null
					AppSandbox appSandbox = global.getAppSandbox(pageModel.getAppModel().getId());
			                
			                pagePanel = WidgetFactory.createPage(pageModel,appSandbox);
					pagePanel.setContext(pageModel.getAppContext());
					pagePanel.setActivity((Activity)activity);
					// The detector must exist before the container, because the container's
					// onInterceptTouchEvent hands every event to it.
					gestureDetector = new GestureDetector(activity, onGestureListener);
					mContainer = new GesturechangeFrameLayout(
							LayoutInflater.from(activity).getContext());
					mContainer.addView(pagePanel.getView());
					pagePanel.onCreated();
				}

			} else {
				removeSelf();
		    	return new View(activity);
			}
		} else {
			ViewGroup parent = (ViewGroup) mContainer.getParent();
			if (parent != null) {
				parent.removeView(mContainer);
			}
		}
		return mContainer;
	}
	
	
	private GestureDetector gestureDetector;
	/**
	 * Direction codes passed to doResult; -1 stands for no movement and matches no case there.
	 */
	final int RIGHT = 0;
	final int LEFT = 1;
	final int TOP = 2;
	final int BOTTOM = 4;
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			// Example: a fling that moves 120 px left and 30 px down gives x = -120 and y = 30;
			// |x| > |y| and x < 0, so the result is LEFT. Equal magnitudes take the vertical
			// branch.
			float x = e2.getX() - e1.getX();
			float y = e2.getY() - e1.getY();

			int direction = -1;
			if (Math.abs(x) > Math.abs(y)) {
				if (x > 0) {
					direction = RIGHT;
				} else if (x < 0) {
					direction = LEFT;
				}
			} else {
				if (y > 0) {
					direction = BOTTOM;
				} else if (y < 0) {
					direction = TOP;
				}
			}
			doResult(direction);
			return true;
		}
	};

	/**
	 * Each case calls the matching swipe handler on the page sandbox's lifecycle; a
	 * LuaErrorException is caught so a script error does not reach the gesture code.
	 */
	public void doResult(int direction) {
		switch (direction) {
		case RIGHT:
			try {
				pagePanel.getPageSandbox().lifecycle.onSwipeRight();
			} catch (LuaErrorException e) {
			}
			break;
		case LEFT:
			try {
				pagePanel.getPageSandbox().lifecycle.onSwipeLeft();
			} catch (LuaErrorException e) {
			}
			break;

		case TOP:try {
			pagePanel.getPageSandbox().lifecycle.onSwipeUp();
		} catch (LuaErrorException e) {
		}
			break;
		case BOTTOM:try {
			pagePanel.getPageSandbox().lifecycle.onSwipeDown();
		} catch (LuaErrorException e) {
		}
			break;
		}
	}

	public class GesturechangeFrameLayout extends FrameLayout {

		public GesturechangeFrameLayout(Context context) {
			super(context);
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			// The detector sees each event, but super's result is returned, so children still
			// receive their touches.
			gestureDetector.onTouchEvent(event);
			return super.onInterceptTouchEvent(event);
		}

	}
	@Override
	public String getPageId() {
		return pageId;
	}

	@Override
	public void setPageId(String id) {
		this.pageId=id;
	}

	@Override
	public boolean canResume() {
		// Keeps only the fragments that are BasePage and returns true when this fragment is the
		// last of them, the topmost page.
		List<Fragment> fragments = new ArrayList<Fragment>(getFragmentManager().getFragments());
		List<Fragment> basePageFragments=new ArrayList<Fragment>();
		for(Fragment fragment : fragments){
			if(fragment instanceof BasePage){
				basePageFragments.add(fragment);
			}
		}
		return basePageFragments.indexOf(this) == basePageFragments.size() - 1;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (canResume()) {
			onFront();
		}
	}
	boolean isStoped = false;	
	@Override
	public void onFront() {
		isStoped = false;
		// isPause starts as true, so the first onFront reaches the panel; repeated calls are
		// ignored until setBackend sets isPause again.
		if (pagePanel != null && isPause) {
			isPause = false;
			pagePanel.onFront();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (pagePanel != null) {
			if(!isDetached()){
				pagePanel.onConfigurationChanged();	
			}
			
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 是否后台
	 */
	private boolean canBackend;
	@Override
	public void setBackend() {
		canBackend = true;
		// onBackend runs only while the page is in front, and isPause is then set so the next
		// onFront brings it back.
		if (pagePanel != null && !isPause) {
			pagePanel.onBackend();
			isPause = true;
		}
		canBackend = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Destroys the panel, detaches the container, clears bitmaps and backgrounds in its tree, then
	 * drops the reference so a later initLayout would build a new page.
	 */
	public void release(){
		if(pagePanel !=null){
			pagePanel.onDestroy();
			pagePanel=null;
		}
		if(mContainer != null){
			ViewGroup parent = (ViewGroup) mContainer.getParent();
			if (parent != null) {
				parent.removeView(mContainer);
			}
			removeAllImage(mContainer);
		}
		mContainer=null;
		System.gc();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
	}
	
	@Override
	public void onStop() {
		isStoped=true;
		super.onStop();
		if (canBackend) {
			if (pagePanel != null && !isPause) {
				pagePanel.onBackend();
				isPause = true;
			}
			canBackend = false;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void modelPop() {
		// Locks on the shared manager so the page stack and the app list change together for
		// callers that lock the same object.
		synchronized (modelManager) {
			if (pageModel != null && applicationModel != null) {
				applicationModel.getPageModels().remove(pageModel);
				// When the app's last page is removed, the app itself leaves the manager's app
				// list.
				if (applicationModel.getPageModels().size() == 0) {
					if (modelManager.appModels().contains(applicationModel)) {
						modelManager.appModels().remove(applicationModel);
					}
				}
			}
		}
	}

	public void modelPush() {
		synchronized (modelManager) {
			if (pageModel != null && applicationModel != null) {
				applicationModel.getPageModels().push(pageModel);
				// The app is pushed only if absent, so pushing several pages of one app keeps a
				// single entry.
				if (!modelManager.appModels().contains(applicationModel)) {
					modelManager.appModels().push(applicationModel);
				}
			}
		}
	}
	public void removeAllImage(View view) {
		if(view == null) return;
		// Recurses into child groups; leaf views lose their background, and image views also lose
		// their bitmap. A group's own background is kept.
		if (view instanceof ViewGroup) {
			ViewGroup mViewGroup = (ViewGroup) view;
			int count = mViewGroup.getChildCount();
			for (int i = 0; i < count; i++) {
				View mChildView = mViewGroup.getChildAt(i);
				if (mChildView instanceof ViewGroup) {
					removeAllImage(mChildView);
				} else {
					if (mChildView instanceof ImageView) {
						((ImageView) mChildView).setImageBitmap(null);
					}
					mChildView.setBackgroundDrawable(null);
				}
			}
		} else {
			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(null);
			}
			view.setBackgroundDrawable(null);
		}
	}
        
        public PagePanel getPagePanel() {
            return pagePanel;
        }

        public void setPagePanel(PagePanel pagePanel) {
            this.pagePanel = pagePanel;
        }

    
    public void removeSelf() {
        Context ac= getContext();
        if(null!=ac){
            // The cast requires the host to be a FragmentActivity; commitAllowingStateLoss lets
            // the removal go ahead even after state has been saved.
            FragmentTransaction transaction = ((FragmentActivity)ac).getSupportFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commitAllowingStateLoss();
        }
    }
    @Override
    public String getStackFlag() {
        return stackFlag;
    }

    @Override
    public String getFragmentUUID() {
        // Uses the page model's string form as the id; pageModel is set in initLayout.
        return pageModel.toString();
    }
}
