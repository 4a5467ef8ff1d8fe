/*
 * Downloads an app update for Lua and blocks the calling coroutine until the attempt ends.
 * _COROUTINE_beginLoad starts a worker thread that asks for storage permission and runs
 * VersionDownloadHelper, while the caller waits on this object's monitor. Every ending outcome
 * calls notifyAll to release it: permission failure, download success, failure or cancel. Start
 * and progress callbacks do not release it. On failure or cancel the URL is also opened with an
 * ACTION_VIEW intent, so another app can fetch it. toLuaTable exposes a fixed version value.
 */
package com.hp.marykay.mycustomer.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;

import mk.download.versionupdate.VersionDownLoadListener;
import mk.download.versionupdate.VersionDownloadHelper;

public class LUA_VersionUpdateService extends AbstractLuaTableCompatible implements LuaTableCompatible,IService {

    /**
     * Used for the permission check and for starting the view intent; the download helper uses the
     * current activity instead.
     */
    Context mContext;

    public LUA_VersionUpdateService(Context context) {
        this.mContext = context;
    }

    /**
     * Blocks the calling coroutine until a permission failure, download success, failure or cancel
     * calls notifyAll.
     */
    public void _COROUTINE_beginLoad(final String newUrl){
        // A separate thread is needed because the calling thread stays in wait until one of the
        // callbacks below notifies.
        Thread thread = new Thread(){
            @Override
            public void run() {
                PermissionHelper permissionHelper = new PermissionHelper();
                permissionHelper.checkPermission(mContext, new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int requestCode) {
                        // Built on the current activity with the app's label as name; it treats
                        // the file as an APK and shows the helper's dialog.
                        VersionDownloadHelper mVersionDownloadHelper = new VersionDownloadHelper.Builder(CAPManager.getCurrentActivity())
                                .appName(getAppName(CAPManager.getCurrentActivity()))
                                .downloadUrl(newUrl)
                                .isApk(true).showDialog(true)
                                .build();
                        mVersionDownloadHelper.startVersionDownload(new VersionDownLoadListener() {
                            @Override
                            public void downloadStart() {
                            }

                            @Override
                            public void downloadSuccess(String apkPath) {
                                synchronized (LUA_VersionUpdateService.this) {
                                    LUA_VersionUpdateService.this.notifyAll();
                                }
                            }

                            @Override
                            public void downloadProgress(long currentLength, long totalLength) {
                            }

                            @Override
                            public void downloadFailed() {
                                // Falls back to opening the URL with whatever app handles
                                // ACTION_VIEW; errors from parsing or starting it are only
                                // printed, so the caller is still released below.
                                try {
                                    Uri uri = Uri.parse(newUrl);
                                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    if (mContext != null) {
                                        mContext.startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The release is posted to the UI thread; the waiting caller
                                // resumes once that runnable runs.
                                CAPManager.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (LUA_VersionUpdateService.this != null) {
                                            synchronized (LUA_VersionUpdateService.this){
                                                LUA_VersionUpdateService.this.notifyAll();
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void downloadCancel() {
                                // Cancel takes the same fallback as failure, opening the URL
                                // before releasing the caller.
                                Uri uri = Uri.parse(newUrl);
                                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                if (mContext != null) {
                                    mContext.startActivity(intent);
                                }
                                if (LUA_VersionUpdateService.this != null){
                                    synchronized (LUA_VersionUpdateService.this) {
                                        LUA_VersionUpdateService.this.notifyAll();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void getPermissionFail(int requestCode) {
                        synchronized (LUA_VersionUpdateService.this) {
                            LUA_VersionUpdateService.this.notifyAll();
                        }
                    }
                }, PermissionHelper.STORAGE);
            }
        };

        // Started while the monitor is held, so a notify cannot come before the wait.
        synchronized (this) {
            thread.start();
            try {
                // Waits with no timeout; an interrupt is printed and the method returns as if the
                // attempt had ended.
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the app's label from its own package info; returns null if the package name cannot be
     * found.
     */
    public static  String getAppName(Context context)
    {
        try
        {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e)
        {

            e.printStackTrace();
        }
        return null;
    }

    @Override
    public LuaTable toLuaTable() {
        LuaTable luaTable = new LuaTable();
        luaTable.map.put("version","2");
        return luaTable;
    }

    @Override
    public boolean singleton() {
        return true;
    }
}
