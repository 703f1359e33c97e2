/*
 * Static state that lives as long as the process, with no locking, plus two helpers that use the
 * system display metrics. DatabaseHelper.loadSelection assigns a new list to selectedImages, so a
 * reference to the old list that was kept elsewhere goes stale and no longer follows the
 * selection.
 */
package dalnotro.moviemaker.tovideo.utils;

import android.content.res.Resources;

import java.util.ArrayList;

import dalnotro.moviemaker.images.editpack.ImageEditInfo;
import dalnotro.moviemaker.tovideo.model.ImageItem;

/**
 * The photos picked for the story and their edits, shared by the screens of the app. Both lists
 * are indexed alike: imageEdits.get(i) holds the edits of selectedImages.get(i).
 */
public class SelectionHolder {
    public static ArrayList<ImageItem> selectedImages = new ArrayList<>();
    public static ArrayList<ImageEditInfo> imageEdits = new ArrayList<>();
    public static ArrayList<ImageItem> instaSelection = null;
    public static int editStep = 0;
    public static int editPosition = -1;

    public static int dpToPx(int dp) {
        // Rounded to the nearest pixel; at a density of 2.625, 2 dp is 5.25, which rounds to 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenWidth() {
        // The system metrics, not an activity's, so the value is the display width in pixels.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
