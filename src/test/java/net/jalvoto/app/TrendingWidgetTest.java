/*
 * Robolectric tests of how the trending widget is drawn and removed. The first test stores a
 * poster PNG and a two-item list, places a widget, and then checks the placed view, the rows from
 * AppRun.rows and the activity that AppRun.tap starts. The second places a widget, calls
 * onDisabled and checks both unique works.
 */
package net.jalvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TrendingWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Test
    public void aPlacedWidgetShowsTheStoredRows() throws Exception {
        final File posters = new File(context.getFilesDir(), "widget-posters");
        posters.mkdirs();
        try (FileOutputStream output = new FileOutputStream(new File(posters, "dune.png"))) {
            // A real 4x6 PNG, so BitmapFactory can decode it for the first row.
            Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // commit writes synchronously, so the data is stored before the widget is placed and
        // drawn; only the first item names a poster file.
        context.getSharedPreferences("movie_widget", 0).edit()
                .putString("items", "[{\"slug\":\"dune\",\"title\":\"Dune\",\"poster_file\":\"dune.png\"},"
                        + "{\"slug\":\"heat\",\"title\":\"Heat\"}]")
                .putBoolean("offline", true)
                .commit();
        final View widget = widgets.getViewFor(widgets.createWidget(TrendingWidget.class, R.layout.trending_widget));
        // The stored offline flag is true, so the placed widget shows the offline line.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.offline).getVisibility());
        final RemoteViewsService.RemoteViewsFactory factory = AppRun.rows(context);
        assertEquals(2, factory.getCount());
        final View dune = factory.getViewAt(0).apply(context, null);
        assertEquals("Dune", ((TextView) dune.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) dune.findViewById(R.id.poster)).getDrawable());
        // The second item has no poster_file, so its image view keeps no drawable.
        assertNull(((ImageView) factory.getViewAt(1).apply(context, null).findViewById(R.id.poster)).getDrawable());
        final Intent opened = AppRun.tap(context, widget.findViewById(R.id.movie_list), factory.getViewAt(0));
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Tapping the first row opens MainActivity with that item's slug.
        assertEquals("dune", opened.getStringExtra("movie_slug"));
    }

    @Test
    public void removingTheLastWidgetCancelsBothWorks() throws Exception {
        widgets.createWidget(TrendingWidget.class, R.layout.trending_widget);
        new TrendingWidget().onDisabled(context);
        final WorkManager workManager = WorkManager.getInstance(context);
        // get(0) needs a record under each name, so both works must exist by then and must have
        // been cancelled by onDisabled.
        for (final String name : new String[] {"trending-periodic", "net.jalvoto.app.REFRESH_MOVIES"}) {
            assertEquals(name, WorkInfo.State.CANCELLED, workManager.getWorkInfosForUniqueWork(name).get().get(0).getState());
        }
    }
}
