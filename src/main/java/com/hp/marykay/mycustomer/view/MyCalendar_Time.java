/*
 * Hour-and-minute picker on the same plan: initView starts at the current time, setData may move
 * it, initData labels and positions both wheels, and the scroll listener reads a wheel once it
 * stops. getDate builds its string from the wheels' select_number values, so the data fields don't
 * feed it. Each start, after half a second, and each stop report that string to the success
 * LuaFunction.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Time picker built like MyCalendar_All without the date wheels: endless hour and minute wheels.
 */
public class MyCalendar_Time extends LinearLayout {

    /**
     * minute is the wheel whose id and tag are "second".
     */
    MyListView hours, minute;
    /**
     * Cycles each wheel starts into its rows: hour rows start at 7200 and minute rows at 18000.
     */
    public static int model = 300;
    AbsListView.LayoutParams itemLayoutParams;
    String items_hours[], items_minute[];
    /**
     * These hold the starting value and the last value a stopped wheel gave; getDate reads the
     * wheels instead.
     */
    int data_hours, data_minute;
    Object success;
    /**
     * Format for setData's five-character input.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    public MyCalendar_Time(Context context) {
        super(context);
        addView(LayoutInflater.from(getContext()).inflate(R.layout.can_lists_time, null));
        initView();
    }

    public void initView() {
        hours = (MyListView) findViewById(R.id.hours);
        minute = (MyListView) findViewById(R.id.second);
        addScrollListener(hours);
        addScrollListener(minute);
        itemLayoutParams = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, MyCalendar_Date.dip2px(getContext(), 60));
        Calendar calendar = Calendar.getInstance();
        data_hours = calendar.get(Calendar.HOUR_OF_DAY);
        data_minute = calendar.get(Calendar.MINUTE);
        initData();
    }

    /**
     * 设置默认时间
     *
     * @param date    格式为 HH:mm 的时间; any other length keeps the current time
     * @param success 选择变化时回调的 LuaFunction, called with "H:m"
     */
    public void setData(String date, Object success) {
        this.success = success;
        // An empty time only shows a message and leaves the wheels where they are; success has
        // already been replaced.
        if (TextUtils.isEmpty(date)) {
            Toast.makeText(getContext(), " time must not be null", Toast.LENGTH_SHORT).show();
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Other lengths skip parsing, so calendar keeps the current time. The parse is lenient, so
        // "25:10" rolls over to 1:10.
        if (date.length() == 5) {
            try {
                calendar.setTime(dateFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
                // On a parse error calendar is untouched, so the current time is used.
                Toast.makeText(getContext(), "date format error", Toast.LENGTH_SHORT).show();
            }
        }
        // Only the time-of-day fields are read; the date part of the parsed value plays no role.
        data_hours = calendar.get(Calendar.HOUR_OF_DAY);
        data_minute = calendar.get(Calendar.MINUTE);
        initData();
    }

    public String getDate() {
        // Unpadded "H:m": e.g. hour row 7209 and minute row 18005 give "9:5".
        return (hours.select_number % items_hours.length) + ":"
                + (minute.select_number % items_minute.length);
    }

    private void initData() {
        items_hours = new String[24];
        for (int i = 0; i < 24; i++) {
            // Zero-padded labels, and each index equals its value.
            items_hours[i] = i < 10 ? "0" + i : "" + i;
        }
        items_minute = new String[60];
        for (int i = 0; i < 60; i++) {
            items_minute[i] = i < 10 ? "0" + i : "" + i;
        }
        // Fresh adapters, so both wheels drop any old position.
        hours.setAdapter(new MyCalendar_Date.MyListAdapter(items_hours, itemLayoutParams));
        minute.setAdapter(new MyCalendar_Date.MyListAdapter(items_minute, itemLayoutParams));
        // Same two-row offset as MyCalendar_All, so the chosen value sits in the middle row.
        hours.setSelection((data_hours - 2) + items_hours.length * model);
        minute.setSelection((data_minute - 2) + items_minute.length * model);
        // The wheels set select_number when they draw their middle row; until then it is that row.
        hours.select_number = data_hours + items_hours.length * model;
        minute.select_number = data_minute + items_minute.length * model;
        // Reports the starting time half a second later; every setData call that gets this far
        // queues another report.
        postDelayed(new Runnable() {
            public void run() {
                callSuccess();
            }
        }, 500);
    }

    private void callSuccess() {
        if (success instanceof LuaFunction) {
            ((LuaFunction) success).executeWithoutReturnValue(getDate());
        }
    }

    /**
     * When a wheel comes to rest its choice is taken and success is called with the new time.
     */
    public void addScrollListener(final MyListView v) {
        v.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a wheel that has come to rest is read.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    return;
                }
                // Tags, not v, tell the wheels apart; the minute wheel's tag is "second".
                if ("hours".equals(view.getTag())) {
                    data_hours = hours.select_number % items_hours.length;
                } else if ("second".equals(view.getTag())) {
                    data_minute = minute.select_number % items_minute.length;
                }
                // Posted, so the report runs after this callback returns.
                v.post(new Runnable() {
                    public void run() {
                        callSuccess();
                    }
                });
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }
}
