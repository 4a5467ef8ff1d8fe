/*
 * Row view for one video: a thumbnail on the left, then title, duration line and a five-star
 * ScoreView stacked to its right, an arrow after the title, a divider line along the bottom and a
 * transparent button over the whole row to catch taps. Sizes are fractions of cellSize. The score
 * comes from the data map once, at construction, while the other texts and the thumbnail are left
 * for the caller to fill through the getters.
 */
package com.hp.marykay.channel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.StateButton;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public class VideoCell extends RelativeLayout {

	private TextView title;

	private TextView time;

	private ImageView thumbnailImage;

	private ImageView aImageView;

	private ImageView lineImageView;

	private ScoreView scoreView;

	private StateButton clickButton;

	/**
	 * Thumbnail size, passed through OSUtils.dip2pix before use.
	 */
	private static final int thumbnailImageWidth = 80;

	private static final int thumbnailImageHeight = 60;

	public VideoCell(Context context, PageSandbox pageSandbox,
			Map<String, Object> data, ESize cellSize) {
		super(context);

		thumbnailImage = new ImageView(context);
		thumbnailImage.setScaleType(ScaleType.FIT_XY);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int) OSUtils.dip2pix(thumbnailImageWidth),
				(int) OSUtils.dip2pix(thumbnailImageHeight));
		// Horizontal sizes scale with the cell width: for 720 the thumbnail margin is 720/25 =
		// 28.8, cast to 28, and the title column is 720*0.6 = 432.
		layoutParams.setMargins((int) (cellSize.width / 25.0F), 0, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		this.addView(thumbnailImage, layoutParams);

		// Ids 1001, 1002 and 1003 anchor the RIGHT_OF, BELOW and ALIGN_LEFT rules of later
		// children, so each must stay unique within this cell.
		thumbnailImage.setId(1001);

		title = new TextView(context);
		title.setSingleLine();
		title.setTextColor(Color.WHITE);
		title.getPaint().setFakeBoldText(true); // 字体加粗
		title.setEllipsize(TruncateAt.END);

		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				(int) (cellSize.width * 0.6F),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams1.addRule(RelativeLayout.RIGHT_OF, 1001);
		layoutParams1.setMargins((int) (cellSize.width / 25.0F),
				(int) OSUtils.dip2pix(5), 0, 0);
		this.addView(title, layoutParams1);

		title.setId(1002);

		time = new TextView(context);
		time.setTextColor(Color.parseColor("#5C5C5C"));

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				(int) (cellSize.width * 0.6F),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.BELOW, 1002);
		// Sharing ALIGN_LEFT with the title keeps the duration and score in one column.
		layoutParams2.addRule(RelativeLayout.ALIGN_LEFT, 1002);

		// Vertical gaps also scale with cell height: height/20 above the duration and height/15
		// above the score.
		layoutParams2.setMargins(0, (int) (cellSize.height / 20.0F), 0, 0);

		this.addView(time, layoutParams2);

		time.setId(1003);

		aImageView = new ImageView(context);
		aImageView.setScaleType(ScaleType.FIT_XY);
		aImageView.setImageBitmap(pageSandbox.getAppSandbox().loadImage(
				"images/arrow.png"));

		RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams3.addRule(RelativeLayout.RIGHT_OF, 1002);
		layoutParams3.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams3.setMargins(0, 0, (int) (cellSize.width / 20.0F), 0);
		this.addView(aImageView, layoutParams3);

		lineImageView = new ImageView(context);
		lineImageView.setImageBitmap(pageSandbox.getAppSandbox().loadImage(
				"images/line.png"));
		lineImageView.setScaleType(ScaleType.FIT_XY);

		RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		this.addView(lineImageView, layoutParams4);

		Bitmap gray = pageSandbox.getAppSandbox().loadImage("images/starbg.png");
		Bitmap half = pageSandbox.getAppSandbox().loadImage(
				"images/starhalf.png");
		Bitmap full = pageSandbox.getAppSandbox().loadImage("images/star.png");

		// A missing score becomes "0", NumberUtils.toFloat also returns 0 for a non-numeric value,
		// and 5 is the star count.
		scoreView = new ScoreView(
				context,
				NumberUtils
						.toFloat(data.get("score") == null ? "0" : data.get(
								"score").toString()), 5, gray, half, full);

		RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
				(int) (cellSize.width * 0.6F),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams5.addRule(RelativeLayout.BELOW, 1003);
		layoutParams5.addRule(RelativeLayout.ALIGN_LEFT, 1003);
		layoutParams5.setMargins(0, (int) (cellSize.height / 15.0F), 0, 0);
		this.addView(scoreView, layoutParams5);
		
		// Added last so it lies above every other child and receives the taps; it is full width
		// and full cell height, and only its third background drawable is visible, a translucent
		// dark colour.
		clickButton = new StateButton(context);
		clickButton.setBackgroundDrawable(new ColorDrawable(Color.argb(0,0,0,0)), new ColorDrawable(Color.argb(0,0,0,0)), new ColorDrawable(Color.argb(100,5,5,5)));
		this.addView(clickButton, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)cellSize.height));
	}

	public TextView getTitle() {
		return title;
	}

	public TextView getTime() {
		return time;
	}

	public ImageView getThumbnailImage() {
		return thumbnailImage;
	}

	public ImageView getaImageView() {
		return aImageView;
	}

	public ImageView getLineImageView() {
		return lineImageView;
	}

	public StateButton getClickButton() {
		return clickButton;
	}

	/**
	 * Replaces only the field read by getClickButton; the button added in the constructor stays in
	 * the layout.
	 */
	public void setClickButton(StateButton clickButton) {
		this.clickButton = clickButton;
	}

}
