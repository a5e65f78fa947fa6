/*
 * Reads and writes the Android contacts provider through ContentResolver queries and
 * ContentProviderOperation batches. The lookup methods read phone rows, per-raw-contact email,
 * organization, postal address, website and group memberships, plus the aggregate photo, and
 * getContactsByNumber and getContactsByName assemble these into ContactInformation entries grouped
 * by aggregate contact id. addContact and updateContact take ContactInformation values and write
 * them back, resolving group titles through getGroupId, getGroupsByTitleAndAccount and
 * getGroupRefsByTitle, whose results travel as GroupRef. When a group lives in an account other
 * than the one being written, a second batch adds an extra raw contact in that account to hold the
 * membership. The class keeps no state; each method opens and closes its own cursor, except the
 * two getContactPhoneNumbers overloads, which hand their cursor to the caller to close.
 */
package kr.cylevia.recognitionlib.contact;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import kr.cylevia.recognitionlib.util.AccountHelper;
import kr.cylevia.recognitionlib.util.DebugUtil;

public class ContactHelper {
    /**
     * Log tag passed to every DebugUtil call in this class.
     */
    public static final String TAG = "ContactHelper";

	public static final String GROUP_MY_CONTACTS_KOR = "내 연락처";
	public static final String GROUP_MY_CONTACTS_ENG = "My Contacts";

	/**
	 * Returns an open cursor, which the caller must close and which can be null if the provider is
	 * unavailable, over phone rows that were used at least once, are not on the user profile and
	 * start with one of six prefixes, most used first.
	 */
	public static Cursor getContactPhoneNumbers(Context context) {
//      get contact information
		String[] projection = new String[] {
			  ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			  ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
			  ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			  ContactsContract.CommonDataKinds.Phone.LAST_TIME_USED,
			  ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED,
			  ContactsContract.CommonDataKinds.Phone.NUMBER,
			  ContactsContract.CommonDataKinds.Phone.TIMES_USED,
			  ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED,
			  ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP,
        };

		// In SQL LIKE a percent sign matches any run of characters, so '010%%' is a plain prefix
		// test: "010-1234-5678" passes, while "+82 10 1234 5678" fails because it does not start
		// with 010; TIMES_USED>0 drops numbers that were never used.
		String selection =
				  ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER+"<>0 AND " +
				  ContactsContract.CommonDataKinds.Phone.TIMES_USED+">0 AND "+
				  ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_IS_USER_PROFILE+"=0 AND "+
				  "("+ContactsContract.CommonDataKinds.Phone.NUMBER+" like '010%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '011%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '016%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '017%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '018%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '019%%')"
				;

		// Ties on usage count fall back to the last-used time, then the last-contacted time, then
		// the contact's last update time, all newest first.
		String sortOrder =
				  ContactsContract.CommonDataKinds.Phone.TIMES_USED+" DESC, "+
				  ContactsContract.CommonDataKinds.Phone.LAST_TIME_USED+" DESC, "+
				  ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED+" DESC, "+
				  ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP+" DESC";
		
		// No selection arguments are needed because the filter has no placeholders; whatever query
		// returns, null included, goes straight back to the caller.
		return context.getContentResolver()
				  .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							 projection,
							 selection,
							 null,
							 sortOrder
				  );
	}

	/**
	 * Same columns and prefix filter as the first overload, but limited to one aggregate contact
	 * and without the usage and user-profile conditions; contactId must not be null because
	 * toString is called on it for the bind argument.
	 */
	public static Cursor getContactPhoneNumbers(Context context, Long contactId) {
		String[] projection = new String[] {
			  ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			  ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
			  ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			  ContactsContract.CommonDataKinds.Phone.LAST_TIME_USED,
			  ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED,
			  ContactsContract.CommonDataKinds.Phone.NUMBER,
			  ContactsContract.CommonDataKinds.Phone.TIMES_USED,
			  ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED,
			  ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP,
        };

		String selection =
				  ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=? AND " +
				  ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER+"<>0 AND " +
				  "("+ContactsContract.CommonDataKinds.Phone.NUMBER+" like '010%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '011%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '016%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '017%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '018%%' OR "+
				  ContactsContract.CommonDataKinds.Phone.NUMBER+" like '019%%')";

		// Within a single contact id the CONTACT_ID term is constant, so rows are effectively
		// ordered by last-contacted time, then last-used time, then update time.
		String sortOrder =
				  ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" ASC, "+
				  ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED+" DESC, "+
				  ContactsContract.CommonDataKinds.Phone.LAST_TIME_USED+" DESC, "+
				  ContactsContract.CommonDataKinds.Phone.CONTACT_LAST_UPDATED_TIMESTAMP+" DESC";

		return context.getContentResolver()
				  .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							 projection,
							 selection,
							 new String[]{contactId.toString()},
							 sortOrder
				  );
	}

	/**
	 * Returns the display name of the first Data row whose number column equals phoneNumber as
	 * exact text, so "010-1234-5678" and "01012345678" do not match each other; gives null when
	 * nothing matches, the name is empty, or the query throws.
	 */
	public static String getContactName(Context context, String phoneNumber) {
        String contactName = null;

		ContentResolver cr = context.getContentResolver();
		
		Cursor cur = null;
		try {
			cur = cr.query(ContactsContract.Data.CONTENT_URI,
					   new String[]{ContactsContract.Data.DISPLAY_NAME},
					   ContactsContract.CommonDataKinds.Phone.NUMBER+"=?",
					   new String[]{phoneNumber},
					   null);
			// only the first matching row is considered
			if( cur != null && cur.moveToNext() ) {
				contactName = cur.getString(0);
				
				if( TextUtils.isEmpty(contactName) ) {
					contactName = null;
				}
			}
		} catch (Exception e) {
			// The exception is printed and swallowed, so a failed query looks to the caller the
			// same as no match.
			e.printStackTrace();
		} finally {
			// Closing in finally releases the cursor even when reading the row throws.
			if (cur != null)
				cur.close();
		}
		
		return contactName;
	}
	
	/**
	 * Reads CONTACT_ID from the first phone row of the raw contact, so a raw contact with no phone
	 * rows yields null; addContact relies on this to find the aggregate its new raw contact
	 * joined.
	 */
	public static Long getContactIdByRawContactId(Context context, Long rawContactId) {
		
		Long contactId = null;
		
		Cursor cur = context.getContentResolver()
				  .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							 new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
							 ContactsContract.Data.RAW_CONTACT_ID+"=?",
							 new String[]{rawContactId.toString()},
							 null);
		
