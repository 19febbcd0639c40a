/*
 * Runs TrendingWorker against a local HighlightsServer that serves items.json and images from a
 * temporary folder over HTTPS, built with the app key "key". The JVM trust store properties point
 * at the server's store, so the worker's connections accept its certificate. One test goes through
 * WorkManager with a placed widget and checks what gets stored. The others call doWork directly
 * with a chosen run attempt to see success, retry and failure.
 */
package net.jalvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.jalvoto.server.HighlightsServer;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Alone in its JVM: WorkManager binds to the first app. HTTPS fails in the sandbox beside Conscrypt. */
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {
    private static Path folder;
    private static HighlightsServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = context.getSharedPreferences("movie_widget", 0);

    @BeforeClass
    public static void startServer() throws Exception {
        folder = Files.createTempDirectory("highlights");
        server = new HighlightsServer(folder, "key", 0);
        // Set before any HTTPS connection, since the default trust store is read on first use.
        System.setProperty("javax.net.ssl.trustStore", server.trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", HighlightsServer.PASSWORD);
    }

    private void serve(final String items) throws Exception {
        // Overwrites items.json in the served folder; the next fetch sees the new text.
        Files.writeString(folder.resolve("items.json"), items);
    }

    /**
     * Builds the worker with the given run attempt count and an executor that runs tasks on the
     * calling thread, then calls doWork synchronously.
     */
    private ListenableWorker.Result work(final int runAttempt) {
        return new TrendingWorker(context, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), runAttempt, 0, Runnable::run, null, null, null, null)).doWork();
    }

    @Test
    public void aRefreshStoresTheFirstTwelveMoviesAndTheirPosters() throws Exception {
        ImageIO.write(new BufferedImage(300, 450, BufferedImage.TYPE_INT_RGB), "png", folder.resolve("p.png").toFile());
        // Fifteen items: m0 with a relative poster, an invalid slug, m1 with a plain http poster,
        // then m2 to m13. Without the invalid one, the first twelve are m0 to m11, so the last
        // stored slug is m11.
        final StringBuilder items = new StringBuilder("[{\"slug\":\"m0\",\"title\":\"M0\",\"poster\":\"/p.png\"},"
                + "{\"slug\":\"not valid\"},{\"slug\":\"m1\",\"poster\":\"http://localhost:1/p.png\"}");
        for (int index = 2; index < 14; index++) items.append(",{\"slug\":\"m").append(index).append("\"}");
        serve(items.append("]").toString());
        preferences.edit().putString("origin", server.origin).putString("app_key", "key").putBoolean("offline", true).commit();
        final File posters = new File(context.getFilesDir(), "widget-posters");
        posters.mkdirs();
        // A stale poster file; after the refresh only the new poster is left in the folder.
        new File(posters, "old.png").createNewFile();
        final int[] widget = new int[1];
        assertEquals(WorkInfo.State.SUCCEEDED, AppRun.refresh(context, () -> widget[0] =
                shadowOf(AppWidgetManager.getInstance(context)).createWidget(TrendingWidget.class, R.layout.trending_widget)));
        JSONArray stored = new JSONArray(preferences.getString("items", null));
        assertEquals(12, stored.length());
        assertEquals("m11", stored.getJSONObject(11).getString("slug"));
        final String poster = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(("m0" + server.origin + "/p.png").getBytes(StandardCharsets.UTF_8)))) + ".png";
        assertEquals(poster, stored.getJSONObject(0).getString("poster_file"));
        // m1's http poster is not fetched, so m1 has no poster_file.
        assertFalse(stored.getJSONObject(1).has("poster_file"));
        assertEquals(List.of(poster), List.of(posters.list()));
        final BufferedImage image = ImageIO.read(new File(posters, poster));
        // Bytes 1 to 3 of a PNG file read "PNG"; the 300x450 source is stored scaled down to
        // 75x112.
        assertEquals("PNG 75x112", new String(Files.readAllBytes(new File(posters, poster).toPath()), 1, 3)
                + " " + image.getWidth() + "x" + image.getHeight());
        // A successful fetch clears the offline flag and redraws the placed widget without the
        // offline line.
        assertFalse(preferences.getBoolean("offline", true));
        assertEquals(View.GONE, shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget[0])
                .findViewById(R.id.offline).getVisibility());
        // The stored poster is reused: the server has it no more.
        Files.delete(folder.resolve("p.png"));
        // The second refresh is started by the broadcast instead of by placing a widget.
        assertEquals(WorkInfo.State.SUCCEEDED, AppRun.refresh(context, () -> context.sendBroadcast(
                new Intent("net.jalvoto.app.REFRESH_MOVIES").setPackage(context.getPackageName()))));
        stored = new JSONArray(preferences.getString("items", null));
        assertEquals(poster, stored.getJSONObject(0).getString("poster_file"));
    }

    @Test
    public void withoutAnOriginNothingIsFetched() {
        // Without an origin the worker succeeds and leaves the offline flag unset.
        assertEquals(ListenableWorker.Result.success(), work(0));
        assertFalse(preferences.contains("offline"));
    }

    @Test
    public void aFailedFetchKeepsTheLastListAndRetriesTwice() throws Exception {
        preferences.edit().putString("origin", server.origin).putString("app_key", "wrong").putString("items", "[{\"slug\":\"kept\"}]").commit();
        serve("[]");
        // A wrong key gives a retry and marks the widget offline.
        assertEquals(ListenableWorker.Result.retry(), work(0));
        assertTrue(preferences.getBoolean("offline", false));
        preferences.edit().putString("app_key", "key").commit();
        serve("[{\"slug\":");
        // A truncated JSON reply on run attempt 1 still gives a retry.
        assertEquals(ListenableWorker.Result.retry(), work(1));
        serve("[{\"title\":\"" + "x".repeat(128 * 1024) + "\"}]");
        // On run attempt 2 the result is failure instead of retry; the reply here is one item with
        // a 128 KiB title and no slug.
        assertEquals(ListenableWorker.Result.failure(), work(2));
        // None of the failed fetches replaced the stored list.
        assertEquals("[{\"slug\":\"kept\"}]", preferences.getString("items", null));
    }
}
