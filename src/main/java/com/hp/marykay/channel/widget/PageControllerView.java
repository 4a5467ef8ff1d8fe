/*
 * Translucent dark overlay for a ViewPager of ads: a one-line title above a centred row of
 * indicator dots. init builds one dot per pager page and installs a page-change listener that
 * lights the selected dot and shows that page's title from ads. Both steps read the empty and full
 * dot bitmaps, so setEmptyImage and setFullImage must come before init.
 */
package com.hp.marykay.channel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.hp.eos.android.adapter.ESize;

import java.util.List;
import java.util.Map;

public class PageControllerView extends LinearLayout {

	private TextView title;

	private Bitmap emptyImage;

	private Bitmap fullImage;

	private LinearLayout indicat;

	private ViewPager pager;

	public PageControllerView(Context context, ViewPager pager) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Alpha 100 of 255 gives a partly see-through dark strip.
		setBackgroundColor(Color.argb(100, 5, 5, 5));

		this.pager = pager;

		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setSingleLine();
		title.setEllipsize(TruncateAt.END);
		this.addView(title, new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		indicat = new LinearLayout(context);
		indicat.setOrientation(LinearLayout.HORIZONTAL);
		indicat.setGravity(Gravity.CENTER);
		this.addView(indicat, new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

	}

	/**
	 * The pager's adapter must be set before this call, and ads must hold a map with a title for
	 * every page index, in the same order as the pages.
	 */
	public void init(ESize size, final List<Object> ads) {

		// Builds one dot per page, marking the first as current because the pager starts on page
		// 0. Dots from an earlier init are removed first.
		indicat.removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)  
        {  
            ImageView image = new ImageView(getContext());  
            image.setScaleType(ScaleType.CENTER);
            if(i==0){
            	image.setImageBitmap(fullImage);
            	title.setText((String) ((Map<String, Object>) ads.get(0)).get("title"));
            }else{
            	image.setImageBitmap(emptyImage);
            }  
            LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap on each side of a dot is one twentieth of size.width; for 720 that is 36, so
            // 72 between neighbours.
            params.setMargins((int)(size.width/20.0F), 0, (int)(size.width/20.0F), 0);
            indicat.addView(image,params);
        }  
		
		// Setting the listener replaces one installed by an earlier init rather than adding a
		// second.
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				//图片展示
				for(int i = 0; i < indicat.getChildCount();i++){
					// Exactly one dot, the one at the selected index, shows the full image.
					if(arg0 == i){
						
						((ImageView)indicat.getChildAt(i)).setImageBitmap(fullImage);
					}else{
						((ImageView)indicat.getChildAt(i)).setImageBitmap(emptyImage);
					}
				}
				String titleText = (String) ((Map<String, Object>) ads
						.get(arg0)).get("title");
				title.setText(titleText);
			}
		});
	}

	/**
	 * The getters return the bitmaps as set; changing them after init does not redraw existing
	 * dots until the next page change.
	 */
	public Bitmap getEmptyImage() {
		return emptyImage;
	}

	public void setEmptyImage(Bitmap emptyImage) {
		this.emptyImage = emptyImage;
	}

	public Bitmap getFullImage() {
		return fullImage;
	}

	public void setFullImage(Bitmap fullImage) {
		this.fullImage = fullImage;
	}

}
