/*
 * Robolectric tests that launch the launcher activity and check booting, page push and pop, app
 * switching, back-key exit, script errors, notification intents, runtime environment choice and
 * the install routes. Each test launches through the base class's boot or start, acts with click,
 * back, push or lua, and checks with pageCount, findByText or globalValue, passing screen() as the
 * failure message. Some tests reset static state such as CAPManager's receiver field or
 * ALL_GLOBALSANDBOX, because that state outlives one activity in the same test run.
 */
package com.hp.marykay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.hp.eos.android.activity.PageViewActivity;
import com.hp.eos.android.conf.CAPManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.appserver.SkinsServer;

public class BootTest extends AppTestBase {

    @Test
    public void bootsTheBootstrapAppFromThePreinstalledPackage() throws Exception {
        boot(testApps());
        assertEquals(1, pageCount());
        // the index page's label, its text set by the page script's onCreated
        assertNotNull(screen(), findByText("Hello from Lua"));
    }

    @Test
    public void buttonPushesASecondPageAndBackPopsIt() throws Exception {
        boot(testApps());
        click("Next");
        assertEquals(2, pageCount());
        assertNotNull(screen(), findByText("Second page"));
        back();
        assertEquals(1, pageCount());
        assertNull(screen(), findByText("Second page"));
    }

    @Test
    public void switchAllToAnotherAppRemovesEveryStackedAppsPages() throws Exception {
        boot(testApps());
        push("widgets", null);
        assertEquals(screen(), 2, pageCount());
        // With switchAll set, the widgets page and the Bootstrap index page both go, so only the
        // services page is left and the count drops from 2 to 1.
        lua("helper:switchApp({appId = 'services', switchAll = true})");
        assertEquals(screen(), 1, pageCount());
        assertNotNull(screen(), findByText("Services"));
        assertNull(screen(), findByText("Hello from Lua"));
    }

    @Test
    public void backRightAfterLaunchWithNoPageLeftShowsTheExitToast() throws Exception {
        boot(testApps());
        back(); // pops the index page, the last one
        assertEquals(0, pageCount());
        back(); // the page stack cannot take this one
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBrokenPageScriptReachesTheFrameworksTraceException() throws Exception {
        boot(testApps());
        push("Bootstrap", "broken");
        // Polls for up to 30000 ms until the failing page script's message lands in the global
        // lastError, which carries the app id as its prefix.
        idleUntil(() -> globalValue("lastError") != null, 30000);
        String error = String.valueOf(globalValue("lastError"));
        assertTrue(error, error.startsWith("Bootstrap: ") && error.contains("broken script"));
    }

    @Test
    public void aNotificationTapReachesTheRunningAppsLua() throws Exception {
        boot(testApps());
        // as MyFcmMessageService's notification opens the launcher: its "body" extra, SINGLE_TOP
        controller.newIntent(new Intent(activity, MaryKayActivity.class).putExtra("body", "order shipped")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // The intent is handled asynchronously, so this polls until the running app's Lua stores
        // the body extra in the global pushed.
        idleUntil(() -> globalValue("pushed") != null, 30000);
        assertEquals("order shipped", globalValue("pushed"));
    }

    @Test
    public void runtimeOnAsksForTheEnvironmentAndStartsTheChosenOne() throws Exception {
        // This test launches with start and its own assets, so the package is written to the
        // preinstall location by hand.
        AppsPackage.writePrepkg(testApps(), AppsPackage.preInstallFile(RuntimeEnvironment.getApplication()));
        Map<String, byte[]> assets = new HashMap<>();
        // Appending runtime=on turns on the environment chooser, and the runtime.uat key adds the
        // "Acceptance" choice beside "Default"; the part after "runtime." is the env checked
        // below.
        assets.put("app.properties", (asset("app.properties") + "\nruntime=on\nruntime.uat=Acceptance\n").getBytes("UTF-8"));
        start(assets);
        // No page exists yet because the chooser holds off the boot until an environment is
        // picked.
        assertEquals(0, pageCount());
        assertNotNull(screen(), findByText("Default"));
        click("Acceptance");
        // the second dialog asks whether to clean the environment's storage; keep it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> pageCount() > 0, 30000);
        settle();
        // Picking "Acceptance" selects the uat key from the properties added above.
        assertEquals("uat", activity.globalSandbox.getConfig().getEnv());
        assertNotNull(screen(), findByText("Hello from Lua"));
    }

    @Test
    public void pageViewActivityAsksForTheEnvironmentThenShowsPushesAndPopsPages() throws Exception {
        // Same package, but launched in PageViewActivity, which also shows the environment chooser
        // first.
        boot(testApps(), PageViewActivity.class);
        click("Default");
        click("Keep"); // the environment's storage
        idleUntil(() -> pageCount() > 0, 30000);
        settle();
        assertNotNull(screen(), findByText("Hello from Lua"));
        click("Next");
        assertNotNull(screen(), findByText("Second page"));
        back();
        assertEquals(screen(), 1, pageCount());
        // back on the last page pops it and finishes; with no page left, two presses exit the container
        back();
        back();
        assertTrue(screen(), screen().contains("PageContainerView")); // the first press only warns
        back();
        assertTrue(host.isFinishing() && !screen().contains("PageContainerView"));
        // CAPManager's network receiver may be an earlier test's application's (see ServicesTest)
        Field receiver = CAPManager.class.getDeclaredField("netWorkStateReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        controller.destroy();
    }

    @Test
    public void withoutAPackageAppsInstallFromAppsZipWithSkinsFromTheServer() throws Exception {
        // Port 0 lets the server take a free port, which is read back with getPort for
        // server.http.
        SkinsServer server = new SkinsServer(0);
        try {
            File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "apps.zip");
            AppsPackage.writeZip(testApps(), zip);
            Map<String, byte[]> assets = new HashMap<>();
            assets.put("app.properties", (asset("app.properties")
                    + "\nserver.http=http://127.0.0.1:" + server.getPort() + "/\n").getBytes("UTF-8"));
            // The zip ships as an asset and no preinstall package is written, so the install must
            // take the apps.zip route and fetch skins from the server.
            assets.put("apps.zip", java.nio.file.Files.readAllBytes(zip.toPath()));
            start(assets);
            assertNotNull(screen(), findByText("Hello from Lua"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void aReinstallThatCannotReachTheServerKeepsTheInstalledApps() throws Exception {
        boot(testApps());
        // Taken before the restart so the same directory can be checked after the failed
        // reinstall.
        File apps = activity.globalSandbox.getAppsRoot();
        controller.pause().stop();
        CAPManager.ALL_GLOBALSANDBOX.clear(); // the new version runs in a new process
        // a new app version without a package, offline: the apps.zip route fails before the skins
        AppsPackage.preInstallFile(RuntimeEnvironment.getApplication()).delete();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so reaching the server fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        Map<String, byte[]> assets = new HashMap<>();
        // The raised app.version makes this start look like a new version, which triggers a
        // reinstall.
        assets.put("app.properties", (asset("app.properties") + "\napp.version=2.0.0\n").getBytes("UTF-8"));
        start(assets);
        // The old manifest still being there shows the failed reinstall left the installed apps in
        // place.
        assertTrue(screen(), new File(apps, "Bootstrap/manifest.json").exists());
    }

    /**
     * Reads a bundled asset whole as UTF-8 text so tests can append property lines to it and pass
     * it back as a replacement asset.
     */
    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
