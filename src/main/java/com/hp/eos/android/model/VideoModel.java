/*
 * Extends the shared UI model with video playback settings read from the same keyed data.
 * mergeFromModelData runs the base merge first, then stores the playback event handlers, the
 * source and the playback numbers. It maps the textual scalingMode, controlStyle, repeatMode and
 * sourceType values to short numeric code strings through the parse methods. getScalingMode and
 * getControlStyle turn those codes back into names.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

public class VideoModel extends UIModel {

    private static final long serialVersionUID = 1L;

    public Object onloadstate;

    public Object onplaybackstate;

    public Object onplaybackfinish;

    public Object onpreparedtoplay;
    /**
     * Numeric codes kept as strings. Scaling, control and repeat start at "0", while the source
     * type starts at "1", the code that parseSourceType gives to "Streaming".
     */
    public String scalingModeName = "0";

    public String controlStyleName = "0";

    public String repeatModeName = "0";

    public String src;

    public float currentPlaybackTime;
    public float currentPlaybackRate;
    public String sourceTypeName = "1";

    /**
     * The black background default is applied after all keys are read, so it is used only when
     * neither this merge nor an earlier one set backgroundColor. currentPlaybackTime and
     * currentPlaybackRate pass 0 as the second argument to getFloat.
     */
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        if (data.has("onloadstate")) {
            Object onctr = data.getObject("onloadstate");
            onloadstate = onctr;
        }

        if (data.has("onplaybackstate")) {
            Object onplay = data.getObject("onplaybackstate");
            onplaybackstate = onplay;
        }

        if (data.has("onpreparedtoplay")) {
            Object onready = data.getObject("onpreparedtoplay");
            onpreparedtoplay = onready;
        }

        if (data.has("onplaybackfinish")) {
            Object onfinish = data.getObject("onplaybackfinish");
            onplaybackfinish = onfinish;
        }

        if (data.has("scalingMode")) {
            Object scaling = data.getObject("scalingMode");
            parseScalingMode(scaling);
        }

        if (data.has("controlStyle")) {
            Object controlStyle = data.getObject("controlStyle");
            parseControlStyle(controlStyle);
        }

        if (data.has("repeatMode")) {
            Object repeatMode = data.getObject("repeatMode");
            parseRepeatMode(repeatMode);
        }

        if (data.has("sourceType")) {
            Object sourceType = data.getObject("sourceType");
            parseSourceType(sourceType);
        }

        if (data.has("src")) {
            src = data.getString("src");
        }

        if (data.has("currentPlaybackTime")) {
            currentPlaybackTime = data.getFloat("currentPlaybackTime", 0);
        }
        if (data.has("currentPlaybackRate")) {
            currentPlaybackRate = data.getFloat("currentPlaybackRate", 0);
        }
        if (backgroundColor == null) {
            backgroundColor = "#000000";
        }
    }

    /**
     * Concatenating with "" turns a null value into "null". That text, an unknown name or a name
     * in different case all fall through to "0". For example, "AspectFill" gives "2" and
     * "aspectfill" gives "0".
     */
    public void parseScalingMode(Object scalingMode) {
        String scalingModeStr = "" + scalingMode;
        if ("AspectFit".equals(scalingModeStr)) {
            scalingModeName = "3";
        } else if ("AspectFill".equals(scalingModeStr)) {
            scalingModeName = "2";
        } else if ("Fill".equals(scalingModeStr)) {
            scalingModeName = "1";
        } else {
            scalingModeName = "0";
        }
    }

    /**
     * Inverse of parseScalingMode. The default code "0" maps to null, not to a name, so an unset
     * or unknown mode reads back as null.
     */
    public String getScalingMode() {
        if ("3".equals(scalingModeName)) {
            return "AspectFit";
        } else if ("2".equals(scalingModeName)) {
            return "AspectFill";
        } else if ("1".equals(scalingModeName)) {
            return "Fill";
        } else {
            return null;
        }
    }

    /**
     * The codes do not follow the order of the checks: "Default" gives "1", "Embedded" gives "2"
     * and "Fullscreen" gives "3". Null or any other text gives "0".
     */
    public void parseControlStyle(Object controlStyle) {

        String controlStyleStr = "" + controlStyle;
        if ("Embedded".equals(controlStyleStr)) {
            controlStyleName = "2";
        } else if ("Fullscreen".equals(controlStyleStr)) {
            controlStyleName = "3";
        } else if ("Default".equals(controlStyleStr)) {
            controlStyleName = "1";
        } else {
            controlStyleName = "0";
        }
    }

    /**
     * Inverse of parseControlStyle. Code "0" reads back as null.
     */
    public String getControlStyle() {
        if ("2".equals(controlStyleName)) {
            return "Embedded";
        } else if ("3".equals(controlStyleName)) {
            return "Fullscreen";
        } else if ("1".equals(controlStyleName)) {
            return "Default";
        } else {
            return null;
        }
    }

    /**
     * Only the exact text "One" gives "1". Everything else, null included, gives "0".
     */
    public void parseRepeatMode(Object repeatMode) {

        String repeatModeStrStr = "" + repeatMode;
        if ("One".equals(repeatModeStrStr)) {
            repeatModeName = "1";
        } else {
            repeatModeName = "0";
        }
    }

    /**
     * Only "Streaming" gives "1". Any other value, null included, gives "0", so merging an unknown
     * sourceType replaces the default "1" with "0".
     */
    public void parseSourceType(Object sourceType) {

        String sourceTypeString = "" + sourceType;
        if ("Streaming".equals(sourceTypeString)) {
            sourceTypeName = "1";
        } else {
            sourceTypeName = "0";
        }
    }

    public float getCurrentPlaybackTime() {
        return currentPlaybackTime;
    }

    public void setCurrentPlaybackTime(float currentPlaybackTime) {
        this.currentPlaybackTime = currentPlaybackTime;
    }

}
