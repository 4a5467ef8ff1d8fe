/*
 * Declares the download contract and provides one shared implementation through the constant
 * downloadService, so callers use DownloadService.downloadService instead of building their own.
 */
package com.hp.marykay.channel.utils;

import com.hp.eos.android.view.ProgressMonitor;

/**
 * Fetches a URL into a file, resuming from an earlier part file; each download is keyed by its
 * UUURL, which is prepared before the download and can be aborted while it runs.
 */
public interface DownloadService {

    /**
     * Interface fields are implicitly static and final, so this one instance is shared by the
     * whole process.
     */
    DownloadService downloadService = new DownloadServiceImpl();

    void prepare(UUURL downloadUrl);

    void abort(UUURL downloadUrl);

    boolean download(UUURL downloadUrl, String destFile, ProgressMonitor callback);

    /**
     * A URL made unique: every instance is its own key, so two tasks fetching the same URL keep
     * separate requests.
     */
    class UUURL {
        /**
         * UUURL has no equals or hashCode, so identity decides: two instances with the same url
         * are two different keys.
         */
        private final String url;

        public UUURL(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
