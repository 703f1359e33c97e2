/*
 * Draws a photo's drawn texts onto a layer of fixed pixel size, so that it lines up with the
 * canvas it is captured onto. setPathArr hands over the list and asks for a redraw, and onDraw
 * then paints every entry with one shared Paint whose colour is reset per text.
 */
package dalnotro.moviemaker.images.editpack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * The layer of a photo's drawn texts (ImageEditInfo.drawPaths), width x height pixels like the
 * canvas it is captured onto. Each text is drawn in its colour with its top-left corner at x, y.
 */
public class TextOverlayView extends View {
    /**
     * Same size as TextStickerView.TEXT_SIZE, so a text looks alike whichever of the two shows it.
     */
    static final float TEXT_SIZE = 72f;
    private final int width;
    private final int height;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The caller's list itself, not a copy, so changes made to it later show at the next redraw.
     */
    private ArrayList<TextInfo> pathArr;

    /** layerId is the caller's number for this layer; the view does not use it. */
    public TextOverlayView(Context context, int layerId, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        paint.setTextSize(TEXT_SIZE);
    }

    public void setPathArr(ArrayList<TextInfo> pathArr) {
        this.pathArr = pathArr;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored, so the layer is always exactly width x height, even
        // inside a smaller parent.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before setPathArr is called, or after it is given null, the layer draws nothing.
        if (pathArr == null) {
            return;
        }
        for (TextInfo info : pathArr) {
            paint.setColor(info.textColor);
            // drawText takes the baseline, and ascent is negative, so subtracting it moves the
            // baseline below y; with an ascent of -60, a text at y = 100 gets its baseline at 160
            // and its top at 100.
            canvas.drawText(info.text, info.x, info.y - paint.ascent(), paint);
        }
    }
}
