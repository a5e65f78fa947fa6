/*
 * Checks table recognition from start to finish under Robolectric. Vision annotations are built
 * word by word and passed straight to TBLOCRTask's two workbook writers, which read checks back
 * through jxl. A per-character slot list drives DocumentPaperTblActivity directly. A drawn table
 * bitmap goes from the home screen's scan choice, through recognition, to the paper screen, and
 * after back to the reopened load screen. checkActions runs the same button checks on both screens
 * and ends by pausing, which stores the edit in today's single kind-3 row; the second screen
 * starts from that edit.
 */
package kr.cylevia.bizcardrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.api.services.vision.v1.model.Block;
import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.DetectedBreak;
import com.google.api.services.vision.v1.model.Page;
import com.google.api.services.vision.v1.model.Paragraph;
import com.google.api.services.vision.v1.model.Symbol;
import com.google.api.services.vision.v1.model.TextAnnotation;
import com.google.api.services.vision.v1.model.TextProperty;
import com.google.api.services.vision.v1.model.Vertex;
import com.google.api.services.vision.v1.model.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.google.TBLOCRTask;
import kr.cylevia.recognitionlib.google.TextCorrection;
import kr.cylevia.recognitionlib.util.DateHelper;
import kr.cylevia.recognitionlib.util.LocalPathHelper;

