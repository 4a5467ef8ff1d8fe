/*
 * Declares the button properties a Lua script may read and write; ButtonWidget implements each
 * setter by updating its model and, for most, reloading the view.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;

/**
 * ButtonWidget's delegate that be used by LUA script.
 *
 */
public interface ButtonWidgetDelegate extends Delegate {
    /**
     * Accepts either a script String or a LuaFunction; the previous handler is released before
     * being replaced.
     */
    void setOnclick(Object l);

    Object getOnclick();


    public Object getLabel() ;

    public void setLabel(Object label);

    public void setFontSize(float fontSize);

    public float getFontSize() ;

    public Object getColor() ;

    public void setColor(Object color);

    public boolean getBold();

    public void setBold(boolean bold);

    public boolean getUnderline() ;

    public void setUnderline(boolean underline);

    public String getAlign() ;

    public void setAlign(String align) ;

}
