/*
 * Tests DatabaseHelper and the document provider against a real SQLite store under Robolectric.
 * They cover saving documents with their biz_detail rows, grouping by the packed date from
 * DateHelper, searching by Hangul initials, whole syllables or case-folded Latin, filtering by
 * kind, and deleting. Further tests check that a cursor stays readable across a later save, that a
 * version 13 file upgrades to 14 with its documents kept, that TextProvider notifies its
 * observers, and that both backup paths fail when their folder cannot be made.
 */
package kr.cylevia.bizcardrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.cylevia.bizcardrecognition.data.TextContract;
import kr.cylevia.bizcardrecognition.data.TextProvider;
import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.util.DateHelper;
import kr.cylevia.recognitionlib.util.PathHelper;

/** The document store every job rests on: documents, their biz_detail rows, date groups, search, delete. */
@RunWith(RobolectricTestRunner.class)
public class DocumentStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A kind filter holding only 1, the kind used for card documents here; a null filter lets
     * every kind through.
     */
    private final List<Integer> cards = Collections.singletonList(1);

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DocumentContentProvider.class, DocumentContentProvider.AUTHORITY);
    }

    /**
     * Asserts the cursor is non-null, and closes it even when getCount throws.
     */
    private int count(Cursor cursor) {
        assertNotNull(cursor);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void savedCardShowsInTodaysGroupAndIsFoundByInitials() {
        // The returned URI ends in the new document's id, which saveBizcard then uses to attach
        // the card fields.
        Uri uri = DatabaseHelper.saveDocument(context, "/sdcard/card.jpg", "홍길동\n대표이사\nAcme 에이씨엠이", 1);
        int id = Integer.parseInt(uri.getLastPathSegment());
        DatabaseHelper.saveBizcard(context, id, "홍길동", "010-1234-5678", "02-123-4567", "",
                "hong@acme.co.kr", "에이씨엠이", "대표이사", "서울시 강남구 테헤란로 1", "www.acme.co.kr");
        // A kind 3 document saved the same day, with no biz_detail row.
        DatabaseHelper.saveDocument(context, "/sdcard/table.jpg", "매출표", 3);

        // The date group key, for example 1240315 for 15 April 2024. Both documents fall into the
        // one group, whose count column shows 2.
        int today = DateHelper.getValue(System.currentTimeMillis());
        Cursor groups = DatabaseHelper.getGroups(context, null, null);
        assertEquals(1, groups.getCount());
        groups.moveToFirst();
        assertEquals(today, groups.getInt(1));
        assertEquals(2, groups.getInt(groups.getColumnIndex(DatabaseHelper.COL_NAME_COUNT)));
        groups.close();

        assertEquals(1, count(DatabaseHelper.getChildDocuments(context, today, null, null, cards)));
        assertEquals("hong@acme.co.kr", DatabaseHelper.getBizEmail(context, id));

        // Initials must match in order: "ㅎㄱㄷ" finds the name, while "ㄱㅎㄷ" finds nothing. "ㄷㅍ이"
        // mixes initials with a whole syllable, and "aCME" matches "Acme" regardless of case.
        assertEquals(1, count(DatabaseHelper.getGroups(context, "ㅎㄱㄷ", null)));
        assertEquals(1, count(DatabaseHelper.getChildDocuments(context, today, null, "ㄷㅍ이", null)));
        assertEquals(1, count(DatabaseHelper.getChildDocuments(context, today, null, "길동", cards)));
        assertEquals(1, count(DatabaseHelper.getGroups(context, "aCME", null)));
        assertEquals(0, count(DatabaseHelper.getGroups(context, "ㄱㅎㄷ", null)));
        // A quote and a percent sign match nothing and raise no error.
        assertEquals(0, count(DatabaseHelper.getChildDocuments(context, today, null, "'%", null)));
        // The kind 3 text "매출표" is excluded, because the filter admits only kind 1.
        assertEquals(0, count(DatabaseHelper.getChildDocuments(context, today, null, "매출", cards)));

        // After the delete, the card filter finds nothing, and only the kind 3 document is left
        // when no filter is given.
        DatabaseHelper.deleteDocuments(context, Collections.singleton(id));
        assertEquals(0, count(DatabaseHelper.getChildDocuments(context, today, null, null, cards)));
        assertEquals(1, count(DatabaseHelper.getChildDocuments(context, today, null, null, null)));
    }

    @Test
    public void savingWhileAListCursorIsOpenLeavesThatCursorReadable() {
        // rows that fill more than one cursor window, so the cursor reads from the database again
        String page = new String(new char[100_000]).replace('\0', '가');
        // Thirty rows of 100,000 characters each, three million in all.
        for (int i = 0; i < 30; i++) {
            DatabaseHelper.saveDocument(context, "/sdcard/p" + i + ".jpg", page, 3);
        }
        Cursor open = context.getContentResolver().query(DocumentContentProvider.CONTENT_URI, null, null, null, null);
        // Written while the earlier cursor is still open. Moving to position 29 afterwards makes
        // the cursor fetch rows past its first window, and the test checks that the 30th row still
        // reads back as the page.
        DatabaseHelper.saveDocument(context, "/sdcard/last.jpg", "매출표", 3);
        assertTrue(open.moveToPosition(29));
        assertEquals(page, open.getString(open.getColumnIndex(DocumentContentProvider.DocColumns.CONTENT)));
        open.close();
    }

    @Test
    public void olderDatabaseUpgradesWithItsDocuments() {
        DatabaseHelper.saveDocument(context, "/sdcard/card.jpg", "홍길동", 1);
        // Opens the provider's database file, "Transactions", directly, and reshapes it into a
        // version 13 layout: no biz_detail table, plus a recommend table with three indexes.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("Transactions").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        old.execSQL("DROP TABLE biz_detail");
        old.execSQL("CREATE TABLE recommend (_id INTEGER)");
        for (int i = 1; i <= 3; i++) old.execSQL("CREATE INDEX recommend_idx" + i + " ON recommend (_id)");
        old.setVersion(13);
        old.close();

        // Opening through the helper runs the upgrade to 14. The document survives, and biz_detail
        // exists again but is empty.
        SQLiteDatabase db = new DocumentContentProvider.DocumentDbHelper(context).getReadableDatabase();
        assertEquals(14, db.getVersion());
        assertEquals(1, count(db.rawQuery("SELECT _id FROM documents", null)));
        assertEquals(0, count(db.rawQuery("SELECT _id FROM biz_detail", null)));
    }

    @Test
    public void textProviderTellsObserversOfUpdatesAndDeletes() {
        Robolectric.setupContentProvider(TextProvider.class, TextContract.CONTENT_AUTHORITY);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("summary", "영수증");
        values.put("description", "합계 12,000원");
        Uri item = resolver.insert(TextContract.TextEntry.CONTENT_URI, values);
        values.put("summary", "견적서");
        assertEquals(1, resolver.update(item, values, null, null));
        assertEquals(1, resolver.delete(item, null, null));
        // Insert, update and delete each notify once; the third notification is for the item URI
        // itself.
        assertEquals(3, shadowOf(resolver).getNotifiedUris().size());
        assertEquals(item, shadowOf(resolver).getNotifiedUris().get(2).uri);
    }

    @Test
    public void backupIntoAFolderThatCannotBeMadeFails() throws Exception {
        // A file stands where the app's picture folder should be made.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A plain file named "taken" blocks a folder of that name from being made inside the
        // public pictures directory.
        new File(pictures, "taken").createNewFile();
        PathHelper.init("taken");
        // With that folder unmakeable, the backup task's doInBackground returns 100, and the Excel
        // export throws IOException.
        assertEquals(100, (int) new BackupTask(context, null, null, null).doInBackground());
        assertThrows(IOException.class, () -> DatabaseHelper.getDocumentDataExcel(new AtomicReference<>(context)));
    }
}
