/*
 * Hosts section-list pages inside a MyComplexLayout under an optional header. onCreateView creates
 * each child and turns SectionListWidget children into pages: the first page gets an empty head
 * view and later ones get a spacer as tall as headerKeep. The layout then receives headerHeight
 * minus headerKeep, the kept height, the pages and the change callbacks. A header given as a Lua
 * map is parsed into a widget and placed in the layout, and page switches from Lua are posted to a
 * handler.
 */
package com.hp.marykay.mycustomer.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.SectionListWidget;
import com.hp.eos.android.widget.ViewWidget;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.mycustomer.model.ComplexListModel;
import com.hp.marykay.mycustomer.view.MyComplexLayout;
import com.hp.marykay.utils.imagehandle.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComplexListWidget extends ViewWidget<ComplexListModel> implements MoveUpWidgetDelegate
{
    MyComplexLayout mylayout;

    public static final int HEADERSTATENONE = 1;
    public static final int HEADERSTATEFLOOR = 2;


    public ComplexListWidget(ComplexListModel model, PageSandbox pageSandbox)
    {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context)
    {
        if (mylayout == null)
        {
            mylayout = new MyComplexLayout(context);
        }
        ScreenScale scale = getPageSandbox().getAppSandbox().scale;
        List<SectionListWidget> pages = new ArrayList<SectionListWidget>();
        // One params object is shared by the spacer heads of every page after the first: full
        // width, with a height of headerKeep in screen units. headerKeep must be non-null here, or
        // floatValue() throws.
        AbsListView.LayoutParams headFootParams =
            new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                scale.getActualLength(model.headerKeep.floatValue()));

        for (AbstractUIWidget widget : subitems)
        {
            if (widget instanceof SectionListWidget)
            {
                if (pages.size() == 0)
                {
                    //第一页的headerLayout为空，不是每一页都需要摆上header
                    ((SectionListWidget) widget).setHeadView(new LinearLayout(
                        RuntimeContext.getRootActivity()));
                }
                else
                {
                    // 其余页面的HeaderLayout为空，并且HeaderHeight变为了keepHeigth
                    LinearLayout head = new LinearLayout(RuntimeContext.getRootActivity());
                    head.setLayoutParams(headFootParams);
                    ((SectionListWidget) widget).setHeadView(head);
                }
                widget.createView();
                pages.add((SectionListWidget) widget);
            }
            else
            {
                widget.createView();
                // Children that are not section lists go into the inherited view rather than into
                // mylayout, and they do not count as pages.
                view.addView(widget.innerView());
            }
        }
        // The layout gets headerHeight minus headerKeep, scaled; for example 200 and 50 give 150
        // before scaling. Both Floats are unboxed, so neither may be null.
        mylayout.setHeaderHeigth(scale.getActualLength(model.headerHeight
            - model.headerKeep));
        mylayout.setWidget(this);
        mylayout.setComplexModel(model);
        mylayout.setKeepHeigth(scale.getActualLength(model.headerKeep));
        if (pages.size() > 0)
        {
            // Pages and both callbacks are handed over only when there is at least one section
            // list, and the first one found becomes the current list.
            mylayout.setPages(pages, model.onchange, model.onWillChange);
            mylayout.setCurrentList(pages.get(0));
        }

        if (model.header != null)
        {
            initHeader();
        }
    }

    @Override
    protected void applyViewFrame(View renderView, ERect viewFrame)
    {
        super.applyViewFrame(renderView, viewFrame);
    }

    @Override
    public View innerView()
    {
        return mylayout;
    }

    /**
     * A null header is stored, but the header view already in the layout stays in place.
     */
    public void _LUA_setHeader(Object header)
    {
        model.header = header;
        if (model.header != null)
        {
            initHeader();
        }
    }

    /**
     * Only a Map header is used: it is parsed into a model, turned into a widget, sized, created
     * and handed to the layout. Any other type is ignored.
     */
    public void initHeader()
    {
        if (model.header instanceof Map)
        {
            AbstractUIWidget headWidget = WidgetFactory
                .createWidget(
                    ModelDataFactory.parse((Map<String, Object>) model.header),
                    pageSandbox);
            headWidget.setCurrentRect(headWidget.measureRect(new ESize(contentRect
                .getSize().width, model.headerHeight)));
            headWidget.createView();
            headWidget.reloadRect();

            mylayout.setHeaderLayout(headWidget.innerView());

        }
    }

    /**
     * Both header setters only store their value: headerHeight is read again by the next
     * onCreateView or initHeader, and headerKeep only by onCreateView.
     */
    public void _LUA_setHeaderHeight(Float headerHeight)
    {
        model.headerHeight = headerHeight;
    }

    public void _LUA_setHeaderKeep(Float headerKeep)
    {
        model.headerKeep = headerKeep;
    }

    public void setDragDownMinMovement(Float minMovement)
    {
        model.setDragDownMinMovement(minMovement);
        buildRefreshTableView();
    }

    /**
     * Values other than a LuaFunction, including null, are ignored, and the previous callback
     * stays.
     */
    public void setOnDragDownAction(Object onDragDownAction)
    {
        if (onDragDownAction instanceof LuaFunction)
        {
            model.setOnDragDownAction(onDragDownAction);
        }
    }
    public void setOnHeaderStateChanged(Object onHeaderStateChanged)
    {
        if (onHeaderStateChanged instanceof LuaFunction)
        {
            model.setOnHeaderStateChanged(onHeaderStateChanged);
        }
    }
    public void setOnDragDownStateChanged(Object onDragDownStateChanged)
    {
        if (onDragDownStateChanged instanceof LuaFunction)
        {
            model.setOnDragDownStateChanged(onDragDownStateChanged);
        }
    }

    public void _LUA_setDragDownLayout(Object onDragDownLayout)
    {
        this.model.setDragDownLayout(onDragDownLayout);
        buildRefreshTableView();
    }
    
    public void buildRefreshTableView()
    {

    }

     public Object _LUA_getOnHeaderStateChanged(Object onHeaderStateChanged) {
        return model.getOnHeaderStateChanged();
    }

    /**
     * Unlike setOnHeaderStateChanged, this stores any value, null included, without the
     * LuaFunction check.
     */
    public void _LUA_setOnHeaderStateChanged(Object onHeaderStateChanged) {
        model.setOnHeaderStateChanged(onHeaderStateChanged);
    }

    @Override
    public void _LUA_setOnchange(Object onchange)
    {
        // Stored only; onCreateView passes the current onchange and onWillChange to setPages, so a
        // later change applies at the next creation.
        model.onchange = onchange;
    }

    public void _LUA_setOnwillchange(Object onWillChange)
    {
        model.onWillChange = onWillChange;
    }

    @Override
    public void _LUA_switch(final int type)
    {
        // switch_ runs later from Utils.mHandler's queue rather than in the caller, and mylayout
        // is read when the runnable executes.
        Utils.mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mylayout.switch_(type);
            }
        });
    }
}
