/*
 * Joins the Lua table conversion contract with Delegate and adds no members of its own.
 */
package com.hp.eos.android.sandbox;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.luajava.LuaTableCompatible;

public interface LuaTableCompatibleDelegate extends LuaTableCompatible, Delegate {
}
