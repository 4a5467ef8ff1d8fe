/*
 * Marker type joining Delegate with Lua table index and newindex support; the calendar widgets
 * implement it.
 */
package com.hp.marykay.mycustomer.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;

public interface CalendarDateWidgetDelegate extends Delegate,LuaTableCompatibleNewIndex,LuaTableCompatibleIndex {

}
