/*
 * Lays out section-list pages in a MyLayout, with showAllHeader switched on at each creation,
 * under a header built from a Lua map. onCreateView creates each child and gives SectionListWidget
 * children a head view: empty for the first page, a headerKeep-tall spacer for later ones. It then
 * builds the header and hands the layout the heights, pages, callbacks and any swipe setting. The
 * header's view is remembered so that a new header replaces only that view.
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
import com.hp.marykay.mycustomer.model.MoveUpHeaderModel;
import com.hp.marykay.mycustomer.view.MyLayout;
import com.hp.marykay.utils.imagehandle.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class MoveUpWidgetHeader extends ViewWidget<MoveUpHeaderModel> implements
    MoveUpWidgetDelegate
{

    MyLayout mylayout;

    /**
     * Holds the view initHeader added last; only this one is removed on the next call, so other
     * children of mylayout.header stay.
     */
    private View headerView;

    public MoveUpWidgetHeader(MoveUpHeaderModel model, PageSandbox pageSandbox)
    {
        super(model, pageSandbox);
    }

    @Override
    protected void onCreateView(Context context)
    {
        if (mylayout == null)
        {
            mylayout = new MyLayout(context);
        }
        // Set on every creation, and this class offers no Lua setter for it.
        mylayout.showAllHeader = true;
        ScreenScale scale = getPageSandbox().getAppSandbox().scale;
        List<SectionListWidget> pages = new ArrayList<SectionListWidget>();
        // The spacer height for pages after the first is headerKeep in screen units, so headerKeep
        // must not be null here.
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
                // Non-section children go into the inherited view and are not pages.
                view.addView(widget.innerView());
            }
        }
        // The header is built before the heights and pages reach the layout.
        if (model.header != null)
        {
            initHeader();
        }
        // The layout gets headerHeight minus headerKeep, scaled; 90 and 30 give 60 before scaling.
        // Both Floats must be non-null for unboxing.
        mylayout.setHeaderHeigth(scale.getActualLength(model.headerHeight
            - model.headerKeep));
        mylayout.setWidget(this);
        mylayout.setKeepHeigth(scale.getActualLength(model.headerKeep));
        if (pages.size() > 0)
        {
            mylayout.setPages(pages, model.onchange, model.onWillChange);
            // The first section list becomes current; when there are none, no pages or callbacks
            // are set.
            mylayout.setCurrentList(pages.get(0));
        }
        // A null swipe leaves the layout as it is.
        if (model.swipe != null)
        {
            mylayout.setSwipeAble(new Boolean(model.swipe.toString()));
        }
    }

    /**
     * Applied now if mylayout exists, else in onCreateView; non-null values switch swipe on only when they read as "true".
     */
    public void _LUA_setSwipe(Object swipe)
    {
        model.swipe = swipe;
        if (swipe != null && mylayout != null)
        {
            mylayout.setSwipeAble(new Boolean(swipe.toString()));
        }
    }

    public Object _LUA_getSwipe()
    {
        return model.swipe;
    }

    @Override
    protected void applyViewFrame(View renderView, ERect viewFrame)
    {
        super.applyViewFrame(renderView, viewFrame);
    }

    @Override
    public View innerView()
    {
        // Creates the layout lazily if innerView comes before onCreateView, which then reuses it.
        if (mylayout == null)
        {
            mylayout = new MyLayout(RuntimeContext.getRootActivity());
        }
        return mylayout;
    }

    public void _LUA_setHeader(Object header)
    {
        model.header = header;
        if (model.header != null)
        {
            initHeader();
        }
    }

    /**
     * Each call to initHeader replaces the header view it added before in the layout header.
     */
    public void initHeader()
    {
        if (model.header instanceof Map)
        {
            AbstractUIWidget headWidget = WidgetFactory
                .createWidget(
                    ModelDataFactory.parse((Map<String, Object>) model.header),
                    pageSandbox);
            // Measured at the content width and the unscaled headerHeight; reloadRect applies the
            // rect after the view is created.
            headWidget.setCurrentRect(headWidget.measureRect(new ESize(contentRect
                .getSize().width, model.headerHeight)));
            headWidget.createView();
            headWidget.reloadRect();
            if (headerView != null)
            {
                mylayout.header.removeView(headerView);
            }
            headerView = headWidget.innerView();
            mylayout.header.addView(headerView);
        }
    }

    /**
     * Only stored; read by the next onCreateView or initHeader.
     */
    public void _LUA_setHeaderHeight(Float headerHeight)
    {
        model.headerHeight = headerHeight;
    }

    public void _LUA_setHeaderKeep(Float headerKeep)
    {
        model.headerKeep = headerKeep;
    }

    @Override
    public void _LUA_setOnchange(Object onchange)
    {
        // Stored only; setPages takes the values that are current during onCreateView.
        model.onchange = onchange;
    }

    public void _LUA_setOnwillchange(Object onWillChange)
    {
        model.onWillChange = onWillChange;
    }

    @Override
    public void _LUA_switch(final int type)
    {
        // Posted to Utils.mHandler, so switch_ runs later from its queue and reads mylayout at
        // that time.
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
