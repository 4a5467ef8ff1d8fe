/*
 * Events arrive in this order: downloadStart, any number of downloadProgress, then downloadSuccess
 * or downloadFailed. downloadCancel comes instead of all of them.
 */
package mk.download.versionupdate;

/**
 * What a version download reports, on the main thread.
 */
public interface VersionDownLoadListener {

    void downloadStart();

    void downloadSuccess(String apkPath);

    void downloadProgress(long currentLength, long totalLength);

    void downloadFailed();

    /** The user declined the download in the confirm dialog. */
    void downloadCancel();
}
