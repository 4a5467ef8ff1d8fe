/*
 * Carries out device requests for the app: dialing, SMS and email intents, network and storage
 * queries, window size math, and status and navigation bar control on the activity that CAPManager
 * reports as current. Status bar state lives in one static StatusBarModel. Each setter writes its
 * field there before changing window flags, and the getters and getAppWindowSize read it back, so
 * the model holds the last request rather than the actual window state. A registered
 * OnStatusBarChangeListener is told of transparency and visibility changes. The storage helpers
 * chain: getDiskInfos takes paths from getExtSDCardPaths and turns each writable one into a map
 * through getFileInfo.
 */
package com.hp.eos.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.StatusBarUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class DeviceServiceImpl implements DeviceService {

	/**
	 * Supplies the page container size and the action bar check that getAppWindowSize uses.
	 */
	private GlobalSandbox globalSandbox;

	public static StatusBarModel mCurrentStatusbarModel = new StatusBarModel();//状态栏样式
	public DeviceServiceImpl(GlobalSandbox globalSandbox) {
		this.globalSandbox = globalSandbox;
		// Replaces the shared static model, so status bar state set through any earlier instance
		// is lost once a new instance is built.
		mCurrentStatusbarModel = new StatusBarModel();
	
	}
	
	@Override
	public void phonecall(String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in, and the user still has to place
		// the call; the number is appended to "tel:" as given.
		Intent intent = new Intent(Intent.ACTION_DIAL,
				Uri.parse("tel:" + phoneNumber));
		CAPManager.startActivity(intent);
	}

	@Override
	public void phonesms(Object details) {
		// Accepts either a Map or a JSON string with the same keys; any other type is ignored.
		if(details instanceof Map) {
			Map message = (Map) details;
			String body = (String) message.get("message");
			// numbers may be any object, and its toString() text becomes the smsto: target.
			Object number = message.get("numbers");
			
			// Without both a body and a recipient, no intent is sent.
			if(body==null||number==null) return;
			
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:"+number.toString()));
			intent.putExtra("sms_body", body);
			CAPManager.startActivity(intent);
			
		} else if(details instanceof String) {
			// After the JSON is parsed into a map, this follows the same flow as the Map branch.
			Map parseMessage = JSONUtil.toHashMap((String) details);
			String parseBody = (String) parseMessage.get("message");
			Object parseNumber = parseMessage.get("numbers");
			
			if(parseBody==null||parseNumber==null) return;
			
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("smsto:"+parseNumber.toString()));
			intent.putExtra("sms_body", parseBody);
			CAPManager.startActivity(intent);
		}
		
	}

	@Override
	public boolean isWLAN() {
		ConnectivityManager connectivityManager = (ConnectivityManager) CAPManager
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns false when the device reports no Wi-Fi network info, and also when Wi-Fi exists
		// but is not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	public ESize getAppWindowSize() {

		Resources resources = CAPManager.getContext().getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Width and height in inches are pixels divided by dots per inch, squared for the
		// diagonal; for example 1080/400 = 2.7 and 1920/400 = 4.8 give sqrt(7.29 + 23.04) ≈ 5.5
		// inches.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		// 屏幕尺寸
		double screenInches = Math.sqrt(x + y);
		ESize containerSize = this.globalSandbox.pageContainer
				.getPageContainerSize().getSize();
		boolean isTabletMode = false;
		int orientation = resources.getConfiguration().orientation;
		// Tablet mode needs both a diagonal over six inches and landscape orientation, so a 10
		// inch device held in portrait still takes the phone path.
		if (screenInches > 6.0
				&& orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isTabletMode = true;
		}
		if (isTabletMode) {
			// In tablet mode the container size is returned as it is, with no status bar
			// deduction.
			return containerSize;
		} else {
			
			int statusBarHeight = 0;
			// The status bar takes no room when the shared model says it is hidden or transparent,
			// or when the sandbox has no action bar; otherwise its height is subtracted, so an
			// 1800 px container with a 72 px bar yields 1728.
			if(mCurrentStatusbarModel.isHidden||mCurrentStatusbarModel.isTransparent||(!globalSandbox.hasActionBar())) {
				statusBarHeight = 0;
			} else {
				statusBarHeight = getstatusBarHeight();
			}
			
			return new ESize(containerSize.width, containerSize.height-statusBarHeight);
		}
	}

	/**
	 * Does the same computation as getAppWindowSize(), but the hidden and transparent flags come
	 * from the arguments instead of the shared model, which is left untouched.
	 */
	@Override
	public ESize getAppWindowSize(boolean mStatusBarIsHidden,boolean mStatusBarIsTransparent) {

		Resources resources = CAPManager.getContext().getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		// 屏幕尺寸
		double screenInches = Math.sqrt(x + y);
		ESize containerSize = this.globalSandbox.pageContainer
				.getPageContainerSize().getSize();
		boolean isTabletMode = false;
		int orientation = resources.getConfiguration().orientation;
		if (screenInches > 6.0
				&& orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isTabletMode = true;
		}
		if (isTabletMode) {
			return containerSize;
		} else {
			int statusBarHeight = 0;
			if(mStatusBarIsHidden||mStatusBarIsTransparent||!globalSandbox.hasActionBar()) {
				statusBarHeight = 0;
			} else {
				statusBarHeight = getstatusBarHeight();
			}
			return new ESize(containerSize.width, containerSize.height-statusBarHeight);
		}
	}
	
	
	/**
	 * Reads the platform status_bar_height dimension in pixels and, when CAPManager has a height
	 * adapter, scales it; for example 72 px with an adapter value of 0.5 gives 36, and the product
	 * is truncated to an int.
	 */
	public static int getstatusBarHeight() {
		int statusBarHeight = 0;
		try{
			Resources resources = CAPManager.getResources();
			int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
			statusBarHeight = resources.getDimensionPixelSize(resourceId);
			if(CAPManager.statusBarHeightAdapter!=null) {
				statusBarHeight = (int) (statusBarHeight*CAPManager.statusBarHeightAdapter.getAdapterValue());
			}
		}catch(Exception e) {
			// ignored
		}
		// Any failure in the lookup or the scaling leaves the result at 0.
		return statusBarHeight;
	}
	
	/**
	 * Returns true only when the device reports neither a permanent menu key nor a back key;
	 * either hardware key is taken to mean there is no on-screen navigation bar.
	 */
	public static boolean checkDeviceHasNavigationBar(Context context) {
		//通过判断设备是否有返回键、菜单键(不是虚拟键,是手机屏幕外的按键)来确定是否有navigation bar  
        boolean hasMenuKey = ViewConfiguration.get(context)  
                .hasPermanentMenuKey();  
        boolean hasBackKey = KeyCharacterMap  
                .deviceHasKey(KeyEvent.KEYCODE_BACK);  
        if(!hasMenuKey && !hasBackKey) {  
        	return true;
        }
        return false;
	}
	
	
	@Override
	public ESize getPhoneWindowSize() {

		Resources resources = CAPManager.getContext().getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		
		// Gives the full display size in pixels, with no status bar or container adjustment.
		return new ESize(displayMetrics.widthPixels,displayMetrics.heightPixels);
	}

	@Override
	public ESize getTabSize() {
		// Tab height is one ninth of the app window height by integer division, so 1728 gives 192;
		// the width is kept.
		ESize s = getAppWindowSize();
		s.height /= 9;
	
		return s;
	}

	@Override
	public ESize getViewSize() {
		ESize s = getAppWindowSize();
		// Calls getAppWindowSize twice, once here and once inside getTabSize, then subtracts the
		// tab height, for example 1728 - 192 = 1536.
		s.height -= getTabSize().height;
		return s;
	}

	@Override
	public void sendEmail(Object details) {
		
		// Only a Map is handled; any other argument sends nothing.
		if(details instanceof Map) {
			Map message = (Map) details;
			String address = (String) message.get("address");
			String subject = (String) message.get("subject");
			String content = (String) message.get("content");
			String cc = (String) message.get("cc");
			String bcc = (String) message.get("bcc");
			
			// Address, subject, content, cc and bcc are each optional, and only non-null values
			// are put on the intent; address, cc and bcc each go in as a one-element array.
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.setType("plain/text");
			
			if(address!=null) {
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
			}
			// The subject is given a fixed prefix before it is put on the intent.
			if(subject!=null) {
				// 设置邮件默认标题
				email.putExtra(Intent.EXTRA_SUBJECT, "关于" + subject);
			}
			if(content!=null) {
				// 设置邮件默认内容
				email.putExtra(Intent.EXTRA_TEXT, content);
			}
			if(cc!=null) {
				email.putExtra(Intent.EXTRA_CC, new String[] { cc });
			}
			if(bcc!=null) {
				email.putExtra(Intent.EXTRA_BCC, new String[] { bcc });
			}
			// 调用系统的邮件系统
			CAPManager.startActivity(Intent
					.createChooser(email, ""));
			
		}

	}

	/**
	 * 获取所有的外部存储磁盘信息
	 * @return
	 */
	public static List getDiskInfos() {
		// Keeps only paths that are writable directories at the time of the call, in the order
		// getExtSDCardPaths gives, so the app's own external files directory comes first when it
		// is usable.
		List diskInfos = new ArrayList();
		ArrayList<String> storagePaths = getExtSDCardPaths();
		
		for(String path : storagePaths) {
			File file = new File(path);
			if(file.isDirectory()&&file.canWrite()) {
				diskInfos.add(getFileInfo(file));
			}
		}
		return diskInfos;
	}
	
	/**
	 * Builds a map for one mount point: freeSpace and totalSpace in bytes, and deviceName as the
	 * absolute path.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	public static Map getFileInfo(File file) {
		Map info = new HashMap();
		//获取SDCard的存储状态信息对象
		StatFs stat = new StatFs(file.getPath()); 
		
		//获取可用块数、总块数和块大小
		long availCount;
		long blocCount;
		long size;
		// API 18 added the long-returning StatFs getters; older levels use the int ones, which are
		// widened here.
		if (Build.VERSION.SDK_INT >= 18) { 
			availCount = stat.getAvailableBlocksLong();
			blocCount = stat.getBlockCountLong();
			size = stat.getBlockSizeLong();
		} else {
			availCount = stat.getAvailableBlocks();
			blocCount =  stat.getBlockCount();
			size = stat.getBlockSize();
		}
		
		//表示磁盘总容量    
		long totalSpace = blocCount*size;
		//表示磁盘剩余空间
		long freeSpace = availCount * size;
		
        long mMiFree = freeSpace / 1024 / 1024;
        Long.toString(mMiFree);
        long mMiTotal = totalSpace / 1024 / 1024;
        Long.toString(mMiTotal);
        
        // Each size is a block count times the block size, so 1000 available blocks of 4096 bytes
        // give a freeSpace of 4,096,000.
        info.put("freeSpace", freeSpace);
        info.put("totalSpace", totalSpace);
        info.put("deviceName", file.getAbsolutePath());
        info.put("format", "");
        
        return info;
	}
	
	
	
	/**
	 * Collects candidate external storage roots. The app's external files directory comes first,
	 * when storage is mounted and the directory is writable; mount points parsed from the output
	 * of the mount command follow.
	 */
	public static ArrayList<String> getExtSDCardPaths() {
		ArrayList<String> ret = new ArrayList<String>();
		
        String state = Environment.getExternalStorageState();
        File appFilePath = CAPManager.getContext().getExternalFilesDir("");
        if (appFilePath != null && state.equals(Environment.MEDIA_MOUNTED)
				&& appFilePath.exists() && appFilePath.isDirectory()
				&& appFilePath.canWrite()) {
			ret.add(appFilePath.getAbsolutePath());
		}

		try {

			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec("mount");
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			String line;
			
			BufferedReader br = new BufferedReader(isr);
			while ((line = br.readLine()) != null) {
				
				// A line is considered only if it mentions fat, fuse or storage and contains none
				// of the excluded words; every check is a plain substring match on the whole line.
				if (line.contains("fat") || line.contains("fuse") ||line.contains("storage") )
				{
					if (line.contains("secure"))
						continue;
					if (line.contains("asec"))
						continue;
					if (line.contains("firmware"))
						continue;
					if (line.contains("shell"))
						continue;
					if (line.contains("obb"))
						continue;
					if (line.contains("legacy"))
						continue;
					if (line.contains("data"))
						continue;

					// The second space-separated field is taken as the mount point, so "/dev/fuse
					// /storage/sdcard1 fuse rw" yields /storage/sdcard1.
					String columns[] = line.split(" ");
					if (columns != null && 1 < columns.length) {
						String str = columns[1];
						// The mount point must contain a slash and must not contain either casing
						// of "data" tested here.
						if(str.contains("/")&&!str.contains("data")&&!str.contains("Data")
								){
							File file = new File(str);
							if(file.exists()&&file.isDirectory()&&file.canWrite()) {
								if(appFilePath==null) {
									ret.add(str);
								} else if( !appFilePath.getAbsolutePath().startsWith(str)) {
									ret.add(str);
								}
							}
						}
					}
				}

			}
		} catch (IOException e) {
			// On an IOException while reading the command output, the paths found so far are still
			// returned.
			Log.e("DiskInfo", e.getMessage());
		}

		return ret;
	}

	/**
	 * 设置状态栏背景是否透明
	 */
	@Override
	public void setStatusBarBackgroundTransparent(boolean transparent) {
		
		// The model is updated before any window work, so getStatusBarBackgroundTransparent
		// reports the request whatever the API level.
		mCurrentStatusbarModel.isTransparent = transparent;
		
		Window window = CAPManager.getCurrentActivity().getWindow();
		if (transparent) {
			// Each API level uses its own mechanism: from Lollipop the app draws the bar with a
			// transparent color, on KitKat the translucent flag is set, and below that the window
			// is laid out in screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(Color.TRANSPARENT);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			}
		} else {
			// Turning transparency off clears only the flag that matches this API level; on
			// Lollipop the bar color is not restored here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			}
		}
		
		// Listeners receive the shared model object itself.
		if(statusBarChangeListener!=null) {
			
			statusBarChangeListener.onChange(mCurrentStatusbarModel);
		}
	}

	/**
	 * Set by setStatusBarModel or setStatusBarModelListener; while it is null, changes are applied
	 * without notice.
	 */
	public DeviceService.OnStatusBarChangeListener statusBarChangeListener;
	
	@Override
	public void setStatusBarBackgroundColor(int color) {
		mCurrentStatusbarModel.backgroundColor= color;
		// Window flags change only from Lollipop on, and below that only the model is updated.
		// Pure white clears the system bar drawing flag instead of painting white, while any other
		// color goes to both the status bar and the navigation bar. Unlike the transparency and
		// visibility setters, this one notifies no listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = CAPManager.getCurrentActivity().getWindow();
			if (color == Color.WHITE) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			} else {
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(color);
				window.setNavigationBarColor(color);
			}
		} 
		
	}

	@Override
	public void setStatusBarStyle(String mineType) {
		// The style is stored before matching, so getStatusBarStyle returns any value, even one
		// not recognized below.
		mCurrentStatusbarModel.style = mineType;
		
		// "style.default" selects dark mode and "style.lightcontent" light mode. Any other value
		// falls back to light mode, unless CAPManager reports padding top model support, in which
		// case the bar is left unchanged.
		if ("style.default".equals(mineType)) {
			StatusBarUtil.StatusBarDarkMode(CAPManager.getCurrentActivity());
		} else if ("style.lightcontent".equals(mineType)) {
			StatusBarUtil.StatusBarLightMode(CAPManager.getCurrentActivity());
		} else {
			if(!CAPManager.isSupportPaddingTopModel) {
				StatusBarUtil.StatusBarLightMode(CAPManager.getCurrentActivity());
			}
		}
		
	}

	@Override
	public String getStatusBarStyle() {
		return mCurrentStatusbarModel.style;
	}

	@Override
	public void setStatusBarModel(StatusBarModel statusBarModel,OnStatusBarChangeListener listener) {
		
		// The listener is replaced even when the model matches and nothing else happens.
		statusBarChangeListener = listener;
		
		// Equality comes from StatusBarModel.equals; when it holds, no window calls are made.
		if(mCurrentStatusbarModel.equals(statusBarModel)) return;
		
		
		// isHiddenNav is not copied, so navigation bar state is left to setNavigationBarHidden.
		mCurrentStatusbarModel.isHidden = statusBarModel.isHidden;
		mCurrentStatusbarModel.style = statusBarModel.style;
		mCurrentStatusbarModel.backgroundColor= statusBarModel.backgroundColor;
		mCurrentStatusbarModel.isTransparent = statusBarModel.isTransparent;
		
		// Color is applied before transparency, so on Lollipop and above a transparent model ends
		// with a transparent bar color whatever color was given. The listener fires twice, once
		// from the transparency step and once from the hidden step.
		this.setStatusBarBackgroundColor(statusBarModel.backgroundColor);
		this.setStatusBarBackgroundTransparent(statusBarModel.isTransparent);
		this.setStatusBarStyle(statusBarModel.style);
		this.setStatusbarHidden(statusBarModel.isHidden);
	
	}

	@Override
	public void resumeStatusBarModel() {
		// Reapplies every stored field, including the navigation bar flag, to the window of
		// whichever activity is current now, in the same order as setStatusBarModel.
		this.setStatusBarBackgroundColor(mCurrentStatusbarModel.backgroundColor);
		this.setStatusBarBackgroundTransparent(mCurrentStatusbarModel.isTransparent);
		this.setStatusBarStyle(mCurrentStatusbarModel.style);
		this.setStatusbarHidden(mCurrentStatusbarModel.isHidden);
		
		this.setNavigationBarHidden(mCurrentStatusbarModel.isHiddenNav);
	
	}
	
	
	@Override
	public void setStatusBarModelListener(OnStatusBarChangeListener listener) {
		this.statusBarChangeListener = listener;
		
	}

	@Override
	public void setStatusbarHidden(boolean hidden) {
		
		mCurrentStatusbarModel.isHidden= hidden;
		
		Window window = CAPManager.getCurrentActivity().getWindow();
		
		// Hiding ORs the fullscreen flag into the current system UI flags and keeps any others.
		if(mCurrentStatusbarModel.isHidden) {
		    window.getDecorView().setSystemUiVisibility(
		    		window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN);
		}else{
			int oldUiOptions = window.getDecorView().getSystemUiVisibility();
	        int newUiOptions = oldUiOptions;

	        // XOR toggles the fullscreen bit, and the result differs from old-with-fullscreen only
	        // when the bit was set before, so the window is written only to clear a set flag. For
	        // example, old = FULLSCREEN|X gives X, which differs, so X is written; old = X gives
	        // X|FULLSCREEN, which matches, so nothing is written.
	        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

	        if( newUiOptions != (oldUiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN) ) {
	        	window.getDecorView().setSystemUiVisibility( newUiOptions );
	        }
		}
		if(statusBarChangeListener!=null) {
			statusBarChangeListener.onChange(mCurrentStatusbarModel);
		}
	}
	
	/**
	 * 隐藏导航栏
	 * @param hidden
	 */
	
	@Override
	public void setNavigationBarHidden(boolean hidden) {
		
		// The hidden state is recorded in CAPManager, which getNavigationBarHidden reads, and in
		// the shared model, which resumeStatusBarModel reads.
		CAPManager.setIsHiddenNav(hidden);
		mCurrentStatusbarModel.isHiddenNav = hidden;
	    if(hidden) {
	    	hideNav();
	    } else {
	    	
	    	// Showing takes effect only after hideNav has set isNeedClean. The flag is reset
	    	// before the window work, so a second show call does nothing.
	    	if(!isNeedClean) return;
	    	isNeedClean = false;
	    	Window window = CAPManager.getCurrentActivity().getWindow();
	    	
	    
	    	// From ICS up to KitKat, only the hide navigation bit is cleared, using the same XOR
	    	// test as setStatusbarHidden; below ICS nothing changes.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	    int oldUiOptions = window.getDecorView().getSystemUiVisibility();
		        int newUiOptions = oldUiOptions;
			    newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		    	if( newUiOptions != (oldUiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) ) {
				    window.getDecorView().setSystemUiVisibility( newUiOptions );
		    	}
	    	} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    
	    		int oldUiOptions = window.getDecorView().getSystemUiVisibility();
		        int newUiOptions = oldUiOptions;
	    		// On KitKat and later the immersive bit is forced on while the hide navigation bit
	    		// is toggled. The write happens only when hide navigation was set, and immersive
	    		// stays on.
	    		newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	    		newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		    	if( newUiOptions != (oldUiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION| View.SYSTEM_UI_FLAG_IMMERSIVE) ) {
				    window.getDecorView().setSystemUiVisibility(newUiOptions );
		    	}
		    	
	    	}
	    }
	}
	/**
	 * True from a hideNav call until the next show request; while it is true, repeated hideNav
	 * calls return at once.
	 */
	boolean isNeedClean = false;
	@Override
	public boolean getNavigationBarHidden() {
		// Reads CAPManager rather than the shared model; setNavigationBarHidden writes both.
		return CAPManager.isIsHiddenNav();
	}
	
	public void hideNav() {
	
		if(isNeedClean) return;
		isNeedClean = true;
		
		Window window = CAPManager.getCurrentActivity().getWindow();
	    	// Flags are ORed into the current ones: hide navigation alone from ICS up to KitKat,
	    	// plus immersive on KitKat and later. Below ICS only isNeedClean changes.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    		window.getDecorView().setSystemUiVisibility(
	    				window.getDecorView().getSystemUiVisibility() |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	    	} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    		window.getDecorView().setSystemUiVisibility(
	    				window.getDecorView().getSystemUiVisibility() |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |View.SYSTEM_UI_FLAG_IMMERSIVE);
	    	}
	}

	public boolean hasNavigationbar;
	@Override
	public boolean getStatusbarHidden() {
		// Returns the last requested value from the shared model, not a reading of the window.
		return mCurrentStatusbarModel.isHidden;
	}

	@Override
	public boolean getStatusBarBackgroundTransparent() {
		return mCurrentStatusbarModel.isTransparent;
	}
	
	
}