//      parse cursor
		Objects.requireNonNull(cur, "cursor is null!");

		if( cur.moveToFirst() ) {
			contactId = cur.getLong(0);
		}
		cur.close();
		
		return contactId;
	}
	
	/**
	 * @param context the context
	 * @param phoneNumber phone number
	 * @return contact count
	 */
	public static int getContactCount(Context context, String phoneNumber) {
		// The count is capped at 1: it becomes 1 when the lookup returns any row and stays 0 when
		// there is none or the query throws.
		int cnt = 0;
		
		// PhoneLookup's filter URI lets the provider compare phone numbers as numbers rather than
		// as exact text, unlike the selection in getContactName; Uri.encode keeps characters such
		// as '+' or '#' from breaking the path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));

		String displayName = null;
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME
		};

		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					displayName = cursor.getString(0);
					cnt = 1;
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return cnt;
	}

	/**
	 * Titles of all non-deleted groups whether visible or not, in localized title order, with each
	 * title listed once even when several accounts hold a group by that name; for example
	 * "Friends" in two accounts gives one "Friends".
	 */
	public static List<String> getAllGroupsIncludingHidden(Context context) {
		final List<String> groupList = new ArrayList<>();
		
		String[] projection = new String[]{
			  ContactsContract.Groups._ID,
			  ContactsContract.Groups.SOURCE_ID,
			  ContactsContract.Groups.TITLE,
			  ContactsContract.Groups.GROUP_VISIBLE,
			  ContactsContract.Groups.ACCOUNT_NAME,
		};
		String selection = ContactsContract.Groups.DELETED + "=?";
		String[] selectionArgs = new String[]{
			  "0",
		};
		String sortOrder = ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC";
		ContentResolver cr = context.getContentResolver();
		
		Cursor cursor = cr.query(ContactsContract.Groups.CONTENT_URI,
					  projection,
					  selection,
					  selectionArgs,
					  sortOrder);

		Objects.requireNonNull(cursor, "cursor is null!");

		StringBuilder sb = new StringBuilder();
		while(cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String source = cursor.getString(1);
			String title = cursor.getString(2);
			// Visibility and account are read only for the verbose log line.
			String visible = cursor.getString(3);
			String account = cursor.getString(4);
			
			DebugUtil.v(TAG, MessageFormat.format("group id[{0}] source[{1}] title[{2}] visible[{3}] account[{4}]", id, source, title, visible, account));
			
			// Keeping only the first row per title drops same-named groups from other accounts;
			// since rows arrive sorted by title, duplicates come in a run.
			if( groupList.contains(title) ) {
				continue;
			}
			
			// The group titled "Starred in Android" is left out, whatever its case.
			if( title.equalsIgnoreCase("starred in android") ) {
				continue;
			}
			
			// The comma-joined string only feeds the debug log and has no effect on the returned
			// list.
			if( sb.length() > 0 ) { sb.append(", "); }
			sb.append(title);
			
			groupList.add(title);
		}
		cursor.close();
		
		DebugUtil.d(TAG, String.format("연락처의 모든 그룹 조회 { %s }", sb.toString()));
		
		return groupList;
	}
	
	/**
	 * Same as getAllGroupsIncludingHidden, but only visible groups are returned.
	 */
	public static List<String> getAllGroups(Context context) {
		// Differs from getAllGroupsIncludingHidden only in the extra GROUP_VISIBLE=1 condition and
		// the shorter projection; deduplication and the starred-group exclusion are the same.
		final List<String> groupList = new ArrayList<>();
		
		String[] projection = new String[]{
				  ContactsContract.Groups._ID,
				  ContactsContract.Groups.SOURCE_ID,
				  ContactsContract.Groups.TITLE,
		};
		String selection = ContactsContract.Groups.DELETED + "=? and " + ContactsContract.Groups.GROUP_VISIBLE + "=?";
		String[] selectionArgs = new String[]{
				  "0",
				  "1",
		};
		String sortOrder = ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC";
		ContentResolver cr = context.getContentResolver();
		
		Cursor cursor = cr.query(ContactsContract.Groups.CONTENT_URI,
					  projection,
					  selection,
					  selectionArgs,
					  sortOrder);
		
		Objects.requireNonNull(cursor, "cursor is null!");

		StringBuilder sb = new StringBuilder();
		while(cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String source = cursor.getString(1);
			String title = cursor.getString(2);
			
			DebugUtil.v(TAG, MessageFormat.format("group id[{0}] source[{1}] title[{2}]", id, source, title));
			
			if( groupList.contains(title) ) {
				continue;
			}
			
			if( title.equalsIgnoreCase("starred in android") ) {
				continue;
			}
			
			if( sb.length() > 0 ) { sb.append(", "); }
			sb.append(title);
			
			groupList.add(title);
		}
		cursor.close();
		
		DebugUtil.d(TAG, String.format("연락처의 모든 그룹 조회 { %s }", sb.toString()));
		
		return groupList;
	}
	
	/**
	 * Reads the first Organization row of one raw contact within one aggregate and returns
	 * (company, title); either element can be null, and the pair itself is null when the raw
	 * contact has no such row. Both ids must be non-null.
	 */
	public static Pair<String, String> getOrganization(ContentResolver cr, Long contactId, Long rawContactId) {
		Pair<String, String> organization = null;
		
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
				  new String[]{
						ContactsContract.CommonDataKinds.Organization.COMPANY,
						ContactsContract.CommonDataKinds.Organization.TITLE
				  },
				  ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
				  new String[]{contactId.toString(), rawContactId.toString(), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
				  null);
		
//      parse cursor
		Objects.requireNonNull(cur, "cursor is null!");

		// With no sort order, which row counts as first is up to the provider when a raw contact
		// has several organizations.
		if( cur.moveToFirst() ) {
			String company = cur.getString(0);
			String position = cur.getString(1);
			organization = new Pair<>(company, position);
		}
		cur.close();
		
		return organization;
	}
	
	/**
	 * Formatted postal address from the first StructuredPostal row of the raw contact, or null
	 * when there is none; both ids are required and must be non-null.
	 */
	public static String getPostalAddress(ContentResolver cr, Long contactId, Long rawContactId) {
		String data = null;
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
				  new String[]{ ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS },
				  ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
				  new String[]{contactId.toString(), rawContactId.toString(), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE},
				  null);
		
		Objects.requireNonNull(cur, "cursor is null!");
		
		if( cur.moveToFirst() ) {
			data = cur.getString(0);
		}
		cur.close();
		return data;
	}
	
	/**
	 * URL from the first Website row of the raw contact, or null when it has none; same query
	 * shape as getPostalAddress.
	 */
	public static String getWebsite(ContentResolver cr, Long contactId, Long rawContactId) {
		String data = null;
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
				  new String[]{ ContactsContract.CommonDataKinds.Website.URL },
				  ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
				  new String[]{contactId.toString(), rawContactId.toString(), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE},
				  null);
		
		Objects.requireNonNull(cur, "cursor is null!");
		
		if( cur.moveToFirst() ) {
			data = cur.getString(0);
		}
		cur.close();
		return data;
	}
	
	/**
	 * First Email row's address for the raw contact, or null; a raw contact with several addresses
	 * reports only one of them.
	 */
	public static String getEmail(ContentResolver cr, Long contactId, Long rawContactId) {
		String data = null;
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
				  new String[]{ ContactsContract.CommonDataKinds.Email.ADDRESS },
				  ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
				  new String[]{contactId.toString(), rawContactId.toString(), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
				  null);
		
//      parse cursor
		Objects.requireNonNull(cur, "cursor is null!");
		
		if( cur.moveToFirst() ) {
			data = cur.getString(0);
		}
		cur.close();
		return data;
	}
	
	/**
	 * openContactPhotoInputStream with a contact URI opens the aggregate's thumbnail photo, or
	 * returns null when there is none, in which case decodeStream also returns null; the result
	 * depends only on contactId, not on a raw contact.
	 */
	public static Bitmap getContactPhoto(ContentResolver cr, Long contactId) {
		Uri uriContact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uriContact);
		return BitmapFactory.decodeStream(input);
	}
	
	/**
	 * Same decode path as getContactPhoto, taking a Context instead of a resolver.
	 */
	public static Bitmap getContactThumbnail(Context context, Long contactId) {
		Uri uriContact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		
		ContentResolver cr = context.getContentResolver();
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uriContact);
		
		return BitmapFactory.decodeStream(input);
	}
	
	/**
	 * Returns one (group row id, title) pair per GroupMembership row of the raw contact, in
	 * provider order; each row costs one more query through getGroupTitle.
	 */
	public static List<Pair<Long, String>> getGroupMemberships(ContentResolver cr, Long contactId, Long rawContactId) {
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
				  new String[]{ ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID },
				  ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
				  new String[]{contactId.toString(), rawContactId.toString(), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE},
				  null);
		
		Objects.requireNonNull(cur, "cursor is null!");
		
		List<Pair<Long, String>> groups = new ArrayList<>();
		while( cur.moveToNext() ) {
			long groupId = cur.getLong(0);
			// groupId is a primitive long, so it boxes to Long and the row-id overload of
			// getGroupTitle is chosen, not the source-id one; that overload only sees visible,
			// non-deleted groups, so membership in a hidden group comes back with a null title.
			String groupName = getGroupTitle(cr, groupId);
			
			groups.add(new Pair<>(groupId, groupName));
		}
		
		cur.close();
		
		return groups;
	}
	
	/**
	 * Title of the group with this row id, but only when the group is neither deleted nor hidden;
	 * otherwise null.
	 */
	public static String getGroupTitle(ContentResolver cr, Long groupId) {
		String title = null;
		
		Cursor cur = cr.query(ContactsContract.Groups.CONTENT_URI,
				  new String[]{ ContactsContract.Groups.TITLE },
				  ContactsContract.Groups._ID +"=? and "+
							 ContactsContract.Groups.DELETED+"=? and "+
							 ContactsContract.Groups.GROUP_VISIBLE+"=?",
				  new String[]{
						groupId.toString(),
						"0",
						"1"
					},
				  ContactsContract.Groups._ID +" ASC");
		
//      parse cursor
		Objects.requireNonNull(cur, "cursor is null!");

		if( cur.moveToFirst() ) {
			title = cur.getString(0);
			DebugUtil.d(TAG, String.format(Locale.getDefault(), "그룹 id[%d] 로 연락처 그룹명 조회 : [%s]", groupId, title));
			
		} else {
			DebugUtil.d(TAG, String.format(Locale.getDefault(), "그룹 id[%d] 로 연락처 그룹명 조회되지 않음", groupId));
		}
		cur.close();
		
		return title;
	}
	
	/**
	 * Looks the title up by SOURCE_ID with no deleted or visibility filter; because a source id is
	 * not unique across accounts, sorting by _ID makes the lowest row id win.
	 */
	public static String getGroupTitle(ContentResolver cr, String sourceId) {
		String title = null;
		
		Cursor cur = cr.query(ContactsContract.Groups.CONTENT_URI,
				  new String[]{
							 ContactsContract.Groups.TITLE
				  },
				  ContactsContract.Groups.SOURCE_ID +"=?",
				  new String[]{
						sourceId,
					},
				  ContactsContract.Groups._ID +" ASC");
		
//      parse cursor
		Objects.requireNonNull(cur, "cursor is null!");

		if( cur.moveToFirst() ) {
			title = cur.getString(0);
			DebugUtil.d(TAG, String.format(Locale.getDefault(), "그룹 source id[%s] 로 연락처 그룹명 조회 : [%s]", sourceId, title));
			
		} else {
			DebugUtil.d(TAG, String.format(Locale.getDefault(), "그룹 source id[%s] 로 연락처 그룹명 조회되지 않음", sourceId));
		}
		cur.close();
		
		return title;
	}

	/**
	 * Builds a map from aggregate contact id to one ContactInformation per Data row whose number
	 * column equals number exactly, so an aggregate with two matching raw contacts gets a
	 * two-entry list, and a raw contact holding the number twice appears twice.
	 */
	public static Map<Long, List<ContactInformation>> getContactsByNumber(final Context context, String number) {
		Map<Long, List<ContactInformation>> map = new HashMap<>();
		
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
				  new String[]{
						ContactsContract.Data.CONTACT_ID,
						ContactsContract.Data.RAW_CONTACT_ID,
						ContactsContract.RawContacts.ACCOUNT_TYPE,
						ContactsContract.RawContacts.ACCOUNT_NAME,
				  },
				  ContactsContract.CommonDataKinds.Phone.NUMBER +"=?",
				  new String[]{
						number,
				  },
				  null);
		
		// A null cursor throws NullPointerException instead of producing an empty map.
		Objects.requireNonNull(cur, "cursor contact is null!");
		
		// Column positions are looked up once because the projection is fixed; the Data view
		// exposes the raw contact's account columns, so no join is needed.
		final int idxContactId = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
		final int idxRawId = cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
		final int idxType = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
		final int idxAccountName = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
		
		while(cur.moveToNext()) {
			Long contactId = cur.getLong(idxContactId);
			Long rawId = cur.getLong(idxRawId);
			String type = cur.getString(idxType);
			String account = cur.getString(idxAccountName);
			
			// A list not yet in the map marks the first row for this aggregate; it is put into the
			// map only after its first entry is added below.
			List<ContactInformation> contacts = map.get(contactId);
			boolean isNewContact = false;
			if( contacts == null ) {
				contacts = new ArrayList<>();
				isNewContact = true;
			}
			
			List<Pair<Long, String>> groups = getGroupMemberships(cr, contactId, rawId);
			
			// The photo belongs to the aggregate, so it is decoded once for the first row and
			// later entries share that same Bitmap.
			Bitmap thumbnail = null;
			if( isNewContact ) {
				thumbnail = getContactPhoto(cr, contactId);
			} else {
				thumbnail = contacts.get(0).thumbnail;
			}

			String email = getEmail(cr, contactId, rawId);
			
			Pair<String, String> organization = getOrganization(cr, contactId, rawId);
			String company = organization != null ? organization.first : null;
			String position = organization != null ? organization.second : null;
			String address = getPostalAddress(cr, contactId, rawId);
			String website = getWebsite(cr, contactId, rawId);
			
			ContactInformation contact = new ContactInformation(
					  contactId, rawId, number, thumbnail, groups, email, company, position, address, website
			);
			// Account type and name are set after construction because the constructor has no
			// parameters for them; updateContact matches a group's account against account.
			contact.type = type;
			contact.account = account;
			
//		    query each contact phone numbers
			Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					  null,
					  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
					  new String[]{contactId.toString()},
					  null);
			
			Objects.requireNonNull(phoneCursor, "cursor phone is null!");

			int cnt = phoneCursor.getColumnCount();
			
			int phoneType;
			String phoneNumber;
			while (phoneCursor.moveToNext()) {
				phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				
				phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				
				// Mobile and work-mobile map to mobile, home and work fax map to fax, and every
				// other provider type, such as home, work, main or custom, becomes telephone, so
				// others is never produced here.
				switch (phoneType) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
						contact.addPhoneNumber(ContactInformation.PhoneNumber.NumberType.mobile, phoneNumber);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
						contact.addPhoneNumber(ContactInformation.PhoneNumber.NumberType.fax, phoneNumber);
						break;
					default:
						contact.addPhoneNumber(ContactInformation.PhoneNumber.NumberType.telephone, phoneNumber);
						break;
				}
			}
			phoneCursor.close();
			
			// The entry is added only after its phone numbers are filled in, so getting
			// contacts.get(0) for the next row of the same aggregate sees a complete entry.
			contacts.add(contact);
			if( isNewContact ) {
				map.put(contactId, contacts);
			}
		}
		cur.close();
		
		return map;
	}
	
	/**
	 * Same assembly as getContactsByNumber, but rows are matched on Data.DATA1, the generic first
	 * data column that holds the display name in StructuredName rows, and each entry takes name as
	 * its displayName.
	 */
	public static Map<Long, List<ContactInformation>> getContactsByName(final Context context, String name) {
		Map<Long, List<ContactInformation>> map = new HashMap<>();
		
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
				  new String[]{
						ContactsContract.Data.CONTACT_ID,
						ContactsContract.Data.RAW_CONTACT_ID,
						ContactsContract.RawContacts.ACCOUNT_TYPE,
						ContactsContract.RawContacts.ACCOUNT_NAME,
				  },
				  ContactsContract.Data.DATA1 +"=?",
				  new String[]{
						name,
				  },
				  null);
		
		Objects.requireNonNull(cur, "cursor contact is null!");
		
		final int idxContactId = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
		final int idxRawId = cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
		final int idxType = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
		final int idxAccountName = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
		
		while(cur.moveToNext()) {
			Long contactId = cur.getLong(idxContactId);
			Long rawId = cur.getLong(idxRawId);
			String type = cur.getString(idxType);
			String account = cur.getString(idxAccountName);
			
			List<ContactInformation> contacts = map.get(contactId);
			boolean isNewContact = false;
			if( contacts == null ) {
				contacts = new ArrayList<>();
				isNewContact = true;
			}
			
			List<Pair<Long, String>> groups = getGroupMemberships(cr, contactId, rawId);
			
			Bitmap thumbnail = null;
			if( isNewContact ) {
				thumbnail = getContactPhoto(cr, contactId);
			} else {
				thumbnail = contacts.get(0).thumbnail;
			}

			String email = getEmail(cr, contactId, rawId);
			
			Pair<String, String> organization = getOrganization(cr, contactId, rawId);
			String company = organization != null ? organization.first : null;
			String position = organization != null ? organization.second : null;
			String address = getPostalAddress(cr, contactId, rawId);
			String website = getWebsite(cr, contactId, rawId);
			
			ContactInformation contact = new ContactInformation(
					  contactId, rawId, name, thumbnail, groups, email, company, position, address, website
			);
			contact.type = type;
			contact.account = account;
			
//		    query each contact phone numbers
			Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					  null,
					  ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
					  new String[]{contactId.toString()},
					  null);
			
			Objects.requireNonNull(phoneCursor, "cursor phone is null!");

			int cnt = phoneCursor.getColumnCount();
			
			int phoneType;
			String phoneNumber;
			while (phoneCursor.moveToNext()) {
				phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				
				phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				
				switch (phoneType) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
						contact.addPhoneNumber(ContactInformation.PhoneNumber.NumberType.mobile, phoneNumber);
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
						contact.addPhoneNumber(ContactInformation.PhoneNumber.NumberType.fax, phoneNumber);
						break;
					default:
						contact.addPhoneNumber(ContactInformation.PhoneNumber.NumberType.telephone, phoneNumber);
						break;
				}
			}
			phoneCursor.close();
			
			contacts.add(contact);
			if( isNewContact ) {
				map.put(contactId, contacts);
			}
		}
		cur.close();
		
		return map;
	}

	/**
	 * Resolves the title with getGroupId and deletes only that first match; other groups with the
	 * same title remain, and nothing happens when no non-deleted group has the title.
	 */
	public static void deleteGroup(Context context, String groupName) {
		DebugUtil.d(TAG, String.format("연락처 그룹 (이름[%s]) 삭제", groupName));
		
		Long groupId = getGroupId(context, groupName);
		if( groupId == null ) {
			DebugUtil.d(TAG, String.format("연락처 그룹 (이름[%s]) 가 존재하지 않음", groupName));
			return;
		}
		
		deleteGroupById(context, groupId);
	}

	/**
	 * Deletes through the group's item URI; a caller that is not a sync adapter gets the row
	 * flagged DELETED rather than removed, which is why every lookup here filters on DELETED=0.
	 */
	public static void deleteGroupById(Context context, long groupId) {
		DebugUtil.d(TAG, String.format(Locale.getDefault(), "연락처 그룹 (id[%d]) 삭제", groupId));
		
		Uri deleteUri = Uri.withAppendedPath(
				  ContactsContract.Groups.CONTENT_URI,
				  String.format(Locale.getDefault(), "%d", groupId));
		
		ContentResolver cr = context.getContentResolver();
		cr.delete(deleteUri, null, null);
	}
	
	/**
	 * Returns true without writing when any non-deleted group already has the title, in any
	 * account. Otherwise it inserts a visible group in the account from AccountHelper, or under
	 * the fallback name and type with SHOULD_SYNC 0 when there is none; it returns whether
	 * applyBatch completed and does not return the new id.
	 */
	public static boolean addGroup(Context context, String groupName) {
		if( getGroupId(context, groupName) != null ) {
			return true;
		}
		
		Account user = AccountHelper.getUsersEmail(context);
		
		ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI);
		operation.withValue(ContactsContract.Groups.TITLE, groupName);
		operation.withValue(ContactsContract.Groups.GROUP_VISIBLE, true);
		operation.withValue(ContactsContract.Groups.ACCOUNT_NAME, user != null ? user.name : "IfzBizCardRecognition");
		operation.withValue(ContactsContract.Groups.ACCOUNT_TYPE, user != null ? user.type : "IfzBizCardRecognition");
		operation.withValue(ContactsContract.Groups.SHOULD_SYNC, user != null ? 1 : 0);
		
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		operations.add(operation.build());
		
		try {
			ContentResolver cr = context.getContentResolver();
			cr.applyBatch(ContactsContract.AUTHORITY, operations);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Inserts a group with only a title and SHOULD_SYNC, no account columns, then returns as text
	 * the _ID of the first group whose title matches. The query has no order and no DELETED
	 * filter, so an older group with the same title can be the one returned. When the insert
	 * throws, the literal "1" is returned.
	 */
	public static String createGroupWithoutAccount(Context context, String groupName) {
		final String[] projection = new String[] {
			ContactsContract.Groups._ID,
			ContactsContract.Groups.TITLE
		};

		try {
			ContentResolver cr = context.getContentResolver();
			
			ContentValues cv = new ContentValues();
			cv.put(ContactsContract.Groups.TITLE, groupName);
			cv.put(ContactsContract.Groups.SHOULD_SYNC, true);
			cr.insert(ContactsContract.Groups.CONTENT_URI, cv);
		} catch (Exception throwable) {
			return "1";
		}

		Cursor cursor = context.getContentResolver().query(
				  ContactsContract.Groups.CONTENT_URI,
				  projection,
				  ContactsContract.Groups.TITLE+"=?",
				  new String[]{ groupName },
				  null
		);

		cursor.moveToFirst();
		return cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
	}
	
	/**
	 * Looks up the first group by title, creates one through addGroup when there is none, then
	 * looks it up again to get the id. Returns null when addGroup fails or the second lookup still
	 * finds nothing.
	 */
	public static Long getOrCreateGroupId(Context context, final String groupName) {
		
		Long groupId = getGroupId(context, groupName);
		if( groupId != null ) {
			return groupId;
		}
		
		if( !addGroup(context, groupName) ) {
			return null;
		}
		
		groupId = getGroupId(context, groupName);
		
		return groupId;
	}
	
	/**
	 * Returns a GroupRef for every non-deleted group with exactly this title in any account,
	 * sorted by account name; for "Clients" held by accounts "b" and "a", the "a" group comes
	 * first. Returns null rather than an empty list when there are none.
	 */
	public static List<GroupRef> getGroupRefsByTitle(Context context, String title) {
		String[] projection = new String[]{
			  ContactsContract.Groups._ID,
			  ContactsContract.Groups.SOURCE_ID,
			  ContactsContract.Groups.ACCOUNT_NAME,
			  ContactsContract.Groups.ACCOUNT_TYPE,
		};
		
		String sortOrder = ContactsContract.Groups.ACCOUNT_NAME + " COLLATE LOCALIZED ASC";
		
		Cursor cur = context.getContentResolver().query(
				  ContactsContract.Groups.CONTENT_URI,
				  projection,
				  ContactsContract.Groups.TITLE+ "=? AND " + ContactsContract.Groups.DELETED+"=?",
				  new String[] {title, "0"},
				  sortOrder);
		
//      parse cursor
		Objects.requireNonNull(cur, "cursor is null!");
		
		// The count is checked before iterating so that no match returns null, which callers test
		// for, instead of an empty list.
		if( cur.getCount() <= 0 ) {
			DebugUtil.d(TAG, String.format("그룹명[%s]으로 연락처 그룹 조회되지 않음", title));
			cur.close();
		} else {
			List<GroupRef> refs = new ArrayList<>();
			
			int cnt = 0;
			while (cur.moveToNext()) {
				long id = cur.getLong(0);
				String source = cur.getString(1);
				String account = cur.getString(2);
				String type = cur.getString(3);
				
				DebugUtil.d(TAG, MessageFormat.format("그룹명[{0}]으로 연락처 그룹 조회[{1}] : id[{2}] source[{3}] account[{4}] type[{5}]", title, ++cnt, id, source, account, type));
				
				refs.add(new GroupRef(id, source, account, type));
			}
			cur.close();
			
			return refs;
		}
		
		return null;
	}
	
	/**
	 * Returns (row id, source id) for non-deleted groups with this title in the named account, or
	 * null when there are none; accountName must be non-null because it is bound as a query
	 * argument.
	 */
	public static List<Pair<Long, String>> getGroupsByTitleAndAccount(Context context, String title, String accountName) {
		String[] projection = new String[]{
			  ContactsContract.Groups._ID,
			  ContactsContract.Groups.SOURCE_ID,
		};
		
		String selection = ContactsContract.Groups.TITLE+"=? AND "+ContactsContract.Groups.DELETED+"=? AND "+ContactsContract.Groups.ACCOUNT_NAME+"=?";
		String[] selectionArgs = new String[] {
			title, "0", accountName
		};
		
		Cursor cur = context.getContentResolver().query(
				  ContactsContract.Groups.CONTENT_URI,
				  projection,
				  selection,
				  selectionArgs,
				  null);
		
		Objects.requireNonNull(cur, "cursor is null!");
		
		if( cur.getCount() <= 0 ) {
			DebugUtil.d(TAG, String.format("그룹명[%s]으로 연락처 그룹 조회되지 않음", title));
			cur.close();
		} else {
			List<Pair<Long, String>> pairs = new ArrayList<>();
			
			int cnt = 0;
			while (cur.moveToNext()) {
				long id = cur.getLong(0);
				String source = cur.getString(1);
				
				DebugUtil.d(TAG, MessageFormat.format("그룹명[{0}]으로 연락처 그룹 조회[{1}] : id[{2}] source[{3}] account[{4}]", title, ++cnt, id, source));
				
				pairs.add(new Pair<>(id, source));
			}
			cur.close();
			
			return pairs;
		}
		
		return null;
	}

	/**
	 * Row id of a non-deleted group with this title in any account, or null. With no sort order,
	 * when several accounts have such a group, the provider's row order decides which id is
	 * returned.
	 */
	public static Long getGroupId(Context context, String groupName) {
		String[] projection = new String[]{
			  ContactsContract.Groups._ID,
			  ContactsContract.Groups.SOURCE_ID,
			  ContactsContract.Groups.ACCOUNT_NAME,
			  ContactsContract.Groups.ACCOUNT_TYPE,
		};
		
		String selection = ContactsContract.Groups.TITLE+"=? AND "+ContactsContract.Groups.DELETED+"=?";
		String[] selectionArgs = new String[] {
			  groupName, "0",
		};
		
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(
				  ContactsContract.Groups.CONTENT_URI,
				  projection,
				  selection,
				  selectionArgs,
				  null);
		
		Objects.requireNonNull(cur, "cursor is null!");
		
		Long id = null;
		String source = null;
		
		if( cur.moveToFirst() ) {
			id = cur.getLong(0);
			source = cur.getString(1);
			String account = cur.getString(2);
			String type = cur.getString(3);
			
			DebugUtil.d(TAG, MessageFormat.format("그룹명[{0}]으로 연락처 그룹 조회 : id[{1}] source[{2}] account[{3}] type[{4}]", groupName, id, source, account, type));
			
			// Any further rows are only logged; id is never reassigned, so the first row's id is
			// always the result.
			if( cur.getCount() > 1 ) {
				int cnt = 0;
				while(cur.moveToNext()) {
					source = cur.getString(1);
					account = cur.getString(2);
					type = cur.getString(3);
					
					DebugUtil.v(TAG, MessageFormat.format("그룹명[{0}]으로 연락처 그룹 조회[{1}] : id[{2}] account[{3}] account[{4}] type[{5}]", groupName, ++cnt, id, source, account, type));
				}
			}
			
		} else {
			DebugUtil.d(TAG, String.format("그룹명[%s]으로 연락처 그룹 조회되지 않음", groupName));
		}
		
		cur.close();
		
		return id;
	}

	/**
	 * Writes one new raw contact and its data rows in a single batch, then optionally extra raw
	 * contacts for groups that live only in other accounts. Returns the new raw contact id, or
	 * null when displayName is empty, the main batch throws, or its first result has no URI. With
	 * useSystemAggregation false the raw contact is marked AGGREGATION_MODE_DISABLED, so the
	 * provider does not merge it with similar contacts.
	 */
	public static Long addContact(Context context, @Nonnull ContactInformation contact, boolean useSystemAggregation) {
		if (TextUtils.isEmpty(contact.displayName)) {
			return null;
		}

		// Without a user account the fallback name and type are written, and the per-account group
		// search below is skipped entirely.
		Account account = AccountHelper.getUsersEmail(context);

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		// Accounts already covered: the main account plus each account that receives an extra raw
		// contact. This gives each other account at most one extra raw contact, whose membership
		// comes from the first group that led to that account.
		List<String> accountNames = new ArrayList<>();
		if( account != null && !TextUtils.isEmpty(account.name) ) {
			accountNames.add(account.name);
		}
		// groups of other accounts get an extra raw contact after the main insert
		List<GroupRef> groupRefs = new ArrayList<>();

		// The raw contact insert must remain operation 0, because every data row in this batch
		// takes its RAW_CONTACT_ID from result 0.
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
				  account != null ? account.type : "IfzBizCardRecognition");
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
				  account != null ? account.name : "IfzBizCardRecognition");
		if (!useSystemAggregation) {
			builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
		}
		operations.add(builder.build());

