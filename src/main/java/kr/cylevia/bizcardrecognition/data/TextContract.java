package kr.cylevia.bizcardrecognition.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * URIs of TextProvider, whose authority and "texts" path TextProvider's matcher uses.
 */
public class TextContract {
    public static final String CONTENT_AUTHORITY = "com.myapps.documentscanner";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final class TextEntry {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("texts").build();

        /** The item URI "texts/#" of the given row id. */
        public static Uri buildTextUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
