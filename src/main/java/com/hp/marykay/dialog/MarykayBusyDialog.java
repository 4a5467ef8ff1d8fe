/*
 * Sizes and places a busy dialog and its animated loading gif relative to the screen's shorter
 * side. initLayout runs the parent layout first and resizes containerView. It then defers the gif
 * sizing to the first global layout pass, when the gif view has real measurements. setPosition can
 * later override the container's top margin, and setMessage writes text through the msg field.
 */
package com.hp.marykay.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.hp.eos.android.activity.SizeManager;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.service.dialog.BusyDialog;
import com.hp.marykay.R;

/**
 * 自定义busyDialog
 */
public class MarykayBusyDialog extends BusyDialog {
	private TextView msg;
	/**
	 * 构造函数
	 * @param context
	 */
	public MarykayBusyDialog(Context context) {
		super(context);
	}
	/**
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
			// Sizes are taken from the shorter side, so the proportions are the same in portrait
			// and landscape. The container is 30% of that side wide and 80% tall, placed 30% down
			// the screen: a shorter side of 1000 and height of 1600 give 300×800 at top margin
			// 480.
			lp.width = (int) (width * 0.3f);
			lp.height = (int) (0.8f * width);
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			lp.topMargin = (int) (sz.height * 0.3);
			this.containerView.setLayoutParams(lp);
		}

		if (containerView instanceof ViewGroup) {
			final GifView gifview = (GifView) findViewById(R.id.gifview);
			gifview.setGifImage(R.drawable.loading);
			gifview.setGifImageType(GifView.GifImageType.COVER);
			gifview.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// gif 边长为宽度的30%，再减去20%的留白
							float scaled = width * 0.3f;
							// Trace: width 1000 gives scaled 300 and side 240, so the gif becomes
							// 240×240 with a top margin of 12.
							int side = (int) (scaled - 0.2f * scaled);
							View resultView=findViewById(R.id.gifview_content);
							//计算出有位置添加的宽高
							gifview.setShowDimension(side,side);
							//设置父元素的宽高是控件的宽高
							RelativeLayout.LayoutParams flp=new RelativeLayout.LayoutParams(gifview.getWidth(),gifview.getHeight());
							flp.addRule(RelativeLayout.CENTER_HORIZONTAL);
							resultView.setLayoutParams(flp);
							//编辑gifview控件的布局
							RelativeLayout.LayoutParams glp=(RelativeLayout.LayoutParams) new RelativeLayout.LayoutParams(side,side);
							glp.addRule(RelativeLayout.CENTER_HORIZONTAL);
							glp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							glp.topMargin=(int)(side*0.05);
							gifview.setLayoutParams(glp);
							// Removing the listener makes the sizing run once; the setLayoutParams
							// calls request another layout, which would otherwise call this again.
							gifview.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});
		}
	}

	 /* 
	 * 设置位置
	 * @param mask_id
	 * @param top
	 */
	@Override
	public void setPosition(int mask_id,int top) {
		FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) this.containerView
				.getLayoutParams();
		if (lp == null) {
			lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
		}
		// A top of -1 keeps the existing margin and gravity, but the params are still reapplied.
		if (top != -1) {
			lp.topMargin = top;
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		}
		containerView.setLayoutParams(lp);
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 7dp at density
		// 1.5 is 10.5 + 0.5, giving 11.
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * 设置文字
	 * @param msult
	 */
	@Override
	public void setMessage(final String msult){
		// Does nothing while msg is null.
		if (msg != null){
			msg.setText(msult);
		}
	};
	
}
