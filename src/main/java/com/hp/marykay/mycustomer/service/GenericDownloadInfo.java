/*
 * Tracks one download (its id, URL, target path and progress), writes status and progress changes
 * to the download table and pushes each change to registered Lua watchers and an optional Android
 * Handler. resume() either marks the download complete at once, when the target file already
 * exists, or queues a Run on a shared thread pool. Run hands the request to GenericDownloader with
 * a ProgressMonitor that turns byte counts into a 0..1000 scale, and with a redirect listener that
 * records URL changes. setInfoId must be called before setUrl, because the request object captures
 * the id when the URL is set.
 */
package com.hp.marykay.mycustomer.service;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaFunctionWatcher;
import com.hp.marykay.mycustomer.service.GenericDownloadServiceImpl.DownloadStatus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;

public class GenericDownloadInfo extends AbstractLuaTableCompatible implements IGenericDownloadInfo {
    private String url;
    private String infoId;
    private String path;
    private int progress;

    /**
     * Guarded by its own monitor; updateProgress copies the list under that lock before calling
     * watchers, so a watcher added during a notification does not disturb the loop.
     */
    private List<LuaFunction> progressWatchers = new ArrayList<LuaFunction>();
    private DownloadStatus status;
    private GenericRedirectListener redirectListener;
    /**
     * Held weakly, so this object does not keep the Handler reachable; a cleared reference just
     * skips the native update.
     */
    public WeakReference<Handler> nativeProgressHandler;

    /**
     * Filled by the monitor's two-argument init; it is the divisor when progress is scaled to
     * 0..1000.
     */
    private long totalSize;
    private long currentSize;

    private GenericDownloader.UUURL downloadRequest;

    /**
     * One pool is shared by every instance, so at most ten downloads run at once and later ones
     * wait in the pool's queue.
     */
    private static final Executor EXECUTORS = Executors.newFixedThreadPool(10);

    private List<LuaFunction> statusWatchers = new ArrayList<LuaFunction>();

    /**
     * Replaced on each resume; the monitor's perform locks on whichever Run is current.
     */
    private Run run;

    public GenericDownloadInfo() {
    }

    /**
     * The status is persisted and broadcast first, so watchers learn of the stop before the
     * request is aborted.
     */
    public void stop() {
        this.updateStatus(DownloadStatus.DownloadStatusStop);
        GenericDownloader.getInstance().abortRequest(downloadRequest);
    }

    public void pause() {
        this.updateStatus(DownloadStatus.DownloadStatusPause);
        GenericDownloader.getInstance().abortRequest(downloadRequest);
    }

    public void resume() {
        // An existing file at the path counts as finished: both sizes take its length, progress
        // jumps to 1000 and no request is made.
        File file = new File(this.path);
        if (file.exists()) {
            this.currentSize = this.totalSize = file.length();
            this.updateProgress(1000);
            this.updateStatus(DownloadStatus.DownloadStatusComplete);
            return;
        }

        this.updateStatus(DownloadStatus.DownloadStatusRunning);
        this.run = new Run();
        GenericDownloader.getInstance().prepareRequest(downloadRequest);
        EXECUTORS.execute(this.run);
    }

    /**
     * The enum ordinal is what the status column stores and what watchers receive, so reordering
     * DownloadStatus changes both.
     */
    public void updateStatus(DownloadStatus status) {
        this.status = status;
        SQLiteDatabase db = GenericDownloadServiceImpl.openDatabase();
        db.execSQL("update download set status=? where infoId=?", new Object[]{status.ordinal(), this.infoId});
        GenericDownloadServiceImpl.closeDatabase(db);
        List<LuaFunction> watchers;
        synchronized (statusWatchers) {
            watchers = new ArrayList<LuaFunction>(statusWatchers);
        }
        for (LuaFunction f : watchers) {
            f.executeWithoutReturnValue(this, status.ordinal());
        }
    }