//      name
		builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		// withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id from result 0's URI when
		// the batch runs, so the name row attaches to the raw contact created in the same batch.
		builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName);
		operations.add(builder.build());

//      group
		if (contact.isGroupDataExists()) {

			// For each group title, with an account, the user's own account is searched first and
			// memberships are added directly. If the title is not there, the first match in any
			// account, by account-name order, is queued for a second raw contact, unless that
			// account is already covered or has an empty name. Any match found sets exists, so no
			// new group is created for the title.
			for( Pair<Long, String> group : contact.groups ) {
				boolean exists = false;
				
				if( account != null ) {
					List<Pair<Long, String>> pairs = getGroupsByTitleAndAccount(context, group.second, account.name);
					if( pairs != null ) {
						exists = true;

						for( Pair<Long, String> pair : pairs ) {
							Long id = pair.first;
							String sourceId = pair.second;

							DebugUtil.d(TAG, String.format(Locale.getDefault(), "연락처 추가시 그룹 (이름[%s] id[%d] source[%s]) 적용", group.second, id, sourceId));

							// A membership row carries either GROUP_ROW_ID or GROUP_SOURCE_ID, as
							// the provider expects one of them per row, so a group known by both
							// keys gets two membership rows.
							if( id != null ) {
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
								builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
								builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, id);
								operations.add(builder.build());
							}
							if( sourceId != null ) {
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
								builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
								builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, sourceId);
								operations.add(builder.build());
							}
						}
					} else {
						List<GroupRef> refs = getGroupRefsByTitle(context, group.second);
						if( refs != null ) {
							exists = true;
							
							// Only the first ref is used, meaning the alphabetically first account
							// holding the title.
							GroupRef ref = refs.get(0);

							if (!TextUtils.isEmpty(ref.accountName) && !accountNames.contains(ref.accountName)) {
								accountNames.add(ref.accountName);
								
								groupRefs.add(ref);
							}
						}
					}
				}
				
				// No group with this title was found, or there is no account: the pair's own row
				// id is used when it is non-null and non-zero; otherwise getOrCreateGroupId finds
				// or creates the group immediately, outside this batch, so a created group
				// persists even if the batch later fails.
				if( !exists ) {
					Long id = group.first;
					
					if( id == null || id == 0 ) {
						id = getOrCreateGroupId(context, group.second);
					}
					
					if( id != null ) {
						DebugUtil.d(TAG, String.format(Locale.getDefault(), "연락처 추가시 그룹 (이름[%s] id[%d]) 적용", group.second, id));
						builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
						builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, id);
						operations.add(builder.build());
					} else {
						// Logs the whole pair when neither its row id nor a found or created group
						// gives an id, and no membership row is added.
						DebugUtil.d(TAG, String.format(Locale.getDefault(), "연락처 추가시 그룹[%s] 생성 실패", group));
					}
				}
			}
		}

