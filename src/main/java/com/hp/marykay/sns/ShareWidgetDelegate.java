/*
 * Delegate contract for a share widget, with setters for a callback, an image and a sendweixin
 * value.
 */
package com.hp.marykay.sns;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaFunction;

public interface ShareWidgetDelegate extends Delegate {

    void setCallback(LuaFunction callback);

    void setImage(Object image);

    void setSendweixin(Object sendweixin);

}
