/*
 * Adds display fields to a DownloadTask: id, icon, size, duration and title. They are plain
 * get/set properties with no checks, and any of them may be null.
 */
package com.hp.marykay.channel.utils;

/**
 * A download task for one video, carrying what the download manager shows for it.
 */
public class VideoDownloadTask extends DownloadTask {

    private String id;

    private String icon;

    /**
     * Size in megabytes, as text.
     */
    private String size;

    /**
     * Length in seconds, as text.
     */
    private String duration;

    private String title;

    /**
     * Leaves URL, destination and listener to DownloadTask's own no-argument constructor.
     */
    public VideoDownloadTask() {
        super();
    }

    /**
     * URL, destination and listener go unchanged to DownloadTask; the display fields start null
     * and are set afterwards through the setters.
     */
    public VideoDownloadTask(String downloadUrl, String dest, DownloadTaskListener listener) {
        super(downloadUrl, dest, listener);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
