/*
 * Downloads a URL into a local file over HTTP and can resume a partial download. prepare registers
 * one HttpGet per UUURL in a shared map, and download only works after that, because doDownload
 * returns false when no request is registered. doDownload writes to "<dest>.part" and sends a
 * Range header based on that file's length. It accepts a 200 (rewrite from offset 0) or a 206
 * (seek to the Content-Range start), reports progress to a ProgressMonitor, and checks the map
 * between chunks so that abort ends the transfer. On success the part file is renamed or copied to
 * the destination and the request entry is removed.
 */
package com.hp.marykay.channel.utils;

import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.view.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.NullArgumentException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadServiceImpl implements DownloadService {

    /**
     * In-flight requests keyed by UUURL; every access synchronizes on this map, and doDownload
     * treats a missing key as a sign that the download was aborted.
     */
    private Map<DownloadService.UUURL, HttpRequestBase> requests;

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    private static final String TAG = "DownloadServiceImpl";

    public DownloadServiceImpl() {
        super();
        requests = new HashMap<DownloadService.UUURL, HttpRequestBase>();
    }

    @Override
    public void prepare(DownloadService.UUURL downloadUrl) {
        // A second prepare for a URL that is already registered keeps the first request.
        synchronized (requests) {
            if (!requests.containsKey(downloadUrl)) {
                requests.put(downloadUrl, new HttpGet(downloadUrl.getUrl()));
            }
        }
    }

    @Override
    public void abort(DownloadService.UUURL downloadUrl) {
        synchronized (requests) {
            // Removing the entry before aborting lets a running doDownload see the key gone at its
            // next chunk and return false; an unknown URL is a no-op.
            if (requests.containsKey(downloadUrl)) {
                HttpRequestBase request = requests.remove(downloadUrl);
                request.abort();
            }
        }
    }

    @Override
    public boolean download(DownloadService.UUURL downloadUrl, String destFile,
                            ProgressMonitor callback) {
        // The public entry makes exactly one attempt.
        return download(downloadUrl, destFile, 1, callback);
    }

    private boolean download(DownloadService.UUURL downloadUrl, String destFile,
                             int retry, ProgressMonitor callback) {

        if (downloadUrl.getUrl() == null) {
            throw new NullArgumentException("url");
        }

        if (destFile == null) {
            throw new NullArgumentException("destFile");
        }

        if (retry <= 0) {
            throw new IllegalArgumentException("retryCount must greater than zero");
        }

        // Data goes to destFile plus ".part", e.g. "a.zip" becomes "a.zip.part", whose length is
        // the resume offset on a later attempt.
        File downloadFile = new File(destFile + ".part");
        for (int i = 0; i < retry; i++) {
            if (doDownload(downloadUrl, downloadFile, callback)) {
                // If the destination already exists, the part file is copied over it and kept;
                // otherwise it is renamed. A failed copy deletes the part file and returns false.
                if (new File(destFile).exists()) {
                    try {
                        FileUtils.copyFile(downloadFile, new File(destFile));
                    } catch (IOException e) {
                        downloadFile.delete();
                        return false;
                    }
                } else {
                    downloadFile.renameTo(new File(destFile));
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Each call builds a new client, so downloads share no connection state.
     */
    private HttpClient getHttpClient() {
        return createHttpClient();
    }

    /**
     * Create a new HTTP HttpClient instance.
     */
    private static HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setSocketBufferSize(params, DEFAULT_BUFFER_SIZE);

        // Timeouts and the user agent come from SystemConfig.CURRENT only when it is set;
        // otherwise the library defaults apply.
        if (SystemConfig.CURRENT != null) {
            HttpConnectionParams.setConnectionTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
            HttpConnectionParams.setSoTimeout(params, SystemConfig.CURRENT.getHttpTimeout());
            HttpProtocolParams.setUserAgent(params, SystemConfig.CURRENT.getHttpUserAgent() + " (Apache HttpClient)");
        }

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        // A single-connection manager is enough because each client serves one request.
        ClientConnectionManager cm = new SingleClientConnManager(params, schemeRegistry);

        return new DefaultHttpClient(cm, params);

    }

    /**
     * Matches a Content-Range value such as "bytes 5000-9999/10000", capturing start, end and
     * total size.
     */
    private static final Pattern PATTERN_RANGE = Pattern
            .compile("bytes\\s(\\d+)\\-(\\d+)/(\\d+)");

    private boolean doDownload(DownloadService.UUURL downloadUrl, File destFile,
                               ProgressMonitor callback) {

        RandomAccessFile out = null;
        long start = 0;
        long contentLength = Long.MIN_VALUE;
        HttpResponse response = null;
        StatusLine statusLine = null;

        // The existing part file's length becomes the resume offset; a new file instead needs its
        // parent directories created first.
        if (destFile.exists()) {
            start = destFile.length();
        } else {
            File parent = destFile.getParentFile();
            if (!parent.exists() || !parent.isDirectory()) {
                parent.mkdirs();
            }
        }

        HttpRequestBase request;
        // No entry means the URL was never prepared or was already aborted or finished, so no
        // network request is made.
        synchronized (requests) {
            request = requests.get(downloadUrl);
            if (request == null) {
                return false;
            }
        }

        // For example, a 5000-byte part file produces "Range: bytes=5000-".
        if (start != 0) {
            // 发生断点续传
            request.addHeader("Range", "bytes=" + start + "-");
        }

        // Execute the request
        try {
            // A failed execute cancels the callback and returns false, leaving any part file in
            // place for a later resume.
            response = getHttpClient().execute(request);
        } catch (IOException e) {
            Log.d(TAG, "Unable to execute the HTTP request to access: "
                    + downloadUrl.getUrl(), e);
            if (callback != null) {
                callback.cancel();
            }
            return false;
        }

        statusLine = response.getStatusLine();
        if (statusLine == null) {
            Log.d(TAG, "Unable to get the response status from: "
                    + downloadUrl.getUrl());
            if (callback != null) {
                callback.cancel();
            }

            return false;
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Log.d(TAG, "Unable to get the response entry from: "
                    + downloadUrl.getUrl());
            if (callback != null) {
                callback.cancel();
            }

            return false;
        }

        int statusCode = statusLine.getStatusCode();
        // A 200 means the server ignored the Range header, so any partial data is discarded and
        // the whole body is written from offset 0; contentLength stays Long.MIN_VALUE when the entity
        // reports no length.
        if (statusCode == HttpStatus.SC_OK) {
            // 请求成功，服务器返回完整内容，从文件开头写入
            contentLength = entity.getContentLength();
            start = 0;

        } else if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
            // 断点续传成功
            Header contentRangeHeader = response
                    .getFirstHeader("Content-Range");
            // A 206 without Content-Range cannot be placed in the file, so it counts as a failure.
            if (contentRangeHeader == null) {
                Log.d(TAG,
                        "Unable to get the Content-Range with 206 (Partial) from: "
                                + downloadUrl.getUrl());
                if (callback != null) {
                    callback.cancel();
                }
                return false;
            }

            Matcher matcher = PATTERN_RANGE.matcher(contentRangeHeader
                    .getValue());
            if (matcher.matches()) {
                // Content-Range的格式为"bytes startBytes-endBytes/totalBytes"

                start = Long.parseLong(matcher.group(1));
                Long.parseLong(matcher.group(2));
                // Here contentLength is the total resource size, not the remaining bytes: "bytes
                // 5000-9999/10000" gives start 5000 and contentLength 10000.
                contentLength = Long.parseLong(matcher.group(3));
                // A start beyond the local length would leave a gap in the file and is rejected; a
                // smaller start is accepted and overwrites from that offset.
                if (start > destFile.length()) {
                    // start值不对
                    Log.d(TAG,
                            "Get invalid Content-Range with 206 (Partial) from: "
                                    + downloadUrl.getUrl());
                    if (callback != null) {
                        callback.cancel();
                    }
                    return false;
                }
            } else {
                Log.d(TAG,
                        "Get invalid Content-Range with 206 (Partial) from: "
                                + downloadUrl.getUrl());
                if (callback != null) {
                    callback.cancel();
                }
                return false;
            }
        } else {
            Log.d(TAG, "Get invalid status code " + statusCode + " from: "
                    + downloadUrl.getUrl());
            if (callback != null) {
                callback.cancel();
            }

            return false;
        }

        // Open the target file and seek to the write position
        try {
            out = new RandomAccessFile(destFile, "rw");
            if (statusCode == HttpStatus.SC_OK) {
                // Truncation drops the old partial data so that a full body shorter than the
                // previous file leaves no stale tail.
                out.setLength(0);
            }
            out.seek(start);
            if (callback != null) {
                // The monitor gets the total and the bytes already present, e.g. (10000, 5000) for
                // a half-done resume.
                callback.init(contentLength, start);
            }

            InputStream input = null;
            try {
                input = entity.getContent();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    boolean hasRequest;
                    // Checked once per chunk: after abort removes the key, the loop cancels and
                    // returns false, keeping the bytes already written.
                    synchronized (requests) {
                        hasRequest = requests.containsKey(downloadUrl);
                    }
                    if (!hasRequest) {
                        // 下载已被中止，回调一次cancel
                        if (callback != null) {
                            callback.cancel();
                        }

                        return false;
                    }

                    // Bytes are written before perform is called, so reported progress counts only
                    // data that is already in the file.
                    out.write(buffer, 0, read);

                    if (callback != null) {
                        callback.perform(read);
                    }
                }
            } catch (Exception e) {
                // Any failure while streaming, including one thrown by the callback, cancels and
                // returns false, leaving the part file for a resume.
                if (callback != null) {
                    callback.cancel();
                }
                return false;
            } finally {
                IOUtils.closeQuietly(input);
                try {
                    // Consuming the entity releases the connection even when the read loop ended
                    // early.
                    entity.consumeContent();
                } catch (IOException ex) {
                    // Ignore
                }
            }
        } catch (Exception e) {
            // Failures while opening, truncating or seeking the file, or from callback.init, end
            // up here.
            if (callback != null) {
                callback.cancel();
            }
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        if (callback != null) {
            // The monitor hears done before the request is removed from the map.
            callback.done();
        }

        // Success removes the entry, so downloading the same URL again needs a new prepare.
        synchronized (requests) {
            if (requests.containsKey(downloadUrl)) {
                HttpRequestBase tempRequest = requests.remove(downloadUrl);
                tempRequest.abort();
            }
        }

        return true;
    }
}
