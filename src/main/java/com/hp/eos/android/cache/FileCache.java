/*
 * Reads application resource files as bytes or streams through a per-sandbox in-memory block
 * cache, keyed by normalized absolute path with the file's last-modified time as version. On a
 * miss it reads the file from disk and, if that yields nothing, resolves the prepackaged copy
 * through the sandbox's PrepkgFileManager, then caches the bytes. The static map creates one 10
 * MiB cache per sandbox hash code on first use, and cleanByGlobalSandbox drops it along with the
 * sandbox's bitmap cache in RealtimeDrawable. unpackageFile separately writes a prepackaged file
 * out into the app folder.
 */
package com.hp.eos.android.cache;

import android.util.Log;

import com.hp.eos.android.jni.CMemoryBlockLruCache;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 文件管理功能类
 *
 */
public final class FileCache {

    private static final String TAG = FileCache.class.getSimpleName();

    /**
     * 获得指定文件的字节流对象
     *
     * @param sandbox 请求对应的 GlobalSandbox 实例
     * @param path 资源文件的路径
     * @param version 资源文件的版本号
     * @return 文件的字节流对象
     */
    public static InputStream getStream(GlobalSandbox sandbox, String path, long version) {
        // A null result is treated as a cache miss by readFileStream.
        return getBlockLruCache(sandbox).getStream(path, version);
    }

