/*
 * Static helpers that read and write two kinds of rows through the app's content provider:
 * document rows (photo_uri, content, kind, and a date used for grouping) and business-card rows
 * (name, phone numbers, email, company, position, address, web url). Every method acquires a
 * ContentProviderClient, runs a single query, insert, update or delete, and releases the client in
 * a finally block, so no client is held between calls. The query methods build their SQL selection
 * strings by concatenation, and search text goes through ChoSearchQuery for both the clause and
 * its arguments. Two export methods copy every row of a provider query into an .xls sheet using
 * jxl. A RemoteException is printed and becomes null, 0 or a plain return.
 */
package kr.cylevia.bizcardrecognition.util;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import kr.cylevia.bizcardrecognition.DocumentContentProvider;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.PathHelper;

public class DatabaseHelper {
	/**
	 * Log tag passed to DebugUtil by deleteDocuments and the export methods. It is public and not
	 * final, so any caller can reassign it.
	 */
	public static String TAG = "DatabaseHelper";

	/**
	 * Alias given to the count(_id) column in the getGroups projection. Readers of the group
	 * cursor look up each group's row count by this name.
	 */
	public static final String COL_NAME_COUNT = "COUNT";

	/**
	 * Returns a cursor over GROUP_URI with _id, date and a per-row count, filtered by optional
	 * search text and an optional list of kinds. A null or empty query and a null or empty kinds
	 * list leave the selection an empty string. The client is released before returning, the
	 * caller owns and closes the cursor, and null comes back only on RemoteException.
	 */
	public static Cursor getGroups(Context context, String query, List<Integer> kinds) {
		ContentProviderClient client = null;
		try {
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);
			// Only RemoteException is caught below, so this exception reaches the caller instead
			// of turning into a null return.
			if (client == null) {
				throw new NullPointerException("client is null!");
			}

			StringBuilder selection = new StringBuilder();

			// search condition
			if (!TextUtils.isEmpty(query)) {
				// Parentheses keep any OR inside the search clause from mixing with the AND added
				// for kinds.
				selection.append(String.format(Locale.getDefault(), "(%s)", ChoSearchQuery.makeQuery(query), null));
			}

			// where kind = x
			if (kinds != null && !kinds.isEmpty()) {
				StringBuilder sbQuery = new StringBuilder();

				// Kinds are joined with OR, so for example kinds [1, 3] build "kind = 1 OR kind =
				// 3".
				for (Integer kind : kinds) {
					if (sbQuery.length() > 0) {
						sbQuery.append(" OR ");
					}
					sbQuery.append(String.format(Locale.getDefault(), "%s = %d", "kind", kind));
				}

				// AND is added only when a search clause came first, so a filter on kinds alone
				// starts directly with "(kind = ...".
				if (selection.length() > 0) {
					selection.append(" AND ");
				}

				// With both filters present, the result has the form "(search) AND (kind = 1 OR
				// kind = 3)".
				selection.append(String.format("(%s)", sbQuery.toString()));
			}

			// The third column is built as "count(_id) as COUNT", which readers fetch through
			// COL_NAME_COUNT.
			String[] projections = new String[]{
					"_id",
					"date",
					String.format("count(%s) as %s", "_id", COL_NAME_COUNT)
			};

			String sortOrder = null;

			// The selection arguments are built from the same query string as the clause at 48.
			// They are passed even when query was empty and no clause was added.
			return client.query(
					DocumentContentProvider.GROUP_URI,
					projections, selection.toString(), ChoSearchQuery.makeArgs(query), sortOrder);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
		return null;
	}

