package com.hp.eos.prepkg.reader.model;

/**
 * One file of a skin: its path relative to the app folder and where its bytes lie in the package.
 */
public class MobilityAppFile {

    private final String path;

    private final int offset;

    private final int length;

    private final byte dataFormat;

    private boolean infixedPath;

    public MobilityAppFile(String path, int offset, int length, byte dataFormat) {
        this.path = path;
        this.offset = offset;
        this.length = length;
        this.dataFormat = dataFormat;
    }

    public String getPath() {
        return path;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /**
     * @return true if the file lies under one of the app's fixed paths: it stays in the package
     */
    public boolean isInfixedPath() {
        return infixedPath;
    }

    void setInfixedPath(boolean infixedPath) {
        this.infixedPath = infixedPath;
    }
}
