/*
 * Shows one text at a fixed pixel size, with two control images stacked over it in the same frame.
 * The controls start hidden and setControlIcons only gives them icons and corners, so the view
 * sizes to its text alone. The position setters move the whole frame, so the text and its controls
 * travel together.
 */
package dalnotro.moviemaker.sticker.text;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A text placed on a photo. Its zoom and delete controls and its border belong to editing and
 * stay hidden, so a captured sticker shows only its text.
 */
public class TextStickerView extends FrameLayout {
    static final float TEXT_SIZE = 72f;
    private final TextView textView;
    private final ImageView zoomControl;
    private final ImageView deleteControl;

    public TextStickerView(Context context, String text) {
        super(context);
        // WRAP_CONTENT lets the frame take the size of its text, because the hidden controls add
        // nothing.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        // Pixel units, not sp, so the text stays at 72 px at any display density and font scale,
        // matching TextOverlayView.
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE);
        // Without font padding, no extra space sits above the glyphs, so the frame's top lies
        // close to the text's top, as TextOverlayView measures y.
        textView.setIncludeFontPadding(false);
        textView.setText(text);
        addView(textView);
        zoomControl = new ImageView(context);
        deleteControl = new ImageView(context);
        // GONE rather than INVISIBLE, so the controls take no room in the layout and are not drawn
        // when the view is captured.
        zoomControl.setVisibility(View.GONE);
        deleteControl.setVisibility(View.GONE);
        addView(zoomControl);
        addView(deleteControl);
    }

    /**
     * Sets the editing controls' icons, sizePx square. The border is drawn only while the sticker
     * is edited, which is not done here.
     */
    public void setControlIcons(int zoomIcon, int deleteIcon, int border, int sizePx) {
        zoomControl.setImageResource(zoomIcon);
        deleteControl.setImageResource(deleteIcon);
        // The zoom control sits in the bottom-end corner and the delete control in the top-start
        // corner, each sizePx square.
        zoomControl.setLayoutParams(new LayoutParams(sizePx, sizePx, Gravity.BOTTOM | Gravity.END));
        deleteControl.setLayoutParams(new LayoutParams(sizePx, sizePx, Gravity.TOP | Gravity.START));
    }

    public void setStickerText(String text) {
        textView.setText(text);
    }

    public void setStickerColor(int color) {
        textView.setTextColor(color);
    }

    public void setStickerTypeface(Typeface typeface, String fontName) {
        textView.setTypeface(typeface);
    }

    /** Places the text's top-left corner at x, y in the parent. */
    public void setStickerPosition(float x, float y) {
        // setX and setY set the translation that is needed for the view to appear at x, y,
        // whatever left and top the parent's layout gives it.
        setX(x);
        setY(y);
    }

    public void refreshLayout() {
        // Both are asked for, because changed text or typeface can change the size, and a colour
        // change alone only needs a redraw.
        requestLayout();
        invalidate();
    }
}