/** Table recognition: the grid layout, the two workbooks, and the table screens' actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableRecognitionTest {
    /**
     * The Robolectric application, shared by the task, the dated image directory and the database
     * query in tableRow.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Three rows of three lowercase words. read lowercases every cell, so sheet contents compare
     * to these entries directly.
     */
    private static final String[][] TABLE = {{"apple", "pear", "plum"}, {"cat", "dog", "cow"}, {"red", "blue", "green"}};

    /** One word of Vision's fullTextAnnotation, its box turned clockwise by deg about the origin. */
    private static Word word(String text, int x, int y, double deg, String breakType) {
        // The corners are rotated with x' = x·cos − y·sin and y' = x·sin + y·cos, which turns them
        // clockwise in image coordinates (y pointing down). For 10 degrees, corner (600, −50)
        // becomes about (599.6, 54.95), rounded to (600, 55).
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        // A fixed 200 by 40 box whose corners run top-left, top-right, bottom-right, bottom-left
        // before rotation.
        int[][] corners = {{x, y}, {x + 200, y}, {x + 200, y + 40}, {x, y + 40}};
        List<Vertex> vertices = new ArrayList<>();
        for (int[] p : corners) {
            vertices.add(new Vertex().setX((int) Math.round(p[0] * c - p[1] * s)).setY((int) Math.round(p[0] * s + p[1] * c)));
        }
        List<Symbol> symbols = new ArrayList<>();
        // Each character becomes its own Symbol, and only the last carries the detected break, so
        // breakType marks how the word ends. Empty text gives a word with a box and no symbols.
        for (int i = 0; i < text.length(); i++) {
            Symbol symbol = new Symbol().setText(text.substring(i, i + 1));
            if (i == text.length() - 1) {
                symbol.setProperty(new TextProperty().setDetectedBreak(new DetectedBreak().setType(breakType)));
            }
            symbols.add(symbol);
        }
        return new Word().setBoundingBox(new BoundingPoly().setVertices(vertices)).setSymbols(symbols);
    }

    /**
     * Copies the first sheet into a rows-by-columns array, trimmed and lowercased. jxl's getCell
     * takes the column first, hence getCell(x, y), and the workbook is closed before returning.
     */
    private static String[][] read(File file) throws Exception {
        Workbook workbook = Workbook.getWorkbook(file);
        Sheet sheet = workbook.getSheet(0);
        String[][] cells = new String[sheet.getRows()][sheet.getColumns()];
        for (int y = 0; y < cells.length; y++) {
            for (int x = 0; x < cells[y].length; x++) {
                cells[y][x] = sheet.getCell(x, y).getContents().trim().toLowerCase();
            }
        }
        workbook.close();
        return cells;
    }

    @Test
    public void tiltedTableIsStraightenedIntoRowsAndColumns() throws Exception {
        // A table photographed 10 degrees clockwise, right of the image's left edge, so that its
        // top row, straightened, lies above y = 0. Each row is one line: SPACE between the cells.
        List<Word> words = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Unrotated, cell (row, col) starts at x = 600 + 300·col, y = −50 + 150·row, so
                // the 200-wide words leave 100-pixel gaps and rows sit 150 apart. The last column
                // ends with LINE_BREAK, the others with SPACE.
                words.add(word(TABLE[row][col], 600 + 300 * col, -50 + 150 * row, 10, col == 2 ? "LINE_BREAK" : "SPACE"));
            }
        }
        // All nine words sit in one paragraph in row-major order, so only the boxes and the breaks
        // separate the rows.
        TextAnnotation annotation = new TextAnnotation().setPages(Arrays.asList(new Page().setBlocks(Arrays.asList(
                new Block().setParagraphs(Arrays.asList(new Paragraph().setWords(words)))))));

        // Only imageName is set on the task, and the two writers are called directly with the
        // annotation.
        TBLOCRTask task = new TBLOCRTask(context, null, "", "", "", "", "");
        // The output is read back as tilted1.xls and tilted2.xls in the dated image directory, so
        // only the last path segment of this name shows in the file names.
        task.imageName = "/x/tilted";
        task.writeFirstWorkbook(annotation);
        task.writeSecondWorkbook(annotation);

        File dir = LocalPathHelper.getAppImageDirWithDate(context);
        // One word a cell; the rows start at the sheet's second row.
        String[][] cells = read(new File(dir, "tilted1.xls"));
        // Four rows: the three table rows plus the sheet's first row, which is not checked.
        assertEquals(4, cells.length);
        for (int row = 0; row < 3; row++) {
            assertEquals(Arrays.asList(TABLE[row]), Arrays.asList(cells[row + 1]));
        }
        // One line a cell.
        cells = read(new File(dir, "tilted2.xls"));
        assertEquals(4, cells.length);
        // The second workbook holds each line's words, joined by spaces, in the first column; the
        // middle row is not asserted.
        assertEquals("apple pear plum", cells[1][0]);
        assertEquals("red blue green", cells[3][0]);
    }

    @Test
    public void correctedTextKeepsALastLineWithoutALineBreak() {
        // The table's words placed one slot a character, as the recognition hands them on; the
        // last row has one word.
        String text = "apple pear plum\ncat dog cow\nred";
        ArrayList<TextCorrection.Word> slots = new ArrayList<>();
        List<TextCorrection.Word> words = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < (row < 2 ? 3 : 1); col++) {
                // Only the box of word("") is used: an unrotated 200 by 40 box on the grid the
                // drawn test uses, x = 60 + 330·col, y = 110 + 120·row.
                TextCorrection.Word word = new TextCorrection.Word(TABLE[row][col], word("", 60 + 330 * col, 110 + 120 * row, 0, "SPACE").getBoundingBox().getVertices());
                words.add(word);
                // Every character of a word maps to that same Word object, and a null slot stands
                // for the space or newline after the word.
                slots.addAll(Collections.nCopies(TABLE[row][col].length(), word));
                slots.add(null);
            }
        }
        // The slots must line up one to one with the 31 characters of text. 25 letter slots plus 7
        // null separators is 32, and dropping the trailing null leaves 31.
        slots.remove(slots.size() - 1);
        // The direction is read from the text and slots, then each word's box is aligned to it
        // before the slot list goes into the intent.
        TextCorrection.TextDirection direction = TextCorrection.getTextDirection(text, slots);
        for (TextCorrection.Word word : words) {
            word.alignToDirection(direction);
        }
        Intent intent = new Intent(context, DocumentPaperTblActivity.class).putExtra("extras.image", "/x/tableScaled.jpg").putExtra("extras.ocr_text", text)
                .putExtra("extras.ocr_direction", direction).putParcelableArrayListExtra("extras.ocr_syllables", slots);
        Activity paper = Robolectric.buildActivity(DocumentPaperTblActivity.class, intent).setup().get();
        // The editor must show the text exactly, including the last line "red" with no newline
        // after it.
        assertEquals(text, ((EditText) paper.findViewById(R.id.text)).getText().toString());
    }

    /** Open, share, copy, translate (no Translate app), PDF, toggle and the edit saved on pause. */
    private void checkActions(ActivityController<? extends Activity> controller, String image, String text) {
        Activity activity = controller.get();
        // Activities this screen already started are cleared, so each getNextStartedActivity below
        // sees only the click just made.
        shadowOf(activity).clearNextStartedActivities();
        EditText editor = activity.findViewById(R.id.text);
        assertEquals(text, editor.getText().toString());

        // The first workbook opens in a viewer through a content URI of the app's provider, with
        // read permission granted. For an image aScaled.jpg the URI must end in /a1.xls.
        activity.findViewById(R.id.text_excel_1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.ms-excel", open.getType());
        assertTrue(open.getDataString().startsWith("content://kr.cylevia.bizcardrecognition.provider/documents/") && open.getDataString().endsWith("/" + new File(image).getName().replace("Scaled.jpg", "1.xls")));
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.findViewById(R.id.btn_share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Share item 0 goes out through a chooser, and the following null check proves exactly one
        // activity was started.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btn_share).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Share item 1 sends the second workbook: the chooser wraps a send intent whose stream URI
        // ends in 2.xls.
        pick.getListView().performItemClick(null, 1, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("2.xls"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // No Translate app is installed yet, so translate asks to install it. The positive
        // button's click reaches its listener through the main looper, hence the idle before the
        // market URI is checked.
        activity.findViewById(R.id.btn_translate).performClick();
        android.app.AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_install_translator), shadowOf(install).getTitle().toString());
        assertEquals(activity.getString(R.string.msg_install_translator), shadowOf(install).getMessage().toString());
        assertEquals(activity.getString(R.string.label_cancel), install.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.label_install), install.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=com.google.android.apps.translate", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btn_pdf).performClick();
        // The PDF is written beside the image under the same name with .pdf, and must not be
        // empty.
        assertTrue(new File(image.replace(".jpg", ".pdf")).length() > 0);
        Intent pdf = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertTrue(pdf.getDataString().startsWith("content://kr.cylevia.bizcardrecognition.provider/") && pdf.getDataString().endsWith("Scaled.pdf"));
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // With no PDF viewer installed the screen says so.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btn_pdf).performClick();
        shadowOf(activity.getApplication()).checkActivities(false);
        assertEquals(activity.getString(R.string.msg_not_found_view_send), ShadowToast.getTextOfLatestToast());

        // Toggle swaps the image and the text's scroll view; a second click brings the scroll view
        // back.
        activity.findViewById(R.id.btn_toggle).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scroll).getVisibility());
        activity.findViewById(R.id.btn_toggle).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll).getVisibility());

        editor.setText(text + " edited");
        // Pausing stores the edit, and tableRow finds it in today's only kind-3 row.
        controller.pause();
        assertEquals(text + " edited", tableRow()[1]);
    }

    /** The one kind-3 row in today's list: its id and content. */
    private String[] tableRow() {
        // Queries today's documents for kind 3 only, passing null for the two middle arguments.
        // Exactly one row must exist, so a second copy stored by the recreated screen fails here.
        Cursor cursor = DatabaseHelper.getChildDocuments(context, DateHelper.getValue(System.currentTimeMillis()), null, null, Arrays.asList(3));
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String[] row = {cursor.getString(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("content"))};
        cursor.close();
        return row;
    }

    @Test
    public void photographedTableBecomesTwoWorkbooksAndADocumentWhoseScreensDoEachAction() throws Exception {
        // A table image: three rows of three words with wide gaps.
        Bitmap bitmap = Bitmap.createBitmap(1000, 420, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(56);
        paint.setAntiAlias(true);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Text size 56 at baselines 110, 230 and 350 keeps every row inside the 420-pixel
                // height. The 330-pixel column step leaves wide gaps between the short words.
                canvas.drawText(TABLE[row][col], 60 + 330 * col, 110 + 120 * row, paint);
            }
        }

        // From the home screen: the chooser's item 3, the camera's photo, the recognition.
        StartApp.startStandIns();
        // key_coin_remain is set to 1 and committed synchronously, so it is in place before the
        // scan choice is shown.
        context.getSharedPreferences("pref_reward_ko_card", Context.MODE_PRIVATE).edit().putInt("key_coin_remain", 1).commit();
        MainListActivity home = Robolectric.buildActivity(MainListActivity.class).setup().get();
        // The scan choice opens a list dialog, and its item 3 starts the camera for a result.
        home.showScanChoice();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        // The JPEG is written to the path the home screen chose before the camera result is
        // delivered, so the photo exists when RESULT_OK arrives.
        try (FileOutputStream out = new FileOutputStream(home.imagePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        // Polls up to 600 times at 100 ms, about a minute, idling the main looper each round so
        // posted work can run. peek leaves the intent in place for the next line.
        for (int i = 0; i < 600 && shadowOf(home).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        StartApp.stopStandIns();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Request code 1003 marks the paper screen's start, and the reopen below expects the same
        // code.
        assertEquals(1003, started.requestCode);
        Intent paperIntent = started.intent;
        String image = paperIntent.getStringExtra("extras.image");
        String text = paperIntent.getStringExtra("extras.ocr_text");

        File dir = LocalPathHelper.getAppImageDirWithDate(context);
        assertTrue(new File(image).getName().endsWith("Scaled.jpg"));
        // The workbooks share the image's base name: aScaled.jpg gives a1.xls and a2.xls in the
        // dated directory.
        String base = new File(image).getName().replace("Scaled.jpg", "");
        String[][] cells = read(new File(dir, base + "1.xls"));
        assertEquals(4, cells.length);
        for (int row = 0; row < 3; row++) {
            assertEquals(Arrays.asList(TABLE[row]), Arrays.asList(cells[row + 1]));
        }
        cells = read(new File(dir, base + "2.xls"));
        assertEquals("apple pear plum", cells[1][0]);
        assertEquals("red blue green", cells[3][0]);

        ActivityController<DocumentPaperTblActivity> paper = Robolectric.buildActivity(DocumentPaperTblActivity.class, paperIntent).setup();
        // A larger font recreates the screen, which stores the document no second time.
        Configuration larger = new Configuration(paper.get().getResources().getConfiguration());
        larger.fontScale = 1.3f;
        // The change recreates the activity, and controller.get() inside checkActions returns the
        // new instance. tableRow then confirms only one row was stored.
        paper.configurationChange(larger);
        checkActions(paper, image, text);

        // Back on the list, the kind-3 row reopens in DocumentLoadTblActivity.
        paper.get().onBackPressed();
        // The paper screen's result goes back to the home screen before the first child of the
        // first group is clicked.
        shadowOf(home).receiveResult(paperIntent, Activity.RESULT_OK, paper.get().getIntent());
        home.handleChildClick(home.documentAdapter.getChildView(0, 0, true, null, home.expandableListView));
        started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1003, started.requestCode);
        ActivityController<DocumentLoadTblActivity> reopened = Robolectric.buildActivity(DocumentLoadTblActivity.class, started.intent).setup();
        // The reopened screen shows the edit saved on pause, and checkActions appends " edited"
        // once more.
        checkActions(reopened, image, text + " edited");

        // With the Translate app present the text goes to it.
        ComponentName translator = new ComponentName("com.google.android.apps.translate", "com.google.android.apps.translate.TranslateActivity");
        PackageInfo translateApp = new PackageInfo();
        translateApp.packageName = translator.getPackageName();
        shadowOf(context.getPackageManager()).installPackage(translateApp);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(translator);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(translator, new IntentFilter(Intent.ACTION_SEND));
        // checkActions ended with a pause, so the screen is resumed before the click.
        reopened.resume();
        reopened.get().findViewById(R.id.btn_translate).performClick();
        Intent translate = shadowOf(reopened.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, translate.getAction());
        assertEquals("com.google.android.apps.translate", translate.getPackage());
        assertEquals("translate.google.com", translate.getData().getHost());
        // q carries the editor's text after both rounds of checkActions, each of which added "
        // edited". The target language is ko.
        assertEquals(text + " edited edited", translate.getData().getQueryParameter("q"));
        assertEquals("ko", translate.getData().getQueryParameter("tl"));
    }
}
