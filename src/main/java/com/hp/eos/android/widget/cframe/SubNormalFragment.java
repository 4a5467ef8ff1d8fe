/*
 * Hosts one sub page panel in a frame layout that passes every intercepted touch to a gesture
 * detector, so flings become swipe callbacks on the page's script lifecycle. initLayout builds the
 * panel and container once, from the controller's model manager and the global sandbox, and later
 * calls only unhook the cached container from its old parent and return it again. onResume brings
 * the panel to front, while sending it to the back needs both onStop and setBackend, in either
 * order, tracked through the canBackend and isStoped flags. release destroys the panel, detaches
 * the container and strips images and backgrounds.
 */
package com.hp.eos.android.widget.cframe;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

public class SubNormalFragment extends Fragment {
    public static final String FRAMEMODAL_KEY = "frameModal";
    private String TAG = getClass().getName();
    private GestureDetector gestureDetector;
    FrameLayout mContainer;
    private PagePanel pagePanel;
    private ApplicationModelManager modelManager;
    /**
     * Starts true so the first onResume calls onFront; it becomes false on front and true again
     * once onBackend is sent, which keeps front and backend calls paired.
     */
    private boolean isPause = true;
    /**
     * Set by setBackend when the fragment is not yet stopped; the next onStop consumes it and
     * sends the panel to the back.
     */
    private boolean canBackend;
    /**
     * Direction codes for doResult; they only need to differ from each other, which is why BOTTOM
     * can be 4.
     */
    final int RIGHT = 0;
    final int LEFT = 1;
    final int TOP = 2;
    final int BOTTOM = 4;
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Compares horizontal and vertical travel between the down and up events; for example
        // diffX = -120 and diffY = 30 gives |diffX| > |diffY| with a negative diffX, so LEFT.
        // Equal travel falls into the vertical branch, and zero travel dispatches nothing, yet the
        // fling is always reported as handled.
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                //左右滑动
                if (diffX > 0) {//向右
                    doResult(RIGHT);
                } else if (diffX < 0) {//向左
                    doResult(LEFT);
                }
            } else {
                //上下滑动
                if (diffY > 0) {//向下
                    doResult(BOTTOM);
                } else if (diffY < 0) {//向上
                    doResult(TOP);
                }
            }
            return true;
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No controller is passed here, so a page is only built if modelManager was set by an
        // earlier initLayout call; a fragment already prepared by the controller takes the reuse
        // branch instead.
        return  initLayout(savedInstanceState, CAPManager.getLastGlobalSandbox(),null);
    }

    public View initLayout(Bundle savedInstanceState, GlobalSandbox globalSandbox,PageController pageController) {
        
        final Activity activity = CAPManager.getCurrentActivity();
        if (null == mContainer) {
            if (pageController != null){
                modelManager = pageController.getModelManager();
            }
            if (modelManager != null && modelManager.currentApp() != null){
                // The page shown is the one returned by peek on the current app's page models.
                PageModel pageModel = (PageModel) modelManager.currentApp().getPageModels().peek();
                System.currentTimeMillis();
                // After a restore from saved state, or without a sandbox, the fragment removes
                // itself and returns a blank view, because onCreateView still has to return a
                // view.
                if (null == savedInstanceState && null != globalSandbox) {
                    pagePanel = WidgetFactory.createSubPage(pageModel,
                            globalSandbox.getAppSandbox(pageModel.getAppModel().getId()), pageController);
                    pagePanel.setContext(pageModel.getAppContext());
                    pagePanel.setActivity((Activity) activity);
                    // The detector must exist before the container, since GesturechangeFrameLayout
                    // feeds every intercepted event into it.
                    gestureDetector = new GestureDetector(activity, onGestureListener);
                    mContainer = new GesturechangeFrameLayout(LayoutInflater.from(activity).getContext());
                    mContainer.addView(pagePanel.getView());


                    // Runs after the panel's view is added, because SubPage.onCreated reads the
                    // root view's parent at this point.
                    pagePanel.onCreated();
                } else {
                    removeSelf();
                    return new View(activity);
                }
            } else {
                removeSelf();
                return new View(activity);
            }
        } else {
            // A view can have only one parent, so the cached container is detached before it is
            // returned to be attached again.
            ViewGroup parent = (ViewGroup) mContainer.getParent();
            if (null != parent) {
                parent.removeView(mContainer);
            }
        }
        // Applies to both the new and the reused container.
        mContainer.setBackgroundColor(Color.parseColor("#ffffff"));
        return mContainer;
    }

    /**
     * Each script callback is wrapped so a LuaErrorException is swallowed and never reaches touch
     * handling; codes other than the four directions are ignored.
     */
    public void doResult(int action) {
        switch (action) {
            case LEFT:  //向左滑
                try {
                    pagePanel.getPageSandbox().lifecycle.onSwipeLeft();
                } catch (LuaErrorException e) {
                }
                break;
            case RIGHT:  //向右滑
                try {
                    pagePanel.getPageSandbox().lifecycle.onSwipeRight();
                } catch (LuaErrorException e) {
                }
                break;
            case TOP:  //向上滑
                try {
                    pagePanel.getPageSandbox().lifecycle.onSwipeUp();
                } catch (LuaErrorException e) {
                }
                break;
            case BOTTOM:  //向下滑
                try {
                    pagePanel.getPageSandbox().lifecycle.onSwipeDown();
                } catch (LuaErrorException e) {
                }
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on resume so a stop from an earlier cycle cannot make a later setBackend act at
        // once.
        isStoped = false;
        // onFront reaches the panel only when it was last sent to the back, so a repeated resume
        // does not repeat it.
        if (pagePanel != null && isPause ) {
            isPause = false;
            pagePanel.onFront();
        }
    }

    public void onConfigurationChanged(Configuration newConfig){
        if (pagePanel != null ){
            pagePanel.onConfigurationChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * If the fragment has already stopped, the panel is sent to the back now and both flags are
     * cleared; otherwise canBackend stays set and the coming onStop does it. The controller calls
     * this just before detaching or removing the fragment.
     */
    public void setBackend(){
        canBackend = true;
        if (isStoped) {
            if (pagePanel != null && !isPause) {
                pagePanel.onBackend();
                isPause = true;
            }
            canBackend = false;
            isStoped = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Destroys the panel before tearing down the container, so the container's images are cleared
     * after the panel is finished with them.
     */
    public void release(){
        if (null != pagePanel){
            pagePanel.onDestroy();
            pagePanel = null;
        }
        if (null != mContainer){
            ViewParent parent = mContainer.getParent();
            if(null != parent){
                ((ViewGroup) parent).removeView(mContainer);
            }
            removeAllImage(mContainer);
            mContainer = null;
        }
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the framework's own destroy handling, so panel and views are freed last.
        release();
    }
    /**
     * Set in onStop and cleared in onResume or setBackend; it tells setBackend whether the stop
     * has already happened.
     */
    boolean isStoped = false;
    @Override
    public void onStop(){
        isStoped = true;
        super.onStop();
        // A stop without a prior setBackend, such as the whole activity going to the background,
        // leaves the panel in front.
        if (canBackend){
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
    
    /**
     * Walks the tree recursively, clearing the bitmap of each ImageView and the background of each
     * non-group view; the backgrounds of groups, including the top one, are left in place.
     */
    public void removeAllImage(View v){
        if (null == v)
            return;
        if (v instanceof ViewGroup){
            ViewGroup vg = (ViewGroup) v;
            int childCount = vg.getChildCount();
            for (int i = 0; i<childCount;i++){
                View childAt = vg.getChildAt(i);
                if (childAt instanceof ViewGroup){
                    removeAllImage(childAt);
                } else if (childAt instanceof ImageView){
                    ((ImageView) childAt).setImageBitmap(null);
                    childAt.setBackgroundDrawable(null);
                } else {
                    childAt.setBackgroundDrawable(null);
                }
            }
        } else {
            if (v instanceof ImageView){
                ((ImageView) v).setImageBitmap(null);
            }
            v.setBackgroundDrawable(null);
        }
    }

    /**
     * Watches touches without taking them: the detector sees each intercepted event, and the
     * parent's default result decides interception, so children still get the touches.
     */
    public  class GesturechangeFrameLayout extends FrameLayout {

        public GesturechangeFrameLayout(Context context){
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            gestureDetector.onTouchEvent(ev);
            return super.onInterceptTouchEvent(ev);
        }
    }


    public PagePanel getPagePanel() {
        return pagePanel;
    }

    public void setPagePanel(PagePanel pagePanel) {
        this.pagePanel = pagePanel;
    }
    /**
     * Needs an attached context that is a FragmentActivity; when getContext() is null it does
     * nothing. commitAllowingStateLoss lets the removal go through even after state has been
     * saved.
     */
    public void removeSelf() {
        Context context = getContext();
        if (context != null) {
            FragmentManager supportFragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commitAllowingStateLoss();
        }

    }
}
