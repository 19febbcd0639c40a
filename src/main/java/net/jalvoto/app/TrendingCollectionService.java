/*
 * Supplies the widget's collection view with a TrendingViewsFactory built on the application
 * context, a new one for each request.
 */
package net.jalvoto.app;

import android.content.Intent;
import android.widget.RemoteViewsService;

import androidx.annotation.NonNull;

import java.util.Objects;

public final class TrendingCollectionService extends RemoteViewsService {

    @Override
    @NonNull
    public RemoteViewsFactory onGetViewFactory(@NonNull final Intent intent) {
        return new TrendingViewsFactory(Objects.requireNonNull(getApplicationContext()));
    }
}
