package kr.cylevia.bizcardrecognition;

import android.os.Bundle;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;

/**
 * Shows one saved voice card. Until its first back writes a biz_detail row, the fields come from
 * the document's text, which DocumentVoiceCardActivity saves as "name\nphone\ncompany\naddress".
 */
public class VoiceSingleDocumentActivity extends SingleDocumentActivity {

    @Override
    public Bundle getCardArguments(int id) {
        if (DatabaseHelper.getBizCount(this, Integer.toString(id)) > 0) {
            return super.getCardArguments(id);
        }
        String content = getIntent().getStringExtra("addr_name");
        String[] lines = (content == null ? "" : content).split("\n", -1);
        String[] keys = {ItemDetailFragment.ARG_LAST_NAM, ItemDetailFragment.ARG_LAST_CEL,
                ItemDetailFragment.ARG_LAST_COM, ItemDetailFragment.ARG_LAST_ADR};
        Bundle arguments = new Bundle();
        for (int i = 0; i < keys.length && i < lines.length; i++) {
            arguments.putString(keys[i], lines[i].trim());
        }
        arguments.putString(ItemDetailFragment.ARG_P_ID, Integer.toString(id));
        return arguments;
    }
}
