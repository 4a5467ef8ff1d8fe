/*
 * Gathers the string keys, event names and integer download-state codes that the download code
 * shares through this interface.
 */
package mk.download.constant;

public interface Constant {
    String KEY_APP_NAME = "Key_App_Name";
    String KEY_APP_ICON = "Key_App_Icon";
    String KEY_DOWN_URL = "Key_Down_Url";
    String KEY_WIFI_OPEN = "Key_Wifi_open";
    String KEY_IS_APK = "Key_Is_Apk";
    String KEY_FILE_PATH = "Key_File_Path";
    String KEY_IS_SHOW_DIALOG = "Key_Is_Show_Dialog";
    String DOWNLOAD_SUCCESS = "downloadSuccess";
    String DOWNLOAD_FAILED = "downloadFailed";
    String DOWNLOAD_PROGRESS = "downloadProgress";
    String DOWNLOAD_IN_WIFI_OPEN = "downloadInWifiOpen";
    String FILE_ALRADY_DOWNLOAD = "fileAlreadyDownload";

    String KEY_BROCASTER_TYPE = "key_brocaster_type";
    String KEY_BROCASTER_SUCCESS_TYPE = "key_brocaster_success_type";


    // 启动下载
    int DOWNLOAD_START = 0;
    // 下载中
    int DOWNLOAD_RUNNING = 1;
    // 下载完成
    int DOWNLOAD_END = 2;
    // 下载错误
    int DOWNLOAD_ERROR = 3;
    // 下载暂停
    int DOWNLOAD_PAUSED = 4;
    // 下载等待
    int DOWNLOAD_PENDING = 5;
    // 下载取消或失败
    int DOWNLOAD_CANCEL = 6;
    /**
     * Retry is the highest code; the states run from 0 through 7 with no gaps or repeats, so each
     * int names exactly one state.
     */
    int DOWNLOAD_RETRY = 7;
}
