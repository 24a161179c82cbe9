/*
 * Reads and writes bookmark rows in the platform browser's bookmark content provider, limited to
 * rows whose bookmark flag is 1. getAllBookmark returns a cursor, and the get* helpers read one
 * column by name from that cursor's current row, so the cursor must already be positioned on a
 * row. add, delete and update call the context's content resolver directly. delete and update
 * match a row by its id and the bookmark flag together.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Browser;
import android.provider.Browser.BookmarkColumns;

public class BookmarkUtils {

    /**
     * Selection shared by every query and change here, so rows without the bookmark flag set to 1
     * are never read, changed or removed.
     */
    private static final String WHERE_TYPE_BOOKMARK = BookmarkColumns.BOOKMARK + " = 1";
    /**
     * One placeholder for the row id, which toStringArray fills in; for example, id 42 binds as
     * "42".
     */
    private static final String WHERE_ID = BookmarkColumns._ID + " = ? and " + WHERE_TYPE_BOOKMARK;

    /**
     * Newest first by creation time, with the _ID column that getId reads. The caller owns and
     * must close the cursor, which may be null.
     */
    public static Cursor getAllBookmark(Context context) {
        String[] columns = {BookmarkColumns._ID, BookmarkColumns.URL, BookmarkColumns.TITLE, BookmarkColumns.FAVICON};
        String order = BookmarkColumns.CREATED + " desc";
        return context.getContentResolver().query(Browser.BOOKMARKS_URI, //
                columns, //
                WHERE_TYPE_BOOKMARK, //
                null, //
                order);
    }

    public static void add(Context context, String title, String url) {
        ContentValues values = new ContentValues();
        // Flags the new row as a bookmark so WHERE_TYPE_BOOKMARK matches it, and CREATED is the
        // key getAllBookmark sorts on to put newest first.
        values.put(BookmarkColumns.BOOKMARK, "1");
        values.put(BookmarkColumns.TITLE, title);
        values.put(BookmarkColumns.URL, url);
        values.put(BookmarkColumns.CREATED, System.currentTimeMillis());
        context.getContentResolver().insert(Browser.BOOKMARKS_URI, values);
    }

    public static void delete(Context context, long id) {
        context.getContentResolver().delete(Browser.BOOKMARKS_URI, //
                WHERE_ID, //
                toStringArray(id));
    }

    /**
     * Only the title is written; the URL and creation time stay as they were.
     */
    public static void update(Context context, long id, String name) {
        ContentValues values = new ContentValues();
        values.put(BookmarkColumns.TITLE, name);
        context.getContentResolver().update(Browser.BOOKMARKS_URI, //
                values, //
                WHERE_ID, //
                toStringArray(id));
    }

    /**
     * getColumnIndex gives -1 when the cursor lacks the column, so pass a cursor from
     * getAllBookmark, which selects _ID, URL, TITLE and FAVICON.
     */
    public static long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(BookmarkColumns._ID));
    }

    public static String getUrl(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(BookmarkColumns.URL));
    }

    public static String getTitle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(BookmarkColumns.TITLE));
    }

    /**
     * Returns null when the row has no favicon blob; decodeByteArray also returns null when the
     * bytes are not a decodable image.
     */
    public static Bitmap getFavicon(Cursor cursor) {
        byte[] faviconByte = cursor.getBlob(cursor.getColumnIndex(BookmarkColumns.FAVICON));
        Bitmap favicon = null;
        if (faviconByte != null) {
            favicon = BitmapFactory.decodeByteArray(faviconByte, 0, faviconByte.length);
        }
        return favicon;
    }

    private static String[] toStringArray(long value) {
        return new String[] {String.valueOf(value)};
    }
}
