/*
 * Parses the app index of a package file. The last 8 bytes hold a long that gives where the index
 * starts. At that point come two magic shorts, a short app count and then, for each app, its name,
 * its fixed paths and its skin table. Only the skin descriptors are read here, and the files
 * inside a skin are read later through each skin's offset and length. The File overload closes its
 * file, while the other leaves it open with the pointer just past the last app.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityApp;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

public class MobilityAppReader {

    public List<MobilityApp> load(File file) throws IOException {
        RandomAccessFile accessFile = new RandomAccessFile(file, "r");
        // The file must be at least 8 bytes long, because a shorter one gives a negative seek,
        // which raises an IOException.
        accessFile.seek(accessFile.length() - 8);
        // Get App Start Position
        long startPos = accessFile.readLong();
        accessFile.seek(startPos);

        if (!verifyMagicNumber(accessFile)) {
            throw new IllegalArgumentException("Failed to verify the magic number for app index file.");
        }

        List<MobilityApp> apps = loadApps(accessFile);

        accessFile.close();

        return apps;
    }

    public List<MobilityApp> load(RandomAccessFile accessFile) throws IOException {
        accessFile.seek(accessFile.length() - 8);
        // Get App Start Position
        long startPos = accessFile.readLong();
        accessFile.seek(startPos);

        if (!verifyMagicNumber(accessFile)) {
            throw new IllegalArgumentException("Failed to verify the magic number for app index file.");
        }

        List<MobilityApp> apps = loadApps(accessFile);

        return apps;

    }

    private List<MobilityApp> loadApps(RandomAccessFile accessFile) throws IOException {
        short appCount = loadAppCount(accessFile);
        // A count of zero or less yields null rather than an empty list, so callers must check for
        // null.
        if (appCount <= 0) {
            return null;
        }

        List<MobilityApp> apps = new LinkedList<MobilityApp>();
        for (int i = 0; i < appCount; ++i) {
            apps.add(loadApp(accessFile));
        }

        return apps;
    }

    private MobilityApp loadApp(RandomAccessFile accessFile) throws IOException {
        String appName = loadAppName(accessFile);

        List<String> fixedPaths = loadFixedPaths(accessFile);

        List<MobilityAppSkin> skins = new LinkedList<MobilityAppSkin>();

        // Each skin record is 14 bytes: three shorts for smallest width, width and height, then an
        // int offset and an int length.
        short skinCount = accessFile.readShort();
        for (int i = 0; i < skinCount; ++i) {
            short smallestWidth = accessFile.readShort();
            short width = accessFile.readShort();
            short height = accessFile.readShort();
            int skinOffset = accessFile.readInt();
            int skinLength = accessFile.readInt();

            skins.add(new MobilityAppSkin(smallestWidth, width, height, skinOffset, skinLength));
        }

        return new MobilityApp(appName, fixedPaths, skins);
    }

    private List<String> loadFixedPaths(RandomAccessFile accessFile) throws IOException {
        List<String> fixedPaths = new LinkedList<String>();
        // Each fixed path is stored as an int byte length followed by that many bytes, decoded
        // with the platform default charset.
        short fixedPathCount = accessFile.readShort();
        for (int i = 0; i < fixedPathCount; ++i) {
            int fixedPath_byte_len = accessFile.readInt();
            byte[] fixedPath_bytes = new byte[fixedPath_byte_len];
            accessFile.read(fixedPath_bytes);
            String fixedPath = new String(fixedPath_bytes);

            fixedPaths.add(fixedPath);
        }

        return fixedPaths;
    }

    private String loadAppName(RandomAccessFile accessFile) throws IOException {
        // The app name has a short length prefix, unlike the int prefix used for fixed paths.
        short appNameLenOfBytes = accessFile.readShort();
        byte[] appNameBytes = new byte[appNameLenOfBytes];
        accessFile.read(appNameBytes);
        return new String(appNameBytes);
    }

    private short loadAppCount(RandomAccessFile accessFile) throws IOException {
        return accessFile.readShort();
    }

    private boolean verifyMagicNumber(RandomAccessFile accessFile) throws IOException {
        short first = accessFile.readShort();
        short second = accessFile.readShort();
        // Both shorts must match the fixed values, and the casts make the int literals compare as
        // signed 16-bit values.
        return first == (short) 0xabbe && second == (short) 0xbabe;
    }
}
