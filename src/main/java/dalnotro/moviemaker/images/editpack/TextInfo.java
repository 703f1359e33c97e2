/*
 * Plain public data for one text: the colour is an ARGB int and fontName starts empty rather than
 * null.
 */
package dalnotro.moviemaker.images.editpack;

/**
 * One text placed on a photo: drawn by TextOverlayView, or shown as a TextStickerView.
 * x and y are the text's top-left corner on the canvas, in pixels.
 */
public class TextInfo {
    public String text;
    public int textColor;
    public String fontName = "";
    public float x;
    public float y;
}
