/*
 * Drives the container's services from Lua. Before each test the test apps are booted and the
 * services app is pushed, then each test runs one Lua job and reads the globals that job writes.
 * Many tests first set up Robolectric shadows of system services, such as network state, alarms,
 * sensors, the camera, a contacts provider or location. Asynchronous results are waited for by
 * idling the main looper until a global appears. Started intents, dialogs and on-screen text are
 * read back through the activity's shadow. A few tests use reflection to reach private or static
 * fields, either to clear state a previous test left or to get at the camera.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Presentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.data.LuaData;
import com.hp.eos.android.receiver.NetWorkStateReceiver;
import com.hp.eos.android.service.zbar.ZbarView;
import com.hp.marykay.AppTestBase;
import com.hp.marykay.channel.widget.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.commons.codec.digest.DigestUtils;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

/**
 * The container's services, each called from the Lua of the test app "services" (its
 * initialize.lua has one function a job), through the names InstallController registers.
 */
public class ServicesTest extends AppTestBase {

    private Application app;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with the services app open, so each test only adds its own job and
        // checks.
        boot(testApps());
        push("services", null);
    }

    /** Idles until Lua has put a value under key (a coroutine call may finish on a pool thread). */
    private Object await(String key) {
        // The result of idleUntil is ignored, so on timeout await returns null, and the caller's
        // assertion then fails against null rather than throwing here.
        idleUntil(() -> globalValue(key) != null, 20000);
        return globalValue(key);
    }

    private void grant(String permission) {
        // Grants on the application's shadow, so permission checks made through the app context
        // pass.
        shadowOf(app).grantPermissions(permission);
    }

    @Test
    public void deviceDescribesThePhone() {
        lua("jobDevice()");
        assertEquals("com.hp.marykay", globalValue("device.bundle"));
    }

    @Test
    public void deviceOnWifiWithoutAMobileRadioReportsWifi() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Removing the mobile entry leaves wifi as the only network the device job can see.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        lua("jobDevice()");
        assertEquals("wifi", globalValue("device.network"));
    }

    @Test
    public void localeReadsTheAppsLocFile() {
        lua("jobLocale()");
        assertEquals("Hello services", globalValue("locale.hello"));
    }

    @Test
    public void fileLoadsASandboxFile() {
        lua("jobFile()");
        assertEquals("file content", new String(((LuaData) globalValue("file.data")).data));
    }

    @Test
    public void localNotificationIsScheduledAndShown() throws Exception {
        lua("jobLocalNotification()");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Scheduling may finish off the main thread, hence the wait of up to 30 seconds for the
        // alarm to appear.
        assertTrue(idleUntil(() -> alarms.peekNextScheduledAlarm() != null, 30000));
        // the system's part: the alarm's broadcast reaches the receiver the manifest declares
        app.sendBroadcast(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(idleUntil(() -> shadowOf(nm).size() == 1, 30000));
        // Exactly one notification is expected, so the first is the one the alarm produced.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Meeting", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void imageAndZbarDecodeAPackagedQrCode() {
        lua("jobImage() jobZbar()");
        // 84 is the pixel width of the packaged qr.png that the job loads.
        assertEquals(84.0, ((Number) await("image.width")).doubleValue(), 0);
        assertEquals("zbar-ok", await("zbar.data"));
    }

    @Test
    public void zbarScansACameraFrame() throws Exception {
        grant(Manifest.permission.CAMERA);
        lua("jobScan()");
        // Reflection chain: the service registered as "zbar", its zbarView field, and that view's
        // camera, which jobScan has opened.
        Field view = LUA_ZBarService.class.getDeclaredField("zbarView");
        view.setAccessible(true);
        Field cam = ZbarView.class.getDeclaredField("camera");
        cam.setAccessible(true);
        Camera camera = (Camera) cam.get(view.get(activity.globalSandbox.getESRegistry().getService("zbar")));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at the preview's exact size, so each module maps straight onto frame
        // pixels.
        BitMatrix qr = new QRCodeWriter().encode("frame-ok", BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 frame holds width×height luminance bytes followed by half as many chroma
        // bytes; a 640x480 preview, for example, needs 460,800 bytes, 307,200 of them luminance.
        // Only the luminance part is filled; chroma stays 0.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < size.width * size.height; i++) {
            // Pixel i sits at column i % width and row i / width. A dark module becomes 0 and a
            // light one 255, which is -1 once cast to byte.
            frame[i] = (byte) (qr.get(i % size.width, i / size.width) ? 0 : 255);
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals("frame-ok", await("scan.data"));
        // A successful scan leaves no dialog open.
        assertTrue(dialogs().isEmpty());
    }

    @Test
    public void screenShowsAWidgetOnTheSecondDisplay() {
        // The qualifier string sets the added display's size and density in dp.
        ShadowDisplayManager.addDisplay("w480dp-h320dp");
        lua("jobScreen()");
        View label = findByText("On the second screen");
        assertNotNull(screen(), label);
        // The newest dialog must be a Presentation, the kind Android shows on a secondary display.
        assertTrue(dialogs().get(dialogs().size() - 1) instanceof Presentation);
    }

    @Test
    public void emailOpensAMailChooser() {
        lua("jobEmail()");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("a@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The phone book: one contact. */
    public static class Contacts extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"Ann", "555-0100", 1});
            return c;
        }
    }

    @Test
    public void contactsReadThePhoneBook() {
        // Registering under the contacts authority routes the service's contact queries to this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        grant(Manifest.permission.WRITE_CONTACTS);
        lua("jobContacts()");
        assertEquals("Ann", globalValue("contacts.first"));
    }

    /** The phone book: one number whose contact has no display name. */
    public static class NamelessContact extends QueryProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {null, "555-0100", 1});
            return c;
        }
    }

    @Test
    public void contactsCallBackForANumberWithoutAName() {
        Robolectric.setupContentProvider(NamelessContact.class, ContactsContract.AUTHORITY);
        grant(Manifest.permission.WRITE_CONTACTS);
        lua("jobContacts()");
        // A missing display name reaches Lua as an empty string, not nil.
        assertEquals("", globalValue("contacts.first"));
    }

    @Test
    public void appManagementFindsTheInstalledApp() {
        lua("jobAppManagement()");
        assertEquals("services", new File((String) globalValue("apps.path")).getName());
    }

    @Test
    public void twoImageLoadsWaitingForStorageEachGetTheirOwnImage() {
        // These are the media read permissions that replace READ_EXTERNAL_STORAGE from API 33.
        String[] media = {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO};
        int[] codes = new int[2];
        String[] images = {"services/qr.png", "widgets/images/pic.png"}; // 84 and 24 wide
        for (int i = 0; i < 2; i++) {
            lua("jobImageFrom('image" + i + "', '" + new File(testApps(), images[i]) + "')");
            // For the first load any request counts. For the second, the loop waits for a request
            // code different from the first, so the two codes end up distinct.
            int before = i == 0 ? -1 : codes[0];
            idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null
                    && shadowOf(activity).getLastRequestedPermission().requestCode != before, 20000);
            codes[i] = shadowOf(activity).getLastRequestedPermission().requestCode;
        }
        // the user allows storage: the first request's answer comes, then the second's
        shadowOf(app).grantPermissions(media);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Only the first request is answered here, and its load must produce the 84-wide image.
        activity.onRequestPermissionsResult(codes[0], media, granted);
        assertEquals(84.0, ((Number) await("image0")).doubleValue(), 0);
        // Idling a second here lets anything the first answer set in motion finish before the
        // second answer comes.
        idleUntil(() -> globalValue("image1") != null, 1000);
        activity.onRequestPermissionsResult(codes[1], media, granted);
        assertEquals(24.0, ((Number) await("image1")).doubleValue(), 0);
    }

    @Test
    public void permissionChecksAGroup() {
        lua("jobPermission()");
        assertEquals(false, globalValue("permission.camera"));
        // The same job run again must see the new grant, so the result isn't cached from the first
        // run.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        lua("jobPermission()");
        assertEquals(true, globalValue("permission.camera"));
    }

    @Test
    public void locationReportsAFix() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        lua("jobLocation()");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The simulated fix is delivered through the looper, so it must be drained before the
        // global is read.
        settle();
        assertEquals(48.85, ((Number) globalValue("location.latitude")).doubleValue(), 1e-9);
    }

    @Test
    public void documentPreviewStartsTheViewer() {
        lua("jobDocumentPreview()");
        assertEquals(true, globalValue("documentpreview.open"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The document is shared through the app's FileProvider, as a content URI.
        assertEquals("com.hp.marykay.fileprovider", view.getData().getAuthority());
    }

    @Test
    public void mp3RecordsAFile() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO);
        lua("jobMp3Start()");
        assertEquals(true, globalValue("mp3.started"));
        // A real 200 ms pause gives the recorder time to write data, so the file can be non-empty.
        Thread.sleep(200);
        lua("jobMp3Stop()");
        File mp3 = new File((String) globalValue("mp3.path"));
        assertTrue(mp3.getName().equals("rec.mp3") && mp3.length() > 0);
    }

    @Test
    public void beaconHandsRangedBeaconsToTheWatcher() {
        lua("jobBeacon()");
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        Region region = new Region("ibeacon", Identifier.parse(uuid), null, null);
        // The second identifier, 7, is the value the job is expected to store as beacon.major.
        Beacon beacon = new Beacon(Identifier.parse(uuid), Identifier.parse("7"), Identifier.parse("9"), -60, -59, 1.5);
        LUA_BeaconService service = activity.globalSandbox.getESRegistry().getService("beacon");
        // Calls the ranging callback directly, the way the beacon library would on a scan result.
        service.didRangeBeaconsInRegion(Arrays.asList(beacon), region);
        settle();
        assertEquals(7.0, ((Number) globalValue("beacon.major")).doubleValue(), 0);
    }

    @Test
    public void weixinAnswersWithoutTheWeChatApp() {
        lua("jobWeixin()");
        // With the messaging app absent, both the installed check and the share answer false
        // instead of failing.
        assertEquals(false, globalValue("weixin.installed"));
        assertEquals(false, globalValue("weixin.share"));
    }

    @Test
    public void helperConvertsStoresAndDials() {
        lua("jobHelper()");
        assertEquals(2.0, ((Number) globalValue("helper.json")).doubleValue(), 0);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", globalValue("helper.md5"));
        // The expected string is form-encoded, where '+' stands for a space and %26 for '&'.
        assertEquals("a+b%26c", globalValue("helper.url"));
        assertEquals("v", globalValue("helper.load"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent carries the number as a tel: URI and is only started, not placed as a
        // call.
        assertEquals("tel:10086", dial.getDataString());
    }

    @Test
    public void takePhotoReturnsThePickedImage() throws Exception {
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        lua("jobTakePhoto()");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(java.nio.file.Files.readAllBytes(new File(testApps(), "services/qr.png").toPath()));
        }
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        settle();
        assertNotNull(globalValue("photo.width"));
    }

    @Test
    public void hiddenNavigationBarStaysHiddenAfterResume() {
        lua("jobNavigationBar()");
        // Pausing and resuming the activity is the step that could bring the bar back.
        controller.pause().resume();
        settle();
        // The HIDE_NAVIGATION bit must still be set after the resume.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
    }

    @Test
    public void helperUnzipsADownloadedArchiveThenRemovesIt() throws Exception {
        String url = "http://example.com/a.zip";
        // the download's part: the archive in the temp root, named by its URL's MD5
        File zip = new File(activity.globalSandbox.getTempRoot(), DigestUtils.md5Hex(url));
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("zipped".getBytes("UTF-8"));
        }
        // The job unzips the archive found under the URL's hash name instead of fetching it.
        lua("jobUnzip('" + url + "')");
        File unzipped = new File((String) globalValue("unzip.dir"), "a.txt");
        assertEquals("zipped", new String(java.nio.file.Files.readAllBytes(unzipped.toPath()), "UTF-8"));
        // The downloaded archive is removed once it has been extracted.
        assertTrue(!zip.exists());
    }

    /**
     * Depth-first search in child order; returns the first ImageView, or null when the tree has
     * none.
     */
    private static ImageView image(View v) {
        if (v instanceof ImageView) {
            return (ImageView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void httpImageIsDownloadedAndShown() throws Exception {
        String url = serve("/qr.png", java.nio.file.Files.readAllBytes(new File(testApps(), "services/qr.png").toPath()));
        lua("jobHttpImage(root, '" + url + "')");
        View page = pages().get(pages().size() - 1).getView();
        // Waits for both an ImageView and a drawable with positive intrinsic width, meaning the
        // bytes from the served URL were decoded; screen() is the failure message.
        assertTrue(screen(), idleUntil(() -> image(page) != null && image(page).getDrawable().getIntrinsicWidth() > 0, 30000));
    }

    @Test
    public void busyAndProgressDialogsShowAndCloseFromLua() {
        lua("jobBusy()");
        // Both the busy dialog and the progress dialog must be open, with the progress one showing
        // "50%".
        assertTrue(idleUntil(() -> dialogs().size() == 2 && findByText("50%") != null, 20000));
        lua("jobStopBusy()");
        assertTrue(idleUntil(() -> dialogs().isEmpty(), 20000));
    }

    @Test
    public void pushActivityStartsTheRegisteredNativeActivity() {
        lua("jobPushActivity()");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The params map's "param" entry holds the JSON string that Lua passed.
        assertEquals("{\"title\":\"Clip\"}", ((Map<?, ?>) intent.getSerializableExtra("param")).get("param"));
    }

    @Test
    public void connectivityChangeReachesLuaAsNetworkChanged() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // If CAPManager's receiver is already registered with this application, nothing needs
        // registering again.
        if (shadowOf(app).getReceiversForIntent(change).stream().noneMatch(r -> r instanceof NetWorkStateReceiver)) {
            // Robolectric keeps CAPManager's statics from an earlier test's application, though not
            // its receivers: register again, as the application's start does in a fresh process
            Field registered = CAPManager.class.getDeclaredField("netWorkStateReceiver");
            registered.setAccessible(true);
            registered.set(null, null);
            CAPManager.initNetWorkListener();
        }
        lua("jobNetwork()");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The wifi state is set before the broadcast, so the receiver reads wifi when it handles
        // the change.
        app.sendBroadcast(change);
        assertEquals("wifi", await("network"));
    }

    @Test
    public void aShakeReachesTheLuaShakeHandler() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer registered with the sensor manager, the shake service would
        // have nothing to listen to.
        shadowOf(sensors).addSensor(accelerometer);
        // the shake listener is static, made by an earlier test's resume: make it again on this one
        // (the launcher's resume asks for the sensor permission, which the harness grants)
        ShakeService.mShakeListener = null;
        controller.pause().resume();
        lua("jobShake()");
        // two samples 100 ms apart (the listener reads the wall clock), far enough apart to count
        for (float x : new float[] {0, 80}) {
            Thread.sleep(100);
            // Gravity stays on z at 9.8 while x jumps from 0 to 80 between the two samples.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 9.8f}).build());
        }
        assertEquals("shaken", await("shake"));
    }

    @Test
    public void aSavedValueLoadsAsNilOnceItsExpiryHasPassed() throws Exception {
        lua("jobExpiring()");
        // the expiry is in wall-clock seconds (os.time() + 1), as the database reads it
        Thread.sleep(2000);
        lua("jobLoadExpiring()");
        // The job writes the string "nil" when the load comes back empty, since a Lua nil can't be
        // stored as a global value.
        assertEquals("nil", globalValue("expiring.load"));
    }
}
