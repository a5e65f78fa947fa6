// Stand-in for the Android contacts provider (authority com.android.contacts, ContactsContract), a
// system program the host does not have. Runs and tests register it with
// Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts"); it is
// not in the manifest, since a device already has the real one. SQLite-backed, it answers only
// what ContactHelper asks: raw contacts, data rows by mimetype (name, phone, email, organization,
// postal address, website, photo, group membership), phone rows, groups (deleting one marks it
// deleted), phone lookup, a contact's photo, and applyBatch with back references in one
// transaction. No aggregation: a raw contact is its own contact unless CONTACT_ID is given.
package kr.cylevia.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ContactsProviderStandIn extends ContentProvider {
    private static final int RAW_CONTACTS = 1, DATA = 2, PHONES = 3, GROUPS = 4, GROUP_ID = 5, PHONE_LOOKUP = 6, CONTACT_PHOTO = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups/#", GROUP_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, aggregation_mode INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, data1, data2, data3, data4, data5, data6, data7, data8, data9,"
                        + " data10, data11, data12, data13, data14, data15 BLOB)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, sourceid TEXT, title TEXT,"
                        + " group_visible INTEGER NOT NULL DEFAULT 0, account_name TEXT, account_type TEXT,"
                        + " should_sync INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)");
                // A data row with its raw contact's columns and its contact's name and phone flag.
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id, r.account_name, r.account_type,"
                        + " (SELECT n.data1 FROM data n JOIN raw_contacts nr ON n.raw_contact_id = nr._id"
                        + "  WHERE nr.contact_id = r.contact_id AND n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'"
                        + "  ORDER BY n._id LIMIT 1) AS display_name,"
                        + " EXISTS (SELECT 1 FROM data p JOIN raw_contacts pr ON p.raw_contact_id = pr._id"
                        + "  WHERE pr.contact_id = r.contact_id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                        + " 0 AS times_used, 0 AS last_time_used, 0 AS times_contacted, 0 AS last_time_contacted,"
                        + " 0 AS contact_last_updated_timestamp, 0 AS raw_contact_is_user_profile"
                        + " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case DATA:
                // A contact with no StructuredName row reads a null display_name here, whereas the
                // platform provider falls back to its nickname, organization, phone or email.
                return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                return db.query("view_data", projection, where("mimetype = ?", selection),
                        args(Phone.CONTENT_ITEM_TYPE, selectionArgs), null, null, sortOrder);
            case GROUPS:
                return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT_PHOTO:
                return db.query("view_data", projection, "contact_id = ? AND mimetype = ?",
                        new String[]{uri.getPathSegments().get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null, null, "_id");
            case PHONE_LOOKUP:
                // One row per contact having a number that PhoneNumberUtils.compare matches.
                String[] columns = projection != null ? projection : new String[]{"_id", "display_name", "number"};
                MatrixCursor result = new MatrixCursor(columns);
                Set<Long> seen = new HashSet<>();
                try (Cursor c = db.query("view_data", null, "mimetype = ?", new String[]{Phone.CONTENT_ITEM_TYPE}, null, null, "_id")) {
                    while (c.moveToNext()) {
                        long contactId = c.getLong(c.getColumnIndexOrThrow("contact_id"));
                        String number = c.getString(c.getColumnIndexOrThrow(Phone.NUMBER));
                        if (!PhoneNumberUtils.compare(uri.getLastPathSegment(), number) || !seen.add(contactId)) {
                            continue;
                        }
                        Object[] row = new Object[columns.length];
                        for (int i = 0; i < columns.length; i++) {
                            row[i] = columns[i].equals("_id") ? (Object) contactId
                                    : columns[i].equals("number") ? number : c.getString(c.getColumnIndexOrThrow(columns[i]));
                        }
                        result.addRow(row);
                    }
                }
                return result;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        values = values == null ? new ContentValues() : new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                long id = db.insertOrThrow("raw_contacts", ContactsContract.RawContacts.ACCOUNT_NAME, values);
                if (values.getAsLong(ContactsContract.RawContacts.CONTACT_ID) == null) {
                    ContentValues contact = new ContentValues();
                    contact.put(ContactsContract.RawContacts.CONTACT_ID, id);
                    db.update("raw_contacts", contact, "_id = ?", new String[]{Long.toString(id)});
                }
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case DATA: {
                // A membership given by the group's source id is stored by the group's row id.
                if (values.containsKey(GroupMembership.GROUP_SOURCE_ID)) {
                    String sourceId = values.getAsString(GroupMembership.GROUP_SOURCE_ID);
                    values.remove(GroupMembership.GROUP_SOURCE_ID);
                    try (Cursor c = db.query("groups", new String[]{"_id"}, "sourceid = ?", new String[]{sourceId}, null, null, "_id")) {
                        // A source id that matches no group leaves the row without a group row id,
                        // whereas the platform provider creates the missing group.
                        if (c.moveToFirst()) {
                            values.put(GroupMembership.GROUP_ROW_ID, c.getLong(0));
                        }
                    }
                }
                // Values are stored as given, with no derived columns filled, unlike the platform
                // provider, which for example fills a phone's normalized number.
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values));
            }
            case GROUPS:
                return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insertOrThrow("groups", null, values));
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only data rows can be updated here; the platform provider also updates raw contacts,
        // groups and other tables.
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        // The selection may name the view's columns (CONTACT_ID), so rows are picked through it.
        return helper.getWritableDatabase().update("data", values,
                "_id IN (SELECT _id FROM view_data" + (selection != null ? " WHERE " + selection : "") + ")", selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only a single group can be deleted here, and any other URI throws, while the platform
        // provider also deletes raw contacts, data rows and more.
        if (MATCHER.match(uri) != GROUP_ID) {
            throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        ContentValues deleted = new ContentValues();
        deleted.put(ContactsContract.Groups.DELETED, 1);
        return helper.getWritableDatabase().update("groups", deleted, where("_id = ?", selection),
                args(Long.toString(ContentUris.parseId(uri)), selectionArgs));
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, unlike the platform provider, which returns each
        // URI's directory or item type.
        return null;
    }

    private static String where(String fixed, String selection) {
        return selection == null || selection.isEmpty() ? fixed : fixed + " AND (" + selection + ")";
    }

    /** The fixed condition's value, then the caller's own arguments. */
    private static String[] args(String fixed, String[] selectionArgs) {
        String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        all[0] = fixed;
        if (selectionArgs != null) System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }
}
