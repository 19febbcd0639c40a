/*
 * Two static entry points. requestRefresh queues TrendingWorker through WorkManager. renderWidgets
 * rebuilds the RemoteViews of each placed TrendingWidget from the "movie_widget" preferences. It
 * draws only the frame, the offline marker and the click wiring; the rows come from
 * TrendingCollectionService through the remote adapter, and the final notify makes hosts ask it
 * for rows again. coerceIn is a standalone clamp.
 */
package net.jalvoto.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the trending refresh work and draws every placed trending widget from stored data.
 */
public final class WidgetUpdates {

    private WidgetUpdates() {}

    /**
     * Replaces a pending one-off refresh and keeps the hourly refresh enqueued. The hourly one
     * starts an hour later, so it never runs beside the one-off refresh. The unique names are the
     * ones that TrendingWidget.onDisabled cancels.
     */
    public static void requestRefresh(@NonNull final Context context) {
        final WorkManager workManager = WorkManager.getInstance(context);
        // REPLACE cancels a one-off refresh that is still pending and enqueues a fresh one, so
        // repeated requests leave at most one queued.
        workManager.enqueueUniqueWork(
                "net.jalvoto.app.REFRESH_MOVIES",
                ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(TrendingWorker.class).build());
        // KEEP leaves existing periodic work and its schedule untouched, so calling this on each
        // request does not push the hourly run back.
        workManager.enqueueUniquePeriodicWork(
                "trending-periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(TrendingWorker.class, 1, TimeUnit.HOURS)
                        .setInitialDelay(1, TimeUnit.HOURS)
                        .build());
    }

    /**
     * Finds the placed widget ids itself; with none placed the loop does nothing and the notify
     * call gets an empty array.
     */
    public static void renderWidgets(@NonNull final Context context) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        final int[] widgetIds =
                manager.getAppWidgetIds(new ComponentName(context, TrendingWidget.class));
        final boolean offline = context.getSharedPreferences("movie_widget", Context.MODE_PRIVATE)
                .getBoolean("offline", false);
        // Rows fill in the movie_slug extra, so the template must stay mutable.
        final PendingIntent openMovie = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The broadcast goes back to TrendingWidget with the action that is also the one-off
        // work's unique name; it is immutable because nothing fills it in.
        final PendingIntent refresh = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, TrendingWidget.class)
                        .setAction("net.jalvoto.app.REFRESH_MOVIES"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (final int widgetId : widgetIds) {
            final Intent rows = new Intent(context, TrendingCollectionService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // The data makes each widget's adapter intent distinct.
            rows.setData(Uri.parse(rows.toUri(Intent.URI_INTENT_SCHEME)));
            final RemoteViews views =
                    new RemoteViews(context.getPackageName(), R.layout.trending_widget);
            views.setRemoteAdapter(R.id.movie_list, rows);
            views.setEmptyView(R.id.movie_list, R.id.empty);
            views.setPendingIntentTemplate(R.id.movie_list, openMovie);
            views.setOnClickPendingIntent(R.id.refresh, refresh);
            // The offline flag in storage decides alone whether the offline line is shown on every
            // widget.
            views.setViewVisibility(R.id.offline, offline ? View.VISIBLE : View.GONE);
            manager.updateAppWidget(widgetId, views);
        }
        // One call after the loop covers all ids, so each host reloads its rows after the frames
        // are set.
        manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.movie_list);
    }

    public static double coerceIn(final double value, final double min, final double max) {
        // Clamps to the range: with min 0.42 and max 2.39, 3.0 gives 2.39 and 0.1 gives 0.42. NaN
        // fails the comparison and Math.min returns NaN, so NaN comes back unchanged.
        return value < min ? min : Math.min(value, max);
    }
}
