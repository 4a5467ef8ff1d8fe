/*
 * Year-month-day picker: initView, then setData, set a starting date. initData labels and
 * positions the month wheel, initDate rebuilds the day wheel for that month, and the scroll
 * listener reads a wheel's select_number once it stops. The month wheel's absolute row also
 * carries the year, counted in blocks of 12 from oldYear, so oldYear must be reset whenever the
 * month wheel is repositioned. Each change, and each start after half a second, goes to the
 * success LuaFunction as the string from getDate.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;

import org.apache.commons.lang.math.NumberUtils;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Date picker built like MyCalendar_All without the time wheels: endless month and day wheels
 * under a year label; scrolling the month wheel past December or January changes the year.
 */
public class MyCalendar_Date extends LinearLayout {

    /**
     * Each wheel's select_number is an absolute row: modulo the item count it gives the value, and
     * on the month wheel, divided by 12, it gives the year block.
     */
    MyListView month, day;
    TextView year;
    /**
     * Number of full cycles each wheel starts into its Integer.MAX_VALUE rows, so it can scroll
     * far both ways; with 12 months the starting block is rows 3600 to 3611.
     */
    public static int model = 300;
    AbsListView.LayoutParams itemLayoutParams;
    /**
     * items_day is replaced whenever the month or year changes, so its length is always the day
     * count of the shown month.
     */
    String items_month[], items_day[];
    /**
     * data_month is 0-based as in Calendar; data_day is 1-based.
     */
    int data_year, data_month, data_day;
    /**
     * The year that block model of the month wheel stands for.
     */
    int oldYear;
    String year_str = "年";
    String month_str = "月";
    String day_str = "日";
    /**
     * Only a LuaFunction is ever called; any other value, null included, means no callback.
     */
    Object success;

    public MyCalendar_Date(Context context) {
        super(context);
        // The resource strings replace the defaults before initView builds any label.
        year_str = getResources().getString(R.string.cancendar_year);
        month_str = getResources().getString(R.string.cancendar_month);
        day_str = getResources().getString(R.string.cancendar_day);
        addView(LayoutInflater.from(getContext()).inflate(R.layout.can_lists_date, null));
        // Starts at today; setData may later move both wheels.
        initView();
    }