	/**
	 * Returns document rows of CONTENT_URI for one date value, using the caller's projection and
	 * the same optional search and kind filters as getGroups. The selection always starts with the
	 * date equality, so every later condition is prefixed with AND. Returns null only on
	 * RemoteException, and the caller closes the cursor.
	 */
	public static Cursor getChildDocuments(Context context, Integer date, String[] projections, String query, List<Integer> kinds) {
		ContentProviderClient client = null;
		try {
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}

			StringBuilder selection = new StringBuilder();

			// where date = x
			selection.append(String.format(Locale.getDefault(), "%s = %d", "date", date));

			// search condition
			if (!TextUtils.isEmpty(query)) {
				// The search clause is parenthesised after the date condition, giving for example
				// "date = 5 And (search)".
				selection.append(String.format(Locale.getDefault(), " And (%s)", ChoSearchQuery.makeQuery(query), null));
			}

			// where kind = x
			if (kinds != null && !kinds.isEmpty()) {
				StringBuilder sbQuery = new StringBuilder();

				for (Integer kind : kinds) {
					if (sbQuery.length() > 0) {
						sbQuery.append(" OR ");
					}
					sbQuery.append(String.format(Locale.getDefault(), "%s = %d", "kind", kind));
				}

				// Kinds are ORed inside one group, so date 5 with kinds [2] gives "date = 5 AND
				// (kind = 2)".
				selection.append(String.format(" AND (%s)", sbQuery.toString()));
			}

			// A null sort order leaves the row order to the provider.
			return client.query(
					DocumentContentProvider.CONTENT_URI,
					projections, selection.toString(), ChoSearchQuery.makeArgs(query), null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
		return null;
	}

	/**
	 * Inserts one document row and returns the URI the provider gives back. Both photoUri and
	 * content are required: if either is null the method returns null without contacting the
	 * provider. It also returns null on RemoteException.
	 */
	public static Uri saveDocument(Context context, String photoUri, String content, int kind) {
		ContentProviderClient client = null;
		if (photoUri == null || content == null) {
			return null;
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put("photo_uri", photoUri);
			cv.put("content", content);
			cv.put("kind", kind);

			ContentResolver cr = context.getContentResolver();
			client = cr.acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			return client.insert(DocumentContentProvider.CONTENT_URI, cv);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
		return null;
	}

	/**
	 * Same insert as saveDocument, except only content is required. A null photoUri is put into
	 * the ContentValues as a null value for photo_uri.
	 */
	public static Uri saveVoice(Context context, String photoUri, String content, int kind) {
		ContentProviderClient client = null;
		if (content == null) {
			return null;
		}

		try {
			ContentValues cv = new ContentValues();
			cv.put("photo_uri", photoUri);
			cv.put("content", content);
			cv.put("kind", kind);

			ContentResolver cr = context.getContentResolver();
			client = cr.acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			return client.insert(DocumentContentProvider.CONTENT_URI, cv);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
		return null;
	}


	/**
	 * Reads photo_uri for a single document by appending the id to CONTENT_URI as a path segment.
	 * A null id throws at id.toString(), outside the caught RemoteException.
	 */
	public static String getDocumentPhotoPath(Context context, Integer id) {
		ContentProviderClient client = null;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.CONTENT_URI, id.toString());
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);

			if (client == null) {
				throw new NullPointerException("client is null!");
			}

			cursor = client.query(uri, new String[]{"photo_uri"}, null, null, null);

			if (cursor == null) {
				throw new NullPointerException("cursor is null!");
			}

			// The result of moveToFirst is not checked, so the id must match a row. With an empty
			// cursor the read below throws instead of returning null.
			cursor.moveToFirst();
			return cursor.getString(cursor.getColumnIndex("photo_uri"));
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			// The string has already been read out, so the cursor can be closed before the client
			// is released.
			if (cursor != null) {
				cursor.close();
			}

			if (client != null) {
				client.release();
			}
		}
		return null;
	}

	/**
	 * Replaces only the content column of the row addressed by id. A null content returns at once,
	 * and the number of updated rows is ignored.
	 */
	public static void updateDocumentText(Context context, Integer id, String content) {
		if (content == null){
			return;
		}
		
		ContentProviderClient client = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.CONTENT_URI, id.toString());
			ContentValues cv = new ContentValues();
			cv.put("content", content);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.update(uri, cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}


