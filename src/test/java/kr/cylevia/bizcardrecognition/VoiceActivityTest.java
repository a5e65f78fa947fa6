package kr.cylevia.bizcardrecognition;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {
    @Before
    public void setUp() throws Exception {
        StartApp.startStandIns();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // commit writes synchronously, so the activities built in each test read these values.
        app.getSharedPreferences("pref_ncd", Context.MODE_PRIVATE).edit()
                .putString("key_ncd", "ko-KR").putString("key_ncd2", "en-US").commit();
    }

    @After
    public void tearDown() {
        StartApp.stopStandIns();
    }

    @Test
    public void exchangeBothWaysSpokenAndTyped() {
        VoiceActivity a = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowTextToSpeech tts = Shadow.extract(a.tts);

        // Spoken into panel 1 (Korean): the recogniser's result is translated into panel 2, spoken in English.
        a.voiceButton1.performClick();
        // Robolectric does not answer permission requests itself, so the grant is handed to the
        // activity directly with request code 100.
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        ShadowSpeechRecognizer recognizer = Shadow.extract(a.speechRecognizer);
        assertEquals("ko-KR", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("안녕하세요")));
        // triggerOnResults hands the result to the activity's listener as if speech had been
        // heard. The idle lets the translation's posted result reach the views.
        recognizer.triggerOnResults(results);
        shadowOf(getMainLooper()).idle();

        assertEquals("안녕하세요\n", a.editText1.getText().toString());
        assertEquals("[en] 안녕하세요\n", a.editText2.getText().toString());
        assertEquals("[en] 안녕하세요\n", tts.getLastSpokenText());
        // en-US becomes Locale.US for speech; below, ko-KR becomes Locale.KOREA.
        assertEquals(Locale.US, tts.getCurrentLanguage());

        // Typed into panel 2 (English) and sent with the left translate button: Korean into panel 1.
        a.editText2.setText("Thank you");
        a.leftButton.performClick();
        shadowOf(getMainLooper()).idle();

        // Each translation is appended with a trailing newline, and that same text is what the
        // speech engine speaks.
        assertEquals("[ko] Thank you\n", a.editText1.getText().toString());
        assertEquals("[ko] Thank you\n", tts.getLastSpokenText());
        assertEquals(Locale.KOREA, tts.getCurrentLanguage());
    }

    @Test
    public void chosenLanguageIsKept() {
        VoiceActivity a = Robolectric.buildActivity(VoiceActivity.class).setup().get();

        // Another view takes a generated id first, so the dialog's ids do not start at 60n + 1.
        while (View.generateViewId() % 60 == 0) { }
        a.langButton2.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = dialog.findViewById(R.id.radio_group);
        ((RadioButton) group.findViewWithTag("ja-JP")).performClick();

        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), restart.getComponent().getClassName());
        // Masking with FLAG_ACTIVITY_CLEAR_TOP checks only that flag, whatever other flags the
        // restart intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        VoiceActivity b = Robolectric.buildActivity(VoiceActivity.class, restart).setup().get();
        assertEquals("ja-JP", b.transLang2);
        assertEquals("JA", b.langBadge2.getText().toString());
        assertEquals("ko-KR", b.transLang);
    }

    @Test
    public void screenCoveredByAnotherKeepsTranslator() {
        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class).setup();
        // Pause and stop, as when another screen covers this one, must not finish the activity.
        c.pause().stop();
        assertFalse(c.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "ko")
    public void localeWithoutCountrySpeaksKorean() {
        // With key_ncd removed, panel 1's language is expected to come from the ko locale, which
        // has no country, and still to be spoken as Locale.KOREA.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_ncd", Context.MODE_PRIVATE).edit().remove("key_ncd").commit();
        VoiceActivity a = Robolectric.buildActivity(VoiceActivity.class).setup().get();
        ShadowTextToSpeech tts = Shadow.extract(a.tts);

        a.editText2.setText("Thank you");
        a.leftButton.performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("[ko] Thank you\n", a.editText1.getText().toString());
        assertEquals(Locale.KOREA, tts.getCurrentLanguage());
    }
}
