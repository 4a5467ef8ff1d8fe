/*
 * Describes a Java object that holds a Lua registry reference, its state and an environment
 * reference.
 */
package com.hp.eos.luajava;

public interface ILuaReference {
    int getRef();
    void setRef(int ref,LuaState L);
    LuaState getRefState();
    int getEnvRef();
    void __gc();
}
