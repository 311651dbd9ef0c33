/*
 * Redraws habit widgets when the home_widget plugin's provider receives an update. onUpdate parses
 * the "habits" JSON from widgetData, finds the habit whose id is stored under "selectedHabit_"
 * plus the widget id, and hands it to buildWidgetViews. That method fills name, goal, a status
 * line and up to three chain cells through buildStatusText, formatMonth, getDayOfMonth and
 * buildChainElement. A widget with no stored habits, no stored selection, or an id that matches no
 * habit is left as it was.
 */
package com.valsazo.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import es.antonborri.home_widget.HomeWidgetProvider;

import io.flutter.embedding.android.FlutterActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import model.Habit;

public final class HabitOverviewWidgetProvider extends HomeWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences widgetData) {

        // The JSON is parsed again for every widget id; the widgets differ only in which stored id
        // they look up.
        for (int appWidgetId : appWidgetIds) {
            // Читаем выбранную привычку из SharedPreferences
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String habitsJson = widgetData.getString("habits", null);
            String selectedHabitId = widgetData.getString("selectedHabit_" + appWidgetId, null);

           List<Habit> habits = null;

            if (habitsJson != null) {
                // HabitProviderListToken carries the List-of-Habit type Gson needs to build Habit
                // objects rather than generic maps.
                habits = gson.fromJson(habitsJson, new HabitProviderListToken().getType());
            }

            if (habits != null && selectedHabitId != null) {
                // Находим привычку по id
                Habit selectedHabit = null;
                for (Habit habit : habits) {
                    // Intrinsics.areEqual is null-safe equality, so a habit with a null id simply
                    // does not match; if ids repeat, the first match wins.
                    if (Intrinsics.areEqual(habit.getId(), selectedHabitId)) {
                        selectedHabit = habit;
                        break;
                    }
                }
                // With no match the widget keeps whatever it showed before.
                if (selectedHabit != null) {
                    RemoteViews views = buildWidgetViews(0, selectedHabit, context);
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            }
        }
    }

    /**
     * Day of month for a millisecond epoch string in Calendar's default zone; a non-numeric string
     * throws NumberFormatException.
     */
    public final int getDayOfMonth(String timestamp) {
        Date date = Date.from(Instant.ofEpochMilli(Long.parseLong(timestamp)));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public final RemoteViews buildChainElement(Context context, int chainElementState, int date, String month){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.habit_chain_element);
        views.setTextViewText(R.id.habitChainElementDate, String.valueOf(date));
        views.setTextViewText(R.id.habitChainElementMonth, month);

        int resId;
        // State 0 maps to green, 2 to red, and every other value to orange.
        switch(chainElementState){
            case 0:
                resId = R.drawable.habit_chain_element_green;
                break;

            case 2:
                resId = R.drawable.habit_chain_element_red;
                break;

            default:
                resId = R.drawable.habit_chain_element_orange;
                break;
        }
        
        views.setInt(R.id.habitChainElementContainer, "setBackgroundResource", resId);

        return views;
    }

    /**
     * Upper-cased English short month of the timestamp in the system zone, for example "JAN" for a
     * January timestamp.
     */
    public final String formatMonth(String timestamp){
        Instant instant = Instant.ofEpochMilli(Long.parseLong(timestamp));
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = instant.atZone(zoneId);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH);
        String month = formatter.format(zonedDateTime);

        return month.toUpperCase(Locale.ROOT);
    }

    public final String buildStatusText(Habit habit){
        int totalSessions = habit.getTotalSessions();
        int sessionsDoneToday = habit.getSessionsDoneToday();

        // -1 total is checked first, so it shows "DAY OFF" regardless of sessions done; 2 of 4
        // done shows "2/4 SESSIONS DONE".
        if (totalSessions == -1)
            return "DAY OFF";
        else if (sessionsDoneToday == 0)
            return "NOT COMPLETED YET";
        else if (sessionsDoneToday == totalSessions)
            return "COMPLETED";
        else
            return sessionsDoneToday + "/" + totalSessions + " SESSIONS DONE";
    }

    public final RemoteViews buildWidgetViews(int appWidgetId, Habit habit, Context context) {

        Intent mainIntent = new Intent(context, FlutterActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent; taps
        // on the container open FlutterActivity.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.habit_overview_widget);

        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        views.setTextViewText(R.id.habitNameTextView, habit.getName());
        views.setTextViewText(R.id.habitGoalTextView, habit.getGoal());
        views.setTextViewText(R.id.todayStatusText, buildStatusText(habit));

        views.removeAllViews(R.id.habitChainDayLayout);

        int index = 0;

        // Only the last three chain entries are shown; each must look like "millis:state", or the
        // parse calls below throw.
        for (String chainElement : CollectionsKt.takeLast(habit.getChain(), 3)) {

            //Get date and state, stored as "timestamp:state"
            List<String> elementParts = StringsKt.split(chainElement, new String[] { ":" }, false, 0);
            String elementDateTimestamp = elementParts.get(0);
            String elementDateMonth = formatMonth(elementDateTimestamp);
            int elementDate = getDayOfMonth(elementDateTimestamp);
            int elementState = Integer.parseInt(elementParts.get(1));

            RemoteViews chainElementView = buildChainElement(context, elementState, elementDate, elementDateMonth);
            views.addView(R.id.habitChainDayLayout, chainElementView);

            // A divider follows every cell but the last: two entries give cell, divider, cell.
            if(index != CollectionsKt.takeLast(habit.getChain(), 3).size() - 1){
                RemoteViews dividerView = new RemoteViews(context.getPackageName(), R.layout.habit_chain_element_divider);
                views.addView(R.id.habitChainDayLayout, dividerView);
            }
            index++;
        }

        return views;
    }
}