//		thumbnail image
		if (contact.isThumbnailDataExists() ) {
			// Each dimension is halved before storing, e.g. 800x600 becomes 400x300; a bitmap
			// under 2 pixels wide or high gives a 0 dimension, and createScaledBitmap throws
			// IllegalArgumentException outside the try, so the exception leaves addContact. PNG is
			// lossless and ignores the quality value of 75.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final Bitmap scaled = Bitmap.createScaledBitmap(contact.thumbnail,
					  contact.thumbnail.getWidth()/2, contact.thumbnail.getHeight()/2, true);
			scaled.compress(Bitmap.CompressFormat.PNG, 75, stream);
			
			DebugUtil.d(TAG, String.format(Locale.getDefault(), "연락처 추가시 thumbnail (크기[%d bytes]) 적용", stream.size()));
			
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
			operations.add(builder.build());

			// The size always changes, so scaled is a new bitmap, and recycling it leaves
			// contact.thumbnail usable.
			scaled.recycle();
		}
		
//      phone numbers

		if (contact.hasPhoneNumbers()) {
			// Sorting reorders the caller's list in place, giving mobile, then telephone, fax and
			// others, each in text order, so rows are inserted in that order.
			Collections.sort(contact.numbers);

			for( ContactInformation.PhoneNumber number : contact.numbers ) {
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.number);
				// getProviderType converts back: mobile to TYPE_MOBILE, telephone to TYPE_WORK,
				// fax to TYPE_FAX_WORK.
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, number.getProviderType());
				operations.add(builder.build());
			}
		}

