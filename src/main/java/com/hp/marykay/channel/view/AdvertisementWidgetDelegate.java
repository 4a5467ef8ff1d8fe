/*
 * Declares the reload call through which ad data reaches the widget, marked @UIThread.
 */
package com.hp.marykay.channel.view;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

public interface AdvertisementWidgetDelegate extends Delegate{
    @UIThread
    public void reloadData(Object adData);
}
