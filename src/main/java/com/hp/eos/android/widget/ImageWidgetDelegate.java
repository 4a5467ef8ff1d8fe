/*
 * Declares what an image widget exposes: reading and setting its source, scale and bitmap, reading
 * its placeholder, and exporting the current image as Base64.
 */
package com.hp.eos.android.widget;

import android.graphics.Bitmap;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.Delegate;

public interface ImageWidgetDelegate extends Delegate {

    public Object getSrc();

    public void setSrc(Object url);

    public String getScale();

    public void setScale(String scale);

    public String getImageBase64String();
    public LuaImage _LUA_getImage();

    public Bitmap getImage();
    public void setImage(LuaImage image);
    public String getPlaceholder();

}
