/*
 * Checks the arrange screen with Robolectric, using helpers from ArrangeScreen and Screens. Each
 * test sets up the selection, saved rows or picked files, starts the screen and acts on it with
 * real touches or activity results. It then asserts on SelectionHolder, the tiles in
 * ArrangeImageActivity.dragGridView and the screens that were started. Order checks use
 * assertSame, so they prove that the screen moves the same objects rather than rebuilding them.
 */
package dalnotro.moviemaker.tovideo.activity;

import static dalnotro.moviemaker.tovideo.Screens.drag;
import static dalnotro.moviemaker.tovideo.Screens.idle;
import static dalnotro.moviemaker.tovideo.Screens.pick;
import static dalnotro.moviemaker.tovideo.Screens.tap;
import static dalnotro.moviemaker.tovideo.Screens.touch;
import static dalnotro.moviemaker.tovideo.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dalnotro.moviemaker.images.editpack.ImageEditInfo;
import dalnotro.moviemaker.images.editpack.PhotoEditorActivity;
import dalnotro.moviemaker.tovideo.model.ImageItem;
import dalnotro.moviemaker.tovideo.utils.SelectionHolder;

/** The screen's start and its jobs on the tiles, done with touches on the real tiles. */
@RunWith(RobolectricTestRunner.class)
public class ArrangeImageActivityTest extends ArrangeScreen {
    @Test
    public void showsTheSavedSelectionAsTilesInPositionOrder() throws Exception {
        // Saved out of position order, while the path asserts expect position order, so the screen
        // must load by position.
        File second = save(Color.GREEN, 1);
        File first = save(Color.RED, 0);
        File third = save(Color.BLUE, 2);

        // ArrangeImageActivity.dragGridView is static, so the asserts read the grid of the screen
        // that was started last.
        ArrangeImageActivity activity = start();

        assertEquals(3, ArrangeImageActivity.dragGridView.getChildCount());
        assertEquals(first.getPath(), SelectionHolder.selectedImages.get(0).path);
        assertEquals(second.getPath(), SelectionHolder.selectedImages.get(1).path);
        assertEquals(third.getPath(), SelectionHolder.selectedImages.get(2).path);
        // Thresholds above 200, not exact values, leave room for JPEG loss in each tile's main
        // channel.
        assertTrue(Color.red(tileColor(0)) > 200 && Color.green(tileColor(1)) > 200 && Color.blue(tileColor(2)) > 200);
        assertTagsAreIndices();
        // The title counts the loaded photos.
        assertEquals("Arrange Photos (3)", activity.titleView.getText().toString());
    }

    @Test
    public void aFirstPhotoThatCannotBeDecodedGetsNoTile() throws Exception {
        // A new file with nothing written to it comes first, so the photo that cannot be decoded
        // is at index 0.
        pick(folder.newFile());
        pickPhoto(Color.RED);

        ArrangeImageActivity activity = Robolectric.buildActivity(ArrangeImageActivity.class).setup().get();
        // Loading counts as done once the progress dialog has closed.
        waitUntil(() -> !activity.progressDialog.isShowing());

        assertEquals(1, ArrangeImageActivity.dragGridView.getChildCount());
        // The only tile is the red photo, so the undecodable one was dropped rather than shown
        // empty.
        assertTrue(Color.red(tileColor(0)) > 200);
    }

    @Test
    public void goesToTheSplashScreenWhenNothingIsSaved() throws Exception {
        ArrangeImageActivity activity = startOnNothing();

        // With no saved selection, the screen starts the splash screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void draggingAHeldTileMovesItBackwardAndForwardAndATapMovesNothing() throws Exception {
        for (int i = 0; i < 15; i++) {
            // The red channel is i x 16, from 0 to 224, so each tile is its own colour. 15 tiles
            // make 5 rows of 3.
            save(Color.rgb(i * 16, 0, 0), i);
        }
        ArrangeImageActivity activity = start();
        // Copies of the lists and tiles are taken before any touch, so that assertOrder can
        // compare by identity against the starting order.
        List<ImageItem> order = new ArrayList<>(SelectionHolder.selectedImages);
        List<ImageEditInfo> edits = new ArrayList<>(SelectionHolder.imageEdits);
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            tiles.add(tile(i));
        }

        // A tap on the middle of a tile, down and up with no hold, must not move anything.
        tap(activity, tile(0), .5f, .5f);
        assertOrder(order, edits, tiles, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14);

        // The last rows lie below the screen: a swipe up scrolls them in.
        View scroller = (ScrollView) ArrangeImageActivity.dragGridView.getParent();
        // If the press lands on a tile, the grid posts its hold, but the moves that follow without
        // looper time pass the touch slop, so the ScrollView takes the gesture and the grid only
        // gets a cancel.
        touch(activity, scroller, .5f, .9f, MotionEvent.ACTION_DOWN);
        touch(activity, scroller, .5f, .5f, MotionEvent.ACTION_MOVE);
        touch(activity, scroller, .5f, .1f, MotionEvent.ACTION_MOVE);
        touch(activity, scroller, .5f, .1f, MotionEvent.ACTION_UP);
        idle(1000);
        // The grid's rows were scrolled, and touch uses window locations, so later drags still
        // find the tiles that were moved on screen.
        assertTrue(scroller.getScrollY() > 0);

        // Backward: tile 14 is dropped on slot 12, so it goes in at 12 and tiles 12 and 13 shift
        // to 13 and 14.
        drag(activity, tile(14), tile(12));
        assertOrder(order, edits, tiles, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 12, 13);
        // Forward: the tile in slot 11, photo 11, is dropped on slot 13, so it goes in at 13 after
        // photos 14 and 12.
        drag(activity, tile(11), tile(13));
        assertOrder(order, edits, tiles, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 12, 11, 13);

