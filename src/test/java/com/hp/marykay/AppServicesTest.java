/*
 * Drives each of the app's services from a Lua job of the appservices test app and checks what
 * reaches Robolectric's shadowed phone: started activities and services, posted notifications,
 * scheduled alarms, log lines, provider rows and files on disk. Every test begins in open, which
 * boots the launcher over the test apps and pushes appservices, and forget runs after it to clear
 * the statics and the signed-in account so nothing carries into the next test. A job runs through
 * lua, its outcome is read back with globalValue, and settle or idleUntil let looper and
 * background work finish before anything is asserted. Downloads go to contexts on the base class's
 * loopback server, and Phones and Calendars answer the contact and calendar queries.
 */
package com.hp.marykay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.hp.eos.android.deamon.BackgroundIconService;
import com.hp.marykay.beautycontest.SelectPictureActivity;
import com.hp.marykay.localnotification.NotifyService;
import com.hp.marykay.notifications.MyFcmMessageService;
import com.hp.marykay.pdfviewer.service.PdfViewer;
import com.hp.marykay.service.LUA_SalesForceService;
import com.hp.marykay.shareservice.ShareService;
import com.hp.marykay.webview.WebViewActivity;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mk.download.utils.SDCardUtil;
import mk.download.versionupdate.VersionDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's own services, each called from the Lua of the test app "appservices" (its
 * initialize.lua has one function a job) through the names MaryKayActivity registers them under.
 * Robolectric's shadows stand in for the phone; downloads come from a loopback server.
 */
public class AppServicesTest extends AppTestBase {

