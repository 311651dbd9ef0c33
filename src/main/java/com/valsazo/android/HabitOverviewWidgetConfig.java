/*
 * Lets the user pick which habit a home-screen widget shows, then draws that widget once. onCreate
 * reads the widget id from the launch intent, presets a cancelled result, and parses the "habits"
 * JSON from shared preferences into a list that fills a spinner. Confirm calls saveHabitSelection,
 * which stores the chosen habit id under a per-widget key, draws the widget with buildWidgetViews
 * and returns RESULT_OK. buildWidgetViews uses buildStatusText for the status line and
 * formatMonth, getDayOfMonth and buildChainElement for up to three chain cells. With no habits,
 * confirm only finishes, so the cancelled result stands.
 */
package com.valsazo.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterActivity;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import model.Habit;

public final class HabitOverviewWidgetConfig extends Activity {

    public static final void saveHabitSelection(
               final Ref.ObjectRef<List<Habit>> habits,
               final Spinner spinner,
               final SharedPreferences prefs,
               final int appWidgetId,
               final HabitOverviewWidgetConfig activity,
               final View view) {
        // The spinner position indexes habits.element directly because habitNames was built from
        // that list in the same order.
        Habit habit = habits.element.get(spinner.getSelectedItemPosition());

        SharedPreferences.Editor editor = prefs.edit();
        // The key is "selectedHabit_" plus the widget id, so each widget keeps its own choice;
        // HabitOverviewWidgetProvider.onUpdate looks up the same key in its widget data when it
        // redraws.
        editor.putString("selectedHabit_" + appWidgetId, habit.getId());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the widget is drawn without waiting.
        editor.apply();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity.getApplicationContext());

        
        Context context = activity.getApplicationContext();

        // Draws the widget straight from the chosen habit so it shows content as soon as
        // configuration ends.
        appWidgetManager.updateAppWidget(appWidgetId, activity.buildWidgetViews(0, habit, context));

