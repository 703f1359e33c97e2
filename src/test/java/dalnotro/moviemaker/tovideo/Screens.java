package dalnotro.moviemaker.tovideo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import dalnotro.moviemaker.tovideo.model.ImageItem;
import dalnotro.moviemaker.tovideo.utils.SelectionHolder;

/** What the tests and the launch share: photos to pick and a clock that lets the screen work. */
public class Screens {

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the screen did not get there");
        }
    }

    /** Writes a width x height JPEG of one colour. */
    public static File writeJpeg(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Adds the file to SelectionHolder.selectedImages as the album screen does. */
    public static ImageItem pick(File file) {
        ImageItem item = new ImageItem();
        item.path = file.getAbsolutePath();
        item.isFile = true;
        item.position = SelectionHolder.selectedImages.size();
        SelectionHolder.selectedImages.add(item);
        return item;
    }
}
