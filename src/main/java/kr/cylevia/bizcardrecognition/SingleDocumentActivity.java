/*
 * Builds the card screen from two intent extras: the photo path and the card id "p_id".
 * getCardArguments turns that id into the detail fragment's arguments, and a subclass can override
 * it to change where the fields come from. On back, the listener the fragment registered runs
 * first; then RESULT_OK is set and the screen closes.
 */
package kr.cylevia.bizcardrecognition;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.image.ImageHelper;

/**
 * Shows one saved card: its photo above ItemDetailFragment, which shows the card's biz_detail
 * fields. On back the fragment writes the edits back before the screen closes.
 */
public class SingleDocumentActivity extends AppCompatActivity {

    /**
     * Single callback run from onBackPressed before the result is set, while the activity and its
     * fragment still exist.
     */
    public interface OnBackPressedListener {
        void onBack();
    }

    /**
     * Holds at most one listener: a later registration replaces the earlier one, and null means
     * nothing runs on back.
     */
    public OnBackPressedListener onBackPressedListener;

    public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
        this.onBackPressedListener = onBackPressedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_document);

        String imagePath = getIntent().getStringExtra("extras.image");
        if (imagePath != null) {
            ((ImageView) findViewById(R.id.image_document)).setImageBitmap(ImageHelper.decodeScaledBitmap(imagePath, 1024, 1024));
        }

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the earlier fragment with its arguments, and adding another would stack a
        // second copy in the container.
        if (savedInstanceState == null) {
            ItemDetailFragment fragment = new ItemDetailFragment();
            // A missing "p_id" extra gives 0, which is passed on as card id 0.
            fragment.setArguments(getCardArguments(getIntent().getIntExtra("p_id", 0)));
            getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
        }
    }

    /** The fragment's arguments, read from the card's biz_detail row. */
    public Bundle getCardArguments(int id) {
        Bundle arguments = new Bundle();
        arguments.putString(ItemDetailFragment.ARG_LAST_NAM, DatabaseHelper.getBizName(this, id));
        arguments.putString(ItemDetailFragment.ARG_LAST_COM, DatabaseHelper.getBizComp(this, id));
        arguments.putString(ItemDetailFragment.ARG_LAST_POS, DatabaseHelper.getBizPos(this, id));
        arguments.putString(ItemDetailFragment.ARG_LAST_CEL, DatabaseHelper.getBizNumberM(this, id));
        arguments.putString(ItemDetailFragment.ARG_LAST_TEL, DatabaseHelper.getBizNumberO(this, id));
        arguments.putString(ItemDetailFragment.ARG_LAST_MAI, DatabaseHelper.getBizEmail(this, id));
        arguments.putString(ItemDetailFragment.ARG_LAST_WEB, DatabaseHelper.getBizWeb(this, id));
        arguments.putString(ItemDetailFragment.ARG_LAST_ADR, DatabaseHelper.getBizAddr(this, id));
        // The id goes in as a string under ARG_P_ID, beside the eight string fields read from the
        // database.
        arguments.putString(ItemDetailFragment.ARG_P_ID, Integer.toString(id));
        return arguments;
    }

    @Override
    public void onBackPressed() {
        // The listener runs before setResult and finish. The caller always gets RESULT_OK, whether
        // or not a field changed.
        if (onBackPressedListener != null) {
            onBackPressedListener.onBack();
        }
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