        // The host needs this id together with RESULT_OK to keep the widget.
        Intent resultValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        activity.setResult(RESULT_OK, resultValue);
        activity.finish();
    }

    /**
     * Finishes without saving; the RESULT_CANCELED set in onCreate remains the result, so the host
     * does not keep the widget.
     */
    public static final void cancelConfig(final HabitOverviewWidgetConfig activity, final View view) {
        activity.finish();
    }

    /**
     * Day of month for a millisecond epoch string in Calendar's default zone; a non-numeric string
     * makes Long.parseLong throw NumberFormatException.
     */
    public final int getDayOfMonth(String timestamp) {
        Date date = Date.from(Instant.ofEpochMilli(Long.parseLong(timestamp)));
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Inflates one chain cell with the day number and month label; its background depends on
     * state: 0 gives green, 2 gives red, and any other value, 1 included, gives orange.
     */
    public final RemoteViews buildChainElement(Context context, int chainElementState, int date, String month){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.habit_chain_element);
        views.setTextViewText(R.id.habitChainElementDate, String.valueOf(date));
        views.setTextViewText(R.id.habitChainElementMonth, month);

        int resId;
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
        
        // The background is set by naming the View method setBackgroundResource, which is called
        // with resId when the host inflates the view.
        views.setInt(R.id.habitChainElementContainer, "setBackgroundResource", resId);

        return views;
    }

    /**
     * Short English month of the timestamp in the system zone, upper-cased, so a January timestamp
     * yields "JAN" whatever the device language.
     */
    public final String formatMonth(String timestamp){
        Instant instant = Instant.ofEpochMilli(Long.parseLong(timestamp));
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = instant.atZone(zoneId);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH);
        String month = formatter.format(zonedDateTime);

        return month.toUpperCase(Locale.ROOT);
    }

    /**
     * Order matters: -1 total wins first, then zero done, then equality; 3 total with 1 done falls
     * through to "1/3 SESSIONS DONE", while 3 and 3 gives "COMPLETED".
     */
    public final String buildStatusText(Habit habit){
        int totalSessions = habit.getTotalSessions();
        int sessionsDoneToday = habit.getSessionsDoneToday();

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

        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget the same PendingIntent,
        // updated in place; a tap anywhere on the container opens FlutterActivity.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.habit_overview_widget);

        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        views.setTextViewText(R.id.habitNameTextView, habit.getName());
        views.setTextViewText(R.id.habitGoalTextView, habit.getGoal());
        views.setTextViewText(R.id.todayStatusText, buildStatusText(habit));

        // Empties the chain container so it holds only the cells added below.
        views.removeAllViews(R.id.habitChainDayLayout);

        int index = 0;

        // A chain of five entries keeps its last three; a shorter chain is kept whole, and an
        // empty one leaves the row blank.
        for (String chainElement : CollectionsKt.takeLast(habit.getChain(), 3)) {

            //Get date and state, stored as "timestamp:state"
            List<String> elementParts = StringsKt.split(chainElement, new String[] { ":" }, false, 0);
            String elementDateTimestamp = elementParts.get(0);
            String elementDateMonth = formatMonth(elementDateTimestamp);
            int elementDate = getDayOfMonth(elementDateTimestamp);
            // Each entry needs an int after the colon; otherwise get or parseInt throws and no
            // views are returned.
            int elementState = Integer.parseInt(elementParts.get(1));

            RemoteViews chainElementView = buildChainElement(context, elementState, elementDate, elementDateMonth);
            views.addView(R.id.habitChainDayLayout, chainElementView);

            // A divider follows every cell except the last, so three entries give cell, divider,
            // cell, divider, cell.
            if(index != CollectionsKt.takeLast(habit.getChain(), 3).size() - 1){
                RemoteViews dividerView = new RemoteViews(context.getPackageName(), R.layout.habit_chain_element_divider);
                views.addView(R.id.habitChainDayLayout, dividerView);
            }
            index++;
        }

        return views;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_habit_overview_widget_config);

        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
        }

        Intent resultValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set first so that leaving by back press or cancelConfig reports cancellation;
        // saveHabitSelection later replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, resultValue);

        // Основная логика конфигурации
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String habitsJson = prefs.getString("habits", null);
        Ref.ObjectRef<List<Habit>> habits = new Ref.ObjectRef<>();
        // Without a "habits" entry, habits.element stays null; then, as for an empty list, the
        // no-habits layout is shown.
        if (habitsJson != null) {
            // HabitConfigListToken supplies the generic List type, so Gson builds Habit objects
            // rather than generic maps.
            habits.element = gson.fromJson(habitsJson, new HabitConfigListToken().getType());
        }

        TextView chooseHabitText = findViewById(R.id.chooseHabitText);
        Spinner spinner = findViewById(R.id.spinner);
        TextView noHabitsText = findViewById(R.id.noHabitsText);
        Button confirmButton;

        if (habits.element != null && !habits.element.isEmpty()) {
           //DATA WAS RECEIVED, SHOW IT

            // Создаём список названий привычек для Spinner
            List<String> habitNames = new ArrayList<>();
            for (Habit habit : habits.element) {
                habitNames.add(habit.getName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_dropdown_item, habitNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            confirmButton = findViewById(R.id.confirmButton);
            // Copied to a final local because the lambda cannot capture appWidgetId, which is
            // reassigned above.
            final int id = appWidgetId;
            confirmButton.setOnClickListener(view ->
                                                     saveHabitSelection(habits, spinner, prefs, id, HabitOverviewWidgetConfig.this, view)

            );

        }else{
            //NO DATA

            spinner.setVisibility(View.GONE);
            chooseHabitText.setVisibility(View.GONE);
            noHabitsText.setVisibility(View.VISIBLE);

            confirmButton = findViewById(R.id.confirmButton);
            confirmButton.setOnClickListener(view -> cancelConfig(HabitOverviewWidgetConfig.this, view));
        }

    }

}
