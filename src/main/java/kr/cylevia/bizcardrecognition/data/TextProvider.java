/*
 * Exposes the "text" table of TextDbHelper as a content provider. Each operation matches the URI
 * either to the whole collection ("texts") or to one row ("texts/<number>"), and a single-row URI
 * adds an "_id=" condition to the table call. onCreate must run before any other call because it
 * builds dbHelper, which every operation opens writable. Insert, update and delete notify
 * observers of the requested URI, and query cursors register on that same URI, so watchers of a
 * URI see changes made through it.
 */
package kr.cylevia.bizcardrecognition.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public class TextProvider extends ContentProvider {

    /**
     * Built once at class load and shared by all instances; "#" matches only digits, and any other
     * path or authority gives NO_MATCH, which every operation rejects.
     */
    public static final UriMatcher uriMatcher = buildUriMatcher();
    public TextDbHelper dbHelper;
    private static final int TEXTS = 10;
    private static final int TEXT_WITH_ID = 20;

    public static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("com.myapps.documentscanner",
                "texts", TEXTS);
        matcher.addURI("com.myapps.documentscanner",
                "texts/#", TEXT_WITH_ID);

        return matcher;
    }

    /**
     * Throws when the projection names any column other than summary, description or _id; a null
     * projection passes and means all columns, and repeated names are harmless because both sides
     * become sets.
     */
    public final void checkProjection(String[] projection) {
        String[] available = {"summary",
                "description",
                "_id"};

        if (projection != null) {
            HashSet<String> request = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableSet = new HashSet<>(Arrays.asList(available));
            if (!availableSet.containsAll(request)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereValues) {
        final int match = uriMatcher.match(uri);
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        int deletedCount;

        switch (match) {
            case TEXT_WITH_ID:
                String id = uri.getLastPathSegment();
                // The row id from the path is ANDed with the caller's clause, e.g. texts/5 with
                // "summary=?" deletes where _id=5 and (summary=?); an empty clause deletes just
                // that row and ignores whereValues.
                deletedCount = (TextUtils.isEmpty(whereClause)) ?
                        database.delete("text", "_id=" + id, null) :
                        database.delete("text", "_id=" + id
                                + " and (" + whereClause + ")",
                                whereValues);
                break;
            case TEXTS:
                // On the collection URI a null whereClause deletes every row, as
                // SQLiteDatabase.delete does.
                deletedCount = database.delete("text", whereClause,
                        whereValues);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Observers are notified even when zero rows matched.
        getContext().getContentResolver().notifyChange(uri, null);
        // Return the number of deleted rows
        return deletedCount;
    }

    /**
     * 주어진 Uri에 대한 MIME 타입 반환
     */
    @Override
    public String getType(Uri uri) {
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case TEXTS:
                return "vnd.android.cursor.dir/texts";
            case TEXT_WITH_ID:
                return "vnd.android.cursor.item/texts";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = uriMatcher.match(uri);
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        long id;
        Uri textUri;
        // Only the collection URI accepts inserts; a single-row URI is rejected as unknown.
        switch (match) {
            case TEXTS:
                id = database.insert("text", null, values);
                // SQLiteDatabase.insert returns -1 on failure, e.g. when a NOT NULL column is
                // absent from values, which becomes an SQLException here; a positive id becomes
                // the new row's URI through TextContract.
                if (id > 0) {
                    textUri = TextContract.TextEntry.buildTextUri(id);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        // Notify observers of the requested uri.
        getContext().getContentResolver().notifyChange(uri, null);

        return textUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Runs before the URI is matched, so a bad projection fails even for an unknown URI.
        checkProjection(projection);
        queryBuilder.setTables("text");
        int match = uriMatcher.match(uri);
        switch (match) {
            // appendWhere is combined with the selection by AND, so texts/3 with selection
            // "summary=?" reads WHERE _id=3 AND (summary=?).
            case TEXT_WITH_ID:
                //adding the ID to the original query
                queryBuilder.appendWhere("_id" + "="
                        + uri.getLastPathSegment());
                break;
            case TEXTS:
                //no filter
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The two nulls are groupBy and having, which this provider never applies.
        Cursor cursor = queryBuilder.query(dbHelper.getWritableDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);
        //make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * WHERE절 : selection, selectionArgs
     */
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        final int match = uriMatcher.match(uri);
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        int updatedCount = 0;
        String id;
        switch (match) {
            case TEXT_WITH_ID:
                id = uri.getLastPathSegment();
                // Same pattern as delete: the path id is ANDed with any selection, and an empty
                // selection updates only that row.
                updatedCount = (TextUtils.isEmpty(selection)) ?
                        database.update("text", contentValues,
                                "_id=" + id, null) :
                        database.update("text", contentValues,
                                "_id=" + id + " and (" + selection + ")", selectionArgs);
                break;
            case TEXTS:
                // A null selection on the collection URI updates every row.
                updatedCount = database.update("text", contentValues,
                        selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Return the number of updated rows
        return updatedCount;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The base implementation calls insert once per ContentValues, so each row sends its own
        // notification and a failing row throws after earlier rows are already stored.
        return super.bulkInsert(uri, values);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens or creates the file on the first
        // getWritableDatabase call.
        dbHelper = new TextDbHelper(getContext());
        return true;
    }
}
