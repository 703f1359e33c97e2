/*
 * Plain data for one picked photo, the same fields as a row of DatabaseHelper.
 */
package dalnotro.moviemaker.tovideo.model;

/**
 * One picked photo: a file path when isFile is set, else a content Uri string.
 */
public class ImageItem {
    public int id;
    public int position;
    public String path;
    public boolean isFile;
}
