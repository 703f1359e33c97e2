/*
 * Static helpers for Robolectric screen tests. waitUntil and idle advance the main looper's clock.
 * pick puts a file into SelectionHolder the way the album screen does, with its position set to
 * its place in the list. touch builds MotionEvents at points inside a view and sends them through
 * the activity, and tap and drag chain touches with or without looper time between them. downTime
 * is shared state that ties the events of one gesture together.
 */
package dalnotro.moviemaker.tovideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dalnotro.moviemaker.tovideo.model.ImageItem;
import dalnotro.moviemaker.tovideo.utils.SelectionHolder;

/**
 * What the tests and the launch share: photos to pick, a clock that lets the screen work, and a
 * finger on the screen.
 */
public class Screens {
    /**
     * The time of the last ACTION_DOWN sent, reused by the rest of that gesture.
     */
    private static long downTime;

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is a minute of real time, not looper time; if the condition is never met,
        // the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the screen did not get there");
            }
            // Threads other than the main one run on real time, so a short real sleep gives
            // background loading a chance to progress.
            Thread.sleep(5);
            // Each pass advances the looper 50 ms, so a task posted 500 ms ahead runs within ten
            // passes.
            idle(50);
        }
    }

    /** Runs what is due on the main looper in that much of its clock. */
    public static void idle(long millis) {
        // idleFor advances the main looper's clock and runs every task that comes due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Writes a width x height JPEG of one colour. */
    public static File writeJpeg(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every pixel gets the one colour, so any point of a tile made from it should read close
        // to that colour.
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, so colours read back may differ slightly from the one
            // written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Adds the file to SelectionHolder.selectedImages as the album screen does. */
    public static ImageItem pick(File file) {
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        item.isFile = true;
        // The position is the list size, so picks are numbered 0, 1, 2 in the order they are made,
        // matching DatabaseHelper's position order.
        item.position = SelectionHolder.selectedImages.size();
        SelectionHolder.selectedImages.add(item);
        return item;
    }

    /** Sends one touch event at a point of the view, given as fractions of its width and height. */
    public static void touch(Activity activity, View view, float fx, float fy, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Only a down resets downTime; later moves and ups reuse it, as events of one gesture
        // must.
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Window coordinates are the view's window location plus a fraction of its size; for a
        // view 360 px wide at x 20, fx = .95 gives 362. Sending through the activity lets parents
        // such as a ScrollView intercept, as they would with a real finger.
        MotionEvent event = MotionEvent.obtain(downTime, now, action,
                at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight(), 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void tap(Activity activity, View view, float fx, float fy) {
        touch(activity, view, fx, fy, MotionEvent.ACTION_DOWN);
        // No looper time passes between down and up, so a hold posted on the down, such as
        // DraggableGridView's startDrag, is removed before it can run.
        touch(activity, view, fx, fy, MotionEvent.ACTION_UP);
    }

    /** Holds the middle of one view for the long-press time, then drags it to the other's middle. */
    public static void drag(Activity activity, View from, View to) {
        touch(activity, from, .5f, .5f, MotionEvent.ACTION_DOWN);
        // 50 ms past the long-press timeout, so that DraggableGridView's startDrag, posted with
        // that delay, has run before the move.
        idle(ViewConfiguration.getLongPressTimeout() + 50);
        // Both the move and the up land on the middle of the target, and DraggableGridView takes
        // the drop slot from the point of the up.
        touch(activity, to, .5f, .5f, MotionEvent.ACTION_MOVE);
        touch(activity, to, .5f, .5f, MotionEvent.ACTION_UP);
    }
}
