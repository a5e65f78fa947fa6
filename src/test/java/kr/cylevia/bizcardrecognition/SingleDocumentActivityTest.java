/*
 * Builds SingleDocumentActivity and VoiceSingleDocumentActivity over rows written directly through
 * DatabaseHelper. It checks which field views show which values and what onBackPressed writes back
 * to the database. open() saves a row with saveVoice; for kind 1 it also saves card details under
 * the same id. The id goes to the screen as p_id and the content as addr_name.
 */
package kr.cylevia.bizcardrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;

/** Opening a saved card or voice card, editing it and calling its numbers. */
@RunWith(RobolectricTestRunner.class)
public class SingleDocumentActivityTest {

    @Before
    public void setUp() {
        // Only the document provider is registered; these screens touch no OCR or translation
        // endpoints.
        Robolectric.setupContentProvider(DocumentContentProvider.class, DocumentContentProvider.AUTHORITY);
    }

    private ActivityController<? extends SingleDocumentActivity> open(Class<? extends SingleDocumentActivity> type, String content, int kind) {
        // The row id is the last path segment of the Uri that saveVoice returns.
        int id = Integer.parseInt(DatabaseHelper.saveVoice(RuntimeEnvironment.getApplication(), null, content, kind).getLastPathSegment());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("extras.image", (String) null).putExtra("addr_name", content).putExtra("p_id", id);
        // Rows of kind 0 get no card row, so the voice screen has to take its fields from the
        // content lines alone.
        if (kind == 1) {
            DatabaseHelper.saveBizcard(RuntimeEnvironment.getApplication(), id, "홍길동", "01012345678", "0212345678", "",
                    "hong@acme.co.kr", "에이씨엠이", "대표이사", "서울시 강남구 테헤란로 1", "www.acme.co.kr");
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    public void cardShowsItsFieldsSavesEditsOnBackAndCalls() {
        ActivityController<? extends SingleDocumentActivity> controller = open(SingleDocumentActivity.class, "홍길동", 1);
        Activity activity = controller.get();
        TextView name = activity.findViewById(R.id.item_name);
        assertEquals("홍길동", name.getText().toString());
        assertEquals("대표이사", ((TextView) activity.findViewById(R.id.item_pos)).getText().toString());
        assertEquals("hong@acme.co.kr", ((TextView) activity.findViewById(R.id.item_mai)).getText().toString());

        // CALL_PHONE is granted before the tap, and the test expects ACTION_CALL with the mobile
        // number's digits unchanged.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.id_act_cel).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01012345678", call.getDataString());

        // The name is edited on screen. Backing out finishes with RESULT_OK, and reading the name
        // back from the database shows the edit was saved.
        name.setText("홍길순");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        int id = activity.getIntent().getIntExtra("p_id", 0);
        assertEquals("홍길순", DatabaseHelper.getBizName(activity, id));
    }

    @Test
    public void voiceCardShowsItsLinesAndGetsABizRowOnBack() {
        Activity activity = open(VoiceSingleDocumentActivity.class, "김철수\n01098765432\n철수상사\n부산시 해운대구", 0).get();
        assertEquals("김철수", ((TextView) activity.findViewById(R.id.item_name)).getText().toString());
        assertEquals("철수상사", ((TextView) activity.findViewById(R.id.item_comp)).getText().toString());
        assertEquals("부산시 해운대구", ((TextView) activity.findViewById(R.id.item_adr)).getText().toString());

        // Backing out creates exactly one card row for this id, holding the company taken from the
        // content.
        activity.onBackPressed();
        int id = activity.getIntent().getIntExtra("p_id", 0);
        assertEquals(1, DatabaseHelper.getBizCount(activity, Integer.toString(id)));
        assertEquals("철수상사", DatabaseHelper.getBizComp(activity, id));
    }
}
