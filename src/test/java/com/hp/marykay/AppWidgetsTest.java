/*
 * Opens pages of the appwidgets test app in the launcher and checks the app's custom widgets
 * through their Android views: progress bars, a chart drawn onto a recording canvas, an ad
 * carousel and video lists, a download manager fed by a loopback server, web views and their
 * clients, busy and progress dialogs, date wheels, gestures, an image cropper, a table, a
 * pull-to-refresh list and pagers. open boots the launcher and pushes one page, views walks the
 * top page's tree through collect to find widgets by class, and touch and drag send synthetic
 * finger events through the window, idling the main looper after each. Values the pages' Lua
 * stores are read back with globalValue once settle or idleUntil has let posted work run.
 */
package com.hp.marykay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.ViewPager;

import com.ant.liao.GifView;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.widget.ToolBarWidget;
import com.hp.marykay.channel.utils.DownloadTask;
import com.hp.marykay.channel.widget.PageControllerView;
import com.hp.marykay.channel.widget.VideoCell;
import com.hp.marykay.channel.widget.VideoPlayerActivity;
import com.hp.marykay.dialog.MarykayBusyDialog;
import com.hp.marykay.dialog.MarykayProgressDialog;
import com.hp.marykay.mycustomer.view.CircleImageView;
import com.hp.marykay.mycustomer.view.ColumnarView;
import com.hp.marykay.mycustomer.view.MyComplexLayout;
import com.pelroria.widget.waterfall.reflush.SpringView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's own widgets (com.hp.marykay, com.pelroria), each on a page of the test app
 * "appwidgets", reached through the names the launcher registers them under.
 */
public class AppWidgetsTest extends AppTestBase {

    /**
     * Each page test boots afresh and then pushes appwidgets at the given page id.
     */
    private void open(String pageId) throws Exception {
        boot(testApps());
        push("appwidgets", pageId);
    }

