/*
 * Shows video downloads in an expandable list with two groups: group 0 draws the tasks in
 * downloading and group 1 the tasks in downloaded. Script code fills both lists through setTasks,
 * and onFront may add one more task left in the app sandbox under "task". addDownloadingTask skips
 * any vid already in either list and reports each new task to Lua through sub.
 * DownloadTaskListenerImpl receives progress on the download thread, posts row and Lua updates to
 * the UI thread, and on finish moves the task from downloading to downloaded. A row stores its
 * task in its tag, and a downloading task keeps a link back to its row, so progress reaches the
 * visible row.
 */
package com.hp.marykay.channel.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;
import com.hp.marykay.R;
import com.hp.marykay.channel.utils.DownloadTask;
import com.hp.marykay.channel.utils.DownloadTaskListener;
import com.hp.marykay.channel.utils.VideoDownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class ManagementWidget extends AbstractUIWidget<ManagementModel> implements
		ManagementWidgetDelegate {
	/**
	 * Loaded in onCreated and set on every row's image until that row's icon arrives; null before
	 * onCreated runs.
	 */
	private Bitmap placeholder;

	public ExpandableListView listView;
	public BaseExpandableListAdapter expandableListAdapter;
	/**
	 * Backs group 0; a child position indexes straight into this list, so changes must be followed
	 * by notifyDataSetChanged.
	 */
	public List<VideoDownloadTask> downloading = new ArrayList<VideoDownloadTask>();
	/**
	 * Backs group 1, indexed by child position in the same way.
	 */
	public List<VideoDownloadTask> downloaded = new ArrayList<VideoDownloadTask>();

	/**
	 * Proxy whose calls are forwarded to Lua functions of the same names in this page's
	 * environment.
	 */
	private ILuaFunction sub;

	private interface ILuaFunction {
		void updateProgress(String id,int value);
		void updateStatus(String id,int value);
		void addTask(String id);
		void deleteTask(String id);
	}

	public ManagementWidget(ManagementModel m, PageSandbox sandbox) {
		super(m, sandbox);
		sub = (ILuaFunction) LuaProxyBuilder.buildProxy(ILuaFunction.class , sandbox.getState(), getPageSandbox().envRef);

		listView = new ExpandableListView(RuntimeContext.getContext());
		listView.setGroupIndicator(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDividerHeight(0);
		listView.setBackgroundColor(Color.TRANSPARENT);

		// Takes the group and child counts from DefalutBaseExpandableListAdapter and overrides
		// only the views, selectability and stable ids.
		expandableListAdapter = new DefalutBaseExpandableListAdapter() {
			

			@Override
			public View getGroupView(int groupPosition, final boolean isExpanded,
					View convertView, ViewGroup parent) {
				
				// Final copy so the click listener can pass the position to expand or collapse.
				final int groupP=groupPosition;
				if (convertView == null) {
					convertView = new RelativeLayout(
							RuntimeContext.getContext());
				}
				RelativeLayout layout = (RelativeLayout) convertView;
				// A recycled header still holds the strip and label from its last bind, so they
				// are removed before new ones are added.
				layout.removeAllViews();
				

				convertView.setBackgroundResource(R.drawable.share_background_repeat);
				
				convertView.setPadding(0, 0, 0, 0);
				// Header height is one twelfth of the list's current height, for example 600 px
				// gives 50 px; before the list is laid out this is 0.
				convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,listView.getHeight()/12));

				
				final View v1 = new View(RuntimeContext.getContext());
				// The fixed id lets the label be placed RIGHT_OF this 3 dp strip.
				v1.setId(10000);
				v1.setBackgroundColor(Color.parseColor("#f4f4f4"));
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(OSUtils.dip2pix(3),ViewGroup.LayoutParams.MATCH_PARENT);
				layout.addView(v1,lp);

				
				TextView label = new TextView(RuntimeContext.getContext());
				label.setText(groupPosition == 0 ? label.getContext().getString(R.string.mw_lable_loading) : label.getContext().getString(R.string.mw_lable_loaded));
				label.setTextColor(Color.parseColor("#222222"));
				label.setTextSize(17);
				lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.addRule(RelativeLayout.RIGHT_OF, 10000);
				layout.addView(label, lp);
				
				// Toggles the group according to isExpanded as it was when this header was bound.
				convertView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						if(isExpanded){
							listView.collapseGroup(groupP);
						}else{
							listView.expandGroup(groupP);
						}
					}
				});
				return convertView;
			}

			@Override
			public View getChildView(int groupPosition, final int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(RuntimeContext.getContext(), R.layout.channel_download_item, null);
				}
				// Rows alternate white and light grey by child position.
				convertView.setBackgroundColor(Color.parseColor(childPosition % 2 == 0 ? "#ffffff" : "#f4f4f4"));
				
				final ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				final TextView processText = (TextView) convertView.findViewById(R.id.progressText);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.viewimage);
				TextView time = (TextView) convertView.findViewById(R.id.time);
				final TextView title = (TextView) convertView.findViewById(R.id.title);
				final TextView size = (TextView) convertView.findViewById(R.id.size);
				
				final ImageView controlBtn = (ImageView) convertView.findViewById(R.id.btn_ctrl);
				final ImageView btn_delete = (ImageView) convertView.findViewById(R.id.btn_delete);
				
				// The percentage text is hidden in every row, so the texts set here and in
				// onUpdate are not visible.
				processText.setVisibility(View.GONE);
				btn_delete.setBackgroundResource(R.drawable.channel_delete);

				
				
				if (groupPosition == 0) {
					final VideoDownloadTask task = downloading.get(childPosition);
					
					// Unlinks the task this recycled row showed before, so that task's progress
					// updates stop writing into a row that now shows another task.
					VideoDownloadTask old = (VideoDownloadTask) convertView.getTag();
					if (old != null) 	old.setView(null);
					task.setView(convertView);
					convertView.setTag(task);

					// Duration is divided by 60 and rounded to one decimal: "135" gives 2.25,
					// Math.round(22.5) is 23, and 23 / 10.0f is 2.3.
					float duration = task.getDuration() == null ? 0 : Float.parseFloat(task.getDuration()) / 60;
					String durationText = convertView.getContext().getString(R.string.mw_lable_loading_process, String.valueOf(Math.round(duration * 10) / 10.0f));
					time.setText( durationText);

					imageView.setImageBitmap(placeholder);
					// A late image is shown only while the row still shows this task.
					imageView.setTag(task);
					getPageSandbox().getAppSandbox().loadImage(task.getIcon(), new DrawableLoadListener() {
						@Override
						public void onFailed() {
							
						}

						@Override
						public void onSucceed(RealtimeDrawable drawable) {
							if (imageView.getTag() == task)
								imageView.setImageBitmap(drawable.getBitmap());
						}
					});

					//设置 文件名称
					title.setText(task.getTitle());
					//设置 文件大小 size
					size.setText("大小:" + task.getSize()+" M");
					
					
					
					//设置 进度条
					bar.setMax(100);
					// Long.MIN_VALUE means the total is not known yet, so the else branch falls
					// back to the size field in megabytes.
					if (task.getTotalSize() != Long.MIN_VALUE) {
						int progress = (int) ((task.getCurrentSize() * 100.0f) / task.getTotalSize());
						bar.setProgress(progress);
						processText.setText(progress + "%");
					} else {
						float sizeMb = task.getSize() == null ? task.getTotalSize() : Float.parseFloat(task.getSize());
						// Converts megabytes to bytes: size "20" gives 20971520 bytes, and 5242880
						// bytes downloaded gives 25.
						int progress = (int) ((task.getCurrentSize() * 100.0f) / (sizeMb * 1024 * 1024));
						bar.setProgress(progress);
						processText.setText( progress + "%");
					}
					
					
					//设置 暂停·开启按钮
					controlBtn.setBackgroundResource(task.getState() == DownloadTask.State.RUNNING ? R.drawable.channel_stop : R.drawable.channel_down);
					// Only RUNNING and STOP are switched; in any other state the click just
					// redraws the list.
					controlBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (task.getState() == DownloadTask.State.RUNNING) {
								task.stop();
							} else if (task.getState() == DownloadTask.State.STOP) {
								task.start();
							}
							expandableListAdapter.notifyDataSetChanged();
							
						}
					});
					// After confirmation, stops the task, drops it from group 0, deletes its
					// partial file and tells Lua before redrawing.
					btn_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(RuntimeContext.getRootActivity());
							builder.setMessage("是否确定删除视频?");

							builder.create();
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									task.stop();
									downloading.remove(task);
									// The partial file lives next to the final path with ".part"
									// appended.
									FileUtils.deleteQuietly(new File(task.getDest() + ".part"));
									sub.deleteTask(task.getId());
									expandableListAdapter.notifyDataSetChanged();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.setCancelable(true).show();
						}
					});
				}
				
				
				
				
				if (groupPosition == 1) {
					final VideoDownloadTask task = downloaded.get(childPosition);

					// Finished rows unlink the old task but link no task to themselves, so no
					// progress update writes into them.
					VideoDownloadTask old = (VideoDownloadTask) convertView.getTag();
					if (old != null) 	old.setView(null);

					convertView.setTag(task);
					

					imageView.setImageBitmap(placeholder);
					// A late image is shown only while the row still shows this task.
					imageView.setTag(task);
					getPageSandbox().getAppSandbox().loadImage(task.getIcon(), new DrawableLoadListener() {
						@Override
						public void onFailed() {
						}
						@Override
						public void onSucceed(RealtimeDrawable drawable) {
							if (imageView.getTag() == task)
								imageView.setImageBitmap(drawable.getBitmap());
						}
					});

					//设置 文件名称
					title.setText(task.getTitle());
					//文件时长
					time.setText( "时长:"+ (Math.round((task.getDuration() == null ? 0 : Float.parseFloat(task.getDuration()) / 60) * 10) / 10.0f)+" 分钟");

					size.setText("大小:" + task.getSize()+" M");
					//设置 进度条
					bar.setMax(127);
					bar.setProgress(127);
					processText.setText("100%");
					
					//设置 播放按钮
					controlBtn.setBackgroundResource(R.drawable.channel_play);
					controlBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the native media player; filepath is the same
							// data/video/<id>.mp4 path that addDownloadingTask gives as the
							// download's destination.
							Map<String,Object> act=new HashMap<String,Object>();
							Map<String, Object> param = new HashMap<String, Object>();
							
							param.put("id", task.getId());
							param.put("title", task.getTitle());
							param.put("dbpath", getPageSandbox().getDataFile("sqlite.db"));
							param.put("isdown", "1");
							param.put("filepath", getPageSandbox().getDataFile("video" + File.separator + task.getId() + ".mp4").getAbsolutePath());
							// The player receives its parameters as one JSON string under "param".
							act.put("param", new JSONObject(param).toString());
							act.put("name", "mediaplayer");
							getPageSandbox().getGlobalSandbox().nativeActivityService.pushActivity(getPageSandbox(), "mediaplayer", act);
						}
					});
					
					btn_delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(RuntimeContext.getRootActivity());
							builder.setMessage("是否确定删除视频?");

							builder.create();
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									downloaded.remove(task);
									// Deletes the finished file at the path the download was
									// written to.
									FileUtils.deleteQuietly(getPageSandbox().getDataFile("video" + File.separator + task.getId() + ".mp4"));
									sub.deleteTask(task.getId());
									expandableListAdapter.notifyDataSetChanged();
								}
							});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.setCancelable(true).show();
						}
					});
				}

				return convertView;
			}


			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}
		};
		
		
		listView.setAdapter(expandableListAdapter);
	}

	@Override
	protected void onCreated() {
		super.onCreated();
		// Read from the page's images/video.png once the widget has been created.
		placeholder = BitmapUtils.loadImage(getPageSandbox().getFile("images/video.png"));
	}

	@Override
	public View innerView() {
		return listView;
	}

	@Override
	public boolean setTasks(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof List) {
			parseTasks((List<Object>) o);
		}
		return true;
	}

	/**
	 * Each entry must be a map; status 2 builds a finished task directly in downloaded, while any
	 * other or missing status goes through addDownloadingTask without starting.
	 */
	private void parseTasks(List<Object> lists) {
		for (Object o : lists) {
			Map<String, Object> map = (Map<String, Object>) o;
			Object statusp = map.get("status");
			// Status may arrive as a number or a string, so it is compared through its text as a
			// Double; 2 is the value onUpdate sends to Lua when a download finishes.
			if (statusp != null && new Double(statusp.toString()) == 2) {
				VideoDownloadTask task = new VideoDownloadTask();
				// Numeric ids such as 12.0 become "12", the form used as the task id.
				task.setId("" + (int) Double.parseDouble(map.get("vid").toString()));
				task.setIcon((String) map.get("icon").toString());
				task.setSize(map.get("size").toString());
				task.setDuration(map.get("duration").toString());
				task.setTitle(map.get("title").toString());
				
				downloaded.add(task);
			} else {
				// Uses the same "12" form before the duplicate check, so ids from Lua and from
				// onFront compare equal.
				map.put("vid", "" + (int) Double.parseDouble(map.get("vid").toString()));
				addDownloadingTask(map, false);
			}
		}

	}

	@Override
	public void onFront() {
		super.onFront();
		// The handed-over task is removed right away so it is taken only once; its imageurl,
		// length and id keys become icon, duration and vid, and it starts at once.
		Map<String, Object> task = (Map<String, Object>) pageSandbox.getAppSandbox().get("task");
		pageSandbox.getAppSandbox().remove("task");
		Log.d(TAG, "download page front, get a task:" + task);
		if (task != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("icon", task.get("imageurl"));
			map.put("duration", task.get("length"));
			map.put("size", task.get("size"));
			map.put("vid", "" + (int)Double.parseDouble(task.get("id").toString()));
			map.put("title", task.get("title"));
			map.put("url", task.get("url"));
			addDownloadingTask(map, true);
		}
		
		// Waits 500 ms off the UI thread, then expands both groups and redraws on the UI thread.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listView.expandGroup(0);
						listView.expandGroup(1);
						expandableListAdapter.notifyDataSetChanged();
					}
				});

			}
		}.start();
	}

	/**
	 * Builds a task only if its vid is in neither list; start chooses whether the download begins
	 * now or waits for the row's control button.
	 */
	private void addDownloadingTask(Map<String, Object> map ,boolean start) {
		// Creates data/video if it is missing so the destination path has a parent folder.
		File dir = pageSandbox.getDataFile("video");
		
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		// skip tasks whose vid is already in either list
		boolean downloaded = false;
		for (VideoDownloadTask v : this.downloading) {
			String k1 = v.getId();
			Object k2 = map.get("vid");
			if (k1 == null || k2 == null) {
				continue;
			}
			if (k1.toString().equals(k2.toString())) {
				downloaded = true;
				break;
			}
		}
		if (!downloaded) {
			for (VideoDownloadTask v : this.downloaded) {
				String k1 = v.getId();
				Object k2 = map.get("vid");
				if (k1 == null || k2 == null) {
					continue;
				}
				if (k1.toString().equals(k2.toString())) {
					downloaded = true;
					break;
				}
			}
		}
		if (!downloaded) {
			// Destination is <data>/video/<vid>.mp4, the path the play and delete handlers later
			// use.
			String dest = dir.getAbsolutePath() + File.separator + map.get("vid") + ".mp4";
			
			VideoDownloadTask task = new VideoDownloadTask(
					(String) map.get("url"),
					dest,
					new DownloadTaskListenerImpl());
			task.setId( map.get("vid").toString());
			task.setIcon( map.get("icon").toString());
			task.setSize( map.get("size").toString());
			task.setDuration( map.get("duration").toString());
			task.setTitle( map.get("title").toString());
			
			downloading.add(task);
			
			// Lua is told of every newly added task, both restored ones and new ones.
			sub.addTask(task.getId());
			if (start) task.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops each unfinished download before both lists are emptied.
		for (VideoDownloadTask task : this.downloading) {
			task.stop();
		}
		downloading.clear();
		downloaded.clear();
	}

	public class DownloadTaskListenerImpl extends DownloadTaskListener {
		@Override
		public void onUpdate(final DownloadTask downloadTask) {
			// Runs on the download's thread. View work, list changes and Lua calls go through
			// runOnUiThread.
			if (downloadTask.getState() == DownloadTask.State.RUNNING) {
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a task linked to a row by getChildView has a view to update.
						boolean isShow = downloadTask.getView() != null;
						ProgressBar bar = isShow ? (ProgressBar) downloadTask.getView().findViewById(R.id.progressBar) : null;
						TextView processText = isShow ? (TextView) downloadTask.getView().findViewById(R.id.progressText) : null;
						if (isShow) {
							// A total of 0 means the size is still unknown, so the bar stays empty
							// with a waiting text instead of a percentage.
							if (downloadTask.getTotalSize() != 0) {
								int progress = (int) ((downloadTask.getCurrentSize() * 100.0f) / downloadTask.getTotalSize());
								bar.setMax(100);
								bar.setProgress(progress);
								processText.setText( progress + "%");
							} else {
								bar.setMax(100);
								bar.setProgress(0);
								processText.setText( "计算中...");
							}
						}
					}
				});
				if (getPageSandbox() != null) {
					// Integer percentage in long arithmetic: 3 MB of 4 MB gives 75; Lua is called
					// only when this differs from getLastProgress.
					final long value = downloadTask.getTotalSize() == 0 ? 0 : (downloadTask.getCurrentSize() * 100 / downloadTask.getTotalSize());
					if (downloadTask.getLastProgress() != value) {
						final VideoDownloadTask videoDownloadTask = (VideoDownloadTask) downloadTask;
						RuntimeContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sub.updateProgress(videoDownloadTask.getId(), (int) value);
							}
						});
					}
				}
			} else if (downloadTask.getState() == DownloadTask.State.FINISHED) {
				if (getPageSandbox() != null) {
					final VideoDownloadTask videoDownloadTask = (VideoDownloadTask) downloadTask;
					RuntimeContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// AsyncTask.Status.FINISHED has ordinal 2, the status that parseTasks
							// reads as finished.
							sub.updateStatus(videoDownloadTask.getId(), AsyncTask.Status.FINISHED.ordinal());
							sub.updateProgress(videoDownloadTask.getId(), 100);
						}
					});
				}
				
				// Moves the task from group 0 to group 1 on the UI thread, where the list reads both
				// lists, and refreshes the list in the same pass so the positions match.
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						downloading.remove(downloadTask);
						downloaded.add((VideoDownloadTask) downloadTask);
						expandableListAdapter.notifyDataSetChanged();
						listView.expandGroup(1);
					}
				});
			} else if (downloadTask.getState() == DownloadTask.State.STOP) {
				RuntimeContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						expandableListAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Base adapter: two groups whose child counts come from the two lists, with null views and
	 * items, zero ids and no stable ids unless a subclass overrides them.
	 */
	private class DefalutBaseExpandableListAdapter extends BaseExpandableListAdapter {
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Any group other than 0 or 1 has no children.
			if (groupPosition == 0) {
				return downloading.size();
			} else if (groupPosition == 1) {
				return downloaded.size();
			}
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return 2;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			return null;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

	}
}
