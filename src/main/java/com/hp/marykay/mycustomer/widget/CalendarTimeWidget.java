/*
 * Lua-facing widget around a MyCalendar_Time view that passes the "date" (as text) and "success"
 * entries of a HashMap to the view. It takes the map from Lua once one has been set, and from the
 * model before that. It reapplies the map on each frame change.
 */
package com.hp.marykay.mycustomer.widget;

import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.CalendarTimeModel;
import com.hp.marykay.mycustomer.view.MyCalendar_Time;

import java.util.HashMap;

public class CalendarTimeWidget extends AbstractUIWidget<CalendarTimeModel>
        implements CalendarDateWidgetDelegate {
    private MyCalendar_Time view =new MyCalendar_Time(RuntimeContext.getContext());
    /**
     * Last HashMap passed from Lua; once set, it takes precedence over the model's params.
     */
    private Object luaParams;



    @Override
    public View innerView() {
        return view;
    }


    public CalendarTimeWidget(CalendarTimeModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @UIThread
    public void _LUA_setShowparams(Object showparames)
    {
        // Non-HashMap values are ignored and leave earlier params in place.
        if(showparames instanceof HashMap)
        {
            luaParams=showparames;
            HashMap map=(HashMap<String,Object>)showparames;
            view.setData(map.get("date")+"",map.get("success"));
        }
    }


    @Override
    protected void applyViewFrame(View view, ERect rect) {
        super.applyViewFrame(view, rect);
        if(luaParams!=null || model.getParams()!=null)
        {

            // Model params that are not a HashMap are skipped.
            Object showparames=luaParams!=null?luaParams:model.getParams();
            if(showparames instanceof HashMap)
            {
                HashMap map=(HashMap<String,Object>)showparames;
                CalendarTimeWidget.this.view.setData(map.get("date")+"",map.get("success"));

            }

        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        view=null;

    }

}
