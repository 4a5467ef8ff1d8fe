/*
 * Sets up the launcher. onCreate swaps in the app's dialog classes and then runs the container's
 * start-up, and the registerWidgets and registerGlobalServices overrides bind Lua-facing names to
 * the app's Java classes and give the static services this activity. After that, lifecycle moments
 * are forwarded to those services. onResume lets the Salesforce service, the share foreground
 * callback and a pending local-notification callback run. onNewIntent puts a push body into the
 * global sandbox and dispatches it as an event. onActivityResult turns the image and contact
 * pickers' results into success or cancel calls.
 */
package com.hp.marykay;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.deamon.BackgroundIconService;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.dialog.DialogFactory;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.marykay.beautycontest.service.BeautyContestServiceImpl;
import com.hp.marykay.calendar.CalendarService;
import com.hp.marykay.contactpicker.service.ContactPickerImpl;
import com.hp.marykay.dialog.MarykayBusyDialog;
import com.hp.marykay.dialog.MarykayProgressDialog;
import com.hp.marykay.downloader.service.DownloaderImpl;
import com.hp.marykay.fingerprintservice.FingerprintService;
import com.hp.marykay.gtm.GtmService;
import com.hp.marykay.imagepicker.service.ImagePickerImpl;
import com.hp.marykay.localnotification.ScheduleClient;
import com.hp.marykay.localnotification.ScheduleService;
import com.hp.marykay.mycustomer.service.GenericDownloadServiceImpl;
import com.hp.marykay.mycustomer.service.LUA_AudioPlayerService;
import com.hp.marykay.mycustomer.service.LUA_VersionUpdateService;
import com.hp.marykay.omniture.OmnitureService_c;
import com.hp.marykay.pdfviewer.service.PdfViewerImpl;
import com.hp.marykay.service.LUA_ShareService;
import com.hp.marykay.service.LUA_SalesForceService;
import com.hp.marykay.shareservice.ShareService;
import com.hp.marykay.sns.AndroidWechatServiceImpl;
import com.hp.marykay.utils.DeviceUtils;
import com.mvc.imagepicker.ImagePicker;
import com.salesforce.androidsdk.ui.SalesforceActivityDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: the container's page activity with the app's own widgets and services registered.
 */
public class MaryKayActivity extends PageContainerActivity {

    /** Key of the WeChat app id in assets/app.properties. */
    private static final String WEIXIN_ID_KEY = "weixin.appid";

