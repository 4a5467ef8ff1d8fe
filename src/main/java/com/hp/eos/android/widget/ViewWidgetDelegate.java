package com.hp.eos.android.widget;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;

import java.util.List;

public interface ViewWidgetDelegate extends Delegate {

    void _LUA_removeAllChildren();

    /**
     * Must be called on the UI thread because it may lay out views at once.
     */
    @UIThread
    void reLayoutChildren();

    /**
     * 添加子项
     *
     * @param child
     * @param idx 要添加的位置的索引，item添加到原idx的位置，原idx的元素向后移动
     * @return 如果添加成功，返回child对应的delegate; 添加失败，返回null。
     */
    @Deprecated
    Delegate addChild_at(Object child,int idx);

    @Deprecated
    void removeChildById(String itemId);

    /**
     * 添加子项
     * @param child
     * @return 如果添加成功，返回child对应的delegate; 添加失败，返回null。
     */
    Delegate addChild(Object child);

    /**
     * idx is the position in the child list; the child already at idx and those after it move back
     * by one.
     */
    Delegate addChild(Object child,int idx);

    /**
     * 删除子项
     * @param child
     */
    void removeChild(Object child);

    /**
     * An index at or past the end is ignored.
     */
    void removeChildAt(int idx);

    /**
     * The returned list is the live child list, not a copy.
     */
    List<AbstractUIWidget<?>> listChildren();
}
