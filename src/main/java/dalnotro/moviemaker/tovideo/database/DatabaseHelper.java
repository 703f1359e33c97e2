/*
 * Keeps the picked photos in one SQLite table. loadSelection reads every row, ordered by position,
 * into fresh ImageItems and puts them in SelectionHolder. updatePosition rewrites one row's
 * position by its id, so an order changed on screen is read back by the next start only where each
 * moved row's position has been written.
 */
package dalnotro.moviemaker.tovideo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.ArrayList;

import dalnotro.moviemaker.tovideo.model.ImageItem;
import dalnotro.moviemaker.tovideo.utils.SelectionHolder;

/**
 * The saved selection: one row per picked photo, written by the album screen, so that the
 * arrange screen can restore it after the app was closed.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "moviemaker.db";
    public static final String TABLE_SELECTION = "selected_images";

    public DatabaseHelper(Context context) throws IOException {
        // A null factory gives the default cursors, and version 1 is the schema that onCreate
        // writes.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs once, when the file is first opened. The id is AUTOINCREMENT, so ids of
        // deleted rows are never handed out again, and updatePosition matches on it. is_file holds
        // 0 or 1, and position sets the order.
        db.execSQL("CREATE TABLE " + TABLE_SELECTION + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " path TEXT NOT NULL, is_file INTEGER NOT NULL, position INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Replaces SelectionHolder.selectedImages with the saved rows, in position order. The list is
     * swapped in whole, as the screen may read the selection while this runs in the background.
     */
    public void loadSelection() {
        // Columns are asked for in a fixed order, so the reads below can use indices 0 to 3.
        Cursor cursor = getReadableDatabase().query(TABLE_SELECTION,
                new String[]{"id", "path", "is_file", "position"},
                null, null, null, null, "position");
        ArrayList<ImageItem> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                ImageItem item = new ImageItem();
                item.id = cursor.getInt(0);
                item.path = cursor.getString(1);
                // Any nonzero value counts as a file path.
                item.isFile = cursor.getInt(2) != 0;
                item.position = cursor.getInt(3);
                items.add(item);
            }
        } finally {
            // The cursor is closed even when a read throws, and in that case SelectionHolder keeps
            // its old list.
            cursor.close();
        }
        SelectionHolder.selectedImages = items;
    }

    public void updatePosition(int id, int position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        // The id is bound as an argument. An id with no row updates nothing, without an error.
        getWritableDatabase().update(TABLE_SELECTION, values, "id = ?",
                new String[]{String.valueOf(id)});
    }
}
