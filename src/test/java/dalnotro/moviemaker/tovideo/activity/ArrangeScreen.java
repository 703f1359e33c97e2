/*
 * Test base for ArrangeImageActivity under Robolectric. Photos enter the selection in one of two
 * ways: as database rows through save, or through the pick helper via pickPhoto. The start methods
 * then build the screen and poll until its grid holds a tile per selected photo. The tile and
 * frame helpers read the static dragGridView, so they always see the screen started last. The
 * static SelectionHolder lists are emptied before each test so that no selection carries over.
 */
package dalnotro.moviemaker.tovideo.activity;

import static dalnotro.moviemaker.tovideo.Screens.pick;
import static dalnotro.moviemaker.tovideo.Screens.waitUntil;
import static dalnotro.moviemaker.tovideo.Screens.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

import dalnotro.moviemaker.tovideo.database.DatabaseHelper;
import dalnotro.moviemaker.tovideo.utils.SelectionHolder;

/** Starts the arrange screen for the tests and reads its tiles. */
public abstract class ArrangeScreen {
    /**
     * Holds each test's JPEG files; JUnit deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void emptySelection() {
        // SelectionHolder's fields are static, so without this a photo picked in one test would
        // show up as a tile in the next.
        SelectionHolder.selectedImages.clear();
        SelectionHolder.imageEdits = new ArrayList<>();
    }

    /** Writes a photo of that colour and saves it in the database as the album screen does. */
    File save(int color, int position) throws Exception {
        File photo = writeJpeg(folder.newFile(), 64, 48, color);
        ContentValues row = new ContentValues();
        row.put("path", photo.getAbsolutePath());
        row.put("is_file", 1);
        row.put("position", position);
        // Try-with-resources closes the helper right after the insert, so each saved row uses its
        // own connection.
        try (DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication())) {
            database.getWritableDatabase().insert(DatabaseHelper.TABLE_SELECTION, null, row);
        }
        return photo;
    }

    File pickPhoto(int color) throws Exception {
        // Returns a File for the path that pick hands back, not the temporary file written above.
        return new File(pick(writeJpeg(folder.newFile(), 64, 48, color)).path);
    }

    static ArrangeImageActivity start() throws Exception {
        return start(new Intent());
    }

    /** Starts the screen with the intent's extras and waits for its tiles. */
    static ArrangeImageActivity start(Intent intent) throws Exception {
        // setClass aims the caller's intent at the screen while keeping its extras; setup runs
        // create, start and resume before the tiles are awaited.
        ArrangeImageActivity activity = Robolectric.buildActivity(ArrangeImageActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ArrangeImageActivity.class)).setup().get();
        waitForTiles(activity);
        return activity;
    }

    static ArrangeImageActivity startOnNothing() throws Exception {
        ArrangeImageActivity activity = Robolectric.buildActivity(ArrangeImageActivity.class).setup().get();
        // With nothing to show, there are no tiles to wait for, so this waits until the screen
        // starts some other activity.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /** Waits until the screen has a tile for each photo and its progress dialog is gone. */
    static void waitForTiles(ArrangeImageActivity activity) throws InterruptedException {
        // The size > 0 guard matters: without it, an empty selection and an empty grid would
        // satisfy 0 == 0 at once, before any photo was loaded.
        waitUntil(() -> SelectionHolder.selectedImages.size() > 0
                && ArrangeImageActivity.dragGridView.getChildCount() == SelectionHolder.selectedImages.size()
                && !activity.progressDialog.isShowing());
    }

    static View tile(int index) {
        return ArrangeImageActivity.dragGridView.getChildAt(index);
    }

    /** The frame that the tile shows. */
    static Bitmap frame(int index) {
        return ((BitmapDrawable) tile(index).getBackground()).getBitmap();
    }

    static int tileColor(int index) {
        // 540,540 is the centre of the default 1080 x 1080 frame.
        return frame(index).getPixel(540, 540);
    }

    static void assertTagsAreIndices() {
        for (int i = 0; i < ArrangeImageActivity.dragGridView.getChildCount(); i++) {
            // Each tile's tag must equal its position; i is boxed to an Integer, so a tag stored
            // as another type fails the check.
            assertEquals(i, tile(i).getTag());
        }
    }

    /** Clicks Next and waits for the video screen to be started. */
    static ShadowActivity.IntentForResult preview(ArrangeImageActivity activity) throws Exception {
        activity.nextButton.performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A start for result is also recorded as a plain start. Popping it here keeps later
        // getNextStartedActivity checks, such as the one for SplashActivity, from finding this
        // video start first.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
