/*
 * Serves file contents from one packed archive, Bootstrap/data.bat under appsPath, through a
 * single shared instance. The constructor reads the header into files, keyed by appsPath + "/" +
 * the stored path. getBytes then looks up a full path and seeks to that entry's offset on the
 * shared RandomAccessFile.
 */
package com.hp.eos.android.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class ReadAppsRes {

    public static class FileInfo {
        String filePath;
        short filePathSize;// 2byte
        int fileLength;// 4byte
        int fileOffset;// 4byte

        @Override
        public String toString() {
            return "FileInfo [filePath=" + filePath + ", filePathSize="
                    + filePathSize + ", fileLength=" + fileLength
                    + ", fileOffset=" + fileOffset + "]";
        }
    }

    public static ReadAppsRes mRead;
    public String appsPath;
    RandomAccessFile read;

    HashMap<String, FileInfo> files = new HashMap<>();

    private ReadAppsRes(String appsPath) {
        this.appsPath = appsPath;
        readHead();
    }

    /**
     * Only the first call's appsPath is used; later calls return the existing instance whatever
     * path they pass, and the no-argument overload returns null until then.
     */
    public static ReadAppsRes getReadAppsRes(String appsPath) {
        if (mRead == null) {
            mRead = new ReadAppsRes(appsPath);
        }
        return mRead;
    }

    public static ReadAppsRes getReadAppsRes() {
        return mRead;
    }

    public byte[] getByte(File file) {
        return getBytes(file.getPath());
    }

    public byte[] getBytes(String fileName) {
        try {
            FileInfo finfo = files.get(fileName);
            if (finfo == null)
                return null;
            byte[] bytes = new byte[finfo.fileLength];
            // seek and read share one file pointer, so they run together under a lock on the file.
            synchronized (read) {
                read.seek(finfo.fileOffset);
                read.read(bytes);
            }
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Header: entry count, then per entry: path length, path, data length, data offset
    public void readHead() {
        try {
            read = new RandomAccessFile(new File(appsPath, "Bootstrap/data.bat"), "r");
            // Numbers are read big-endian, as RandomAccessFile does; a read error stops indexing
            // and keeps the entries read so far.
            int fileSize = read.readInt();
            for (int i = 0; i < fileSize; i++) {
                FileInfo f = new FileInfo();
                f.filePathSize = read.readShort();
                byte[] b = new byte[f.filePathSize];
                read.read(b);
                f.filePath = new String(b, "utf-8");
                f.fileLength = read.readInt();
                f.fileOffset = read.readInt();
                files.put(appsPath + "/" + f.filePath, f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
