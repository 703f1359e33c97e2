/*
 * Seven callbacks that a screen implements to follow its text stickers; only onTextEdit names the
 * sticker, and only isBackAllowed returns a value.
 */
package dalnotro.moviemaker.sticker.text;

import android.view.View;
import android.widget.FrameLayout;

/** What a screen that holds text stickers is told of their editing. */
public interface TextStickerListener {
    void onTextEdit(TextStickerView stickerView);

    void onImageChanged();

    void onLayoutChanged(FrameLayout.LayoutParams layoutParams);

    void onEditingDone();

    void onTapListener(View view);

    void onDragStart();

    boolean isBackAllowed(boolean allowed);
}