    public void initView() {
        month = (MyListView) findViewById(R.id.month);
        day = (MyListView) findViewById(R.id.day);
        year = (TextView) findViewById(R.id.year_text);
        addScrollListener(month);
        addScrollListener(day);
        itemLayoutParams = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, dip2px(getContext(), 60));
        Calendar calendar = Calendar.getInstance();
        data_year = calendar.get(Calendar.YEAR);
        data_month = calendar.get(Calendar.MONTH);
        data_day = calendar.get(Calendar.DATE);
        // Today's year becomes the base of month block model.
        oldYear = data_year;
        year.setText(data_year + year_str);
        initData();
    }

    /**
     * 设置默认日期
     *
     * @param date    "year", "month" (1-12) and "day"; a missing or unreadable entry keeps today's
     * @param success 选择变化时回调的 LuaFunction, called with "yyyy-M-d"
     */
    public void setData(HashMap<String, String> date, Object success) {
        this.success = success;
        // Every call starts again from today, so an absent map or key falls back to today rather
        // than to the previous choice.
        Calendar calendar = Calendar.getInstance();
        data_year = calendar.get(Calendar.YEAR);
        data_month = calendar.get(Calendar.MONTH);
        data_day = calendar.get(Calendar.DATE);
        if (date != null) {
            data_year = toInt(date.get("year"), data_year);
            // The caller's month is 1-12; the default is today's month shifted into that form, so
            // the -1 gives back today's 0-based month.
            data_month = toInt(date.get("month"), data_month + 1) - 1;
            data_day = toInt(date.get("day"), data_day);
        }
        // oldYear is reset together with the month wheel's new position, which keeps the year
        // derivation in the scroll listener right.
        oldYear = data_year;
        year.setText(data_year + year_str);
        initData();
    }

    /**
     * Lua numbers arrive as "2024.0", so the text is read as a number and truncated.
     */
    private static int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return (int) NumberUtils.toDouble(value.toString(), defaultValue);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, e.g. 60 dp at density 2.625 is 157.5 + 0.5 = 158.
        return (int) (dpValue * scale + 0.5f);
    }

    public String getDate() {
        // Read from the wheels, not from data_month or data_day: e.g. data_year 2025, month
        // select_number 3601 and day select_number 8413 in a 28-day February give "2025-2-14".
        return data_year + "-" + (month.select_number % items_month.length + 1) + "-"
                + (day.select_number % items_day.length + 1);
    }

    private void initData() {
        items_month = new String[12];
        for (int i = 0; i < 12; i++) {
            int m = i + 1;
            // Two-digit labels such as "05" followed by the month suffix.
            items_month[i] = (m < 10 ? "0" + m : "" + m) + month_str;
        }
        // A fresh adapter each time, so the month wheel also drops any old position.
        month.setAdapter(new MyListAdapter(items_month, itemLayoutParams));
        // Same two-row offset as MyCalendar_All, so the chosen month sits in the middle row.
        month.setSelection((data_month - 2) + items_month.length * model);
        // The wheel sets select_number when it draws its middle row; until then it is that row.
        month.select_number = data_month + items_month.length * model;
        // The day wheel is built after the month, so it gets that month's day count.
        initDate(data_month, data_year);
        // Reports the starting date half a second later; every setData call queues another report.
        postDelayed(new Runnable() {
            public void run() {
                callSuccess();
            }
        }, 500);
    }

    /**
     * Rebuilds the day wheel with the number of days of the given month (0-based) and year.
     */
    public void initDate(int months_pos, int years) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields, so only the year, month and day 1 set next count;
        // e.g. months_pos 1 in 2024 gives 29 days.
        calendar.clear();
        calendar.set(years, months_pos, 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A day past the month's end (31 in a 30-day month) becomes its last day.
        data_day = Math.min(data_day, days);
        items_day = new String[days];
        for (int i = 0; i < days; i++) {
            items_day[i] = (i + 1) + day_str;
        }
        // The first call creates the adapter; later calls swap the labels into the same adapter
        // and notify the wheel.
        if (day.getAdapter() == null) {
            day.setAdapter(new MyListAdapter(items_day, itemLayoutParams));
        } else {
            ((MyListAdapter) day.getAdapter()).reSet(items_day);
            ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
        }
        // Index data_day-1, minus two rows: e.g. day 15 of a 30-day month selects row 9012 and
        // marks row 9014, which is 14 modulo 30, i.e. day 15.
        day.setSelection((data_day - 3) + items_day.length * model);
        day.select_number = (data_day - 1) + items_day.length * model;
    }

    private void callSuccess() {
        if (success instanceof LuaFunction) {
            ((LuaFunction) success).executeWithoutReturnValue(getDate());
        }
    }

    /** An endless wheel over items (every lookup wraps), its rows sized by rowParams; MyCalendar_Time uses it too. */
    public static class MyListAdapter extends BaseAdapter {

        /**
         * Replaced by reSet. It must not be empty, since every lookup takes the position modulo
         * its length.
         */
        String[] items;
        /**
         * One shared instance, so every row has the same height.
         */
        private final AbsListView.LayoutParams rowParams;

        public MyListAdapter(String[] items, AbsListView.LayoutParams rowParams) {
            this.items = items;
            this.rowParams = rowParams;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled and only a missing row is inflated; the cast below needs
            // list_item's root to be a TextView.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, null);
            }
            // The row's absolute position is stored as its tag.
            convertView.setTag(position);
            TextView item = (TextView) convertView;
            item.setLayoutParams(rowParams);
            item.setText(items[position % items.length]);
            return convertView;
        }

        public void reSet(String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A practically endless list: positions wrap onto items by modulo, e.g. position 3605
            // over 12 months is index 5.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return items[position % items.length];
        }

        @Override
        public long getItemId(int position) {
            // Ids repeat every items.length rows.
            return position % items.length;
        }
    }

    /**
     * When a wheel comes to rest its choice is taken and success is called with the new date.
     */
    public void addScrollListener(final MyListView v) {
        v.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a wheel that has come to rest is read; drags and flings in progress are
                // ignored.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    return;
                }
                // The wheels are told apart by their tags, not by v.
                if ("month".equals(view.getTag())) {
                    data_month = month.select_number % items_month.length;
                    // e.g. oldYear 2024 and select_number 3613: 3613 / 12 = 301, so the year is
                    // 2024 + 301 - 300 = 2025, and 3613 % 12 = 1 gives February.
                    data_year = oldYear + (month.select_number / items_month.length) - model;
                    year.setText(data_year + year_str);
                    // Rebuilding the days clamps data_day to the new month and moves the day wheel
                    // back to it.
                    initDate(data_month, data_year);
                } else if ("day".equals(view.getTag())) {
                    // Converted to 1-based, as data_day is everywhere else.
                    data_day = day.select_number % items_day.length + 1;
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