    /** The views of this class in the top page, in tree order. */
    private <T extends View> List<T> views(Class<T> type) {
        // Only the last fragment of pages() is searched, so widgets on pages underneath are not
        // found; collect fills the list parent before children, which the index picks such as
        // get(0) and get(1) rely on.
        List<NormalFragment> pages = pages();
        List<T> found = new ArrayList<>();
        collect(pages.get(pages.size() - 1).getView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        // A matching view is added before its descendants are visited, so a matching ViewGroup
        // comes ahead of any matching children.
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void barsScoreChartAndPluginPageShowTheirModels() throws Exception {
        open("display");
        List<ProgressBar> bars = views(ProgressBar.class);
        assertEquals(screen(), 2, bars.size());
        assertEquals(50, bars.get(0).getProgress());
        assertEquals(100, bars.get(1).getProgress());

        ColumnarView chart = views(ColumnarView.class).get(0);
        // 3.5 of 5: five grey stars under four filled ones (the score view is just before the chart)
        ViewGroup score = (ViewGroup) ((ViewGroup) chart.getParent()).getChildAt(2);
        assertEquals(5, ((ViewGroup) score.getChildAt(0)).getChildCount());
        assertEquals(4, ((ViewGroup) score.getChildAt(1)).getChildCount());
        // the chart draws each bar's value and label
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        assertEquals(4, shadowOf(canvas).getTextHistoryCount());
        // The plugin section's heading on the same page is found by its shown text.
        assertNotNull(findByText("扩展模块"));
    }

    @Test
    public void chartWithASingleBarOpensAndDrawsItsValueAndLabel() throws Exception {
        // the page sets its chart's one bar as it is created
        open("chart1");
        List<ColumnarView> charts = views(ColumnarView.class);
        assertEquals(screen(), 1, charts.size());
        ColumnarView chart = charts.get(0);
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        // the bar's value, then its label
        assertEquals(2, shadowOf(canvas).getTextHistoryCount());
        assertEquals("Jan", shadowOf(canvas).getDrawnTextEvent(1).text);
    }

    @Test
    public void adPagerAndVideoListOpenTheDetailPageOfTheTappedVideo() throws Exception {
        open("channel");
        // Tapping the carousel's first page opens the detail of ad 7; back returns to the channel
        // page before the list cell is tapped.
        views(ViewPager.class).get(0).getChildAt(0).performClick();
        settle();
        assertNotNull(screen(), findByText("detail of 7"));
        back();
        VideoCell cell = views(VideoCell.class).get(0);
        // The first VideoCell in tree order is the Lesson row, whose button opens the detail of
        // video 9.
        assertEquals("Lesson", cell.getTitle().getText().toString());
        cell.getClickButton().performClick();
        settle();
        assertNotNull(screen(), findByText("detail of 9"));
    }

    @Test
    public void downloadManagerQueuesDownloadsReportsToLuaAndPlaysFinishedOnes() throws Exception {
        // 20000 zero bytes served at /v.mp4 for the queued task.
        String url = serve("/v.mp4", new byte[20000]);
        open("management");
        // the manager opens both groups half a second after it comes to the front
        assertTrue(screen(), idleUntil(() -> findByText("Old video") != null, 30000));
        // a video page queues a task, and the manager takes it when it comes back to the front
        push("appwidgets", "detail_tabbar");
        // The task is put into the app sandbox while the detail page is on top; back then brings
        // the manager to the front, where it picks the task up.
        lua("sandbox:getAppSandbox():put('task', {id = 8, imageurl = 'images/video.png', length = '60', size = '1',"
                + " title = 'New video', url = '" + url + "'})");
        back();
        // mw gathers the manager's reports to Lua; the whole string must be exactly add8 followed
        // by status8=2, with progress 100, so a repeated or extra report fails.
        assertTrue(idleUntil(() -> String.valueOf(globalValue("mw")).contains("status8=2"), 20000));
        assertEquals("add8 status8=2", globalValue("mw"));
        assertEquals(100, ((Number) globalValue("mw.progress8")).intValue());
        // The finished file lands in the app sandbox's data as video/ followed by the task id,
        // here video/8.mp4.
        assertEquals(20000, activity.globalSandbox.getAppSandbox("appwidgets").getDataFile("video/8.mp4").length());

        // play on a finished video opens the native "mediaplayer" on its file
        ((View) findByText("Old video").getParent()).findViewById(R.id.btn_ctrl).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        List<VideoView> videos = new ArrayList<>();
        collect(player.getWindow().getDecorView(), VideoView.class, videos);
        // The finished Old video row opens the file for its id, video/5.mp4.
        assertTrue(shadowOf(videos.get(0)).getVideoPath().endsWith("video/5.mp4"));
    }

    @Test
    public void videoPlayerTitleIsReadableOnItsBar() throws Exception {
        boot(testApps());
        // pushActivity with the name mediaplayer starts VideoPlayerActivity; the param is a JSON
        // string whose values are all strings, and the recorded start is replayed into a
        // Robolectric-built player.
        lua("helper:pushActivity({name = 'mediaplayer', param = '{\"title\":\"Lesson\",\"url\":\"v.mp4\",\"id\":\"1\","
                + "\"dbpath\":\"x\",\"isdown\":\"0\",\"filepath\":\"\",\"grading\":\"1\"}'})");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        List<TextView> texts = new ArrayList<>();
        collect(player.getWindow().getDecorView(), TextView.class, texts);
        TextView title = texts.stream().filter(t -> "Lesson".contentEquals(t.getText())).findFirst().get();
        // its bar's picture (ToolBarView's background), decoded here: Robolectric's ImageDecoder keeps no pixels
        Bitmap bar = BitmapFactory.decodeStream(ToolBarWidget.class.getResourceAsStream("toolbar_bg.png"));
        // calculateContrast throws unless the background colour is opaque, so the sampled pixel at
        // (16, 16) must lie on an opaque part of the bar image; 4.5 is the usual minimum ratio for
        // normal-size text.
        double contrast = ColorUtils.calculateContrast(title.getCurrentTextColor(), bar.getPixel(16, 16));
        assertTrue(String.valueOf(contrast), contrast >= 4.5);
    }

    @Test
    public void videoPlayerWithoutParamsSaysThereIsNoVideoAndIgnoresTaps() throws Exception {
        boot(testApps());
        // With the static params cleared, the player starts with nothing to play and shows its
        // no-video message.
        NativeActivityServiceImpl.params = null;
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(activity, VideoPlayerActivity.class)).setup().get();
        settle();
        assertNotNull(screen(), findByText("对不起，没有可以播放的视频"));
        List<TextView> texts = new ArrayList<>();
        collect(player.getWindow().getDecorView(), TextView.class, texts);
        TextView title = texts.stream().filter(t -> "无视频".contentEquals(t.getText())).findFirst().get();
        // a tap on the video area, where there is no control bar to toggle, leaves the title bar up
        View decor = player.getWindow().getDecorView();
        // A single ACTION_DOWN at the horizontal centre, 10 px above the bottom of the window,
        // with no meta state.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, decor.getWidth() / 2f,
                decor.getHeight() - 10, 0);
        decor.dispatchTouchEvent(tap);
        tap.recycle();
        // The title bar must still be shown after the tap.
        assertTrue(title.isShown());
    }

