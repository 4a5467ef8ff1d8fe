/*
 * Builds, from a folder with one subfolder per app, the two install inputs the boot tests use: a
 * binary package of file bodies followed by its indexes, and a zip of an app list, a manifest per
 * app and numbered entries. scan walks every app folder into a sorted map of relative paths. Both
 * writers take that map and walk it in the same key and list order, so output is the same from run
 * to run. Each writer builds its bytes in memory and hands them to write, which creates the parent
 * folder first. preInstallFile chooses where the package has to be placed; nothing is shared
 * between calls, and every call rescans the folder.
 */
package com.hp.marykay;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Host side of the start: writes a folder of Lua apps (one subfolder per app id) in the forms the
 * program installs from. The prepkg file is the exact inverse of com.hp.eos.prepkg.reader: every
 * app gets one skin that fits any screen and no fixed paths; the zip is the apps.zip layout that
 * InstallController.doInstallZipFile reads (apps.list, default.manifest per app, one entry per file).
 */
public final class AppsPackage {

    /**
     * Only static helpers; no instances.
     */
    private AppsPackage() {
    }

    /** Where SystemConfig.getPreInstallPackagePath() looks: dataDir/lib first, else filesDir/lib. */
    public static File preInstallFile(Context context) {
        // The first candidate is lib beside filesDir, so for filesDir D/files it is
        // D/lib/libapps.so; it is chosen only if a file already exists there, otherwise
        // D/files/lib/libapps.so is returned even when neither exists.
        File legacy = new File(new File(context.getFilesDir().getParentFile(), "lib"), "libapps.so");
        return legacy.exists() ? legacy : new File(new File(context.getFilesDir(), "lib"), "libapps.so");
    }

    /** Relative paths ('/'-separated) of every file under each app folder, apps and files sorted. */
    static TreeMap<String, List<String>> scan(File appsDir) throws IOException {
        // Only directories count as apps, so loose files at the top are ignored; listFiles gives
        // null when appsDir is missing or unreadable, so that case and an empty folder both end in
        // the IOException.
        File[] dirs = appsDir.listFiles(File::isDirectory);
        if (dirs == null || dirs.length == 0) {
            throw new IOException("no app folders in " + appsDir);
        }
        // TreeMap keeps app ids in natural String order; both writers iterate keySet more than
        // once and rely on getting the same order each time.
        TreeMap<String, List<String>> apps = new TreeMap<>();
        for (File dir : dirs) {
            List<String> files = new ArrayList<>();
            // An empty prefix makes every path relative to the app folder: a file at app/img/a.png
            // is listed as "img/a.png".
            list(dir, "", files);
            // listFiles gives no fixed order, so sorting here makes the output reproducible; an
            // app folder with no files still gets an entry with an empty list.
            files.sort(null);
            apps.put(dir.getName(), files);
        }
        return apps;
    }

