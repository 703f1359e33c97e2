/*
 * Runs the launcher screen under Robolectric as a tool that reports what the screen shows, with no
 * assertions. It seeds SelectionHolder from file paths, builds whichever activity the launch
 * intent names, and lets the looper run until the screen has gone on elsewhere or its loading
 * dialog has closed. It then prints the screen's state and saves a picture of the window.
 */
package dalnotro.moviemaker.tovideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import appp.selfiephoto.videoconvertor.R;
import dalnotro.moviemaker.tovideo.utils.SelectionHolder;
import dalnotro.moviemaker.views.DraggableGridView;

/**
 * Starts the app under Robolectric, as the launcher does, with its MAIN/LAUNCHER intent:
 * mvn test -Dtest=AppLauncher -Dphotos=a.jpg,b.jpg
 * The photos named become the selection, as the album screen leaves it; with none, the app
 * starts on what its database holds. It prints the title and the number of tiles and saves a
 * picture of the window to target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Entries of the comma list that are empty, such as one after a trailing comma, are
        // skipped.
        for (String path : System.getProperty("photos", "").split(",")) {
            if (!path.isEmpty()) {
                Screens.pick(new File(path));
            }
        }
        Context context = RuntimeEnvironment.getApplication();
        // The intent the package manager gives for this package's launcher entry, the one a home
        // screen would send.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the intent's component, so the test follows whatever screen the
        // manifest launches.
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the screen through create and resume to visible, so its window is attached
        // and has a size when it is drawn later.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        DraggableGridView grid = activity.findViewById(R.id.dragView);
        // && binds tighter than ||. The wait ends when another screen was started, as with nothing
        // saved, or when photos are selected and the latest dialog exists and has closed.
        Screens.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null
                || SelectionHolder.selectedImages.size() > 0 && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        // One more second of looper time, for work that is posted after the dialog closes.
        Screens.idle(1000);
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("Went on to: " + next.getComponent().getClassName());
        }

        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.toolbar_title)).getText());
        System.out.println("Tiles: " + grid.getChildCount());
        View window = activity.getWindow().getDecorView();
        // A bitmap of the whole decor view's size, so the toolbar and the grid both show in the
        // picture.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, which under Maven is the project folder
        // that holds target.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to target/launch.png");
    }
}
