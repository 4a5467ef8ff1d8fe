/*
 * Tracks one download for the UI. start sets RUNNING, prepares the URL with the shared
 * DownloadService and runs a DownAsyncTask on a pool of 100 threads; stop sets STOP, clears the
 * worker's running flag and aborts the service request. The worker's ProgressMonitor updates
 * currentSize, totalSize and lastProgress and notifies the listener while running is true. When
 * download returns, the worker sets FINISHED or STOP, but only if it is still the current
 * asyncTask. State changes and listener calls synchronize on the task.
 */
package com.hp.marykay.channel.utils;

import android.view.View;

import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DownloadTask {

    /**
     * At most 100 downloads run at once; further tasks wait in the pool's queue.
     */
    private static final Executor EXECUTORS = Executors.newFixedThreadPool(100);

    private DownloadService.UUURL downloadUrl;

    private long currentSize;

    private long totalSize;

    private int lastProgress;

    private String dest;

    private State state;

    private DownAsyncTask asyncTask;

    private DownloadTaskListener listener;

    private View view;

    class DownAsyncTask implements Runnable {

        /**
         * Set by start and cleared by stop under the task's lock; while false, the worker no
         * longer notifies the listener.
         */
        private boolean running;

        @Override
        public void run() {
            boolean ok = DownloadService.downloadService.download(downloadUrl,
                    dest, new ProgressMonitor() {
                        @Override
                        public void init(long totalSize) {
                        }

                        @Override
                        public void init(long totalSize, long haveDone) {
                            // Values come from the service, e.g. 10000 total with 5000 already on
                            // disk after a resume.
                            DownloadTask.this.totalSize = totalSize;
                            DownloadTask.this.currentSize = haveDone;
                        }

                        @Override
                        public long perform(long length) {
                            // Clamped so that the last chunk cannot overshoot: 9000 plus 8192 with
                            // a total of 10000 gives 10000.
                            currentSize = Math
                                    .min(currentSize + length, totalSize);
                            synchronized (DownloadTask.this) {
                                if (running) {
                                    listener.onUpdate(DownloadTask.this);
                                }
                            }

                            // For example, 5000 of 10000 gives 50; a zero total yields 0 instead
                            // of a division by zero.
                            lastProgress = (int) (getTotalSize() != 0 ? (getCurrentSize() * 100 / getTotalSize()) : 0);

                            return currentSize;
                        }

                        @Override
                        public void done() {
                            currentSize = DownloadTask.this.totalSize;
                        }

                        @Override
                        public void cancel() {
                        }
                    });

            synchronized (DownloadTask.this) {
                // A worker replaced by a later stop and start must not overwrite the newer
                // worker's state.
                if (asyncTask != this) {
                    return;
                }
                if (ok) {
                    state = State.FINISHED;
                } else {
                    state = State.STOP;
                }

                if (running) {
                    listener.onUpdate(DownloadTask.this);
                }
            }
        }
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    /**
     * Starts as FINISHED, so start has no effect on a task built this way.
     */
    public DownloadTask() {
        state = State.FINISHED;
    }

    public DownloadTask(String downloadUrl, String dest,
                        DownloadTaskListener listener) {
        this.downloadUrl = new DownloadService.UUURL(downloadUrl);
        this.dest = dest;

        // 如果临时文件已经存在，则将它的长度作为currentSize，以便断点续传
        this.currentSize = new File(dest + ".part").exists() ? new File(dest
                + ".part").length() : 0;
        // Stays Long.MIN_VALUE until the worker's init reports the real size; the progress
        // computed below then truncates to 0.
        this.totalSize = Long.MIN_VALUE;
        this.state = State.STOP;
        this.listener = listener;
        this.lastProgress = (int) (getTotalSize() != 0 ? (getCurrentSize() * 100 / getTotalSize()) : 0);
    }

    public synchronized void start() {
        // Only a stopped task can start; a FINISHED task is never restarted.
        if (this.state != State.STOP) {
            return;
        }

        this.state = State.RUNNING;
        // prepare must come before the worker runs, because the service refuses to download a URL
        // with no registered request.
        DownloadService.downloadService.prepare(this.downloadUrl);
        asyncTask = new DownAsyncTask();
        asyncTask.running = true;
        EXECUTORS.execute(asyncTask);
    }

    public synchronized void stop() {
        if (this.state != State.RUNNING) {
            return;
        }

        this.state = State.STOP;
        // The flag is cleared before aborting, so the worker sends no further listener updates and
        // then sets STOP itself.
        this.asyncTask.running = false;
        DownloadService.downloadService.abort(this.downloadUrl);
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public String getDest() {
        return dest;
    }

    public State getState() {
        return this.state;
    }

    public enum State {
        RUNNING, STOP, FINISHED
    }

    public DownloadService.UUURL getUuurl() {
        return this.downloadUrl;
    }

    public int getLastProgress() {
        return lastProgress;
    }

    public void setLastProgress(int lastProgress) {
        this.lastProgress = lastProgress;
    }
}
