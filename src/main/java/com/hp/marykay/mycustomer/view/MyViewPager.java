/*
 * Subclass of MoveUpViewPager that only adds the one-argument constructor, passing the context
 * through.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;

import com.pelroria.widget.moveup.view.MoveUpViewPager;

/**
 * ViewPager whose paging can be switched off with setScrollble.
 */
public class MyViewPager extends MoveUpViewPager {

    public MyViewPager(Context context) {
        super(context);
    }
}
