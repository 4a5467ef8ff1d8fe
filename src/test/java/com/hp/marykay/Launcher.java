/*
 * Runs the app by hand instead of as a test: the Runner's static block sets Robolectric properties
 * when the class loads, then run reads the -D options, boots the chosen activity from the given
 * folder, prints the first screen, and after each click waits and prints again. show numbers the
 * screens from 0, the start state, counting up with each real click.
 */
package com.hp.marykay;

import java.io.File;

import androidx.fragment.app.FragmentActivity;

import com.hp.eos.android.activity.PageViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (kept out of the test set by surefire's excludes):
 * mvn -q test -Dtest=Launcher -Dapps=FOLDER [-Dactivity=PageViewActivity] [-Dclick="Text1,Text2"] [-Dscreens=DIR]
 * FOLDER holds one subfolder per app id (the bootstrap app is app.bootstrap of app.properties).
 * It writes FOLDER as the preinstalled package, boots MaryKayActivity (or the container hosted as a
 * view, PageViewActivity, which first asks for the environment), prints the visible view
 * tree and, where the graphics runtime exists, writes screens/screen-N.png; then clicks each given
 * text in turn and prints the screen again (once a page or dialog shows).
 */
@RunWith(Launcher.Runner.class)
public class Launcher extends AppTestBase {

    /**
     * Picks the NATIVE graphics mode (real drawing) where its runtime exists: Linux x86_64; the
     * app's android.util.Log lines go to stdout unless -Drobolectric.logging says otherwise.
     */
    public static class Runner extends RobolectricTestRunner {
        static {
            // Only defaults: a value given with -D is left as it is.
            if (System.getProperty("robolectric.logging") == null) {
                System.setProperty("robolectric.logging", "stdout");
            }
            String arch = System.getProperty("os.arch");
            // NATIVE is set only when no graphics mode was given and the host is Linux on x86_64.
            if (System.getProperty("robolectric.graphicsMode") == null
                    && System.getProperty("os.name").startsWith("Linux")
                    && ("amd64".equals(arch) || "x86_64".equals(arch))) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void run() throws Exception {
        String apps = System.getProperty("apps");
        if (apps == null || !new File(apps).isDirectory()) {
            throw new IllegalArgumentException("-Dapps=FOLDER (one subfolder per app id) is required, got " + apps);
        }
        // The default folder is relative to the working directory.
        File screens = new File(System.getProperty("screens", "target/screens"));
        // Any other value of -Dactivity, or none, boots the main activity.
        Class<? extends FragmentActivity> type = "PageViewActivity".equals(System.getProperty("activity"))
                ? PageViewActivity.class : MaryKayActivity.class;
        boot(new File(apps), type);
        show(screens, 0, "start");
        String clicks = System.getProperty("click", "");
        int n = 1;
        // An empty property splits to a single empty string and blank items such as in "A,,B" are
        // skipped, so n counts only real clicks.
        for (String text : clicks.split(",")) {
            if (!text.trim().isEmpty()) {
                click(text.trim());
                // a start chosen in a dialog runs in the background
                idleUntil(() -> pageCount() > 0 || !dialogs().isEmpty(), 30000);
                settle();
                show(screens, n++, "after click \"" + text.trim() + "\"");
            }
        }
    }

    private void show(File screens, int n, String title) throws Exception {
        File png = new File(screens, "screen-" + n + ".png");
        // When nothing was drawn the header leaves out the file path.
        boolean drawn = screenshot(png);
        System.out.println("=== screen " + n + " (" + title + ")" + (drawn ? ": " + png.getAbsolutePath() : ""));
        System.out.print(screen());
        // Flushed so the dump is not held back behind later log lines.
        System.out.flush();
    }
}
