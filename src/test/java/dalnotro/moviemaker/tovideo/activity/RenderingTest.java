/*
 * Checks what the arrange screen's rendering produces. It covers the numbered temp frames written
 * under the app folder on external storage before the video screen opens, and the frame_NNNNN
 * files saved into a named draft folder. It also checks how FrameRenderer places a photo by its
 * stored matrix and applies brightness, contrast, saturation and texts, and how the canvas size
 * follows the preferences. Each test picks photos, starts the screen through ArrangeScreen, and
 * then drives buttons or the renderer directly. All tests share the static SelectionHolder and
 * dragGridView, which the superclass empties before each test.
 */
package dalnotro.moviemaker.tovideo.activity;

import static dalnotro.moviemaker.tovideo.Screens.idle;
import static dalnotro.moviemaker.tovideo.Screens.tap;
import static dalnotro.moviemaker.tovideo.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import appp.selfiephoto.videoconvertor.R;
import com.birthdayvideo.maker.VideoMakerActivity;
import dalnotro.moviemaker.images.editpack.ImageEditInfo;
import dalnotro.moviemaker.images.editpack.TextInfo;
import dalnotro.moviemaker.tovideo.utils.SelectionHolder;

/** The jobs that render the photos into frames: the preview, the draft and the edits in them. */
@RunWith(RobolectricTestRunner.class)
public class RenderingTest extends ArrangeScreen {

