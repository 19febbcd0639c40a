/*
 * Robolectric tests of MainActivity's two method channels, "mobile" and "pip", driven through the
 * activity's Dart executor, which answers each call as text such as "success: null", "error:
 * mobile: …" or "not implemented". Before each test, start makes a fresh launcher launch, and
 * launch also records every call sent back toward Dart in heard. Most tests set host state through
 * the shadow package manager or app widget manager, then check the reply, the stored preferences,
 * WorkManager's state or the next started activity.
 */
package net.jalvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.provider.Settings;

import androidx.work.WorkManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String MOBILE = "net.jalvoto.app/mobile";
    private static final String PIP = "net.jalvoto.app/pip";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(context.getPackageManager());
    /**
     * Each entry is the method name, a space and the arguments, as they were sent toward Dart.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() {
        launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Replaces the controller, activity and executor; heard is not cleared, so a relaunch adds to
     * what earlier launches sent.
     */
    private void launch(final Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.setDartListener((channel, call) -> heard.add(call.method + " " + call.arguments));
    }
    /**
     * Takes alternating keys and values: ("path", "x.apk", "version_code", 3) gives {path=x.apk,
     * version_code=3}.
     */
    private static Map<String, Object> arguments(final Object... pairs) {
        final Map<String, Object> map = new HashMap<>();
        for (int index = 0; index < pairs.length; index += 2) map.put((String) pairs[index], pairs[index + 1]);
        return map;
    }

    private String mobile(final String method, final Object... pairs) {
        return dart.callFromDart(MOBILE, method, arguments(pairs));
    }

    @Test
    public void startsFromTheLauncherAndAnswersTheDartSide() {
        // refreshWidget needs no arguments and returns nothing.
        assertEquals("success: null", mobile("refreshWidget"));
        assertEquals("not implemented", mobile("nothing"));
        // An unknown method is not implemented on either channel, even with null arguments.
        assertEquals("not implemented", dart.callFromDart(PIP, "nothing", null));
    }

    @Test
    public void installPermissionOpensTheAppsInstallSettings() {
        assertEquals("success: null", mobile("installPermission"));
        final Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this package only, given in the data URI.
        assertEquals("package:net.jalvoto.app", settings.getDataString());
    }

    @Test
    public void canInstallAndPinWidgetAnswerWhatTheHostAllows() {
        packages.setCanRequestPackageInstalls(true);
        assertEquals("success: true", mobile("canInstall"));
        packages.setCanRequestPackageInstalls(false);
        assertEquals("success: false", mobile("canInstall"));
        // Pinning is refused until the host reports that it supports pinned widgets.
        assertEquals("success: false", mobile("pinWidget"));
        shadowOf(AppWidgetManager.getInstance(context)).setRequestPinAppWidgetSupported(true);
        assertEquals("success: true", mobile("pinWidget"));
    }

    @Test
    public void configureWidgetStoresTheServerAndRequestsARefresh() throws Exception {
        final WorkManager work = WorkManager.getInstance(context);
        // Cancelling first leaves a finished record, so the final check proves that
        // configureWidget enqueued new work.
        work.cancelUniqueWork("net.jalvoto.app.REFRESH_MOVIES").getResult().get();
        assertEquals("success: null", mobile("configureWidget", "origin", "https://localhost:1//"));
        final SharedPreferences stored = context.getSharedPreferences("movie_widget", 0);
        // Trailing slashes are stripped, and with no key passed app_key is stored as empty text; a
        // missing key would print "null".
        assertEquals("https://localhost:1 ", stored.getString("origin", null) + " " + stored.getString("app_key", null));
        assertFalse(work.getWorkInfosForUniqueWork("net.jalvoto.app.REFRESH_MOVIES").get().get(0).getState().isFinished());
    }

    @Test
    public void configureWidgetRefusesABadServer() {
        assertEquals("error: mobile: Missing server", mobile("configureWidget"));
        // Plain http, an empty host and user info in the address are each refused.
        for (final String origin : new String[] {"http://localhost:1", "https:///movies", "https://user@localhost:1"}) {
            assertEquals(origin, "error: mobile: Failed requirement.", mobile("configureWidget", "origin", origin));
        }
        // A debuggable build accepts a plain http server.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("success: null", mobile("configureWidget", "origin", "http://localhost:1"));
    }

    @Test
    public void aDeepLinkedMovieIsHandedOutOnce() {
        launch(new Intent(context, MainActivity.class).putExtra("movie_slug", "the-matrix"));
        // The launch slug is handed out by the first consumeMovie only; the second answers null.
        assertEquals("success: the-matrix", mobile("consumeMovie"));
        assertEquals("success: null", mobile("consumeMovie"));
        final Intent bad = new Intent(context, MainActivity.class).putExtra("movie_slug", "no spaces");
        // A slug with a space is stripped from the intent, and nothing is sent to Dart.
        controller.newIntent(bad);
        assertFalse(bad.hasExtra("movie_slug"));
        assertTrue(heard.isEmpty());
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("movie_slug", "dune_2"));
        // A valid new slug is only announced with movieAvailable and null arguments; Dart fetches
        // it with consumeMovie.
        assertEquals(List.of("movieAvailable null"), heard);
        assertEquals("success: dune_2", mobile("consumeMovie"));
    }

    /**
     * Creates an empty file under files/updates and, when packageName is given, registers archive
     * details for its canonical path: that package, version name "2.0", the given version code and
     * signer. With a null packageName nothing is registered, so the archive cannot be read. The
     * call then passes the expected version code and name as the release it should match.
     */
    private String install(final String name, final String packageName, final long version, final String signer,
            final int expected, final String versionName) throws Exception {
        final File apk = new File(new File(context.getFilesDir(), "updates"), name);
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        if (packageName != null) {
            final PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionName = "2.0";
            info.setLongVersionCode(version);
            info.signingInfo = signedBy(signer);
            packages.setPackageArchiveInfo(apk.getCanonicalPath(), info);
        }
        return mobile("installApk", "path", apk.getPath(), "version_code", expected, "version", versionName);
    }

    /**
     * Distinct signer strings make distinct signatures, which the update check compares.
     */
    private SigningInfo signedBy(final String signer) {
        final SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(signer)});
        return signing;
    }

    /**
     * Sets the installed app's version code and its signer to "0a0b", the baseline that every
     * update is compared with.
     */
    private void installed(final long version) {
        final PackageInfo installed = packages.getInternalMutablePackageInfo(context.getPackageName());
        installed.setLongVersionCode(version);
        installed.signingInfo = signedBy("0a0b");
    }

    @Test
    public void installApkHandsAVerifiedUpdateToTheInstaller() throws Exception {
        installed(1);
        // Version 2 over installed 1, same signer, with expected code and name matching the
        // archive.
        assertEquals("success: null", install("app.apk", "net.jalvoto.app", 2, "0a0b", 2, "2.0"));
        final Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is offered through a content URI with a read grant instead of a file path.
        assertEquals("content://net.jalvoto.app.updates/updates/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installApkRefusesWhatItCannotVerify() throws Exception {
        installed(2);
        final String mismatch = "error: mobile: APK package/version does not match this release. Ask the admin to upload the correct APK.";
        // No path is checked before anything else.
        assertEquals("error: mobile: Missing APK", mobile("installApk", "version_code", 3));
        // A path without version_code is refused before the file is looked at.
        assertEquals("error: mobile: Missing build", mobile("installApk", "path", "x.apk"));
        final File outside = new File(context.getFilesDir(), "app.apk");
        outside.createNewFile();
        // A file outside the updates folder is refused even though it exists.
        assertEquals("error: mobile: Invalid update file", mobile("installApk", "path", outside.getPath(), "version_code", 3));
        // Inside the updates folder, a name without the .apk ending is still refused.
        assertEquals("error: mobile: Invalid update file", install("app.zip", "net.jalvoto.app", 3, "0a0b", 3, "2.0"));
        assertEquals("error: mobile: The downloaded APK is invalid", install("bad.apk", null, 3, "0a0b", 3, "2.0"));
        assertEquals(mismatch, install("a.apk", "org.other", 3, "0a0b", 3, "2.0"));
        assertEquals(mismatch, install("b.apk", "net.jalvoto.app", 3, "0a0b", 4, "2.0"));
        assertEquals(mismatch, install("c.apk", "net.jalvoto.app", 3, "0a0b", 3, "3.0"));
        // Version 2 over installed 2 is refused with the same mismatch text: an update has to be
        // newer.
        assertEquals(mismatch, install("d.apk", "net.jalvoto.app", 2, "0a0b", 2, "2.0"));
        // Same package and version checks pass, but a different signer is refused.
        assertEquals("error: mobile: APK signing key differs from the installed app. No update was installed.",
                install("e.apk", "net.jalvoto.app", 3, "0c0d", 3, "2.0"));
        // None of the refused calls started the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pictureInPictureFollowsTheDartSideAndTheLifecycle() {
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // The ratio is clamped: 3.0 becomes 2.39 and, below, 0.1 becomes 0.42, while NaN falls
        // back to 16:9.
        assertEquals("success: null", dart.callFromDart(PIP, "configure", arguments("auto_enter", true, "aspect_ratio", 3.0)));
        assertTrue(activity.autoEnterPip);
        assertEquals(2.39, activity.pipAspectRatio, 0);
        dart.callFromDart(PIP, "configure", arguments("auto_enter", true, "aspect_ratio", 0.1));
        assertEquals(0.42, activity.pipAspectRatio, 0);
        dart.callFromDart(PIP, "configure", arguments("auto_enter", true, "aspect_ratio", Double.NaN));
        assertEquals(16.0 / 9.0, activity.pipAspectRatio, 0);
        // Leaving the app with auto-enter on sends "entering" to Dart before enter is called.
        controller.userLeaving();
        assertEquals("success: true", dart.callFromDart(PIP, "enter", null));
        activity.onPictureInPictureModeChanged(true, new Configuration());
        // Stopping turns auto-enter off and reports "stopped", after the mode change was reported
        // as "changed true".
        controller.pause().stop();
        assertFalse(activity.autoEnterPip);
        assertEquals(List.of("entering null", "changed true", "stopped null"), heard);
    }

    @Test
    public void withoutThePictureInPictureFeatureNothingIsEntered() {
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        dart.callFromDart(PIP, "configure", arguments("auto_enter", true, "aspect_ratio", null));
        controller.userLeaving();
        // Without the feature, enter answers false and a null ratio keeps 16:9; nothing reaches
        // Dart, not even on leaving.
        assertEquals("success: false", dart.callFromDart(PIP, "enter", null));
        assertEquals(16.0 / 9.0, activity.pipAspectRatio, 0);
        assertTrue(heard.isEmpty());
    }
}
