/*
 * Plain public holder of one photo's edits: SelectionHolder.imageEdits keeps one per selected
 * photo in the same order, and fields are set directly.
 */
package dalnotro.moviemaker.images.editpack;

import android.graphics.Matrix;

import java.util.ArrayList;

/**
 * The edits of one photo: its placement on the canvas (null until first rendered), its colour
 * edits and its texts.
 */
public class ImageEditInfo {
    public Matrix matrix;
    public ArrayList<TextInfo> drawPaths;
    public int brightness;
    public int contrast;
    public int saturation;
    public ArrayList<TextInfo> textItems;
}
