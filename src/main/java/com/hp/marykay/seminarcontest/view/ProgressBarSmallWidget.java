/*
 * Wraps a horizontal Android ProgressBar in a LinearLayout as a framework widget driven by
 * ProgressBarSmallModel. setProgressBar is the one render path: it either shows the progress at
 * once or starts a Timer that raises the bar one unit per millisecond until it reaches progress ×
 * duration. The _LUA_ methods forward to the delegate methods. setAnimationDuration and setData
 * re-render the bar, while setProgress only updates the model.
 */
package com.hp.marykay.seminarcontest.view;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ProgressBarSmallWidget extends AbstractUIWidget<ProgressBarSmallModel> implements ProgressBarSmallWidgetDelegate{
	private static final String TAG = "ProgressBarSmallWidget";
	private Timer mTimer = null;
	private ProgressBarSmallModel mModel;
	private ProgressBar mProgressBar;
	private LinearLayout mContainer;
	
	@SuppressLint("NewApi")
	public ProgressBarSmallWidget(ProgressBarSmallModel model, PageSandbox sandbox) {
		super(model, sandbox);
		mModel = model; 
		mProgressBar = new ProgressBar(RuntimeContext.getContext(), null, android.R.attr.progressBarStyleHorizontal);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		mProgressBar.setLayoutParams(params);
		mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.progressbar_small));
		mContainer = new LinearLayout(RuntimeContext.getContext());
		mContainer.addView(mProgressBar);
		// First render uses whatever the model holds at construction.
		setProgressBar();
	}
	
	private void setProgressBar() {
		// Cancels any running animation so two timers never tick the same bar.
		if(mTimer != null)
		    mTimer.cancel();
		mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.progressbar_small));	
		// Shows the value at once when there is no duration or progress is under 1%. For example,
		// 0.004 × 100 truncates to 0, and 0.6 shows 60 of 100.
		if (mModel.getAnimationDuration() == 0 || (int) (mModel.getProgress() * 100) == 0) {
			mProgressBar.setMax(100);
			mProgressBar.setProgress((int) (mModel.getProgress() * 100));
			// The int cast makes this true for progress from 1 up to just below 2, which swaps in
			// the full drawable.
			if ((int) mModel.getProgress() == 1) {
				mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.full));
			}
		}else {
			startAnimation();
		}
	}
	
	private void startAnimation(){
        Log.d(TAG, "startAnimation() " + mModel.getAnimationDuration() + " " + mModel.getProgress());
        if (mProgressBar != null) {
        	// The max is counted in 1 ms ticks, so a 5-second duration gives 5000.
        	mProgressBar.setMax((int)(mModel.getAnimationDuration()*1000));//转换成毫秒
            mProgressBar.setProgress(0);
        }
        mTimer = new Timer();
        // Runs with no delay and a 1 ms period on the Timer's own thread. Example: duration 5 and
        // progress 0.6 give a goal of 3000, reached after about 3000 ticks. The drawable swap is
        // posted to the root activity's UI thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mProgressBar.incrementProgressBy(1);
				int goal = (int) (mModel.getAnimationDuration() * 1000 * mModel.getProgress());
				if (mProgressBar.getProgress() == goal) {
					Log.d(TAG, "goal " + goal);
					mTimer.cancel();
					if ((int) mModel.getProgress() == 1)
						RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d(TAG, "run()...");
								mProgressBar.setProgressDrawable(RuntimeContext.getContext().getResources().getDrawable(R.drawable.full));	
							}
						});
				}
			}
		}, 0, 1);
    }
	
	@Override
	public View innerView() {
		return mContainer;
	}

	@Override
	public void onDestroy() {
		// Stopping the timer ends further ticks on the bar once the widget is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = null;
	}
	
	public float _LUA_getProgress() {
		return getProgress();
	}

	@Override
	public float getProgress() {
		return mModel.getProgress();
	}
	
	public void _LUA_setProgress(float progress) {
		setProgress(progress);
	}

	/**
	 * Only the model changes; the bar shows it the next time setProgressBar runs, from
	 * setAnimationDuration or setData.
	 */
	@Override
	public void setProgress(float progress) {
		mModel.setProgress(progress);
	}

	public int _LUA_getAnimationDuration() {
		return getAnimationDuration();
	}

	@Override
	public int getAnimationDuration() {
		return mModel.getAnimationDuration();
	}
	
	public void _LUA_setAnimationDuration(int animationDuration) {
		setAnimationDuration(animationDuration);
	}

	@Override
	public void setAnimationDuration(int animationDuration) {
		mModel.setAnimationDuration(animationDuration);
		// The re-render is posted to the UI thread, so this setter can be called from any thread.
		RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBar();
			}
		});
	}
	
	@Override
	public void setData(Object data) {
		// Data that is not a Map is ignored. Values are parsed from their toString form, so
		// numbers and numeric strings both work, while other text throws NumberFormatException. A
		// duration of 2.9 is truncated to 2.
		if (data instanceof Map) {
			Map<String, Object> dataMap = (Map<String, Object>) data;
			Object progressObj = dataMap.get("progress");
			if (progressObj != null) {
				Log.d(TAG, "progress " + Float.parseFloat(progressObj.toString()));
				mModel.setProgress(Float.parseFloat(progressObj.toString()));
			}
			Object animationDurationObj = dataMap.get("animationDuration");
			if (animationDurationObj != null) {
				Log.d(TAG, "animationDuration " + Float.parseFloat(animationDurationObj.toString()));
				mModel.setAnimationDuration((int)Float.parseFloat(animationDurationObj.toString()));
			}
			setProgressBar();
		}
		
	}

}
