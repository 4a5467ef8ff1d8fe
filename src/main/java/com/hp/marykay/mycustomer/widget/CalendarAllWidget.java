/*
 * Lua-facing widget around a MyCalendar_All view. Display params arrive as a HashMap, either from
 * Lua through _LUA_setShowparams or from the model. Their "date" entry (as text) and "success"
 * entry go to the view's setData, and again on every frame change.
 */
package com.hp.marykay.mycustomer.widget;

import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.CalendarAllModel;
import com.hp.marykay.mycustomer.view.MyCalendar_All;

import java.util.HashMap;

public class CalendarAllWidget extends AbstractUIWidget<CalendarAllModel>
        implements CalendarDateWidgetDelegate {
    private MyCalendar_All view =new MyCalendar_All(RuntimeContext.getContext());

    /** Latest params passed from Lua; used instead of the model's params once set. */
    private Object luaShowparams;



    @Override
    public View innerView() {
        return view;
    }

    public CalendarAllWidget(CalendarAllModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    /**
     * Anything other than a HashMap is ignored and not stored. The date is turned into text by
     * concatenation, so a missing key gives the string "null".
     */
    @UIThread
    public void _LUA_setShowparams(Object showparames)
    {
        if(showparames instanceof HashMap)
        {
            HashMap map=(HashMap<String,Object>)showparames;
            luaShowparams=showparames;
            view.setData(map.get("date")+"",map.get("success"));
        }
    }


    @Override
    protected void applyViewFrame(View view, ERect rect) {
        super.applyViewFrame(view, rect);
        // Reapplies the latest params (from Lua, else the model's) on every frame change so the
        // calendar shows them once laid out.
        Object showparames=luaShowparams!=null?luaShowparams:model.getParams();
        if(showparames!=null)
        {

            if(showparames instanceof HashMap)
            {
                HashMap map=(HashMap<String,Object>)showparames;
                CalendarAllWidget.this.view.setData(map.get("date")+"",map.get("success"));

            }

        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view reference; after this, innerView returns null.
        view=null;

    }

}
