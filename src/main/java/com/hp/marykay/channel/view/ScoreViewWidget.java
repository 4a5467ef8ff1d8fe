/*
 * Widget that draws a star rating: gray stars up to the model's maximum count, overlaid from the
 * left by full and half stars for the model's score. setData stores a parsed score in the model
 * and calls reload, which clears and rebuilds both star rows each time.
 */
package com.hp.marykay.channel.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;

import org.apache.commons.lang.math.NumberUtils;

public class ScoreViewWidget extends AbstractUIWidget<ScoreViewModel> implements
		ScoreViewWidgetDelegate {

	private RelativeLayout container = new RelativeLayout(
			RuntimeContext.getContext());

	private LinearLayout emptyScoreView = new LinearLayout(
			RuntimeContext.getContext());

	private LinearLayout valueScoreView = new LinearLayout(
			RuntimeContext.getContext());

	private Bitmap gray;

	private Bitmap half;

	private Bitmap full;

	public ScoreViewWidget(ScoreViewModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		// Both rows share the same placement, and the filled row, added second, draws over the
		// gray one.
		container.addView(emptyScoreView, layoutParams);

		container.addView(valueScoreView, layoutParams);
		
		// Loaded before the reload call below, which sizes every star from the full image.
		this.gray = pageSandbox.getAppSandbox().loadImage("images/starbg.png");
		this.half = pageSandbox.getAppSandbox().loadImage("images/starhalf.png");
		this.full = pageSandbox.getAppSandbox().loadImage("images/star.png");

		reload();
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public View innerView() {
		return container;
	}

	@Override
	public void setData(Object args) {
		float scoreValue = 0;
		if (args instanceof String) {
			// NumberUtils.toFloat gives 0 for text that is not a number; a non-String argument
			// also leaves the score at 0.
			scoreValue = NumberUtils.toFloat(args.toString());
		}

		model.setScoreValue(scoreValue);
		reload();
	}

	@Override
	public void reload() {
		emptyScoreView.removeAllViews();
		valueScoreView.removeAllViews();
		// Width and height of every star, gray or filled, come from the full image so the two rows
		// line up.
		int width = full.getWidth();
		int height = full.getHeight();
		for (int i = 0; i < model.getMaxCount(); i++) {
			View view = new View(RuntimeContext.getContext());
			BitmapDrawable bd = new BitmapDrawable(gray);
			view.setBackgroundDrawable(bd);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					width, height);
			emptyScoreView.addView(view, layoutParams);
		}

		for (int i = 0; i < Math.round(model.getScoreValue()); i++) {
			View view = new View(RuntimeContext.getContext());
			// Only the last star can be half: score 2.5 loops round(2.5)=3 times and i=2 leaves
			// 0.5, so two full and one half; 2.2 loops twice, both full.
			if (model.getScoreValue() - i > 0
					&& model.getScoreValue() - i < 1) {
				BitmapDrawable bd = new BitmapDrawable(half);
				view.setBackgroundDrawable(bd);
			} else {
				BitmapDrawable bd = new BitmapDrawable(full);
				view.setBackgroundDrawable(bd);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					width, height);
			valueScoreView.addView(view, layoutParams);
		}
	}

}
