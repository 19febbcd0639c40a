package net.jalvoto.app;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.robolectric.shadows.ShadowLooper;

public class AppRun {

    /** Runs what requests a refresh, then waits until that work has finished or waits to retry. */
    static WorkInfo.State refresh(final Context context, final Runnable request) throws Exception {
        // Finished work is pruned first, so only the new request's work is found.
        WorkManager.getInstance(context).pruneWork().getResult().get();
        request.run();
        for (int tries = 0; tries < 600; tries++) {
            ShadowLooper.idleMainLooper();
            for (final WorkInfo info : WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork("net.jalvoto.app.REFRESH_MOVIES").get()) {
                if (info.getState().isFinished()
                        || info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0) {
                    return info.getState();
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("The refresh work did not finish");
    }
}
