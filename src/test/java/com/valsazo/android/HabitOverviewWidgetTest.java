/*
 * Robolectric tests that drive the habit overview widget through the Android widget framework.
 * They write habit JSON under "habits" and a chosen id under "selectedHabit_<widgetId>" into the
 * HomeWidgetPreferences store, place widgets through the shadow AppWidgetManager, and then run the
 * configuration screen or broadcast an update. They then inspect the views the shadow built from
 * the last applied RemoteViews. Each test fixes the default time zone to New York and restores it
 * afterwards, because chain days are read in local time.
 */
package com.valsazo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class HabitOverviewWidgetTest {

    /**
     * Captured when the instance is built, before setUp changes it, so tearDown can put back the
     * zone that other tests in the same JVM expect.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();
    private Application context;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // With this zone the 1 Dec 02:00 UTC chain entry counts as 30 Nov, which the chain test
        // asserts.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        context = RuntimeEnvironment.getApplication();
        // The provider is handed this same store by the HomeWidgetProvider base class, so whatever
        // the tests commit here is what onUpdate reads.
        prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    /**
     * Builds the JSON by plain concatenation with no escaping. The goal is always "goal of " +
     * name, which one test checks. The chain is pasted between brackets as given, so callers pass
     * already-quoted entries or "" for an empty list.
     */
    private static String habit(String id, String name, int total, int done, String chain) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"goal\":\"goal of " + name + "\",\"totalSessions\":"
                + total + ",\"sessionsDoneToday\":" + done + ",\"chain\":[" + chain + "]}";
    }

    private int placeWidget() {
        // Each call yields a new widget id whose view the shadow inflates from this layout.
        return widgets.createWidget(HabitOverviewWidgetProvider.class, R.layout.habit_overview_widget);
    }

    private Activity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() runs create, start and resume, so the screen has already loaded the habits when
        // it is returned.
        return Robolectric.buildActivity(HabitOverviewWidgetConfig.class, intent).setup().get();
    }

    private void broadcastUpdate(int... widgetIds) {
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds));
        // sendBroadcast only queues delivery, and idling the main looper runs the provider before
        // the assertions read the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void pickingAHabitStoresItAndDrawsTheWidget() {
        // commit writes synchronously, so the habits are stored before the configuration screen
        // reads them.
        prefs.edit().putString("habits", "[" + habit("h1", "Read", 1, 0, "") + "," + habit("h2", "Run", 1, 0, "") + "]").commit();
        int widgetId = placeWidget();
        Activity config = configure(widgetId);

        Spinner spinner = config.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        // Index 1 is the second habit, "h2". The click must store that id, set RESULT_OK with the
        // widget id, finish the screen and draw the widget at once.
        spinner.setSelection(1);
        config.findViewById(R.id.confirmButton).performClick();

        assertEquals("h2", prefs.getString("selectedHabit_" + widgetId, null));
        ShadowActivity result = shadowOf(config);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(widgetId, result.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(config.isFinishing());
        assertEquals("Run", text(widgetId, R.id.habitNameTextView));
    }

    @Test
    public void withNoHabitsTheScreenSaysSoAndCancels() {
        // A null value removes the key, and "[]" stores an empty list. Both must give the same
        // empty screen, and each pass uses a freshly placed widget.
        for (String habits : new String[] {null, "[]"}) {
            prefs.edit().putString("habits", habits).commit();
            Activity config = configure(placeWidget());

            assertEquals(View.VISIBLE, config.findViewById(R.id.noHabitsText).getVisibility());
            assertEquals(View.GONE, config.findViewById(R.id.spinner).getVisibility());
            assertEquals(View.GONE, config.findViewById(R.id.chooseHabitText).getVisibility());
            config.findViewById(R.id.confirmButton).performClick();

            assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
            assertTrue(config.isFinishing());
        }
    }

    @Test
    public void updateRedrawsOnlyWidgetsWhoseHabitIsStillStored() {
        // One widget points at a stored habit, one has no selectedHabit key, and one points at an
        // id missing from the list. Only the first is drawn; the other two keep empty text.
        int configured = placeWidget();
        int unselected = placeWidget();
        int removed = placeWidget();
        prefs.edit()
                .putString("habits", "[" + habit("h1", "Read more", 1, 0, "") + "]")
                .putString("selectedHabit_" + configured, "h1")
                .putString("selectedHabit_" + removed, "gone")
                .commit();

        broadcastUpdate(configured, unselected, removed);

        assertEquals("Read more", text(configured, R.id.habitNameTextView));
        assertEquals("goal of Read more", text(configured, R.id.habitGoalTextView));
        assertEquals("", text(unselected, R.id.habitNameTextView));
        assertEquals("", text(removed, R.id.habitNameTextView));
    }

    @Test
    public void statusFollowsTodaysSessions() {
        // A total of -1 gives DAY OFF even though done is 1. Done 0 gives NOT COMPLETED YET and
        // done equal to total gives COMPLETED. Otherwise the text is "done/total SESSIONS DONE",
        // for example 2 of 3 gives "2/3 SESSIONS DONE".
        int[] ids = {placeWidget(), placeWidget(), placeWidget(), placeWidget()};
        prefs.edit()
                .putString("habits", "[" + habit("off", "A", -1, 1, "") + "," + habit("none", "B", 3, 0, "")
                        + "," + habit("done", "C", 3, 3, "") + "," + habit("part", "D", 3, 2, "") + "]")
                .putString("selectedHabit_" + ids[0], "off")
                .putString("selectedHabit_" + ids[1], "none")
                .putString("selectedHabit_" + ids[2], "done")
                .putString("selectedHabit_" + ids[3], "part")
                .commit();

        broadcastUpdate(ids);

        assertEquals("DAY OFF", text(ids[0], R.id.todayStatusText));
        assertEquals("NOT COMPLETED YET", text(ids[1], R.id.todayStatusText));
        assertEquals("COMPLETED", text(ids[2], R.id.todayStatusText));
        assertEquals("2/3 SESSIONS DONE", text(ids[3], R.id.todayStatusText));
    }

    @Test
    public void chainShowsTheLastThreeDaysWithDividersBetween() {
        int widgetId = placeWidget();
        // The last three: 29 Nov, 1 Dec 02:00 UTC (30 Nov in New York) and 16 Dec.
        prefs.edit()
                .putString("habits", "[" + habit("h1", "Read", 1, 0,
                        "\"1764331200000:0\",\"1764417600000:0\",\"1764554400000:2\",\"1765886400000:1\"") + "]")
                .putString("selectedHabit_" + widgetId, "h1")
                .commit();

        broadcastUpdate(widgetId);

        ViewGroup chain = widgets.getViewFor(widgetId).findViewById(R.id.habitChainDayLayout);
        // Only the last three of the four entries are shown: three day elements with a divider
        // between each pair makes 5 children.
        assertEquals(5, chain.getChildCount());
        String[][] expected = {{"29", "NOV"}, {"30", "NOV"}, {"16", "DEC"}};
        // The colours follow each entry's state after the colon: state 0 gives green, 2 gives red
        // and 1 gives orange.
        int[] backgrounds = {R.drawable.habit_chain_element_green, R.drawable.habit_chain_element_red,
                R.drawable.habit_chain_element_orange};
        for (int i = 0; i < 3; i++) {
            // Day elements sit at indices 0, 2 and 4, and the dividers at 1 and 3.
            View element = chain.getChildAt(2 * i);
            assertEquals(expected[i][0], ((TextView) element.findViewById(R.id.habitChainElementDate)).getText().toString());
            assertEquals(expected[i][1], ((TextView) element.findViewById(R.id.habitChainElementMonth)).getText().toString());
            assertEquals(backgrounds[i], shadowOf(element.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void tappingTheWidgetOpensTheApp() {
        int widgetId = placeWidget();
        prefs.edit()
                .putString("habits", "[" + habit("h1", "Read", 1, 0, "") + "]")
                .putString("selectedHabit_" + widgetId, "h1")
                .commit();
        broadcastUpdate(widgetId);

        // The click fires the pending intent set on the container. The shadow application records
        // the started activity, and getNextStartedActivity reads it back.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_container).performClick();

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(FlutterActivity.class.getName(), started.getComponent().getClassName());
    }
}
