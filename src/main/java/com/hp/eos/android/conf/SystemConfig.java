/*
 * Holds the app's runtime settings, built either from a Properties set through load or from a
 * CAPContainerOption through the public constructor. load folds environment-specific keys into the
 * base keys; the private constructor then validates the required values, fills defaults and
 * publishes the instance as CURRENT. Most setters update both a field and the backing Properties,
 * so getProperties reflects the change. On the option path, setOption builds that Properties
 * itself. getPreInstallPackagePath resolves a file path under the app's data directory on its
 * first call and caches it.
 */
package com.hp.eos.android.conf;

import android.util.Log;

import com.hp.eos.android.exception.InitializeException;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class SystemConfig{

	private static final String TAG = SystemConfig.class.getSimpleName();

	public static final String DEFAULT_SYSTEM_DATABASE = "eos.sqlite";
	
	/**
	 * Assigned only by the Properties-based constructor; a config built from a CAPContainerOption
	 * does not become CURRENT.
	 */
	public static SystemConfig CURRENT;
	public static boolean isDebug = false;

	public CAPContainerOption mOption;
	
	/**
	 * Example: env "dev" gives the prefix "%dev.", so a key "%dev.server.http" copies its value to
	 * "server.http", overriding any base value. Keys are copied to an array first because
	 * setProperty adds entries while the loop runs. The caller's Properties object is changed in
	 * place and kept by the new instance.
	 */
	public static SystemConfig load(String env, Properties properties) throws InitializeException {
		final String prefix = "%"+env+".";
		Object[] objs = properties.keySet().toArray();
		for (Object object : objs) {
			String key = (String) object;
			if(key.startsWith(prefix)){
				properties.setProperty(key.substring(prefix.length()),
						properties.getProperty(key));
			}
		}
		// Only the ConfigurationException for a missing app.name or server.http becomes an
		// InitializeException. An unknown storage value makes Enum.valueOf throw
		// IllegalArgumentException, which passes through uncaught.
		try{
			return new SystemConfig(env, properties);
		}catch(ConfigurationException e){
			Log.e(TAG,"Unable to load the SystemConfig from the app.properties.", e);
			throw new InitializeException(CAPManager.getString("boot_error_property_notfound"));
		}
	}

	/**
	 * Both serverHttp and serverHttps take http_serverAddress. The values are also written as the
	 * properties app.properties would hold, for the setters and for an environment chosen at start
	 * (runtime "on"), which is loaded from them.
	 */
	public void setOption(CAPContainerOption _option){
		mOption = _option;

		this.env = _option.env;
		this.appName = _option.app_name;
		this.appVersion = _option.app_version;
		this.appBootstrap = _option.app_bootstrap;
		this.serverHttp = _option.http_serverAddress;
		this.serverHttps = _option.http_serverAddress;
		this.httpUserAgent = _option.http_userAgentSuffix;
		this.httpTimeout = _option.http_timeout;
		// Enum.valueOf runs on the upper-cased text, so "sdcard" maps to SDCARD and any text that
		// matches no constant throws IllegalArgumentException.
		this.storage = Storage.valueOf(_option.storage.toUpperCase());
		this.storageHome = _option.storage_home;
		// Any storage_mode other than "prod" (case ignored), including null, gives false.
		this.storageProdMode = "prod".equalsIgnoreCase(_option.storage_mode);
		this.storageMinLimit = _option.storage_minlimit;
		this.preInstallPackagePath = _option.preInstallPackagePath;
		this.fileprovider = _option.fileprovider;
		this.httpProxyHost = _option.httpProxyHost;
		this.httpProxyPort = _option.httpProxyPort;
		this.imagesavedir = _option.imagesavedir;
		// A fresh Properties replaces any previous one, so keys written by earlier setter calls
		// are dropped. Properties rejects null values, so every option field written below must be
		// non-null.
		this.properties = new Properties();
		properties.setProperty("app.name", appName);
		properties.setProperty("app.version", appVersion);
		properties.setProperty("app.bootstrap", appBootstrap);
		properties.setProperty("server.http", serverHttp);
		properties.setProperty("http.userAgent", httpUserAgent);
		properties.setProperty("http.timeout", httpTimeout + "");
		properties.setProperty("storage", _option.storage);
		properties.setProperty("storage.home", storageHome);
		properties.setProperty("storage.mode", _option.storage_mode);
		properties.setProperty("storage.minlimit", storageMinLimit + "");
		properties.setProperty("storage.imagesavedir", imagesavedir);
		properties.setProperty("fileprovider", fileprovider);
	}
	
	public CAPContainerOption getOption(){
		return mOption;
	}
	
	/**
	 * Fields that setOption does not assign keep their declared defaults, for example
	 * storageRequiredApps {"Bootstrap","framework"} and databaseSystem eos.sqlite.
	 */
	public SystemConfig(CAPContainerOption _option){
		setOption(_option);
	}

	/**
	 * The required keys are app.name and server.http; each one that is missing or empty throws a
	 * ConfigurationException naming the key. Every other setting falls back to a default.
	 */
	private SystemConfig(String env, Properties properties) throws ConfigurationException {
		this.env = env;
		this.appName = properties.getProperty("app.name");
		if(StringUtils.isEmpty(this.appName)){
			throw new ConfigurationException("app.name");
		}
		if(properties.containsKey("storage.imagesavedir")){
			this.imagesavedir = properties.getProperty("storage.imagesavedir");
		}
		if(properties.containsKey("fileprovider")){
			this.fileprovider = properties.getProperty("fileprovider");
		}
		// Also covers a storage.imagesavedir that is present but empty, which the containsKey test
		// alone would accept.
		if(StringUtils.isEmpty(this.imagesavedir)){
			this.imagesavedir = "mkdownload";
		}
		this.appVersion = properties.getProperty("app.version", "0.0.0");
		// getProperty's default applies only when the key is absent; an empty app.bootstrap is
		// caught by the check below.
		this.appBootstrap = properties.getProperty("app.bootstrap", "Bootstrap");
		if(StringUtils.isEmpty(this.appBootstrap)){
			this.appBootstrap = "Bootstrap";
		}
		this.serverHttp = properties.getProperty("server.http");
		if(StringUtils.isEmpty(this.serverHttp)){
			throw new ConfigurationException("server.http");
		}
		// Example: with no server.https, getServerHttp and getServerHttps both return the
		// server.http value.
		this.serverHttps = properties.getProperty("server.https");
		if(StringUtils.isEmpty(this.serverHttps)){
			this.serverHttps = this.serverHttp;
		}
		this.storage = Storage.valueOf(properties.getProperty("storage",Storage.AUTO.toString()).toUpperCase());
		this.storageHome = properties.getProperty("storage.home", this.appName);
		this.storageProdMode = ("prod".equalsIgnoreCase(properties.getProperty("storage.mode")));
		// NumberUtils returns the default when the value is missing or not a number: "abc" gives
		// 300 and "512" gives 512.
		this.storageMinLimit = NumberUtils.toLong(properties.getProperty("storage.minlimit"), 300l);

		// StringUtils.split returns null for a missing value and merges adjacent separators, so
		// "a,,b" gives {"a","b"}. A null or empty result falls back to the two defaults.
		this.storageRequiredApps = StringUtils.split(properties.getProperty("storage.requiredApps"), ",");
		if(this.storageRequiredApps==null || this.storageRequiredApps.length==0){
			this.storageRequiredApps = new String[]{"Bootstrap","framework"};
		}
		this.httpTimeout = NumberUtils.toInt(properties.getProperty("http.timeout"), 10000);
		this.httpUserAgent = properties.getProperty("http.userAgent","EOS Client");
		this.httpProxyHost = properties.getProperty("http.proxyHost","");
		this.httpProxyPort = NumberUtils.toInt(properties.getProperty("http.proxyPort"), 8080);
		this.databaseSystem = properties.getProperty("database.system");
		if(StringUtils.isEmpty(databaseSystem)){
			databaseSystem = DEFAULT_SYSTEM_DATABASE;
		}
		// The instance keeps the caller's Properties, including the copied environment keys, so
		// later setters write into that same object.
		this.properties = properties;

		// Published last, after every field is set.
		CURRENT = this;
	}

	/**
	 * On the Properties path, fileprovider keeps its declared value unless the key is present, and
	 * preInstallPackagePath starts null. On the option path, setOption overwrites most fields but
	 * leaves storageRequiredApps and databaseSystem at these defaults.
	 */
	private String env;
	private String appName;
	private String appVersion = "0.0.0";
	private String fileprovider = "fileprovider";
	private String appBootstrap = "Bootstrap";
	private String imagesavedir = "mkdownload";//app中存放图片路径
	private String preInstallPackagePath;
	private Properties properties;
	private String serverHttp;
	private String serverHttps;
	private Storage storage;
	private String storageHome;
	private boolean storageProdMode;
	private long storageMinLimit = 300;
	private String[] storageRequiredApps = new String[]{"Bootstrap","framework"};
	private int    httpTimeout = 10000;
	private String httpUserAgent;
	private String databaseSystem = DEFAULT_SYSTEM_DATABASE;
	private int httpProxyPort = 8080;
	private String httpProxyHost;

	public String getImagesavedir() {
		return imagesavedir;
	}

	public String getEnv() {
		return env;
	}

	public String getAppName() {
		return appName;
	}

	public String getFileprovider() {
		return fileprovider;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppBootstrap() {
		return appBootstrap;
	}

	public String getServerHttp() {
		return serverHttp;
	}

	public String getServerHttps() {
		return serverHttps;
	}

	public Storage getStorage() {
		return storage;
	}

	public String getStorageHome() {
		return storageHome;
	}

	public boolean isStorageProdMode() {
		return storageProdMode;
	}

	public String[] getStorageRequiredApps() {
		return storageRequiredApps;
	}
	
	public int getHttpTimeout() {
		return httpTimeout;
	}
	
	/**
	 * Appends the app version: "EOS Client" with version "1.2.0" gives "EOS Client/1.2.0".
	 */
	public String getHttpUserAgent() {
		return httpUserAgent + "/" + appVersion;
	}
	
	public String getHttpProxyHost() {
		return httpProxyHost;
	}
	public void setHttpProxyHost(String httpProxyHost){
		this.httpProxyHost = httpProxyHost;
	}

	public int getHttpProxyPort() {
		return httpProxyPort;
	}
	public void setHttpProxyPort(int httpProxyPort){
		this.httpProxyPort = httpProxyPort;
	}

	public String getSystemDatabase(){
		return databaseSystem;
	}

	public long getStorageMinLimit() {
		return storageMinLimit;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * env has no properties entry, so only the field changes.
	 */
	public void setEnv(String env) {
		this.env = env;
	}

	/**
	 * This setter and most of those below write the same value into properties, so getProperties
	 * stays in step with the getters. Passing null makes Properties throw a NullPointerException.
	 */
	public void setAppName(String appName) {
		this.appName = appName;
		this.properties.setProperty("app.name", appName);
	}
	
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
		this.properties.setProperty("app.version", appVersion);
	}
	
	public void setAppBootstrap(String appBootstrap) {
		this.appBootstrap = appBootstrap;
		this.properties.setProperty("app.bootstrap", appBootstrap);
	}
	
	public void setServerHttp(String serverHttp) {
		this.serverHttp = serverHttp;
		this.properties.setProperty("server.http", serverHttp);
	}

	public void setServerHttps(String serverHttps) {
		this.serverHttps = serverHttps;
		this.properties.setProperty("server.https", serverHttps);
	}
	
	/**
	 * Only the properties entry changes; the storage field and getStorage keep the enum parsed
	 * earlier.
	 */
	public void setStorage(String value) {
		this.properties.setProperty("storage", value);
	}
	
	public void setStorageHome(String storageHome) {
		this.storageHome = storageHome;
		this.properties.setProperty("storage.home", storageHome);
	}
	
	/**
	 * Writes "true" or "false" as storage.mode.
	 */
	public void setStorageProdMode(boolean storageProdMode) {
		this.storageProdMode = storageProdMode;
		this.properties.setProperty("storage.mode", storageProdMode + "");
	}

	public void setStorageMinLimit(long storageMinLimit) {
		this.storageMinLimit = storageMinLimit;
		this.properties.setProperty("storage.minlimit", storageMinLimit + "");
	}

	/**
	 * No properties entry is written for the required apps.
	 */
	public void setStorageRequiredApps(String[] storageRequiredApps) {
		this.storageRequiredApps = storageRequiredApps;
	}
	
	public void setHttpTimeout(int httpTimeout) {
		this.httpTimeout = httpTimeout;
		this.properties.setProperty("http.timeout", httpTimeout + "");
	}
	
	public void setHttpUserAgent(String httpUserAgent) {
		this.httpUserAgent = httpUserAgent;
		this.properties.setProperty("http.userAgent", httpUserAgent);
	}

	/**
	 * The null check avoids the NullPointerException that Properties throws for null values. A
	 * null still replaces the field, so getSystemDatabase then returns null.
	 */
	public void setDatabaseSystem(String databaseSystem){
		this.databaseSystem = databaseSystem;
		if(databaseSystem != null){
			this.properties.setProperty("database.system", databaseSystem);
		}
	}
	public void setImagesavedir(String imagesavedir) {
		this.imagesavedir = imagesavedir;
		this.properties.setProperty("storage.imagesavedir", imagesavedir);
	}

	/**
	 * The path is resolved once and cached. The first choice is libapps.so in the lib directory
	 * beside files, the parent of getFilesDir. If that file is absent, the path points into
	 * files/lib instead, creating that directory whether or not libapps.so exists there yet.
	 * CAPManager.appContext must be set before the first call.
	 */
	public String getPreInstallPackagePath(){
		if(preInstallPackagePath==null){

			File nativeLibrary = new File(CAPManager.appContext.getFilesDir().getParentFile(), "lib");
			if(!nativeLibrary.exists() && nativeLibrary.canWrite()){
				nativeLibrary.mkdirs();
			}
			File apks = new File(nativeLibrary, "libapps.so");
			if(apks.exists()){
				preInstallPackagePath = apks.getAbsolutePath();
			}else{
				File fileInternal = new File(CAPManager.appContext.getFilesDir(), "lib");
				if(!fileInternal.exists()){
					fileInternal.mkdirs();
				}
				preInstallPackagePath = new File(fileInternal, "libapps.so").getAbsolutePath();
			}
		}
		return preInstallPackagePath;
	}

	/**
	 * Setting null makes the next getPreInstallPackagePath call resolve the path again.
	 */
	public void setPreInstallPackagePath(String preInstallPackagePath){
		this.preInstallPackagePath = preInstallPackagePath;
	}

}