    static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "PhotoVideoMaker");
    }

    static Bitmap decode(File folder, String name) {
        return BitmapFactory.decodeFile(new File(folder, name).getPath());
    }

    static HashSet<String> names(File folder) {
        // list gives null for a missing folder, and Arrays.asList then throws, so a folder that
        // was never created fails the test loudly.
        return new HashSet<>(Arrays.asList(folder.list()));
    }

    @Test
    public void nextRendersEachPhotoToAFrameAndOpensTheVideoScreen() throws Exception {
        pickPhoto(Color.RED);
        pickPhoto(Color.GREEN);
        pickPhoto(Color.BLUE);
        ArrangeImageActivity activity = start();
        File temp = new File(appFolder(), "QyzxcTmp");
        temp.mkdirs();
        // These stale files show the rule: the .jpg and .png files are cleared before rendering,
        // notes.txt survives, and .nomedia is added.
        for (String stale : new String[]{"7.jpg", "old.png", "notes.txt"}) {
            new File(temp, stale).createNewFile();
        }

        ShadowActivity.IntentForResult video = preview(activity);

        // The three photos become 0.jpg to 2.jpg, numbered from zero in pick order.
        assertEquals(new HashSet<>(Arrays.asList(".nomedia", "notes.txt", "0.jpg", "1.jpg", "2.jpg")), names(temp));
        Bitmap last = decode(temp, "2.jpg");
        assertEquals(1080, last.getWidth());
        assertEquals(1080, last.getHeight());
        // The third frame is blue, so the pick order is kept.
        assertTrue(Color.blue(last.getPixel(540, 540)) > 200);
        assertEquals(VideoMakerActivity.class.getName(), video.intent.getComponent().getClassName());
        assertEquals(26, video.requestCode);
        // With no instaidx extra, the screen forwards 0.
        assertEquals(0, video.intent.getIntExtra("instaidx", -1));
        assertFalse(activity.progressDialog.isShowing());
        // The ad stub never loads, so the screen goes straight to the video screen.
        assertFalse(activity.interstitialAd.isAdLoaded());

        // A RESULT_OK reply is passed on as this screen's own result, and the screen finishes.
        shadowOf(activity).receiveResult(video.intent, Activity.RESULT_OK, new Intent().putExtra("video", true));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOpensTheDraftDialogOnlyWithInstaIndexZero() throws Exception {
        pickPhoto(Color.RED);
        pickPhoto(Color.GREEN);
        ArrangeImageActivity other = start(new Intent().putExtra("instaidx", 1));
        Dialog progress = ShadowDialog.getLatestDialog();
        other.onBackPressed();
        // With instaidx 1, back shows no draft dialog, so the latest dialog is still the progress
        // dialog captured before.
        assertSame(progress, ShadowDialog.getLatestDialog());

        // The foldername extra prefills the draft name.
        start(new Intent().putExtra("foldername", "Beach")).onBackPressed();
        assertEquals("Beach", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edDraftName)).getText().toString());

        ArrangeImageActivity activity = start();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String name = ((EditText) dialog.findViewById(R.id.edDraftName)).getText().toString();
        // The default name is "Draft", one word, a two-digit group, a four-digit group and three
        // more two-digit groups, all separated by spaces.
        assertTrue(name, name.matches("Draft \\S+ \\d\\d \\d{4} \\d\\d \\d\\d \\d\\d"));
        dialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel only closes the dialog; nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        // Discard leaves for SplashActivity without saving and finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDiscard).performClick();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveRefusesEmptyAndTakenNamesThenWritesTheDraftFrames() throws Exception {
        pickPhoto(Color.RED);
        pickPhoto(Color.GREEN);
        ArrangeImageActivity activity = start();
        // A preview comes first; the draft's frames are still numbered from 1.
        shadowOf(activity).receiveResult(preview(activity).intent, Activity.RESULT_CANCELED, null);
        // This folder is created first so that the name "Taken" collides with it.
        new File(appFolder(), "Taken").mkdirs();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edDraftName);

        name.setText("");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        name.setText("Taken");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the dialog open for another try.
        assertTrue(dialog.isShowing());

        name.setText("Trip");
        dialog.findViewById(R.id.tvSave).performClick();
        // The draft frames are written off the main thread, so the test waits for the move to
        // SplashActivity before it reads them.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        File draft = new File(appFolder(), "Trip");
        // Two photos give three files: frame_00000 and frame_00001 both show the first, red photo,
        // and frame_00002 the green one.
        assertEquals(new HashSet<>(Arrays.asList(".nomedia", "frame_00000.jpg", "frame_00001.jpg", "frame_00002.jpg")),
                names(draft));
        assertTrue(Color.red(decode(draft, "frame_00001.jpg").getPixel(540, 540)) > 200);
        assertTrue(Color.green(decode(draft, "frame_00002.jpg").getPixel(540, 540)) > 200);
        assertTrue(Color.red(decode(draft, "frame_00000.jpg").getPixel(540, 540)) > 200);
    }

    @Test
    public void withFewerThanTwoPhotosNextAndSaveAskForMore() throws Exception {
        pickPhoto(Color.RED);
        ArrangeImageActivity activity = start();

        activity.nextButton.performClick();
        assertEquals("Select at Least 2 images", ShadowToast.getTextOfLatestToast());
        // With one photo, Next only shows a toast and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edDraftName)).setText("One");
        dialog.findViewById(R.id.tvSave).performClick();
        // The draft save has its own minimum message, and the dialog stays open.
        assertEquals("Select At Least 2 Images For Good Video Story.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        tap(activity, tile(0), .95f, .95f);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        dialog.findViewById(R.id.tvSave).performClick();
        // After the tap near the first tile's lower right corner is confirmed, the selection is
        // empty, as the zero-photo message here shows.
        assertEquals("Select At Least 1 Images.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // No refused save creates the draft folder.
        assertFalse(new File(appFolder(), "One").exists());
    }

    @Test
    public void withoutAStoredMatrixThePhotoCoversTheCanvasCentredAndTheMatrixIsKept() throws Exception {
        pickPhoto(Color.RED);
        ArrangeImageActivity activity = start();
        // Removing the stored matrix makes renderFrame compute a default one and store it back
        // into the edit.
        SelectionHolder.imageEdits.get(0).matrix = null;
        ArrangeImageActivity.FrameRenderer renderer = activity.new FrameRenderer();
        Bitmap wide = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.GREEN);

        renderer.renderFrame(wide, 0);
        float[] values = new float[9];
        SelectionHolder.imageEdits.get(0).matrix.getValues(values);
        // For a 2000 x 1000 photo on a 1080 x 1080 canvas, the scale is the larger of 1080/2000 =
        // 0.54 and 1080/1000 = 1.08. The scaled width is then 2160, so the x translation is (1080
        // − 2160) / 2 = −540, and the height fits exactly, so the y translation is 0.
        assertEquals(1.08f, values[Matrix.MSCALE_X], 1e-4);
        assertEquals(1.08f, values[Matrix.MSCALE_Y], 1e-4);
        assertEquals(-540f, values[Matrix.MTRANS_X], 1e-4);
        assertEquals(0f, values[Matrix.MTRANS_Y], 1e-4);
        // The far corner being green proves the photo covers the whole canvas.
        assertEquals(Color.GREEN, renderer.frameBitmap.getPixel(1079, 1079));

        Matrix half = new Matrix();
        half.setScale(.5f, .5f);
        SelectionHolder.imageEdits.get(0).matrix = half;
        renderer.renderFrame(wide, 0);
        assertEquals(Color.GREEN, renderer.frameBitmap.getPixel(10, 10));
        // A stored half-scale matrix is used as given: the photo fills only 1000 x 500 from the
        // origin, and the pixels below it stay transparent.
        assertEquals(0, Color.alpha(renderer.frameBitmap.getPixel(10, 1000)));
    }

    @Test
    public void brightnessContrastAndSaturationChangeThePixels() throws Exception {
        pickPhoto(Color.RED);
        ArrangeImageActivity activity = start();
        ArrangeImageActivity.FrameRenderer renderer = activity.new FrameRenderer();
        ImageEditInfo edit = SelectionHolder.imageEdits.get(0);
        Bitmap photo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(100, 100, 100));

        edit.brightness = 50;
        renderer.renderFrame(photo, 0);
        // Brightness 50 adds 50 to each channel: 100 becomes 150.
        assertEquals(150, Color.red(renderer.frameBitmap.getPixel(540, 540)), 1);
        edit.brightness = 0;
        edit.contrast = 20;
        renderer.renderFrame(photo, 0);
        // The expected 72.5 is 100 pushed away from the midpoint 127.5 by a factor of 2: 127.5 + 2
        // × (100 − 127.5).
        assertEquals(72.5, Color.red(renderer.frameBitmap.getPixel(540, 540)), 1);

        edit.contrast = 0;
        edit.saturation = 0;
        photo.eraseColor(Color.rgb(200, 100, 0));
        renderer.renderFrame(photo, 0);
        int grey = renderer.frameBitmap.getPixel(540, 540);
        assertEquals(Color.red(grey), Color.green(grey), 1);
        assertEquals(Color.red(grey), Color.blue(grey), 1);
        // Saturation 0 must give grey strictly above the plain average of 100. A
        // luminance-weighted grey, such as ColorMatrix.setSaturation's 0.213, 0.715 and 0.072
        // weights, gives about 114 for 200, 100, 0.
        assertTrue(Color.red(grey) > 100 && Color.red(grey) < 130);
    }

    static TextInfo text(int color, float x, float y) {
        TextInfo info = new TextInfo();
        // Four H glyphs give wide solid strokes, enough to exceed the pixel counts the test
        // asserts.
        info.text = "HHHH";
        info.textColor = color;
        info.x = x;
        info.y = y;
        return info;
    }

    /** Counts the pixels of that colour, give or take 40 in each channel, in a region of the frame. */
    static int count(Bitmap frame, int color, int left, int top, int right, int bottom) {
        int found = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = frame.getPixel(x, y);
                // A pixel counts only when all three channels are within 39 of the colour; alpha
                // is ignored.
                if (Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40) {
                    found++;
                }
            }
        }
        return found;
    }

    @Test
    public void textsAreDrawnIntoTheFrameAndStickerControlsAreNot() throws Exception {
        pickPhoto(Color.BLACK);
        ImageEditInfo edit = new ImageEditInfo();
        edit.saturation = 256;
        // One text goes in drawPaths and one in textItems; both lists must be drawn into the
        // frame.
        edit.drawPaths = new ArrayList<>(List.of(text(Color.WHITE, 100, 100)));
        edit.textItems = new ArrayList<>(List.of(text(Color.GREEN, 100, 600)));
        SelectionHolder.imageEdits.add(edit);

        start();

        Bitmap frame = frame(0);
        assertTrue(count(frame, Color.WHITE, 100, 100, 400, 180) > 500);
        assertTrue(count(frame, Color.GREEN, 100, 600, 400, 680) > 500);
        // No green above y 590 and no white below y 190 means each text appears only at its own
        // position.
        assertEquals(0, count(frame, Color.GREEN, 0, 0, 1080, 590) + count(frame, Color.WHITE, 0, 190, 1080, 1080));
        // Neither of these two colours may appear anywhere in the frame, which is the
        // sticker-controls half of the test name.
        assertEquals(0, count(frame, 0xFF1565C0, 0, 0, 1080, 1080) + count(frame, 0xFFC62828, 0, 0, 1080, 1080));
    }

    @Test
    public void theCanvasSizeFollowsTheStoredSettings() throws Exception {
        pickPhoto(Color.RED);
        ArrangeImageActivity activity = start();
        // With no stored settings, the canvas is 1080 square.
        assertCanvas(activity, 1080, 1080);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Portrait puts short_side across and long_side down; landscape swaps them; square uses
        // square_side on both sides.
        settings.edit().putString("orientation", "portrait").putInt("short_side", 720).putInt("long_side", 1280).commit();
        assertCanvas(activity, 720, 1280);
        settings.edit().putString("orientation", "landscape").commit();
        assertCanvas(activity, 1280, 720);
        settings.edit().putString("orientation", "square").putInt("square_side", 600).commit();
        assertCanvas(activity, 600, 600);
    }

    static void assertCanvas(ArrangeImageActivity activity, int width, int height) {
        // The settings are read when a FrameRenderer is built, which also sizes textManagerLayout.
        // A fresh renderer is therefore needed after each change of settings.
        activity.new FrameRenderer();
        assertEquals(width, activity.canvasWidth);
        assertEquals(height, activity.canvasHeight);
        assertEquals(width, activity.textManagerLayout.getLayoutParams().width);
        assertEquals(height, activity.textManagerLayout.getLayoutParams().height);
    }

    @Test
    public void resumeMakesTheAppFolderAndClearsOnlyTheJpgFilesDirectlyInIt() throws Exception {
        pickPhoto(Color.RED);
        ActivityController<ArrangeImageActivity> controller =
                Robolectric.buildActivity(ArrangeImageActivity.class).setup();
        // The tile is let finish, so that its image load does not land in the next test.
        waitForTiles(controller.get());
        // Resuming the screen creates the app folder.
        assertTrue(appFolder().isDirectory());

        File sub = new File(appFolder(), "Story");
        sub.mkdirs();
        for (File file : new File[]{new File(appFolder(), "a.jpg"), new File(appFolder(), "b.png"), new File(sub, "c.jpg")}) {
            file.createNewFile();
        }
        controller.pause().resume();
        // Pause and resume clear only a.jpg: the .png and the subfolder, with the .jpg inside it,
        // stay.
        assertEquals(new HashSet<>(Arrays.asList("b.png", "Story")), names(appFolder()));
        assertEquals(new HashSet<>(List.of("c.jpg")), names(sub));
    }
}
