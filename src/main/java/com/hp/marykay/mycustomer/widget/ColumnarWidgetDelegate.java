/*
 * Combines the base delegate with the two Lua table-compatibility interfaces and adds no members
 * of its own.
 */
package com.hp.marykay.mycustomer.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;

public interface ColumnarWidgetDelegate extends Delegate,
    LuaTableCompatibleNewIndex, LuaTableCompatibleIndex
{

}