    /**
     * Assigned first thing in onCreate, so getDelegate returns null only before the activity has
     * been created.
     */
    private SalesforceActivityDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, so getDelegate already returns it while the container's
        // start-up runs.
        delegate = new SalesforceActivityDelegate(this);
        // the app's busy and progress dialogs, before the container creates its dialogs
        DialogFactory.BUSY_DIALOG = MarykayBusyDialog.class;
        DialogFactory.PROGRESS_DIALOG = MarykayProgressDialog.class;
        // Must come after the two DialogFactory assignments above; swapping the order would leave
        // the container's default dialog classes in place.
        super.onCreate(savedInstanceState);
    }

    public SalesforceActivityDelegate getDelegate() {
        return delegate;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is reached through a static field that may not be set yet, so a null means
        // there is no login to resume.
        if (LUA_SalesForceService.service != null) {
            LUA_SalesForceService.service.loginOnResume();
        }
        // back in front: the callback ShareService.addOnForegroundCB keeps
        if (ShareService.FGcallback != null) {
            // Runs on every resume while the field stays set, not just once.
            ShareService.FGcallback.executeWithoutReturnValue();
        }
        // opened from a local notification (NotifyService): once per intent
        if (getIntent().hasExtra("alarmId")) {
            // The extra is removed before the callback runs, so a later resume of the same intent,
            // for example after returning from another screen, does not fire it again.
            getIntent().removeExtra("alarmId");
            ScheduleClient.callPushCallback();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so onResume, which follows onNewIntent,
        // sees its alarmId extra.
        setIntent(intent);
        // a push (MyFcmMessageService) reaching the running launcher: as on a fresh start
        // (PageContainerActivity.initLuaPages), its "body" becomes notification_data and an event
        final Object body = intent.getSerializableExtra("body");
        // Both checks matter: without a body there is nothing to report, and with no sandbox the
        // push is dropped.
        if (body != null && globalSandbox != null) {
            globalSandbox.put("notification_data", body);
            // The sandbox already holds notification_data when this thread starts, so event
            // handlers can read it. Each push gets its own thread, off the main thread, and body
            // is final so the anonymous class can use it.
            new Thread() {
                @Override
                public void run() {
                    globalSandbox.dispatchEvent(new PushNotificationEvent(String.valueOf(body)));
                }
            }.start();
        }
    }

    /**
     * Hands the image picker's and the contact picker's results to their services, which call
     * the Lua callbacks; the rest goes to the pages as before.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first, so the pages still get every result; only the two request codes below
        // are handled here as well.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ImagePickerImpl.REQUEST_ID) {
            // Every null bitmap from the picker is reported as a cancel, whatever the reason.
            Bitmap bitmap = ImagePicker.getImageFromResult(this, resultCode, data);
            if (bitmap != null) {
                // The service resizes the bitmap before it is wrapped as a LuaImage for the
                // callback.
                ImagePickerImpl.success(LuaImage.create(ImagePickerImpl.getResizedBitmap(bitmap)));
            } else {
                ImagePickerImpl.cancel();
            }
        } else if (requestCode == ContactPickerImpl.SELECT_PHONE_NUMBER) {
            Map<String, String> contact = null;
            // Only an OK result that carries a content Uri is looked up; anything else ends in
            // cancel.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                // The projection fixes the column order, so index 0 is the display name and index
                // 1 the number read below.
                Cursor cursor = getContentResolver().query(data.getData(), new String[]{
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                if (cursor != null) {
                    // Only the first row is read; an empty cursor leaves contact null, which is
                    // also reported as a cancel.
                    if (cursor.moveToFirst()) {
                        contact = new HashMap<String, String>();
                        contact.put("name", cursor.getString(0));
                        contact.put("phone", cursor.getString(1));
                    }
                    // Closed whether or not a row was found.
                    cursor.close();
                }
            }
            if (contact != null) {
                ContactPickerImpl.success(contact);
            } else {
                ContactPickerImpl.cancel();
            }
        }
    }

    /**
     * @return the WeChat app id set in app.properties, or null (no "weixin" service then)
     */
    @Override
    public String getWeixinID() {
        // Each step is null-checked: a missing sandbox, config, properties object or key all give
        // null.
        SystemConfig config = globalSandbox == null ? null : globalSandbox.getConfig();
        if (config == null || config.getProperties() == null) {
            return null;
        }
        return config.getProperties().getProperty(WEIXIN_ID_KEY);
    }

    @Override
    public void registerWidgets() throws InitializeException {
        // the app's widgets (two classes named MoveUpWidget: told apart by package)
        WidgetFactory.register("progressbar", com.hp.marykay.seminarcontest.view.ProgressBarModel.class, com.hp.marykay.seminarcontest.view.ProgressBarWidget.class);
        // Each call binds a type name to a model class and its widget class, and the factory looks
        // the pair up by that name.
        WidgetFactory.register("progressbarsmall", com.hp.marykay.seminarcontest.view.ProgressBarSmallModel.class, com.hp.marykay.seminarcontest.view.ProgressBarSmallWidget.class);
        WidgetFactory.register("advertisement", com.hp.marykay.channel.view.AdvertisementModel.class, com.hp.marykay.channel.view.AdvertisementWidget.class);
        WidgetFactory.register("videolist", com.hp.marykay.channel.view.VideoListModel.class, com.hp.marykay.channel.view.VideoListWidget.class);
        WidgetFactory.register("management", com.hp.marykay.channel.view.ManagementModel.class, com.hp.marykay.channel.view.ManagementWidget.class);
        WidgetFactory.register("scoreview", com.hp.marykay.channel.view.ScoreViewModel.class, com.hp.marykay.channel.view.ScoreViewWidget.class);
        WidgetFactory.register("contact", com.hp.marykay.contact.ContactModel.class, com.hp.marykay.contact.ContactWidget.class);
        WidgetFactory.register("scenecamera", com.hp.marykay.scenecamera.SceneCameraModel.class, com.hp.marykay.scenecamera.SceneCameraWidget.class);
        WidgetFactory.register("pluginmanage", com.hp.marykay.plugin.PluginManageM.class, com.hp.marykay.plugin.PluginManageWidget.class);
        WidgetFactory.register("customwebview", com.hp.marykay.customwebview.CustomWebViewModel.class, com.hp.marykay.customwebview.CustomWebViewWidget.class);
        // the fuller of the two web views for the core's WebViewModel (one widget per model class)
        WidgetFactory.register("webview", com.hp.eos.android.model.WebViewModel.class, com.hp.marykay.mycustomer.widget.WebViewWidget.class);
        WidgetFactory.register("circleimage", com.hp.marykay.mycustomer.model.CircleImageModel.class, com.hp.marykay.mycustomer.widget.CircleImageWidget.class);
        WidgetFactory.register("columnar", com.hp.marykay.mycustomer.model.ColumnarModel.class, com.hp.marykay.mycustomer.widget.ColumnarWidget.class);
        WidgetFactory.register("calendardate", com.hp.marykay.mycustomer.model.CalendarModel.class, com.hp.marykay.mycustomer.widget.CalendarDateWidget.class);
        WidgetFactory.register("calendartime", com.hp.marykay.mycustomer.model.CalendarTimeModel.class, com.hp.marykay.mycustomer.widget.CalendarTimeWidget.class);
        WidgetFactory.register("calendarall", com.hp.marykay.mycustomer.model.CalendarAllModel.class, com.hp.marykay.mycustomer.widget.CalendarAllWidget.class);
        WidgetFactory.register("complexlist", com.hp.marykay.mycustomer.model.ComplexListModel.class, com.hp.marykay.mycustomer.widget.ComplexListWidget.class);
        WidgetFactory.register("mycustomermoveup", com.hp.marykay.mycustomer.model.MoveUpModel.class, com.hp.marykay.mycustomer.widget.MoveUpWidget.class);
        WidgetFactory.register("moveupheader", com.hp.marykay.mycustomer.model.MoveUpHeaderModel.class, com.hp.marykay.mycustomer.widget.MoveUpWidgetHeader.class);
        WidgetFactory.register("table", com.hp.marykay.mycustomer.model.TableModel.class, com.hp.marykay.mycustomer.widget.TableWidget.class);
        WidgetFactory.register("gestureview", com.hp.marykay.mycustomer.view.GestureModel.class, com.hp.marykay.mycustomer.view.GestureView.class);
        WidgetFactory.register("pelroriamoveup", com.pelroria.widget.moveup.model.MoveUpModel.class, com.pelroria.widget.moveup.MoveUpWidget.class);
        WidgetFactory.register("waterfall", com.pelroria.widget.waterfall.model.WaterFallModel.class, com.pelroria.widget.waterfall.WaterFallWidget.class);

        // where the download manager's play button goes
        globalSandbox.nativeActivityService.regist("mediaplayer", com.hp.marykay.channel.widget.VideoPlayerActivity.class);
    }

    @Override
    public void registerGlobalServices(GlobalSandbox container) throws InitializeException {
        // Services registered with this as the third argument receive the activity; share,
        // imagepicker, audioplayer and genericdownload are registered without it.
        ESRegistry registry = container.getESRegistry();
        registry.registerService("androidwechat", AndroidWechatServiceImpl.class, this);
        registry.registerService("shareservice", ShareService.class, this);
        registry.registerService("share", LUA_ShareService.class);
        registry.registerService("salesforce", LUA_SalesForceService.class, this);
        registry.registerService("gtm", GtmService.class, this);
        registry.registerService("downloader", DownloaderImpl.class, this);
        registry.registerService("imagepicker", ImagePickerImpl.class);
        registry.registerService("contactpicker", ContactPickerImpl.class, this);
        registry.registerService("scheduleclient", ScheduleClient.class, this);
        registry.registerService("beautycontest", BeautyContestServiceImpl.class, this);
        registry.registerService("fingerprint", FingerprintService.class, this);
        registry.registerService("pdfviewer", PdfViewerImpl.class, this);
        registry.registerService("versionupdate", LUA_VersionUpdateService.class, this);
        registry.registerService("audioplayer", LUA_AudioPlayerService.class);
        registry.registerService("genericdownload", GenericDownloadServiceImpl.class);
        registry.registerService("omniture", OmnitureService_c.class, this);
        registry.registerService("calendar", CalendarService.class, this);

        // the services' static hooks (the alarm service bound now, before a page asks for it),
        // and the alarms kept from before this start
        ImagePickerImpl.setActivity(this);
        // Set after registration because these services hold the activity statically, and their
        // results come back through onActivityResult above.
        ContactPickerImpl.setActivity(this);
        DownloaderImpl.setActivity(this);
        CalendarService.setContext(this);
        ScheduleClient.setContext(this);
        ScheduleClient.doBindService();
        // The device kind and the screen type are worked out once, here, from this activity.
        DeviceUtils.determinTabletDevice(this);
        DeviceUtils.getScreenType(this);
        ScheduleService.restartAlarms(this);
        // the app's icon in the notifications while the app is in the background
        startService(new Intent(this, BackgroundIconService.class));
    }
}
