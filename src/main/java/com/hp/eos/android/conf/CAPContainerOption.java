package com.hp.eos.android.conf;

import java.io.File;

/**
 * Startup options for the container; defaults are set on the fields and in the constructor.
 */
public class CAPContainerOption {

	/**
	 * preInstall apps package
	 */
	public String preInstallPackagePath;

	/**
	 * 初始化时，下载应用的地址
	 */
	public String app_bootstrap;

	/**
	 * 应用名称
	 */
	public String app_name;

	/**
	 * 应用版本号
	 */
	public String app_version;

	/**
	 * HTTP 服务地址
	 */
	public String http_serverAddress;

	/**
	 * HTTP 超时时间,默认为 4分钟
	 */
	public int http_timeout = 4 * 60 * 1000;

	/**
	 * HTTP agent 后缀
	 */
	public String http_userAgentSuffix;

	/**
	 * 存储路径
	 */
	public String storage_home = "";
	/**
	 * 存储位置
	 */
	public String storage = "sdcard";

	/**
	 * 存储空间下限（单位为M）
	 */
	public int storage_minlimit = 150; // mega

	/**
	 * 存储模式
	 */
	public String storage_mode = "prod";

	/**
	 * CAPRuntime 开关: on,off
	 */
	public String runtime = "off";

	/**
	 * File Provider name
	 */
	public String fileprovider = "fileprovider";

	/**
	 * 运行环境, 默认为prod
	 */
	public String env;

	/**
	 * 拍照后图片存储的文件夹名字.默认capdownload文件夹.
	 */
	public String imagesavedir = "capdownload";

	/**
	 * Http请求的代理服务器地址
	 */
	public String httpProxyHost;

	/**
	 * Http请求的代理服务器端口
	 */
	public int httpProxyPort = 8080;

	/**
	 * Needs CAPManager's context to be set first, or getContext returns null and this throws.
	 */
	public CAPContainerOption() {
		super();
		this.env = "prod";
		File libs_dir = new File(CAPManager.getContext().getFilesDir(), "lib");
		if (!libs_dir.exists()) {
			libs_dir.mkdirs();
		}
		// The preinstalled app package is expected at files/lib/libapps.so; the directory is
		// created so the path can be written to.
		File preInstallFile = new File(libs_dir, "libapps.so");
		this.preInstallPackagePath = preInstallFile.getAbsolutePath();
	}

}