    public void updateProgress(int progress) {
        this.progress = progress;
        SQLiteDatabase db = GenericDownloadServiceImpl.openDatabase();
        // Progress 1000 also stores the complete status in the same statement, but status watchers
        // are told only when updateStatus runs, as done() does next.
        if (this.progress == 1000) {
            this.status = DownloadStatus.DownloadStatusComplete;
            db.execSQL("update download set progress=?,status=? where infoId=?", new Object[]{this.progress, this.status.ordinal(), infoId});
        } else {
            db.execSQL("update download set progress=? where infoId=?", new Object[]{this.progress, infoId});
        }
        GenericDownloadServiceImpl.closeDatabase(db);

        List<LuaFunction> watchers;
        synchronized (progressWatchers) {
            watchers = new ArrayList<LuaFunction>(progressWatchers);
        }
        for (LuaFunction f : watchers) {
            f.executeWithoutReturnValue(this, this.progress);
        }
        if (nativeProgressHandler != null) {
            Handler handler = nativeProgressHandler.get();
            if (handler != null) {
                // The native side gets the 0..1000 value in arg1.
                Message msg = new Message();
                msg.arg1 = this.progress;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public LuaFunctionWatcher addProgressWatcher(LuaFunction c) {
        synchronized (progressWatchers) {
            progressWatchers.add(c);
        }
        return new LuaFunctionWatcher(c);
    }

    @Override
    public LuaFunctionWatcher addStatusWatcher(LuaFunction c) {
        synchronized (statusWatchers) {
            statusWatchers.add(c);
        }
        return new LuaFunctionWatcher(c);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getInfoId() {
        return infoId;
    }

    public void setInfoId(String infoId) {
        this.infoId = infoId;
    }

    public void setUrl(String url) {
        this.url = url;
        // The request is built from the current infoId, so an id set later is not part of it.
        this.downloadRequest = new GenericDownloader.UUURL(url, this.infoId);
    }

    public void setPath(String path) {
        this.path = path;
        // The size is reset until the downloader reports a length through init.
        this.totalSize = 0;
    }

    public String getUrl() {
        return this.url;
    }

    public String getPath() {
        return this.path;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public int _LUA_getStatus() {
        return this.status.ordinal();
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void addRedirectListener(GenericRedirectListener listener) {
        this.redirectListener = listener;
    }

    private class Run implements Runnable {

        @Override
        public void run() {
            GenericDownloader.getInstance().download(downloadRequest, path, new ProgressMonitor() {

                @Override
                public long perform(long progress) {
                    // The sum is capped at the total: with 900 of 1000 done and a step of 200,
                    // currentSize becomes 1000, not 1100.
                    currentSize = Math.min(currentSize + progress, totalSize);
                    synchronized (run) {
                        try {
                            // At the total nothing is sent here; done() reports 1000. Otherwise,
                            // for example, 1000 of 4000 bytes gives 1000*1000/4000 = 250.
                            if (currentSize != totalSize) {
                                // progress is reported on a 0..1000 scale
                                updateProgress((int) (currentSize * 1000 / totalSize));
                            }
                        } catch (Exception e) {
                            // Persistence or watcher errors are printed so that perform still
                            // returns the count to the downloader.
                            e.printStackTrace();
                        }
                    }
                    return currentSize;
                }

                @Override
                public void init(long length) {
                }

                @Override
                public void init(long length, long progress) {
                    // The starting offset lets a partly written file resume counting from where it
                    // stopped.
                    totalSize = length;
                    currentSize = progress;
                }

                @Override
                public void done() {
                    currentSize = totalSize;
                    updateProgress(1000);
                    updateStatus(DownloadStatus.DownloadStatusComplete);
                }

                @Override
                public void cancel() {
                    // A cancelled transfer is recorded as paused, not stopped.
                    updateStatus(DownloadStatus.DownloadStatusPause);
                }
            }, new GenericRedirectListener() {

                @Override
                public void redirect(GenericDownloadInfo info, String newURL) {
                    if (info == null) {
                        // A null info means the redirect belongs to this download.
                        info = GenericDownloadInfo.this;
                    }
                    // Only a real change is recorded and forwarded; the request object built in
                    // setUrl is left as it was.
                    if (!StringUtils.equals(info.url, newURL)) {
                        info.url = newURL;
                        if (info.redirectListener != null) {
                            info.redirectListener.redirect(info, newURL);
                        }
                    }
                }
            });
        }
    }
}
