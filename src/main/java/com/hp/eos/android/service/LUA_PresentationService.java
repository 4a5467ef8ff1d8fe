/*
 * Shows a widget tree, built from a map passed in from Lua, on a secondary display using Android's
 * Presentation dialog. show does its work on the UI thread: it sizes a reference rectangle from
 * the app window, stretched to the second display's height, builds the widget with addChildMap
 * against that rectangle, then presents it. mActivePresentations holds at most one presentation
 * per display id, and hidePresentation and the dismiss listener remove entries. current_Display
 * remembers the last display used so hide knows what to dismiss. setCurrentState must run before
 * show or hide, because both reach the sandbox through L.
 */
package com.hp.eos.android.service;

import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;

import java.util.List;
import java.util.Map;

public class LUA_PresentationService implements IService, LuaTableCompatibleState {

    private final String TAG = "PresentationService";
    private LuaState L;

    @Override
    public void setCurrentState(LuaState L) {
        this.L = L;
    }

    private DisplayManager mDisplayManager;

    /**
     * The display that most recently received a presentation. hide dismisses only this one, and
     * the field is not cleared when the dialog is dismissed.
     */
    private Display current_Display;

    /**
     * Active presentations keyed by display id. showPresentation, hidePresentation and the dismiss
     * listener change it from UI-thread code.
     */
    private final SparseArray<UiPresentation> mActivePresentations =
            new SparseArray<UiPresentation>();

    /**
     * Gets DisplayManager from CAPManager's context at construction, so that context must already
     * exist when the service is created.
     */
    public LUA_PresentationService() {
        mDisplayManager = (DisplayManager) CAPManager.getContext().getSystemService(Context.DISPLAY_SERVICE);
    }


    /**
     * The topmost page is the last entry in the sandbox's page list. Returns null when there are
     * no pages.
     */
    public PageSandbox getTopPageSandbox() {
        List<PageSandbox> pages = OSUtils.getSandbox(L).getPageSandboxs();
        if (pages == null || pages.size() < 1) {
            return null;
        }
        return pages.get(pages.size() - 1);
    }

    /**
     * Asks for displays with no category filter, which returns every display. Each one is logged
     * before the array is returned.
     */
    public Display[] updateContents() {
        String category = getDisplayCategory();
        Display[] displays = mDisplayManager.getDisplays(category);
        Log.d(TAG, "There are currently " + displays.length
                + " displays connected.");
        for (Display d : displays) {
            Log.d(TAG, "  " + d);
        }
        return displays;
    }

    /**
     * A null category tells DisplayManager.getDisplays not to filter.
     */
    private String getDisplayCategory() {
        return null;
    }

    /**
     * Only one presentation per display id is kept in the map. Showing again on the same display
     * dismisses the earlier one before replacing the map entry.
     */
    private void showPresentation(Display display, View view) {
        final int displayId = display.getDisplayId();
        Log.d(TAG, "Showing presentation photo # on display #"
                + displayId + ".");

        hidePresentation(display);
        UiPresentation presentation = new UiPresentation(
                OSUtils.getSandbox(L).getGlobalSandbox().getContext(), display, view);
        presentation.show();
        // If the dialog is later dismissed some other way, this listener removes its map entry.
        presentation.setOnDismissListener(mOnDismissListener);
        current_Display = display;
        mActivePresentations.put(displayId, presentation);
    }

    /**
     * The reference-size rectangle that addChildMap measures the widget against. show writes it
     * before calling addChildMap.
     */
    ESize displayrect;

