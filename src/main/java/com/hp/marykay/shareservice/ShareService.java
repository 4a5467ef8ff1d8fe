/*
 * Exposes sharing and viewing actions as a service object. Text is shared as a plain-text
 * ACTION_SEND. Files are shared by turning a path into a content URI through FileProvider and
 * launching a chooser. Each share tries the root activity first and falls back to the current
 * activity, returning 0 when a chooser starts and 1 when both attempts throw. The class also
 * counts the activities that can view a URL, opens an in-app web view, shows a document with
 * ACTION_VIEW, and keeps a LuaFunction in a static field.
 */
package com.hp.marykay.shareservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;
import com.hp.marykay.webview.WebViewActivity;

import java.io.File;
import java.util.List;

public class ShareService extends AbstractLuaTableCompatible implements IService {

    private static final String TAG = "ShareService";

    /**
     * Used only by openWebView and showDoc; the share methods launch from RuntimeContext
     * activities instead.
     */
    private Context context;

    public ShareService(Context context) {
        this.context = context;
    }

    public String root_path = "";

    /**
     * 分享文本
     */
    public int shareURL(String text, String title) {
        // The title is only the chooser's heading, not an extra on the shared intent.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            RuntimeContext.getRootActivity().startActivity(Intent.createChooser(shareIntent, title));
        } catch (Throwable t) {
            // 根Activity启动失败时改用当前Activity
            try {
                RuntimeContext.getCurrentActivity().startActivity(Intent.createChooser(shareIntent, title));
            } catch (Throwable e) {
                Log.e(TAG, e + "");
                return 1;
            }
        }
        return 0;
    }

    /**
     * The path goes straight to File, so it is used as given; getUriForFile throws
     * IllegalArgumentException for files outside the provider's configured paths, and that
     * exception reaches the caller instead of producing 1.
     */
    public int shareData(String path, String type, String title) {
        return startSendData(getUri(new File(path)), type, title);
    }

    public int shareDataLocal(String path, String type, String title) {
        // The path is relative to the configured storage home on external storage; for example, a
        // storage home "app" and a path "doc.pdf" resolve to external/app/doc.pdf.
        File file = new File(Environment.getExternalStorageDirectory(), SystemConfig.CURRENT.getStorageHome() + "/" + path);
        return startSendData(getUri(file), type, title);
    }

    /**
     * Resolves the path the same way as shareDataLocal but needs no instance.
     */
    public static int shareDataTest(String path, String type, String title) {
        File file = new File(Environment.getExternalStorageDirectory(), SystemConfig.CURRENT.getStorageHome() + "/" + path);
        return startSendData(getUri(file), type, title);
    }

    /**
     * The authority is read from the share_provider string resource, so it must match the
     * authority declared for the provider; the root activity serves as the Context.
     */
    private static Uri getUri(File file) {
        return FileProvider.getUriForFile(RuntimeContext.getRootActivity(), RuntimeContext.getRootActivity().getResources().getString(R.string.share_provider), file);
    }

    public static int startSendData(Uri uri, String type, String title) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(type);

        // Gives the receiving app temporary read access to the content URI; without it the target
        // cannot open the stream.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            RuntimeContext.getRootActivity().startActivity(Intent.createChooser(intent, title));
        } catch (Throwable t) {
            // 根Activity启动失败时改用当前Activity
            try {
                RuntimeContext.getCurrentActivity().startActivity(Intent.createChooser(intent, title));
            } catch (Throwable e) {
                // Both launches failed, so the URI path is logged to identify the file.
                Log.e(TAG, "Can't open file " + uri.getPath());
                Log.e(TAG, e + "");
                return 1;
            }
        }
        return 0;
    }

    // 判断特定url是否可以成功跳转
    public int isUrlAvailable(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // Returns the number of activities that can handle ACTION_VIEW for the URL, so 0 means
            // nothing can open it; any exception, such as a null URL, also ends in 0.
            return RuntimeContext.getCurrentActivity().getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY).size();
        } catch (Throwable t) {
            // 任何异常都视为不可跳转
        }
        return 0;
    }

    // 打开内部h5页面
    public void openWebView(String url) {
        // WebViewActivity reads the address from the "url" extra.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public void showDoc(String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The url argument is treated as a local file path and converted into a content URI.
        Uri uri = getUri(new File(url));
        intent.setData(uri);
        // setFlags replaces any existing flags with only the read-grant flag.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // On API level 19 and below, read access is also granted explicitly to each package that
        // resolves the intent, in addition to the intent flag.
        if (Build.VERSION.SDK_INT <= 19) {
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        // The view starts only when some activity resolves; otherwise nothing happens and no
        // ActivityNotFoundException is thrown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Static, so every instance shares it and each addOnForegroundCB call overwrites the previous
     * callback.
     */
    public static LuaFunction FGcallback;

    public void addOnForegroundCB(LuaFunction callback) {
        FGcallback = callback;
    }

    @Override
    public boolean singleton() {
        return true;
    }

}
