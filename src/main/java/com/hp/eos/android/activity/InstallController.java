/*
 * Installs and starts the bundled mobile apps for a sandbox environment, and reports each stage of
 * that startup back to a host callback. The user first picks an environment in a dialog, which
 * loads its config and starts the sandbox. The sandbox then calls onInitialize to register the
 * scripting services, and install to relocate old data and decide whether the built-in apps must
 * be written again. Apps come either from a prepackaged file manager or from an apps zip whose
 * skins are chosen by the server. Install state is kept in the system database flag
 * "appsbuildin"+appVersion and in preference keys built from the two public key constants.
 */
package com.hp.eos.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.LUA_ContactsServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.service.LUA_DocumentPreviewServiceImpl;
import com.hp.eos.android.service.LUA_EmailServiceImpl;
import com.hp.eos.android.service.LUA_FileService;
import com.hp.eos.android.service.LUA_ImageServiceImpl;
import com.hp.eos.android.service.LUA_LocalNotificationService;
import com.hp.eos.android.service.LUA_LocaleService;
import com.hp.eos.android.service.LUA_LocationServiceImpl;
import com.hp.eos.android.service.LUA_MP3Service;
import com.hp.eos.android.service.LUA_PermissionService;
import com.hp.eos.android.service.LUA_PhotoServiceImpl;
import com.hp.eos.android.service.LUA_PresentationService;
import com.hp.eos.android.service.LUA_ZBarService;
import com.hp.eos.android.service.appmanagement.AppManagementServiceImpl;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.PerfHelper;
import com.hp.eos.android.utils.SysInfo;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the sandbox's runtime and initialize listener and as a progress monitor. It registers
 * itself with the sandbox in the constructor, so sandbox events reach it as soon as it is built.
 */
