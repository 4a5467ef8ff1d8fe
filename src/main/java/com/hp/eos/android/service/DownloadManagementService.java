/*
 * A singleton service that exposes DownloadStatus to Lua as a table mapping names to ordinals.
 */
package com.hp.eos.android.service;

import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

public class DownloadManagementService implements IService, LuaTableCompatible {

	@Override
	public boolean singleton() {
		return true;
	}
	
	@Override
	public LuaTable toLuaTable() {
		LuaTable lt = new LuaTable();
		for(DownloadStatus e: DownloadStatus.values()) {
			// 获取枚举名
			String name = e.toString();
			// substring(8) drops the leading "Download", so DownloadStatusPause becomes the key
			// StatusPause with value 2.
			lt.map.put(name.substring(8), e.ordinal());
		}
		return lt;
	}

	public enum DownloadStatus {
		DownloadStatusUnknown,//未知
		DownloadStatusStop,//停止
		DownloadStatusPause,//暂停
		DownloadStatusRunning,//下载中
		DownloadStatusComplete  //下载完成
	}

}
