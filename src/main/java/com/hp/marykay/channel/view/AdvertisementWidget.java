/*
 * Shows a rotating carousel of ad images in a ViewPager, with a page indicator overlaid at the
 * bottom. reloadData takes the ad list, either as a JSON string or as a List of Maps. It builds
 * one View per ad, sets each view's background when its image loads, and refreshes the pager and
 * indicator. The ads and views lists share indexes, so the adapter's pages and click handlers look
 * up the same position. A background thread advances the pager every two seconds by posting to the
 * UI thread, and onDestroy stops it and empties the widget.
 */
package com.hp.marykay.channel.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.channel.widget.PageControllerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvertisementWidget extends AbstractUIWidget<AdvertisementModel> implements AdvertisementWidgetDelegate {
    /**
     * Ad entries, each read as a Map; reloadData replaces the whole list rather than appending.
     */
    private List<Object> ads = new ArrayList<Object>();
    /**
     * One View per ad at the same index, so views.get(i) displays ads.get(i).
     */
    private List<View> views = new ArrayList<View>();
    /**
     * Started by the first reloadData only; a Thread cannot be restarted, so after onDestroy the
     * carousel stays stopped.
     */
    private Timer timer = new Timer();
    /**
     * Root returned by innerView(); holds the pager and, once data arrives, the indicator on top.
     */
    private RelativeLayout innerView;
    private ViewPager pager;
    private PageControllerView controllerView;
    /**
     * On a message, selects the page given under the "current" key.
     */
    private PaperHandler paperHandler;

    public AdvertisementWidget(AdvertisementModel model,PageSandbox parent) {
        super(model,parent);
        innerView = new RelativeLayout(RuntimeContext.getContext());
        pager = new ViewPager(RuntimeContext.getContext());
        innerView.addView(pager, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        // Pages come from the views list but the page count comes from ads, so both must be kept
        // the same length, which reloadData does.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public void startUpdate(View container) {

            }

            @Override
            public Object instantiateItem(View container, final int position){
                ((ViewPager) container).addView(views.get(position), 0);
                // The listener captures position, so a tap reads the ad at the same index as the
                // page.
                views.get(position).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map ad = (Map) ads.get(position);
                        Object vid = ad.get("vid");//解析广告的视频id
                        PageSandbox sandbox = getPageSandbox();
                        // The vid is stored in the app sandbox before the push so the opened page
                        // can read it.
                        sandbox.getAppSandbox().put_value("vid", vid);
                        HashMap<String,Object> context = new HashMap<String,Object>();
                        context.put("appId",getPageSandbox().getAppSandbox().getManifest().getAppId());
                        context.put("pageId","detail_tabbar");
                        context.put("sandbox",getPageSandbox());
                        context.put("toTop",false);
                        // Opens the detail_tabbar page of the current app, passing this page's
                        // sandbox and toTop false in the context.
                        sandbox.getAppSandbox().getGlobalSandbox().appSwitchService.pushApp(new AppContext(context));
                    }
                });
                return views.get(position);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                ((ViewPager) container).removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // After reloadData rebuilds the list, old page Views are no longer found, so
                // POSITION_NONE makes the pager drop and recreate them.
                int index = views.indexOf(object);
                return index >= 0 ? index : POSITION_NONE;
            }

            @Override
            public void finishUpdate(View container) {

            }

            @Override
            public int getCount() {
                return ads.size();
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the View itself, so an identity check is enough.
                return arg0 == arg1;
            }

            @Override
            public void restoreState(Parcelable state, ClassLoader arg1) {

            }

            @Override
            public Parcelable saveState() {
                return null;
            }
        });

        controllerView = new PageControllerView(RuntimeContext.getContext(),pager);
        paperHandler = new PaperHandler();
    }

    @Override
    public void reloadData(Object adData) {
        // Any other type, including null, returns early and keeps the current ads and pages.
        if (adData instanceof String){
            ads = JSONUtil.toArrayList((String) adData);
        }else if (adData instanceof List){
            ads = (List) adData;
        }else {
            return;
        }
        views.clear();
        for(int i = 0 ; i < ads.size() ; i ++){
            View v = new View(RuntimeContext.getContext());
            Map ad = (Map) ads.get(i);
            String imageUrl = (String) ad.get("imageurl");
            final View finalV = v;
            // Image loading is asynchronous; on failure the view simply stays blank.
            getPageSandbox().getAppSandbox().loadImage(imageUrl, new DrawableLoadListener() {
                @Override
                public void onSucceed(RealtimeDrawable drawable) {
                    finalV.setBackgroundDrawable(drawable);
                }

                @Override
                public void onFailed() {

                }
            });
            // Views are rebuilt on each call, so views stays index-aligned with ads.
            views.add(v);
        }
        // The pager must hear of the new pages before its next layout.
        pager.getAdapter().notifyDataSetChanged();
        File whirteDot = getPageSandbox().getFile("images/white_dot.png");
        Bitmap whiteImage = BitmapUtils.loadImage(whirteDot);
        File redDot = getPageSandbox().getFile("images/red_dot.png");
        Bitmap redImage = BitmapUtils.loadImage(redDot);
        // The red dot is the full image and the white dot the empty one.
        controllerView.setFullImage(redImage);
        controllerView.setEmptyImage(whiteImage);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // reloadData may run many times; the indicator is added once, after the pager, so it draws
        // above it at the bottom.
        if (controllerView.getParent() == null) {
            innerView.addView(controllerView,lp);
        }
        AppSandbox sandbox = getPageSandbox().getAppSandbox();
        // Sized from the app window size scaled to reference units, with one dot per ad.
        controllerView.init(sandbox.scale.getRefSize(sandbox.getGlobalSandbox().deviceService.getAppWindowSize()),ads);
        // Thread.start may only run once, so the timer is started on the first call only.
        if (timer.getState() == Thread.State.NEW) {
            timer.start();
        }
    }

    @Override
    public View innerView() {
        return innerView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only flags the stop; the timer thread exits at its next loop check.
        timer.destory();
        ads.clear();
        views.clear();
        innerView.removeAllViews();
    }
    /**
     * 计时器，用于轮播
     */
    private class Timer extends Thread {
        /**
         * Next page to select; only the runnable posted to the UI thread increments it.
         */
        private int current = 0;
        private int STATE_RUN = 1;
        private int STATE_STOP = 2;
        /**
         * Starts as STOP, so run() would exit at once if called without start().
         */
        private int STATE = STATE_STOP;

        @Override
        public void run() {
            while (true) {
                // Locking on the Timer keeps this state check consistent with start and destory,
                // which are synchronized too.
                synchronized (this) {
                    if (STATE == STATE_STOP) {
                        break;
                    }
                    if (STATE == STATE_RUN) {
                        // Wraps to the first page: with three ads, ticks select 0, 1 and 2, then
                        // current equals 3 and is reset to 0.
                        if (current == ads.size()) {
                            current = 0;
                        }
                        // The pager is only touched on the UI thread, so the page change is posted
                        // there.
                        RuntimeContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pager.getAdapter().notifyDataSetChanged();
                                pager.setCurrentItem(current++);
                            }
                        });
                    }
                }
                try {
                    // Sleeping outside the lock lets start and destory acquire it without waiting
                    // for the sleep to end.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public synchronized void start() {
            // The state must be RUN before the thread begins, or run() would see STOP and exit
            // immediately.
            STATE = STATE_RUN;
            super.start();
        }

        public synchronized void destory() {
            STATE = STATE_STOP;
        }
    }

    private class PaperHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Expects the page index under "current" in the message's data bundle.
            int current = msg.getData().getInt("current");
            Log.d(TAG,"handleMessage current is "+current);
            pager.getAdapter().notifyDataSetChanged();
            pager.setCurrentItem(current);
        }
    }

}