//      email address
		if (contact.isEmailDataExists()) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.email);
			builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			operations.add(builder.build());
		}

//      company info
		if( contact.isCompanyDataExists() || contact.isPositionDataExists() ) {

			// A single Organization row carries company and title together; TYPE_WORK is set in
			// either branch, so it is present whenever the row is written.
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			if( contact.isCompanyDataExists() ) {
				builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company);
				builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
			}
			if (contact.isPositionDataExists()) {
				builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.position);
				builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
			}
			operations.add(builder.build());
		}

//      address info
		if (contact.isAddressDataExists()) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, contact.address);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			operations.add(builder.build());
		}
		
//		add website info
		if (contact.isWebsiteDataExists()) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Website.URL, contact.website);
			builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
			operations.add(builder.build());
		}

		// results[0] belongs to the raw contact insert, and its URI ends in the new id:
		// ".../raw_contacts/1234" yields 1234.
		Long rawContactId = null;
		try {
			ContentResolver cr = context.getContentResolver();
			ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, operations);
			
			if( results.length > 0 && results[0].uri != null ) {
				String strRawContactId = results[0].uri.getLastPathSegment();
				rawContactId = Long.parseLong(strRawContactId);
				
				// Extra raw contacts need the aggregate id, found through a phone row of the new
				// raw contact; when the contact had no numbers the lookup gives null and this step
				// is skipped.
				if( !groupRefs.isEmpty() ) {
					Long aggregateContactId = getContactIdByRawContactId(context, rawContactId);

					if( aggregateContactId != null ) {
						for( GroupRef ref : groupRefs ) {
							// Each extra raw contact gets its own batch, so back reference 0 again
							// points at that batch's raw contact insert; only the name and the
							// membership are copied, not numbers or other fields.
							operations = new ArrayList<>();
							
							builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
							builder.withValue(ContactsContract.RawContacts.CONTACT_ID, aggregateContactId);
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ref.accountType);
							builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ref.accountName);
							if( !useSystemAggregation ) {
								builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
							}
							operations.add(builder.build());

//      name
							builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
							builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
							builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName);
							operations.add(builder.build());
							
							if( ref.groupId != null ) {
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
								builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
								builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ref.groupId);
								operations.add(builder.build());
							}
							if( ref.sourceId != null ) {
								builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
								builder.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
								builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
								builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, ref.sourceId);
								operations.add(builder.build());
							}

							cr.applyBatch(ContactsContract.AUTHORITY, operations);
						}
					}
				}
			} else {
				rawContactId = null;
			}
		} catch (Exception e) {
			// Errors are printed and swallowed: a failure in the main batch leaves null, while a
			// failure in the extra raw contacts still returns the id already parsed.
			e.printStackTrace();
		}

		return rawContactId;
	}

	/**
	 * Applies contact's values to every raw contact in targets, normally all entries of one
	 * aggregate from getContactsByNumber or getContactsByName. For each field it updates rows a
	 * target already has and inserts missing ones, all in one batch. Groups whose account no
	 * target belongs to then get a new raw contact each. Returns true when everything applied and
	 * false on any exception, even if the main batch had already succeeded.
	 */
	public static boolean updateContact(Context context, List<ContactInformation> targets, ContactInformation contact) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		Account account = AccountHelper.getUsersEmail(context);
		
		List<GroupRef> groupRefs = new ArrayList<>();
		
		// reset for each group, so a group not found adds nothing
		GroupRef groupRef = null;
		List<Pair<Long, String>> pairs = null;
		List<GroupRef> refs = null;
		
		if( contact.isGroupDataExists() ) {
			for( Pair<Long, String> group : contact.groups ) {
				// Cleared for each group so a title that resolves to nothing adds no membership;
				// groups whose pair already carries a row id skip both lookups and are left
				// untouched.
				groupRef = null;
				
				// Only groups without a row id are looked up. This match is limited to the user's
				// account, and is skipped without one.
				if( group.first == null && account != null ) {
					pairs = getGroupsByTitleAndAccount(context, group.second, account != null ? account.name : null);
					if( pairs != null && !pairs.isEmpty() ) {
						groupRef = new GroupRef(pairs.get(0).first,
								  pairs.get(0).second,
								  account != null ? account.name : null,
								  account != null ? account.type : null);
					}
				}
				// The any-account lookup also runs when the user's account matched, and replaces
				// that result whenever it finds something, so the alphabetically first account
				// holding the title wins.
				if( group.first == null  ) {
					refs = getGroupRefsByTitle(context, group.second);
					if( refs != null && !refs.isEmpty() ) {
						groupRef = refs.get(0);
					}
				}
				
				// Nothing is written when any target is already a member; Pair.first is unboxed
				// against the primitive in hasGroup, so large ids compare by value.
				boolean isAdd = true;
				if( groupRef != null ) {
					for( ContactInformation raw : targets ) {
						if( raw.isGroupDataExists() && raw.hasGroup(groupRef.groupId) ) {
							isAdd = false;
							break;
						}
					}
				}
				
				// The membership goes to the first target whose account equals the group's
				// account, two nulls counting as equal, using that raw contact's real id since it
				// already exists; with no such target, the group is queued for a new raw contact.
				if( groupRef != null && isAdd ) {
					boolean exists = false;
					ContactInformation rawInAccount = null;
					for( ContactInformation raw : targets ) {
						if( Objects.equals(raw.account, groupRef.accountName) ) {
							exists = true;
							rawInAccount = raw;
							break;
						}
					}
					
					if( exists && rawInAccount != null ) {
						if( groupRef.groupId != null ) {
							ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawInAccount.rawId);
							operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
							operation.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupRef.groupId);
							operations.add(operation.build());
						}
						if( groupRef.sourceId != null ) {
							ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
							operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawInAccount.rawId);
							operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
							operation.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, groupRef.sourceId);
							operations.add(operation.build());
						}
					} else {
						// No per-account deduplication happens here, so two queued groups in the
						// same account produce two extra raw contacts.
						groupRefs.add(groupRef);
					}
				}
			}
		}

		// The photo is halved and PNG-encoded as in addContact; each target gets an update of its
		// Photo rows when its entry carries a thumbnail, or an insert otherwise.
		if( contact.isThumbnailDataExists() ) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Bitmap scaled = Bitmap.createScaledBitmap(contact.thumbnail,
					  contact.thumbnail.getWidth()/2, contact.thumbnail.getHeight()/2, true);
			scaled.compress(Bitmap.CompressFormat.PNG, 75, stream);

			DebugUtil.d(TAG, String.format(Locale.getDefault(), "thumbnail size = %d", stream.size()));
			
			for( ContactInformation raw : targets ) {
				
				ContentProviderOperation.Builder operation;
				if( raw.isThumbnailDataExists() ) {
					operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
					operation.withSelection(
							  ContactsContract.Data.CONTACT_ID+"=? AND "+
										 ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+
										 ContactsContract.Data.MIMETYPE+"=?",
							  new String[]{
				                  raw.id.toString(),
								  raw.rawId.toString(),
								  ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}
					);
					
				} else {
					operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw.rawId);
					operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				}
				operation.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
				operations.add(operation.build());
			}

			scaled.recycle();
		}

		//phone numbers
		if( contact.hasPhoneNumbers() ) {
			// The sort reorders the caller's list. A number is inserted into a target only when no
			// entry text equals it exactly; because lookups load numbers per aggregate, a number
			// stored in any raw contact of the aggregate counts as present, while "010-1234-5678"
			// and "01012345678" count as different.
			Collections.sort(contact.numbers);

			for( ContactInformation.PhoneNumber number : contact.numbers ) {
				for( ContactInformation raw : targets ) {
					if( raw.isPhoneNumberDataExists(number.number) ) {
						continue;
					}
					
					ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw.rawId);
					operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
					operation.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.number);
					operation.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, number.getProviderType());
					operations.add(operation.build());
				}

			}
		}

		//email
		if( contact.isEmailDataExists() ) {

			for (ContactInformation raw : targets) {

				ContentProviderOperation.Builder operation;
				// The update selection matches every Email row of that raw contact, so each one is
				// overwritten with the new address and TYPE_WORK, not just the first.
				if( raw.isEmailDataExists() ) {
					operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
					operation.withSelection(
							  ContactsContract.Data.CONTACT_ID+"=? AND "+
										 ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
							  new String[]{
				                  raw.id.toString(),
								  raw.rawId.toString(),
								  ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}
					);
					
				} else {
					operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw.rawId);
					operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				}
				operation.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.email);
				operation.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				operations.add(operation.build());
			}
		}

		//organization
		if( contact.isCompanyDataExists() || contact.isPositionDataExists() ) {

			for (ContactInformation raw : targets) {

				ContentProviderOperation.Builder operation;
				// Existing Organization rows are updated when the target had a company or
				// position; only the fields present in contact are written, so an empty company
				// leaves the stored company as it was.
				if( raw.isCompanyDataExists() || raw.isPositionDataExists() ) {
					operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
					operation.withSelection(
							  ContactsContract.Data.CONTACT_ID+"=? AND "+
										 ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
							  new String[]{
				                  raw.id.toString(),
								  raw.rawId.toString(),
								  ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}
					);
					
				} else {
					operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw.rawId);
					operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				}
				if( contact.isCompanyDataExists() ) {
					operation.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company);
				}
				if( contact.isPositionDataExists() ) {
					operation.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, contact.position);
				}
				operation.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
				operations.add(operation.build());
			}
		}

		//address
		if( contact.isAddressDataExists() ) {

			for( ContactInformation raw : targets ) {

				ContentProviderOperation.Builder operation;
				// Same update-or-insert choice as email, applied to every StructuredPostal row of
				// the raw contact.
				if( raw.isAddressDataExists() ) {
					operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
					operation.withSelection(
							  ContactsContract.Data.CONTACT_ID+"=? AND "+
										 ContactsContract.Data.RAW_CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?",
							  new String[]{
				                  raw.id.toString(),
								  raw.rawId.toString(),
								  ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}
					);
					
				} else {
					operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw.rawId);
					operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				}
				operation.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, contact.address);
				operation.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				operations.add(operation.build());
			}
		}
		
