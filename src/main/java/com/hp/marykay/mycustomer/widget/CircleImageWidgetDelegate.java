/*
 * Extends the image widget contract with calls that return the selected image as a path, a
 * LuaImage or a Base64 string, and calls to set rotation and reset.
 */
package com.hp.marykay.mycustomer.widget;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.widget.ImageWidgetDelegate;

public interface CircleImageWidgetDelegate extends ImageWidgetDelegate
{

    public abstract String getSelectedImagePath();

    public abstract LuaImage getSelectedImage();
    
    public abstract String getSelectedImageBase64String();
    
    public abstract void setRotate(Object obj);
    
    public abstract void reSet();
}
