/*
 * Shows a horizontal progress bar whose fill comes from a model value, where 1.0 means full,
 * either set at once or animated up from zero. Each refresh (onFront, setData or the
 * animation-duration setters) cancels any running timer, rebuilds the bar inside a container
 * layout and then chooses the still path or the animated path. The animation runs on a
 * java.util.Timer thread that adds one unit per millisecond, and it posts the final drawable swap
 * back to the UI thread. The model is the state read by both paths and by the Lua-facing getters
 * and setters.
 */
package com.hp.marykay.seminarcontest.view;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProgressBarWidget extends AbstractUIWidget<ProgressBarModel> implements ProgressBarWidgetDelegate {
    private static final String TAG = "ProgressBarWidget";
    private LinearLayout mContainer;
    /**
     * Set by startAnimation and cancelled at the start of every refresh and in onDestroy, so a
     * refresh stops the previous animation before a new one starts.
     */
    private Timer mTimer = null;
    private ProgressBar mProgressBar;

    public ProgressBarWidget(ProgressBarModel model, PageSandbox sandbox) {
        super(model, sandbox);
    }
    @Override
    public void onFront() {
        super.onFront();
        setProgressBar();
    }

    @Override
    public void onBackend() {
        super.onBackend();
    }

    @Override
    protected void onCreateView(Context context) {
        super.onCreateView(context);
        // The container starts empty and the bar is only added when setProgressBar runs, so
        // innerView returns an empty layout until the first refresh.
        mContainer = new LinearLayout(RuntimeContext.getContext());
    }

    private void initView() {
        Log.d(TAG, "initView");
        // A new bar is built on every refresh, and clearing first keeps only one bar in the
        // container.
        mContainer.removeAllViews();

        mProgressBar = new ProgressBar(RuntimeContext.getContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mProgressBar.setLayoutParams(params);
        mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.progressbar));
        mContainer.addView(mProgressBar);
    }

    private void setProgressBar() {
        Log.d(TAG, "setProgressBar()");
        if (mTimer != null) {
            mTimer.cancel();
        }
        initView();
        mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.progressbar));
        // Three cases skip the animation: a zero duration, a progress that truncates to 0 percent
        // (0.004 gives (int)0.4 = 0), or an API level below Honeycomb.
        if (model.getAnimationDuration() == 0 ||(int)(model.getProgress() * 100) == 0 || !isGreaterThanGingerbread()) {
            mProgressBar.setMax(100);
            mProgressBar.setProgress((int) (model.getProgress() * 100));
            // The full drawable is used only when the progress truncates to exactly 1, so 1.0 or
            // 1.5 qualify but 0.99 does not.
            if ((int)model.getProgress() == 1) {
                mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.full));
            }
        } else {
            startAnimation();
        }
        mProgressBar.invalidate();
    }

    /**
     * True for API level 11 (Honeycomb) and above.
     */
    public boolean isGreaterThanGingerbread() {
        Log.e(TAG, "sdk_int " + Build.VERSION.SDK_INT);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private void startAnimation() {
        Log.d(TAG, "startAnimation() " +  model.getAnimationDuration() + " " + model.getProgress());
        if (mProgressBar != null) {
            // The max is the duration in milliseconds, which matches the timer's 1 ms period, so
            // each tick adds one millisecond of fill. With duration 2 and progress 0.5, the max is
            // 2000 and the goal is 1000, reached after about one second.
            mProgressBar.setMax(model.getAnimationDuration() * 1000);
            mProgressBar.setProgress(0);
        }

        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mProgressBar.incrementProgressBy(1);
                int goal = (int)(model.getAnimationDuration() * 1000 * model.getProgress());
                // The goal is recomputed from the model on every tick, so a model change
                // mid-animation moves the stop point. The timer cancels itself once the bar lands
                // exactly on the goal.
                if (mProgressBar.getProgress() == goal) {
                    Log.d(TAG, "goal " + goal);
                    mTimer.cancel(); // kill the timer object.
                    if ((int)model.getProgress() == 1) {
                        // Timer callbacks run off the UI thread, so the drawable change is posted
                        // to the UI thread.
                        RuntimeContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "run()...");
                                mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.full));
                            }
                        });
                    }
                }
            }
        },0,1);
    }

    @Override
    public View innerView() {
        return mContainer;
    }

    @Override
    public void onDestroy() {
        // Stops the animation thread before the view references are released.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
        mContainer.removeAllViews();
        mContainer = null;
        mProgressBar = null;
    }

    public float _LUA_getProgress() {
        return model.getProgress();
    }

    @Override
    public float getProgress() {
        return model.getProgress();
    }

    /**
     * Only updates the model, as setProgress does. The bar changes on the next refresh, not at
     * once.
     */
    public void _LUA_setProgress(float progress) {
        model.setProgress(progress);
    }

    @Override
    public void setProgress(float progress) {
        model.setProgress(progress);
    }

    public int _LUA_getAnimationDuration() {
        return model.getAnimationDuration();
    }

    @Override
    public int getAnimationDuration() {
        return model.getAnimationDuration();
    }

    /**
     * Unlike setAnimationDuration, the refresh is posted to the UI thread instead of running on
     * the calling thread.
     */
    public void _LUA_setAnimationDuration(int animationDuration) {
        model.setAnimationDuration(animationDuration);
        RuntimeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBar();
            }
        });
    }

    @Override
    public void setAnimationDuration(int animationDuration) {
        model.setAnimationDuration(animationDuration);
        setProgressBar();
    }

    @Override
    public void setData(Object data) {
        // Only Map input is handled. Values are read through toString and Float.parseFloat, so
        // numbers or numeric strings work and a non-numeric value throws NumberFormatException.
        // The duration is truncated to whole seconds, so "2.7" becomes 2. Absent keys keep the
        // model's current values, but the bar is still refreshed.
        if (data instanceof Map) {
            Map map2 = (Map) data;
            Object progress = map2.get("progress");
            if (progress != null) {
                Log.d(TAG, "progress " + Float.parseFloat(progress.toString()));
                model.setProgress(Float.parseFloat(progress.toString()));
            }
            Object animationDuration = map2.get("animationDuration");
            if (animationDuration != null) {
                Log.d(TAG, "animationDuration " + Float.parseFloat(animationDuration.toString()));
                model.setAnimationDuration((int)Float.parseFloat(animationDuration.toString()));
            }
            setProgressBar();
        }
    }
}
