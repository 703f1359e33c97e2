/*
 * Keeps the application context in a static field, set in onCreate, so static helpers can reach
 * it; before onCreate runs, getContext returns null.
 */
package dalnotro.moviemaker.tovideo;

import android.app.Application;
import android.content.Context;

/**
 * Hands the application context to helpers that are called without one, such as
 * PreferenceManager.
 */
public class MovieMakerApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