//		add website info
		if( contact.isWebsiteDataExists() ) {

			for (ContactInformation raw : targets) {

				ContentProviderOperation.Builder operation;
				// Same update-or-insert choice, applied to every Website row of the raw contact.
				if (raw.isWebsiteDataExists()) {
					operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
					operation.withSelection(
							  ContactsContract.Data.CONTACT_ID + "=? AND " +
										 ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
							  new String[]{
									raw.id.toString(),
									raw.rawId.toString(),
									ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}
					);
					
				} else {
					operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					operation.withValue(ContactsContract.Data.RAW_CONTACT_ID, raw.rawId);
					operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				}
				operation.withValue(ContactsContract.CommonDataKinds.Website.URL, contact.website);
				operation.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
				operations.add(operation.build());
			}
		}

		try {
			ContentResolver cr = context.getContentResolver();
			// Results come back in operation order, so the logged index matches the order in which
			// operations were added above.
			ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, operations);
			
			int i = 0;
			for( ContentProviderResult result : results ) {
				String count = result.count != null ? result.count.toString() : "null";
				String uri = result.uri != null ? result.uri.toString() : "null";
				
				DebugUtil.d(TAG, String.format(Locale.getDefault(), "update contact result[%d] : %s/%s", i, count, uri));
				
				i++;
			}
			
			if( !groupRefs.isEmpty() ) {
				for( GroupRef ref : groupRefs ) {
					ArrayList<ContentProviderOperation> operations2 = new ArrayList<>();

					// targets must not be empty here; with an empty list, get(0) throws after the
					// main batch was already applied, and the method returns false.
					ContactInformation info = targets.get(0);
					
					// Unlike addContact, no aggregation mode is set on these raw contacts; they
					// get the aggregate id of the first target plus the group's account, and only
					// the name and membership are copied.
					ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
					operation.withValue(ContactsContract.RawContacts.CONTACT_ID, info.id);
					operation.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, ref.accountType);
					operation.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ref.accountName);
					operations2.add(operation.build());

