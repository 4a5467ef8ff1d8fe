/*
 * Drives the scene camera page and the image editing activities end to end with fake input. Before
 * each test the camera and media permissions are granted and one back camera is registered;
 * writeImage makes solid-colour PNGs, and the Media provider answers photo library queries with
 * the single file held in picture. The first test picks an effect, a scene and an album photo,
 * then checks the processed pixel and the saved file. contrast and colourOf measure how readable
 * the unselected labels are. cropScreen takes a picture through the camera intent, binds
 * BitmapService and opens EditImage2; two tests finish that editor by preview and upload or by
 * cancel and pass its result code back to the main activity.
 */
package com.hp.marykay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.hp.marykay.scenecamera.util.PicProcessor;
import com.hp.marykay.utils.imagehandle.BitmapService;
import com.hp.marykay.utils.imagehandle.EditImage2;
import com.hp.marykay.utils.imagehandle.IBitmapService;
import com.hp.marykay.utils.imagehandle.ViewImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/**
 * The scene camera widget and the image editing screens, on the test app "scenecamera". The
 * camera is Robolectric's shadow; pictures are images the test writes.
 */
public class SceneCameraTest extends AppTestBase {

    /**
     * Static because Media is a static nested class built by Robolectric, not by the test; it must
     * be set before the provider is queried, or Media's query throws on null.
     */
    private static File picture;
    /** The crop screen's start, from the launcher. */
    private Intent edit;

