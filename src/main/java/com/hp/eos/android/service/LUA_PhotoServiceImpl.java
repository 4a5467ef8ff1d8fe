/*
 * Finds JPEG and PNG images through Android's MediaStore, turns each row into a LuaImage and hands
 * the results to Lua callbacks once storage permission is granted. getAllImagesByContentProvider
 * does the query and is shared by every entry point. load runs it on a LoadThread and groups the
 * images by parent folder into maps. getAllPhoto and the DCIM, Downloads and Pictures getters run
 * it inside the permission callback and pass a flat list. setCurrentState must be called first,
 * since each permission check reaches the Android context through state; isloading is shared
 * between load and LoadThread.
 */
package com.hp.eos.android.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LUA_PhotoServiceImpl implements IService, LuaTableCompatibleState {

    private String TAG = this.getClass().getName();


    /**
     * Every permission check below gets its Context through this state, so it must be set before
     * any public method is called.
     */
    @Override
    public void setCurrentState(LuaState L) {
        this.state = L;
    }

    LuaState state;


    /**
     * Scans the whole library off the UI thread and returns folder groups. A call made while an
     * earlier LoadThread is still running is dropped, and a denied permission means the callback
     * never fires.
     */
    public void load(final Object callback) {

        if (!isloading) {
            final PermissionHelper permissionHelper = new PermissionHelper();
            permissionHelper.checkPermission(
                    OSUtils.getSandbox(state).getGlobalSandbox().getContext(),
                    new PermissionHelper.PermissionHelperListener() {
                        @Override
                        public void getPermissionSuccess(int code) {

                            // The LoadThread constructor is what sets isloading, so the guard
                            // above only takes effect once permission has been granted and the
                            // task has been built.
                            LoadThread task1 = new LoadThread(
                                    callback);
                            task1.execute();
                        }

                        @Override
                        public void getPermissionFail(int code) {

                        }
                    }, PermissionHelper.STORAGE
            );

        }

    }

    /**
     * Queries the whole library synchronously inside the permission callback and passes the flat,
     * newest-first list to the Lua function. Nothing is reported when permission is denied.
     */
    public void getAllPhoto(final Object callback) {
        PermissionHelper permissionHelper = new PermissionHelper();
        permissionHelper.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(),
                new PermissionHelper.PermissionHelperListener() {
                    @Override
                    public void getPermissionSuccess(int code) {

                        ArrayList<LuaImage> allImages = getAllImagesByContentProvider(null);
                        if (callback != null && callback instanceof LuaFunction) {
                            ((LuaFunction) callback).executeWithoutReturnValue(allImages);
                        }

                    }

                    @Override
                    public void getPermissionFail(int code) {

                    }
                }, PermissionHelper.STORAGE);

    }

    /**
     * Returns one LuaImage per MediaStore row whose MIME type matches one of five JPEG/PNG
     * spellings, newest modification first. A null Folder lists the whole library. Otherwise a row
     * is kept only when its file path starts with Folder, so nested folders match too: with Folder
     * "/sdcard/DCIM", "/sdcard/DCIM/Camera/a.jpg" is included. An empty list comes back when the
     * query gives no cursor or no rows.
     */
    public ArrayList<LuaImage> getAllImagesByContentProvider(String Folder) {

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = CAPManager.getContext().getContentResolver();
        ArrayList<LuaImage> imageItems = new ArrayList<LuaImage>();

        // On API 17 and above, size, width and height are read straight from the provider's
        // columns. Older releases build each item with LuaImage.initByPath instead.
        if (Build.VERSION.SDK_INT >= 17) {
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.HEIGHT,
                    MediaStore.Images.ImageColumns.WIDTH,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED};

            // Six placeholders: the path pattern, then five MIME types, in the same order as the
            // six selectionArgs below.
            String selection = MediaStore.Images.Media.DATA + " like ?" + " and (" + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =?)";

            // The trailing % makes the LIKE clause a prefix match on the file path. The value is
            // thrown away when Folder is null.
            String folder = Folder + "%";

            String[] selectionArgs = new String[]{folder, "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG",};
            // Without a folder, the path clause and its argument are dropped together, which keeps
            // five placeholders matched with five arguments.
            if (Folder == null) {
                selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =?";
                selectionArgs = new String[]{"image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG",};
            }
            // Sorting by DATE_MODIFIED descending puts the most recently modified image first in
            // the returned list.
            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " desc");

            if (cursor == null) {
                return imageItems;
            }

            if (cursor.moveToFirst()) {

                do {
                    LuaImage item = new LuaImage();
                    //ID
                    item._id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));

                    long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
                    int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
                    int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));

                    item.size = size;
                    item.height = height;
                    item.width = width;

                    //路径
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    item.path = path;

                    File f = new File(path);


                    // order is the name of the image's parent directory, for example "Camera" for
                    // "/sdcard/DCIM/Camera/a.jpg". LoadThread groups images by it, and a path with
                    // no parent gets "".
                    if (f.getParentFile() != null)
                        item.order = f.getParentFile().getName();
                    else {
                        item.order = "";
                    }


                    //添加时间和修改时间
                    item.creationDate = (cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
                    // Both MediaStore timestamps count seconds since the epoch and are copied as
                    // strings, with no conversion.
                    item.modificationDate = (cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));

                    //文件名称
                    item.fileNmae = f.getName();


                    imageItems.add(item);
                } while (cursor.moveToNext());

                cursor.close();
            }
        } else {
            // Same query and filters as the branch above, but without the WIDTH and HEIGHT
            // columns, which this branch does not read.
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED};

            String selection = MediaStore.Images.Media.DATA + " like ?" + " and (" + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =?)";

            String folder = Folder + "%";

            String[] selectionArgs = new String[]{folder, "image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG",};
            if (Folder == null) {
                selection = MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =? or " + MediaStore.Images.Media.MIME_TYPE + " =?";
                selectionArgs = new String[]{"image/jpg", "image/jpeg", "image/png", "image/JPG", "image/JPEG",};
            }

            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " desc");

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (cursor == null) {
                return imageItems;
            }
            if (cursor.moveToFirst()) {
                do {
                    //路径
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    // Apart from id, dates and order, the item's fields come from
                    // LuaImage.initByPath. The File below is built from item.path, not from the
                    // cursor's path.
                    LuaImage item = LuaImage.initByPath(path);

                    //ID
                    item._id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID));

                    File f = new File(item.path);

                    //添加时间和修改时间
                    item.creationDate = (cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
                    item.modificationDate = (cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));

                    // Same grouping key as in the API 17+ branch: the parent directory name, or ""
                    // when there is none.
                    if (f.getParentFile() != null)
                        item.order = f.getParentFile().getName();
                    else {
                        item.order = "";
                    }


                    imageItems.add(item);

                } while (cursor.moveToNext());

                cursor.close();
            }
        }
        return imageItems;
    }

    /**
     * Lists images under the public DCIM directory, nested folders such as DCIM/Camera included,
     * and passes them to the callback. If the directory is missing or permission is denied, the
     * callback is not called.
     */
    public void getCameraPhoto(final Object callback) {

        PermissionHelper permission = new PermissionHelper();
        permission.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int code) {
                File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (f != null && f.exists()) {
                    ArrayList<LuaImage> imgs = getAllImagesByContentProvider(f.getAbsolutePath());

                    if (callback != null && callback instanceof LuaFunction) {
                        ((LuaFunction) callback).executeWithoutReturnValue(imgs);
                    }

                }
            }

            @Override
            public void getPermissionFail(int code) {

            }
        }, PermissionHelper.STORAGE);

    }

    /**
     * Works like getCameraPhoto, but limited to the public Downloads directory. A missing
     * directory or a denied permission again means no callback.
     */
    public void getDownloadPhoto(final Object callback) {


        PermissionHelper permission = new PermissionHelper();
        permission.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int code) {
                File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (f != null && f.exists()) {
                    ArrayList<LuaImage> imgs = getAllImagesByContentProvider(f.getAbsolutePath());

                    if (callback != null && callback instanceof LuaFunction) {
                        ((LuaFunction) callback).executeWithoutReturnValue(imgs);
                    }

                }

            }

            @Override
            public void getPermissionFail(int code) {

            }
        }, PermissionHelper.STORAGE);


    }

    /**
     * Works like getCameraPhoto, but limited to the public Pictures directory.
     */
    public void getPicturePhoto(final Object callback) {

        PermissionHelper permission = new PermissionHelper();
        permission.checkPermission(OSUtils.getSandbox(state).getGlobalSandbox().getContext(), new PermissionHelper.PermissionHelperListener() {
            @Override
            public void getPermissionSuccess(int code) {
                File f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (f != null && f.exists()) {
                    ArrayList<LuaImage> imgs = getAllImagesByContentProvider(f.getAbsolutePath());
                    if (callback != null && callback instanceof LuaFunction) {
                        ((LuaFunction) callback).executeWithoutReturnValue(imgs);
                    }

                }


            }

            @Override
            public void getPermissionFail(int code) {

            }
        }, PermissionHelper.STORAGE);

    }

    /**
     * Walks a directory tree depth first and appends the absolute path of each file whose
     * lower-cased name ends in jpg, png or jpeg. Hidden subdirectories are not entered, but hidden
     * files are still checked. A plain file or an unreadable directory adds nothing, because
     * listFiles returns null for it. Paths are added to the caller's list, which is never cleared
     * first.
     */
    public void getFiles(File file, ArrayList<String> filePaths) {

        //如果这个路径是文件夹
        if (file.listFiles() != null) {
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    //递归文件夹，如果文件夹不是隐藏的
                    if (!f.isHidden()) {
                        getFiles(f, filePaths);
                    }
                    //不是文件夹，就添加到集合
                } else {
                    String fileName = f.getName().toLowerCase();
                    if (fileName.endsWith("jpg") || fileName.endsWith("png") || fileName.endsWith("jpeg")) {
                        filePaths.add(f.getAbsolutePath());
                    }
                }
            }
        }
    }

    @Override
    public boolean singleton() {
        return true;
    }

    /**
     * True from LoadThread construction until its onPostExecute. load checks it so that only one
     * library scan through load is in progress.
     */
    boolean isloading;

    /**
     * AsyncTask that queries the whole library in doInBackground and delivers folder groups to the
     * Lua callback in onPostExecute, which Android runs on the UI thread.
     */
    public class LoadThread extends AsyncTask<String, String, ArrayList<HashMap<String, Object>>> {
        Object callback;

        public LoadThread(Object callback) {
            isloading = true;
            this.callback = callback;
        }

        /**
         * Sorts images by folder name, ignoring case, then puts them into Groups in order of first
         * appearance, so groups come out alphabetical. Collections.sort is stable, so each group
         * keeps the newest-first order of the query. Groups are matched through Group.equals,
         * which is case-sensitive: orders "Camera", "camera" and "DCIM" give three separate
         * groups. Each output map holds name, type (the same value as name), photos and size.
         */
        public ArrayList<HashMap<String, Object>> getCamera(ArrayList<LuaImage> imgs) {
            Collections.sort(imgs, new Comparator<LuaImage>() {
                @Override
                public int compare(LuaImage imgs, LuaImage t1) {
                    String tem1 = imgs.order == null ? "" : imgs.order.toLowerCase();
                    String tem2 = t1.order == null ? "" : t1.order.toLowerCase();
                    return tem1.compareTo(tem2);
                }
            });


            ArrayList<Group> groupList = new ArrayList<>();
            ArrayList<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
            if (imgs.size() > 0) {
                for (int i = 0; i < imgs.size(); i++) {
                    LuaImage img = imgs.get(i);
                    Group group = new Group();
                    group.name = img.order;
                    // indexOf is a linear search that uses Group.equals, so only the name set just
                    // above matters. This probe Group is then discarded or replaced.
                    int index = groupList.indexOf(group);
                    if (index != -1) {
                        group = groupList.get(index);
                        group.photos.add(img);
                        // size is refreshed after every add so that it always equals photos.size()
                        // when the maps are built.
                        group.size = group.photos.size();
                    } else {
                        group = new Group();
                        group.name = img.order;
                        group.type = img.order;
                        group.photos = new ArrayList<LuaImage>();
                        group.photos.add(img);
                        group.size = group.photos.size();
                        groupList.add(group);
                    }
                }
            }

            int groupsize = groupList.size();
            for (int i = 0; i < groupsize; i++) {
                Group group = groupList.get(i);
                HashMap<String, Object> stringStringHashMap = new HashMap<>();
                stringStringHashMap.put("name", group.name);
                stringStringHashMap.put("type", group.type);
                stringStringHashMap.put("photos", group.photos);
                stringStringHashMap.put("size", group.size);

                maps.add(stringStringHashMap);
            }

            return maps;
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... strings) {
            // Runs on a background thread because the ContentResolver query blocks until every row
            // has been read.
            ArrayList<LuaImage> cameraPhoto = getAllImagesByContentProvider(null);

            return getCamera(cameraPhoto);
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> hashMaps) {
            // Cleared before the callback runs, so a load issued from inside the callback is not
            // dropped.
            isloading = false;

            if (callback != null && callback instanceof LuaFunction) {
                ((LuaFunction) callback).executeWithoutReturnValue(hashMaps);
            }


        }
    }

    /**
     * One folder bucket for getCamera. Equality and hashCode depend on name alone, and two Groups
     * with null names count as equal.
     */
    class Group {
        public String type;
        public String name;
        public int size;
        public ArrayList<LuaImage> photos;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Group group = (Group) o;

            return name != null ? name.equals(group.name) : group.name == null;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }
}
