/*
 * Hosts the framework's page stack in one FragmentActivity whose content is a single RootLayout.
 * onCreate runs initFrameWork, which sets the Lua proxy and DNS servers, creates the
 * GlobalSandbox, PageControllerImpl and InstallController, loads app.properties into a
 * SystemConfig and, when one is produced, starts the sandbox with the controllers. The activity
 * passes itself to the sandbox and install controller as root-path provider, install callback and
 * size manager, and initLuaPages pushes the bootstrap Action onto the page controller. Lifecycle,
 * back-key, permission and activity-result events are passed on to CAPManager, CapLifeManager or
 * the page controller.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPContainerOption;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.CapLifeManager;
import com.hp.eos.android.conf.Storage;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.event.notification.HandleOpenURLEvent;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.PerfHelper;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.android.view.RootLayout;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class PageContainerActivity extends FragmentActivity implements GlobalSandbox.GlobalRootPath,InstallControllCallBack,SizeManager{
    

    

    /**
     * View id given to the root layout in onCreate and again through getID in initLuaPages; the
     * page controller receives root.getId() as its fragment container id.
     */
    public final static int ROOT_ID = 19099990;
    public final static String USERID_KEY = "userid_key";
    
    /**
     * Log tag; it is the runtime simple class name, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();
    PageController pageContainer;
    public FragmentManager fragmentManger;

    public GlobalSandbox globalSandbox;

    public RootLayout root;
     
    BroadcastReceiver batteryLevelReceiver;
    
    InstallController bootstrapController;
    /**
     * Orientation value read from the resources configuration when initFrameWork runs; it is not
     * refreshed here on later configuration changes.
     */
    public int currentState;
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView, which is why it comes
        // first.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        
        // On recreation from saved state CAPManager may have no context yet, so it is initialised
        // here before super.onCreate restores state; an InitializeException is only printed.
        if(savedInstanceState != null){
	        if(CAPManager.getContext() == null){
	        	try {
					CAPManager.initCAP(getApplicationContext());
				} catch (InitializeException e) {
					e.printStackTrace();
				}
	        }
        }
        super.onCreate(savedInstanceState);
        root =  new RootLayout(this);
        root.setId(ROOT_ID);
        setContentView(root);
        // initFrameWork needs root to exist, because it sets its background and hands its id to
        // the page controller.
        initFrameWork();
        
        // Until this assignment navBarHeight is 0, so any getSize call made during initFrameWork
        // compares against zero.
        navBarHeight = getNavigationBarHeight(this);
    }
    
    @Override
    public int getPageId() {
        return root.getId();
    }
    
    //转化ip
    public static String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }
   
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		parseIntent(intent);
	}
    /**
     * Only an intent that carries data with a non-empty scheme is handled; the full URI string is
     * stored in the sandbox under HandleOpenURL and also sent as a HandleOpenURLEvent.
     */
    public void parseIntent(Intent intent){
        if(intent == null) return;
        if(intent.getData()==null) return;
        if(StringUtils.isEmpty(intent.getScheme())){
        	return;
        }
        Uri data = intent.getData(); 
        
        HandleOpenURLEvent event = new HandleOpenURLEvent(data.toString());

        // The sandbox is null before initFrameWork, and in that case only the event is sent.
        if(globalSandbox!=null){
        	globalSandbox.put("HandleOpenURL", data.toString());
        }
        CAPManager.sendEvent(event);
    }
    public void initFrameWork(){
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // With no http.proxyPort system property the port passed is 0.
        LuaState.setProxy(proxyHost, proxyPort == null ? 0 : Integer.parseInt(proxyPort));
        try{
            List<String> dnsAdress = new ArrayList<String>();
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);  
            if(wifiManager != null)
            {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();  
                if( !("0.0.0.0").equals(intToIp(dhcpInfo.dns1)) ){
                    dnsAdress.add(intToIp(dhcpInfo.dns1));
                    dnsAdress.add(intToIp(dhcpInfo.dns2));
                }
            }
            dnsAdress.add("114.114.114.114");
            dnsAdress.add("8.8.8.8");
            if(dnsAdress.size() > 0)
                LuaState.setDNSServers(StringUtils.join(dnsAdress, ","));
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        SystemConfig config = null;
        currentState = this.getResources().getConfiguration().orientation;
        this.setBackground(root);
        
        beginInitEnv();
        CAPManager.setCurrentActivity(this);

        // The sandbox receives this activity twice, as context and as the callback argument of its
        // constructor.
        globalSandbox = new GlobalSandbox(this,this);
        root.globalSandbox = globalSandbox;
        // Both controllers must exist before loadSystemConfig, because its runtime branch passes
        // them to askForEnv.
        pageContainer = new PageControllerImpl(getSupportFragmentManager(), globalSandbox, root.getId(), this);
        bootstrapController = new InstallController(this, globalSandbox, this);
        globalSandbox.dialogService.initDialogService((ViewGroup) getWindow().getDecorView(),this);

        try {
            config = loadSystemConfig(this.getAssets());
            SystemConfig.CURRENT = config;
            CAPManager.DEFAULT_CONFIG = config;
        } catch (InitializeException e) {
            e.printStackTrace();
        }
        // A null config means either loading failed or the runtime environment choice was handed
        // to askForEnv; in both cases setConfig and start are skipped here.
        if(config != null)
        {
            globalSandbox.setConfig(config);
            globalSandbox.start(pageContainer, bootstrapController);
        }
        
        batteryLevel();
    }
    
    /**
     * Reads app.properties from the assets and builds the default SystemConfig, unless runtime=on,
     * in which case it gathers environment choices and returns null.
     */
    public SystemConfig loadSystemConfig(AssetManager asset) throws InitializeException {
        InputStream input = null;
        try {
            Properties properties = new Properties();
            try {
                input = asset.open("app.properties");
                properties.load(input);
            } catch (Exception e) {
                Log.e(TAG, "Unable to load the SystemConfig from the app.properties.", e);
                // A missing or unreadable file is logged and turned into an InitializeException
                // carrying the localized boot_error_property_notfound text.
                throw new InitializeException(CAPManager.getString("boot_error_property_notfound"));
            }
            if(properties.getProperty("runtime", "off").equals("on"))
            {
            	//如果配置了可以选择环境
            	List<String> envList=new ArrayList<String>();
            	// A default entry is added only when no runtime.default key exists, so that key is
            	// never listed twice.
            	if(!properties.containsKey("runtime.default"))
            		envList.add("default=Default");
            	for (Object o : properties.keySet()) {

                    String key = String.valueOf(o);
                    // The bare runtime key has no dot and is skipped, as is runtime. with an empty
                    // suffix; for example runtime.test=Test adds test=Test, giving the list
                    // default=Default, test=Test.
                    if (key.startsWith("runtime.")) {
                        String runtimeEnvName = key.substring("runtime.".length());
                        if (StringUtils.isNotEmpty(runtimeEnvName)) {
                        	String name=properties.getProperty(key);
                        	envList.add(runtimeEnvName+"="+name);
                        }
                    }
                }
            	
            	// Selection is delegated to the install controller with both controllers; this
            	// method returns null, and initFrameWork then does not start the sandbox itself.
            	bootstrapController.askForEnv(properties,envList,this,pageContainer,bootstrapController);
            	return null;
            }
            return SystemConfig.load("default", properties);

        } finally {
            // Closes the stream on every path, including when open failed and input is still null.
            IOUtils.closeQuietly(input);
        }
    }
    
    /**
     * Builds a CAPContainerOption from fixed field values; nothing is read from configuration.
     */
    public CAPContainerOption getOption(){
        CAPContainerOption op = new CAPContainerOption();
        op.env = "dev";
        op.app_bootstrap = "Bootstrap";
        op.app_version = "3.6.0";
        op.storage = "SDCARD";
        op.app_name = "com.example.mobility.app";
        op.http_userAgentSuffix = "ExampleMobility";
        op.http_serverAddress = "http://app.client.example/client/";
        op.storage_home = "AppHome_preprod";
        op.runtime = "on";
        
        return op;
    }
    
    /**
     * One ESize instance is reused and mutated by every getSize call, so a caller holding it sees
     * later updates.
     */
    public ESize currentSize;
    public int navBarHeight = 0;
    @Override
    public ESize getSize(){
        DisplayMetrics dm =  getResources().getDisplayMetrics();  
        if(currentSize==null)
        {
        	currentSize = new ESize(dm.widthPixels,dm.heightPixels);
        }
        else
        {
        	currentSize.height=dm.heightPixels;
        	currentSize.width=dm.widthPixels;
        }
        DisplayMetrics dm1 = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm1);
        	if(SystemConfig.isDebug){
        		System.out.println("needlog===size=begin= 1 " +  dm1.heightPixels + "=====" + CAPManager.isIsHiddenNav() + "===" + root.layoutbottom + "===" + CAPManager.getScreenHeight() + "====" + DeviceServiceImpl.getstatusBarHeight() + "=====" + currentSize.height + "===" + navBarHeight);
        	}
        	int currentScreenHeight = CAPManager.getScreenHeight();
        	// Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; in landscape only a hidden
        	// navigation bar changes anything, setting the width to the stored screen height.
        	if(2 == this.getResources().getConfiguration().orientation){
        		// 横屏
        		if(globalSandbox!=null && globalSandbox.deviceService!=null && globalSandbox.deviceService.getNavigationBarHidden() ){
        			currentSize.width = currentScreenHeight;
        		}
        	} else {
        		// 竖屏
	        	if(globalSandbox!=null && globalSandbox.deviceService!=null && globalSandbox.deviceService.getNavigationBarHidden() ){
	        		currentSize.height  = currentScreenHeight;
	        		if(SystemConfig.isDebug){
	                	System.out.println("needlog===size=step====1");
	                }
	        	}else if(root.layoutbottom > currentSize.height){
	        		currentSize.height = root.layoutbottom;
	        		if(SystemConfig.isDebug){
	                	System.out.println("needlog===size=step====2");
	                }
	        		int hhht = currentScreenHeight - root.layoutbottom;
	        		// Checked after height has been set to layoutbottom, so the two differences
	        		// are 0 and the nav bar is marked hidden only when layoutbottom equals the
	        		// screen height or navBarHeight matches 0 or minus the status-bar height.
	        		if(hhht == 0 || root.layoutbottom - currentSize.height == navBarHeight || (root.layoutbottom - currentSize.height - DeviceServiceImpl.getstatusBarHeight() == navBarHeight)){
	        			CAPManager.setIsHiddenNav(true);
	        		}
	        	} else if(globalSandbox!=null && globalSandbox.deviceService!=null && !globalSandbox.deviceService.getNavigationBarHidden()){
		        	// Example with screen 2340 and navBarHeight 130: a reported height of 2210
		        	// differs by exactly the bar, so the height becomes 2210.
		        	if((currentScreenHeight - currentSize.height == navBarHeight )|| (currentScreenHeight - root.layoutbottom == navBarHeight)) {
		        		currentSize.height = currentScreenHeight - navBarHeight;
		        		if(SystemConfig.isDebug){
		                	System.out.println("needlog===size=step====3");
		                }
		        	}else if(currentScreenHeight - root.layoutbottom == 0 ) {
		        		currentSize.height = currentScreenHeight;
		        		CAPManager.setIsHiddenNav(true);
		        		if(SystemConfig.isDebug){
		                	System.out.println("needlog===size=step====4");
		                }
		        	} else if(currentScreenHeight - currentSize.height <= DeviceServiceImpl.getstatusBarHeight()) {
		        		currentSize.height = currentScreenHeight;
		        		if(SystemConfig.isDebug){
		                	System.out.println("needlog===size=step====5");
		                }
		        	} else {
		        		currentSize.height = currentScreenHeight - navBarHeight;
		        		if(SystemConfig.isDebug){
		                	System.out.println("needlog===size=step====6");
		                }
		        	}
	        	}
        	}
        if(SystemConfig.isDebug){
        	System.out.println("needlog===size=end====" +  CAPManager.isIsHiddenNav()  +  "====" +  CAPManager.getScreenHeight() + "===1====" + root.layoutbottom + "===" + DeviceServiceImpl.getstatusBarHeight() + "=====" + currentSize.height + "===" + navBarHeight);
        }
        return currentSize;
    }
    /**
     * Reads the system navigation_bar_height dimension in pixels, or returns 0 when the platform
     * does not define that resource.
     */
    public static int getNavigationBarHeight(Activity activity) {  
        Resources res = activity.getResources();  
        int resourceId = res.getIdentifier("navigation_bar_height",  
                "dimen", "android");  
        if (resourceId == 0) {
            return 0;
        }
        return res.getDimensionPixelSize(resourceId);  
    } 

    /**
     * Reports a navigation bar only when the device has neither a permanent menu key nor a
     * hardware back key.
     */
    public static boolean checkDeviceHasNavigationBar(Activity activity) {  
        boolean hasPermanentMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();  
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);  
        return !hasPermanentMenuKey && !hasBackKey;  
    }  
    
    /**
     * Recursively prints every path below the given directory: directories are printed on entry,
     * and files with a 1 before the path.
     */
    public void getLibsInfo(File files){
    	System.out.println("file====="+files.getAbsolutePath());
    	File[] filess = files.listFiles();
    	for(File file : filess){
    		if(file.isDirectory()){
    			getLibsInfo(file);
    		}else{
    			System.out.println("file====="+1+file.getAbsolutePath());
    		}
    	}
    }
    
    protected void setBackground(RelativeLayout layout){
    	// The splash and logo drawables are looked up by name in the app's own package at runtime.
    	int bg_id = getResources().getIdentifier("splash", "drawable", getPackageName());
		layout.setBackgroundResource(bg_id);
		
		ImageView imageView=new ImageView(layout.getContext());
		int bg_logo = getResources().getIdentifier("logo", "drawable", getPackageName());
		imageView.setBackgroundResource(bg_logo);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(//
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		RelativeLayout.LayoutParams lp22 = new RelativeLayout.LayoutParams(//
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp22.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }
    /**
     * Fixed value; the environment actually used comes from SystemConfig.
     */
    public String getEnv() {
        return "prod";
    }

    public void beginInitEnv() {
    	//some start init env
    }
    
    public int getID() {
        return ROOT_ID;
    }

    @Override
    public void registerGlobalServices(GlobalSandbox container)
            throws InitializeException {
    }

    @Override
    public void registerWidgets() throws InitializeException {
    }

    @Override
    public void dealInitializeException() {
    }
    
    /**
     * Install callback that starts the app: it clears the temporary app directory in the
     * background, pushes the bootstrap page, delivers any launch notification and signals
     * foreground.
     */
    @Override
    public void initLuaPages() {
    	ThreadPool.executeBack(new Runnable() {
			
			@Override
			public void run() {
		        // The deletion runs on a pool thread, so it is not guaranteed to finish before
		        // bootApp pushes the first page.
		        File dir = new File(globalSandbox.getRoot(),"/.tempApp");
		        if(dir.exists()){
		            try{
		                FileUtils.deleteDirectory(dir);
		            }catch(Exception ex)
		            {
		                ex.printStackTrace();
		            }
		        }
			}
		});

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); 
        fragmentManger = getSupportFragmentManager();
        root.setId(getID());
        bootApp();
        
        // A notification payload passed in the launch intent's body extra is stored in the sandbox
        // and then dispatched as a PushNotificationEvent on a separate thread, using its
        // String.valueOf form.
        final Object value = getIntent().getSerializableExtra("body");
        if(value != null){
        	globalSandbox.put("notification_data", value);
        	new Thread(){
	        	public void run() {
	        		PushNotificationEvent event = new PushNotificationEvent(String.valueOf(value));
		        	globalSandbox.dispatchEvent(event);	
	        	};
	        }.start();
	        	
        }
        CAPManager.OnForegroundOrBackgroundEvent("OnForeground");
    }

    @Override
    public void onSystemStop() {
        // Finishes the activity and then ends the whole process.
        this.finish(); 
        System.exit(0);
    }

    @Override
    public String boot() {
    	// Falls back to the application id Bootstrap when no config has been set, for example
    	// while the environment choice is still pending.
    	if(globalSandbox.getConfig() == null)
    		return "Bootstrap";
        return globalSandbox.getConfig().getAppBootstrap();
    }

    @Override
    public void onPopAll() {
        // Finishes whichever activity is the sandbox context, which is this one as passed in
        // initFrameWork.
        if(globalSandbox.getContext() != null){
            ((Activity) globalSandbox.getContext()).finish();
        }
    }

    @Override
    public void installResources() throws InitializeException {

    }
    

    
    @Override
    public File getRootFile() {
        SystemConfig config = globalSandbox.config;
        // The remembered path is keyed by app version plus env, so a new version or environment
        // starts a fresh search.
        String str = PerfHelper.getStringData("current_version_root_path_key" + config.getAppVersion() + config.getEnv());
        File tempRootPath = null;
        search:
        do{
            if(!StringUtils.isEmpty(str))
            {
                tempRootPath = new File(str);
                // The remembered path is reused only if it still exists and is writable.
                if(tempRootPath.exists() && tempRootPath.canWrite())
                {
                    break;
                }
            }
            File externalFilesDir = null;
            File filesDir = null;
            // The limit is in megabytes: a limit of 50 needs more than 52,428,800 free bytes.
            long needSpace = (long) config.getStorageMinLimit() * 1024 * 1024;
            externalFilesDir = this.getExternalFilesDir("");
            if(SystemConfig.isDebug)
            	externalFilesDir = Environment.getExternalStorageDirectory();
            ArrayList<String> strs = DeviceServiceImpl.getExtSDCardPaths();
            // When extra card paths exist, external storage is mounted, the external dir exists
            // and storage is SDCARD, internal storage is not tried and the card passes run first.
            if (strs != null && strs.size() != 0
                    && externalFilesDir != null
                    && Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)
                    && externalFilesDir.exists() && config.getStorage() == Storage.SDCARD) {
            }else{
                filesDir = this.getFilesDir();
                Map<String, Object> filesDirInfo = DeviceServiceImpl.getFileInfo(filesDir);
                if (null != filesDirInfo && filesDirInfo.containsKey("freeSpace")) {
                    long freeSpace = (Long) filesDirInfo.get("freeSpace");
                    if (freeSpace > needSpace){
                        tempRootPath = filesDir;
                        break;
                    }
                }
            }
            // When the internal branch did not break out, the card passes run only if there is a
            // list of extra storage paths and an external files dir to compare against.
            int size = (strs == null || externalFilesDir == null) ? 0 : strs.size();

            // the SD card that holds the app's external files dir is tried first
            for (int i = 0; i < size; i++) {
                String temp = strs.get(i);
                File tempDir = new File(temp);
                if (tempDir.isDirectory() && tempDir.canWrite() && externalFilesDir.getAbsolutePath().startsWith(tempDir.getAbsolutePath())) {
                    Map<String, Object> externalFilesDirInfo = DeviceServiceImpl.getFileInfo(tempDir);
                    if (null != externalFilesDirInfo && externalFilesDirInfo.containsKey("freeSpace")) {
                        long freeSpace = (Long) externalFilesDirInfo.get("freeSpace");
                        if (freeSpace > needSpace){
                            tempRootPath = externalFilesDir;
                            break search;
                        }
                    }
                    // The card holding the external dir is checked only once; if it lacks space
                    // the second loop looks at the other cards.
                    break;
                }
            }
            for (int i = 0; i < size; i++) {
                String temp = strs.get(i);
                File tempDir = new File(temp);
                if (tempDir.isDirectory() && tempDir.canWrite() && !externalFilesDir.getAbsolutePath().startsWith(tempDir.getAbsolutePath())) {
                    Map<String, Object> externalFilesDirInfo = DeviceServiceImpl.getFileInfo(tempDir);
                    if (null != externalFilesDirInfo && externalFilesDirInfo.containsKey("freeSpace")) {
                        long freeSpace = (Long) externalFilesDirInfo.get("freeSpace");
                        if (freeSpace > needSpace){
                            tempRootPath = tempDir;
                            break search;
                        }
                    }
                }
            }
            // Nothing had enough space, so internal storage is used if it was inspected, otherwise
            // the external files dir, which can be null.
            tempRootPath = filesDir != null ? filesDir : externalFilesDir;
        }while(false);
        return tempRootPath;
    }

    private void batteryLevel() {
        // Unregisters on its first broadcast, so only one battery reading is taken per
        // registration.
        batteryLevelReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                if (rawlevel >= 0 && scale > 0) {
                    // Converts to a percentage with integer division: level 45 and scale 50 give
                    // 90; a missing level or a scale of zero or below leaves -1.
                    level = rawlevel * 100 / scale;
                }
                LUA_DeviceInfoService.batteryLevel = "" + level;
            }
        };
        IntentFilter batteryLevelFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current value is delivered right
        // after registration.
        registerReceiver(batteryLevelReceiver, batteryLevelFilter);
    }
    
    
    
    /**
     * Pushes the first page: an Action whose application id comes from boot() and which has an
     * empty AppContext.
     */
    private void bootApp(){
        Action action = new Action();
        action.setApplicationId(boot());

        AppContext context = new AppContext(new HashMap<>());
        action.setAppContext(context);
        pageContainer.push(action);
    }

    @Override
    public void finish() {
        super.finish();

    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		CAPManager.onResume(this);
		CapLifeManager.doResume();
    }
    
    @Override
  	public void onConfigurationChanged(Configuration newConfig) {

  		super.onConfigurationChanged(newConfig);
  		CAPManager.onConfigurationChanged(newConfig);
  	}
    @Override
	protected void onStop() {
		super.onStop();
		CAPManager.onStop();
	};
	
	
    /**
     * Starts at the epoch, so the first back press on the last page always shows the toast instead
     * of finishing.
     */
    private Date lastBackClickTime = new Date(0);
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Only the initial key-down of a back press is handled, not auto-repeats, and the event is
        // consumed whatever the page controller returns.
        if (keyCode == KeyEvent.KEYCODE_BACK && ev.getRepeatCount() == 0) {
            int result = pageContainer.onKeyBack();
            // 1: back was pressed on the last page
            if(result == 1)
            {
                Date now = new Date();
                // A second back press within three seconds of the toast finishes the activity;
                // after that the next press shows the toast again and restarts the window.
                if((now.getTime() - lastBackClickTime.getTime()) > 3000L)
                {
                	lastBackClickTime = now;
                    Toast.makeText(this,CAPManager.getString("exit_toast"), Toast.LENGTH_SHORT).show();
                }else{
                    finish();
                }
            }
            return true;
        }
		return super.onKeyDown(keyCode, ev);
   	}
	@Override
    protected void onDestroy()
    {
		// Framework teardown runs before super.onDestroy, and the process is then ended.
		CapLifeManager.doDestroy();
		CAPManager.destroy();
        super.onDestroy();
		System.exit(0);
    }
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,int[] grantResults) {
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    		CAPManager.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the page controller, which matches them to callbacks registered through
		// startActivityForResult below.
		pageContainer.onActivityResult(requestCode, resultCode, data);
	}
	
	public void startActivityForResult(Intent intent, int requestCode, PageController.PageActivityIntentCallback callBack) {
		pageContainer.startActivityForResult(intent, requestCode, callBack);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CapLifeManager.doPause();
	}

	@Override
	public String getWeixinID() {
		return null;
	}

	@Override
	public void initialEnvironment(GlobalSandbox sandbox)throws InitializeException {
	}
}