    @Before
    public void grantAndAddCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                "android.permission.READ_MEDIA_IMAGES");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The only camera, id 0; later tests rely on it being present.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    private static void writeImage(File file, int w, int h, int color) throws IOException {
        file.getParentFile().mkdirs();
        // Every pixel gets the same colour, and PNG is lossless, so the colour reads back exactly:
        // Color.RED gives 0xFFFF0000 everywhere.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The device's photo library: one picture, in the folder "Holiday". */
    public static class Media extends QueryProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's columns, whatever they are.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A query with exactly one argument that is not the picture's path gets an empty
            // cursor; a query with no argument, several, or that path gets the single row.
            if (args != null && args.length == 1 && !picture.getAbsolutePath().equals(args[0])) {
                return cursor;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The DATA column holds the picture's path; every other column, whatever it is,
                // gets "1".
                row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? picture.getAbsolutePath() : "1";
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    private static View find(View v, String text) {
        // contentEquals compares against any CharSequence, so styled text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // For a view that is not a group the condition fails at once; otherwise children are
        // searched depth-first and the first match in child order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void sceneCameraAppliesAMaskAndAnEffectAndSavesThroughSaveAlbum() throws Exception {
        // The picture's parent folder, Holiday, is the album name the test later clicks.
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Holiday/red.png");
        writeImage(picture, 64, 48, Color.RED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registered under MediaStore.AUTHORITY so that the app's MediaStore queries reach Media.
        Robolectric.buildContentProvider(Media.class).create(info);
        boot(testApps());
        // Written after boot, since the file path is resolved through the activity's sandbox;
        // 0x80FFFFFF is half-transparent white.
        writeImage(activity.globalSandbox.getAppSandbox("scenecamera").resolveFile("data://scenecamera/mask.png"),
                16, 16, 0x80FFFFFF);
        push("scenecamera", null);

        // the scene panel with the page's scene, the effect panel with the effects
        assertNotNull(screen(), findByText("frame"));
        click("特效");
        click("黑白");
        click("场景");
        click("frame");
        // a picture from the album: album, then its photos, then the photo
        click("相册");
        click("Holiday");
        // The photo view shows only once the album's photos have loaded; a timeout fails with the
        // screen dump.
        assertTrue(screen(), idleUntil(() -> activity.findViewById(R.id.img1).getVisibility() == View.VISIBLE, 30000));
        activity.findViewById(R.id.img1).performClick();
        settle();
        int pixel = PicProcessor.get().getBitmap().getPixel(0, 0);
        // black and white: the red picture turns grey
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 0
                && Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));

        click("保存");
        File saved = activity.globalSandbox.getAppSandbox("scenecamera").resolveFile("data://scenecamera/temp.jpg");
        assertNotNull(screen(), findByText("SceneCamera|jpeg|frame|黑白|photo|" + saved.getAbsolutePath()));
        assertTrue(saved.length() > 0);
        assertNotNull(findByText("已保存到相册"));
    }

    /**
     * The contrast ratio (WCAG: 1 to 21) of a text's colour to what it is seen on: the first
     * opaque background from the text up through its parents.
     */
    private static double contrast(TextView text) {
        // The walk goes up while the parent is a View, so it stops at the window's root view.
        for (View v = text; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            int colour = colourOf(v.getBackground());
            // Only fully opaque colours count, because calculateContrast throws for a translucent
            // background; colourOf gives 0 for anything it cannot read, so such views are passed
            // over.
            if (Color.alpha(colour) == 255) {
                // The ratio is (L1 + 0.05) / (L2 + 0.05) of relative luminances: black text on
                // white gives 21, equal colours give 1.
                return ColorUtils.calculateContrast(text.getCurrentTextColor(), colour);
            }
        }
        throw new AssertionError("nothing opaque behind " + text.getText());
    }

    /** A background's colour: its colour or its top opaque layer's; else 0. */
    private static int colourOf(Drawable d) {
        if (d instanceof ColorDrawable) {
            return ((ColorDrawable) d).getColor();
        }
        // Layers are tried from the top (last index) down and the first opaque one wins; for any
        // other drawable, null included, i starts at -1, the loop is skipped and 0 is returned.
        for (int i = d instanceof LayerDrawable ? ((LayerDrawable) d).getNumberOfLayers() - 1 : -1; i >= 0; i--) {
            int colour = colourOf(((LayerDrawable) d).getDrawable(i));
            if (Color.alpha(colour) == 255) {
                return colour;
            }
        }
        return 0;
    }

    @Test
    public void unselectedSceneAndEffectNamesAreReadable() throws Exception {
        boot(testApps());
        push("scenecamera", null);
        // "frame" is the chosen scene, "plain" the other; the effects open on "原图"
        double scene = contrast((TextView) findByText("plain"));
        click("特效");
        double effect = contrast((TextView) findByText("黑白"));
        // 4.5 is the WCAG AA minimum for normal text; the message shows both values when either
        // falls short.
        assertTrue(scene + " " + effect, scene >= 4.5 && effect >= 4.5);
    }

    /** From the crop page: the camera's picture (160x120), then the crop screen opened on it. */
    private EditImage2 cropScreen() throws Exception {
        boot(testApps());
        push("scenecamera", "crop");
        click("Crop");
        // The first item of the chooser, the one that leads to the camera intent taken below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        // the camera app writes its picture where it was asked to
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is not real, so the file is written where the output URI points: its last
        // path segment under externalCacheDir/tmppic.
        writeImage(new File(activity.getExternalCacheDir(), "tmppic/" + output.getLastPathSegment()), 160, 120, Color.BLUE);
        // The result carries no data, so the page has to read the picture from that file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        settle();

        edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditImage2.class.getName(), edit.getComponent().getClassName());
        // Makes a bindService with the IBitmapService action and this package deliver
        // BitmapService's binder, so the editor's bind can succeed under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IBitmapService.class.getName()).setPackage(activity.getPackageName()),
                new ComponentName(activity, BitmapService.class),
                Robolectric.setupService(BitmapService.class).onBind(null));
        // setup runs the create, start and resume steps only after the binding is registered.
        return Robolectric.buildActivity(EditImage2.class, edit).setup().get();
    }

    @Test
    public void advancedTakePhotoCropsWithEditImage2AndReturnsTheCroppedImage() throws Exception {
        EditImage2 editor = cropScreen();
        // "预览" works once the picture and its crop frame are shown
        assertTrue(idleUntil(() -> {
            if (shadowOf(editor).peekNextStartedActivityForResult() == null) {
                find(editor.getWindow().getDecorView(), "预览").performClick();
            }
            return shadowOf(editor).peekNextStartedActivityForResult() != null;
        }, 10000));
        Intent preview = shadowOf(editor).getNextStartedActivityForResult().intent;
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, preview).setup().get();
        find(viewer.getWindow().getDecorView(), "上传").performClick();
        // The viewer's result code goes to the editor, which then finishes.
        shadowOf(editor).receiveResult(preview, shadowOf(viewer).getResultCode(), null);
        assertTrue(editor.isFinishing());
        // The editor's result goes back to the main activity under the intent it was started with.
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        settle();
        // the page asked for width=120, height=90 (Lua numbers)
        assertNotNull(screen(), findByText("cropped 120x90"));
    }

    @Test
    public void advancedTakePhotoCallsOncancelWhenTheCropIsCancelled() throws Exception {
        EditImage2 editor = cropScreen();
        // The editor's result code after cancelling is passed back as it is; the page is expected
        // to show "cancelled".
        find(editor.getWindow().getDecorView(), "取消").performClick();
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), null);
        settle();
        assertNotNull(screen(), findByText("cancelled"));
    }
}
