/*
 * Reads the file list of one skin from the skin index of a package file. The constructor finds the
 * index through the second-to-last long of the file and checks its magic shorts. The first load
 * then reads a pool of path strings, and every load reads the skin's entries, each of which names
 * its path by an index into that pool.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityAppFile;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MobilityAppSkinReader {
    private RandomAccessFile skinIndexFile;

    private String[] constPool = null;

    public MobilityAppSkinReader(RandomAccessFile skinIndexFile) throws IOException {
        this.skinIndexFile = skinIndexFile;

        // This index's start offset sits 16 bytes before the end, just before the app index offset
        // that MobilityAppReader reads.
        skinIndexFile.seek(skinIndexFile.length() - 2*8);
        this.skinIndexFile.seek(this.skinIndexFile.readLong());

        if (!verifyMagicNumber(skinIndexFile)) {
            throw new IllegalArgumentException("Failed to verify the magic number for skin index file.");
        }
    }

    private boolean verifyMagicNumber(RandomAccessFile accessFile) throws IOException {
        return accessFile.readShort() == (short) 0xabba && accessFile.readShort() == (short) 0xbabe;
    }

    public void load(MobilityAppSkin skin) throws IOException {
        // The pool is read from wherever the file pointer stands, so the first load must happen
        // before anything else moves the shared pointer away from the end of the magic shorts.
        initConstPool();

        loadFiles(skin);
    }

    private void loadFiles(MobilityAppSkin skin) throws IOException {
        int skinOffset = skin.getOffset();
        int skinLength = skin.getLength();

        skinIndexFile.seek(skinOffset);

        // Each entry is 13 bytes: an int pool index, an int offset, an int length and one format
        // byte. The loop stops once the file pointer reaches skinLength.
        while (skinIndexFile.getFilePointer() < skinLength) {
            int poolIdx = skinIndexFile.readInt();

            String path = constPool[poolIdx];
            int offset = skinIndexFile.readInt();
            int length = skinIndexFile.readInt();
            byte data_format = skinIndexFile.readByte();

            skin.addFile(new MobilityAppFile(path, offset, length, data_format));
        }
    }

    private void initConstPool() throws IOException {
        // The pool is read once and reused for every later skin.
        if (this.constPool == null) {
            int constPoolSize = skinIndexFile.readInt();
            this.constPool = new String[constPoolSize];

            for (int i = 0; i < constPoolSize; ++i) {
                int len = skinIndexFile.readInt();
                byte[] bytes = new byte[len];
                skinIndexFile.read(bytes);
                String path = new String(bytes);
                this.constPool[i] = path;
            }
        }
    }
}
