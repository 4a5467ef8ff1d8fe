/*
 * Static rating view: a gray label followed by a star rating fixed at construction. The gray row
 * shows maxCount stars, and a second row of full and half stars for scoreValue is placed at the
 * same spot after it, so filled stars cover gray ones from the left.
 */
package com.hp.marykay.channel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;

public class ScoreView extends RelativeLayout {

	private LinearLayout emptyScoreView;

	private LinearLayout valueScoreView;

	private Bitmap gray;

	private Bitmap half;

	private Bitmap full;

	private TextView label;

	public ScoreView(Context context, float scoreValue, int maxCount,
			Bitmap gray, Bitmap half, Bitmap full) {
		super(context);
		
		this.setPadding(0, 0, 0, 0);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		label = new TextView(context);
		label.setText("评分 : ");
		label.setTextColor(Color.parseColor("#5C5C5C"));
		
		this.addView(label, layoutParams);
		
		// Both star rows position themselves RIGHT_OF this id, so it must match the value used in
		// their rules.
		label.setId(10001);

		emptyScoreView = new LinearLayout(RuntimeContext.getContext());
		emptyScoreView.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		layoutParams1.addRule(RelativeLayout.RIGHT_OF,10001);
		layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
		
		this.addView(emptyScoreView, layoutParams1);

		valueScoreView = new LinearLayout(RuntimeContext.getContext());
		valueScoreView.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.RIGHT_OF,10001);
		layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// Added after the gray row, so it draws on top of it.
		this.addView(valueScoreView, layoutParams2);

		this.gray = gray;
		this.full = full;
		this.half = half;
		
		// If any star image is missing, the view keeps only the label and two empty rows.
		if(this.gray == null || this.full == null || this.half == null){
			return ;
		}

		// All stars take the gray image's size, so both rows line up.
		int width = gray.getWidth();
		int height = this.gray.getHeight();
		for (int i = 0; i < maxCount; i++) {
			View view = new View(RuntimeContext.getContext());
			BitmapDrawable bd = new BitmapDrawable(this.gray);
			view.setBackgroundDrawable(bd);
			LinearLayout.LayoutParams layoutParamsTarget = new LinearLayout.LayoutParams(
					width, height);
			emptyScoreView.addView(view, layoutParamsTarget);
		}

		for (int i = 0; i < Math.round(scoreValue); i++) {
			View view = new View(RuntimeContext.getContext());
			// Only the last star can be half: scoreValue 3.6 loops round(3.6)=4 times and i=3
			// leaves 0.6, giving three full and one half; 3.4 loops 3 times, all full; 0 or less
			// draws none.
			if (scoreValue - i > 0 && scoreValue - i < 1) {
				BitmapDrawable bd = new BitmapDrawable(this.half);
				view.setBackgroundDrawable(bd);
			} else {
				BitmapDrawable bd = new BitmapDrawable(this.full);
				view.setBackgroundDrawable(bd);
			}
			LinearLayout.LayoutParams layoutParamsTarget = new LinearLayout.LayoutParams(
					width, height);
			valueScoreView.addView(view, layoutParamsTarget);
		}
	}

}