//      name
					operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					operation.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
					operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
					operation.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName);
					operations2.add(operation.build());

					if( ref.groupId != null ) {
						operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						operation.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
						operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						operation.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ref.groupId);
						operations2.add(operation.build());
					}
					if( ref.sourceId != null ) {
						operation = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
						operation.withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, 0);
						operation.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
						operation.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, ref.sourceId);
						operations2.add(operation.build());
					}
					
					cr.applyBatch(ContactsContract.AUTHORITY, operations2);
				}
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Carries one raw contact's data, or the data to be written: id is the aggregate contact id
	 * and rawId the raw contact id, which is 0 for instances built from group titles. Fields are
	 * public and mutable, and the helpers above read and write them directly.
	 */
	public static class ContactInformation {
		public final Long id;
		public final Long rawId;

		public String account = null;
		public String type = null;
		public String displayName;
		public List<PhoneNumber> numbers = new ArrayList<>();

		public List<Pair<Long, String>> groups = new ArrayList<>();

		public String email;
		public String company, position;
		public String address;
		public String website;
		public Bitmap thumbnail;

		/**
		 * Builds a contact to be written from one group title; the pair's null row id makes
		 * addContact and updateContact resolve the group by title. All three number lists must be
		 * non-null, and numbers keep mobile, telephone, fax order until sorted.
		 */
		public ContactInformation(long id, String displayName, Bitmap thumbnail, String groupTitle, String email, String company, String position, String address, String website, List<String> mobiles, List<String> telephones, List<String> faxes) {
			this.id = id;
			this.rawId = 0L;
			this.displayName = displayName;
			this.thumbnail = thumbnail;
			this.groups.add(new Pair<>(null, groupTitle));
			this.email = email;
			this.company = company;
			this.position = position;
			this.address = address;
			this.website = website;

			for( String number : mobiles ) {
				this.numbers.add(new PhoneNumber(PhoneNumber.NumberType.mobile, number));
			}
			for( String number : telephones ) {
				this.numbers.add(new PhoneNumber(PhoneNumber.NumberType.telephone, number));
			}
			for( String number : faxes ) {
				this.numbers.add(new PhoneNumber(PhoneNumber.NumberType.fax, number));
			}
		}

		/**
		 * Same as the single-title constructor, with one title-only group pair per entry in
		 * groupTitles.
		 */
		public ContactInformation(long id, String displayName, Bitmap thumbnail, List<String> groupTitles, String email, String company, String position, String address, String website, List<String> mobiles, List<String> telephones, List<String> faxes) {
			this.id = id;
			this.rawId = 0L;
			this.displayName = displayName;
			this.thumbnail = thumbnail;
			for( String title : groupTitles ) {
				this.groups.add(new Pair<>(null, title));
			}
			this.email = email;
			this.company = company;
			this.position = position;
			this.address = address;
			this.website = website;

			for( String number : mobiles ) {
				this.numbers.add(new PhoneNumber(PhoneNumber.NumberType.mobile, number));
			}
			for( String number : telephones ) {
				this.numbers.add(new PhoneNumber(PhoneNumber.NumberType.telephone, number));
			}
			for( String number : faxes ) {
				this.numbers.add(new PhoneNumber(PhoneNumber.NumberType.fax, number));
			}
		}

		/**
		 * Used by the lookups: the groups list is kept as passed, not copied, and numbers start
		 * empty until addPhoneNumber fills them.
		 */
		public ContactInformation(long id, long rawId, String displayName, Bitmap thumbnail, List<Pair<Long, String>> groups, String email, String company, String position, String address, String website) {
			this.id = id;
			this.rawId = rawId;
			this.displayName = displayName;
			this.thumbnail = thumbnail;
			this.groups = groups;
			this.email = email;
			this.company = company;
			this.position = position;
			this.address = address;
			this.website = website;
		}

		/**
		 * pair.first is unboxed for the comparison against the primitive, so ids compare by value
		 * whatever their size.
		 */
		public boolean hasGroup(long groupId) {
			for( Pair<Long, String> pair : groups ) {
				if( pair.first == groupId ) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns the first mobile number in list order, which after sorting is the textually
		 * smallest mobile; null when there is none.
		 */
		public String getFirstMobilePhoneNumber() {
			for (PhoneNumber number : numbers) {
				if (number.type == PhoneNumber.NumberType.mobile) {
					return number.number;
				}
			}
			return null;
		}
		
		/**
		 * Compares exact text, so the same number written with or without separators counts as a
		 * different number.
		 */
		public boolean isPhoneNumberDataExists(String number) {
			for( PhoneNumber phone : numbers ) {
				if( phone.number.equals(number) ) {
					return true;
				}
			}
			return false;
		}

		public void addPhoneNumber(PhoneNumber.NumberType type, String number) {
			this.numbers.add(new PhoneNumber(type, number));
		}

		public boolean hasPhoneNumbers() {
			return !this.numbers.isEmpty();
		}

		/**
		 * Guards against numbers having been set to null, which the public field allows.
		 */
		public int getPhoneNumberCount() {
			return this.numbers == null ? 0 : this.numbers.size();
		}

		public boolean isThumbnailDataExists() {
			return this.thumbnail != null;
		}

		public boolean isEmailDataExists() {
			return !TextUtils.isEmpty(this.email);
		}

		public boolean isCompanyDataExists() {
			return !TextUtils.isEmpty(this.company);
		}

		public boolean isPositionDataExists() {
			return !TextUtils.isEmpty(this.position);
		}

		public boolean isAddressDataExists() {
			return !TextUtils.isEmpty(this.address);
		}

		public boolean isWebsiteDataExists() { return !TextUtils.isEmpty(this.website);}
		
		/**
		 * True only for a non-null, non-empty list; the title constructors always add at least one
		 * pair, even when the title itself is null.
		 */
		public boolean isGroupDataExists() {
			return this.groups != null && !this.groups.isEmpty();
		}

		/**
		 * Orders numbers by NumberType declaration order, then by number text; compareTo reduces
		 * both comparisons to -1, 0 or 1, e.g. (telephone, "02") against (mobile, "010") gives 1
		 * because telephone's ordinal is 1 and mobile's is 0.
		 */
		public static class PhoneNumber implements Comparable<PhoneNumber> {
			
			public enum NumberType {
				mobile,
				telephone,
				fax,
				others
			}

			public NumberType type;
			public String number;

			public PhoneNumber(NumberType type, String number) {
				this.type = type;
				this.number = number;
			}

			@Override
			public int compareTo(@NonNull PhoneNumber another) {
				int result = this.type.ordinal() > another.type.ordinal() ? 1 : (this.type.ordinal() < another.type.ordinal() ? -1 : 0);
				if (result == 0) {
					result = this.number.compareTo(another.number) > 0 ? 1 : (this.number.compareTo(another.number) < 0 ? -1 : 0);
				}
				
				return result;
			}

			/**
			 * Maps back to provider types when writing. Reading maps TYPE_WORK and TYPE_OTHER to
			 * telephone, so a number written as others is read back as telephone.
			 */
			public int getProviderType() {
				switch (this.type) {
					case mobile:
						return ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
					case telephone:
						return ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
					case fax:
						return ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
					default:
						return ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
				}
			}
		}
	}

	/**
	 * A group found by title: its row id, source id and the account that owns it. addContact and
	 * updateContact use it to add a membership or to create a raw contact in that account; any
	 * field can be null, and membership rows are written only for the non-null keys.
	 */
	public static class GroupRef {
		public Long groupId;
		public String sourceId;
		public String accountName;
		public String accountType;
		
		public GroupRef(Long groupId, String sourceId, String accountName, String accountType) {
			this.groupId = groupId;
			this.sourceId = sourceId;
			this.accountName = accountName;
			this.accountType = accountType;
		}
	}
}
