/*
 * Hands WorkManager a configuration built from every builder default, through the application
 * object that WorkManager asks for it.
 */
package net.jalvoto.app;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Initialises WorkManager on demand with the default configuration.
 */
public final class MainApplication extends Application implements Configuration.Provider {

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
