package com.hp.eos.android.widget;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;
import com.hp.eos.luajava.PackedArray;

import java.util.Map;

/**
 * Operations a widget exposes to Lua scripts; it is also index and newindex compatible so scripts
 * can read and write it like a table.
 */
public interface AbstractWidgetDelegate extends Delegate, LuaTableCompatibleNewIndex, LuaTableCompatibleIndex {

    /**
     * get xml from component whose type=layout& ui=xml
     */
    String getXml();

    /**
     * param may be a lua table
     * @param param
     */

    void setDataProvider(Map<?, ?> param);

    /**
     * reset a view
     */
    void reset();

    /**
     * reload a view
     */
    void reload();

    /**
     * set a style map on a view
     * @param style
     */
    void _LUA_setStyle(Map<String, ?> style);


    /**
     * get rect of a view, can be seen as boundingClient
     */
    PackedArray getRect();

    /**
     * Called when the widget is taken out of its parent.
     */
    void onRemove();

    /**
     * trigger a update event
     */
    void mark();

    /**
     * @see android.view.View#setClipChildren
     * @param isClip
     */
    void setClipChildren(boolean isClip);

    /**
     * suspend layout
     */
    void suspendLayout();

    /**
     * resume layout with the given xml
     * @param xml
     */
    void resumeLayout(Object xml);

    /**
     * Same as resumeLayout(xml) with extra options passed to the layout step.
     */
    void resumeLayout(Object xml, Object options);
    /**
     * onDestroy clear all element
     */
    void onDestroy();

    /**
     * get rect info like padding, orientation ...
     */
    PackedArray _LUA_getRectOnView(ViewWidget<ViewModel> b);

    /**
     * get Margin Info like margin, orientation ...
     * @param b
     */
    PackedArray _LUA_getMarginOnView(ViewWidget<ViewModel> b);

    /**
     * @return font size, text, imageSrc, viewBackground color ...
     */
    Object _LUA_getModel();


    /**
     * Resumes a suspended layout without new xml.
     */
    void resumeLayout();


    /**
     * Image of the widget's content, as distinct from getSnapshot, which takes the whole view.
     */
    LuaImage getContentSnapshot();

    LuaImage getSnapshot();

    /**
     * @see android.view.View#setTranslationZ(float)
     * @param translationZ
     */
    void setTranslationZ(float translationZ);

    /**
     * @see android.view.View#setElevation(float)
     * @param translationZ
     */
    void setElevation(float translationZ);

    /**
     * set alpha by luascript
     * @param alpha
     */
    void setAlpha(float alpha);

    /**
     * get alpha by luascript
     */
    float getAlpha();

    /**
     * Takes an untyped value so a Lua table or other script object can be given; getTransform
     * returns the same kind of value.
     */
    void setTransform(Object obj);

    Object getTransform();
}
