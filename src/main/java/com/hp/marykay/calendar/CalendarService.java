/*
 * Stores events in a device-local calendar through the Android calendar content provider, and
 * deletes or looks them up by id. The addEvent overloads turn a Unix-seconds start string into a
 * start time, a daily recurrence end date and an all-day flag. They resolve the target calendar
 * through getCalendar, which tries a cached id in SharedPreferences, then a search of local
 * calendars by display name, then inserts a new calendar. Before inserting an event,
 * checkEventExist looks for one with the same start, title, description and calendar and returns
 * that event's id instead. Each calendar operation first checks calendar permissions and, if they
 * are missing, asks the root activity for them without waiting for the answer. The Context is a
 * static field shared by all instances, so the constructor or setContext must run before any
 * public method.
 */
package com.hp.marykay.calendar;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CalendarService extends AbstractLuaTableCompatible implements IService {

    /**
     * Static, so each new instance or setContext call replaces the context that every instance
     * uses.
     */
    private static Context context;
    private static final String TAG = "Calendar";
    /**
     * Used as the account name, the owner account and the query filter in get, so calendars
     * created by addCalendar are the ones get can find.
     */
    private static final String ACCOUNT_NAME = "private";
    /**
     * Prefixed to the internal calendar NAME while the display name stays as given, e.g. "Work"
     * becomes NAME "privWork".
     */
    private static final String INT_NAME_PREFIX = "priv";

    @Override
    public boolean singleton() {
        return true;
    }


    public CalendarService(Context context) {
        CalendarService.context = context;
    }

    public static void setContext(Context context) {
        CalendarService.context = context;
    }


    /**
     * The provider accepts calendar inserts only from a caller marked as a sync adapter, with the
     * account name and type given as query parameters.
     */
    private static Uri buildCalUri(){
        return CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
    }
    /**
     * Builds the row for a new calendar owned by the local account, visible and with event syncing
     * enabled.
     */
    private static ContentValues buildContentValues(String name){
        String fullName = INT_NAME_PREFIX + name;
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, fullName);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        return values;
    }
    /**
     * Parses the new calendar id from the last path segment of the returned URI; any throwable,
     * including a null insert result, makes it return 0.
     */
    private static long addCalendar(Context context, String name){
        try{
            Log.i(TAG, "add calendar " + name);
            // The permission request is asynchronous, so the insert runs at once either way; if it
            // is refused, the failure lands in the catch and 0 is returned.
            if(!checkForPermissions()) {
                askForPermissions();
            }
            ContentResolver cr = context.getContentResolver();
            ContentValues values = buildContentValues(name);
            Uri calUri = buildCalUri();
            Uri result = cr.insert(calUri, values);
            String resLastPathSegment = result.getLastPathSegment();
            long id = Long.parseLong(resLastPathSegment);
            return id;
        } catch (Throwable e) {
            Log.e(TAG, "addCalendar");
            return 0;
        }
    }

    /**
     * Keeps a single cached id, whatever the name, so once it is stored, later calls with a
     * different name still return the cached calendar. A result of 0 is also stored, and the next
     * call searches again.
     */
    private static long getCalendar(Context context, String name){

        try{
           if(!checkForPermissions())
               askForPermissions();

            SharedPreferences sets = context.getSharedPreferences("Calendar", 0);
            long calendar_id = sets.getLong("calendar_id", 0);
            if (calendar_id == 0){
                calendar_id = get(context, name);
                if(calendar_id == 0) {
                    calendar_id = addCalendar(context, name);
                }
                SharedPreferences.Editor edits = sets.edit();
                // clear() removes every key in the "Calendar" preferences file before the id is
                // written.
                edits.clear();
                edits.putLong("calendar_id", calendar_id);
                edits.commit();
            }
            return calendar_id;
        } catch (Throwable e) {
            Log.e(TAG, "getCalendar");
            return 0;
        }
    }

    /**
     * Both overloads default description to "" and pass allDay = true.
     */
    public String addEventAllDay(String title, String eventDateStartE, String calendarName) {
        return addEventAllDay(title, eventDateStartE, "", calendarName);
    }

    public String addEventAllDay(String title, String eventDateStartE, String description, String calendarName) {
        return addEvent(title, eventDateStartE, description, calendarName, true);
    }

    /**
     * Both overloads default description to "" where needed and pass allDay = false.
     */
    public String addEvent(String title, String eventDateStartE, String calendarName){
          return addEvent(title, eventDateStartE, "", calendarName);
    }

    public String addEvent(String title, String eventDateStartE,String description, String calendarName){
        return addEvent(title, eventDateStartE, description, calendarName, false);
    }

    /**
     * eventDateStartE is Unix seconds in base 10. Returns the new event id as a string, the id of
     * a matching existing event, or "0" on any exception, such as a non-numeric start.
     */
    public String addEvent(String title, String eventDateStartE, String description, String calendarName, Boolean allDay) {

        /*
        Start date in Unix time
        */
        try{

            if(!checkForPermissions())
                askForPermissions();

            Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Date startDate = new Date(Long.parseLong(eventDateStartE, 10) * 1000);

            // Subtracts 600 milliseconds, not seconds, from a timed start: for "1700000000" DTSTART
            // becomes 1699999999400.
            startTime.setTime(new Date(Long.parseLong(eventDateStartE, 10) * 1000 - 600));

            // Formats the RRULE UNTIL date; it takes the UTC zone only in the all-day branch.
            SimpleDateFormat dff = new SimpleDateFormat("yyyyMMdd");
            Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            due.setTime(startDate);
            // A timed event gets UNTIL one day after its start day.
            if(!allDay){
                due.add(Calendar.DATE, 1);
            } else{
                dff.setTimeZone(TimeZone.getTimeZone("UTC"));
                startTime.setTime(startDate);
                due.set(Calendar.HOUR_OF_DAY, 0);
                due.set(Calendar.HOUR, 0);
                due.set(Calendar.MINUTE, 0);
                due.set(Calendar.SECOND, 0);

                startTime.set(Calendar.HOUR_OF_DAY, 0);
                startTime.set(Calendar.AM_PM, 0);
                startTime.set(Calendar.MILLISECOND, 0);
                startTime.set(Calendar.ZONE_OFFSET, 0);
                startTime.set(Calendar.HOUR, 0);
                startTime.set(Calendar.MINUTE, 0);
                startTime.set(Calendar.SECOND, 0);
            }
            // Timed events are formatted with the default time zone, not UTC, so the UNTIL date can
            // differ from the UTC date near midnight.
            String due_str = dff.format(due.getTime());

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(Events.DTSTART, startTime.getTimeInMillis());

            values.put(Events.TITLE, title);
            values.put(Events.ALL_DAY, allDay ? 1 : 0);
            values.put(Events.DESCRIPTION, description);
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // getCalendar returns 0 when no calendar can be found or created, and that 0 is still
            // written as the calendar id.
            values.put(Events.CALENDAR_ID, getCalendar(context, calendarName));
            // A recurring event is stored with DURATION rather than DTEND, which the calendar
            // provider requires for recurring rows.
            values.put(Events.RRULE, "FREQ=DAILY;UNTIL=" + due_str);
            values.put(Events.DURATION, "+P1H");
            values.put(Events.HAS_ALARM, 1);


            // The result is either the string "false" or an existing event's id, so it is compared
            // as a string.
            String eventExist = checkEventExist(context, values);
            if(eventExist.equals("false")) {
                Uri uri = cr.insert(Events.CONTENT_URI, values);

                String path = uri.getLastPathSegment();
                long id = Long.parseLong(path);
                Log.i(TAG, "event added " + id);
                return "" + id;
            } else{
                Log.i(TAG, "event exists " + eventExist);
                return eventExist;
            }

        } catch (Exception e) {
            Log.e(TAG, "cant add: " + e);
        }
        return "0";
    }


    /**
     * Returns "true" only when the provider reports at least one deleted row; a non-numeric id or
     * any other throwable gives "false".
     */
    public String removeEvent(String id){

        try{
            if(!checkForPermissions())
                askForPermissions();

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            Uri deleteUri = null;
            deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(id, 10));
            int rows = context.getContentResolver().delete(deleteUri, null, null);
            Log.i(TAG, "Events deleted: " + rows);
            if(rows > 0) {
                return "true";
            }
        } catch (Throwable e) {
            Log.e(TAG, "removeEvent " + e);
            return "false";
        }
        return "false";
    }


    /**
     * Queries the events table for a row with this _id and returns "true" if one exists, or
     * "false" when none exists or the query throws.
     */
    public String isEventExist(String id) {
        try {
            if (!checkForPermissions())
                askForPermissions();
            String projection[] = {"_id"};

            Uri calendars = Uri.parse("content://com.android.calendar/events");

            ContentResolver contentResolver = context.getContentResolver();
            Cursor managedCursor = contentResolver.query(calendars, projection, " _id = ? ", new String[]{id}, null);
            Boolean e = managedCursor.moveToFirst();
            if (e) {
                return "true";
            }
        } catch (Throwable e) {
            Log.e(TAG, "isEventExists " + e);
        }
       return "false";
    }

    /**
     * Returns the _id of the first event matching start, title, description and calendar, or
     * "false" when none matches or the query throws, which lets addEvent go on to insert.
     */
    private static String checkEventExist(Context context,ContentValues values){
        try {
            if (!checkForPermissions())
                askForPermissions();
            //( dtstart = ? AND title = ? AND description = ? AND calendar_id = ?)
            String projection[] = {"_id"};
            String[] keys = {Events.DTSTART, Events.TITLE, Events.DESCRIPTION, Events.CALENDAR_ID};
            // Each value is concatenated into a string, so a null title or description is matched
            // as the text "null".
            String[] args = {values.get(Events.DTSTART) + "", values.get(Events.TITLE) + "", values.get(Events.DESCRIPTION) + "", values.get(Events.CALENDAR_ID) + ""};
            // Produces "dtstart = ? AND title = ? AND description = ? AND calendar_id = ?", with
            // one placeholder per key in order.
            String where = TextUtils.join(" = ? AND ", keys) + " = ?";
            Uri calendars = Uri.parse("content://com.android.calendar/events");

            ContentResolver contentResolver = context.getContentResolver();
            Cursor managedCursor = contentResolver.query(calendars, projection, where, args, null);
            Boolean e = managedCursor.moveToFirst();
            if (e) {
                return managedCursor.getString(0);
            }
        } catch (Throwable e){
            Log.e(TAG, "checkEventExist");
        }

        return "false";
    }


    /**
     * Column positions in EVENT_PROJECTION; reordering that array means updating these.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;

    public static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };

    /**
     * Lists calendars of the local "private" account and returns the id of the first whose display
     * name equals name, or 0. Exceptions are not caught here and propagate to the caller's catch.
     */
    private static long get(Context context, String name) {

        if(!checkForPermissions())
            askForPermissions();

        Log.i(TAG, "Try to find calendar");
        long id = 0;
        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String selection = "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND ("
                + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND ("
                + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";
        String[] selectionArgs = new String[] {ACCOUNT_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL, ACCOUNT_NAME};
        Cursor cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, null);
        while (cur.moveToNext()) {
            id = cur.getLong(PROJECTION_ID_INDEX);
            String name1 = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
            String accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
            String ownerName = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
            Log.i(TAG, id + " " + name1 + " " + accountName);
            if (name1.equals(name)) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Places text on the system clipboard as plain text; failures are only logged.
     */
    public void copyToClipboard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", text);
            clipboard.setPrimaryClip(clip);
        }
        catch (Throwable e) {
            Log.e(TAG, "copyToClipboard");
        }
    }

    /**
     * Returns true only when both READ_CALENDAR and WRITE_CALENDAR are granted to the root
     * activity. Any throwable, such as a missing root activity, gives false.
     */
    private static boolean checkForPermissions(){
        try {
                RuntimeContext.getRootActivity().getPackageManager().getPackageInfo(RuntimeContext.getRootActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] permissions = {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
                Log.e(TAG, permissions + "");
                Map<String,Integer> perm = new HashMap<>();
                Log.e("permissions", permissions + "");
                for ( int i=0; i<permissions.length; i++){
                    // Each permission maps to PERMISSION_GRANTED, so the comparison below passes
                    // only for granted permissions.
                    perm.put(permissions[i],PackageManager.PERMISSION_GRANTED);
                    Log.i(TAG, "need " + permissions[i]);
                }
                boolean granted = true;
                for ( int i=0; i<permissions.length; i++) {
                    if(ContextCompat.checkSelfPermission(RuntimeContext.getRootActivity(), permissions[i]) != perm.get(permissions[i])) {
                        granted = false;
                        Log.i(TAG, permissions[i] + "not granted");
                        break;
                    }
                }
                return granted;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Starts an asynchronous permission request with request code 0 on the root activity. The
     * result is not awaited, and errors are ignored.
     */
    static void askForPermissions(){
        try {
                    RuntimeContext.getRootActivity().getPackageManager().getPackageInfo(RuntimeContext.getRootActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
                    String[] permissions = {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
                    Log.i(TAG, permissions + "");
                    ActivityCompat.requestPermissions(RuntimeContext.getRootActivity(),
                            permissions,
                            0);
            } catch (Throwable e) {
            }
    }
}
