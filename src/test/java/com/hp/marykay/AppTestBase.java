/*
 * Gives each Lua app test a running launcher and ways to drive it. boot writes the package and
 * calls start, which prepares the shadow phone (disk stats, permissions, the alarm service
 * binding), clears the process-wide page stacks, optionally overlays assets, and idles until a
 * first page or dialog shows. After that, lua, push, click and back act on the app and each ends
 * in settle, which idles until the dumped view tree stops changing, while globalValue reads what
 * Lua stored. The @After methods undo what start and server() set up. Helpers that use activity
 * need the launcher as the started type, since activity is null otherwise.
 */
package com.hp.marykay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.ApkAssets;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.marykay.localnotification.ScheduleService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Boots the launcher (MaryKayActivity) under Robolectric on a folder of Lua apps, as the start
 * command does: the folder is written as the preinstalled package where the program reads it,
 * and the program installs it itself. Tests read the screen (views by text), click, press back,
 * and read values Lua put in the global sandbox (sandbox:getGlobalSandbox():put(key, value)).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Drives the started activity's lifecycle; tests pause, stop, resume and deliver new intents
     * through it.
     */
    protected ActivityController<? extends FragmentActivity> controller;
    /** The started activity; activity is it when it is the launcher, else null. */
    protected FragmentActivity host;
    protected MaryKayActivity activity;
    /**
     * The asset manager overlaid in this test and its asset list from before, kept so
     * restoreAssets can put them back; null when nothing was overlaid.
     */
    private AssetManager overlaid;
    private ApkAssets[] originalAssets;
    /**
     * Set by server() and stopped by restoreAssets after each test.
     */
    protected HttpServer server;

    /** The shared test apps, src/test/resources/apps. */
    protected static File testApps() {
        try {
            // A missing folder makes getResource return null and ends here as an
            // IllegalStateException.
            return new File(AppTestBase.class.getResource("/apps").toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes appsDir as the preinstalled package, starts the launcher and waits for its first page. */
    protected MaryKayActivity boot(File appsDir) throws IOException {
        return boot(appsDir, MaryKayActivity.class);
    }

    /** As boot, starting type; PageViewActivity's option names files/lib/libapps.so, as preInstallFile does here. */
    protected <A extends FragmentActivity> A boot(File appsDir, Class<A> type) throws IOException {
        // The package is written before the activity exists, at the path preInstallFile gives, so
        // it is there when the launcher starts.
        AppsPackage.writePrepkg(appsDir, AppsPackage.preInstallFile(RuntimeEnvironment.getApplication()));
        return start(type, null);
    }

    /**
     * Starts the launcher with no package written. assets (name to bytes), if given, overlay the
     * app's assets for this test, e.g. another app.properties.
     */
    protected MaryKayActivity start(Map<String, byte[]> assets) throws IOException {
        return start(MaryKayActivity.class, assets);
    }

    protected <A extends FragmentActivity> A start(Class<A> type, Map<String, byte[]> assets) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's disk (Robolectric's StatFs says 0 bytes unless told): the host's free space
        File disk = app.getFilesDir().getParentFile().getParentFile();
        // Sizes are counted in the shadow's blocks and capped at Integer.MAX_VALUE because
        // registerStats takes ints.
        int total = (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(disk, total, free, free);
        // the sensor permission the shake listener asks for on resume, granted as the user would
        shadowOf(app).grantPermissions(android.Manifest.permission.BODY_SENSORS);
        // the app's alarm service, which the launcher binds at start
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ScheduleService.class),
                new ComponentName(app, ScheduleService.class), Robolectric.setupService(ScheduleService.class).onBind(null));
        ApplicationModelManager.getInstance().clear(); // the process-wide page stacks, empty in a new process
        // The activity is only built here, not created, so an asset overlay is in place before
        // creation reads any asset.
        controller = Robolectric.buildActivity(type);
        host = controller.get();
        activity = host instanceof MaryKayActivity ? (MaryKayActivity) host : null;
        if (assets != null) {
            overlayAssets(host.getAssets(), assets);
        }
        controller.setup();
        // Either a page or a dialog counts as started; the result is not checked, and settle then
        // waits for the screen to stop changing.
        idleUntil(() -> pageCount() > 0 || !dialogs().isEmpty(), 30000);
        settle();
        return type.cast(host);
    }

    private void overlayAssets(AssetManager am, Map<String, byte[]> assets) throws IOException {
        // Packs the given assets into a zip in the cache directory, each under assets/ as in a
        // package.
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets-overlay.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : assets.entrySet()) {
                out.putNextEntry(new ZipEntry("assets/" + e.getKey()));
                out.write(e.getValue());
            }
        }
        overlaid = am;
        // The list is taken before the zip is added so restoreAssets can drop only the overlay.
        originalAssets = am.getApkAssets();
        // Later asset paths win in AssetManager lookups, so these names shadow the packaged ones.
        am.addAssetPath(zip.getAbsolutePath());
    }

    @After
    public void restoreAssets() {
        // Restoring the original list lets the next test read the packaged assets again; the
        // server is stopped with no delay.
        if (overlaid != null) {
            overlaid.setApkAssets(originalAssets, true);
            overlaid = null;
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The process ends: its bound services disconnect (ScheduleClient keeps its binding in statics). */
    @After
    public void disconnectServices() {
        for (ServiceConnection c : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            // Each connection is told its service went away, with a null name.
            c.onServiceDisconnected(null);
        }
    }

    /** A loopback server, stopped after the test. */
    protected HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port; callers read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    /** Serves body at path from a loopback server; returns its address. */
    protected String serve(String path, byte[] body) throws IOException {
        // Every request to path gets 200 and the full body, its length sent before it is written.
        server().createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper (and its fake clock) until cond holds; background threads post to it. */
    public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
        // Each round drains due main-looper tasks, checks cond, then advances the fake clock 100
        // ms and sleeps 20 ms of real time so background threads can post; the deadline is real
        // time, so 30000 allows about 30 s of wall clock however far the fake clock runs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait ends with false and the interrupt flag restored.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Idles until the screen's text tree stops changing (5 rounds alike, 10 s at most). */
    public void settle() {
        // One-element arrays let the lambda keep state between rounds; same counts consecutive
        // identical dumps.
        final String[] last = {null};
        final int[] same = {0};
        idleUntil(() -> {
            String now = screen();
            // Any change resets the count, so five unchanged dumps in a row end the wait; if the
            // screen keeps changing it gives up after 10 s without failing.
            same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
            last[0] = now;
            return same[0] >= 5;
        }, 10000);
    }

    /** Runs Lua in the top page's environment, then lets the screen settle. */
    public void lua(String code) {
        List<NormalFragment> pages = pages();
        // The last page in fragment order is taken as the top one; with no page on screen this
        // throws.
        pages.get(pages.size() - 1).getPagePanel().getPageSandbox().runLuaBufferDirect(code, "test");
        settle();
    }

    /** Lua pages on screen (NormalFragments with a view), bottom first. */
    public List<NormalFragment> pages() {
        List<NormalFragment> pages = new ArrayList<>();
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            // Only added fragments that have a view count, so pages still being built or already
            // torn down are left out.
            if (f instanceof NormalFragment && f.isAdded() && f.getView() != null) {
                pages.add((NormalFragment) f);
            }
        }
        return pages;
    }

    public int pageCount() {
        return pages().size();
    }

    /** Pushes a page (appId may be another app; pageId null means the app's index page). */
    public void push(String appId, String pageId) {
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        // pageId goes in only when given, so leaving it null picks the app's index page.
        if (pageId != null) {
            params.put("pageId", pageId);
        }
        // Goes through the launcher's app switch service, so activity must be the launcher.
        activity.globalSandbox.appSwitchService.pushApp(new AppContext(params));
        settle();
    }

    /** A value Lua stored with sandbox:getGlobalSandbox():put(key, value). */
    public Object globalValue(String key) {
        return activity.globalSandbox.get(key);
    }

    public void back() {
        // Both down and up are sent, as one key press, so handlers acting on either see it.
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Dialogs showing now, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ShadowDialog keeps every dialog ever shown, so dismissed ones are filtered out.
            if (d.isShowing()) {
                showing.add(d);
            }
        }
        return showing;
    }

    /** The screen's windows, bottom first: the activity's content, then each showing dialog's. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        roots.add(host.getWindow().getDecorView());
        for (Dialog d : dialogs()) {
            roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    /** The first visible view showing this text, top window first, or null. */
    public View findByText(String text) {
        List<View> roots = windows();
        // Searched from the last window down, so a dialog's text wins over the same text beneath
        // it.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(View v, String text) {
        // An invisible view hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Text is trimmed before comparing, and the first match in depth-first order is returned.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view showing this text (or its nearest clickable parent), then lets the app settle. */
    public void click(String text) {
        View v = findByText(text);
        if (v == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        View target = v;
        // Walks up to the nearest clickable ancestor; if none is clickable, the view itself is
        // clicked.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        (target.isClickable() ? target : v).performClick();
        settle();
    }

    /** The visible view tree of every window: class, id, text, checked state. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        for (View root : windows()) {
            // The content frame is used when the window has one, leaving out the decor around it.
            View content = root.findViewById(android.R.id.content);
            dump(content != null ? content : root, "", sb);
        }
        return sb.toString();
    }

    private static void dump(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = v.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the full class name is used instead.
        sb.append(indent).append(name.isEmpty() ? v.getClass().getName() : name);
        if (v.getId() != View.NO_ID) {
            sb.append(" #").append(idName(v));
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof Checkable) {
            sb.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
        }
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ", sb);
            }
        }
    }

    private static String idName(View v) {
        try {
            // Views whose id has no resource entry print the number instead.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return String.valueOf(v.getId());
        }
    }

    /**
     * Writes a PNG of the screen (activity, then dialogs centred over it) and returns true, only
     * under the NATIVE graphics mode; other modes draw nothing real.
     */
    public boolean screenshot(File png) throws IOException {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return false;
        }
        View decor = host.getWindow().getDecorView();
        // Width and height are at least 1, since a bitmap cannot be zero-sized, as before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // Dialogs are drawn centred over the activity, not at their real window positions.
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // getAbsoluteFile gives a relative path a parent, so the folders can be created.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            out.write(bytes.toByteArray());
        }
        return true;
    }

    /** A content provider that only answers queries, for a system provider a test stands in for. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are accepted and ignored: insert gives no Uri, and delete and update report no
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
