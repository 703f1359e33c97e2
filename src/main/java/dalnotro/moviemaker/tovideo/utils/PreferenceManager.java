/*
 * Static getters and setters over the default SharedPreferences. Each call looks the preferences
 * up again through MovieMakerApplication.getContext, so none may run before the application's
 * onCreate. Defaults apply until a value is stored: square output 1080 x 1080, and portrait or
 * landscape 1080 by 1920.
 */
package dalnotro.moviemaker.tovideo.utils;

import android.content.SharedPreferences;

import dalnotro.moviemaker.tovideo.MovieMakerApplication;

/**
 * The app's settings, kept in its default SharedPreferences so that every screen reads and
 * writes the same values. The sides are the output canvas sizes in pixels.
 */
public class PreferenceManager {
    static final String SCREEN_INDEX = "screen_index";
    static final String ORIENTATION = "orientation";
    static final String SQUARE_SIDE = "square_side";
    static final String SHORT_SIDE = "short_side";
    static final String LONG_SIDE = "long_side";

    private static SharedPreferences preferences() {
        // Needs the context that MovieMakerApplication stores in its onCreate.
        return android.preference.PreferenceManager
                .getDefaultSharedPreferences(MovieMakerApplication.getContext());
    }

    public static void setScreenIndex(int index) {
        // apply writes to disk in the background, but the new value can be read at once in this
        // process.
        preferences().edit().putInt(SCREEN_INDEX, index).apply();
    }

    /** "square", "portrait" or "landscape". */
    public static String getOrientation() {
        // Square when nothing is stored yet.
        return preferences().getString(ORIENTATION, "square");
    }

    public static int getSquareSide() {
        return preferences().getInt(SQUARE_SIDE, 1080);
    }

    public static int getShortSide() {
        // With the long side, this gives a portrait 1080 x 1920 or a landscape 1920 x 1080 by
        // default.
        return preferences().getInt(SHORT_SIDE, 1080);
    }

    public static int getLongSide() {
        return preferences().getInt(LONG_SIDE, 1920);
    }
}