	/**
	 * Deletes the documents whose _id values are in ids by joining one equality per id. A null set
	 * throws in the loop before any client is acquired.
	 */
	public static void deleteDocuments(Context context, Set<Integer> ids) {
		ContentProviderClient client = null;
		try {
			StringBuilder sbQuery = new StringBuilder();
			for (Integer id : ids) {
				if (sbQuery.length() > 0) {
					sbQuery.append(" or ");
				}
				// For example, {4, 9} builds "_id = 4 or _id = 9". Set iteration order only
				// changes the order of the terms.
				sbQuery.append(String.format(Locale.getDefault(), "%s = %d", "_id", id));
			}

			String selection = null;

			// delete all of table
			if (sbQuery.length() == 0) {
				DebugUtil.d(TAG, "delete all documents!");
			}
			// delete selected items
			else {
				selection = sbQuery.toString();
				DebugUtil.d(TAG, String.format("delete documents selection [%s]", selection));
			}

			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.delete(DocumentContentProvider.CONTENT_URI, selection, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}


	/**
	 * Exports rows of a GROUP_URI query (_id, date, photo_uri, content, kind) to backup_2.xls in
	 * the directory from PathHelper.getAppImageDirWithDate(), one sheet row per cursor row. The
	 * context is read once from the AtomicReference when the client is acquired. A workbook
	 * IOException and any failure from write() or close() reach the caller. A WriteException on a
	 * single row is printed and that row's remaining cells are skipped.
	 */
	public static void getDocumentDataExcel(AtomicReference<Context> ref) throws IOException, WriteException {
        WritableWorkbook wb = null;
        WritableSheet ws = null;
        ContentProviderClient client = null;
        Cursor cursor = null;

        try {
            client = ref.get().getContentResolver().acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);
            // This exception and the cursor check at 308 are not caught, so they reach the caller.
            if(client == null) throw new NullPointerException("client is null!");

            cursor = client.query(DocumentContentProvider.GROUP_URI,
                    new String[]{
							"_id",
							"date",
							"photo_uri",
							"content",
							"kind"
                    },
                    null, null, null);

            if(cursor == null) throw new NullPointerException("cursor is null!");


            File directory = PathHelper.getAppImageDirWithDate();

			File file = new File(directory, "backup_2.xls");
            if (file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        DebugUtil.e(TAG, String.format(Locale.getDefault(), "파일(%s) 생성 실패!", file.getAbsolutePath()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            WorkbookSettings settings = new WorkbookSettings();
            settings.setLocale(new Locale("ko", "KR"));
            try{
                // The IOException is printed and then rethrown, so the caller sees the failure and
                // no cursor rows are read.
                wb = Workbook.createWorkbook(file, settings);
                ws = wb.createSheet("sheet1", 0);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            // i is the zero-based sheet row, so the first cursor row lands on row 0 and there is
            // no header row. It advances even when a cell write fails, which keeps sheet rows in
            // step with cursor rows.
            int i = 0;
            while(cursor.moveToNext()) {

                try {
					// In Label(column, row, text), the column number is the projection index: 0 is
					// _id, 1 is date, 2 is photo_uri, 3 is content and 4 is kind. All values are
					// read as strings.
					ws.addCell(new Label(0, i, cursor.getString(0)));
					ws.addCell(new Label(1, i, cursor.getString(1)));
					ws.addCell(new Label(2, i, cursor.getString(2)));
					ws.addCell(new Label(3, i, cursor.getString(3)));
					ws.addCell(new Label(4, i, cursor.getString(4)));

                } catch (WriteException we) {
                    we.printStackTrace();
                }
                i++;
            }
            try{
                // The workbook is only written out on write(), and close() must come after it. A
                // failure in either step reaches the caller, and close() runs even if write() fails.
                wb.write();
            } finally {
                wb.close();
            }
        } catch (RemoteException e) {
            // A RemoteException is only printed, and the caller sees a normal return. The cursor
            // is closed before the client is released.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                client.release();
            }
        }
	}


	/** 명함정보 저장 **/
	public static Uri saveBizcard(Context context, final Integer p_id, final String name,
            final String num_m, final String num_o, final String num_f,
			final String email, final String company, final String position,
            final String address, final String w_url) {
		// Inserts one business-card row through BIZCARD_URI and returns the URI the provider gives
		// back, or null on RemoteException. No argument is checked, so any null field is stored as
		// a null value.
		ContentProviderClient client = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put("p_id", p_id);
			cv.put("name", name);
			cv.put("num_m", num_m);
            cv.put("num_o", num_o);
            cv.put("num_f", num_f);
			cv.put("email", email);
			cv.put("company", company);
			cv.put("position", position);
			cv.put("address", address);
			cv.put("w_url", w_url);

			ContentResolver cr = context.getContentResolver();
			client = cr.acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			return client.insert(DocumentContentProvider.BIZCARD_URI, cv);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
		return null;
	}


	/**
	 * Exports every row of a BIZCARD_URI query to backup_1.xls in the same dated directory,
	 * following the same steps and error handling as getDocumentDataExcel but with eleven columns.
	 */
	public static void getBizDataExcel(AtomicReference<Context> ref) throws IOException, WriteException {
		WritableWorkbook wb = null;
        WritableSheet ws = null;
        ContentProviderClient client = null;
        Cursor cursor = null;

        try {
            client = ref.get().getContentResolver().acquireContentProviderClient(DocumentContentProvider.CONTENT_URI);
            if(client == null) throw new NullPointerException("client is null!");

            cursor = client.query(DocumentContentProvider.BIZCARD_URI,
                    new String[]{
							"_id",
							"p_id",
                            "name",
                            "num_m",
                            "num_o",
                            "num_f",
							"email",
							"company",
							"position",
							"address",
                            "w_url"
                    },
                    null, null, null);

            if(cursor == null) throw new NullPointerException("cursor is null!");


            File directory = PathHelper.getAppImageDirWithDate();

			File file = new File(directory, "backup_1.xls");
            
			if (file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        DebugUtil.e(TAG, String.format(Locale.getDefault(), "파일(%s) 생성 실패!", file.getAbsolutePath()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            WorkbookSettings settings = new WorkbookSettings();
            settings.setLocale(new Locale("ko", "KR"));
            try{
                wb = Workbook.createWorkbook(file, settings);
                ws = wb.createSheet("sheet1", 0);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            // i is again the zero-based sheet row with no header row, and it advances past rows
            // whose cells failed.
            int i = 0;
            while(cursor.moveToNext()) {

                try {
					// Sheet columns 0 to 10 follow the projection order: _id, p_id, name, num_m,
					// num_o, num_f, email, company, position, address, w_url.
					ws.addCell(new Label(0, i, cursor.getString(0)));
					ws.addCell(new Label(1, i, cursor.getString(1)));
					ws.addCell(new Label(2, i, cursor.getString(2)));
					ws.addCell(new Label(3, i, cursor.getString(3)));
					ws.addCell(new Label(4, i, cursor.getString(4)));
                    ws.addCell(new Label(5, i, cursor.getString(5)));
					ws.addCell(new Label(6, i, cursor.getString(6)));
					ws.addCell(new Label(7, i, cursor.getString(7)));
					ws.addCell(new Label(8, i, cursor.getString(8)));
					ws.addCell(new Label(9, i, cursor.getString(9)));
                    ws.addCell(new Label(10, i, cursor.getString(10)));

                } catch (WriteException we) {
                    we.printStackTrace();
                }
                i++;
            }
            try{
                // The workbook is written before it is closed, and close still runs if write
                // fails, as in the other export.
                wb.write();
            } finally {
                wb.close();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                client.release();
            }
        }
	}

	/**
	 * Returns a cursor already moved to its first row, with columns in the order name, company,
	 * position, num_m, num_o, email. Callers reading by index depend on that order. The cursor
	 * stays open, and the caller must close it.
	 */
	public static Cursor getBizData(Context context, final String id) {
		ContentProviderClient client = null;

		try {
			// Here id is already a String and is appended to BIZCARD_URI as one path segment.
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			
			Cursor cursor = client.query(uri, new String[]{
					"name",
					"company",
					"position",
					"num_m",
					"num_o",
					"email"}, null, null, null);
			
			if (cursor == null) {
				throw new NullPointerException("cursor is null!");
			}
			// The result of moveToFirst is not checked. Callers should check getCount() before
			// reading, because an empty cursor has no row to read.
			cursor.moveToFirst();

			return cursor;
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			// Only the client is released here. The cursor is returned open.
			if (client != null) {
				client.release();
			}
		}

		return null;
	}

    /**
     * Returns how many rows the provider returns for one card id. The w_url projection only keeps
     * the query small, since the count does not depend on which column is fetched. 0 is returned
     * both for no matching row and after a RemoteException.
     */
    public static int getBizCount(Context context, final String id) {
        ContentProviderClient client = null;
        Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
            
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
            if (client == null) {
                throw new NullPointerException("client is null!");
            }
			
			cursor = client.query(uri, new String[] {"w_url"}, null, null, null);
			
			if (cursor == null) {
                throw new NullPointerException("cursor is null!");
            }
			
			// getCount is read before the finally block closes the cursor, so the value survives
			// the close.
			return cursor.getCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                client.release();
            }
        }
        return 0;
    }

    /**
     * Returns num_m for one card. Each single-field getter from here through getBizWeb follows the
     * same steps: append the Integer id to BIZCARD_URI, query one column, move to the first row,
     * and read it by column name. A null id throws at toString(), and an id with no row makes the
     * read throw. Null comes back only on RemoteException.
     */
    public static String getBizNumberM(Context context, final Integer id) {
        ContentProviderClient client = null;
        Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id.toString());
            client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
            if (client == null) {
                throw new NullPointerException("client is null!");
            }

            cursor = client.query(uri, new String[]{"num_m"}, null, null, null);

            if (cursor == null) {
                throw new NullPointerException("cursor is null!");
            }
            
			cursor.moveToFirst();
			
			// The column index is looked up by name because the projection holds just this one
			// column.
			return cursor.getString(cursor.getColumnIndex("num_m"));
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (client != null) {
				client.release();
			}
		}
        return null;
	}

	/**
	 * Returns num_o for one card, using the same single-column lookup as getBizNumberM.
	 */
	public static String getBizNumberO(Context context, final Integer id) {
		ContentProviderClient client = null;
		Cursor cursor = null;

		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id.toString());
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}

			cursor = client.query(uri, new String[]{"num_o"}, null, null, null);

			if (cursor == null) {
				throw new NullPointerException("cursor is null!");
			}
			cursor.moveToFirst();

			return cursor.getString(cursor.getColumnIndex("num_o"));
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (client != null) {
				client.release();
			}
		}
		return null;
	}

	/**
	 * Returns the name column for one card. The cursor is closed before the client is released.
	 */
	public static String getBizName(Context context, final Integer id) {
		ContentProviderClient client = null;
		Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id.toString());
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
                throw new NullPointerException("client is null!");
			}

