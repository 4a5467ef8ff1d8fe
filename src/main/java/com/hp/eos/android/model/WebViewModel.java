/*
 * Web page view model holding the page source and browser option flags, read by mergeFromModelData
 * after the shared UI properties. Each flag changes only when its key is present. opaque starts
 * true in the constructor, while the other flags start false. opaque is a public field; the other
 * settings are private and reached through their accessors.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

/**
 * @brief webview model
 */
public class WebViewModel extends UIModel {

    private static final long serialVersionUID = 1L;

    private String src;
    private String srcPackage;

    private boolean showBusy;

    private boolean disableFormData;
    private boolean ignoreSystemFontSize;

    private boolean enablePlugin;
    private boolean zoomable;

    private boolean busyhidden;

    public boolean opaque;

    /**
     * Starting opaque at true means a merge without an "opaque" key leaves the view opaque.
     */
    public WebViewModel() {
        opaque = true;
    }

    /**
     * zoomable and showBusy are read with explicit second arguments to getBoolean, false and true.
     * The other flags use the one-argument form. src and srcPackage are stored as strings exactly
     * as read.
     */
    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);

        if (data.has("src")) {
            src = data.getString("src");
        }

        if (data.has("srcPackage")) {
            srcPackage = data.getString("srcPackage");
        }

        if (data.has("zoomable")) {
            zoomable = data.getBoolean("zoomable", false);
        }

        if (data.has("showBusy")) {
            showBusy = data.getBoolean("showBusy", true);
        }

        if (data.has("disableFormData")) {
            this.disableFormData = data.getBoolean("disableFormData");
        }

        if (data.has("ignoreSystemFontSize")) {
            this.ignoreSystemFontSize = data.getBoolean("ignoreSystemFontSize");
        }

        // enablePlugin
        if (data.has("enablePlugin")) {
            this.enablePlugin = data.getBoolean("enablePlugin");
        }
        if (data.has("busyhidden")) {
            this.busyhidden = data.getBoolean("busyhidden");
        }
        if (data.has("opaque")) {
            this.opaque = data.getBoolean("opaque");
        }

    }

    public boolean isIgnoreSystemFontSize() {
        return ignoreSystemFontSize;
    }

    public void setIgnoreSystemFontSize(boolean ignoreSystemFontSize) {
        this.ignoreSystemFontSize = ignoreSystemFontSize;
    }

    public boolean isOpaque() {
        return opaque;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrcPackage() {
        return srcPackage;
    }

    public void setSrcPackage(String srcPackage) {
        this.srcPackage = srcPackage;
    }

    public boolean isDisableFormData() {
        return disableFormData;
    }

    public void setDisableFormData(boolean disableFormData) {
        this.disableFormData = disableFormData;
    }

    public boolean isEnablePlugin() {
        return enablePlugin;
    }

    public void setEnablePlugin(boolean enablePlugin) {
        this.enablePlugin = enablePlugin;
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public boolean isBusyhidden() {
        return busyhidden;
    }

    public void setBusyhidden(boolean busyhidden) {
        this.busyhidden = busyhidden;
    }

}
