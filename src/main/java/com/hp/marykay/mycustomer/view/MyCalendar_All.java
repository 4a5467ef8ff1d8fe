/*
 * A date-and-time picker view whose month, day, hour and minute columns are endlessly wrapping
 * lists, with the year shown as text and worked out from how far the month column has been
 * scrolled. Each constructor inflates the layout and calls initView, which reads the current time
 * into the data_* fields and calls initData; setData can later replace that time and register a
 * callback. initData fills the adapters and positions every column from the data_* fields. When a
 * column stops scrolling, its listener writes the chosen value back into those fields, rebuilds
 * the day column for the month's length, reports getDate() to the callback and snaps the list to a
 * whole row.
 */
package com.hp.marykay.mycustomer.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.luajava.LuaFunction;
import com.hp.marykay.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MyCalendar_All extends LinearLayout {

    /**
     * The four picker columns; each is looked up by id in initView and given the snapping scroll
     * listener there.
     */
    MyListView month, day, hours, minute;
    TextView year;
    /**
     * Repeat count used to start each list far from position 0, so it can wrap in both directions.
     * Selections are set at index + length * model, and the month listener's year formula
     * subtracts this same 300.
     */
    public static int model = 300;
    AbsListView.LayoutParams itemLayoutParams;
    String items_month[], items_day[], items_date_1[], items_date_2[],
            items_date_3[], items_date_4[], items_date_5[], items_hours[],
            items_minute[];
    /**
     * Current selection. data_month is 0-based as in Calendar.MONTH, data_day is 1-based, and
     * hours and minutes are 0-based.
     */
    int data_year, data_month, data_day, data_hours, data_minute;
    /**
     * oldYear is the base year for the month column: the year shown when the month list sits in
     * its starting repeat.
     */
    int oldyear, oldday, oldYear;
    /**
     * Month numbers with 31 days (months_big) and with 30 days (months_little); initDate treats
     * any other month as February.
     */
    String[] months_big = new String[]{"1", "3", "5", "7", "8", "10", "12"};
    String[] months_little = new String[]{"4", "6", "9", "11"};
    final List<String> list_big = Arrays.asList(months_big);
    final List<String> list_little = Arrays.asList(months_little);
    View child_content;
    String year_str="年";
    String month_str="月";
    String day_str="日";
    /**
     * Callback passed to setData; it is only called when it is a LuaFunction, with getDate() as
     * its argument.
     */
    Object success;
    SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");;
    /**
     * Only this constructor loads the year, month and day suffixes from resources; the other two
     * keep the default values set on the fields.
     */
    public MyCalendar_All(Context context) {
        super(context);
        year_str=getResources().getString(R.string.cancendar_year);
        month_str=getResources().getString(R.string.cancendar_month);
        day_str=getResources().getString(R.string.cancendar_day);
        child_content = LayoutInflater.from(getContext()).inflate(
                R.layout.can_lists_all, null);
        addView(child_content);
        initView();
    }

    public MyCalendar_All(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        child_content = LayoutInflater.from(getContext()).inflate(
                R.layout.can_lists_all, null);
        addView(child_content);
        initView();
    }

    public MyCalendar_All(Context context, AttributeSet attrs) {
        super(context, attrs);
        child_content = LayoutInflater.from(getContext()).inflate(
                R.layout.can_lists_all, null);
        addView(child_content);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void initView() {
        month = (MyListView) findViewById(R.id.month);
        day = (MyListView) findViewById(R.id.day);
        hours = (MyListView) findViewById(R.id.hours);
        minute = (MyListView) findViewById(R.id.second);
        year = (TextView) findViewById(R.id.year_text);
        addScrollListener(month);
        addScrollListener(day);
        addScrollListener(hours);
        addScrollListener(minute);
        // Every list row is given a fixed height of 60dp through this shared LayoutParams in
        // MyListAdapter.getView.
        itemLayoutParams = new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, dip2px(getContext(), 60));
        Calendar calendar = Calendar.getInstance();
        data_year = calendar.get(Calendar.YEAR);
        data_month = calendar.get(Calendar.MONTH);
        data_day = calendar.get(Calendar.DATE);
        data_hours = calendar.get(Calendar.HOUR_OF_DAY);
        data_minute = calendar.get(Calendar.MINUTE);
        // Freezes the base year that the month column counts from, so later month scrolling moves
        // the year relative to today.
        oldYear = data_year;
        year.setText(data_year + year_str);
        initData();
    }
    /**
     * 设置默认数据
     *
     * @param date 格式为 yyyy-MM-dd HH:mm 的时间
     * @param success 选择变化时回调的 LuaFunction
     */
    @UIThread
    public void setData(String date,Object success) {
        this.success=success;
        // A null or empty date only shows a toast; the callback has still been stored above, but
        // the columns are not repositioned.
        if (!TextUtils.isEmpty(date)) {
            // Only 16-character strings such as "2024-05-07 09:30" are parsed; any other length
            // quietly falls back to the current time.
            if (date.length()==16) {
                Date parseDate;
                try {
                    parseDate = dateFormat.parse(date);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(parseDate);
                    data_year = calendar.get(Calendar.YEAR);
                    data_month = calendar.get(Calendar.MONTH);
                    data_day = calendar.get(Calendar.DATE);
                    data_hours = calendar.get(Calendar.HOUR_OF_DAY);
                    data_minute = calendar.get(Calendar.MINUTE);
                } catch (ParseException e) {
                    e.printStackTrace();
                    Calendar calendar = Calendar.getInstance();
                    data_year = calendar.get(Calendar.YEAR);
                    data_month = calendar.get(Calendar.MONTH);
                    data_day = calendar.get(Calendar.DATE);
                    data_hours = calendar.get(Calendar.HOUR_OF_DAY);
                    data_minute = calendar.get(Calendar.MINUTE);
                    Toast.makeText(getContext(), "date format error", 1000).show();
                }
            }else{
                Calendar calendar = Calendar.getInstance();
                data_year = calendar.get(Calendar.YEAR);
                data_month = calendar.get(Calendar.MONTH);
                data_day = calendar.get(Calendar.DATE);
                data_hours = calendar.get(Calendar.HOUR_OF_DAY);
                data_minute = calendar.get(Calendar.MINUTE);
            }

            // The parsed year becomes the new base for month scrolling, so the month column starts
            // again from its middle repeat.
            oldYear = data_year;
            year.setText(data_year + year_str);
            initData();
        }else{
            Toast.makeText(getContext(), " time must not be null", 1000).show();
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 60dp at density 2.625
     * gives 157.5 + 0.5 = 158.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Builds "year-month-day hour:minute" with no zero padding, e.g. "2024-5-7 9:5". The year
     * comes from data_year, while the other parts are read from each column's select_number,
     * reduced modulo the array length; month and day are shifted to start at 1.
     */
    public String getDate() {
        HashMap<String, String> map = new HashMap<>();
        String s1 = String.valueOf(data_year) + "-";
        String s2 = String
                .valueOf(month.select_number % items_month.length + 1)
                + "-";
        String s3 = String.valueOf(day.select_number % items_day.length + 1)
                + " ";
        String s4 = String.valueOf(hours.select_number % items_hours.length)
                + ":";
        String s5 = String.valueOf(minute.select_number % items_minute.length);
        return s1 + s2 + s3 + s4 + s5;
    }

    /**
     * 初始化月、日、时、分列表，并延时回调当前选中的时间
     */
    @SuppressWarnings("deprecation")
    private void initData() {
        // The resource array only supplies the array length, which must be at least 12. Its
        // entries are overwritten with "01" to "12" plus the month suffix.
        items_month = getResources().getStringArray(R.array.month_array_small);
        for (int i = 0; i < 12; i++) {
            int m = i + 1;
            if (m < 10) {
                items_month[i] = "0" + m + month_str;
            } else {
                items_month[i] = "" + m + month_str;
            }
        }
        month.setAdapter(new MyListAdapter(items_month));
        // Puts the row two places before the chosen month at the top of the list. For example,
        // data_month 4 gives 2 + 12 * 300 = 3602, whose row is "03". For January, -2 is absorbed
        // by the 3600 offset.
        month.setSelection((data_month - 2) + items_month.length * model);
        // The day column has to be rebuilt after the month is set, because its length depends on
        // the month and year.
        initDate(data_month, data_year);
        initHours();
        initminute();
        // Sends the starting selection to the callback once, 500 ms after the columns are set up.
        postDelayed(new Runnable() {
            public void run() {
                if (success!=null) {
                    if(success instanceof LuaFunction){
                        ((LuaFunction) success).executeWithoutReturnValue(getDate());
                    }
                }
            }
        }, 500);
    }

    /**
     * months_pos is 0-based. The day array is chosen by month length (31, 30, or 29/28 for
     * February by the Gregorian leap rule: 2024 and 2000 give 29, 1900 gives 28). Each length is
     * built once and cached in items_date_1 to items_date_4. The existing adapter is then reused,
     * and data_day is placed two rows below the top.
     */
    public void initDate(int months_pos, int years) {
        if (list_big.contains(String.valueOf(months_pos + 1))) {
            if (items_date_1 == null) {
                items_day = new String[31];
                for (int i = 0; i < 31; i++) {
                    items_day[i] = (i + 1) + day_str;
                }
                items_date_1 = items_day;
            } else {
                items_day = items_date_1;
            }
            if (day.getAdapter() == null) {
                day.setAdapter(new MyListAdapter(items_day));
            } else {
                ((MyListAdapter) day.getAdapter()).reSet(items_day);
                ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
            }
            // data_day is 1-based, so subtracting 3 puts the row two above it at the top. For
            // example, day 15 in a 31-day month gives 12 + 9300, which is row "13".
            day.setSelection((data_day - 3) + items_day.length * model);
        } else if (list_little.contains(String.valueOf(months_pos + 1))) {
            if (items_date_2 == null) {
                items_day = new String[30];
                for (int i = 0; i < 30; i++) {
                    items_day[i] = (i + 1) + day_str;
                }
                items_date_2 = items_day;
            } else {
                items_day = items_date_2;
            }
            if (day.getAdapter() == null) {
                day.setAdapter(new MyListAdapter(items_day));
            } else {
                ((MyListAdapter) day.getAdapter()).reSet(items_day);
                ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
            }
            day.setSelection((data_day - 3) + items_day.length * model);
        } else {
            // Only February reaches this branch, because every other month is in one of the two
            // lists.
            if ((years % 4 == 0 && years % 100 != 0) || (years % 400 == 0)) {
                if (items_date_3 == null) {
                    items_day = new String[29];
                    for (int i = 0; i < 29; i++) {
                        items_day[i] = (i + 1) + day_str;
                    }
                    items_date_3 = items_day;
                } else {
                    items_day = items_date_3;
                }
                if (day.getAdapter() == null) {
                    day.setAdapter(new MyListAdapter(items_day));
                } else {
                    ((MyListAdapter) day.getAdapter()).reSet(items_day);
                    ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
                }
                day.setSelection((data_day - 3) + items_day.length * model);
            } else {
                if (items_date_4 == null) {
                    items_day = new String[28];
                    for (int i = 0; i < 28; i++) {
                        items_day[i] = (i + 1) + day_str;
                    }
                    items_date_4 = items_day;
                } else {
                    items_day = items_date_4;
                }
                if (day.getAdapter() == null) {
                    day.setAdapter(new MyListAdapter(items_day));
                } else {
                    ((MyListAdapter) day.getAdapter()).reSet(items_day);
                    ((MyListAdapter) day.getAdapter()).notifyDataSetChanged();
                }
                day.setSelection((data_day - 3) + items_day.length * model);
            }
        }
    }

    public void initHours() {
        if (items_hours == null) {
            items_hours = new String[24];
            for (int i = 0; i < 24; i++) {
                if (i < 10) {
                    items_hours[i] = "0" + i;
                } else {
                    items_hours[i] = "" + i;
                }
            }
        }
        if (hours.getAdapter() == null) {
            hours.setAdapter(new MyListAdapter(items_hours));
        } else {
            ((MyListAdapter) hours.getAdapter()).reSet(items_hours);
            ((MyListAdapter) hours.getAdapter()).notifyDataSetChanged();
        }
        hours.setSmoothScrollbarEnabled(true);
        // As with the other columns, the hour two before data_hours goes to the top, and the model
        // offset keeps hour 0 or 1 from making a negative position.
        hours.setSelection((data_hours - 2) + items_hours.length * model);
    }

    public void initminute() {
        if (items_minute == null) {
            items_minute = new String[60];
            for (int i = 0; i < 60; i++) {
                if (i < 10) {
                    items_minute[i] = "0" + i;
                } else {
                    items_minute[i] = "" + i;
                }
            }
        }
        if (minute.getAdapter() == null) {
            minute.setAdapter(new MyListAdapter(items_minute));
        } else {
            ((MyListAdapter) minute.getAdapter()).reSet(items_minute);
            ((MyListAdapter) minute.getAdapter()).notifyDataSetChanged();
        }
        minute.setSmoothScrollbarEnabled(true);
        minute.setSelection((data_minute - 2) + items_minute.length * model);
    }

    /**
     * Adapter that makes a short array look endless. getCount reports Integer.MAX_VALUE, and each
     * position maps to items[position % length].
     */
    public class MyListAdapter extends BaseAdapter {

        public MyListAdapter(String[] items) {
            this.items = items;
        }

        String[] items;

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String string = items[position % items.length];
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_item, null);
            }
            // The row's absolute position is stored as its tag.
            convertView.setTag(position);
            TextView item = (TextView) convertView;
            item.setLayoutParams(itemLayoutParams);
            item.setText(string);
            return convertView;
        }

        /**
         * Only swaps the array. Callers must call notifyDataSetChanged afterwards, as initDate,
         * initHours and initminute do.
         */
        public void reSet(String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return items[position % items.length];
        }

        @Override
        public long getItemId(int position) {
            // The id is the index within the array, so rows that show the same value in different
            // repeats share an id.
            return position % items.length;
        }
    }

    /**
     * Snapping listener. A touch drag records the first visible row in startfirst and sets flag.
     * onScroll tracks endfirst, and on idle the column identified by the view's tag updates its
     * data_* field.
     */
    public void addScrollListener(final MyListView v) {
        v.setOnScrollListener(new AbsListView.OnScrollListener() {
            public boolean flag = false;
            int endfirst;
            int startfirst;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    this.startfirst = this.endfirst;
                    this.flag = true;
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if ("month".equals(view.getTag())) {
                        data_month = month.select_number % items_month.length;
                        // Each full 12-row repeat of the month column is one year away from
                        // oldYear. For example, select_number 3612 gives month 0 and year oldYear
                        // + 301 - 300, so scrolling from December down to January moves to the
                        // next year. The 300 must match model.
                        data_year = (oldYear+(month.select_number
                                / items_month.length)-300);
                        year.setText(data_year + year_str);
                        initDate(data_month, data_year);
                        // Clamps the day when the new month is shorter. For example, moving from
                        // 31 January to February 2023 gives 28 days, so data_day becomes 28 and
                        // the list is rebuilt at that position.
                        if (data_day > items_day.length) {
                            data_day = items_day.length;
                            initDate(data_month, data_year);
                        }
                    } else if ("day".equals(view.getTag())) {
                        oldday = data_day = day.select_number
                                % items_day.length + 1;
                        initDate(data_month, data_year);
                    } else if ("hours".equals(view.getTag())) {
                        data_hours = hours.select_number % items_hours.length;
                        initHours();
                    } else if ("second".equals(view.getTag())) {
                        data_minute = minute.select_number % items_minute.length;
                        initminute();
                    }
                    // Posted so that it runs after the list has handled the idle state. It reports
                    // the new date, then snaps by comparing where the drag ended with where it
                    // began: no net move realigns to endfirst, moving down goes to endfirst + 1,
                    // and moving up goes to endfirst.
                    v.post(new Runnable() {
                        public void run() {
                            if (success!=null) {
                                if(success instanceof LuaFunction){
                                    ((LuaFunction) success).executeWithoutReturnValue(getDate());
                                }
                            }
                            if (startfirst == endfirst && flag) {
                                // Smooth scrolling over 200 ms is used only above API level 11;
                                // older devices jump with setSelection.
                                if (android.os.Build.VERSION.SDK_INT > 11) {
                                    v.smoothScrollToPositionFromTop(endfirst, 0,
                                            200);
                                } else {
                                    v.setSelection(endfirst);
                                }
                            } else if (startfirst < endfirst && flag) {
                                if (android.os.Build.VERSION.SDK_INT > 11) {
                                    v.smoothScrollToPositionFromTop(
                                            endfirst + 1, 0, 200);
                                } else {
                                    v.setSelection(endfirst + 1);
                                }
                            } else if (startfirst > endfirst && flag) {
                                if (android.os.Build.VERSION.SDK_INT > 11) {
                                    v.smoothScrollToPositionFromTop(endfirst, 0,
                                            200);
                                } else {
                                    v.setSelection(endfirst);
                                }
                            }
                            flag = false;
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                endfirst = firstVisibleItem;
                // While a drag is active (flag is set), returning to the start row or moving
                // exactly one row snaps at once and clears flag, so the idle handler's snap is
                // skipped.
                if (firstVisibleItem == startfirst && flag) {
                    flag = false;
                    if (android.os.Build.VERSION.SDK_INT > 11) {
                        v.smoothScrollToPositionFromTop(endfirst, 0, 200);
                    } else {
                        v.setSelection(endfirst);
                    }
                } else if ((Math.abs(firstVisibleItem - startfirst)) == 1
                        && flag) {
                    flag = false;
                    if (android.os.Build.VERSION.SDK_INT > 11) {
                        v.smoothScrollToPositionFromTop(endfirst + 1, 0, 200);
                    } else {
                        v.setSelection(endfirst + 1);
                    }
                }
            }
        });
    }

}
