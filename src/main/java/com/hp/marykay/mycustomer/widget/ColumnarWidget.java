/*
 * Wraps a ColumnarView as a widget driven from Lua. Params are stored on the model, and the
 * model's width and height are resolved against the parent content size and converted by the app's
 * screen scale. The params are then passed to the view, and every frame change repeats the same
 * sizing.
 */
package com.hp.marykay.mycustomer.widget;

import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.ColumnarModel;
import com.hp.marykay.mycustomer.view.ColumnarView;

public class ColumnarWidget extends AbstractUIWidget<ColumnarModel> implements ColumnarWidgetDelegate
{

    private ColumnarView view = new ColumnarView(RuntimeContext.getContext());

    @Override
    public View innerView()
    {
        return view;
    }

    public ColumnarWidget(ColumnarModel model, PageSandbox pageSandbox)
    {
        super(model, pageSandbox);
    }

    protected void _LUA_setParams(Object params)
    {
        model.setParams(params);
        // Each size is first resolved against lastParentContentSize, and the two lines below then
        // overwrite it with the scaled length, so the view ends up holding screen units.
        view.width = (int) model.width.getValue(lastParentContentSize.width);
        view.heigth =
            (int) model.height.getValue(lastParentContentSize.height);
        view.width = pageSandbox.getAppSandbox().scale.getActualLength(view.width);
        view.heigth = pageSandbox.getAppSandbox().scale.getActualLength(view.heigth);
        view.setDatas(params);
    }

    @Override
    protected void applyViewFrame(View renderView, ERect viewFrame)
    {
        super.applyViewFrame(view, viewFrame);
        // Redraws only once params exist, so a frame change that comes before _LUA_setParams does
        // not hand null to setDatas.
        if (model.getParams() != null)
        {
            view.width = (int) model.width.getValue(lastParentContentSize.width);
            view.heigth =
                (int) model.height.getValue(lastParentContentSize.height);
            view.width = pageSandbox.getAppSandbox().scale.getActualLength(view.width);
            view.heigth = pageSandbox.getAppSandbox().scale.getActualLength(view.heigth);
            view.setDatas(model.getParams());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        view = null;
    }

}
