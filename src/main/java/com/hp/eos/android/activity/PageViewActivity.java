/*
 * Hosts the page container. onCreate inflates the layout, finds the PageContainerView and hands it
 * a CAPContainerOption whose preinstalled package path sits under the app's files directory.
 * Lifecycle, configuration, permission and activity-result events are forwarded to CAPManager and
 * to the last global sandbox's page controller. A back press goes to that controller first. When
 * the controller leaves the press to the activity, a second press within 3 seconds tears the
 * container down; otherwise a toast is shown.
 */
package com.hp.eos.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.hp.eos.android.R;
import com.hp.eos.android.conf.CAPContainerOption;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.util.Date;

public class PageViewActivity extends FragmentActivity {
	/**
	 * Starts at the epoch, so the first back press after launch always counts as the first
	 * press.
	 */
	private Date lastBackClickTime = new Date(0);
	PageContainerView pageContainerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		super.onCreate(savedInstanceState);
		ViewGroup frameLayout = (ViewGroup) LayoutInflater.from(this).inflate(
				R.layout.more_instance, null);
		setContentView(frameLayout);

		pageContainerView = (PageContainerView) this
				.findViewById(R.id.page1);

		CAPContainerOption option = new CAPContainerOption();
		option.env = "dev";
		option.app_bootstrap = "Bootstrap";
		option.app_version = "3.6.0";
		option.storage = "SDCARD";
		option.app_name = "com.acme.china.mobilityApp";
		option.http_userAgentSuffix = "AcmeMobility";
		option.http_serverAddress = "http://app.acme.example/client/";
		option.storage_home = "AcmeApp_preprod";
		option.runtime = "on";

		// The preinstalled package is looked up at lib/libapps.so inside the app's private files
		// directory.
		File f = new File(new File(getFilesDir(), "lib"), "libapps.so");
		option.preInstallPackagePath = f.getAbsolutePath();
		pageContainerView.setOption(option);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CAPManager.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CAPManager.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		CAPManager.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// null after a back-exit, which has already torn the container down
		if (pageContainerView != null) {
			this.pageContainerView.destory();
		}
		CAPManager.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results go to the most recent global sandbox's page controller, which passes them to its
		// one-shot callback.
		GlobalSandbox globalSandbox = CAPManager.getLastGlobalSandbox();
		if(globalSandbox != null) {
			globalSandbox.pageContainer.onActivityResult(requestCode,
					resultCode, data);
		}
	}

	/**
	 * Permissions Callback
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CAPManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores the auto-repeat events sent while the key is held.
		if (keyCode == KeyEvent.KEYCODE_BACK &&
				event.getRepeatCount() == 0) {
			// After a back-exit the view is gone, so the press is consumed and only a garbage
			// collection is requested.
			if(pageContainerView == null) {
				System.gc();
				return true;
			}
			GlobalSandbox sandbox = pageContainerView.globalSandbox;
			// res stays 0 when there is no sandbox or controller, so the press is consumed just as
			// when a dialog is showing.
			int res = 0;
			if(sandbox != null && sandbox.pageContainer != null) {
				PageController pageController = sandbox.pageContainer;
				res = pageController.onKeyBack();
			}
			// 1 means the page stack did not consume the back press
			if (res == 1) {
				Date nowTime = new Date();
				// For example, a press at 10000 ms shows the toast and records that time. A press
				// at 12500 ms is 2500 ms later, which is not over 3000, so it tears the container
				// down.
				if (nowTime.getTime() - lastBackClickTime.getTime() > 3000) {
					lastBackClickTime = nowTime;
					Toast.makeText(this, CAPManager.getString("exit_toast"),
							Toast.LENGTH_SHORT).show();
				} else {
					// Nulling the field after detaching the view keeps onDestroy from destroying
					// the container twice, and sends later back presses down the null path.
					this.pageContainerView.destory();
					ViewGroup parentView = (ViewGroup) this.pageContainerView.getParent();
					if (parentView != null) {
						parentView.removeView(this.pageContainerView);
					}
					this.pageContainerView = null;
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
