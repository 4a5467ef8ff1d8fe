/*
 * Shows the installable plugin packages from PluginUtils as a list, one row each, and lets the
 * user install those not yet installed. Rows are built in code as a RelativeLayout holding a name
 * label, a status label and an icon, and a view holder kept as the row's tag lets recycled rows
 * skip the rebuild. Tapping a row that is not installed asks for confirmation, then installs on a
 * background thread behind a busy dialog and, on success, reloads the list on the UI thread.
 * workingPackageName is shared by all rows and blocks a second install while one is running.
 */
package com.hp.marykay.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.PluginUtils;
import com.hp.marykay.R;

import java.util.ArrayList;

public class PluginAdapter extends BaseAdapter {

	private Context context;
	/**
	 * reset() replaces this list as a whole, so the empty list set here is discarded as soon as
	 * the constructor runs.
	 */
	private ArrayList<PackageInfo> packageInfos=new ArrayList<>();
	
	public PluginAdapter(Context context){
		this.context = context;
		// Loads the list before any getCount call, so the ListView never sees a stale count.
		reset();
	}
	
	@Override
	public int getCount() {
		return packageInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return packageInfos.get(position);
	}

	/**
	 * Kept as the row view's tag so getView can rebind a recycled row without searching its
	 * children.
	 */
	private static class AdapterViewHolder{
		private TextView tvName;
		private ImageView ivInstall;
		private TextView tvInstall;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View backView	= convertView;
		if(backView==null){
			backView	= new RelativeLayout(context);
			AdapterViewHolder holder = new AdapterViewHolder();
			{
				TextView tvName	= new TextView(context);
				// The status label's BELOW rule refers to this id, which places it under the name.
				tvName.setId(7310);
			    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    tvName.setLayoutParams(params);
			    tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			    tvName.setTextColor(0xFFBABABA);
				holder.tvName	= tvName;
				((RelativeLayout)backView).addView(tvName);
			}
			{
				{//图标
					ImageView ivInstall	= new ImageView(context);
					ivInstall.setId(7311);
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.rightMargin = OSUtils.dip2pix(5);					
					ivInstall.setLayoutParams(params);
					ivInstall.setImageResource(R.drawable.pin1);
					holder.ivInstall	= ivInstall;
					((RelativeLayout)backView).addView(ivInstall);
				}
				{//文字
					TextView tvInstall	= new TextView(context);
					 LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					 params.addRule(RelativeLayout.BELOW,7310);
					 params.topMargin = OSUtils.dip2pix(3);
					 tvInstall.setLayoutParams(params);				
					 tvInstall.setText("未安装");
					 tvInstall.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					 tvInstall.setTextColor(0xFFFFFFFF);
					holder.tvInstall	= tvInstall;
					((RelativeLayout)backView).addView(tvInstall);
				}
			}
			backView.setTag(holder);
		}
		// Both new and recycled rows are rebound from here down.
		PackageInfo packageInfo	= packageInfos.get(position);
		AdapterViewHolder holder	= (AdapterViewHolder)backView.getTag();
		holder.tvName.setText(packageInfo.applicationInfo.loadLabel(context.getPackageManager()));
		// The row's PackageInfo is kept on the name view, so the confirm handler reads the package
		// shown at click time rather than a captured position.
		holder.tvName.setTag(getItem(position));
		boolean isInstalled	= PluginUtils.isPluginInstalled(packageInfos.get(position).packageName);
		// A recycled row may still hold an install listener from a row that was not installed;
		// clearing it keeps installed rows from prompting.
		backView.setOnClickListener(null);
		if(!isInstalled){//未安装
			holder.tvInstall.setText("未安装");
			holder.ivInstall.setImageResource(R.drawable.pin1);
			backView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					AlertDialog.Builder builder	= new AlertDialog.Builder(context);
					builder.setMessage("是否确认安装？");
					builder.setNegativeButton("取消", null);
					builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Ignores the confirmation while another install runs, because the
							// worker reads workingPackageName and it must stay set until the
							// UI-thread callback clears it.
							if(workingPackageName != null) return;
							PackageInfo packageInfo	= (PackageInfo)((AdapterViewHolder)v.getTag()).tvName.getTag();
							workingPackageName	= packageInfo.packageName;
							CAPManager.getLastGlobalSandbox().dialogService.startBusy(null, "正在安装");
							new Thread(new Runnable(){
								public void run(){
									// The install blocks, so it runs off the main thread, and
									// runOnUiThread brings the result back because the dialog and
									// the adapter must be touched on the UI thread.
									final boolean result = PluginUtils.installPlugin(workingPackageName, CAPManager.getLastGlobalSandbox());
									RuntimeContext.getRootActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											CAPManager.getLastGlobalSandbox().dialogService.stopBusy();
											workingPackageName = null;
											// A failed install leaves the list as it is; only a
											// success reloads it, so the row then shows as
											// installed.
											if (result) {
												reset();
											}
										}
									});
								}
							}).start();
						}
					});
					builder.show();
				}
			});
		}else{//已安装
			holder.tvInstall.setText("已安装");
			holder.ivInstall.setImageResource(R.drawable.pin2);
		}
		return backView;
	}
	/**
	 * Holds the package name being installed, or null when idle.
	 */
	private String workingPackageName	= null;
	/**
	 * Fetches the plugin list again and tells the ListView to redraw every row.
	 */
	private void reset(){
		packageInfos = PluginUtils.getPluginPackageInfos();
		notifyDataSetChanged();
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
}
