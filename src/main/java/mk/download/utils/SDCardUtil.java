/*
 * Resolves and creates folders under the app's own files storage, choosing external or internal
 * storage by mount state. Each public getter builds vendorapp plus one subfolder and returns that
 * folder's path ending in a slash.
 */
package mk.download.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SDCardUtil {

    /**
     * Throwing here blocks instances even through reflection; every member is static.
     */
    private SDCardUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Only the fully mounted state counts; storage mounted read-only reports a different state and
     * yields false.
     */
    private static boolean isSDCardEnable() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);

    }

    private static String getSDCardPath() {
        return Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator;
    }

    /**
     * Uses the app's external files folder when storage is mounted, else internal files. Either
     * way the returned path ends with a separator, so a folder name can be appended.
     */
    public static String getSDPath(Context context) {
        if (isSDCardEnable()) {
            File sdPath = context.getExternalFilesDir("");
            return sdPath.getAbsolutePath() + File.separator;
        } else {
            File sdPath = context.getFilesDir();
            return sdPath.getAbsolutePath() + File.separator;
        }
    }

    /**
     * 返回存放录音文件的路径
     * @return 路径
     */
    public static String getRecordPath(Context context) {


        // The results of mkdirs and mkdir are ignored, so the path is returned even if a folder
        // could not be created. getPhotoTemp and getFilePath repeat the same steps with other
        // subfolder names.
        File file = new File(getSDPath(context) + "vendorapp");
        if (!file.exists()) {
            file.mkdirs();
        }
        File record = new File(file, "record");
        if (!record.exists()) {
            record.mkdir();
        }
        return record.toString() + "/";
    }

    /**
     * 返回保存拍照文件的文件夹
     * @param context 上下文
     * @return 文件夹路径
     */
    public static String getPhotoTemp(Context context) {
        File file = new File(getSDPath(context) + "vendorapp");
        if (!file.exists()) {
            file.mkdirs();
        }
        File record = new File(file, "phototemp");
        if (!record.exists()) {
            record.mkdir();
        }
        return record.toString() + "/";
    }

    public static String getFilePath(Context context) {
        File file = new File(getSDPath(context) + "vendorapp");
        if (!file.exists()) {
            file.mkdirs();
        }
        File record = new File(file, "file");
        if (!record.exists()) {
            record.mkdir();
        }
        return record.toString() + "/";
    }
}