public class InstallController implements GlobalSandbox.RuntimeContextListener, GlobalSandbox.InitializeListener,
		ProgressMonitor {
	/**
	 * Size in bytes of the chunk used to copy each zip entry to its destination files.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	private Context mContext;
	private InstallControllCallBack controllCallBack;
	public GlobalSandbox globalSandbox;
	/**
	 * The environment chooser dialog; onSystemStop dismisses it if it is still showing.
	 */
	public Dialog dialog;

	/**
	 * When true, install forces the built-in apps to be reinstalled if no version path is stored
	 * for the current app version and environment; the constructor always sets it to true.
	 */
	public final boolean reInstallCacheModel;
	public static final String CURRENT_ROOT_PATH_KEY = "current_root_path_key";
	public static final String CURRENT_VERSION_ROOT_PATH_KEY = "current_version_root_path_key";
	public static final String TAG = "InstallController";

	public InstallController(Context context, GlobalSandbox globalSandbox,
			InstallControllCallBack installControllCallBack) {
		reInstallCacheModel = true;
		this.mContext = context;
		this.controllCallBack = installControllCallBack;
		this.globalSandbox = globalSandbox;
		globalSandbox.addListener(this);
	}

	/**
	 * Shows one button per entry of envs, each written as "key=label". For example "uat=Test
	 * Server" shows "Test Server" and loads the config for "uat". After loading, a second
	 * non-cancelable dialog asks whether to wipe that environment's storage home before
	 * globalSandbox.start runs. A failed config load goes to onInitializeException and no start
	 * happens.
	 */
	public void askForEnv(final Properties properties, final List<String> envs,
			final GlobalSandbox.GlobalRootPath rootPath,
			final PageController pageController, final InstallController bootstrapController) {

		dialog = new Dialog(mContext);
		dialog.setTitle(CAPManager.getString("boot_dialog_choise_title"));

		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setPadding(10, 10, 10, 10);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		for (final String env : envs) {
			Button btn = new Button(mContext);
			btn.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			btn.setText(StringUtils.substringAfter(env, "="));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final SystemConfig config;
					try {
						// The config becomes both the sandbox config and the process-wide default,
						// so later CAPManager lookups see the chosen environment.
						config = SystemConfig.load(StringUtils.substringBefore(env, "="), properties);
						globalSandbox.setConfig(config);
						CAPManager.DEFAULT_CONFIG = config;
					} catch (InitializeException ex) {
						onInitializeException(ex);
						return;
					}

					// Shared start action: "cancel" runs it directly, and "sure" runs it after the
					// delete, so start happens exactly once on either path.
					final DialogInterface.OnClickListener doStart = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							globalSandbox.start(pageController, bootstrapController);
						}
					};
					Dialog dialog = new AlertDialog.Builder(mContext)
							.setTitle(CAPManager.getString("boot_dialog_clean_title"))
							.setPositiveButton(CAPManager.getString("boot_dialog_clean_lable_sure"),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											File rootFile = rootPath.getRootFile();
											File envFile = new File(rootFile, config.getStorageHome());
											try {
												// A failed delete is ignored and start still
												// proceeds, keeping whatever old data remained.
												FileUtils.deleteDirectory(envFile);
											} catch (IOException e) {
											}

											doStart.onClick(dialog, which);
										}
									})
							.setNegativeButton(CAPManager.getString("boot_dialog_clean_lable_cancel"), doStart)
							.create();
					dialog.setCancelable(false);
					// The chooser is dismissed before the confirm dialog is shown, so only one
					// modal dialog is visible at a time.
					InstallController.this.dialog.dismiss();
					dialog.show();
				}
			});

			linearLayout.addView(btn);
		}

		dialog.setContentView(linearLayout);
		dialog.setCancelable(false);
		dialog.show();

	}

	/**
	 * Called by the sandbox during initialization. The host sets up the environment first, then
	 * the services are registered under the names the scripts use. Widgets, global services and
	 * resources follow in that order, so a host registration made later can replace a built-in one
	 * under the same name only if the registry allows that.
	 */
	@Override
	public void onInitialize() throws InitializeException {

		final GlobalSandbox globalSandbox = this.globalSandbox;

		ESRegistry registry = globalSandbox.getESRegistry();

		controllCallBack.initialEnvironment(globalSandbox);

		registry.registerService("documentpreview", LUA_DocumentPreviewServiceImpl.class, mContext);
		registry.registerService("location", LUA_LocationServiceImpl.class, mContext);
		registry.registerService("email", LUA_EmailServiceImpl.class, mContext);
		registry.registerService("contacts", LUA_ContactsServiceImpl.class, mContext);
		registry.registerService("photo", LUA_PhotoServiceImpl.class, mContext);
		registry.registerService("image", LUA_ImageServiceImpl.class, mContext);
		registry.registerService("file", LUA_FileService.class, mContext);
		registry.registerService("localnotification", LUA_LocalNotificationService.class, mContext);
		registry.registerService("screen", LUA_PresentationService.class, mContext);
		registry.registerService("beacon", LUA_BeaconService.class, mContext);
		registry.registerService("zbar", LUA_ZBarService.class, mContext);
		registry.registerService("mp3", LUA_MP3Service.class, mContext);

		// The weixin service is loaded by name through reflection, so it is registered only when
		// the host supplies an ID and the class is present at runtime. Otherwise the stack trace
		// is printed and startup continues without it.
		String weixinID = controllCallBack.getWeixinID();
		if (weixinID != null) {
			try {
				Class<?> weixinServiceClass = Class.forName("com.hp.eos.android.service.LUA_WeixinService");
				registry.registerService("weixin", (Class) weixinServiceClass, mContext, weixinID);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		registry.registerService("device", LUA_DeviceInfoService.class, mContext);
		registry.registerService("locale", LUA_LocaleService.class);
		registry.registerService("permission", LUA_PermissionService.class);
		registry.registerService("appmanagement", AppManagementServiceImpl.class, globalSandbox);

		controllCallBack.registerWidgets();

		controllCallBack.registerGlobalServices(globalSandbox);

		controllCallBack.installResources();
	}

	/**
	 * Decides between a full reinstall and a plain scan of the installed apps. It first moves the
	 * data folder from a previously used root, if the stored root for this environment differs
	 * from the current one. The reinstall check then relies on the "appsbuildin"+appVersion
	 * database flag together with the version path preference.
	 */
	public void install() throws InitializeException {
		SystemDatabase systemDatabase = globalSandbox.systemDatabase;
		SystemConfig config = globalSandbox.config;
		AssetManager assMan = mContext.getAssets();

		String rootPath = PerfHelper.getStringData(CURRENT_ROOT_PATH_KEY + config.getEnv());
		boolean appsbuildin = Boolean.valueOf(systemDatabase.loadString("appsbuildin"
				+ config.getAppVersion()));

		// Data migration applies only when a root was stored for this env and it is not the
		// current root. The folder name depends on storage prod mode (".data" versus "data"), and
		// both sides use the same choice.
		if (!StringUtils.isEmpty(rootPath) && !rootPath.equals(globalSandbox.getRoot().getAbsolutePath())) {
			String path = "/.data";
			File oldData = new File(rootPath, config.isStorageProdMode() ? path : "/data");
			if (oldData.exists()) {
				File newData = new File(globalSandbox.getRoot(), !config.isStorageProdMode() ? "/data" : path);
				// An existing data folder at the new root is deleted so that moveDirectory can
				// move the old one into its place, since it does not merge into an existing
				// target.
				if (newData.exists()) {
					try {
						FileUtils.deleteDirectory(newData);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					FileUtils.moveDirectory(oldData, newData);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (reInstallCacheModel) {
			String versionPath = PerfHelper.getStringData(CURRENT_VERSION_ROOT_PATH_KEY
					+ config.getAppVersion() + config.getEnv());
			// No stored version path for this app version and env means this version has not been
			// installed here yet, so the flag from the database is overridden.
			if (StringUtils.isEmpty(versionPath)) {
				appsbuildin = false;
				Log.d(TAG, "Reinstall buildin apps when app version changed.");
			}
		}
		EOSMap deviceInfo = createDeviceInfo(mContext, config, globalSandbox);

		if (!appsbuildin) {
			// The version path is written before installing, so the next launch with the same
			// version and env does not force another reinstall. Whether apps are rebuilt is then
			// left to the appsbuildin flag, which is saved only on success.
			PerfHelper.setInfo(CURRENT_VERSION_ROOT_PATH_KEY
					+ config.getAppVersion() + config.getEnv(), globalSandbox.getRootBase().getAbsolutePath());
			try {
				installBuiltInApps(globalSandbox, assMan, deviceInfo, this, this);
				Log.d(TAG, "Start to scan apps from the storage and installing");
				globalSandbox.scanApps();
			} catch (InitializeException e) {
				e.printStackTrace();
				onInitializeException(e);
			}
		} else {
			Log.d(TAG, "Start to scan apps from the storage.");
			globalSandbox.scanApps();
		}

	}

	/**
	 * Fills the sandbox's shared "$deviceInfo" map. calculateSkins later reads device.type, the
	 * resolution, os.* and framework.* from it. Numbers are stored as strings, so a 1080 pixel
	 * width becomes "1080".
	 */
	private static EOSMap createDeviceInfo(Context mContext, SystemConfig config, GlobalSandbox globalSandbox) {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		EOSMap deviceInfo = globalSandbox.getMap("$deviceInfo");
		deviceInfo.put_value("device.uuid", SysInfo.getDeviceUUID(mContext));
		deviceInfo.put_value("device.model", Build.MODEL);
		deviceInfo.put_value("device.type", "Mobile");
		deviceInfo.put_value("device.manufacturer", Build.MANUFACTURER);
		// The telephony network type is read only below API 30; from 30 on a fixed value is
		// reported instead.
		if(Build.VERSION.SDK_INT < 30) {
			deviceInfo.put_value("device.networkType", SysInfo.getNetName(tm.getNetworkType()));
		} else {
			deviceInfo.put_value("device.networkType",
				"NETWORK_TYPE_4G");
		}
		deviceInfo.put_value("device.resolutionWidth", dm.widthPixels + "");
		deviceInfo.put_value("device.resolutionHeight", dm.heightPixels
				+ "");

		deviceInfo.put_value("os.name", "ANDROID");
		deviceInfo.put_value("os.version", Build.VERSION.RELEASE);

		deviceInfo.put_value("framework.name", config.getAppName());
		deviceInfo.put_value("framework.version", config.getAppVersion());

		deviceInfo.put_value("name", Build.MODEL);
		deviceInfo.put_value("bundleidentifier", mContext.getPackageName());

		return deviceInfo;
	}

	/**
	 * Page setup is posted to the UI thread because the sandbox may report its start from another
	 * thread.
	 */
	@Override
	public void onSystemStart() {
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				controllCallBack.initLuaPages();
			}
		});

	}

	/**
	 * The callback is cleared after notifying the host, so no later event of this controller
	 * should reach the callback after the sandbox stops.
	 */
	@Override
	public void onSystemStop() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		controllCallBack.onSystemStop();
		controllCallBack = null;
	}

	/**
	 * Shows a non-cancelable error dialog on the UI thread. The setCancelable call on the builder
	 * also applies to the dialog made by builder.show(), so the user can only press OK, which
	 * hands control to dealInitializeException.
	 */
	@Override
	public void onInitializeException(InitializeException e) {
		final String message = e.getLocalizedMessage();
		CAPManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(false).create();
				builder.setTitle("Error");
				builder.setMessage(message);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						controllCallBack.dealInitializeException();
					}
				});
				builder.show();
			}
		});
	}


	/**
	 * Runs the before, do and after install hooks in that order on the given listener; install
	 * passes this controller as both the listener and the monitor.
	 */
	private void installBuiltInApps(GlobalSandbox globalSandbox, AssetManager assMan, EOSMap deviceInfo,
			GlobalSandbox.InitializeListener initializeListener, ProgressMonitor monitor) throws InitializeException {
		Log.d(TAG, "Start to install built in mobility apps.");

		initializeListener.beforeInstallBuiltInApps();

		initializeListener.doInstallBuiltInApps(globalSandbox, assMan, deviceInfo, monitor);

		initializeListener.afterInstallBuiltInApps();
	}

	@Override
	public void beforeInitialize() {

	}

	@Override
	public void beforeInstallBuiltInApps() {

	}

	/**
	 * Uses the prepackaged file manager when the sandbox has one, writing its apps over a freshly
	 * emptied apps directory. When the manager is absent, or writeApps throws an IOException,
	 * useApps stays false and the zip and server path is used instead.
	 */
	@Override
	public void doInstallBuiltInApps(GlobalSandbox globalSandbox, AssetManager mAssetManager,
			EOSMap deviceInfo, ProgressMonitor monitor) throws
			InitializeException {
		boolean useApps = false;
		try {
			PrepkgFileManager prepkgFileManager = globalSandbox.prepkgFileManager;
			if (prepkgFileManager != null) {
				// 将旧的应用目录移到 .tempApp 并重建空目录
				replaceOldApps(globalSandbox.getAppsRoot());
				CLog.d("doInstallBuiltInApps", "init with apps.so");
				prepkgFileManager.writeApps(globalSandbox.getAppsRoot());
				useApps = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (useApps) {
			// Saves the same success markers as the zip path: the installed flag for this app
			// version, and the current root for this env, which install compares against to
			// migrate data on a later launch.
			globalSandbox.getSystemDatabase().save("appsbuildin"
							+ globalSandbox.config.getAppVersion(),
					"true");
			// 保存当前运行的环境
			PerfHelper.setInfo(CURRENT_ROOT_PATH_KEY
					+ globalSandbox.config.getEnv(), globalSandbox.getRoot().getAbsolutePath());
		} else {
			CLog.d("doInstallBuiltInApps", "init with apps.zip");
			doInstallZipFile(globalSandbox, mAssetManager, deviceInfo, monitor);
		}
	}

	/**
	 * Requires an active network because skin selection is done by the server. This first pass
	 * reads only "apps.list" and the "*.manifest" entries as text into memory; the real files are
	 * copied later in a second pass, because a ZipInputStream can only be read forward.
	 */
	public void doInstallZipFile(GlobalSandbox globalSandbox, AssetManager assMan, EOSMap deviceInfo,
			ProgressMonitor monitor)
			throws InitializeException {
		ConnectivityManager conManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = conManager.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected()) {
			Log.e(TAG, "Unable to connect to the server side.");
			throw new InitializeException("Available data network not found.");
		}

		Map<String, String> entires = new HashMap<String, String>();
		ZipInputStream zipIn = null;
		try {
			zipIn = openAppsZip(assMan);
			ZipEntry entry;
			while (null != (entry = zipIn.getNextEntry())) {
				if (entry.getName().equals("apps.list")
						|| entry.getName().endsWith(".manifest")) {
					entires.put(entry.getName(), IOUtils.toString(zipIn));
				}
				zipIn.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
			throw new InitializeException(CAPManager.getString("boot_error_install_lua_fail"));
		} finally {
			IOUtils.closeQuietly(zipIn);
		}

		String mobilityApps = entires.get("apps.list");
		if (mobilityApps == null) {
			Log.e(TAG, "Unable to find the apps.list from the apps.zip");
			throw new InitializeException(CAPManager.getString("boot_error_install_lua_fail"));
		}
		String calculateApiUrl = getCalculateApiUrl(globalSandbox);
		doInstallBuiltInApps(calculateApiUrl, deviceInfo, assMan, mobilityApps, entires,
				globalSandbox.getAppsRoot(), monitor);
	}

	/**
	 * No separator is inserted, so the "$server" value must already end with a slash for the path
	 * to be well formed.
	 */
	public static String getCalculateApiUrl(GlobalSandbox globalSandbox) {
		return globalSandbox.get("$server").toString() + "mobilityappskins";
	}

	/**
	 * Copies the zip entries chosen by each app's skin manifest to their destinations under
	 * appsRoot. Each manifest line is "source<TAB>target". For example, with the server choosing
	 * crm→"pad", the line "img/bg.png\tbg_pad" in "crm/pad.manifest" copies zip entry "crm/bg_pad"
	 * to appsRoot/crm/img/bg.png.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public void doInstallBuiltInApps(String calculateUrl, EOSMap deviceInfo, AssetManager mAssetManager,
			String mobilityApps,
			Map<String, String> entries,
			File appsRoot, ProgressMonitor monitor)
			throws InitializeException {

		// A null result covers every server failure except the 403 cases that handleForbidden
		// turns into a specific exception.
		Map<String, String> useApps = calculateSkins(calculateUrl, deviceInfo, mobilityApps,
				globalSandbox);

		if (useApps == null) {
			Log.e(TAG, "Unable to get the best skins from the server side.");
			throw new InitializeException(CAPManager.getString("boot_error_connect_fail"));
		}

		ZipInputStream zipIn = null;
		Map<String, String[]> skins = new HashMap<String, String[]>();

		// MULTILINE lets ^ and $ match each manifest line. The target after the tab must be word
		// characters only, so lines with a dotted or slashed target are not matched.
		Pattern pattern = Pattern.compile("^(.+)\\t(\\w+)$", Pattern.MULTILINE);
		int numOfFiles = 0;
		Iterator<Map.Entry<String, String>> iterator = useApps.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			String filPrefix = next.getKey() + "/";
			// Manifests are removed from the map as they are used, so an app's default.manifest is
			// consumed at most once. If the chosen skin's manifest is missing, that app falls back
			// to default.manifest; when the chosen skin is itself "default", there is nothing to
			// fall back to and the app is skipped.
			String content = entries.remove(filPrefix + next.getValue() + ".manifest");
			if (StringUtils.isEmpty(content)) {
				if (next.getValue().equals("default")) {
					continue;
				}
				content = entries.remove(filPrefix + "default.manifest");
				if (StringUtils.isEmpty(content)) {
					continue;
				}
			}

			Matcher matcher = pattern.matcher(content);
			while (matcher.find()) {
				String target = filPrefix + matcher.group(2);
				String source = filPrefix + matcher.group(1);
				// One zip entry can feed several destinations. Its sources array grows by one for
				// each manifest line naming it, and numOfFiles counts lines, which is the total
				// the monitor is told to expect.
				String[] sources = skins.remove(target);

				if (sources == null) {
					skins.put(target, new String[] {
							source
					});
				} else {
					String[] newSources = new String[sources.length + 1];
					for (int i = 0; i < sources.length; i++) {
						newSources[i] = sources[i];
					}
					newSources[sources.length] = source;
					skins.put(target, newSources);
				}
				numOfFiles++;
			}
		}

		// The old apps directory is set aside only after the manifests have been parsed, so a
		// server failure above leaves the installed apps untouched.
		replaceOldApps(appsRoot);

		Log.d(TAG, "Installing the built in mobility apps: " + numOfFiles + " files.");

		try {
			zipIn = openAppsZip(mAssetManager);
			ZipEntry entry;
			boolean success = true;
			Set<String> parentDirs = new HashSet<String>();

			if (monitor != null) {
				monitor.init(numOfFiles);
			}

			while (null != (entry = zipIn.getNextEntry())) {
				// Removing the entry from skins means a duplicate entry name later in the zip is
				// not copied again.
				String[] sources = skins.remove(entry.getName());
				if (sources != null) {

					File appDirectory;
					int oslen = sources.length;
					OutputStream[] output = new OutputStream[oslen];
					for (int x = 0; x < sources.length; x++) {
						String item = sources[x];
						File file = new File(appsRoot, item);
						// A destination that resolves outside appsRoot, for example through "../",
						// is skipped. Its stream slot stays null, so the copy loop never writes to
						// it.
						if (!isInsideDirectory(appsRoot, file)) {
							Log.w(TAG, "Skip " + item + ", it is outside of the apps directory.");
							continue;
						}
						String dir = file.getParent();

						// parentDirs avoids repeating the exists and mkdirs check for files that
						// share a folder.
						if (!parentDirs.contains(dir)) {
							parentDirs.add(dir);
							appDirectory = file.getParentFile();
							if (!appDirectory.exists())
								appDirectory.mkdirs();
						}

						try {
							output[x] = new FileOutputStream(file);
						} catch (Exception e) {
							Log.w(TAG, "Unable to create " + item, e);
						}
					}

					int bytesRead;
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					// The entry is read once and each chunk goes to every open destination. A
					// failed write closes only that stream and clears success, so the install flag
					// is not saved and the next launch reinstalls.
					while (-1 != (bytesRead = zipIn.read(buffer))) {
						for (int i = 0; i < oslen; i++) {
							OutputStream out = output[i];
							if (out != null) {
								try {
									out.write(buffer, 0, bytesRead);
								} catch (Exception e) {
									IOUtils.closeQuietly(out);
									output[i] = null;
									success = false;
								}
							}
						}
					}

					for (int i = 0; i < oslen; i++) {
						IOUtils.closeQuietly(output[i]);
					}

					if (monitor != null) {
						monitor.perform(sources.length);
					}
				}
				zipIn.closeEntry();
			}

			// Failures to create a file or to stay inside appsRoot do not clear success; only
			// write errors do.
			if (success) {
				globalSandbox.getSystemDatabase().save("appsbuildin"
								+ globalSandbox.config.getAppVersion(),
						"true");
				// 保存当前运行的环境
				PerfHelper.setInfo(CURRENT_ROOT_PATH_KEY
						+ globalSandbox.config.getEnv(), globalSandbox.getRoot().getAbsolutePath());
			}

			if (monitor != null) {
				monitor.done();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to get apps.list and manifest files from the apps.zip", e);
			if (monitor != null)
				monitor.cancel();
			throw new InitializeException(CAPManager.getString("boot_error_install_lua_fail"));
		} finally {
			IOUtils.closeQuietly(zipIn);
		}
	}

	/**
	 * Canonical paths resolve ".." and links before comparing. The trailing separator keeps a
	 * sibling such as "/x/apps2" from matching a base of "/x/apps".
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Posts the device profile and the apps.list text to the server and expects a flat JSON object
	 * mapping each app to a skin name. Every other outcome returns null, except a 403, where
	 * handleForbidden may throw instead.
	 */
	public static Map<String, String> calculateSkins(String calculateUrl, EOSMap deviceInfo,
			String mobilityApps, GlobalSandbox globalSandbox) throws InitializeException {

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("dev.type", deviceInfo.get("device.type").toString());
		data.put("dev.resWidth", deviceInfo.get("device.resolutionWidth").toString());
		data.put("dev.resHeight", deviceInfo.get("device.resolutionHeight").toString());
		data.put("os.name", deviceInfo.get("os.name").toString());
		data.put("os.version", deviceInfo.get("os.version").toString());
		data.put("app.name", deviceInfo.get("framework.name").toString());
		data.put("app.version", deviceInfo.get("framework.version").toString());
		data.put("app.seed", "0");
		data.put("mobilityApps", mobilityApps);

		Response response = globalSandbox.httpService.post(calculateUrl, data);
		if (response == null) {
			Log.d(TAG, "Unable to get the response from server.");
			return null;
		}

		int status = response.code();
		if (status != 200) {

			Log.d(TAG, "Get invalid status code " + status + " " + response.message());

			if (status == 403) {
				handleForbidden(response);
			}

			return null;
		}

		ResponseBody rentity = response.body();
		if (rentity == null) {
			Log.d(TAG, "Unable to get the response entry.");
			return null;
		}

		String json;
		try {
			json = rentity.string();
		} catch (Exception e) {
			Log.w(TAG, "Unable to get the response body as text.", e);
			return null;
		}

		if (StringUtils.isEmpty(json)) {
			Log.w(TAG, "The server side returns the empty string as the response body.");
			return null;
		}

		try {
			JSONObject jobject = new JSONObject(json);
			Map<String, String> skins = new HashMap<String, String>();
			Iterator<String> keys = jobject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString turns any non-string value into text; a JSON null still throws a
				// JSONException, which makes the whole result null.
				skins.put(key, jobject.getString(key));
			}

			return skins;

		} catch (JSONException e) {
			Log.w(TAG, "Unable to parse the response body to JSON object.", e);
		}

		return null;
	}

	/**
	 * Turns the server's refusal code into a localized InitializeException. It returns normally
	 * only when the body is missing or unreadable; any parsed or unparseable body ends in a throw.
	 * For example, code "1-2" with an updateUrl gives the update message with that URL inserted,
	 * and without one gives the invalid-app message.
	 */
	private static void handleForbidden(Response response) throws InitializeException {
		ResponseBody rentity = response.body();
		if (rentity == null) {
			Log.d(TAG, "Unable to get the response entry.");
			return;
		}

		String json;
		try {
			json = rentity.string();
		} catch (Exception e) {
			Log.w(TAG, "Unable to get the response body as text.", e);
			return;
		}

		try {
			JSONObject jobject = new JSONObject(json);
			String code = jobject.optString("code");
			if (!StringUtils.isEmpty(code)) {

				if (code.equals("1-1")) {
					throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow_app"));
				}
				else if (code.equals("1-2")) {
					String updateUrl = jobject.optString("updateUrl");
					if (StringUtils.isEmpty(updateUrl)) {
						throw new InitializeException(CAPManager.getString("boot_error_refusal_invalid_app"));
					}
					else {
						throw new InitializeException(CAPManager.getString("boot_error_invalid_updateapp",
								new String[] { updateUrl }));
					}
				}
				else if (code.equals("2-1")) {
					throw new InitializeException(CAPManager.getString("boot_error_refusal_phone_disabled"));
				}
				else if (code.equals("2-2")) {
					throw new InitializeException(CAPManager.getString("boot_error_refusal_phone_session_timeout"));
				}
				else if (code.equals("3-1")
						|| code.equals("3-2")
						|| code.equals("3-3")) {
					throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow_user"));
				}
				else {
					throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow"));
				}
			}

			// A JSON body with no code field gets the generic refusal message.
			throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow"));
		}
		catch (JSONException e) {
			Log.w(TAG, "Unable to parse the response body to JSON object.", e);
		}

		throw new InitializeException(CAPManager.getString("boot_error_refusal_unknow"));
	}

	/**
	 * Renames the apps directory to ".tempApp" beside it and recreates an empty one, so the
	 * install writes into a clean tree. Nothing happens when appsDir does not exist yet.
	 */
	public void replaceOldApps(File appsDir) {
		// 将旧的应用目录移到 .tempApp 并重建空目录
		File etfile = appsDir.getParentFile();
		File temFile = new File(etfile ,"/.tempApp");
		if (appsDir.exists()) {
			appsDir.renameTo(temFile);
			if (!appsDir.exists()) {
				appsDir.mkdirs();
			}
		}
	}
	
	/**
	 * Source order: a file at the config's preinstall package path, then the asset
	 * "apps_<env>.zip", then the asset "apps.zip". If the last asset is also missing, its
	 * IOException reaches the caller, and the install paths turn it into an InitializeException.
	 */
	public ZipInputStream openAppsZip(AssetManager mAssetManager) throws IOException {
		InputStream inputStream = null;
		ZipInputStream zipIn = null;
		
		File path = new File(globalSandbox.config.getPreInstallPackagePath());
		if (path.exists()) {
			inputStream = new FileInputStream(path);
		}
		if (inputStream == null) {
			try {
				String preInName = "apps_" + globalSandbox.config.getEnv() + ".zip";
				inputStream = mAssetManager.open(preInName, AssetManager.ACCESS_STREAMING);
			} catch (Exception e) {
				IOUtils.closeQuietly(inputStream);
				inputStream = mAssetManager.open("apps.zip", AssetManager.ACCESS_STREAMING);
			}
		}
		zipIn = new ZipInputStream(inputStream);
		return zipIn;
	}

	@Override
	public void afterInstallBuiltInApps() {

	}

	@Override
	public void init(long restore) {

	}

	@Override
	public void init(long total, long restore) {

	}

	/**
	 * This controller is also passed as the monitor, so progress reports made to it have no
	 * visible effect; perform always returns 0.
	 */
	@Override
	public long perform(long progress) {
		return 0;
	}

	@Override
	public void done() {
	}

	@Override
	public void cancel() {
	}

}
