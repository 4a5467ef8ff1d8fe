/*
 * Lua-facing widget around a MyCalendar_Date view. It writes Lua params back into the model and
 * passes the "date" entry to the view as a map. Unlike the other calendar widgets, it does not
 * reapply params when its frame changes.
 */
package com.hp.marykay.mycustomer.widget;

import android.view.View;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.marykay.mycustomer.model.CalendarModel;
import com.hp.marykay.mycustomer.view.MyCalendar_Date;

import java.util.HashMap;

public class CalendarDateWidget extends AbstractUIWidget<CalendarModel>
        implements CalendarDateWidgetDelegate {
    private MyCalendar_Date view =new MyCalendar_Date(RuntimeContext.getContext());



    @Override
    public View innerView() {
        return view;
    }

    public CalendarDateWidget(CalendarModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @UIThread
    public void _LUA_setShowparams(Object showparames)
    {
        // The model is updated even when the value is not a HashMap.
        model.setParams(showparames);

        if(showparames instanceof HashMap)
        {
            HashMap map=(HashMap<String,Object>)showparames;
            // The "date" entry must be a map or null; any other value makes the cast throw
            // ClassCastException.
            view.setData((HashMap<String,String>)map.get("date"),map.get("success"));
        }
    }


    @Override
    protected void applyViewFrame(View view, ERect rect) {
        super.applyViewFrame(view, rect);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        view=null;

    }



}