    /**
     * Depth-first: the prefix gathers folder names each ending in '/', so nested paths always use
     * '/' whatever the platform separator; empty subfolders add nothing.
     */
    private static void list(File dir, String prefix, List<String> out) {
        File[] children = dir.listFiles();
        // A folder that cannot be listed is skipped silently rather than failing the scan.
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                list(f, prefix + f.getName() + "/", out);
            } else {
                out.add(prefix + f.getName());
            }
        }
    }

    /**
     * Layout: file contents, then each app's skin records {int poolIdx, int offset, int length, byte format},
     * the app index (0xABBE 0xBABE, count, per app: name, fixed paths, skins), the skin index
     * (0xABBA 0xBABE, path pool), and last the two longs skinIndexPos, appIndexPos. Strings use the
     * platform charset, as the reader decodes them.
     */
    public static void writePrepkg(File appsDir, File out) throws IOException {
        // Three passes: file bodies with their positions, then each app's skin records, then the
        // two indexes and the trailer, all into one buffer written out once.
        TreeMap<String, List<String>> apps = scan(appsDir);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(buf);

        // pool holds each distinct relative path once across all apps; records keep only its
        // index.
        List<String> pool = new ArrayList<>();
        List<int[]> records = new ArrayList<>(); // {poolIdx, offset, length} per file, app by app
        List<Integer> fileCounts = new ArrayList<>();
        for (String app : apps.keySet()) {
            List<String> files = apps.get(app);
            for (String path : files) {
                byte[] bytes = Files.readAllBytes(new File(new File(appsDir, app), path).toPath());
                // Linear lookup; for apps A [a.lua, b.lua] and B [a.lua] the pool becomes [a.lua,
                // b.lua] and B's record gets index 0.
                int idx = pool.indexOf(path);
                if (idx < 0) {
                    idx = pool.size();
                    pool.add(path);
                }
                // data.size() counts bytes written so far and the buffer starts empty, so the
                // offset taken before the write is the body's absolute position in the final file.
                records.add(new int[] {idx, data.size(), bytes.length});
                data.write(bytes);
            }
            fileCounts.add(files.size());
        }

        List<int[]> skins = new ArrayList<>(); // {offset, end} per app
        // r walks records in the app-then-file order they were added; fileCounts splits them back
        // into per-app runs.
        int r = 0;
        for (int count : fileCounts) {
            int start = data.size();
            // Each record is 13 bytes (three ints and a format byte always 0), so an app with 3
            // files gets a 39-byte block from start to end.
            for (int i = 0; i < count; i++, r++) {
                int[] rec = records.get(r);
                data.writeInt(rec[0]);
                data.writeInt(rec[1]);
                data.writeInt(rec[2]);
                data.writeByte(0);
            }
            // MobilityAppSkinReader reads records while the file pointer is below this value: an end offset.
            skins.add(new int[] {start, data.size()});
        }

        // Positions and offsets are stored as ints, so the whole package has to stay below 2 GiB.
        long appIndexPos = data.size();
        data.writeShort(0xABBE);
        data.writeShort(0xBABE);
        // writeShort keeps only the low 16 bits, so the app count and each name length must stay
        // under 65536.
        data.writeShort(apps.size());
        int a = 0;
        for (String app : apps.keySet()) {
            // Platform charset, matching the path pool below.
            byte[] name = app.getBytes();
            data.writeShort(name.length);
            data.write(name);
            data.writeShort(0); // no fixed paths
            data.writeShort(1); // one skin: smallest width 1 fits every window
            data.writeShort(1);
            data.writeShort(0);
            data.writeShort(0);
            // This app's record block span from the loop above; a advances in the same key order,
            // so it lines up with the right app.
            data.writeInt(skins.get(a)[0]);
            data.writeInt(skins.get(a)[1]);
            a++;
        }

        // The skin index follows the app index in the file, yet the trailer lists its position
        // first.
        long skinIndexPos = data.size();
        data.writeShort(0xABBA);
        data.writeShort(0xBABE);
        // Unlike app names, the pool count and each path length are ints.
        data.writeInt(pool.size());
        for (String path : pool) {
            byte[] bytes = path.getBytes();
            data.writeInt(bytes.length);
            data.write(bytes);
        }
        // The last 16 bytes hold the two index positions, skin index first, so the reader can find
        // both from the end of the file.
        data.writeLong(skinIndexPos);
        data.writeLong(appIndexPos);
        // Flushed so every byte is in buf before it is copied.
        data.flush();
        write(out, buf.toByteArray());
    }

    /**
     * apps.zip layout: "apps.list" (one app id a line; sent to the server as mobilityApps), and per
     * app "<app>/default.manifest" (lines "path TAB token") plus one entry "<app>/<token>" a file.
     */
    public static void writeZip(File appsDir, File out) throws IOException {
        TreeMap<String, List<String>> apps = scan(appsDir);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Closing the zip writes its central directory, so buf is read only after the try block
        // ends.
        try (ZipOutputStream zip = new ZipOutputStream(buf)) {
            zip.putNextEntry(new ZipEntry("apps.list"));
            // UTF-8 here, unlike the package's platform charset; apps A and B give "A\nB\n".
            zip.write((String.join("\n", apps.keySet()) + "\n").getBytes("UTF-8"));
            for (String app : apps.keySet()) {
                List<String> files = apps.get(app);
                StringBuilder manifest = new StringBuilder();
                // The token is "f" plus the file's index in the sorted list, as in
                // "img/a.png\tf0\n"; tokens repeat across apps but entries are under each app's
                // folder, so A/f0 and B/f0 stay apart.
                for (int i = 0; i < files.size(); i++) {
                    manifest.append(files.get(i)).append('\t').append("f").append(i).append('\n');
                }
                zip.putNextEntry(new ZipEntry(app + "/default.manifest"));
                zip.write(manifest.toString().getBytes("UTF-8"));
                // Entries are written in the same index order, so entry fi holds the contents of
                // the manifest's path i.
                for (int i = 0; i < files.size(); i++) {
                    zip.putNextEntry(new ZipEntry(app + "/f" + i));
                    zip.write(Files.readAllBytes(new File(new File(appsDir, app), files.get(i)).toPath()));
                }
            }
        }
        write(out, buf.toByteArray());
    }

    private static void write(File out, byte[] bytes) throws IOException {
        // out must have a parent folder, since getParentFile is used without a null check; the
        // mkdirs result is not checked.
        out.getParentFile().mkdirs();
        // Any existing file at out is overwritten.
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(bytes);
        }
    }
}
