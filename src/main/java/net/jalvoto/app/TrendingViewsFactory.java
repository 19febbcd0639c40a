/*
 * Turns the JSON list kept under "items" in the "movie_widget" preferences into rows for a
 * collection widget. onDataSetChanged reloads that list into the items field, and getCount and
 * getViewAt read from this snapshot, so rows change only after the host calls onDataSetChanged
 * again. Each row's tap only fills in an extra, which the host merges with the click template set
 * on the list.
 */
package net.jalvoto.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.annotation.NonNull;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the trending widget: one per item of the stored "items" list, with its title, its
 * stored poster and a tap that carries its slug.
 */
public final class TrendingViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;

    /**
     * Starts empty, so the host sees zero rows until the first onDataSetChanged.
     */
    private JSONArray items = new JSONArray();

    public TrendingViewsFactory(@NonNull final Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        try {
            items = new JSONArray(context.getSharedPreferences("movie_widget", Context.MODE_PRIVATE)
                    .getString("items", "[]"));
        } catch (final Exception ignored) {
            // Stored text that is not a JSON array leaves the widget with no rows instead of
            // failing the host's reload.
            items = new JSONArray();
        }
    }

    @Override
    public void onDestroy() {}

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        final JSONObject item = items.optJSONObject(position);
        final RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.trending_row);
        row.setTextViewText(R.id.title, item.optString("title"));
        final String posterFile = item.optString("poster_file");
        // Items without poster_file keep the layout's own image; a file that is missing or fails
        // to decode gives a null bitmap and is skipped the same way.
        if (!posterFile.isEmpty()) {
            final Bitmap poster = BitmapFactory.decodeFile(
                    new File(new File(context.getFilesDir(), "widget-posters"), posterFile).getPath());
            if (poster != null) row.setImageViewBitmap(R.id.poster, poster);
        }
        // The extra merges into the list's pending intent template, so the activity receives the
        // tapped item's slug.
        row.setOnClickFillInIntent(R.id.row, new Intent().putExtra("movie_slug", item.optString("slug")));
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(final int position) {
        // Ids are just positions, and hasStableIds reports that they do not follow an item across
        // reloads.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
