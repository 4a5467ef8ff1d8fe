/*
 * Widget that shows a scrolling list of videos, each row a VideoCell filled from one map in
 * videoList. reloadData swaps in a new list from a JSON string or a List and tells the adapter to
 * redraw. getView binds each row's title, rounded duration and thumbnail, starts an async image
 * load, and wires the row's button to store the video id and open the detail page.
 */
package com.hp.marykay.channel.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.channel.widget.VideoCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoListWidget extends AbstractUIWidget<VideoListModel>
		implements VideoListWidgetDelegate {

	/**
	 * Each entry is cast to a Map without checking and read for title, length, imageurl, id and
	 * score.
	 */
	private List<Object> videoList = new ArrayList<Object>();
	private ListView listView = new ListView(RuntimeContext.getContext());

	private Bitmap thumbnailImage;

	public VideoListWidget(VideoListModel model,
			final PageSandbox pageSandbox) {
		super(model, pageSandbox);

		// A transparent background and cache hint let the page behind show through, including
		// while scrolling.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundColor(Color.TRANSPARENT);
		this.thumbnailImage = pageSandbox.getAppSandbox().loadImage(
				"images/video.png");

		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return videoList.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				final Map<String, Object> map = (Map<String, Object>) videoList
						.get(position);

				// Each row spans the app window width and is 80 high after conversion by
				// OSUtils.dip2pix.
				ESize itemSize = new ESize(pageSandbox.getGlobalSandbox().deviceService.getAppWindowSize().width,
						(int) OSUtils.dip2pix(80));
				final VideoCell cell;
				// A recycled convertView is reused; only title, time, thumbnail and click handler
				// are rebound below, and everything else keeps what the VideoCell constructor set.
				if (convertView == null) {
					cell = new VideoCell(RuntimeContext.getContext(),
							getPageSandbox(), map, itemSize);
				} else {
					cell = (VideoCell) convertView;
				}

				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				cell.setLayoutParams(layoutParams);

				cell.setGravity(Gravity.CENTER_VERTICAL);

				cell.getTitle().setText((String) map.get("title"));

				// length is treated as seconds: a missing value gives 0, otherwise it is parsed (a
				// non-numeric string throws) and divided by 60.
				float length = map.get("length") == null ? 0 : Float
						.parseFloat((String) map.get("length")) / 60;

				// 得到一个位数的分钟换算
				float capacity = Float.valueOf(java.lang.Math.round(length * 10)) / 10;

				// The value was rounded to one decimal above: length "200" gives 3.333,
				// round(33.33)=33, so 3.3 minutes are shown.
				cell.getTime().setText("时长 :  " + capacity + " 分钟");
				// The bundled placeholder is set first so a reused cell doesn't keep the previous
				// row's thumbnail while the remote image loads.
				cell.getThumbnailImage().setImageBitmap(thumbnailImage);

				String imageUrl = (String) map.get("imageurl");

				// The callback writes to this cell only if it has not since been rebound to
				// another row, so a late image cannot land on the wrong row.
				final Object loadToken = new Object();
				cell.getThumbnailImage().setTag(loadToken);
				pageSandbox.getAppSandbox().loadImage(imageUrl,
						new DrawableLoadListener() {

							@Override
							public void onSucceed(RealtimeDrawable drawable) {

								if (pageSandbox != null
										&& cell.getThumbnailImage().getTag() == loadToken) {
									cell.getThumbnailImage().setImageBitmap(
											drawable.getBitmap());
								}
							}

							@Override
							public void onFailed() {

							}
						});

				cell.getClickButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row's id is stored under vid in the app sandbox, then a context
						// naming this app, the detail_tabbar page and this page's sandbox is
						// pushed through the app switch service.
						pageSandbox.getAppSandbox().put_value("vid", map.get("id"));

						HashMap<String, Object> contextData = new HashMap<String, Object>();
						contextData.put("appId", getPageSandbox()
								.getAppSandbox().getManifest().getAppId());
						contextData.put("pageId",
								"detail_tabbar");
						contextData.put("sandbox",
								getPageSandbox());
						contextData.put("toTop", false);
						AppContext appContext = new AppContext(contextData);
						pageSandbox.getGlobalSandbox().appSwitchService
								.pushApp(appContext);
					}
				});

				return cell;
			}
		});
	}

	@Override
	public View innerView() {
		return listView;
	}

	@Override
	public void reloadData(Object args) {

		// A String is parsed as a JSON array and a List is used directly without copying; any
		// other type keeps the current list and skips the refresh.
		if (args instanceof String) {
			videoList = JSONUtil.toArrayList((String) args);
		} else if (args instanceof List) {
			videoList = (List<Object>) args;
		} else {
			return;
		}

		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears whichever list object is current, which after a List was passed to reloadData is
		// that same list.
		videoList.clear();
	}

}
