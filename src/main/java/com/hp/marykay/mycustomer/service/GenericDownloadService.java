/*
 * Manages downloads keyed by infoId: adding, looking up, listing, resuming, pausing, stopping and
 * deleting them, with each action giving back a GenericDownloadInfo or a result.
 */
package com.hp.marykay.mycustomer.service;

import com.hp.eos.android.data.EOSList;

public interface GenericDownloadService {
    public GenericDownloadInfo query(String infoId);

    public GenericDownloadInfo add(String infoId, String url, String path, boolean check);

    public boolean delete(String infoId);

    public EOSList allDownloadInfos();

    public GenericDownloadInfo resume(String infoId);

    public GenericDownloadInfo stop(String infoId);

    public GenericDownloadInfo pause(String infoId);
}
