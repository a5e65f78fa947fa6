/*
 * Drives the home screen under Robolectric. Each test seeds shared preferences and the document
 * provider, then builds MainListActivity with start(). It acts through the activity's fields (fab,
 * menu items, expandableListView, searchView) and asserts on dialogs, started intents, the adapter
 * and the visible rows. setUp must start the servers before any activity is built, because the
 * providers and the OCR endpoints are registered there. The click, press and choose helpers idle
 * the main looper after acting, so posted dialogs and list reloads land before the next assertion.
 */
package kr.cylevia.bizcardrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.cylevia.bizcardrecognition.camera2basic.CameraActivity;
import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.image.FastBitmapDrawable;
import kr.cylevia.recognitionlib.image.ImageResource;
import kr.cylevia.recognitionlib.util.DateHelper;

/** The home screen's jobs, each run from the app's start with the stand-ins up. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainListActivityTest {
    /**
     * The Robolectric application that every helper writes preferences and provider rows through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test and is paired with tearDown, so every test gets freshly started
     * servers and registered providers.
     */
    @Before
    public void setUp() throws Exception {
        StartApp.startStandIns();
    }

    @After
    public void tearDown() {
        StartApp.stopStandIns();
    }

    /** Past the first start: consent given, the first coins taken. */
    private void pastFirstStart(int coins) {
        // With these values present the activity skips the first-start dialogs that the first test
        // counts. commit() writes synchronously, so the values are in place before start() builds
        // the activity.
        app.getSharedPreferences("pref_ads", Context.MODE_PRIVATE).edit().putInt("key_ad_111", 111).commit();
        // The coins argument becomes key_coin_remain; with 0 the chooser test shows that no
        // capture screen opens.
        app.getSharedPreferences("pref_reward_ko_card", Context.MODE_PRIVATE).edit()
                .putInt("key_first_inst", 1000).putInt("key_coin_remain", coins).commit();
    }

    private MainListActivity start() {
        // setup() runs create, start and resume and makes the window visible. Idling afterwards
        // flushes the work onCreate posted, such as dialogs and the first list load.
        MainListActivity activity = Robolectric.buildActivity(MainListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void saveCard(String photo, String name, String company) {
        // saveDocument returns a Uri whose last segment is the new row id, and the card details
        // are saved under that same id. The document content is the name, a newline, then the
        // company.
        int id = Integer.parseInt(DatabaseHelper.saveDocument(app, photo, name + "\n" + company, 1).getLastPathSegment());
        DatabaseHelper.saveBizcard(app, id, name, "010-1234-5678", "02-123-4567", "", "mail@acme.co.kr", company, "대표이사", "서울", "www.acme.co.kr");
    }

    private void saveDaysAgo(int days, String content) {
        // The L keeps the product in long arithmetic. For example, 1 day gives 86,400,000 ms
        // before now, while in int arithmetic 25 days (2,160,000,000 ms) would already overflow.
        long created = System.currentTimeMillis() - days * 24L * 3600 * 1000;
        ContentValues cv = new ContentValues();
        cv.put("photo_uri", "/none.jpg");
        cv.put("content", content);
        cv.put("kind", 0);
        cv.put("created", created);
        // Both the raw time and its DateHelper value are stored. Rows 1 and 2 days old end up in
        // separate groups after today's, as the expand test relies on.
        cv.put("date", DateHelper.getValue(created));
        app.getContentResolver().insert(DocumentContentProvider.CONTENT_URI, cv);
    }

    /** A business card drawn with a Korean font, written where a gallery would hand it over. */
    private File drawCard(String... lines) throws Exception {
        // Lets AWT create images and fonts with no display attached.
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 1000, 600);
        g.setColor(java.awt.Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The Korean glyphs need this font file at a fixed path; Font.createFont throws if the
        // file is absent, failing the test.
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/nanum/NanumGothic.ttf"));
        for (int i = 0; i < lines.length; i++) {
            // The first line is drawn at 64pt and the rest at 40pt, with baselines 100 px apart
            // from y=130. Three lines sit at 130, 230 and 330, inside the 600 px height.
            g.setFont(font.deriveFont(i == 0 ? 64f : 40f));
            g.drawString(lines[i], 80, 130 + i * 100);
        }
        g.dispose();
        // Every call writes the same card.png in the cache dir, so each call overwrites the last
        // card.
        File file = new File(app.getCacheDir(), "card.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * MenuItemImpl.invoke() runs the item's click handling as a tap would. The cast holds for
     * items inflated by appcompat menus.
     */
    private static void click(MenuItem item) {
        ((MenuItemImpl) item).invoke();
        ShadowLooper.idleMainLooper();
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog dialog, int which) {
        // The screen shows both appcompat and framework alert dialogs; any other dialog type fails
        // the cast.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private static String title(Dialog dialog) {
        // Uses appcompat's title id, so this finds the title only in appcompat alert dialogs.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title.getText().toString();
    }

    /** Opens the FAB chooser and taps an item. */
    private static void choose(MainListActivity activity, int which) {
        // The chooser list is read from the latest dialog, so no other dialog may open between the
        // fab tap and this read. Position and id are both passed as which.
        activity.fab.performClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) latestDialog()).getListView();
        items.performItemClick(null, which, which);
        ShadowLooper.idleMainLooper();
    }

    private static List<DocumentListAdapter.ChildViewHolder> rows(MainListActivity activity) {
        List<DocumentListAdapter.ChildViewHolder> rows = new ArrayList<>();
        // Walks only the views attached to the list. The tag tells child rows apart from group
        // headers, so rows off screen or in collapsed groups are never returned.
        for (int i = 0; i < activity.expandableListView.getChildCount(); i++) {
            Object tag = activity.expandableListView.getChildAt(i).getTag();
            if (tag instanceof DocumentListAdapter.ChildViewHolder) rows.add((DocumentListAdapter.ChildViewHolder) tag);
        }
        return rows;
    }

    @Test
    public void firstStartAsksConsentAndPermissionsAndDecliningConsentCloses() {
        // No preferences are seeded, so the real first start runs: it shows three dialogs and
        // grants 5 coins.
        MainListActivity activity = start();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(3, shown.size());
        assertEquals(5, app.getSharedPreferences("pref_reward_ko_card", Context.MODE_PRIVATE).getInt("key_coin_remain", 0));

        // Accepting the third dialog leads to a permission request with code 1000 that includes
        // READ_MEDIA_IMAGES.
        press(shown.get(2), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_MEDIA_IMAGES));
        DocumentListAdapter before = activity.documentAdapter;
        // An int array of zeros means every permission is PERMISSION_GRANTED. The grant makes the
        // activity build a new adapter, checked by identity.
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(activity.documentAdapter != before);

        // Declining the second dialog finishes the activity.
        press(shown.get(1), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // the coins and their dialog come with the first start only, even with the balance spent
        app.getSharedPreferences("pref_reward_ko_card", Context.MODE_PRIVATE).edit().putInt("key_coin_remain", 0).commit();
        start();
        // ShadowDialog keeps the three dialogs from the first start, so a total of 5 means this
        // start added only two.
        assertEquals(5, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void listExpandsTodaysGroupAndShowsThumbnails() throws Exception {
        // Yesterday's plain document plus today's card with a real drawn image give two groups,
        // today's first.
        pastFirstStart(5);
        saveDaysAgo(1, "어제 문서");
        saveCard(drawCard("홍길동").getAbsolutePath(), "홍길동", "에이씨엠이");
        MainListActivity activity = start();

        // On start only today's group, at index 0, is expanded.
        assertTrue(activity.expandableListView.isGroupExpanded(0));
        assertFalse(activity.expandableListView.isGroupExpanded(1));
        DocumentListAdapter.ChildViewHolder row = rows(activity).get(0);
        // The row summary begins with name, position and company, joined by spaces.
        assertTrue(row.summary.startsWith("홍길동 대표이사 에이씨엠이"));
        assertTrue(row.thumbView.getDrawable() instanceof FastBitmapDrawable);
        // Holding a FastBitmapDrawable that is not the error drawable shows the drawn image
        // decoded.
        assertTrue(row.thumbView.getDrawable() != ImageResource.getErrorDrawable());

        // a fling holds the thumbnail back; when it ends the cross-fade brings it to the row
        MainListActivity.ListScrollListener scroll = activity.new ListScrollListener();
        // State 2 is the listener's fling state and 0 is idle. invalidateViews rebinds the rows
        // mid-fling, so their thumbnails stay unloaded until the fling ends.
        scroll.onScrollStateChanged(activity.expandableListView, 2);
        activity.expandableListView.invalidateViews();
        ShadowLooper.idleMainLooper();
        assertFalse(rows(activity).get(0).isThumbLoaded());
        scroll.onScrollStateChanged(activity.expandableListView, 0);
        ShadowLooper.idleMainLooper();
        row = rows(activity).get(0);
        // After the idle state the looper runs the cross-fade, and the row's view ends up holding
        // the row's own thumb drawable.
        assertTrue(row.isThumbLoaded());
        assertTrue(row.thumbView.getDrawable() == row.getThumbDrawable());
    }

    @Test
    public void expandAndCollapseAreKeptWhenTheListReloads() {
        pastFirstStart(5);
        saveDaysAgo(2, "그제 문서");
        saveDaysAgo(1, "어제 문서");
        saveCard("/none.jpg", "홍길동", "에이씨엠이");
        MainListActivity activity = start();
        ExpandableListView list = activity.expandableListView;
        // Groups are 0 today, 1 yesterday and 2 two days ago. Expanding 1 and 2 and then
        // collapsing 1 leaves 0 and 2 open, the state the reload must keep.
        list.expandGroup(1);
        list.expandGroup(2);
        list.collapseGroup(1);
        ShadowLooper.idleMainLooper();

        // opening today's card and coming back reloads the list
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1005, opened.requestCode);
        // the card opens in SingleDocumentActivity, whose edit shows in the reloaded list's summary
        assertEquals(SingleDocumentActivity.class.getName(), opened.intent.getComponent().getClassName());
        // A second activity is built from the same intent. Its edited position is saved when it
        // backs out, before the list hears the result.
        SingleDocumentActivity card = Robolectric.buildActivity(SingleDocumentActivity.class, opened.intent).setup().get();
        ((TextView) card.findViewById(R.id.item_pos)).setText("회장");
        card.onBackPressed();
        DocumentListAdapter before = activity.documentAdapter;
        // Handing back RESULT_OK makes the list reload with a new adapter, and the reload reads
        // the edited position.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertTrue(activity.documentAdapter != before);
        assertTrue(rows(activity).get(0).summary.startsWith("홍길동 회장 에이씨엠이"));
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        assertTrue(list.isGroupExpanded(2));
    }

    @Test
    public void searchByTextAndByInitialsThenLeave() {
        pastFirstStart(5);
        saveCard("/none.jpg", "홍길동", "에이씨엠이");
        saveCard("/none.jpg", "김철수", "비씨디");
        MainListActivity activity = start();

        activity.searchMenuItem.expandActionView();
        ShadowLooper.idleMainLooper();
        assertEquals(MainListActivity.Mode.search, activity.getMode());
        // The query is made only of the initial consonants of 홍길동 and still matches that card
        // alone. Submitting with true runs the search at once.
        activity.searchView.setQuery("ㅎㄱㄷ", true);
        ShadowLooper.idleMainLooper();
        // Search results come back as a single group holding just the matches.
        assertEquals(1, activity.documentAdapter.getChildrenCount(0));
        assertTrue(rows(activity).get(0).getSummary().startsWith("홍길동"));
        activity.searchView.setQuery("철수", true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.documentAdapter.getChildrenCount(0));
        assertTrue(rows(activity).get(0).getSummary().startsWith("김철수"));

        // Closing search finishes this activity and starts a fresh MainListActivity instead of
        // restoring the earlier list.
        activity.searchMenuItem.collapseActionView();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(MainListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void replacedAndDestroyedAdaptersCloseTheirCursors() {
        pastFirstStart(5);
        saveCard("/none.jpg", "홍길동", "에이씨엠이");
        ActivityController<MainListActivity> controller = Robolectric.buildActivity(MainListActivity.class).setup();
        ShadowLooper.idleMainLooper();
        MainListActivity activity = controller.get();
        // The group cursor and the first child cursor are captured before search replaces the
        // adapter, so both can be checked for closing afterwards.
        Cursor groups = activity.documentAdapter.getCursor();
        Cursor children = activity.documentAdapter.getChild(0, 0);

        activity.searchMenuItem.expandActionView();
        activity.searchView.setQuery("홍", true);
        ShadowLooper.idleMainLooper();
        assertTrue(groups.isClosed());
        assertTrue(children.isClosed());

        Cursor searched = activity.documentAdapter.getCursor();
        // Destroying the activity closes the cursor of whichever adapter is current at that point.
        controller.pause().stop().destroy();
        assertTrue(searched.isClosed());
    }

    @Test
    public void longPressSelectsAGroupCheckAllDeletesAfterConfirmCancelLeaves() {
        pastFirstStart(5);
        saveDaysAgo(1, "어제 문서");
        saveCard("/none.jpg", "홍길동", "에이씨엠이");
        saveCard("/none.jpg", "김철수", "비씨디");
        MainListActivity activity = start();
        // Child 0 of the list is today's group header, which holds the two cards.
        View group = activity.expandableListView.getChildAt(0);

        // Long-pressing a group header enters select mode with all of that group's children
        // selected, here 2 ids.
        activity.expandableListView.getOnItemLongClickListener().onItemLongClick(activity.expandableListView, group, 0, 0);
        assertEquals(MainListActivity.Mode.select, activity.getMode());
        assertEquals(2, activity.documentAdapter.getSelectedIds().size());
        // Cancelling clears the selection, returns to normal mode and shows the reward item again.
        click(activity.cancelDeleteItem);
        assertEquals(MainListActivity.Mode.normal, activity.getMode());
        assertTrue(activity.documentAdapter.getSelectedIds().isEmpty());
        assertTrue(activity.rewardCoinItem.isVisible());

        activity.expandableListView.getOnItemLongClickListener().onItemLongClick(activity.expandableListView, group, 0, 0);
        // Check-all selects every document in every group, 3 here.
        click(activity.checkAllItem);
        assertEquals(3, activity.documentAdapter.getSelectedIds().size());
        click(activity.deleteCheckedItem);
        // Tapping delete only asks for confirmation, so both groups stay until the positive button
        // empties the list.
        assertEquals(2, activity.documentAdapter.getGroupCount());
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.documentAdapter.getGroupCount());
        assertEquals(MainListActivity.Mode.normal, activity.getMode());
    }

    @Test
    public void galleryCardGoesThroughOcrToTheCardScreenAndBackToTheList() throws Exception {
        pastFirstStart(5);
        MainListActivity activity = start();
        // Item 1 of the chooser asks for an image through an ACTION_CHOOSER intent.
        choose(activity, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        File card = drawCard("홍길동", "대표이사", "010-1234-5678");
        // The file Uri of the drawn card comes back as the picked image. The OCR runs off the main
        // thread against the local vision server, hence the polling.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(card)));
        ShadowActivity.IntentForResult opened = awaitStarted(activity);
        // The OCR result opens DocumentCardActivity with code 1004, carrying the recognised text
        // and the saved image path.
        assertEquals(1004, opened.requestCode);
        assertEquals(DocumentCardActivity.class.getName(), opened.intent.getComponent().getClassName());
        String text = opened.intent.getStringExtra("extras.ocr_text");
        assertTrue(text, text.contains("1234"));
        assertTrue(new File(opened.intent.getStringExtra("extras.image")).exists());

        // the card screen saves the card as it opens; backing out of it returns to the list
        Robolectric.buildActivity(DocumentCardActivity.class, opened.intent).setup();
        // Even a cancelled result reloads the list, which now shows the card saved by the card
        // screen.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(1, activity.documentAdapter.getChildrenCount(0));
        String summary = rows(activity).get(0).getSummary();
        assertTrue(summary, summary.startsWith("홍길동 대표이사") && summary.contains("010-1234-5678") && !summary.contains("null"));
    }

    /** Runs the background OCR and the main looper until the next screen starts. */
    private static ShadowActivity.IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        ShadowActivity.IntentForResult opened = null;
        // Allows up to 300 rounds of 50 ms, about 15 s. Sleeping lets the background OCR progress,
        // and idling runs whatever it posted to the main thread.
        for (int i = 0; i < 300 && opened == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            opened = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull(opened);
        return opened;
    }

    @Test
    public void otherChooserItemsOpenTheirCaptureScreensWhosePhotoGoesToOcr() throws Exception {
        pastFirstStart(5);
        MainListActivity activity = start();
        // Both arrays are indexed by chooser position. Position 1, the gallery, has null and 0 and
        // is skipped because the gallery test covers it.
        Class<?>[] screens = {DocumentScannerActivity.class, null, CameraActivity.class, CameraActivity.class};
        int[] codes = {21099, 0, 1001, 12099};
        File card = drawCard("홍길동", "010-1234-5678");
        for (int which : new int[]{0, 2, 3}) {
            choose(activity, which);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(screens[which].getName(), started.intent.getComponent().getClassName());
            assertEquals(codes[which], started.requestCode);
            if (which == 3) {
                continue; // the table photo's way on is TableRecognitionTest's
            }
            // the capture screen writes its JPEG to "output" and returns; the photo goes to OCR
            ImageIO.write(ImageIO.read(card), "jpg", new File(started.intent.getStringExtra("output")));
            // The result carries success_value set to "success", and this result leads on to OCR.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("success_value", "success"));
            ShadowActivity.IntentForResult opened = awaitStarted(activity);
            assertEquals(1004, opened.requestCode);
            assertTrue(opened.intent.getStringExtra("extras.ocr_text").contains("1234"));
        }
    }

    @Test
    public void withoutCoinsEveryChooserItemOffersTheRewardInstead() {
        // With a balance of 0, none of the four chooser items starts a screen for result.
        pastFirstStart(0);
        MainListActivity activity = start();
        for (int which = 0; which < 4; which++) {
            choose(activity, which);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            Dialog reward = latestDialog();
            // Each tap shows the reward dialog instead, and its title contains the balance, 0.
            assertTrue(title(reward).contains("0"));
            press(reward, DialogInterface.BUTTON_POSITIVE);
        }
        // Pressing the reward dialog's positive button four times leaves the stored balance at 0.
        assertEquals(0, app.getSharedPreferences("pref_reward_ko_card", Context.MODE_PRIVATE).getInt("key_coin_remain", -1));
    }

    @Test
    public void noticeShowsTheFallbackWhenItsAddressIsRefused() {
        pastFirstStart(5);
        MainListActivity activity = start();
        click(activity.noticeItem);
        Dialog notice = latestDialog();
        assertEquals("공지사항", title(notice));
        // The test expects the title 공지사항 and the message text "0".
        assertEquals("0", ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void mediaVolumeMutesAndRestores() {
        pastFirstStart(5);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 7 before start so that muting has a level to return to.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        MainListActivity activity = start();

        click(activity.mediaVolumeItem);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The first confirm mutes music to 0 and switches the item title to title_vol_per.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(activity.getString(R.string.title_vol_per), activity.mediaVolumeItem.getTitle().toString());

        click(activity.mediaVolumeItem);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The second confirm brings back the earlier 7 and switches the title back to
        // title_vol_ban.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(activity.getString(R.string.title_vol_ban), activity.mediaVolumeItem.getTitle().toString());
    }

    @Test
    public void reviewPromptOpensTheStoreAndVersionLabelShows() {
        pastFirstStart(5);
        MainListActivity activity = start();
        // The version item's title contains the app's version string.
        assertTrue(activity.versionItem.getTitle().toString().contains("3.1.7"));

        click(activity.restoreItem);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming the restore item's dialog starts a market intent whose data names this app's
        // package.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=kr.cylevia.bizcardrecognition", store.getDataString());
    }
}
