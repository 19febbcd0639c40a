package net.jalvoto.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import unnamed.WidgetUpdates;
import unnamed.pa1;
import unnamed.un2;
import unnamed.vh;
import unnamed.vx;
import unnamed.xw1;

/**
 * Home-screen widget showing trending movies from the stored list.
 */
public final class TrendingWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(
            @NonNull final Context context,
            @NonNull final AppWidgetManager manager,
            @NonNull final int[] widgetIds) {
        // Draws from stored data first, so the widget is filled before the network refresh
        // finishes.
        WidgetUpdates.renderWidgets(context);
        WidgetUpdates.requestRefresh(context);
    }

    // Cancels the periodic and the one-off refresh work by their unique names.
    @Override
    public void onDisabled(@NonNull final Context context) {
        final un2 workManager = un2.a(context);
        final vx tracer = workManager.b.m;
        final String periodicLabel = "CancelWorkByName_".concat("trending-periodic");
        final xw1 executor = (xw1) workManager.d.n;
        // "trending-periodic" is one unique work name.
        pa1.z(tracer, periodicLabel, executor, new vh("trending-periodic", 2, workManager));
        final un2 refreshManager = un2.a(context);
        final vx refreshTracer = refreshManager.b.m;
        final String refreshLabel = "CancelWorkByName_".concat("net.jalvoto.app.REFRESH_MOVIES");
        final xw1 refreshExecutor = (xw1) refreshManager.d.n;
        // The refresh action string doubles as the one-off work's unique name.
        pa1.z(refreshTracer, refreshLabel, refreshExecutor,
                new vh("net.jalvoto.app.REFRESH_MOVIES", 2, refreshManager));
    }

    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        // super first, so standard widget broadcasts still reach onUpdate and onDisabled.
        super.onReceive(context, intent);
        if ("net.jalvoto.app.REFRESH_MOVIES".equals(intent.getAction())) {
            WidgetUpdates.requestRefresh(context);
        }
    }
}
