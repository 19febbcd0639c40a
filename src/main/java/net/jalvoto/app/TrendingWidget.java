/*
 * Receives home-screen widget broadcasts and routes them to WidgetUpdates and WorkManager. An
 * update redraws the widgets and then requests a refresh. A REFRESH_MOVIES broadcast only requests
 * a refresh. Removing the last widget cancels both named pieces of work.
 */
package net.jalvoto.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;

public final class TrendingWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(
            @NonNull final Context context,
            @NonNull final AppWidgetManager manager,
            @NonNull final int[] widgetIds) {
        WidgetUpdates.renderWidgets(context);
        WidgetUpdates.requestRefresh(context);
    }

    // Cancels the periodic and the one-off refresh work by their unique names.
    @Override
    public void onDisabled(@NonNull final Context context) {
        WorkManager.getInstance(context).cancelUniqueWork("trending-periodic");
        WorkManager.getInstance(context).cancelUniqueWork("net.jalvoto.app.REFRESH_MOVIES");
    }

    @Override
    public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
        // super.onReceive runs first so the standard widget broadcasts still reach onUpdate and
        // onDisabled.
        super.onReceive(context, intent);
        if ("net.jalvoto.app.REFRESH_MOVIES".equals(intent.getAction())) {
            WidgetUpdates.requestRefresh(context);
        }
    }
}