    /**
     * Builds the widget described by mapData and shows it on the second entry of the display list.
     * With only one display, the widget is still built but nothing is presented.
     */
    public void show(final Object mapData) {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                PageSandbox sandbox = getTopPageSandbox();

                ESize size = OSUtils.getSandbox(L).getGlobalSandbox().deviceService.getAppWindowSize();

                // Starts from the app window size in reference units. When only one display
                // exists, this value goes straight on to the second getRefSize below.
                displayrect = sandbox.getAppSandbox().scale.getRefSize(size);


                Display[] displays = updateContents();
                if (displays.length > 1) {
                    Display d = displays[1];


                    // Real pixel size of the secondary display. For example, a 1080x1920 window
                    // and a 1920x1080 display give a width of 1080*1080/1920, about 607, and a
                    // height of 1080.
                    Point point = new Point();
                    d.getRealSize(point);

                    // keep the app window's aspect ratio at the secondary display's height
                    displayrect.width = size.width * point.y / size.height;
                    displayrect.height = point.y;


                }

                // Maps the rectangle into reference units again through the app sandbox's scale,
                // before the widget is measured.
                displayrect = sandbox.getAppSandbox().scale.getRefSize(displayrect);


                // addChildMap reads displayrect, so this call must come after displayrect is
                // final.
                View view = addChildMap((Map) mapData);

                // A null view, from a null map or from WidgetFactory returning no widget, skips
                // the presentation.
                if (displays.length > 1 && view != null) {

                    Display d = displays[1];
                    showPresentation(d, view);
                }


            }
        });
    }

    /**
     * Logs displays being added, changed and removed.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.d(TAG, "Display #" + displayId + " added.");
        }

        @Override
        public void onDisplayChanged(int displayId) {
            Log.d(TAG, "Display #" + displayId + " changed.");
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Log.d(TAG, "Display #" + displayId + " removed.");
        }
    };


    /**
     * Listens for when presentations are dismissed.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    UiPresentation presentation = (UiPresentation) dialog;
                    int displayId = presentation.getDisplay().getDisplayId();
                    Log.d(TAG, "Presentation on display #" + displayId
                            + " was dismissed.");
                    // The identity check stops a late dismissal of a replaced presentation from
                    // removing the newer one stored for the same display.
                    if (mActivePresentations.get(displayId) == presentation) {
                        mActivePresentations.delete(displayId);
                    }
                }
            };


    /**
     * Posts the dismissal to the UI thread. Does nothing if no presentation has ever been shown.
     */
    @UIThread
    public void hide() {
        CAPManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (current_Display != null)
                    hidePresentation(current_Display);
            }
        });

    }

    /**
     * Does nothing when the display has no stored presentation. Otherwise it dismisses the dialog
     * and deletes the entry, so the dismiss listener then finds no match.
     */
    private void hidePresentation(Display display) {
        final int displayId = display.getDisplayId();
        UiPresentation presentation = mActivePresentations.get(displayId);
        if (presentation == null) {
            return;
        }

        Log.d(TAG, "Dismissing presentation on display #" + displayId + ".");
        presentation.dismiss();
        mActivePresentations.delete(displayId);
    }

    /**
     * The presentation to show on the secondary display.
     * <p>
     * Note that this display may have different metrics from the display on which
     * the main activity is showing so we must be careful to use the presentation's
     * own {@link Context} whenever we load resources.
     * </p>
     */
    private final class UiPresentation extends Presentation {

        View root_view;

        /**
         * onCreate adds root_view to this dialog's own layout, so the view must not already have a
         * parent.
         */
        public UiPresentation(Context context, Display display, View view) {
            super(context, display);
            this.root_view = view;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getContext().getResources();
            FrameLayout view_parent = new FrameLayout(getContext());
            // The cast requires the widget view to already carry FrameLayout.LayoutParams. CENTER
            // gravity places it in the middle of the secondary screen.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root_view.getLayoutParams();
            params.gravity = Gravity.CENTER;
            root_view.setLayoutParams(params);
            view_parent.addView(root_view);
            setContentView(view_parent);
            getDisplay().getDisplayId();

            GradientDrawable gradient = new GradientDrawable();
            gradient.setShape(GradientDrawable.RECTANGLE);
            gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            Point outSize = new Point();
            Display display = getDisplay();
            display.getSize(outSize);
        }
    }


    /**
     * Returns null for a null map or when WidgetFactory yields no widget. Otherwise the widget is
     * created under the top page sandbox, its currentRect is measured against displayrect, and
     * then createView and reloadRect run in that order before the inner view is returned.
     */
    public View addChildMap(Map<String, Object> param) {

        if (param == null)
            return null;

        PageSandbox ps = getTopPageSandbox();

        AbstractUIWidget baseWidget = WidgetFactory.createWidget(ModelDataFactory.parse(param), ps);

        if (baseWidget != null) {
            baseWidget.currentRect = baseWidget.measureRect(displayrect);
            baseWidget.createView();
            baseWidget.reloadRect();
            return baseWidget.innerView();
        }
        return null;
    }

    @Override
    public boolean singleton() {
        return true;
    }
}
