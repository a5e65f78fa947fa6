/*
 * Exercises VoiceCardActivity's spoken card dictation. A timer thread's tick brings each spoken
 * prompt, the activity requests RECORD_AUDIO with a request code, and the recogniser's result
 * answers that prompt. waitForPrompt and answer drive one round and must be called in that order.
 * The main test dictates name, phone, company and address, then opens DocumentVoiceCardActivity.
 * After that, a kind-0 document holds the card and the contact is added.
 */
package kr.cylevia.bizcardrecognition;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.cylevia.recognitionlib.contact.ContactHelper;
import kr.cylevia.stubs.contacts.ContactsProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceCardActivityTest {

    @Test
    public void stopBeforeStartDoesNothing() {
        VoiceCardActivity a = Robolectric.buildActivity(VoiceCardActivity.class).setup().get();
        // langButton acts as stop; pressed before voiceButton, it leaves no listening and no timer
        // thread.
        a.langButton.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(a.listening);
        assertNull(a.timerThread);
    }

    @Test
    public void leavingEndsTheSession() {
        ActivityController<VoiceCardActivity> c = Robolectric.buildActivity(VoiceCardActivity.class).setup();
        c.get().voiceButton.performClick();
        // Leaving the screen ends listening and asks the timer thread to stop through its
        // requestStop flag.
        c.pause().stop();
        assertFalse(c.get().listening);
        assertTrue(c.get().timerThread.requestStop);
    }

    /** Waits for the timer thread's tick to bring the next spoken prompt. */
    static void waitForPrompt(VoiceCardActivity a, String prompt) throws InterruptedException {
        ShadowTextToSpeech tts = Shadow.extract(a.tts);
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper so the prompt
        // can be spoken. The final assert fails if it never came.
        for (int i = 0; i < 200 && !prompt.equals(tts.getLastSpokenText()); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(prompt, tts.getLastSpokenText());
    }

    /** Grants the permission request the prompt made, and the recogniser hears the answer. */
    static void answer(VoiceCardActivity a, int requestCode, String heard) {
        // The code must match the one the current prompt's permission request used, so answers
        // must come strictly in prompt order.
        assertEquals(requestCode, shadowOf(a).getLastRequestedPermission().requestCode);
        // The grant is delivered by hand because Robolectric does not answer permission requests.
        // The idle lets the activity react before the recogniser result is triggered.
        a.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(getMainLooper()).idle();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(heard)));
        ((ShadowSpeechRecognizer) Shadow.extract(a.speechRecognizer)).triggerOnResults(results);
    }

    @Test
    public void dictatedCardEndsAsKindZeroDocumentAddedToContacts() throws Exception {
        // Both providers are registered so the document query and the contact lookup below reach
        // them.
        Robolectric.setupContentProvider(DocumentContentProvider.class, DocumentContentProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCardActivity a = Robolectric.buildActivity(VoiceCardActivity.class).setup().get();

        a.voiceButton.performClick();
        waitForPrompt(a, "이름을 말하세요.");
        answer(a, 100, "홍길동");
        waitForPrompt(a, "전화번호를 말하세요");
        answer(a, 300, "공일공 일이삼사");          // no digit: asked again
        waitForPrompt(a, "다시 전화번호를 말하세요");
        // The repeated phone prompt requests with code 100, while the first phone prompt used 300.
        answer(a, 100, "010 1234 5678");
        a.langButton.performClick();                    // stop, and start again from the name
        shadowOf(getMainLooper()).idle();
        a.voiceButton.performClick();
        waitForPrompt(a, "이름을 말하세요.");
        answer(a, 100, "홍길동");
        waitForPrompt(a, "전화번호를 말하세요");
        answer(a, 300, "010 1234 5678");
        waitForPrompt(a, "회사이름을 말하세요");
        answer(a, 400, "에이씨엠이");
        waitForPrompt(a, "주소를 말하세요");
        answer(a, 100, "서울 중구 을지로 1가 100");
        // The address is the last field, so the session has ended. The stored address loses the
        // space before 1가: "을지로 1가" becomes "을지로1가".
        assertFalse(a.listening);
        assertEquals("서울 중구 을지로1가 100", a.voiceAddress);

        a.translateButton.performClick();
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(DocumentVoiceCardActivity.class.getName(), card.getComponent().getClassName());
        DocumentVoiceCardActivity d = Robolectric.buildActivity(DocumentVoiceCardActivity.class, card).setup().get();
        assertEquals(View.VISIBLE, d.companyRow.itemButton.getVisibility());

        Cursor c = d.getContentResolver().query(DocumentContentProvider.CONTENT_URI, new String[]{"kind", "content"}, null, null, null);
        // The newest row is taken to be the last one. Its content joins name, phone, company and
        // the normalised address with newlines.
        c.moveToLast();
        assertEquals(0, c.getInt(0));
        assertEquals("홍길동\n010 1234 5678\n에이씨엠이\n서울 중구 을지로1가 100", c.getString(1));
        c.close();

        d.findViewById(R.id.btn_add_contact).performClick();
        // Exactly one contact named 홍길동 must exist, with the dictated number as its first mobile
        // number. Adding then returns to MainListActivity and finishes this screen.
        Map<Long, List<ContactHelper.ContactInformation>> added = ContactHelper.getContactsByName(d, "홍길동");
        assertEquals(1, added.size());
        assertEquals("010 1234 5678", added.values().iterator().next().get(0).getFirstMobilePhoneNumber());
        assertEquals(MainListActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        assertTrue(d.isFinishing());
    }
}
