/*
 * Runs TranslationActivity against a local TranslateStandIn server. setUp points
 * TranslationTask.baseUrl at it and makes AsyncTask work run inline; tearDown stops the server and
 * restores the URL. start launches the screen with text and locale extras and idles the main
 * looper so the result reaches the views.
 */
package kr.cylevia.bizcardrecognition;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import kr.cylevia.recognitionlib.google.TranslationTask;
import kr.cylevia.stubs.translate.TranslateStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TranslationActivityTest {
    /**
     * Captured when JUnit creates the instance for each test, before setUp replaces the URL.
     */
    String realBase = TranslationTask.baseUrl;

    @Before
    public void setUp() throws Exception {
        TranslationTask.baseUrl = TranslateStandIn.start(0);
        // Runnable::run executes each AsyncTask on the calling thread, so the request finishes
        // without waiting on a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        TranslateStandIn.stop();
        TranslationTask.baseUrl = realBase;
    }

    TranslationActivity start(String text, String locale) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranslationActivity.class)
                .putExtra("text", text).putExtra("locale", locale);
        TranslationActivity a = Robolectric.buildActivity(TranslationActivity.class, intent).setup().get();
        // Idling delivers whatever the task posted back, result or failure toast, before the
        // assertions.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    @Test
    public void translatesAtOnce() {
        TranslationActivity a = start("명함 인식", "ko");
        assertEquals("명함 인식", a.sourceText.getText().toString());
        assertEquals("[en] 명함 인식\n", a.translatedText.getText().toString());
    }

    @Test
    public void failedTranslationShowsItsMessage() {
        TranslationTask.baseUrl = "http://127.0.0.1:1/language/translate/v2"; // nothing answers there
        TranslationActivity a = start("business card", "en");
        assertEquals("", a.translatedText.getText().toString());
        assertEquals(a.getString(R.string.msg_translation_failed), ShadowToast.getTextOfLatestToast());
    }
}
