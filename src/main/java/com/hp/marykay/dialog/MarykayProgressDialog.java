/*
 * Lays out a progress dialog below the busy-dialog area and shows progress as a percentage label.
 * initLayout must run before the setters, because it finds the bar and label by their "progress"
 * and "message" tags. Until then, or if a tag is absent, setMax does nothing and setProgress
 * updates nothing.
 */
package com.hp.marykay.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.dialog.ProgressDialog;

/**
 * 自定义progressDialog
 */
public class MarykayProgressDialog extends ProgressDialog {
	public TextView msg;
	public ProgressBar bar;

	/**
	 * 构造函数
	 * @param context
	 */
	public MarykayProgressDialog(Context context) {
		super(context);
	}
	/*
	 * 初始化布局
	 * @param mask
	 * @param size
	 */
	@Override
	public void initLayout(int mask, SizeManager size) {
		super.initLayout(mask, size);
		ESize sz = size.getSize();
		final float width = Math.min(sz.width, sz.height);
		FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) this.containerView
				.getLayoutParams();
		if (lp != null) {
			lp.width = (int) (width * 0.11f);
			lp.height = (int) (0.37f * width);
			// With a shorter side of 1000 and height of 1600 the container is 110×370, top is 300
			// − 78 = 222, and topMargin is 480 + 222 = 702.
			int top=(int) (width * 0.3f);
			top -= (int) (top * 0.26f);
			lp.topMargin = (int) (sz.height * 0.3 +top);
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			this.containerView.setLayoutParams(lp);
		}
		if (containerView instanceof ViewGroup) {
			bar = (ProgressBar) (((ViewGroup) containerView).findViewWithTag("progress"));
			msg = (TextView) (((ViewGroup) containerView).findViewWithTag("message"));
			if (msg != null) {
				msg.setTextColor(Color.WHITE);
				msg.getPaint().setFakeBoldText(true);
			}
		}
	}

	/* 
	 * 最大进度
	 */
	@Override
	public void setMax(int max) {
		if (bar != null) {
			bar.setMax(max);
		}
	}

	/*
	 * 得到最大进度
	 */
	@Override
	public int getMax() {
		if (bar != null) {
			return bar.getMax();
		}
		// Without a bar the reported maximum is Integer.MAX_VALUE, the same default setProgress
		// divides by.
		return Integer.MAX_VALUE;
	}

	/* 
	 * 设置进度
	 */
	@Override
	public void setProgress(int progress) {
		int max = Integer.MAX_VALUE;
		if (bar != null) {
			bar.setProgress(progress);//设置进度.
			max = this.bar.getMax();
		}
		if (msg != null) {
			// For example, progress 50 of max 200 gives "25%". A max of 0 makes the float division
			// infinite, which the int cast clamps to Integer.MAX_VALUE.
			int p = (int) (progress * 100.0f / max);
			msg.setText(Math.round(p) + "%");
		}
	}
}
