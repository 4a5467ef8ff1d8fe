/*
 * Broadcast event holding the keyboard rectangle before a change. Lua reads it through the "rect"
 * key, and getRect needs the Lua state from setCurrentState first.
 */
package com.hp.eos.android.event.notification;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.luajava.LuaTableCompatibleState;
import com.hp.eos.luajava.PackedArray;

public class KeyboardRectWillChangedEvent extends BroadcastEvent implements
        LuaTableCompatibleState {
    ERect rect;
    private LuaState L;
    ERect e = null;

    public KeyboardRectWillChangedEvent(ERect rect) {
        super(EventConstants.EventKeyKeyboardRectWillChangedEvent);
        this.rect = rect;

    }

    public PackedArray getRect() {
        // Converts the rectangle with the sandbox's scale and packs x, y, width and height.
        // Because e survives between calls, a call without a sandbox returns the previous
        // conversion or, failing that, a new ERect.
        AppSandbox sandbox = OSUtils.getSandbox(L);
        if (sandbox != null) {
            e = sandbox.scale.getRefRect(rect);
        }
        if (e == null)
            e = new ERect();

        PackedArray<Integer> packedEleInterval = new PackedArray<Integer>(
                e.x, e.y, e.width, e.height);
        return packedEleInterval;
    }

    @Override
    public void setCurrentState(LuaState L) {
        this.L = L;
    }

}
