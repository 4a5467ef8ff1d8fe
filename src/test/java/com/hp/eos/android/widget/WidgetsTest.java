/*
 * Opens one page of the widgets test app per test and drives its widgets as a user or the platform
 * would: clicks by label, focus and text changes, synthesized touch streams, or the callbacks a
 * WebView, TextureView or MediaPlayer would otherwise receive. Results are read back as label
 * texts the page's Lua writes, as positions in the window, or as widget state, with screen() as
 * the failure message. View lookups walk the tree depth-first, so "first" means first in that
 * order.
 */
package com.hp.eos.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.view.StateSwitch;
import com.hp.eos.view.refreshable.PullToRefreshPinnedSectionListView;
import com.hp.eos.view.refreshable.PullToRefreshScrollView;
import com.hp.marykay.AppTestBase;
import com.hp.marykay.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Each widget type WidgetFactory registers, on a page of the "widgets" test app, used as a user
 * would; the pages' Lua handlers write what happened into labels.
 */
public class WidgetsTest extends AppTestBase {

    /**
     * Boots the apps, pushes the page, and returns the root view of the page now on top.
     */
    private View open(String pageId) throws Exception {
        boot(testApps());
        push("widgets", pageId);
        return pages().get(pages().size() - 1).getView();
    }

    /**
     * Pre-order walk: a parent is added before its children. Results go into the passed list,
     * which is also returned.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Returns the first match in pre-order, or null when there is none.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        List<T> found = all(v, type, new ArrayList<T>());
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Window coordinates let views under different parents be compared directly.
     */
    private static int[] at(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return xy;
    }

    /** Drags a finger down inside the view from y0 to y1 and lets go. */
    private void pull(View v, float y0, float y1) {
        // A fixed x of 50 and no hold, so only the vertical move matters.
        drag(v, 50, y0, 50, y1, 0);
    }

    /** Puts a finger down at (x0, y0), holds it holdMs, moves it to (x1, y1) and lets go. */
    private void drag(View v, float x0, float y0, float x1, float y1, long holdMs) {
        // Every event shares downTime t, and later event times are offsets from it.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (holdMs > 0) {
            // Idling the main looper through the hold lets delayed long-press callbacks fire
            // before the finger moves.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        }
        // Ten evenly spaced moves 10 ms apart, so pulling from 10 to 200 advances 19 px per step.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // The finger lifts 10 ms after the last move, at its end point, and settle() then drains
        // what the gesture started.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        settle();
    }

    @Test
    public void buttonOnclickSetsALabelsText() throws Exception {
        open("index");
        assertNotNull(screen(), findByText("ready"));
        click("Press");
        assertNotNull(screen(), findByText("pressed"));
    }

    @Test
    public void toolbarItemRunsItsOnclick() throws Exception {
        open("index");
        click("Tool");
        assertNotNull(screen(), findByText("tool clicked"));
    }

    @Test
    public void switchTogglesAndCallsOnchange() throws Exception {
        StateSwitch sw = first(open("index"), StateSwitch.class);
        // The switch starts unchecked, so one click must turn it on.
        assertFalse(sw.isChecked());
        sw.performClick();
        settle();
        assertTrue(sw.isChecked());
        assertNotNull(screen(), findByText("switch true"));
    }

    @Test
    public void textFieldInputCallsOnchangeAndLeavingItOnblur() throws Exception {
        EditText field = first(open("index"), EditText.class);
        assertEquals("type here", String.valueOf(field.getHint()));
        field.requestFocus();
        field.setText("abc");
        settle();
        assertNotNull(screen(), findByText("typed abc"));
        field.clearFocus();
        settle();
        assertNotNull(screen(), findByText("left field"));
    }

    @Test
    public void textAreaInputCallsOnchange() throws Exception {
        // The second EditText in tree order is the text area; the first is the text field.
        EditText area = all(open("index"), EditText.class, new ArrayList<EditText>()).get(1);
        area.setText("two\nlines");
        settle();
        assertNotNull(screen(), findByText("area two\nlines"));
    }

    @Test
    public void boxesStackTheirChildrenImageAndBusyShow() throws Exception {
        View page = open("index");
        View ready = findByText("ready");
        View press = findByText("Press");
        View left = findByText("Left");
        View right = findByText("Right");
        // vbox: one below the other; hbox: side by side on one line
        assertTrue(at(press)[1] >= at(ready)[1] + ready.getHeight());
        assertEquals(at(left)[1], at(right)[1]);
        assertTrue(at(right)[0] >= at(left)[0] + left.getWidth());
        // an absolute hbox: a child with no width takes the rest of the row, beside the fixed one
        View fixed = findByText("Fixed");
        assertTrue(screen(), at(findByText("Rest"))[0] >= at(fixed)[0] + fixed.getWidth());
        ImageView image = first(page, ImageView.class);
        assertNotNull(image.getDrawable());
        ProgressBar busy = first(page, ProgressBar.class);
        assertNotNull(screen(), busy);
        assertTrue(busy.isShown());
    }

    @Test
    public void listShowsItsDataRowsRunsARowsClickAndPullsToRefresh() throws Exception {
        View page = open("list");
        assertNotNull(screen(), findByText("Alice"));
        // a tap on Bob's row, through the list, runs the click handler Bob's row data gave it
        PinnedHeaderListView list = first(page, PinnedHeaderListView.class);
        // The row's y relative to the list, plus 20 px so the touch lands inside the row.
        float bob = at(findByText("Bob"))[1] - at(list)[1] + 20;
        // Down and up at the same spot with no hold is a tap.
        drag(list, 50, bob, 50, bob, 0);
        assertNotNull(screen(), findByText("tapped Bob"));
        assertNotNull(screen(), findByText("Pull to refresh"));
        // The pull starts near the top of the view and drags 190 px down.
        pull(first(page, PullToRefreshPinnedSectionListView.class), 10, 200);
        idleUntil(() -> findByText("list refreshed") != null, 30000);
        assertNotNull(screen(), findByText("list refreshed"));
    }