    /**
     * [解包]将资源文件解包至所属应用文件夹的同等文件结构中
     *
     * @param srcFile 资源文件
     * @param sandbox AppSandbox
     * @return 解包成功后的资源文件
     *         解包失败返回传入的file
     */
    public static File unpackageFile(File srcFile, AppSandbox sandbox) {
        try {
            PrepkgFileManager prepkgFileManager = sandbox.getGlobalSandbox().prepkgFileManager;
            String absolutePath = srcFile.getAbsoluteFile().getAbsolutePath();
            // Strips the apps root plus "/" and then the first segment, the app id. For example,
            // root /sdcard/apps and file /sdcard/apps/app1/img/a.png give path app1/img/a.png and
            // relativePath img/a.png. If no "/" remains, index is -1 and the whole path is kept.
            String sdcardPath = sandbox.getGlobalSandbox().getAppsRoot().getAbsolutePath()+"/";
            String path = absolutePath.replace(sdcardPath ,"");
            int index = path.indexOf("/");
            String relativePath = path.substring(index+1, path.length());

            // A file is extracted only when a prepackage manager exists and holds this entry for
            // the sandbox's app id.
            if (prepkgFileManager!=null&&prepkgFileManager.isExists(sandbox.getAppId(), relativePath)) {
                byte[] fileBytes = prepkgFileManager.resolve(sandbox.getAppId(), relativePath);
                if(fileBytes != null) {
                    File local = new File(sandbox.getAppPath(), relativePath);
                    if (!local.getParentFile().exists()) {
                        local.getParentFile().mkdirs();
                    }
                    // Overwrites any existing local file with the resolved bytes.
                    FileOutputStream fos = new FileOutputStream(local);
                    fos.write(fileBytes);
                    fos.flush();
                    fos.close();

                    return local;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The input file comes back unchanged when there is no entry, the bytes are null, or
        // writing fails.
        return srcFile;
    }

    /**
     * 获得资源文件的字节数组
     *
     * @param file 资源文件
     * @param sandbox GlobalSandbox
     * @return 资源文件的字节数组
     * @throws IOException 读取资源发生异常
     */
    public static byte[] readLibRes(File file, GlobalSandbox sandbox) throws IOException {
        // Without a prepackage manager there is nothing to resolve, and callers treat null as not
        // found.
        if (sandbox.prepkgFileManager==null){
            return null;
        }
        String absolutePath = file.getAbsoluteFile().getAbsolutePath();
        String sdcardPath = sandbox.getAppsRoot().getAbsolutePath()+"/";
        String path = absolutePath.replace(sdcardPath ,"");
        int index = path.indexOf("/");
        // The first path segment after the apps root is the app id used to resolve the file.
        String period = path.substring(0, index);
        String relativePath = path.substring(index+1, path.length());

        return sandbox.prepkgFileManager.resolve(period, relativePath);
    }

    /**
     * 资源文件是否存在
     * @param srcFile 资源文件
     * @param period 资源所属应用
     * @param sandbox GlobalSandbox
     * @return 存在则返回 true
     */
    public static boolean isExist(File srcFile,String period, GlobalSandbox sandbox) {
        String absolutePath = srcFile.getAbsoluteFile().getAbsolutePath();
        String sdcardPath = sandbox.getAppsRoot().getAbsolutePath()+"/";
        String path = absolutePath.replace(sdcardPath ,"");
        int index = path.indexOf("/");
        String relativePath = path.substring(index+1, path.length());

        boolean isExist = false;
        // Any exception from the lookup is printed, and the method returns false.
        try{
            if (sandbox.prepkgFileManager==null){
                return false;
            }

            isExist = sandbox.prepkgFileManager.isExists(period,relativePath);
        }catch (Exception e){
            e.printStackTrace();
        }
        return isExist;

    }

    /**
     * 获取 file 字节流 对象
     * 先从缓存中取，不存在再从文件中获取
     *
     * @param file 需要获取字节流的 File 对象
     * @param sandbox 请求对应的 GlobalSandbox 实例
     * @return file 指定文件的字节流对象
     */
    public static InputStream readFileStream(File file, GlobalSandbox sandbox) {
        InputStream inputStream = null;
        try {
            // Normalizing makes different spellings of one path share a cache key. Using
            // lastModified as the version makes a rewritten file miss its old entry, and a file
            // missing from disk gets version 0.
            String path = org.apache.commons.io.FilenameUtils.normalize(file.getAbsolutePath());
            long lastModified = file.lastModified();
            inputStream = FileCache.getStream(sandbox, path, lastModified);
            if (inputStream != null){
                Log.d("loadimage", "[filecache]\thit " + file.getAbsolutePath());
            }else{
                // The stream is opened directly on the file. The file is read again into the cache
                // only if it is under 1 MiB (1,048,576 bytes), so larger files are streamed but
                // never cached.
                if(file!=null && file.exists() && file.isFile()) {
                    inputStream = FileUtils.openInputStream(file);
                    if(file.length() < 1024*1024) {
                        FileCache.put(sandbox, path, lastModified, FileUtils.readFileToByteArray(file));
                    }
                }

                // Falls back to prepackaged bytes when the file is not on disk.
                if (inputStream==null){
                    byte[] bytes = readLibRes(file, sandbox);
                    if (bytes!=null){
                        inputStream = new ByteArrayInputStream(bytes);
                        if(bytes.length < 1024*1024) {
                            FileCache.put(sandbox, path, lastModified, bytes);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Read errors are logged and return null rather than a partial stream.
            Log.w(TAG, e.getLocalizedMessage());
            return null;
        }
        return inputStream;
    }

    /**
     * 返回缓存中的指定请求对应的数据块
     * @param sandbox 请求对应的 GlobalSandbox 实例
     * @param path 资源文件的路径
     * @param version 资源文件的版本号
     * @return 缓存中的指定请求对应的数据块
     */
    public static byte[] get(GlobalSandbox sandbox, String path, long version) {
        return getBlockLruCache(sandbox).get(path, version);
    }

    /**
     * 缓存的新建
     * 根据请求参数创建缓存，并缓存指定资源文件和数据块
     * @param sandbox 请求对应的 GlobalSandbox 实例
     * @param path 需要缓存的对应资源文件的路径
     * @param version 需要缓存的对应资源文件的版本号
     * @param block 需要缓存的数据块
     */
    public static void put(GlobalSandbox sandbox, String path, long version, byte[] block) {
        // The block cache's put takes the block before the version, unlike this method's order.
        getBlockLruCache(sandbox).put(path, block, version);
    }

    /**
     * 10 MiB, 10,485,760 bytes, for each sandbox.
     */
    private static final int CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Keyed by the sandbox's hash code, not by the sandbox object.
     */
    private static final HashMap<Integer, CMemoryBlockLruCache> caches = new HashMap<Integer, CMemoryBlockLruCache>();

    /**
     * 返回指定 GlobalSandbox 实例对应的 CMemoryBlockLruCache 实例，若不存在则新建缓存并返回
     * @param sandbox 请求对应的 GlobalSandbox 实例
     * @return 指定 GlobalSandbox 实例对应的 CMemoryBlockLruCache 实例
     */
    public static CMemoryBlockLruCache getBlockLruCache(GlobalSandbox sandbox) {
        // Created on first request for a sandbox.
        CMemoryBlockLruCache cache = caches.get(sandbox.hashCode());
        if (cache==null){
            cache = new CMemoryBlockLruCache(CACHE_SIZE);
            caches.put(sandbox.hashCode(),cache);
        }
        return cache;
    }

    /**
     * 读取并缓存资源文件的数据
     * @param file 资源文件
     * @param sandbox 请求对应的 GlobalSandbox 实例
     * @return 资源文件的byte[]数据
     */
    public static byte[] readFile(File file, GlobalSandbox sandbox) {
        if (file==null){
            return null;
        }
        try {
            String path = org.apache.commons.io.FilenameUtils.normalize(file.getAbsolutePath());
            long lastModified = file.lastModified();
            // Same lookup order as readFileStream, but it returns bytes and caches disk and
            // prepackaged data of any size.
            byte[] block = FileCache.get(sandbox, path, lastModified);

            if ((block == null) && file.exists() && file.isFile()) {
                block = FileUtils.readFileToByteArray(file);
                FileCache.put(sandbox, path, lastModified, block);
            }

            if (block ==null){
                byte[] tmp = readLibRes(file, sandbox);
                if (tmp!=null){
                    FileCache.put(sandbox, path, lastModified, tmp);
                    block = tmp;
                }
            }
            return block;
        } catch (IOException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        return null;
    }

    public static byte[] readFile(String file, GlobalSandbox sandbox) {
        // A null or empty path returns null without touching the cache.
        if (StringUtils.isEmpty(file))
            return null;
        return readFile(new File(file), sandbox);
    }

    /**
     * 清除指定 GlobalSandbox 实例相关的所有缓存
     * @param sandbox 请求对应的 GlobalSandbox 实例
     */
    public static void cleanByGlobalSandbox(GlobalSandbox sandbox) {
        CMemoryBlockLruCache cache = caches.get(sandbox.hashCode());
        if (cache!=null){
            // The cache is evicted and then removed from the map, so the next getBlockLruCache
            // call creates a fresh one.
            cache.evictAll();
            caches.remove(sandbox.hashCode());
        }

        // The sandbox's bitmap cache in RealtimeDrawable is keyed by the same hash code and is
        // cleared the same way.
        BitmapLruCache bitmapLruCache = RealtimeDrawable.bitmpaCaches.get(sandbox.hashCode());
        if (bitmapLruCache!=null){
            bitmapLruCache.evictAll();
            RealtimeDrawable.bitmpaCaches.remove(sandbox.hashCode());
        }
    }

}
