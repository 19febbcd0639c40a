/*
 * Drives MainActivity from a script. Each line of the file named by the calls property is a
 * lifecycle step, a widget check, or a call sent through the Dart executor's callFromDart, and the
 * reply is printed. Calls the activity sends toward Dart are printed through the listener. The
 * static helpers are shared with TrendingWidgetTest and WidgetRefreshTest: rows builds a loaded
 * row factory, tap runs a row's click through a real ListView, and refresh waits on the one-off
 * refresh work.
 */
package net.jalvoto.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** The start example (README): plays the Dart side from -Dcalls=FILE against MainActivity. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The optional slug property launches the app as if from a widget tap.
        if (System.getProperty("slug") != null) launch.putExtra("movie_slug", System.getProperty("slug"));
        final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
        final DartExecutor dart = app.get().getFlutterEngine().getDartExecutor();
        dart.setDartListener((channel, call) -> System.out.println("  to Dart: " + call.method + " " + call.arguments));
        for (final String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            // At most three parts, so the JSON arguments after the channel and method stay whole
            // even with spaces; for example, "net.jalvoto.app/pip configure {"auto_enter": true}"
            // gives the channel, "configure" and the JSON.
            final String[] words = line.trim().split("\\s+", 3);
            System.out.println("> " + line);
            if (words[0].equals("intent")) {
                // "intent SLUG" delivers a new intent to the running activity, as a second widget
                // tap would.
                app.newIntent(new Intent(context, MainActivity.class).putExtra("movie_slug", words[1]));
            } else if (words[0].equals("leave")) {
                app.userLeaving();
            } else if (words[0].equals("stop")) {
                // Pause comes before stop, the order the activity lifecycle takes.
                app.pause().stop();
            } else if (words[0].equals("widget")) {
                widget(context);
            } else {
                final Map<String, Object> arguments = new HashMap<>();
                // A call line without a third part sends an empty map.
                final JSONObject json = new JSONObject(words.length > 2 ? words[2] : "{}");
                for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    // Without this, JSONObject.get would hand over its NULL sentinel instead of a
                    // Java null.
                    arguments.put(key, json.isNull(key) ? null : json.get(key));
                }
                System.out.println("  " + dart.callFromDart(words[0], words[1], arguments));
            }
        }
    }

    private static void widget(final Context context) throws Exception {
        // A one-element array lets the lambda store the new widget id, since a lambda can only
        // capture effectively final locals.
        final int[] widget = new int[1];
        // Placing the widget is the request passed to refresh, so the printed state is that of the
        // refresh work that settles after placing it.
        System.out.println("  refresh " + refresh(context, () -> widget[0] = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(TrendingWidget.class, R.layout.trending_widget)));
        final View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget[0]);
        System.out.println("  offline line shown: " + (view.findViewById(R.id.offline).getVisibility() == View.VISIBLE));
        final RemoteViewsService.RemoteViewsFactory factory = rows(context);
        // The list is read again only to print each poster_file, which the rows do not show as
        // text; "none" marks items without one.
        final JSONArray items = new JSONArray(context.getSharedPreferences("movie_widget", 0).getString("items", "[]"));
        for (int index = 0; index < factory.getCount(); index++) {
            // Applying with a null parent inflates the row on its own, enough to read its title.
            final View row = factory.getViewAt(index).apply(context, null);
            System.out.println("  row: " + ((TextView) row.findViewById(R.id.title)).getText() + ", poster file "
                    + items.getJSONObject(index).optString("poster_file", "none") + ", tap slug "
                    + tap(context, view.findViewById(R.id.movie_list), factory.getViewAt(index)).getStringExtra("movie_slug"));
        }
    }

    static RemoteViewsService.RemoteViewsFactory rows(final Context context) {
        final Intent intent = new Intent(context, TrendingCollectionService.class);
        final RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(TrendingCollectionService.class, intent).create().get().onGetViewFactory(intent);
        // Loads the stored rows now, as a host would before asking for the count or any view.
        factory.onDataSetChanged();
        return factory;
    }

    /** Taps a row in the widget's list as a launcher does; answers the intent that it starts. */
    static Intent tap(final Context context, final ListView list, final RemoteViews row) {
        // Marks the row as a collection child, so its fill-in intent is used on click instead of
        // being ignored.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        final View view = row.apply(context, list);
        // The adapter hands back the already applied view, so the list holds exactly this one row.
        list.setAdapter(new ArrayAdapter<View>(context, 0, List.of(view)) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                return getItem(position);
            }
        });
        // Measuring and laying out makes the list create its child; before this getChildAt(0) is
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        // The click runs the list's template merged with the row's fill-in intent, as a launcher
        // does.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Read from the application shadow because every started activity is recorded there.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets earlier refresh work settle, requests a new one and answers its state once it settles. */
    static WorkInfo.State refresh(final Context context, final Runnable request) throws Exception {
        // Waits out earlier refresh work first, so it cannot be mistaken for the new request.
        settled(context);
        // Removing finished work records means the lookup by unique name then sees only the new
        // request.
        WorkManager.getInstance(context).pruneWork().getResult().get();
        request.run();
        return settled(context);
    }

    /**
     * Polls up to 600 times with a 50 ms sleep, about 30 seconds at least, idling the main looper
     * on each pass so its queued callbacks run. Work counts as settled when it has finished, or
     * when it is enqueued again after at least one attempt, which is how a retry waits. Null means
     * no work exists under the name.
     */
    private static WorkInfo.State settled(final Context context) throws Exception {
        for (int tries = 0; tries < 600; tries++) {
            ShadowLooper.idleMainLooper();
            final List<WorkInfo> infos = WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork("net.jalvoto.app.REFRESH_MOVIES").get();
            if (infos.isEmpty()) return null;
            final WorkInfo info = infos.get(0);
            if (info.getState().isFinished()
                    || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0) {
                return info.getState();
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("The refresh work did not finish");
    }
}
