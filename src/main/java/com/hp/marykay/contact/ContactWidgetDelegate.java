/*
 * Methods of the contact widget that page scripts can call.
 */
package com.hp.marykay.contact;

import com.hp.eos.android.delegate.Delegate;

/**
 * Widget Delegate.
 */
public interface ContactWidgetDelegate extends Delegate {

    void show();

    boolean create(String name, String phone);

    boolean isnew(String phone);
}
