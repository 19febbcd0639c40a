/*
 * Hosts the Flutter UI and serves two method channels: one for picture-in-picture control, and one
 * for install permission, home-screen widget setup and pinning, APK self-updates and handing a
 * movie slug from a launching Intent to Dart. Slugs arrive through onCreate and onNewIntent, are
 * checked by readMovieSlug and held in pendingMovieSlug until Dart calls consumeMovie. PiP state
 * lives in autoEnterPip and pipAspectRatio. The configure call and onStop change it and push it to
 * the system through updatePipParams, while lifecycle callbacks report PiP events back to Dart.
 * installApk runs verifyApkUpdate before any installer is started.
 */
package net.jalvoto.app;

import android.app.PictureInPictureParams;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.io.FilesKt;

public final class MainActivity extends FlutterActivity {

    /**
     * Slugs must be 1 to 200 characters long and use only ASCII letters, digits, dot, underscore,
     * tilde and hyphen. Because matches() requires the whole string to fit, an empty string, a
     * longer one, or one with a slash or space is rejected outright.
     */
    private static final Pattern MOVIE_SLUG =
            Pattern.compile("[A-Za-z0-9._~-]{1,200}");

    /**
     * Created in configureFlutterEngine and null until then, which is why
     * onPictureInPictureModeChanged, onStop and onUserLeaveHint check it before sending PiP
     * events.
     */
    public MethodChannel pipListener;

    /**
     * Carries Dart calls into handleMethodCall and the movieAvailable notice out; it is null until
     * configureFlutterEngine runs.
     */
    public MethodChannel movieListener;

    /**
     * Slug from the last valid launching Intent. It is kept until Dart's consumeMovie call reads
     * and clears it, so each slug is handed over at most once.
     */
    public String pendingMovieSlug;

    /**
     * Whether the system may enter PiP on its own when the user leaves; the configure call sets it
     * and onStop clears it.
     */
    public boolean autoEnterPip;