    @Test
    public void reloadingTheAdsShowsTheFirstNewTitleAndADotPerAd() throws Exception {
        open("channel");
        // straight through the page's Lua, with no idling after: the carousel's timer thread would
        // otherwise turn to the second ad (and its title) if its two seconds ran out meanwhile
        List<NormalFragment> pages = pages();
        // The chunk runs at once in the top page's own sandbox, so the page's ads widget is in
        // scope; the second argument names the chunk.
        pages.get(pages.size() - 1).getPagePanel().getPageSandbox().runLuaBufferDirect(
                "ads:reloadData({{imageurl = 'images/ad.png', vid = 8, title = 'B'},"
                        + " {imageurl = 'images/ad.png', vid = 9, title = 'C'}})", "test");
        PageControllerView strip = views(PageControllerView.class).get(0);
        // The strip's first child is the current title and its second holds one dot per ad: two
        // ads, two dots.
        assertEquals("B", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals(2, ((ViewGroup) strip.getChildAt(1)).getChildCount());
    }

    @Test
    public void adPageDrawsItsPictureAndItsDot() throws Exception {
        open("channel");
        View page = views(ViewPager.class).get(0).getChildAt(0);
        List<Rect> drawn = new ArrayList<>();
        // An anonymous Canvas subclass records, for each Rect-to-Rect drawBitmap call, the
        // bitmap's own bounds followed by its destination and draws nothing; other drawBitmap
        // overloads are not overridden and go unrecorded.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn.add(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                drawn.add(new Rect(dst));
            }
        });
        // the ad's 32x16 picture, stretched over the whole page
        assertEquals(new Rect(0, 0, 32, 16), drawn.get(0));
        assertEquals(new Rect(0, 0, page.getWidth(), page.getHeight()), drawn.get(1));
        // the page's dot shows the red dot image
        ViewGroup dots = (ViewGroup) views(PageControllerView.class).get(0).getChildAt(1);
        Bitmap dot = ((BitmapDrawable) ((ImageView) dots.getChildAt(0)).getDrawable()).getBitmap();
        // The dot's image is told apart by its 8 px width.
        assertEquals(8, dot.getWidth());
    }

    @Test
    public void downloadFinishingOffTheUiThreadMovesItsRowOnlyWhenTheUiThreadRuns() throws Exception {
        // The latch holds back the server's answer, so the download starts and then waits until
        // the test lets it go.
        CountDownLatch serve = new CountDownLatch(1);
        server().createContext("/v.mp4", exchange -> {
            try {
                // Waits at most 30 s, then serves the file anyway.
                serve.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the await cleared.
                Thread.currentThread().interrupt();
            }
            // Content length 20000 is declared before the body is written.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[20000]);
            exchange.close();
        });
        open("management");
        push("appwidgets", "detail_tabbar");
        lua("sandbox:getAppSandbox():put('task', {id = 8, imageurl = 'images/none.png', length = '60', size = '1',"
                + " title = 'New video', url = 'http://127.0.0.1:" + server.getAddress().getPort() + "/v.mp4'})");
        back();
        assertTrue(screen(), idleUntil(() -> findByText("New video") != null, 30000));
        View row = (View) findByText("New video").getParent();
        // with no icon to load, the row keeps the placeholder picture
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.viewimage)).getDrawable()).getBitmap());
        // The row's tag is the DownloadTask bound to it, read here so its state can be polled.
        DownloadTask task = (DownloadTask) row.getTag();
        ExpandableListAdapter adapter = views(ExpandableListView.class).get(0).getExpandableListAdapter();
        // the download finishes on its own thread while the UI thread (this one) lays nothing out
        serve.countDown();
        // Polls the task with sleeps instead of idling, so the main looper runs nothing meanwhile;
        // after 30 s it stops and lets the checks below fail.
        long end = System.currentTimeMillis() + 30000;
        while (task.getState() != DownloadTask.State.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Taking the task's lock waits for the finish callback to release it before the counts are
        // read.
        synchronized (task) {
            // the finish callback ran under the task's lock: the lists wait for the UI thread
            assertEquals(1, adapter.getChildrenCount(0));
            assertEquals(1, adapter.getChildrenCount(1));
        }
        settle();
        // After settle the task has moved from group 0 to group 1: counts of 1 and 1 become 0 and
        // 2.
        assertEquals(0, adapter.getChildrenCount(0));
        assertEquals(2, adapter.getChildrenCount(1));
        assertNotNull(screen(), findByText("New video"));
    }

    /** The phone book, as the contact widget reads a picked phone row. */
    public static class Contacts extends QueryProvider {

        /**
         * Returns one row, name Ann and number 555-0100, for every query; it ignores the
         * projection, so a null one also works.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.Data.DATA1});
            cursor.addRow(new Object[]{"Ann", "555-0100"});
            return cursor;
        }
    }

    @Test
    public void contactPickerHandsThePickedPhoneToSuccess() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        // create(info) attaches the provider under the contacts authority set in the ProviderInfo.
        Robolectric.buildContentProvider(Contacts.class).create(info);
        open("contact");
        lua("picker:show()");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        settle();
        assertNotNull(screen(), findByText("Ann 555-0100"));
    }

    @Test
    public void webViewsLoadALocalPageAndRunTheirHandlers() throws Exception {
        open("web");
        List<WebView> webs = views(WebView.class);
        // Tree order puts the custom web view first and the plain one second.
        WebView custom = webs.get(0);
        WebView web = webs.get(1);
        // Both pages were loaded as data with a base URL, so the raw HTML is compared.
        assertEquals("<p>custom page</p>", shadowOf(custom).getLastLoadDataWithBaseURL().data);
        assertEquals("<p>web page</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // the custom web view asks its policy handler, and tells its finish handler
        WebViewClient customClient = shadowOf(custom).getWebViewClient();
        // true means the client took the URL over (the policy handler blocked it); false lets the
        // view load it.
        assertTrue(customClient.shouldOverrideUrlLoading(custom, "https://example.com/blocked"));
        assertFalse(customClient.shouldOverrideUrlLoading(custom, "https://example.com/open"));
        customClient.onPageFinished(custom, "https://example.com/open");
        assertEquals("https://example.com/open", globalValue("custom.finished"));
        // the web view hands its scheme's links to the scheme handler
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "app://hello"));
        assertEquals("app://hello", globalValue("web.scheme"));
    }

    @Test
    public void webViewRunsLuaFromItsOwnPageOnlyNotFromANetworkPage() throws Exception {
        open("web");
        WebView web = views(WebView.class).get(1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A lua: URL carries JSON naming a function and its argument; while the view shows its own
        // page, fromPage runs with local.
        assertTrue(client.shouldOverrideUrlLoading(web, "lua:///{\"func\":\"fromPage\",\"arg\":\"local\"}"));
        assertEquals("local", globalValue("web.lua"));
        // After loading a network address the client still consumes the lua: URL, returning true,
        // but no longer runs it, so web.lua stays local.
        lua("web:loadURL('https://example.com/')");
        assertTrue(client.shouldOverrideUrlLoading(web, "lua:///{\"func\":\"fromPage\",\"arg\":\"remote\"}"));
        assertEquals("local", globalValue("web.lua"));
    }

    @Test
    public void webViewBusyBarFollowsShowBusy() throws Exception {
        open("web");
        WebView web = views(WebView.class).get(1);
        // The busy bar is the web view's sibling at index 1 of their shared parent.
        View bar = ((ViewGroup) web.getParent()).getChildAt(1);
        // Setting showBusy and reading it back from Lua checks the property round-trips.
        lua("web.showBusy = true sandbox:getGlobalSandbox():put('busy', web.showBusy)");
        assertEquals(true, globalValue("busy"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, "https://example.com/");
        // A finished page hides the bar and a started one shows it again.
        assertEquals(View.GONE, bar.getVisibility());
        client.onPageStarted(web, "https://example.com/next", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void customWebViewHandsALinkOfItsSchemeToTheSchemeHandler() throws Exception {
        open("web");
        WebView custom = views(WebView.class).get(0);
        assertTrue(shadowOf(custom).getWebViewClient().shouldOverrideUrlLoading(custom, "app://custom"));
        assertEquals("app://custom", globalValue("custom.scheme"));
    }

    @Test
    public void pluginPageListsAnInstalledPluginSharingTheAppsUserId() throws Exception {
        // a plugin package: its assets hold plugin_res.zip, whose apps.list names its app
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plugin.apk");
        // The cache directory may not exist yet on a fresh run.
        apk.getParentFile().mkdirs();
        // Nested zips: the apk holds assets/plugin_res.zip, which in turn holds apps.list with the
        // JSON object {"demo":"1.0"}.
        Files.write(apk.toPath(), zip("assets/plugin_res.zip", zip("apps.list", "{\"demo\":\"1.0\"}".getBytes())));
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = "com.hp.marykay.plugin.demo";
        // The plugin declares the app's shared user id.
        plugin.sharedUserId = "com.hp.marykay";
        plugin.applicationInfo = new ApplicationInfo();
        plugin.applicationInfo.packageName = plugin.packageName;
        // Both source paths point at the written apk, so whatever opens the plugin's package file
        // reads its assets.
        plugin.applicationInfo.sourceDir = plugin.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        plugin.applicationInfo.nonLocalizedLabel = "Demo plugin";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
        open("display");
        assertNotNull(screen(), findByText("Demo plugin"));
        assertNotNull(findByText("未安装"));
    }

    /**
     * Builds an in-memory zip of one entry; closing the stream at the end of the try writes the
     * central directory before the bytes are taken.
     */
    private static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
        return bytes.toByteArray();
    }

    @Test
    public void busyAndProgressAreTheAppsDialogs() throws Exception {
        boot(testApps());
        activity.globalSandbox.dialogService.startBusy(null, "Wait");
        // setProgress takes a fraction: 0.4 shows as 40 on the bar and as 40% in the text.
        activity.globalSandbox.dialogService.setProgress(0.4f);
        settle();
        MarykayBusyDialog busy = null;
        MarykayProgressDialog progress = null;
        // Keeps the last dialog of each of the two types among those open and ignores any others.
        for (Dialog d : dialogs()) {
            busy = d instanceof MarykayBusyDialog ? (MarykayBusyDialog) d : busy;
            progress = d instanceof MarykayProgressDialog ? (MarykayProgressDialog) d : progress;
        }
        assertNotNull(busy);
        GifView gif = busy.findViewById(R.id.gifview);
        // The busy dialog's gif view must have been created from R.drawable.loading.
        assertEquals(R.drawable.loading, shadowOf(gif.getDrawable()).getCreatedFromResId());
        assertNotNull(progress);
        assertEquals(40, progress.bar.getProgress());
        assertEquals("40%", progress.msg.getText().toString());
    }

    @Test
    public void dateAndTimeWheelsCallSuccessWithTheirChoice() throws Exception {
        open("calendar");
        assertTrue(idleUntil(() -> globalValue("date") != null && globalValue("time") != null
                && globalValue("all") != null, 30000));
        // Date and time come without zero padding: February 29 of 2024 reads 2024-2-29 and 9:05
        // reads 9:5.
        assertEquals("2024-2-29", globalValue("date"));
        assertEquals("9:5", globalValue("time"));
        assertTrue(String.valueOf(globalValue("all")), String.valueOf(globalValue("all")).startsWith("2024-"));
    }

    @Test
    public void gestureViewReportsTapLongPressAndSwipe() throws Exception {
        open("gesture");
        List<EOSLayout> layouts = views(EOSLayout.class);
        // The gesture pad is the last EOSLayout in tree order.
        View pad = layouts.get(layouts.size() - 1);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(pad, MotionEvent.ACTION_UP, 100, 100, 50);
        assertEquals("tap", globalValue("gesture"));
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100, 0);
        // The wait is not asserted; the up event 1000 ms after the down must still leave long
        // press in place.
        idleUntil(() -> "long press".equals(globalValue("gesture")), 30000);
        touch(pad, MotionEvent.ACTION_UP, 100, 100, 1000);
        assertEquals("long press", globalValue("gesture"));
        // A move from x 250 to 20, 230 px leftward within 40 ms, reports a swipe left.
        touch(pad, MotionEvent.ACTION_DOWN, 250, 100, 0);
        touch(pad, MotionEvent.ACTION_MOVE, 150, 100, 20);
        touch(pad, MotionEvent.ACTION_UP, 20, 100, 40);
        assertEquals("swipe left on pad", globalValue("gesture"));
    }

    /**
     * Set on each ACTION_DOWN, so the later events of one gesture share its down time.
     */
    private long downTime;

    /** A touch at (x, y) inside view, sent through the window as a finger would. */
    private void touch(View view, int action, float x, float y, long afterDown) {
        int[] at = new int[2];
        // The view's window location is added to x and y, since the event is dispatched to the
        // decor view in window coordinates.
        view.getLocationInWindow(at);
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The event time is downTime plus afterDown, so an up event with 1000 claims to come 1000
        // ms after its down.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + afterDown, action, at[0] + x, at[1] + y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // Idling the main looper after each event runs the handlers the event posted before the
        // next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void circleImageCropsTheSelectedCircle() throws Exception {
        open("circle");
        lua("local path = face:getSelectedImagePath() sandbox:getGlobalSandbox():put('circle', path)");
        // The job stores the crop's file path, and decodeFile reads the bitmap back from it.
        Bitmap cut = BitmapFactory.decodeFile(String.valueOf(globalValue("circle")));
        // a square as wide as the circle, inside the (screen-wide) image view
        assertEquals(cut.getWidth(), cut.getHeight());
        assertTrue(cut.getWidth() > 0 && cut.getWidth() < views(CircleImageView.class).get(0).getWidth());
        // a quarter turn from Lua turns the image's matrix
        lua("face:setRotate(90)");
        // The matrix field is private, so reflection reads it; a 90 degree turn sets the skew
        // entries to plus or minus sin 90 = 1, hence non-zero.
        Field matrix = CircleImageView.class.getDeclaredField("matrix");
        matrix.setAccessible(true);
        float[] values = new float[9];
        ((Matrix) matrix.get(views(CircleImageView.class).get(0))).getValues(values);
        assertTrue(values[Matrix.MSKEW_X] != 0);
    }

    @Test
    public void tableShowsItsTitleRowLeftColumnAndCells() throws Exception {
        open("table");
        for (String text : new String[]{"H1", "H2", "R0", "R1", "0/0", "1/2"}) {
            assertNotNull(text + " in " + screen(), findByText(text));
        }
    }

    @Test
    public void waterfallShowsItsRowsAndRunsItsPullDownAndUp() throws Exception {
        open("waterfall");
        for (String text : new String[]{"item 0", "item 1", "item 2", "item 3"}) {
            assertNotNull(text + " in " + screen(), findByText(text));
        }
        SpringView spring = views(SpringView.class).get(0);
        // Pulls down from y 20 to 220, then up from 220 to 20, each 200 px in ten moves.
        drag(spring, 20, 220);
        assertTrue(idleUntil(() -> "closed".equals(globalValue("down")), 30000));
        drag(spring, 220, 20);
        assertTrue(idleUntil(() -> "closed".equals(globalValue("up")), 30000));
    }

    /** A finger dragged from y0 to y1 in steps of 20. */
    private void drag(View view, int y0, int y1) {
        // The step's sign follows the direction and the loop test flips with it, so it stops at
        // y1: from 20 to 220 it moves at 40, 60, ... 220, 20 ms apart, and lifts 20 ms after the
        // last move. When the distance is not a multiple of 20, the last move falls short and the
        // lift lands on y1.
        int step = y1 > y0 ? 20 : -20;
        touch(view, MotionEvent.ACTION_DOWN, 100, y0, 0);
        int t = 0;
        for (int y = y0 + step; y1 > y0 ? y <= y1 : y >= y1; y += step) {
            touch(view, MotionEvent.ACTION_MOVE, 100, y, t += 20);
        }
        touch(view, MotionEvent.ACTION_UP, 100, y1, t + 20);
        settle();
    }

    @Test
    public void pagersSwitchPagesUnderTheirHeader() throws Exception {
        open("pagers");
        // the complex list's header scrolls in its list (state 2) until the list passes it; then it
        // stays on top, collapsed (state 1)
        assertEquals(2, ((Number) globalValue("complex.header")).intValue());
        // Selecting item 10 scrolls the list past its header.
        views(PinnedHeaderListView.class).get(0).setSelection(10);
        settle();
        assertEquals(1, ((Number) globalValue("complex.header")).intValue());
        // The header text's parent must now be the layout's pinned header view.
        assertTrue(findByText("complex header").getParent() == views(MyComplexLayout.class).get(0).header);

        List<ViewPager> pagers = views(ViewPager.class);
        // The pagers found in tree order match these names by index.
        String[] names = {"complex", "moveup", "oldmoveup", "moveupheader"};
        for (int i = 0; i < names.length; i++) {
            // Each switch(1) must move its pager to page 1 and report page 1 to its will callback.
            lua(names[i] + ":switch(1)");
            assertEquals(names[i], 1, pagers.get(i).getCurrentItem());
            assertEquals(names[i], 1, ((Number) globalValue(names[i] + ".will")).intValue());
        }
    }
}
