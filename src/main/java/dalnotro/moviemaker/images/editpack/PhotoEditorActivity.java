package dalnotro.moviemaker.images.editpack;

import android.app.Activity;

/**
 * A screen of the larger program: it edits SelectionHolder.imageEdits at the "position" extra.
 * The arrange screen only starts it.
 */
public class PhotoEditorActivity extends Activity {
}
