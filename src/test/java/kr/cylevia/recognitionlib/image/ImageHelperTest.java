/*
 * Robolectric tests of the image helpers. One draws FastBitmapDrawable.NULL_DRAWABLE and reads its
 * sizes. One gives ImageHelper.convertImageToPDF a file that is not an image. One resolves a
 * content URI through OneRowProvider, whose static field keeps the cursor so the test can check it
 * was closed afterward.
 */
package kr.cylevia.recognitionlib.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The placeholder drawable, PDF conversion and content-address lookup. */
@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {

    /** Answers every query with one _data row and keeps the cursor it gave. */
    public static class OneRowProvider extends ContentProvider {
        /**
         * This field is overwritten on every query, so it holds only the cursor from the last
         * lookup.
         */
        static MatrixCursor given;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The single "_data" column carries the file path that the lookup is expected to
            // return.
            given = new MatrixCursor(new String[]{"_data"});
            given.addRow(new Object[]{"/sdcard/a.jpg"});
            return given;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void placeholderDrawsNothingAndHasNoSize() {
        // Drawing onto a 4 by 4 bitmap only has to complete without throwing.
        FastBitmapDrawable.NULL_DRAWABLE.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // A Drawable reports −1 when it has no intrinsic size. Its minimum size then falls back to
        // 0, as the next two asserts expect.
        assertEquals(-1, FastBitmapDrawable.NULL_DRAWABLE.getIntrinsicWidth());
        assertEquals(-1, FastBitmapDrawable.NULL_DRAWABLE.getIntrinsicHeight());
        assertEquals(0, FastBitmapDrawable.NULL_DRAWABLE.getMinimumWidth());
        assertEquals(0, FastBitmapDrawable.NULL_DRAWABLE.getMinimumHeight());
    }

    @Test
    public void unreadableSourceLeavesNoPdfBehind() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File source = new File(dir, "notes.jpg"), pdf = new File(dir, "notes.pdf");
        // Text stored under a .jpg name cannot be decoded as an image, which forces the conversion
        // to fail.
        try (FileWriter w = new FileWriter(source)) {
            w.write("no image");
        }
        assertFalse(ImageHelper.convertImageToPDF(source.getPath(), pdf.getPath()));
        // A failed conversion must leave no partial PDF file behind.
        assertFalse(pdf.exists());
    }

    @Test
    public void contentAddressLookupClosesItsCursor() {
        Robolectric.setupContentProvider(OneRowProvider.class, "media.test");
        assertEquals("/sdcard/a.jpg", ImageHelper.getImagePathFromContentUri(RuntimeEnvironment.getApplication(),
                Uri.parse("content://media.test/images/1")));
        assertTrue(OneRowProvider.given.isClosed());
    }
}
