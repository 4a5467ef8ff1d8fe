/*
 * Starts a one-shot download built from the Builder's settings. On the main thread it first shows
 * a confirm dialog, or downloads at once when no dialog is wanted. The download step registers a
 * receiver on the application context before it starts VersionDownloadService, then turns the
 * service's broadcasts for this URL and path into listener calls. The receiver unregisters itself
 * on success or failure. After a successful APK download the installer is opened before the
 * listener hears of it.
 */
package mk.download.versionupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import mk.download.R;
import mk.download.constant.Constant;
import mk.download.utils.PopupDialog;
import mk.download.utils.SDCardUtil;

/**
 * Downloads a new version of the app: asks first in a PopupDialog when showDialog is set, then has
 * VersionDownloadService fetch the file into SDCardUtil.getFilePath, reports start, progress, success,
 * failure or cancel to the listener on the main thread, and for an APK opens the system installer on it.
 */
public class VersionDownloadHelper {

    private static final String TAG = "VersionDownloadHelper";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Used for the dialog, string lookups and the FileProvider; download() switches to the
     * application context for the receiver and the service, whose registrations are not tied to an
     * activity.
     */
    private final Context context;
    private final String appName;
    private final String downloadUrl;
    private final boolean isApk;
    private final boolean showDialog;

    private VersionDownloadHelper(Builder builder) {
        this.context = builder.context;
        this.appName = builder.appName;
        this.downloadUrl = builder.downloadUrl;
        this.isApk = builder.isApk;
        this.showDialog = builder.showDialog;
    }

    /** May be called from any thread. */
    public void startVersionDownload(final VersionDownLoadListener listener) {
        // Posting to the main looper lets callers on worker threads start a download, since the
        // dialog must be shown on the main thread. Even a main-thread caller gets the work one
        // looper turn later, not inside this call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (showDialog) {
                    confirm(listener);
                } else {
                    download(listener);
                }
            }
        });
    }

    private void confirm(final VersionDownLoadListener listener) {
        // The two buttons are the way out shown here: the positive one leads to download and the
        // negative one to downloadCancel, each after dismissing the dialog.
        new PopupDialog.Builder(context)
                .setTitle(context.getString(R.string.vupdate_title, appName))
                .setMessage(R.string.vupdate_message)
                .setPositiveButton(R.string.vupdate_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        download(listener);
                    }
                })
                .setNegativeButton(R.string.vupdate_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.downloadCancel();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    private void download(final VersionDownLoadListener listener) {
        final Context app = context.getApplicationContext();
        String fileName = isApk ? appName + ".apk" : Uri.parse(downloadUrl).getLastPathSegment();
        // getFilePath's result is joined directly, so it must end in a separator. The same string
        // goes to the service and is compared in the receiver, so neither side may change it.
        final String path = SDCardUtil.getFilePath(context) + fileName;

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // every helper's receiver hears every download: only this one's reports count
                if (!downloadUrl.equals(intent.getStringExtra(Constant.KEY_DOWN_URL))
                        || !path.equals(intent.getStringExtra(Constant.KEY_FILE_PATH))) {
                    return;
                }
                String type = intent.getStringExtra(Constant.KEY_BROCASTER_TYPE);
                if (Constant.DOWNLOAD_PROGRESS.equals(type)) {
                    // Missing extras read as 0. total is -1 when the server sent no usable length,
                    // because the service passes getContentLength on unchanged.
                    listener.downloadProgress(intent.getLongExtra(VersionDownloadService.EXTRA_CURRENT, 0),
                            intent.getLongExtra(VersionDownloadService.EXTRA_TOTAL, 0));
                } else if (Constant.DOWNLOAD_SUCCESS.equals(type)) {
                    // Unregistering before the callbacks leaves no receiver behind even if install
                    // or the listener throws; progress reports keep it registered.
                    app.unregisterReceiver(this);
                    if (isApk) {
                        // install catches its own errors, so downloadSuccess still follows when no
                        // installer could be opened.
                        install(new File(path));
                    }
                    listener.downloadSuccess(path);
                } else if (Constant.DOWNLOAD_FAILED.equals(type)) {
                    app.unregisterReceiver(this);
                    listener.downloadFailed();
                }
            }
        };
        // The filter matches on the action alone; the URL and path check above picks out this
        // download's reports.
        IntentFilter filter = new IntentFilter(VersionDownloadService.ACTION_DOWNLOAD);
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps' broadcasts out. The
        // service's reports are addressed to this package, so they still arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }

        // The receiver is registered before the service starts, so not even the first progress
        // report can arrive before it exists.
        Intent service = new Intent(app, VersionDownloadService.class);
        service.putExtra(Constant.KEY_DOWN_URL, downloadUrl);
        service.putExtra(Constant.KEY_FILE_PATH, path);
        app.startService(service);
        // This fires once the service has been asked to start, before any bytes have arrived.
        listener.downloadStart();
    }

    private void install(File apk) {
        try {
            Uri uri = Build.VERSION.SDK_INT >= 24
                    ? FileProvider.getUriForFile(context, context.getString(R.string.share_provider), apk)
                    : Uri.fromFile(apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME_TYPE);
            // NEW_TASK is needed because context need not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "can't open the installer for " + apk + ": " + e);
        }
    }

    /**
     * Settings left unset stay null or false. downloadUrl must be set, because download() parses
     * it and the receiver compares it; appName is used in the dialog title and in the APK's file
     * name.
     */
    public static class Builder {
        private final Context context;
        private String appName;
        private String downloadUrl;
        private boolean isApk;
        private boolean showDialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder downloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public Builder isApk(boolean isApk) {
            this.isApk = isApk;
            return this;
        }

        public Builder showDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public VersionDownloadHelper build() {
            return new VersionDownloadHelper(this);
        }
    }
}
