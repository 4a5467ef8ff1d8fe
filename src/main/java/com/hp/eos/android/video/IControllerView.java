/*
 * Supplies a video player's controller views, one per state (loading, detail, normal, full screen,
 * other), each given an IViewTracker, plus mute and auto-rotation flags.
 */
package com.hp.eos.android.video;

import android.view.View;

public interface IControllerView {

    View loadingController(IViewTracker viewTracker);

    View detailScreenController(IViewTracker viewTracker);

    View normalScreenController(IViewTracker viewTracker);

    View fullScreenController(IViewTracker viewTracker);

    View anotherController(IViewTracker viewTracker);

    boolean muteVideo();
    boolean enableAutoRotation();

}
