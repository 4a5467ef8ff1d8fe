/*
 * Declares the calls Lua scripts can make on the paged widgets: adding, listing and removing
 * children, relaying them out, and _LUA_switch with an integer type. The removal and relayout
 * calls carry @UIThread, while adding, listing and switching do not. The widgets in this package
 * post their switch to a handler themselves.
 */
package com.hp.marykay.mycustomer.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.widget.AbstractUIWidget;

import java.util.List;

public interface MoveUpWidgetDelegate extends Delegate
{

    public abstract Delegate addChild(Object delegate);

    public abstract Delegate addChild(Object delegate, int position);
    
    @Deprecated
    public abstract Delegate addChild_at(Object delegate,int position);

    public abstract List<AbstractUIWidget<?>> listChildren();
    
    @UIThread
    public abstract void removeChild(Object childNode);
    
    @UIThread
    public abstract void removeChildAt(int childIndex);
    
    @UIThread
    public abstract void _LUA_removeAllChildren();
    
    @UIThread
    public abstract void reLayoutChildren();
    
    @Deprecated
    public abstract void removeChildById(String childId);
    
    public abstract void _LUA_switch(int type);
    
    
}
