/*
 * startStandIns is shared with the other tests. It starts the local servers, points the static URL
 * fields of the OCR, table OCR and translation tasks at them, and registers providers and a speech
 * recogniser, so it must run before any activity that uses them. stopStandIns stops the servers,
 * and tearDown calls it after each test here. The start test builds the chosen activity and idles
 * its looper. It then collects the texts of the decor view and of each dialog still showing, and
 * draws those same views into a single PNG.
 */
package kr.cylevia.bizcardrecognition;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.cylevia.recognitionlib.google.OCRTask;
import kr.cylevia.recognitionlib.google.TBLOCRTask;
import kr.cylevia.recognitionlib.google.TranslationTask;
import kr.cylevia.stubs.contacts.ContactsProviderStandIn;
import kr.cylevia.stubs.translate.TranslateStandIn;
import kr.cylevia.stubs.vision.VisionStandIn;

/**
 * The start command: runs the app under Robolectric as a user opens it, with the stand-ins
 * started and the app's settings pointed at them. It starts the launcher activity named by
 * -Dstart.activity (MainListActivity, VoiceActivity or VoiceCardActivity), prints the screen's
 * visible texts and writes a PNG of it to target/start-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /** Starts the stand-ins and points the app at them, as a run of the app on this machine needs. */
    public static void startStandIns() throws Exception {
        // A single server answers both OCR task kinds, so both root URLs get the address it
        // returns.
        String vision = VisionStandIn.start(0);
        OCRTask.rootUrl = vision;
        TBLOCRTask.rootUrl = vision;
        TranslationTask.baseUrl = TranslateStandIn.start(0);
        // Providers are registered here by hand because Robolectric creates none from the
        // manifest.
        Robolectric.setupContentProvider(DocumentContentProvider.class, DocumentContentProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // Robolectric creates no manifest providers at start; touching this one initialises Firebase.
        RuntimeEnvironment.getApplication().getContentResolver()
                .getType(Uri.parse("content://kr.cylevia.bizcardrecognition.firebaseinitprovider"));
        // The device's speech recogniser, which the voice screens look for.
        ResolveInfo recognizer = new ResolveInfo();
        // Registering this resolve info makes a package-manager query for the RecognitionService
        // interface find a recogniser.
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }

    public static void stopStandIns() {
        VisionStandIn.stop();
        TranslateStandIn.stop();
    }

    @After
    public void tearDown() {
        stopStandIns();
    }

    @Test
    public void start() throws Exception {
        startStandIns();
        // Defaults to MainListActivity. The name is resolved inside the app's package, and
        // asSubclass throws ClassCastException if the class is not an Activity.
        String name = System.getProperty("start.activity", "MainListActivity");
        Class<? extends Activity> type = Class.forName("kr.cylevia.bizcardrecognition." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();

        StringBuilder texts = new StringBuilder("== " + name + " ==\n");
        View root = activity.getWindow().getDecorView();
        collectTexts(root, texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs that were dismissed, so only those still
            // showing are included.
            if (dialog.isShowing()) {
                texts.append("-- dialog --\n");
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
        }
        System.out.print(texts);

        // The bitmap takes the decor view's laid-out size from setup. Bitmap.createBitmap throws
        // if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                canvas.save();
                // Each showing dialog is centred over the screen; for example, a 300 px dialog on
                // a 360 px root is shifted right by 30.
                canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty text falls back to the hint. The hint may be null, hence the null check
            // before appending.
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
