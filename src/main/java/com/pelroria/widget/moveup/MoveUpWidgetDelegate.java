/*
 * Operations scripts can call on the widget: switching the visible page and adding, listing,
 * removing and relaying out children, some marked for the UI thread.
 */
package com.pelroria.widget.moveup;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.widget.AbstractUIWidget;

import java.util.List;

public interface MoveUpWidgetDelegate extends Delegate {

   void _LUA_switch(int arg1);

   @Deprecated
   public Delegate addChild_at(Object desc, int index);

   public Delegate addChild(Object desc);

   public Delegate addChild(Object desc, int index);

   @UIThread
   public void reLayoutChildren();


   @Deprecated
   public void removeChildById(String cid);

   @UIThread
   public void removeChildAt(int index);

   @UIThread
   public void _LUA_removeAllChildren();

   @UIThread
   public void removeChild(Object obj);

   public List<AbstractUIWidget<?>> listChildren();


}