    /**
     * The Robolectric application, taken again before each test; its shadow records service starts
     * and activity starts and is where the tests grant permissions.
     */
    private Application app;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // boot comes first: push places the test app on the launcher that boot has started.
        boot(testApps());
        push("appservices", null);
    }

    /** The services keep callbacks in statics: none may reach a later test's launcher. */
    @After
    public void forget() {
        // Undoes the signIn done by the sign-in test, so a later jobSalesforce starts with no
        // account and its token key unset.
        SalesforceSDKManager.getInstance().getUserAccountManager().signOut(null);
        // These statics hold Lua callbacks from a job; left set, they would still point at this
        // test's launcher when the next test's launcher resumes.
        LUA_SalesForceService.service = null;
        ShareService.FGcallback = null;
    }

    /**
     * Lua numbers can come back as any Number subtype, so they are read through intValue; an unset
     * key gives -1, so a check for 0 or 1 still fails when the job never stored anything.
     */
    private static int num(Object value) {
        return value == null ? -1 : ((Number) value).intValue();
    }

    /**
     * The PNG shipped inside the appservices test app, handed back as the picked image by the
     * picker and contest tests.
     */
    private File picture() {
        return new File(testApps(), "appservices/pic.png");
    }

    /**
     * Scans every service start the application shadow has recorded and returns the first whose
     * component is the given class, or null if there is none; intents without an explicit
     * component are skipped rather than dereferenced. Robolectric's buildService then attaches
     * that intent, so the service sees the extras the app sent.
     */
    private Intent startedService(Class<?> type) {
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void shareOpensTheChooserWithTheText() {
        lua("jobShare()");
        assertEquals("YES", globalValue("share.result"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT, so the shared text is read from
        // that inner intent and not from the chooser.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openWebViewShowsTheAddressInApp() {
        lua("jobOpenWebView('https://example.com/help')");
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        // The recorded intent is replayed into a WebViewActivity that Robolectric builds and runs
        // through setup, so the page loads the address exactly as it would on the phone.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // The web view is taken as the first child of the content frame; a layout that wraps it in
        // another view would make this cast fail.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/help", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void foregroundCallbackRunsWhenTheLauncherResumes() {
        lua("jobForeground()");
        // Pausing and then resuming the launcher is the signal the job's callback waits for;
        // settle runs whatever the resume posted before the flag is read.
        controller.pause().resume();
        settle();
        assertEquals(true, globalValue("fg.called"));
    }

    @Test
    public void wechatSharesImagesToMoments() throws Exception {
        // The image is copied into the files directory first, so the share hands out a content Uri
        // from the app's file provider; the authority check below depends on that.
        File image = new File(app.getFilesDir(), "look.png");
        Files.copy(picture().toPath(), image.toPath());
        lua("jobWechat('" + image + "')");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share targets another package's component by its exact class name, so the intent is
        // explicit rather than a chooser.
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.hp.marykay.fileprovider", images.get(0).getAuthority());
    }

    @Test
    public void salesforceCallsBackOnceSignedIn() {
        lua("jobSalesforce()");
        // Before any account exists the job has not called back, so the token key is still unset.
        assertNull(globalValue("sf.token"));
        // the stand-in's login: the test signs in, then the launcher comes back to the front
        SalesforceSDKManager.getInstance().getUserAccountManager().signIn(new UserAccount("ann", "tok-1", "ref-1"));
        // The launcher must come back to the front after sign-in; settle then runs the callback,
        // which passes the account's token tok-1.
        controller.pause().resume();
        settle();
        assertEquals("tok-1", globalValue("sf.token"));
    }

    @Test
    public void gtmReportsPropertiesAndEvents() {
        lua("jobGtm()");
        List<String> reported = new ArrayList<>();
        // Analytics calls are seen only as the log lines ShadowLog captured under the
        // FirebaseAnalytics tag; every message is collected, so a failed check prints the whole
        // list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            reported.add(item.msg);
        }
        assertTrue(reported.toString(), reported.contains("setUserProperty tier=gold"));
        assertTrue(reported.toString(), reported.contains("logEvent purchase item=lipstick"));
    }

    @Test
    public void downloaderFollowsRedirectsWithItsHeaders() throws Exception {
        // server() runs before the field server is read by the later lines of this test; the first
        // context answers 302 with no body (length -1) and a relative Location, so the downloader
        // has to resolve and follow the redirect itself.
        server().createContext("/start", exchange -> {
            exchange.getResponseHeaders().add("Location", "/file");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/file", exchange -> {
            // The redirected request gets 200 only if its X-Token header equals t1, otherwise 403,
            // so the headers the job set must survive the redirect for the download to succeed.
            boolean ok = "t1".equals(exchange.getRequestHeaders().getFirst("X-Token"));
            byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        File out = new File(app.getCacheDir(), "dl.txt");
        lua("jobDownload('http://127.0.0.1:" + server.getAddress().getPort() + "/start', '" + out + "')");
        // The download runs off the main thread: idleUntil keeps idling for up to 30000 ms until
        // the job stores dl.ok, and false means it never reported.
        assertTrue(idleUntil(() -> globalValue("dl.ok") != null, 30000));
        assertEquals(true, globalValue("dl.ok"));
        assertEquals("payload", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloaderRequestsAQueryWithSeveralEscapedParametersAsGiven() throws Exception {
        server().createContext("/q", exchange -> {
            // The raw query must arrive byte for byte: decoding %20 to a space, or escaping the
            // percent sign again so the query reads b=x%2520y, changes the raw query and gets a
            // 404.
            boolean ok = "a=1&b=x%20y".equals(exchange.getRequestURI().getRawQuery());
            byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        File out = new File(app.getCacheDir(), "q.txt");
        lua("jobDownload('http://127.0.0.1:" + server.getAddress().getPort() + "/q?a=1&b=x%20y', '" + out + "')");
        assertTrue(idleUntil(() -> globalValue("dl.ok") != null, 30000));
        assertEquals(true, globalValue("dl.ok"));
        assertEquals("payload", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void imagePickerHandsTheResizedImageToLua() {
        lua("jobImagePicker()");
        // The picker opens a chooser; the result hands back a file Uri of the test picture, and
        // after the app's resize the job reports width 10 and height 5.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        settle();
        assertEquals(10, num(globalValue("picker.width")));
        assertEquals(5, num(globalValue("picker.height")));
    }

    /** The phone book's phone numbers: one. */
    public static class Phones extends QueryProvider {
        /**
         * Answers every query with a single row, whatever the Uri or selection: the NUMBER column
         * gets 555-0100 and every other requested column gets Ann, so the job's name-and-number
         * string reads Ann 555-0100. The projection must be non-null, since its length sizes the
         * row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? "555-0100" : "Ann";
            }
            c.addRow(row);
            return c;
        }
    }

    @Test
    public void contactPickerHandsTheChosenNumberToLua() {
        // Registers Phones under the contacts authority, so the picked data Uri resolves to it.
        Robolectric.setupContentProvider(Phones.class, ContactsContract.AUTHORITY);
        // Contact and image permissions are granted up front, so any permission check the job
        // makes passes without a request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_MEDIA_IMAGES);
        lua("jobContactPicker()");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Phones ignores the Uri's path, so any item under the contacts authority yields the same
        // row.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        settle();
        assertEquals("Ann 555-0100", globalValue("contact"));
    }

    @Test
    public void scheduledNotificationOpensTheLauncherAndCallsBack() {
        // the page's first call to the service: the launcher bound it at start
        lua("jobSchedule()");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The job's first call reaches the service bound at launch, which schedules one alarm
        // through AlarmManager; the shadow hands back the next pending one.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // a minute from now
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
        // the alarm goes off: the phone starts NotifyService, which posts the notification
        try {
            // Firing the alarm's PendingIntent under Robolectric records a start of NotifyService;
            // the service is then built by hand from that recorded intent so it actually runs.
            alarm.operation.send();
        } catch (Exception e) {
            // A failed send, such as a cancelled PendingIntent, becomes a test failure instead of
            // a checked exception.
            throw new AssertionError(e);
        }
        // startCommand(0, 1) passes no flags and start id 1; the service reads its extras from the
        // intent startedService found.
        Robolectric.buildService(NotifyService.class, startedService(NotifyService.class)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Time for class", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // a tap opens the launcher, which runs the stored push callback
        // (as on the phone, the running launcher pauses, gets the intent, and resumes)
        controller.pause().newIntent(shadowOf(n.contentIntent).getSavedIntent()).resume();
        settle();
        assertEquals(true, globalValue("schedule.opened"));
    }

    /** The phone ranks the app's process: foreground or not. */
    private void processImportance(int importance) {
        // Replaces the ActivityManager shadow's process list with one entry for this app at the
        // given importance, so whatever asks the ActivityManager for running processes sees the
        // app in front or behind.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void iconNotificationShowsWhileTheAppIsInTheBackground() {
        // The launcher has already started the icon service; building it from that recorded start
        // runs it here, and the instance is kept so its notification can be stopped at the end.
        BackgroundIconService icons = Robolectric.buildService(BackgroundIconService.class,
                startedService(BackgroundIconService.class)).create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // the launcher goes to the back, and the phone ranks the app's process below the foreground
        controller.pause().stop();
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // The notification is looked up by the id R.string.app_name; the wait of up to 5000 ms
        // allows the service to notice the change on a later pass of the looper.
        assertTrue(idleUntil(() -> shadowOf(nm).getNotification(R.string.app_name) != null, 5000));
        // back in front
        controller.start().resume();
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertTrue(idleUntil(() -> shadowOf(nm).getNotification(R.string.app_name) == null, 5000));
        // Stopping the kept service's notification work keeps it from outliving this test.
        icons.stopNotification();
    }

    @Test
    public void beautyContestSavesThePickedPicture() {
        File dir = new File(app.getFilesDir(), "contest");
        lua("jobBeautyContest('" + dir + "')");
        Intent select = shadowOf(activity).getNextStartedActivity();
        // The job's intent opens SelectPictureActivity; that screen then starts its own picker,
        // which is answered with the test picture.
        SelectPictureActivity screen = Robolectric.buildActivity(SelectPictureActivity.class, select).setup().get();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        settle();
        // The directory passed from Lua is not created by the test; the first saved picture is
        // named photo1.jpg and must hold data.
        assertEquals("photo1.jpg", globalValue("bc.selected"));
        assertTrue(new File(dir, "photo1.jpg").length() > 0);
    }

    @Test
    public void fingerprintIsAvailableOnceEnrolled() {
        lua("jobFingerprint()");
        // The job stores the availability as the string false or true, not a boolean, and with no
        // fingerprint feature on the shadowed phone it is false.
        assertEquals("false", globalValue("fp.available"));
        // The system feature, detected hardware and one enrolled fingerprint are all set before
        // the job runs again.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fingerprints = activity.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadow = Shadow.extract(fingerprints);
        shadow.setIsHardwareDetected(true);
        shadow.setDefaultFingerprints(1);
        lua("jobFingerprint()");
        assertEquals("true", globalValue("fp.available"));
    }

    @Test
    public void pdfViewerOpensAnExistingFileOnly() throws Exception {
        File pdf = new File(app.getFilesDir(), "doc.pdf");
        // Only a PDF header is written: the test needs the file on disk, and PdfViewer itself is
        // never built here.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        lua("jobPdf('" + pdf + "')");
        // pdf.open is 1 when the viewer was started and 0 for the missing file; num's -1 keeps an
        // unset key from passing either check.
        assertEquals(1, num(globalValue("pdf.open")));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewer.class.getName(), open.getComponent().getClassName());
        assertEquals(pdf.getPath(), open.getStringExtra("path"));
        lua("jobPdf('" + new File(app.getFilesDir(), "missing.pdf") + "')");
        assertEquals(0, num(globalValue("pdf.open")));
    }

    @Test
    public void versionUpdateDownloadsAndOpensTheInstaller() throws Exception {
        // serve puts the bytes at that path on the loopback server and returns the full URL the
        // job downloads from.
        String url = serve("/app.apk", "APK-BYTES".getBytes(StandardCharsets.UTF_8));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        lua("jobVersionUpdate('" + url + "')");
        // The job shows a dialog with a Download button; if it never appears, screen() puts the
        // current UI into the failure message.
        assertTrue(screen(), idleUntil(() -> findByText("Download") != null, 30000));
        click("Download");
        // Clicking Download records a start of VersionDownloadService; building the service from
        // that intent runs the download here.
        Robolectric.buildService(VersionDownloadService.class, startedService(VersionDownloadService.class))
                .create().startCommand(0, 1);
        // A one-element array lets the lambda keep the intent it polled, since a lambda may only
        // capture effectively final locals, and getNextStartedActivity removes the intent it
        // returns.
        Intent[] install = {null};
        assertTrue(idleUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 30000));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The installer gets a content Uri from the app's share provider whose path ends in the
        // apk's file name inside SDCardUtil's directory, and the file itself must hold the served
        // bytes.
        assertEquals("com.hp.marykay.shareprovider", install[0].getData().getAuthority());
        File apk = new File(SDCardUtil.getFilePath(app), "MaryKay.apk");
        assertTrue(install[0].getData().getPath().endsWith(apk.getName()));
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        // success ends beginLoad: the Lua after it runs
        assertTrue(idleUntil(() -> globalValue("vu.returned") != null, 30000));
    }

    @Test
    public void twoVersionDownloadsEachOpenTheInstallerOnlyWhenTheirOwnFinishes() throws Exception {
        String url = serve("/app.apk", "APK-BYTES".getBytes(StandardCharsets.UTF_8));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        // Both jobs run in one Lua chunk; the second URL differs only by its query, so the two
        // downloads are separate.
        lua("jobVersionUpdate('" + url + "') jobVersionUpdate('" + url + "?build=2')");
        assertTrue(screen(), idleUntil(() -> dialogs().size() == 2, 30000));
        // click is called once for each of the two open dialogs.
        click("Download");
        click("Download");
        List<Intent> downloads = new ArrayList<>();
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getComponent().getClassName().equals(VersionDownloadService.class.getName())) {
                downloads.add(i);
            }
        }
        assertEquals(2, downloads.size());
        // Only the first recorded start is run now, with start id 1; the second waits below.
        Robolectric.buildService(VersionDownloadService.class, downloads.get(0)).create().startCommand(0, 1);
        assertTrue(idleUntil(() -> shadowOf(app).getNextStartedActivity() != null, 30000));
        settle();
        // the other download is still to come: its helper does not take this one's success as its own
        assertNull(shadowOf(app).getNextStartedActivity());
        // The second start of the same service class gets start id 2.
        Robolectric.buildService(VersionDownloadService.class, downloads.get(1)).create().startCommand(0, 2);
        assertTrue(idleUntil(() -> shadowOf(app).getNextStartedActivity() != null, 30000));
    }

    @Test
    public void audioPlayerReportsPlayingAndCompletion() {
        String url = "http://localhost/song.mp3";
        // Robolectric's media player only plays data sources it knows: this registers the URL with
        // a 1000 ms duration and no preparation delay, so playback can start and complete while
        // the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        lua("jobAudio('" + url + "')");
        // Completion is awaited first; by then the job must already have reported that playing
        // began.
        assertTrue(idleUntil(() -> globalValue("audio.completed") != null, 30000));
        assertEquals(true, globalValue("audio.playing"));
        assertEquals(true, globalValue("audio.completed"));
    }

    @Test
    public void genericDownloadReportsProgressAndCompletion() throws Exception {
        // 20000 zero bytes served from the loopback server.
        String url = serve("/video.mp4", new byte[20000]);
        File out = new File(app.getCacheDir(), "gd/video1.mp4");
        lua("jobGenericDownload('" + url + "', '" + out + "')");
        // status ordinal 4 is DownloadStatusComplete, progress runs to 1000
        assertTrue(idleUntil(() -> num(globalValue("gd.status")) == 4, 30000));
        assertEquals(1000, num(globalValue("gd.progress")));
        // The test never creates gd/, so the download had to make the directory before writing all
        // 20000 bytes.
        assertEquals(20000, out.length());
    }

    /** The phone's calendar store: calendars and events in an in-memory database. */
    public static class Calendars extends ContentProvider {
        /**
         * An in-memory database created with each provider instance, so calendars and events do
         * not outlive the test that set the provider up.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names follow CalendarContract's names for the fields the job writes and
            // reads; a column the job uses but the table lacks makes that insert or query fail in
            // SQLite.
            db.execSQL("create table calendars (_id integer primary key, account_name text, account_type text, name text,"
                    + " calendar_displayName text, calendar_access_level integer, ownerAccount text, visible integer,"
                    + " sync_events integer)");
            db.execSQL("create table events (_id integer primary key, dtstart integer, title text, allDay integer,"
                    + " description text, eventTimezone text, calendar_id integer, rrule text, duration text,"
                    + " hasAlarm integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The first path segment names the table, so a Uri whose path starts with events
            // queries the events table; grouping and having are not used.
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert(uri.getPathSegments().get(0), null, values);
            // The new row's id is appended to the Uri with its query dropped, so an insert into
            // calendars?caller_is_syncadapter=true that gets id 3 returns calendars/3; SQLite's -1
            // on a failed insert would come back as calendars/-1.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes by the id at the end of the Uri and ignores the given selection, so the job
            // must delete through an item Uri such as events/3.
            return db.delete(uri.getPathSegments().get(0), "_id = ?", new String[] {uri.getLastPathSegment()});
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void calendarAddsFindsAndRemovesAnEvent() {
        // Registers Calendars under the calendar authority, so the job's inserts, queries and
        // deletes reach the in-memory tables.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        lua("jobCalendar()");
        // cal.exists and cal.removed come back as strings and cal.again as a boolean, each
        // compared in its own type.
        assertEquals("true", globalValue("cal.exists"));
        assertEquals(true, globalValue("cal.again"));
        assertEquals("true", globalValue("cal.removed"));
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheLauncher() {
        // The extras form the intent a Firebase data message arrives in: sender, title, body and
        // one data key, Deal.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "sender").putExtra("title", "News").putExtra("body", "Sale today").putExtra("Deal", "42");
        // The messaging service is built directly with that intent, so no real message is needed.
        Robolectric.buildService(MyFcmMessageService.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(MyFcmMessageService.NOTIFICATION_ID);
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MaryKayActivity.class.getName(), open.getComponent().getClassName());
        // The data key Deal arrives on the open intent in lower case as deal.
        assertEquals("42", open.getStringExtra("deal"));
        // Delivering the notification's saved intent to the running launcher lets it hand the
        // message body to Lua, and settle runs that before the key is read.
        controller.pause().newIntent(open).resume();
        settle();
        assertEquals("Sale today", globalValue("notification_data"));
    }
}
