/*
 * Shows a text beside its machine translation and lets the user change either language. onCreate
 * reads the text and its locale from the starting intent and builds the locale-to-label table. It
 * then fills the views and starts a TranslationTask at once: into English when the source is
 * Korean, and into Korean otherwise. Each finished task calls onTranslationCompletedEvent, which
 * fills the translated field or shows a failure toast. Picking a source language only records it,
 * while picking a target schedules a new translation, and the copy buttons put a field's current
 * contents on the clipboard.
 */
package kr.cylevia.bizcardrecognition;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.cylevia.recognitionlib.google.TranslationTask;
import kr.cylevia.recognitionlib.util.ClipboardHelper;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.OnSingleClickListener;

public class TranslationActivity extends AppCompatActivity implements TranslationTask.TranslateListener {
    public static String TAG = "TranslationActivity";

    /**
     * Pairs of locale and label for the four supported languages. initLabels builds the list, the
     * dialogs show it in this order, and it is searched linearly in both directions.
     */
    public ArrayList<Pair<String, String>> languagePairs;
    public String koreanLabel, englishLabel, japaneseLabel, chineseLabel;
    public String koreanLocale, englishLocale, japaneseLocale, chineseLocale;

    public LinearLayout rootLayout; // For "postDelayed"
    public EditText sourceText, translatedText;
    public Button sourceLangButton, translateLangButton;
    /**
     * inputText is the text from the intent, and every later translation uses it. sourceLocale
     * changes when a source language is picked.
     */
    public String inputText, sourceLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_g_translate_white_24dp);
        }

        setContentView(R.layout.activity_translation);
        setTitle(" " + getString(R.string.title_translation));

        // Retrieve parameters to startActivity()
        Intent intent = getIntent();
        // The intent must carry a "locale" extra, since equals is called on sourceLocale below and
        // in initViews.
        inputText = intent.getStringExtra("text");
        sourceLocale = intent.getStringExtra("locale");

        // initLabels must run before initViews, which reads the locale fields and languagePairs to
        // label the buttons.
        initLabels();
        initViews();

        // The default target here matches the label that initViews puts on translateLangButton.
        new TranslationTask(this, this, getString(R.string.msg_progress_translate))
                .execute(new TranslationTask.Parameters(inputText, sourceLocale, (sourceLocale.equals(koreanLocale) ? englishLocale : koreanLocale)));
    }

    @Override
    public void onTranslationCompletedEvent(String translatedText) {
        // A null result means the task failed, and the translated field keeps its previous text.
        if (translatedText == null)
            Toast.makeText(this, R.string.msg_translation_failed, Toast.LENGTH_SHORT).show();
        else {
            // The parameter shadows the EditText field, so this. is needed to reach the view.
            this.translatedText.setText(translatedText);
        }
    }

    public final void copyToClipboard(String textToCopy) {
        if (textToCopy == null || textToCopy.isEmpty()) {
            Toast.makeText(this, getString(R.string.msg_empty_text_to_copy), Toast.LENGTH_LONG).show();
            return;
        }

        // The app name is used as the clip label. When ClipboardHelper reports failure, the same
        // empty-text message is shown as for empty input.
        if (!ClipboardHelper.copy(this, getString(R.string.app_name_plain), textToCopy))
            Toast.makeText(this, getString(R.string.msg_empty_text_to_copy), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, getString(R.string.msg_copied_to_clipboard), Toast.LENGTH_LONG).show();
    }

    public static void copyTextFrom(TranslationActivity activity, String text) {
        activity.copyToClipboard(text);
    }

    /**
     * Reads the field at click time, so any edits the user made in sourceText are what gets
     * copied.
     */
    public OnSingleClickListener copySourceListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            copyTextFrom(TranslationActivity.this, TranslationActivity.this.sourceText.getText().toString());
        }
    };

    public OnSingleClickListener copyTranslatedListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            copyTextFrom(TranslationActivity.this, TranslationActivity.this.translatedText.getText().toString());
        }
    };

    public static String lookupLocale(TranslationActivity activity, String label) {
        return activity.getLocaleForLabel(label);
    }

    public static void onSourceLangClicked(TranslationActivity activity) {
        activity.showSourceLanguageDialog();
    }

    public OnSingleClickListener sourceLangListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            onSourceLangClicked(TranslationActivity.this);
        }
    };

    public static void onTranslateLangClicked(TranslationActivity activity, final String sourceLocale, final String text) {
        activity.showTargetLanguageDialog(sourceLocale, text);
    }

    public OnSingleClickListener translateLangListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Passes the current sourceLocale but the intent's inputText, so edits typed into
            // sourceText are not what gets translated.
            onTranslateLangClicked(TranslationActivity.this, sourceLocale, inputText);
        }
    };

    /**
     * Returns the label of the first pair whose locale equals the argument, or null when none
     * does.
     */
    public final String getLabelForLocale(String locale) {
        for (Pair<String, String> languagePair : languagePairs) {
            if (languagePair.first.equals(locale))
                return languagePair.second;
        }

        return null;
    }

    /**
     * The reverse of getLabelForLocale: the locale of the first pair whose label matches, or null.
     */
    public final String getLocaleForLabel(String label) {
        for (Pair<String, String> languagePair : languagePairs) {
            if (languagePair.second.equals(label))
                return languagePair.first;
        }

        return null;
    }

    public final void initLabels() {
        // Supported languages : Korean, English, Japanese, Chinese
        koreanLabel = getString(R.string.label_lang_korean);
        englishLabel = getString(R.string.label_lang_english);
        japaneseLabel = getString(R.string.label_lang_japanese);
        chineseLabel = getString(R.string.label_lang_chinese);

        koreanLocale = getString(R.string.locale_lang_korean);
        englishLocale = getString(R.string.locale_lang_english);
        japaneseLocale = getString(R.string.locale_lang_japanese);
        chineseLocale = getString(R.string.locale_lang_chinese);

        languagePairs = new ArrayList(Arrays.asList(
                new Pair<>(koreanLocale, koreanLabel),
                new Pair<>(englishLocale, englishLabel),
                new Pair<>(japaneseLocale, japaneseLabel),
                new Pair<>(chineseLocale, chineseLabel)));
    }

    public final void initViews() {
        rootLayout = findViewById(R.id.layout);
        sourceText = findViewById(R.id.txt_source);
        translatedText = findViewById(R.id.txt_translated);

        sourceLangButton = findViewById(R.id.btn_lang_source);
        sourceLangButton.setText(getLabelForLocale(sourceLocale));
        sourceLangButton.setOnClickListener(sourceLangListener);

        translateLangButton = findViewById(R.id.btn_lang_translate);
        translateLangButton.setOnClickListener(translateLangListener);

        sourceText.setText(inputText);
        // Shows the same default target that onCreate translates into: English for a Korean
        // source, Korean for any other.
        translateLangButton.setText(sourceLocale.equals(koreanLocale) ? englishLabel : koreanLabel);

        Button copySrcButton = findViewById(R.id.btn_copy_source);
        copySrcButton.setOnClickListener(copySourceListener);

        Button copyTransButton = findViewById(R.id.btn_copy_translated);
        copyTransButton.setOnClickListener(copyTranslatedListener);
    }

    public final void showSourceLanguageDialog() {
        List<String> labelArray = new ArrayList<>();
        for (Pair<String, String> languagePair : languagePairs)
            labelArray.add(languagePair.second);

        // Labels keep the languagePairs order, and the -1 below leaves no item checked.
        final String[] labels = labelArray.toArray(new String[labelArray.size()]);

        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_select_source_language)
                .setSingleChoiceItems(labels, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String label = labels[which];
                        // When two pairs share a label, the first pair's locale is returned.
                        String locale = lookupLocale(TranslationActivity.this, label);

                        if (locale == null) {
                            Toast.makeText(TranslationActivity.this, R.string.msg_select_language_again, Toast.LENGTH_SHORT).show();
                        } else {
                            // Only records the new source. No translation starts until a target is
                            // chosen, which the toast asks for.
                            sourceLocale = locale;

                            sourceLangButton.setText(label);
                            Toast.makeText(TranslationActivity.this, R.string.msg_select_target_language, Toast.LENGTH_SHORT).show();
                        }

                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * sourceLocale and text are the values captured at click time, not the fields read later.
     */
    public final void showTargetLanguageDialog(final String sourceLocale, final String text) {
        DebugUtil.v(TAG, MessageFormat.format("번역 언어 리스트 표시 : 원본 로케일[{0}]", sourceLocale));

        List<String> labelArray = new ArrayList<>();
        // Leaves out the current source language, so a Korean source offers the other three
        // languages.
        for (Pair<String, String> languagePair : languagePairs) {
            if (languagePair.first.equals(sourceLocale))
                continue;
            labelArray.add(languagePair.second);
        }

        final String[] labels = labelArray.toArray(new String[labelArray.size()]);

        // Carries the chosen locales and text so the translation can start after the dialog
        // handler has returned.
        class DelayedTranslation implements Runnable {
            String text;
            String from, to;

            DelayedTranslation(String from, String to, String text) {
                this.from = from;
                this.to = to;

                this.text = text;
            }

            @Override
            public void run() {
                DebugUtil.d(TAG, MessageFormat.format("번역 실행 : 로케일[{0} >> {1}], 원본 텍스트[{2}]", from, to, text));
                new TranslationTask(TranslationActivity.this, TranslationActivity.this, getString(R.string.msg_progress_translate))
                        .execute(new TranslationTask.Parameters(text, from, to));
            }
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.msg_select_target_language)
                .setSingleChoiceItems(labels, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String label = labels[which];
                        String locale = lookupLocale(TranslationActivity.this, label);

                        if (locale == null) {
                            Toast.makeText(TranslationActivity.this, R.string.msg_select_language_again, Toast.LENGTH_SHORT).show();
                        } else {
                            // Queues the translation to run on the UI thread 100 ms later, after
                            // the button label changes and the dialog is dismissed. Each pick
                            // starts its own TranslationTask, and every result replaces the
                            // translated field.
                            rootLayout.postDelayed(new DelayedTranslation(sourceLocale, locale, text), 100);
                            translateLangButton.setText(label);
                        }

                        dialog.dismiss();
                    }
                }).show();
    }
}