			cursor = client.query(uri, new String[]{"name"}, null, null, null);

			if (cursor == null) {
				throw new NullPointerException("cursor is null!");
			}
			cursor.moveToFirst();

			return cursor.getString(cursor.getColumnIndex("name"));
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (client != null) {
				client.release();
			}
		}
		return null;
	}
	
	/**
	 * Returns the company column for one card, using the same single-row lookup.
	 */
	public static String getBizComp(Context context, final Integer id) {
		ContentProviderClient client = null;
		Cursor cursor = null;

		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id.toString());
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}

			cursor = client.query(uri, new String[]{"company"}, null, null, null);

			if (cursor == null) {
				throw new NullPointerException("cursor is null!");
			}
			cursor.moveToFirst();

			return cursor.getString(cursor.getColumnIndex("company"));
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (client != null) {
				client.release();
			}
		}
		return null;
	}
	
	/**
	 * Returns the position column for one card, using the same single-row lookup.
	 */
	public static String getBizPos(Context context, final Integer id) {
		ContentProviderClient client = null;
		Cursor cursor = null;

		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id.toString());
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}

			cursor = client.query(uri, new String[]{"position"}, null, null, null);

			if (cursor == null) {
				throw new NullPointerException("cursor is null!");
			}
			cursor.moveToFirst();

			return cursor.getString(cursor.getColumnIndex("position"));
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (client != null) {
				client.release();
			}
		}
		return null;
	}
	
	/**
	 * Returns the email column for one card, using the same single-row lookup.
	 */
	public static String getBizEmail(Context context, final Integer id) {
		ContentProviderClient client = null;
		Cursor cursor = null;

		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id.toString());
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}

			cursor = client.query(uri, new String[]{"email"}, null, null, null);

			if (cursor == null) {
				throw new NullPointerException("cursor is null!");
			}
			cursor.moveToFirst();

			return cursor.getString(cursor.getColumnIndex("email"));
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (client != null) {
				client.release();
			}
		}
		return null;
	}

    /**
     * Returns the address column for one card, using the same single-row lookup.
     */
    public static String getBizAddr(Context context, final Integer id) {
        ContentProviderClient client = null;
        Cursor cursor = null;

        try {
            Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id.toString());
            client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
            if (client == null) {
                throw new NullPointerException("client is null!");
            }

            cursor = client.query(uri, new String[]{"address"}, null, null, null);

            if (cursor == null) {
                throw new NullPointerException("cursor is null!");
            }
            cursor.moveToFirst();

            return cursor.getString(cursor.getColumnIndex("address"));
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (client != null) {
                client.release();
            }
        }
        return null;
    }

	/**
	 * Returns w_url for one card. This is the same column getBizCount queries, but here the value
	 * is read instead of counting rows.
	 */
	public static String getBizWeb(Context context, final Integer id) {
		ContentProviderClient client = null;
		Cursor cursor = null;

		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id.toString());
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}

			cursor = client.query(uri, new String[]{"w_url"}, null, null, null);

			if (cursor == null) {
				throw new NullPointerException("cursor is null!");
			}
			cursor.moveToFirst();

			return cursor.getString(cursor.getColumnIndex("w_url"));
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (client != null) {
				client.release();
			}
		}
		return null;
	}

	/**
	 * Sets only the name column of the card addressed by the String id. A null name returns
	 * without contacting the provider. Each update method down to updateBizWeb follows this
	 * pattern for one column and ignores the number of updated rows.
	 */
	public static void updateBizNam(Context context, String id, String name) {
		if(name == null){
			return;
		}

		ContentProviderClient client = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.update(uri, cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}
	
	/**
	 * Sets only the company column. A null comp is a no-op.
	 */
	public static void updateBizComp(Context context, String id, String comp) {
		if(comp == null){
			return;
		}

		ContentProviderClient client = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
			ContentValues cv = new ContentValues();
			cv.put("company", comp);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.update(uri, cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}
	
	/**
	 * Sets only the position column. A null pos is a no-op.
	 */
	public static void updateBizPos(Context context, String id, String pos) {
		if(pos == null){
			return;
		}

		ContentProviderClient client = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
			ContentValues cv = new ContentValues();
			cv.put("position", pos);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.update(uri, cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}

	/**
	 * Writes num to num_m, the same column getBizNumberM reads. A null num is a no-op.
	 */
	public static void updateBizCel(Context context, String id, String num) {
		if(num == null){
			return;
		}

		ContentProviderClient client = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
			ContentValues cv = new ContentValues();
			cv.put("num_m", num);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.update(uri, cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}
	
	/**
	 * Writes num to num_o, the same column getBizNumberO reads. A null num is a no-op.
	 */
	public static void updateBizTel(Context context, String id, String num) {
		if(num == null){
			return;
		}

		ContentProviderClient client = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
			ContentValues cv = new ContentValues();
			cv.put("num_o", num);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.update(uri, cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}
	
	/**
	 * Sets only the email column. A null email is a no-op.
	 */
	public static void updateBizEmail(Context context, String id, String email) {
		if(email == null){
			return;
		}

		ContentProviderClient client = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
			ContentValues cv = new ContentValues();
			cv.put("email", email);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.update(uri, cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}

    /**
     * Sets only the address column. A null address is a no-op.
     */
    public static void updateBizAdr(Context context, String id, String address) {
        if(address == null){
            return;
        }

        ContentProviderClient client = null;
        try {
            Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
            ContentValues cv = new ContentValues();
            cv.put("address", address);
            client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
            if (client == null) {
                throw new NullPointerException("client is null!");
            }
            client.update(uri, cv, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

	/**
	 * Writes web to w_url, the column getBizWeb reads and getBizCount queries. A null web is a
	 * no-op.
	 */
	public static void updateBizWeb(Context context, String id, String web) {
		if(web == null){
			return;
		}

		ContentProviderClient client = null;
		try {
			Uri uri = Uri.withAppendedPath(DocumentContentProvider.BIZCARD_URI, id);
			ContentValues cv = new ContentValues();
			cv.put("w_url", web);
			client = context.getContentResolver().acquireContentProviderClient(DocumentContentProvider.BIZCARD_URI);
			if (client == null) {
				throw new NullPointerException("client is null!");
			}
			client.update(uri, cv, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			if (client != null) {
				client.release();
			}
		}
	}
}