    /**
     * Width over height of the PiP window; setPipAspectRatio keeps it finite and passes it through
     * WidgetUpdates.coerceIn with bounds 0.42 and 2.39.
     */
    public double pipAspectRatio = 16.0 / 9.0;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks up a slug from the Intent that started the activity. Unlike onNewIntent, no
        // movieAvailable notice is sent here, so Dart must ask with consumeMovie.
        readMovieSlug(getIntent());
    }

    @Override
    public void configureFlutterEngine(@NonNull final FlutterEngine flutterEngine) {
        // Both channels share the engine's messenger, and the channel names must match the ones
        // opened on the Dart side.
        final BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        movieListener = new MethodChannel(messenger, "net.jalvoto.app/mobile");
        movieListener.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        pipListener = new MethodChannel(messenger, "net.jalvoto.app/pip");
        pipListener.setMethodCallHandler((call, result) -> {
            // auto_enter counts only as a real Boolean true; a missing or other value gives false.
            // The ratio is then normalised, and both go to the system in one updatePipParams call
            // before the reply.
            if ("configure".equals(call.method)) {
                autoEnterPip = Boolean.TRUE.equals(call.argument("auto_enter"));
                setPipAspectRatio(call.argument("aspect_ratio"));
                updatePipParams();
                result.success(null);
            } else if ("enter".equals(call.method)) {
                // Replies with whether PiP was actually entered. The reply is false when PiP is
                // unsupported, when the activity is finishing, or when the system refuses.
                result.success(enterPipMode());
            } else {
                result.notImplemented();
            }
        });
    }

    /**
     * Dispatches on the method name in call.method. A null name falls through to notImplemented. Any
     * exception in a branch is reported as a "mobile" error, never as success.
     */
    public static void handleMethodCall(
            final MainActivity activity,
            final MethodCall call,
            final MethodChannel.Result result) {
        try {
            switch (call.method == null ? "" : call.method) {
                case "installPermission":
                    // Below Android O there is no per-app unknown-sources setting, so the call
                    // succeeds without opening anything.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    }
                    result.success(null);
                    break;
                case "canInstall":
                    // Before O, installs from unknown sources are not gated per app, so true is
                    // returned without asking the package manager.
                    result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            || activity.getPackageManager().canRequestPackageInstalls());
                    break;
                case "pinWidget":
                    final AppWidgetManager manager = AppWidgetManager.getInstance(activity);
                    // Short-circuit order matters because the pin APIs exist only from O on; older
                    // devices get false without calling them. A true result means the pin request
                    // was issued, not that the user accepted it.
                    result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && manager.isRequestPinAppWidgetSupported()
                            && manager.requestPinAppWidget(
                                    new ComponentName(
                                            activity,
                                            TrendingWidget.class),
                                    null,
                                    null));
                    break;
                case "configureWidget":
                    {
                        final String server = call.argument("origin");
                        if (server == null) {
                            throw new IllegalStateException("Missing server");
                        }
                        final Uri uri = Uri.parse(server);
                        // Plain http is accepted only in a debuggable build. Otherwise https is
                        // required, together with a non-empty host and no user info, or the call
                        // fails with an error.
                        final boolean debug = (
                                activity.getApplicationInfo().flags
                                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                        boolean remote =
                                "https".equals(uri.getScheme()) || (
                                        debug && "http".equals(uri.getScheme()));
                        if (!remote || uri.getHost() == null || uri.getHost().isEmpty()
                                || uri.getUserInfo() != null) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // Stored without trailing slashes so paths can be appended directly.
                        int end = server.length();
                        // A server ending in two slashes loses both. Only the stored copy is
                        // trimmed; the checks above ran on the untrimmed string.
                        while (end > 0 && server.charAt(end - 1) == '/') {
                            end--;
                        }
                        // A missing app_key is stored as an empty string, so once an origin is
                        // saved the worker finds a string under both keys.
                        final String appKey = call.argument("app_key");
                        activity.getSharedPreferences(
                                        "movie_widget",
                                        Context.MODE_PRIVATE)
                                .edit()
                                .putString("origin", server.substring(0, end))
                                .putString(
                                        "app_key",
                                        appKey == null ? "" : appKey)
                                .apply();
                        // apply updates the in-memory preferences at once, so a refresh started
                        // here reads the new origin even before the disk write finishes.
                        WidgetUpdates.requestRefresh(activity);
                        result.success(null);
                        break;
                    }
                case "refreshWidget":
                    WidgetUpdates.requestRefresh(activity);
                    result.success(null);
                    break;
                case "consumeMovie":
                    // The slug is returned and then cleared, so a second consumeMovie call returns
                    // null until a new Intent brings another.
                    result.success(activity.pendingMovieSlug);
                    activity.pendingMovieSlug = null;
                    break;
                case "installApk":
                    {
                        final String path = call.argument("path");
                        if (path == null) {
                            throw new IllegalStateException("Missing APK");
                        }
                        // version_code is read as any Number through longValue, so it works
                        // whether the value arrives as an Integer or a Long.
                        final Number version = call.argument("version_code");
                        if (version == null) {
                            throw new IllegalStateException("Missing build");
                        }
                        final String versionName = call.argument("version");
                        // verifyApkUpdate throws on any mismatch, which skips the installer launch
                        // and lands in the catch. Only a file that passed its checks is offered
                        // for install.
                        activity.verifyApkUpdate(
                                version.longValue(),
                                path,
                                versionName == null ? "" : versionName);
                        // The file is shared through the authority packageName plus ".updates",
                        // and the read grant lets the system installer open the content URI.
                        final Uri apk = FileProvider.getUriForFile(
                                activity,
                                activity.getPackageName() + ".updates",
                                new File(path));
                        activity.startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(apk, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                        result.success(null);
                        break;
                    }
                default:
                    result.notImplemented();
            }
        } catch (final Exception error) {
            // The exception's own message is passed to Dart unchanged; an exception without a
            // message gets a generic text instead.
            result.error(
                    "mobile",
                    error.getMessage() == null
                            ? "Android could not complete the operation"
                            : error.getMessage(),
                    null);
        }
    }

    /**
     * Pushes the current PiP params to the system when PiP is supported. Any exception, such as a
     * ratio the system rejects, is swallowed so a lifecycle callback never fails here.
     */
    public final void updatePipParams() {
        if (isPipSupported()) {
            try {
                setPictureInPictureParams(buildPipParams());
            } catch (final Exception ignored) {}
        }
    }

    /**
     * Reads the movie_slug extra. A value that fails MOVIE_SLUG is dropped and leaves any earlier
     * pending slug in place. The extra is removed either way, so reading the same Intent again
     * yields nothing.
     */
    public final void readMovieSlug(final Intent source) {
        if (source == null) return;
        final String slug = source.getStringExtra("movie_slug");
        if (slug != null) {
            if (MOVIE_SLUG.matcher(slug).matches()) {
                pendingMovieSlug = slug;
            }
            source.removeExtra("movie_slug");
        }
    }

    public final boolean enterPipMode() {
        // Entering PiP while the activity is finishing or destroyed is refused up front and
        // reported as false.
        if (!isPipSupported() || isFinishing() || isDestroyed()) {
            return false;
        }
        try {
            // The returned boolean becomes the reply to Dart's enter call and also the failure
            // signal checked in onUserLeaveHint.
            return enterPictureInPictureMode(buildPipParams());
        } catch (final Exception ignored) {
            return false;
        }
    }

    @NonNull
    public final PictureInPictureParams buildPipParams() {
        // The ratio becomes a fraction over 10 000. For example, 16/9 ≈ 1.77778 gives 17777/10000,
        // because the cast truncates and loses less than one ten-thousandth.
        final PictureInPictureParams.Builder builder =
                new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational((int) (pipAspectRatio * 10_000), 10_000));
        // Auto-enter exists only from Android S; before that, PiP is entered by onUserLeaveHint
        // calling enterPipMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnterPip);
        }
        return builder.build();
    }

    @Override
    public final void onNewIntent(@NonNull final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer Intent.
        setIntent(intent);
        readMovieSlug(intent);
        // Dart is told only that a slug is waiting and still fetches it through consumeMovie, the
        // same path used for the Intent that started the activity.
        if (pendingMovieSlug != null && movieListener != null) {
            movieListener.invokeMethod("movieAvailable", null, null);
        }
    }

    @Override
    public final void onPictureInPictureModeChanged(
            final boolean isInPiP, @NonNull final Configuration configuration) {
        super.onPictureInPictureModeChanged(isInPiP, configuration);
        if (pipListener != null) {
            // Forwards the new PiP state to Dart as the boolean argument of the changed call.
            pipListener.invokeMethod(
                    "changed", isInPiP, null);
        }
    }

    @Override
    public final void onStop() {
        // Auto-enter is switched off once the activity stops and pushed to the system right away.
        // Dart must send configure again to turn it back on.
        autoEnterPip = false;
        updatePipParams();
        if (pipListener != null) {
            pipListener.invokeMethod("stopped", null, null);
        }
        super.onStop();
    }

    @Override
    public final void onUserLeaveHint() {
        // On S and later the system enters PiP itself from the auto-enter param, so only the
        // entering notice is sent. Below S the activity enters PiP manually, and a refusal is
        // reported to Dart as failed.
        if (autoEnterPip && isPipSupported() && !isInPictureInPictureMode()) {
            if (pipListener != null) {
                pipListener.invokeMethod("entering", null, null);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !enterPipMode()) {
                if (pipListener != null) {
                    pipListener.invokeMethod("failed", null, null);
                }
            }
        }
        super.onUserLeaveHint();
    }

    public final boolean isPipSupported() {
        // PiP needs Android O and the device feature; updatePipParams, enterPipMode and
        // onUserLeaveHint check this before touching PiP APIs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public final void setPipAspectRatio(@Nullable final Number ratio) {
        // A null ratio means 16/9, and NaN or infinity also falls back to 16/9. Finite values are
        // passed to WidgetUpdates.coerceIn with the bounds 0.42 and 2.39.
        double value = 16.0 / 9.0;
        if (ratio != null) value = ratio.doubleValue();
        pipAspectRatio = Double.isFinite(value)
                ? WidgetUpdates.coerceIn(value, 0.42, 2.39)
                : 16.0 / 9.0;
    }

    // Accepts only an APK in the private updates folder that carries this app's package,
    // the expected newer version and the installed app's signing keys.
    public final void verifyApkUpdate(
            final long expectedVersion,
            @NonNull final String apkPath,
            @NonNull final String expectedVersionName)
            throws PackageManager.NameNotFoundException, IOException {
        // Canonical paths resolve dot segments and symbolic links, so a path that climbs out of
        // the updates folder cannot pass the parent check below.
        final File apk = new File(apkPath).getCanonicalFile();
        final File updatesDir =
                new File(getFilesDir(), "updates").getCanonicalFile();
        // The file must sit directly in the updates folder, not in a subfolder, be a regular file
        // and have the apk extension. Anything else fails with Invalid update file.
        if (updatesDir.equals(apk.getParentFile())
                && apk.isFile()
                && "apk".equals(FilesKt.getExtension(apk))) {
            // From P on, signers are read through SigningInfo; older versions use the plain
            // signatures field.
            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES
                    : PackageManager.GET_SIGNATURES;
            final PackageInfo update = getPackageManager().getPackageArchiveInfo(
                    apk.getPath(), flags);
            if (update == null) {
                throw new IllegalStateException("The downloaded APK is invalid");
            }
            final PackageInfo current = getPackageManager().getPackageInfo(getPackageName(), flags);
            // From P on, the long version code is used; older versions expose only the int
            // versionCode.
            final long updateBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? update.getLongVersionCode()
                    : update.versionCode;
            final long currentBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? current.getLongVersionCode()
                    : current.versionCode;
            // Every condition must hold: the same package, a build and version name equal to what
            // Dart sent, and a build strictly newer than the installed one. Reinstalling the same
            // build is therefore rejected.
            if (!getPackageName().equals(update.packageName)
                    || updateBuild != expectedVersion
                    || !expectedVersionName.equals(update.versionName)
                    || expectedVersion <= currentBuild) {
                throw new SecurityException(
                        "APK package/version does not match this release. Ask the admin to upload the correct APK.");
            }
            final SigningInfo updateSigning = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? update.signingInfo
                    : null;
            final Signature[] updateSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? updateSigning == null
                            ? null
                            : updateSigning.getApkContentsSigners()
                    : update.signatures;
            final SigningInfo installedSigning = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? current.signingInfo
                    : null;
            final Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? installedSigning == null
                            ? null
                            : installedSigning.getApkContentsSigners()
                    : current.signatures;
            // Missing or empty signer lists on either side are treated as a mismatch, never as a
            // match.
            if (updateSignatures == null
                    || updateSignatures.length == 0
                    || installedSignatures == null
                    || installedSignatures.length == 0) {
                throw new SecurityException(
                        "APK signing key differs from the installed app. No update was installed.");
            }
            // Signers are compared as sets of their character form, so order and duplicates do not
            // matter. An extra or missing certificate on either side rejects the update.
            final Set<String> expectedSigners = new HashSet<>();
            for (final Signature signature : updateSignatures) {
                expectedSigners.add(signature.toCharsString());
            }
            final Set<String> installedSigners = new HashSet<>();
            for (final Signature signature : installedSignatures) {
                installedSigners.add(signature.toCharsString());
            }
            if (!expectedSigners.equals(installedSigners)) {
                throw new SecurityException(
                        "APK signing key differs from the installed app. No update was installed.");
            }
        } else {
            throw new SecurityException("Invalid update file");
        }
    }
}
