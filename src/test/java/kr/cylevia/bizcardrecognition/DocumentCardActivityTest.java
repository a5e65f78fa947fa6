/*
 * Drives the card screen under Robolectric the way it opens after recognition, then checks what it
 * shows, what it stores and what it writes to contacts. Each test registers the document and
 * contacts providers in setUp, builds the launch intent with open(), and acts through click() and
 * confirm(). Both of those idle the main looper, so dialogs, toasts and finish calls posted by a
 * click have run before the next assertion. Results are read back from the screen's fields, the
 * document provider, the coin preference and the contacts data rows, which contactRows() flattens
 * into strings for whole-list comparison.
 */
package kr.cylevia.bizcardrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.google.TextCorrection;
import kr.cylevia.stubs.contacts.ContactsProviderStandIn;

/** The card screen as MainListActivity opens it after OCR: fields, document rows, adding and merging contacts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentCardActivityTest {
    /**
     * Nine lines in the order the first test's field assertions follow. The phone and email lines
     * carry prefixes ("M", "Tel", "Fax", "E-mail") that those assertions expect removed from the
     * shown values.
     */
    private static final String CARD = "홍길동\n대표이사\n(주)에이씨엠이\nM 010-1234-5678\nTel 02-123-4567\nFax 02-123-4568\n"
            + "E-mail hong@acme.co.kr\n서울시 강남구 테헤란로 123\nwww.acme.co.kr";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Set by each open() call, so a test that opens twice only reaches the later activity through
     * it.
     */
    private ActivityController<DocumentCardActivity> controller;

    @Before
    public void setUp() {
        // Both providers must be registered before open(). The screen saves a document while
        // starting, and the first test counts that row; adding a contact writes through the
        // contacts authority.
        Robolectric.setupContentProvider(DocumentContentProvider.class, DocumentContentProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /** The extras onOCRCompletedEvent passes: a photo, the text, and one word slot per character, lines stacked. */
    private DocumentCardActivity open(String text) throws IOException {
        // A real 60 by 36 JPEG written at quality 90. Its path goes out as "extras.image", and the
        // first test expects the same path stored as the document's photo_uri.
        File photo = new File(app.getFilesDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // One entry per character of the text, so list index and string index line up; a newline
        // or space gets a null slot.
        ArrayList<TextCorrection.Word> syllables = new ArrayList<>();
        // Each letter sits at x = 20 * column and y = 40 * line. For example, on the fourth line
        // "M 0…" puts 'M' at (0, 120), a null for the space while the column moves to 1, and '0'
        // at (40, 120). A newline resets the column and moves down one line.
        int line = 0, col = 0;
        for (char ch : text.toCharArray()) {
            if (ch == '\n' || ch == ' ') {
                syllables.add(null);
                if (ch == '\n') { line++; col = 0; } else { col++; }
                continue;
            }
            syllables.add(word(ch, 20 * col++, 40 * line));
        }
        // The direction has a zero angle and zero ints. The two timing extras are fixed values
        // that the tests never read back.
        Intent intent = new Intent(app, DocumentCardActivity.class)
                .putExtra("extras.image", photo.getPath())
                .putExtra("extras.ocr_text", text)
                .putExtra("extras.ocr_direction", new TextCorrection.TextDirection(0d, 0, 0, 0))
                .putExtra("extras.job_started", 1L)
                .putExtra("extras.ocr_completed", 2L)
                .putParcelableArrayListExtra("extras.ocr_syllables", syllables);
        // setup() carries the activity through create, start and resume before returning, so
        // anything the screen does on start has already been attempted when the test continues.
        controller = Robolectric.buildActivity(DocumentCardActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * Builds a Word through its own Parcelable CREATOR: the character string, then eight ints as
     * four x,y pairs spanning an 18 by 30 box anchored at (x, y).
     */
    private static TextCorrection.Word word(char ch, int x, int y) {
        Parcel p = Parcel.obtain();
        p.writeString(String.valueOf(ch));
        p.writeIntArray(new int[]{x, y, x + 18, y, x, y + 30, x + 18, y + 30});
        // Rewinds the parcel so createFromParcel reads from the first written value, not from past
        // the end.
        p.setDataPosition(0);
        TextCorrection.Word word = TextCorrection.Word.CREATOR.createFromParcel(p);
        // The parcel is returned to the pool only after the Word has been read out of it.
        p.recycle();
        return word;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses the positive button of whatever dialog was shown last. That dialog must be an
     * appcompat AlertDialog, or the cast fails.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the text of the standard message view in the most recent dialog.
     */
    private static String message() {
        return text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message));
    }

    /**
     * Inserts a visible group under a com.google account. The merge test shows that such a group
     * ends up on a separate raw contact of that account.
     */
    private void addGroup(String title) {
        ContentValues group = new ContentValues();
        group.put(ContactsContract.Groups.TITLE, title);
        group.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        group.put(ContactsContract.Groups.ACCOUNT_NAME, "user@example.com");
        group.put(ContactsContract.Groups.ACCOUNT_TYPE, "com.google");
        resolver.insert(ContactsContract.Groups.CONTENT_URI, group);
    }

    /** The contact's data rows as "kind value [type]", groups by title, in insert order. */
    private List<String> contactRows(long contactId) {
        // Rows are ordered by _id, so they follow insert order. Photo rows are left out of the
        // query.
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"mimetype", "data1", "data2"},
                "contact_id=? AND mimetype<>?", new String[]{Long.toString(contactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, "_id")) {
            while (c.moveToNext()) {
                // Keeps the mimetype after its last slash; for example,
                // "vnd.android.cursor.item/phone_v2" becomes "phone_v2".
                String kind = c.getString(0).substring(c.getString(0).lastIndexOf('/') + 1);
                String value = c.getString(1);
                if (kind.equals("group_membership")) {
                    // data1 of a membership row holds the group's row id. It is replaced by that
                    // group's title, and kept unchanged when no group matches.
                    try (Cursor g = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{"title"}, "_id=?", new String[]{value}, null)) {
                        value = g.moveToFirst() ? g.getString(0) : value;
                    }
                }
                // Phone rows also carry data2, the ContactsContract phone type: 2 mobile, 3 work
                // and 4 work fax in the expected lists, giving for example "phone_v2 010-1234-5678
                // 2".
                rows.add(kind + " " + value + (kind.equals("phone_v2") ? " " + c.getString(2) : ""));
            }
        }
        return rows;
    }

    /**
     * Returns the contact of the lowest-_id structured-name row whose data1 (display name) equals
     * the name, and fails the test when there is none.
     */
    private long contactIdOf(String name) {
        try (Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"contact_id"}, "data1=? AND mimetype=?",
                new String[]{name, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, "_id")) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    @Test
    public void cardShowsItsFieldsSavesTheDocumentAndAddsTheContact() throws IOException {
        // Created before the screen opens, so it is already present when the screen loads its
        // group list.
        addGroup("내 연락처");
        SharedPreferences coins = app.getSharedPreferences("pref_reward_ko_card", Context.MODE_PRIVATE);
        // Starting balance of four, so the single deduction shows as three.
        coins.edit().putInt("key_coin_remain", 4).commit();
        DocumentCardActivity activity = open(CARD);
        // a turn of the phone keeps the screen: one document saved and one coin spent
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows the screen handles the rotation itself instead of being recreated. The
        // coin count and the single document row then show that the start-up save and charge ran
        // once, not twice.
        assertSame(activity, controller.configurationChange(turned).get());
        assertEquals(3, coins.getInt("key_coin_remain", 0));
        try (Cursor docs = resolver.query(DocumentContentProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, docs.getCount());
        }

        assertEquals("홍길동", text(activity.nameEdit));
        assertEquals("대표이사", text(activity.positionRow.editView));
        assertEquals("(주)에이씨엠이", text(activity.companyRow.editView));
        assertEquals("hong@acme.co.kr", text(activity.emailRow.editView));
        assertEquals("서울시 강남구 테헤란로 123", text(activity.addressRow.editView));
        assertEquals("www.acme.co.kr", text(activity.websiteRow.editView));
        // Each phone row's label plus a space plus its value, in card order: mobile, general line,
        // fax.
        String[] kinds = {"휴대전화 010-1234-5678", "일반전화 02-123-4567", "팩스 02-123-4568"};
        for (int i = 0; i < 3; i++) {
            assertEquals(kinds[i], text(activity.phoneRows[i].labelView) + " " + text(activity.phoneRows[i].editView));
        }
        // each row can pick from the OCR lines
        assertEquals(View.VISIBLE, activity.phoneRows[0].itemButton.getVisibility());

        // The saved document's id. The row it names has kind 1 and the photo path, and its mobile
        // number can be read back through DatabaseHelper.
        int id = activity.savedBizcardId;
        try (Cursor doc = resolver.query(DocumentContentProvider.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build(),
                new String[]{"kind", "photo_uri"}, null, null, null)) {
            assertTrue(doc.moveToFirst());
            assertEquals(1, doc.getInt(0));
            assertEquals(activity.imagePath, doc.getString(1));
        }
        assertEquals("010-1234-5678", DatabaseHelper.getBizNumberM(activity, id));

        // "내 연락처" starts checked; "명함" does not exist yet, so adding asks first and creates it
        activity.groupChecked[activity.groups.indexOf("명함")] = true;
        click(activity, R.id.btn_add_contact);
        // Answers the question about creating the missing group. After that, the contact is added,
        // the screen finishes with RESULT_OK, and the contact id is returned in the result intent.
        confirm();
        assertEquals(app.getString(R.string.msg_contact_add_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        long contactId = contactIdOf("홍길동");
        assertEquals(contactId, shadowOf(activity).getResultIntent().getLongExtra("extras.card.contact_id", 0));
        // Both memberships come before the phone rows in _id order. The phone types 2, 3 and 4
        // follow the M, Tel and Fax lines.
        assertEquals(List.of("name 홍길동", "group_membership 내 연락처", "group_membership 명함",
                "phone_v2 010-1234-5678 2", "phone_v2 02-123-4567 3", "phone_v2 02-123-4568 4",
                "email_v2 hong@acme.co.kr", "organization (주)에이씨엠이", "postal-address_v2 서울시 강남구 테헤란로 123",
                "website www.acme.co.kr"), contactRows(contactId));
    }

    @Test
    public void sameNameOffersTheMergeAndUpdatesThatContact() throws Exception {
        // a contact kept only on the device (no account name), and a group of the user's account
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A raw contact inserted with no values, so it has no account name. The back reference 0
        // fills RAW_CONTACT_ID from this first insert's result.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "홍길동").build());
        // The existing contact already holds the card's mobile number as type 2 (mobile).
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "010-1234-5678")
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 2).build());
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        long contactId = contactIdOf("홍길동");
        // Added after the contact, so the device-only raw contact has no group membership of its
        // own.
        addGroup("거래처");

        DocumentCardActivity activity = open(CARD);
        // "거래처" exists, "명함" (checked second) is found nowhere
        activity.groupChecked[activity.groups.indexOf("거래처")] = true;
        activity.groupChecked[activity.groups.indexOf("명함")] = true;
        click(activity, R.id.btn_add_contact);
        // The first confirm clears the group question. The next dialog is the how-to-add question
        // with %d filled in as 1, and confirming it merges the card into the existing contact.
        confirm();
        assertEquals(app.getString(R.string.question_how_to_add_contact).replace("%d", "1"), message());
        confirm();

        assertEquals(app.getString(R.string.msg_contact_add_success), ShadowToast.getTextOfLatestToast());
        assertEquals(contactId, shadowOf(activity).getResultIntent().getLongExtra("extras.card.contact_id", 0));
        // The default is true, so a missing extra fails the check as well as an explicit true.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("extras.card.is_new_number", true));
        // the group goes once, onto a raw contact of its account joined to the same contact
        assertEquals(List.of("name 홍길동", "phone_v2 010-1234-5678 2", "phone_v2 02-123-4567 3", "phone_v2 02-123-4568 4",
                "email_v2 hong@acme.co.kr", "organization (주)에이씨엠이", "postal-address_v2 서울시 강남구 테헤란로 123",
                "website www.acme.co.kr", "name 홍길동", "group_membership 거래처"), contactRows(contactId));
    }

    @Test
    public void emptyNameAndNoNumberEachShowTheirMessage() throws IOException {
        // Neither line is taken as a name or a number, so the first add stops at the empty-name
        // toast. After a name is typed, it stops at the no-number toast instead.
        DocumentCardActivity activity = open("에이씨엠이 주식회사\nwww.acme.co.kr");
        click(activity, R.id.btn_add_contact);
        assertEquals(app.getString(R.string.msg_empty_name_to_add_contact), ShadowToast.getTextOfLatestToast());

        activity.nameEdit.setText("홍길동");
        click(activity, R.id.btn_add_contact);
        assertEquals(app.getString(R.string.msg_empty_phone_to_add_contact), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longTextGoesThroughTheSpinnerAndVeryLongTextAsksFirst() throws IOException {
        // Routes AsyncTask work to a paused executor, so background parsing waits until runAll()
        // while the main thread stays usable.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        StringBuilder note = new StringBuilder();
        // Each appended line is 33 characters, including its newline; ten appends give 330
        // characters, the first length of at least 300.
        while (note.length() < 300) {
            note.append("\n고객 여러분께 언제나 정성을 다하는 에이씨엠이가 되겠습니다");
        }

        DocumentCardActivity activity = open(CARD + note);
        // Right after open(), the spinner is showing and the name is still empty, which shows that
        // parsing has not run yet.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        assertEquals("", text(activity.nameEdit));
        background.runAll();
        // Idling after runAll() delivers the task's result to the main thread, which fills the
        // fields, saves the document and closes the spinner.
        ShadowLooper.idleMainLooper();
        assertFalse(spinner.isShowing());
        assertEquals("홍길동", text(activity.nameEdit));
        assertTrue(activity.savedBizcardId != null);

        // One doubling takes the note from 330 to 660 characters, past 500.
        while (note.length() < 500) {
            note.append(note);
        }
        // This longer text first shows the too-long message. Only after confirming it does the
        // spinner appear and the same paused executor parse the text.
        activity = open(CARD + note);
        assertEquals(app.getString(R.string.msg_card_text_too_long), message());
        confirm();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals("홍길동", text(activity.nameEdit));
    }

    @Test
    public void aLineBrokenByOcrIsJoinedAndTheLastLineKept() {
        TextCorrection.TextDirection across = new TextCorrection.TextDirection(0d, 0, 0, 0);
        String text = "에이씨엠이 주식회\n사";
        // All boxes share row y = 0, and the column does not advance at the newline. So "사" (index
        // 9) lands at x = 180, right after "회" at x = 160, and the two lines are joined with no
        // space between them.
        ArrayList<TextCorrection.Word> oneRow = new ArrayList<>();
        int col = 0;
        for (char ch : text.toCharArray()) {
            oneRow.add(ch == '\n' || ch == ' ' ? null : word(ch, 20 * col, 0));
            if (ch != '\n') col++;
        }
        assertEquals("에이씨엠이 주식회사", CardParsingTask.correctLines(text, oneRow, across));

        String address = "서울시 강남구 테헤란로 123\n1층";
        // With only null slots there are no positions to compare, and the two address lines come
        // back unchanged, newline included.
        ArrayList<TextCorrection.Word> none = new ArrayList<>();
        for (int i = 0; i < address.length(); i++) none.add(null);
        assertEquals(address, CardParsingTask.correctLines(address, none, across));
    }
}