    @Test
    public void listRowSwipesOpenItsActionAndMovesAfterALongPress() throws Exception {
        PinnedHeaderListView list = first(open("rows"), PinnedHeaderListView.class);
        float alice = at(findByText("Alice"))[1] - at(list)[1] + 20;
        // A leftward swipe along Alice's row, from x 200 to 50, opens its action.
        drag(list, 200, alice, 50, alice, 0);
        click("Del");
        assertNotNull(screen(), findByText("deleted"));
        // a tap beside the open action closes it; a long press then picks Alice up, dropped on Carol
        drag(list, 100, alice, 100, alice, 0);
        assertNull(screen(), findByText("Del"));
        // Holding past the long-press timeout picks the row up, then the 80 px drag drops it at
        // index 2.
        drag(list, 100, alice, 100, alice + 80, ViewConfiguration.getLongPressTimeout() + 100);
        assertNotNull(screen(), findByText("moved 0 to 2"));
    }

    @Test
    public void scrollViewScrollsItsContentAndPullsToRefresh() throws Exception {
        View page = open("list");
        ScrollView scroll = first(page, ScrollView.class);
        click("Down");
        // The Down button's handler scrolls the content to exactly 100.
        assertEquals(100, scroll.getScrollY());
        // The content goes back to the top before the pull.
        scroll.scrollTo(0, 0);
        // the drag-down view the page's JSON gives is built into the pull header
        assertNotNull(screen(), findByText("Pull the scroll"));
        pull(first(page, PullToRefreshScrollView.class), 10, 200);
        idleUntil(() -> findByText("scroll refreshed") != null, 30000);
        assertNotNull(screen(), findByText("scroll refreshed"));
    }

    @Test
    public void webViewLoadsThePagesLocalFileAndHidesItsBusyBarOnceLoaded() throws Exception {
        WebView web = first(open("media"), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/widgets/page.html"));
        // the platform tells the client when the page is in; "showBusy" shows the bar until then
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        settle();
        // The busy bar is the web view's sibling at index 1 in their shared parent; it must be
        // gone once loading finished.
        assertEquals(View.GONE, ((ViewGroup) web.getParent()).getChildAt(1).getVisibility());
    }

    @Test
    public void videoPlaysOnceItHasASurfaceAndItsControllerPauses() throws Exception {
        // the stand-in player knows every source: 60 s long, ready 0.5 s after prepareAsync
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
        View page = open("media");
        click("Play");
        // the platform hands the texture view its surface once it is drawn
        TextureView texture = first(page, TextureView.class);
        // Hands over a surface at 320x120, as the platform would once the view is drawn.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 120);
        idleUntil(() -> findByText("PlaybackStatePlaying") != null, 30000);
        assertNotNull(screen(), findByText("PlaybackStatePlaying"));
        // The player's own play button acts as a pause toggle while playing.
        page.findViewById(R.id.video_play).performClick();
        settle();
        assertNotNull(screen(), findByText("PlaybackStatePaused"));
    }

    @Test
    public void videoStoppedByTheScriptPlaysAgainOnPlay() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
        View page = open("media");
        click("Play");
        first(page, TextureView.class).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 120);
        idleUntil(() -> findByText("PlaybackStatePlaying") != null, 30000);
        // A stop from the script must show the stopped state at once, with no wait.
        lua("movie:stop()");
        assertNotNull(screen(), findByText("PlaybackStateStopped"));
        lua("movie:play()");
        idleUntil(() -> findByText("PlaybackStatePlaying") != null, 30000);
        assertNotNull(screen(), findByText("PlaybackStatePlaying"));
    }

    @Test
    public void frameShowsTheSubPageItNames() throws Exception {
        open("media");
        assertNotNull(screen(), findByText("Inside the frame"));
    }

    @Test
    public void frameSwitchPageShowsTheNewPage() throws Exception {
        open("media");
        // Switching the frame replaces its sub page, so the old page's text must be gone.
        lua("inner:switchPage({pageId = 'sub2'})");
        assertNotNull(screen(), findByText("Second in the frame"));
        assertNull(screen(), findByText("Inside the frame"));
    }

    @Test
    public void sectionHeaderIsAsTallAsItsLayout() throws Exception {
        open("sections");
        View header = findByText("Friends");
        // the section's first row starts right under its 24-high header
        assertEquals(screen(), at(header)[1] + header.getHeight(), at(findByText("Alice"))[1]);
    }

    @Test
    public void aWidgetMovedWithAnAnimationEndsWhereGetRectSays() throws Exception {
        open("move");
        // The margin is changed with layout suspended, and resuming with 0.3 animates the move
        // over 0.3 seconds.
        lua("mover:suspendLayout() mover.marginLeft = 120 mover:resumeLayout(0.3)");
        // Advancing the main looper's clock a full second takes the 0.3 s animation past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Parenthesizing the call keeps only getRect's first result, the x position in layout
        // units.
        lua("sandbox:getGlobalSandbox():put('mover.x', (mover:getRect()))");
        float x = ((Number) globalValue("mover.x")).floatValue();
        assertEquals(120, x, 0);
        View mover = findByText("Mover");
        // Converted to pixels with the app's scale. The view's left plus its translation is
        // compared, because the animation may leave part of the move in the translation.
        int px = pages().get(pages().size() - 1).getPagePanel().getPageSandbox().getAppSandbox().scale.getActualLength(x);
        assertEquals(px, mover.getLeft() + mover.getTranslationX(), 0);
    }
}
