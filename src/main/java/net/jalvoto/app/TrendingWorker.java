/*
 * Background job that refreshes the widget's movie list. doWork reads the origin and key saved in
 * the movie_widget preferences and downloads the highlights JSON through downloadBytes. It keeps
 * at most 12 items with valid slugs and caches a downscaled PNG of each https poster under a hash
 * name. Then it saves the list, deletes posters no list refers to and redraws the widgets. If the
 * list download, parsing or saving fails, the data is marked offline and redrawn, and the run is
 * retried twice before failing.
 */
package net.jalvoto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrendingWorker extends Worker {

    /**
     * Same slug rule as in MainActivity; items whose slug fails it are dropped before the cap is
     * counted.
     */
    private static final Pattern MOVIE_SLUG =
            Pattern.compile("[A-Za-z0-9._~-]{1,200}");

    public TrendingWorker(
            @NonNull final Context context,
            @NonNull final WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final SharedPreferences preferences =
                context.getSharedPreferences("movie_widget", Context.MODE_PRIVATE);
        final String origin = preferences.getString("origin", null);
        // No origin means the widget was never configured, so the run ends as a success instead of
        // retrying.
        if (origin == null) {
            return Result.success();
        }
        final String key = preferences.getString("app_key", "");
        try {
            // The response is capped at 128 KiB (131 072 bytes) and must be a JSON object with an
            // items array. Anything else throws into the offline branch.
            final JSONArray source = new JSONObject(new String(downloadBytes(
                    128 * 1024,
                    origin + "/api/v1/public/movie-highlights",
                    key == null ? "" : key), StandardCharsets.UTF_8)).getJSONArray("items");
            final JSONArray items = new JSONArray();
            // Invalid slugs are skipped without counting, and the cap is checked before adding. So
            // 20 items with 3 bad slugs keep the first 12 of the 17 valid ones.
            for (int index = 0; index < source.length(); index++) {
                final JSONObject item = source.getJSONObject(index);
                if (!MOVIE_SLUG.matcher(item.optString("slug")).matches()) continue;
                if (items.length() >= 12) break;
                items.put(item);
            }
            final File postersDir = new File(context.getFilesDir(), "widget-posters");
            postersDir.mkdirs();
            for (int index = 0; index < items.length(); index++) {
                final JSONObject item = items.getJSONObject(index);
                final String poster = item.optString("poster");
                // Only https posters are fetched; any other item is left without poster_file.
                if (!poster.startsWith("https://")) continue;
                // The cache name is the SHA-256 of slug plus poster address as 64 hex digits,
                // zero-padded by %064x. The same movie and image give the same file across runs,
                // while a changed address gives a new one.
                final byte[] digest = MessageDigest.getInstance(
                        "SHA-256").digest((item.optString("slug") + poster).getBytes(StandardCharsets.UTF_8));
                final String fileName = String.format("%064x", new BigInteger(1, digest)) + ".png";
                final File file = new File(postersDir, fileName);
                // An existing file is reused without downloading. If the download or decode fails,
                // the item simply gets no poster_file.
                if (!file.exists()) {
                    try {
                        final byte[] bytes =
                                downloadBytes(2 * 1024 * 1024, poster, null);
                        // The first decode reads only the dimensions; a zero or negative size
                        // means the bytes are not a readable image and the poster is skipped.
                        final BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                            bounds.inSampleSize = 1;
                            // The sample size doubles until the image fits within 120 by 180. A
                            // 500 by 750 poster goes 1, 2, 4, 8 and decodes at about 62 by 93.
                            while (bounds.outWidth / bounds.inSampleSize > 120
                                    || bounds.outHeight / bounds.inSampleSize > 180) {
                                bounds.inSampleSize *= 2;
                            }
                            bounds.inJustDecodeBounds = false;
                            final Bitmap bitmap =
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                            if (bitmap != null) {
                                // Writing under a .tmp name and then renaming means the final name
                                // appears only for a fully written PNG. This matters because an
                                // existing file is later reused unchecked.
                                final File temporary = new File(
                                        postersDir, fileName + ".tmp");
                                try (FileOutputStream output = new FileOutputStream(temporary)) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                                }
                                bitmap.recycle();
                                // poster_file is set only after the rename succeeds.
                                if (temporary.renameTo(file)) {
                                    item.put("poster_file", fileName);
                                }
                            }
                        }
                    } catch (final Exception ignored) {}
                } else {
                    item.put("poster_file", fileName);
                }
            }
            // A missing or unreadable saved list counts as empty, which only changes which posters
            // survive the cleanup.
            JSONArray previous;
            try {
                previous = new JSONArray(
                        preferences.getString("items", "[]"));
            } catch (final Exception ignored) {
                previous = new JSONArray();
            }
            // Posters referenced by the previous or the new list are kept; all others are removed.
            final Set<String> active = new LinkedHashSet<>();
            for (final JSONArray list : List.of(previous, items)) {
                for (int index = 0; index < list.length(); index++) {
                    final JSONObject item = list.optJSONObject(index);
                    final String value =
                            item == null ? null : item.optString("poster_file");
                    // optString gives an empty string for items without poster_file, and no cached
                    // file has that name.
                    active.add(value == null ? "" : value);
                }
            }
            // commit writes synchronously, so the new list is stored before the posters it no
            // longer names are deleted.
            preferences.edit()
                    .putString("items", items.toString())
                    .putLong("updated", System.currentTimeMillis())
                    .putBoolean("offline", false)
                    .commit();
            // Every file named by neither list is deleted, including any leftover .tmp files.
            final File[] staleFiles = postersDir.listFiles();
            if (staleFiles != null) {
                for (final File staleFile : staleFiles) {
                    if (!active.contains(staleFile.getName())) staleFile.delete();
                }
            }
            WidgetUpdates.renderWidgets(context);
            return Result.success();
        } catch (final Exception ignored) {
            // The stored list stays as it was; only the offline flag changes before the redraw.
            preferences.edit().putBoolean("offline", true).apply();
            WidgetUpdates.renderWidgets(context);
            // Attempts with run count 0 and 1 return retry; later attempts return failure.
            return getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
        }
    }

    @NonNull
    public static byte[] downloadBytes(
            final int maxBytes,
            @NonNull final String href,
            @Nullable final String key)
            throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(href).openConnection();
        try {
            // Redirects are not followed, so any 3xx answer fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            // The key and JSON Accept headers are sent only when a key is given; poster downloads
            // pass null and send neither.
            if (key != null) {
                connection.setRequestProperty("X-App-Key", key);
                connection.setRequestProperty("Accept", "application/json");
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // A declared length above the cap fails early. An unknown length (-1) passes here, and
            // the cap is then enforced while reading.
            if (connection.getContentLengthLong() > maxBytes) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            try (
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    // The check runs before each write, so the buffer never grows past maxBytes.
                    // With the 2 MiB poster cap, a stream one byte longer fails on its last chunk.
                    if (output.size() + read > maxBytes) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            // disconnect runs on every path, including each throw above.
            connection.disconnect();
        }
    }
}
