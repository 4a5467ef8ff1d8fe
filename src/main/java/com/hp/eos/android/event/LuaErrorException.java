/*
 * Checked exception carrying a message, thrown by the lifecycle callbacks.
 */
package com.hp.eos.android.event;

public class LuaErrorException extends Exception {
    private static final long serialVersionUID = 1L;

    public LuaErrorException(String msg) {
        super(msg);
    }
}
