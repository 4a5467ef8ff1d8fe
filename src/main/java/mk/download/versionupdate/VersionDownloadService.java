/*
 * Handles each start request on a fresh thread. The thread opens an HTTP connection, streams the
 * body into a ".tmp" file beside the target, checks the byte count against the declared length,
 * and renames the part over the target. Exactly one success or failure broadcast follows per
 * request. stopSelf(startId) ends the service only once no later start is pending, so overlapping
 * downloads can each finish.
 */
package mk.download.versionupdate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mk.download.constant.Constant;

/**
 * Downloads one file per start: Constant.KEY_DOWN_URL to Constant.KEY_FILE_PATH (a ".tmp" file renamed
 * when complete), on its own thread. It reports through broadcasts of ACTION_DOWNLOAD, limited to this
 * app's package and carrying the download's KEY_DOWN_URL and KEY_FILE_PATH, whose
 * Constant.KEY_BROCASTER_TYPE extra is DOWNLOAD_PROGRESS (with EXTRA_CURRENT and EXTRA_TOTAL),
 * DOWNLOAD_SUCCESS or DOWNLOAD_FAILED.
 */
public class VersionDownloadService extends Service {

    private static final String TAG = "VersionDownloadService";

    public static final String ACTION_DOWNLOAD = "mk.download.versionupdate.DOWNLOAD";
    public static final String EXTRA_CURRENT = "current";
    public static final String EXTRA_TOTAL = "total";

    /**
     * In milliseconds, applied separately to connecting and to each wait for data; a stalled read
     * throws and ends in DOWNLOAD_FAILED.
     */
    private static final int TIMEOUT_MS = 15000;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // START_NOT_STICKY means the system doesn't restart the service with a null intent after
        // killing it, so these extras come from a real start request.
        final String url = intent.getStringExtra(Constant.KEY_DOWN_URL);
        final String path = intent.getStringExtra(Constant.KEY_FILE_PATH);
        new Thread() {
            @Override
            public void run() {
                try {
                    download(url, new File(path));
                    // Sent only after the rename has succeeded, so a listener that receives the
                    // path finds the complete file there.
                    sendBroadcast(report(Constant.DOWNLOAD_SUCCESS, url, path));
                } catch (Exception e) {
                    Log.e(TAG, "download of " + url + " failed: " + e);
                    sendBroadcast(report(Constant.DOWNLOAD_FAILED, url, path));
                }
                // Reached after either report, so a failed download also releases its start.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Intent report(String type, String url, String path) {
        Intent intent = new Intent(ACTION_DOWNLOAD);
        // Targeting the app's own package is what lets the helper's not-exported receiver hear the
        // report.
        intent.setPackage(getPackageName());
        intent.putExtra(Constant.KEY_BROCASTER_TYPE, type);
        intent.putExtra(Constant.KEY_DOWN_URL, url);
        intent.putExtra(Constant.KEY_FILE_PATH, path);
        return intent;
    }

    private void download(String url, File file) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            // Only 200 counts. Partial content, and redirects that HttpURLConnection won't follow
            // itself such as http to https, end here as failures.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            // -1 when the server gives no length, and also when the length exceeds int range,
            // since getContentLength returns an int.
            long total = conn.getContentLength();
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Writing to a side file means a reader of the target path never sees a half-written
            // download.
            File part = new File(file.getPath() + ".tmp");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    // one progress report per whole percent (or per chunk when the length is unknown)
                    int percent = total > 0 ? (int) (current * 100 / total) : lastPercent + 1;
                    // With total 10,000,000 and full 8192-byte reads, the first chunk reports 0%.
                    // The next eleven stay at 0% and are skipped, and the thirteenth, at 106,496
                    // bytes, reports 1%. With an unknown length every chunk reports.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        // Reports carry the final path, not the ".tmp" one, because the helper
                        // matches on that path.
                        Intent progress = report(Constant.DOWNLOAD_PROGRESS, url, file.getPath());
                        progress.putExtra(EXTRA_CURRENT, current);
                        progress.putExtra(EXTRA_TOTAL, total);
                        sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Catches a body shorter or longer than declared, for example when a dropped
            // connection shows up as end of stream. With an unknown length there is nothing to
            // check against.
            if (total > 0 && part.length() != total) {
                part.delete();
                throw new Exception("incomplete: " + part.length() + " of " + total + " bytes");
            }
            // File.renameTo may fail on some platforms when the destination exists, so an older
            // copy is removed first.
            if (file.exists()) {
                file.delete();
            }
            if (!part.renameTo(file)) {
                throw new Exception("can't write " + file);
            }
        } finally {
            // Sits in the outer finally, so the connection is released even when the status check
            // or file setup throws before any stream opens.
            conn.disconnect();
        }
    }
}
