/*
 * Exposes a SQLite database with a documents table and a biz_detail table through content URIs.
 * URI_MATCHER turns each URI into a match code. Every provider operation switches on that code to
 * pick the table, and for single-item URIs it replaces the caller's selection with an id filter.
 * DocumentDbHelper creates and migrates the schema, and onCreate opens it before any call arrives.
 * "Groups" are documents grouped by their integer date column. Inserts and deletes use that column
 * to decide whether listeners on GROUP_URI must be notified.
 */
package kr.cylevia.bizcardrecognition;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kr.cylevia.recognitionlib.util.DateHelper;
import kr.cylevia.recognitionlib.util.DebugUtil;

public class DocumentContentProvider extends ContentProvider {
	/**
	 * Match codes returned by URI_MATCHER; update, insert, delete, query and getType each switch
	 * on these values.
	 */
	public static final int DOC_ID    = 0; // for a single document by ID
	public static final int ALL_DOCS  = 1; // for whole documents
	public static final int GROUP_ID  = 2; // for documents of a single group date
	public static final int ALL_GROUP = 3; // for all group dates
	/**
	 * The number in a bizdetail/# URI is compared against p_id, not _id, in both update and query.
	 */
	public static final int BIZ_ID	   = 4;
	public static final int BIZ_ALL 	  = 5;
	
	public static final String TAG = DocumentContentProvider.class.getSimpleName();
	public static final String AUTHORITY = "kr.cylevia.bizcardrecognition";
    public static final String DOCUMENTS    = "document";
    public static final String GROUPS        = "groups";
    public static final String BIZCARDS        = "bizdetail";