        // A fresh start reads the new order back from the database.
        SelectionHolder.selectedImages.clear();
        // Clearing memory before the new start means the order can only come from the database
        // rows.
        SelectionHolder.imageEdits = new ArrayList<>();
        start();
        // The same order as the last assertOrder call.
        int[] moved = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 12, 11, 13};
        for (int i = 0; i < 15; i++) {
            // Only paths are compared, because loadSelection builds new ImageItem objects.
            assertEquals(order.get(moved[i]).path, SelectionHolder.selectedImages.get(i).path);
        }
    }

    /** The selection, its edits and the tiles stand in the given order of the original indices. */
    static void assertOrder(List<ImageItem> items, List<ImageEditInfo> edits, List<View> tiles, int... order) {
        // At each new index i, the item, its edits and its tile must all be the objects that were
        // at order[i], and the item's position field must have been rewritten to i.
        for (int i = 0; i < order.length; i++) {
            assertSame(items.get(order[i]), SelectionHolder.selectedImages.get(i));
            assertSame(edits.get(order[i]), SelectionHolder.imageEdits.get(i));
            assertSame(tiles.get(order[i]), tile(i));
            assertEquals(i, SelectionHolder.selectedImages.get(i).position);
        }
        assertTagsAreIndices();
    }

    @Test
    public void theDeleteCornerAsksFirstAndOkRemovesThePhoto() throws Exception {
        pickPhoto(Color.RED);
        File second = pickPhoto(Color.GREEN);
        pickPhoto(Color.BLUE);
        ArrangeImageActivity activity = start();
        View third = tile(2);

        // After the press below, the latest dialog is still the progress dialog and no screen was
        // started, so pressing the middle of a tile opens nothing.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        touch(activity, tile(0), .5f, .5f, MotionEvent.ACTION_DOWN);
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The bottom-end corner of tile 1 is its delete corner; the tap brings up the question
        // dialog.
        tap(activity, tile(1), .95f, .95f);
        // The negative button keeps the photo: the counts stay at 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(3, SelectionHolder.selectedImages.size());
        assertEquals(3, ArrangeImageActivity.dragGridView.getChildCount());

        tap(activity, tile(1), .95f, .95f);
        // The positive button removes photo 1 from the selection, its edits and the grid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(2, SelectionHolder.selectedImages.size());
        assertEquals(2, SelectionHolder.imageEdits.size());
        // The item now at index 1 is not the deleted file, so it must be the third photo moved up.
        assertFalse(second.getPath().equals(SelectionHolder.selectedImages.get(1).path));
        // The third tile's view itself moved to slot 1 and was not rebuilt.
        assertSame(third, tile(1));
        assertTagsAreIndices();
        assertEquals("Arrange Photos (2)", activity.titleView.getText().toString());
    }

    @Test
    public void theEditCornerOpensTheEditorAndItsEditsShowOnReturn() throws Exception {
        // Both photos are plain grey 100, so the brightness edit is the only difference between
        // the tiles.
        pickPhoto(Color.rgb(100, 100, 100));
        pickPhoto(Color.rgb(100, 100, 100));
        ArrangeImageActivity activity = start();
        // A preview and the way back from the video screen come first.
        shadowOf(activity).receiveResult(preview(activity).intent, Activity.RESULT_CANCELED, null);

        // The bottom-start corner of tile 1 is its edit corner.
        tap(activity, tile(1), .05f, .95f);

        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor is started for a result with request code 99, the tile's index as "position"
        // and 0 as "viewsave".
        assertEquals(99, editor.requestCode);
        assertEquals(1, editor.intent.getIntExtra("position", -1));
        assertEquals(0, editor.intent.getIntExtra("viewsave", -1));

        // The edit goes into the shared list where the editor works, before the OK result arrives.
        SelectionHolder.imageEdits.get(1).brightness = 80;
        shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, null);
        waitForTiles(activity);
        // Coming back from the editor starts no other screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(2, ArrangeImageActivity.dragGridView.getChildCount());
        // Tile 0 keeps its grey of 100, within 3 for JPEG loss.
        assertEquals(100, Color.red(tileColor(0)), 3);
        // Tile 1 is lifted by the brightness of 80, from 100 to 180, within 3.
        assertEquals(180, Color.red(tileColor(1)), 3);
    }

    @Test
    public void theInsertPhotoButtonGoesToTheAlbums() throws Exception {
        pickPhoto(Color.RED);
        ArrangeImageActivity activity = start();

        // The insert button starts the albums screen and finishes this one.
        activity.insertPhotoButton.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingResultsLoadTheNewPhotos() throws Exception {
        // Starts with nothing saved, then picks photos straight into SelectionHolder, as the album
        // screen would leave them.
        ArrangeImageActivity activity = startOnNothing();
        pickPhoto(Color.RED);
        pickPhoto(Color.GREEN);

        // Even a cancelled result with request code 98 loads the picked photos, giving one edits
        // entry and one tile per photo.
        activity.onActivityResult(98, Activity.RESULT_CANCELED, null);
        waitForTiles(activity);
        assertEquals(2, SelectionHolder.imageEdits.size());
        assertEquals(2, ArrangeImageActivity.dragGridView.getChildCount());

        pickPhoto(Color.BLUE);
        // A result with request code 11, OK and "add" set to true appends the new pick to the two
        // already loaded.
        activity.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra("add", true));
        waitForTiles(activity);
        assertEquals(3, SelectionHolder.imageEdits.size());
        assertEquals(3, ArrangeImageActivity.dragGridView.getChildCount());
        assertTagsAreIndices();
        // The new photo is at the end, index 2, and is blue.
        assertTrue(Color.blue(tileColor(2)) > 200);
    }
}
