package com.hp.eos.prepkg.reader.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One skin of a preinstalled app: the screen it was made for, where its file records lie in the
 * package (offset, and the end of the records as read by MobilityAppSkinReader) and its file table,
 * filled lazily by the reader. Paths are relative to the app folder.
 */
public class MobilityAppSkin {

    private final short smallWidth;

    private final short width;

    private final short height;

    private final int offset;

    private final int length;

    private final Map<String, MobilityAppFile> files = new LinkedHashMap<String, MobilityAppFile>();

    private List<String> fixedPaths = Collections.emptyList();

    public MobilityAppSkin(short smallestWidth, short width, short height, int offset, int length) {
        this.smallWidth = smallestWidth;
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.length = length;
    }

    public short getSmallWidth() {
        return smallWidth;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    void setFixedPaths(List<String> fixedPaths) {
        this.fixedPaths = fixedPaths == null ? Collections.<String>emptyList() : fixedPaths;
    }

    /**
     * Adds a file record; a file that is one of the app's fixed paths, or lies under one, is marked
     * to stay in the package.
     */
    public void addFile(MobilityAppFile file) {
        for (String fixedPath : fixedPaths) {
            String dir = fixedPath.endsWith("/") ? fixedPath : fixedPath + "/";
            if (file.getPath().equals(fixedPath) || file.getPath().startsWith(dir)) {
                file.setInfixedPath(true);
                break;
            }
        }
        files.put(file.getPath(), file);
    }

    public Iterable<MobilityAppFile> getFiles() {
        return files.values();
    }

    /**
     * @return the file with that path relative to the app folder, or null
     */
    public MobilityAppFile getFileByPath(String path) {
        return files.get(path);
    }
}