    /**
     * These URIs are also the targets of notifyChange, so observers registered on them reload
     * after inserts and deletes.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DOCUMENTS);
	public static final Uri GROUP_URI   = Uri.parse("content://" + AUTHORITY + "/" + GROUPS);
	public static final Uri BIZCARD_URI   = Uri.parse("content://" + AUTHORITY + "/" + BIZCARDS);
	/**
	 * "#" only matches a numeric segment, so a URI like document/abc gives NO_MATCH and ends in
	 * the "Unknown URI" exception.
	 */
	public static final UriMatcher URI_MATCHER;
    /**
     * Assigned in onCreate; every operation reads through it, so none may run before the provider
     * is created.
     */
    public DocumentDbHelper dbHelper;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "document/#", DOC_ID);
        URI_MATCHER.addURI(AUTHORITY, DOCUMENTS, ALL_DOCS);
        URI_MATCHER.addURI(AUTHORITY, "groups/#", GROUP_ID);
        URI_MATCHER.addURI(AUTHORITY, GROUPS, ALL_GROUP);
        URI_MATCHER.addURI(AUTHORITY, "bizdetail/#", BIZ_ID);
        URI_MATCHER.addURI(AUTHORITY, BIZCARDS, BIZ_ALL);
    }

    /**
     * Column names of the documents table; the created and from_num columns are written as string
     * literals elsewhere.
     */
    public static class DocColumns {
		public static final String ID      = "_id";
		public static final String DATE    = "date";
		public static final String CONTENT = "content";
		public static final String PHOTO   = "photo_uri";
		public static final String KIND   = "kind";
	}
    
    /**
     * Column names of biz_detail; p_id groups several card rows under one parent value and is
     * indexed by biz_idx1.
     */
    public static class BizColumns {
		public static final String B_ID = "_id";
		public static final String P_ID = "p_id";
		public static final String NAME = "name";
		public static final String NUM_M = "num_m";
		public static final String NUM_O = "num_o";
		public static final String NUM_F = "num_f";
		public static final String EMAIL = "email";
		public static final String COMP = "company";
		public static final String POS = "position";
		public static final String ADDR = "address";
		public static final String W_URL = "w_url";
	}
    
    public static class DocumentDbHelper extends SQLiteOpenHelper {
    	public Context context;
        
		public DocumentDbHelper(Context ctx) {
			// Version 14 is compared with the version stored in the file, so opening an older file
			// runs onUpgrade with its oldVersion.
			super(ctx, "Transactions", null, 14);
			context = ctx;
			
			// Opening the database here runs onCreate or onUpgrade immediately. The following try
			// then attempts the biz_detail table on every construction. When the table already
			// exists, CREATE TABLE throws, and the catch also skips the index statement in the
			// same block.
			SQLiteDatabase db = this.getReadableDatabase();
			// Creates the biz_detail table; failures (e.g. table already exists) are ignored
			try{
				db.execSQL("CREATE TABLE "+ "biz_detail"
						+ " (" + BizColumns.B_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                    + BizColumns.P_ID + " INTEGER" + " DEFAULT" + " 0, "
	                    + BizColumns.NAME + " TEXT, "
	                    + BizColumns.NUM_M + " TEXT, "
	                    + BizColumns.NUM_O + " TEXT, "
	                    + BizColumns.NUM_F + " TEXT, "
	                    + BizColumns.EMAIL + " TEXT, "
	                    + BizColumns.COMP + " TEXT, "
	                    + BizColumns.POS + " TEXT, "
	                    + BizColumns.ADDR + " TEXT, "
	                    + BizColumns.W_URL + " TEXT"
	                    + ");");
				db.execSQL("CREATE INDEX biz_idx1 ON biz_detail ("+BizColumns.P_ID+");");
			}catch(Exception ex){
			}
		}
		
		/**
		 * None of these statements uses IF EXISTS, so a missing index or table throws; onUpgrade
		 * calls this only for old versions 6 through 13.
		 */
		public final void dropRecommendTables(SQLiteDatabase db) {
			db.execSQL("DROP INDEX recommend_idx1");
			db.execSQL("DROP INDEX recommend_idx2");
			db.execSQL("DROP INDEX recommend_idx3");
			db.execSQL("DROP TABLE recommend");
		}
		
		/**
		 * Adds the date column with default 0, then backfills each row as
		 * DateHelper.getValue(created).
		 */
		public final void addDateColumn(SQLiteDatabase db) {
			db.execSQL(String.format("ALTER TABLE %s ADD %s INTEGER DEFAULT 0;",
					"documents", DocColumns.DATE));
			
			// Make DateInt data using the stored millisecond-time;
			Cursor c = db.query("documents", new String[]{DocColumns.ID, "created"}, 
					null, null, null, null, DocColumns.ID + " ASC");
			// With a null cursor nothing is backfilled and every row keeps date 0.
			if (c != null) {
				// Record the results to the list first, then update the data.
				List<Pair<Integer,Integer>> updateData = new ArrayList<Pair<Integer,Integer>>();
				while (c.moveToNext()) {
					int id = c.getInt(0);
					long created = c.getLong(1);
					updateData.add(new Pair<Integer, Integer>(id, DateHelper.getValue(created)));
				}
				c.close();
				for (Pair<Integer,Integer> item : updateData) {
					// Both values are integers formatted with %d, so the statement needs no
					// quoting or bound arguments.
					db.execSQL(String.format(Locale.getDefault(), "UPDATE %s SET %s = %d WHERE %s = %d",
							"documents", DocColumns.DATE, item.second, DocColumns.ID, item.first));
				}
			}
		}
		
		/**
		 * Without IF NOT EXISTS this throws if doc_idx1 or doc_idx2 is already present.
		 */
		public final void createDocumentIndexes(SQLiteDatabase db) {
			db.execSQL("CREATE INDEX doc_idx1 ON " + "documents" + " (created, content);");
			db.execSQL("CREATE INDEX doc_idx2 ON " + "documents" + " (content);");
		}
		
		public final void dropLogTables(SQLiteDatabase db) {
			db.execSQL("DROP INDEX log_idx1");
			db.execSQL("DROP INDEX lastid_idx1");
			db.execSQL("DROP TABLE log");
			db.execSQL("DROP TABLE lastid");
		}
		
		public final void dropMmsConfigTables(SQLiteDatabase db) {
			db.execSQL("DROP INDEX mmsconfig_idx1");
			db.execSQL("DROP INDEX mmsconfig_idx2");
			db.execSQL("DROP TABLE mms_config");
		}
		
		public final void addFromNumColumn(SQLiteDatabase db) {
			// Existing rows receive the default '' for from_num.
			db.execSQL("ALTER TABLE documents ADD from_num TEXT DEFAULT '';");
			db.execSQL("CREATE INDEX doc_idx3 ON documents (from_num, content);");
		}
		
		/**
		 * Uses IF NOT EXISTS on both statements, so it can run repeatedly without error; onUpgrade
		 * calls it before and after the version steps.
		 */
		public final void createBizDetailTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS "+ "biz_detail"
					+ " (" + BizColumns.B_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BizColumns.P_ID + " INTEGER" + " DEFAULT" + " 0, "
                    + BizColumns.NAME + " TEXT, "
                    + BizColumns.NUM_M + " TEXT, "
                    + BizColumns.NUM_O + " TEXT, "
                    + BizColumns.NUM_F + " TEXT, "
                    + BizColumns.EMAIL + " TEXT, "
                    + BizColumns.COMP + " TEXT, "
                    + BizColumns.POS + " TEXT, "
                    + BizColumns.ADDR + " TEXT, "
                    + BizColumns.W_URL + " TEXT"
                    + ");");
			db.execSQL("CREATE INDEX IF NOT EXISTS biz_idx1 ON biz_detail ("+BizColumns.P_ID+");");
		}
    	
        @Override
        public void onCreate(SQLiteDatabase db) {
        	// Builds the current schema directly, including date, from_num, kind and all three
        	// indexes, so a fresh install never needs the onUpgrade steps.
        	db.execSQL("CREATE TABLE "+ "documents"
                    + " (" + DocColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DocColumns.DATE + " INTEGER" + " DEFAULT" + " 0, "
                    + "created" + " INTEGER, "
                    + "from_num" + " TEXT DEFAULT '', "
                    + DocColumns.PHOTO + " TEXT, "
                    + DocColumns.CONTENT + " TEXT, "
                    + DocColumns.KIND + " INTEGER DEFAULT 0"
                    + ");");
        	db.execSQL("CREATE INDEX doc_idx1 ON " + "documents" + " (created, content);");
        	db.execSQL("CREATE INDEX doc_idx2 ON " + "documents" + " (content);");
        	db.execSQL("CREATE INDEX doc_idx3 ON " + "documents" + " (from_num, content);");
        	
        	db.execSQL("CREATE TABLE "+ "biz_detail"
					+ " (" + BizColumns.B_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + BizColumns.P_ID + " INTEGER" + " DEFAULT" + " 0, "
                    + BizColumns.NAME + " TEXT, "
                    + BizColumns.NUM_M + " TEXT, "
                    + BizColumns.NUM_O + " TEXT, "
                    + BizColumns.NUM_F + " TEXT, "
                    + BizColumns.EMAIL + " TEXT, "
                    + BizColumns.COMP + " TEXT, "
                    + BizColumns.POS + " TEXT, "
                    + BizColumns.ADDR + " TEXT, "
                    + BizColumns.W_URL + " TEXT"
                    + ");");
			db.execSQL("CREATE INDEX biz_idx1 ON biz_detail ("+BizColumns.P_ID+");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Creating biz_detail first does not depend on any step below, which only touch the
        	// documents, log, mms_config and recommend objects.
        	createBizDetailTable(db);
        	
        	// Apply the schema changes needed by each older version
        	if (oldVersion <= 1) {
        		addDateColumn(db);
        	}
        	
        	if (oldVersion <= 4) {
        		createDocumentIndexes(db);
        	}
        	
        	if (oldVersion <= 5) {
        		dropLogTables(db);
        	}
        	
        	if (oldVersion <= 7) {
        		dropMmsConfigTables(db);
        	}
        	
        	if (oldVersion <= 8) {
        		addFromNumColumn(db);
        	}
        	
        	// Bounded below as well as above, because the recommend tables are dropped only for
        	// versions that are taken to have them.
        	if (oldVersion >= 6 && oldVersion <= 13) {
        		dropRecommendTables(db);
        	}
        	
        	createBizDetailTable(db);
        }
    }
    
	@Override
	public boolean onCreate() {
		 // Opening the database here makes schema creation and migration happen at provider start
		 // instead of on the first query.
		 dbHelper = new DocumentDbHelper(getContext());
		 @SuppressWarnings("unused")
		SQLiteDatabase db = dbHelper.getReadableDatabase();
	// 커넥션 맺어지는 영역...
	    	
        return true;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
			@Nullable String[] selectionArgs) {
		// URI Check for Update operation only
		String selectionClause = selection;
		String tableName = null;
		switch (URI_MATCHER.match(uri)) {
		case ALL_DOCS:
			// Only the document cases reject an empty value set; the biz cases pass whatever
			// values arrive straight to db.update.
			if (values == null || 0 == values.size()) {
				throw new SQLException("Cannot update empty value set");
			}
			tableName = "documents";
			break;
		case DOC_ID:
			tableName = "documents";
			// The caller's selection and arguments are discarded and replaced by an _id filter
			// built from the last path segment.
			selectionArgs = new String[]{uri.getLastPathSegment()};
			selectionClause = "_id=?";
			if (values == null || 0 == values.size()) {
				throw new SQLException("Cannot update empty value set");
			}
			break;
		case BIZ_ALL:
			tableName = "biz_detail";
			break;
		case BIZ_ID:
			tableName = "biz_detail";
			selectionArgs = new String[]{uri.getLastPathSegment()};
			// Filters by p_id, so one bizdetail/# update can change every card row sharing that
			// parent value.
			selectionClause = "p_id=?";
			break;
		case ALL_GROUP:
		case GROUP_ID:
			throw new IllegalArgumentException("update operation not supported for uri " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Update Database
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int changed = 0;
		try {
			db.beginTransaction();
			changed = db.update(tableName, values, selectionClause, selectionArgs);
			// Returning here leaves the transaction unmarked, so the finally block ends it without
			// committing; no rows changed, so nothing is lost.
			if (changed == 0) {
				return 0;
			} else if (changed > 0) {
				Context context = getContext();
		        if (context == null)
		        	throw new NullPointerException("context is null!");
		        ContentResolver cr = context.getContentResolver();
		        // Only the given URI is notified, and this happens before the transaction commits.
		        cr.notifyChange(uri, null);
			} else {
				throw new SQLException("Failed to update values into" + uri);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return changed;
	}
	@Override
	@Nullable
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
		// Both empty values and a null context fail before any table is chosen or the database is
		// opened.
		if (values == null || 0 == values.size()) {
			throw new SQLException("Cannot insert empty value set");
		}
		// 얘 아래 context != null이 아닐때는 여기 아래에서 nullpointException생김...
		Context context = getContext();
		if (context == null) {
        	throw new NullPointerException("context is null!");
		}
		boolean needChangeGroups = false; // (for whether new group or not)
		// URI Check for Insert operation only
		String tableName = null;
		switch (URI_MATCHER.match(uri)) {
		case ALL_DOCS:
			tableName = "documents";
			// A single timestamp feeds both created and date, so the two stay consistent when the
			// caller supplies neither.
			long timeStamp = System.currentTimeMillis();
			if (!values.containsKey("created")) {
				values.put("created", timeStamp);
			}
			if (!values.containsKey(DocColumns.DATE)) {
				values.put(DocColumns.DATE, DateHelper.getValue(timeStamp));
			}
			// Checked before the insert: true means this row starts a new date group, so group
			// listeners must hear about it afterwards.
			needChangeGroups = !hasDocumentsOnDate(values.getAsInteger(DocColumns.DATE));
			break;
		case BIZ_ALL:
			tableName = "biz_detail";
			break;
		case DOC_ID:
		case ALL_GROUP:
		case GROUP_ID:
			throw new IllegalArgumentException("insert operation not supported for uri " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Insert into Database
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			// SQLiteDatabase.insert returns -1 on failure, which leads to the SQLException below.
			long newId = db.insert(tableName, null, values);
			if (newId > -1) {
				Uri newUri = ContentUris.withAppendedId(uri, newId);
				switch (URI_MATCHER.match(uri)) {
				case ALL_DOCS:
					 context.getContentResolver().notifyChange(uri, null);
					 if (needChangeGroups) {
						 context.getContentResolver().notifyChange(CONTENT_URI, null);
						 context.getContentResolver().notifyChange(GROUP_URI, null);
					 }
					 break;
				case BIZ_ALL:
					// ignore notify
					break;
				default:
					break;
				}
				db.setTransactionSuccessful();
				return newUri;
			} else {
				// Throwing inside the try skips setTransactionSuccessful, so the finally block
				// rolls the transaction back.
				throw new SQLException("Failed to insert values into" + uri);
			}
			
		} finally {
			db.endTransaction();
		}
	}
	
	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
		// Only document URIs can be deleted; both bizdetail URIs reach the default branch and
		// throw "Unknown URI".
		switch (URI_MATCHER.match(uri)) {
		case ALL_DOCS:
			return deleteDocuments(uri, selection, selectionArgs);
		case DOC_ID:
			selectionArgs = new String[]{uri.getLastPathSegment()};
			return deleteDocuments(uri, "_id=?", selectionArgs);
		case ALL_GROUP:
		case GROUP_ID:
			throw new IllegalArgumentException("delete operation not supported for uri " + uri);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	@Override
	@Nullable
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
			@Nullable String[] selectionArgs, @Nullable String sortOrder) {
		// A null context is caught here and the query returns null, whereas the other operations
		// let the exception escape.
		ContentResolver cr;
		try{
			 Context context = getContext();
		        if (context == null)
		        	throw new NullPointerException("context is null!");
		        cr = context.getContentResolver();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
			
		String tableName = null;
		String groupBy = null;
		switch (URI_MATCHER.match(uri)) {
		case ALL_DOCS:
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "created DESC";
			}
			tableName = "documents";
			break;
		case DOC_ID:
			selectionArgs = new String[]{uri.getLastPathSegment()};
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = "created DESC";
			}
			selection = "_id=?";
			tableName = "documents";
			break;
		// Grouping by date yields one row per distinct date; per SQLite rules, the columns that
		// are not aggregated come from one row of each group.
		case ALL_GROUP: // for group-by date
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = DocColumns.DATE + " DESC";
			}
			tableName = "documents";
			groupBy = DocColumns.DATE;
			break;
		case GROUP_ID:  // for documents of the given group date
			selectionArgs = new String[]{uri.getLastPathSegment()};
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = DocColumns.DATE + " DESC";
			}
			// Selects a single date and also groups by it, so the result has at most one row.
			selection = DocColumns.DATE + "=?";
			tableName = "documents";
			groupBy = DocColumns.DATE;
			break;
		case BIZ_ALL:
			if (TextUtils.isEmpty(sortOrder)) {
				// The default sort names "_id", which is also B_ID in biz_detail; grouping by p_id
				// returns one row per parent value.
				sortOrder = DocColumns.ID + " ASC";
			}
			tableName = "biz_detail";
			groupBy = BizColumns.P_ID;
			break;
		case BIZ_ID:
			selectionArgs = new String[]{uri.getLastPathSegment()};
			if (TextUtils.isEmpty(sortOrder)) {
				sortOrder = BizColumns.B_ID + " DESC";
			}
			selection = BizColumns.P_ID + "=?";
			tableName = "biz_detail";
			groupBy = null;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName);
		Cursor c = builder.query(db, projection, selection, selectionArgs, 
				groupBy, null, sortOrder, null);
		if (c != null) {
			// Registers the cursor with the resolver, so a later notifyChange on this URI tells
			// its observers to requery.
			c.setNotificationUri(cr,  uri);
		}
		return c;
	}
	
	@Override
	@Nullable
	public String getType(@NonNull Uri uri) {
			// Bizdetail URIs have no type here and throw like unknown ones.
			switch (URI_MATCHER.match(uri)) {
			case DOC_ID:
				return "vnd.android.cursor.dir/vnd.ocr.document";
			case ALL_DOCS:
				return "vnd.android.cursor.item/vnd.ocr.documents";
			case GROUP_ID:
				return "vnd.android.cursor.item/vnd.ocr.groups";
			case ALL_GROUP:
				return "vnd.android.cursor.item/vnd.ocr.groups"; 
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
	}

	/**
	 * Counts documents whose date column equals value; the count is compared as a string argument
	 * against the integer column.
	 */
	public final boolean hasDocumentsOnDate(Integer value) {
		boolean hasDocument = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("documents");
		Cursor c = null;
		try {
			String[] projection = new String[]{
					MessageFormat.format("count({0})", DocColumns.ID)
			};
			String selection = DocColumns.DATE + "=?";
			String[] selectionArgs = new String[]{
					value.toString()
			};
			c = qb.query(db, projection, selection, selectionArgs, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					// A count above zero means at least one document still has this date.
					hasDocument = (c.getInt(0) > 0);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return hasDocument;
	}
	
	/**
	 * Delete documents matched to the given parameters, together with their photo files.
	 * @param uri the Uri to notify about the change
	 * @return the number of rows deleted
	 */
	public final int deleteDocuments(@NonNull  Uri uri, @Nullable String selection, 
						@Nullable String[] selectionArgs) {
		int deleted = 0;
		Set<Integer> dates = new HashSet<>(); 
		SQLiteQueryBuilder querybuilder;
		// 1. Scan query target
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		querybuilder = new SQLiteQueryBuilder();
		querybuilder.setTables("documents");
		String[] columns = new String[]{DocColumns.ID, DocColumns.KIND, DocColumns.PHOTO, DocColumns.DATE};
		// The caller's selection and args are applied as given, so a null selection scans every
		// document.
		Cursor c = querybuilder.query(db, columns, selection, selectionArgs, 
				null, null, "_id ASC", null);
		if (c != null) {
			// 1-1. delete files with query results
			StringBuilder sb = new StringBuilder();
			List<String> argList = new ArrayList<String>();
			int idIndex = c.getColumnIndex(DocColumns.ID);
			int kindIndex = c.getColumnIndex(DocColumns.KIND);
			int uriIndex = c.getColumnIndex(DocColumns.PHOTO);
			int dateIndex = c.getColumnIndex(DocColumns.DATE);
			while (c.moveToNext()) {
				Long id = c.getLong(idIndex);
				int date = c.getInt(dateIndex);
				dates.add(date);
				int kind = c.getInt(kindIndex);
				// Only kinds 0 and 1 have their photo file removed; rows of other kinds are
				// deleted but their files stay.
				if (kind == 0 || kind == 1) {
					String photoUri = c.getString(uriIndex);
					if (!TextUtils.isEmpty(photoUri)) {
						File file = new File(photoUri);
						if (file.exists()) {
							boolean deleteResult = file.delete();
							// A file that cannot be removed is only logged; its row is still
							// deleted below.
							if (deleteResult == false) {
								DebugUtil.e(TAG, MessageFormat.format("문서 (id[{0}] group[{1}]) 삭제중 파일({2}) 삭제 실패", 
										id, date, file.getAbsolutePath()));
							}
						}
					}
				}
				if (sb.length() > 0) {
					sb.append(" or ");
				}
				// Builds one placeholder per found row: for rows 3 and 8 the clause becomes "_id=?
				// or _id=?" with arguments ["3","8"].
				sb.append("_id=?");
				argList.add(id.toString());
			}
			c.close();
			// 1-2. delete documents with query results
			db = dbHelper.getWritableDatabase();
			// The ids found by the scan replace the caller's arguments, so the delete hits exactly
			// the rows scanned above.
			selectionArgs = argList.toArray(new String[argList.size()]);
			// With no rows found the condition is empty, which would delete every document.
			if (sb.length() > 0) {
				deleted = db.delete("documents", sb.toString(), selectionArgs);
			}
		}
		// 2. Notify changes to related date
		boolean deleteGroups = false;
		// Runs after the rows are gone; once one date has no documents left, short-circuiting
		// skips the checks for the remaining dates.
		for (int date : dates) {
			deleteGroups = deleteGroups || !hasDocumentsOnDate(date);
		}
		Context context = getContext();
        if (context == null)
        	throw new NullPointerException("context is null!");
        ContentResolver cr = context.getContentResolver();
		// These notifications fire even when nothing was deleted; GROUP_URI is added only when a
		// date group was emptied.
		cr.notifyChange(uri, null);
		cr.notifyChange(CONTENT_URI, null); // documents changed
		if (deleteGroups) {
			cr.notifyChange(GROUP_URI, null);
		}
		return deleted;
	}
}
