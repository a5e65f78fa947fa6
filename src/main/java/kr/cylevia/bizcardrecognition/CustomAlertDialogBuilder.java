/*
 * Builds an alert dialog whose custom title and message layouts hold a vertical radio list of
 * languages, one button per row of the languages table. The constructor checks the button whose
 * tag equals the tag saved in pref_ncd, under key_ncd or key_ncd2 as firstPanel picks, and only
 * then attaches a listener. Picking a button writes its tag back under that same key and starts
 * VoiceActivity. The overridden title, message and icon setters write into the inflated views
 * rather than the base builder's own, and return this builder so calls can be chained.
 */
package kr.cylevia.bizcardrecognition;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {
    /**
     * Holds the context the radio buttons are created with; it is the same context handed to the
     * base builder.
     */
    public final Context appContext;
    public TextView titleView;
    public TextView messageView;
    public ImageView iconView;
    public RadioGroup languageGroup;
    /**
     * Set by the check listener to the button found for the new checked id.
     */
    public RadioButton checkedButton;
    /**
     * Each row is a language tag, a Korean display label and a drawable resource name. The tag is
     * stored in preferences and set as the button's tag, and the label becomes the button text.
     * All tags are distinct, so at most one button can match a stored value.
     */
    public String[][] languages={
            {"ko-KR", "한국어(대한민국)", "ic_nation_kr"},
            {"en-US", "영어(미국)","ic_nation_us"},
            {"en-GB", "영어(영국)","ic_nation_gb"},
            {"en-AU", "영어(호주)","ic_nation_au"},
            {"en-IN", "영어(인도)", "ic_nation_in"},
            {"ja-JP", "일본어(일본)", "ic_nation_jp"},
            {"cmn-Hant-TW", "중국어(타이완)","ic_nation_tw"},
            {"cmn-Hans-CN", "중국어(중국)", "ic_nation_cn"},
            {"el-GR", "그리스어(그리스)", "ic_nation_gr"},
            {"nl-NL", "네덜란드어(네덜란드)", "ic_nation_nl"},
            {"ne-NP", "네팔어(네팔)", "ic_nation_np"},
            {"nb-NO", "노르웨이어(노르웨이)", "ic_nation_no"},
            {"da-DK", "덴마크(덴마크어)", "ic_nation_dk"},
            {"de-DE", "독일어(독일)", "ic_nation_de"},
            {"ru-RU", "러시아어(러시아)", "ic_nation_ru"},
            {"ro-RO", "루마니아어(루마니아)", "ic_nation_ro"},
            {"vi-VN", "베트남어(베트남)", "ic_nation_vn"},
            {"bn-BD", "벵골어(방글라데시)", "ic_nation_bd"},
            {"bn-IN", "벵골어(인도)", "ic_nation_in"},
            {"sr-RS", "세르비아어(세르비아)", "ic_nation_rs"},
            {"su-ID", "순다어(인도네시아)", "ic_nation_id"},
            {"sw-KE", "스와힐리어(케냐)", "ic_nation_ke"},
            {"sw-TZ", "스와힐리어(탄자니아)", "ic_nation_tz"},
            {"sv-SE", "스웨덴어(스웨덴)", "ic_nation_se"},
            {"es-ES", "스페인어(스페인)", "ic_nation_es"},
            {"sk-SK", "슬로바키아어(슬로바키아)", "ic_nation_sk"},
            {"si-LK", "싱할라어(스리랑카)", "ic_nation_lk"},
            {"ar-LB", "아랍어(레바논)", "ic_nation_lb"},
            {"ar-MA", "아랍어(모로코)", "ic_nation_ma"},
            {"ar-BH", "아랍어(바레인)", "ic_nation_bh"},
            {"ar-SA", "아랍어(사우디아라비아)", "ic_nation_sa"},
            {"ar-AE", "아랍어(아랍에미리트)", "ic_nation_ae"},
            {"ar-DZ", "아랍어(알제리)", "ic_nation_dz"},
            {"ar-OM", "아랍어(오만)", "ic_nation_om"},
            {"ar-JO", "아랍어(요르단)", "ic_nation_jo"},
            {"ar-IL", "아랍어(이스라엘)", "ic_nation_il"},
            {"ar-EG", "아랍어(이집트)", "ic_nation_eg"},
            {"ar-QA", "아랍어(카타르)", "ic_nation_qa"},
            {"ar-KW", "아랍어(쿠웨이트)", "ic_nation_kw"},
            {"ar-TN", "아랍어(튀니지)", "ic_nation_tn"},
            {"ar-PS", "아랍어(팔레스타인)", "ic_nation_ps"},
            {"uk-UA", "우크라이나어(우크라이나)", "ic_nation_ua"},
            {"it-IT", "이탈리아어(이탈리아)", "ic_nation_it"},
            {"id-ID", "인도네시아어(인도네시아)", "ic_nation_id"},
            {"jv-ID", "자바어(인도네시아)", "ic_nation_id"},
            {"cs-CZ", "체코어(체코)", "ic_nation_cz"},
            {"km-KH", "크메르어(캄보디아)", "ic_nation_kh"},
            {"hr-HR", "크로아티아어(크로아티아)", "ic_nation_hr"},
            {"ta-MY", "타밀어(말레이시아)", "ic_nation_my"},
            {"th-TH", "태국어(태국)", "ic_nation_th"},
            {"tr-TR", "터키어(터키)", "ic_nation_tr"},
            {"pt-BR", "포르투갈어(브라질)", "ic_nation_br"},
            {"pt-PT", "포르투갈어(포르투갈)", "ic_nation_pt"},
            {"pl-PL", "폴란드어(폴란드)", "ic_nation_pl"},
            {"fr-FR", "프랑스어(프랑스)", "ic_nation_fr"},
            {"fr-CA", "프랑스어(캐나다)", "ic_nation_ca"},
            {"fi-FI", "핀란드어(핀란드)", "ic_nation_fi"},
            {"fil-PH", "필리핀어(필리핀)", "ic_nation_ph"},
            {"hu-HU", "헝가리어(헝가리)", "ic_nation_hu"},
            {"hi-IN", "힌디어(인도)", "ic_nation_in"},};
    /**
     * firstPanel picks the preference key: true uses key_ncd and false uses key_ncd2. Both keys share
     * the pref_ncd file.
     */
    public CustomAlertDialogBuilder(Context context, final boolean firstPanel) {
        super(context);
        appContext = context;

        // Passing this view to setCustomTitle puts it in the default title's place, which is why
        // the title and icon setters below target titleView and iconView.
        View title = View.inflate(context, R.layout.alert_dlg_title, null);
        titleView = title.findViewById(R.id.alertTitle);
        iconView = title.findViewById(R.id.icon);
        setCustomTitle(title);

        View message = View.inflate(context, R.layout.alert_dlg_message, null);
        messageView = message.findViewById(R.id.message);
        setView(message);

        int numButtons=languages.length;
        AppCompatRadioButton[] buttons=new AppCompatRadioButton[numButtons];

        languageGroup = message.findViewById(R.id.radio_group);
        languageGroup.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < numButtons; i++) {
            RadioButton radioButton = new RadioButton(appContext);
            // A generated id is needed because the group tracks its checked button by id, and the
            // listener looks the button up with findViewById(checkedId).
            radioButton.setId(View.generateViewId());
            if(firstPanel){
                SharedPreferences prefs = getContext().getSharedPreferences("pref_ncd", Context.MODE_PRIVATE);
                // When the key is absent, the default value equals none of the tags, so no button
                // starts checked.
                String language=prefs.getString("key_ncd", "");
                if(language.equals(languages[i][0])){
                    radioButton.setChecked(true);
                    radioButton.setFocusable(true);
                }
            }else{
                SharedPreferences prefs = getContext().getSharedPreferences("pref_ncd", Context.MODE_PRIVATE);
                String language=prefs.getString("key_ncd2", "");
                if(language.equals(languages[i][0])){
                    radioButton.setChecked(true);
                    radioButton.setFocusable(true);
                }
            }
            radioButton.setTag(languages[i][0]);
            radioButton.setText(languages[i][1]);
            // Each row spans the full width and wraps its height, with weight 1 along the vertical
            // group.
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1));
            languageGroup.addView(radioButton);
        }
        // Attached only after the loop, so the setChecked call made for the saved language during
        // construction does not fire it. Firing it would store the same tag again and start
        // VoiceActivity while the dialog is still being built.
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checkedButton = group.findViewById(checkedId);
                if(checkedButton.isChecked()){
                    // the checked button's place in the group is its row in the language list
                    int radioId=group.indexOfChild(checkedButton)+1;
                    RadioButton checkedButton2 = (RadioButton)languageGroup.getChildAt(radioId-1);
                    checkedButton2.getText().toString();
                    String nLanguageTag=checkedButton2.getTag().toString();

                    if(firstPanel){
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("pref_ncd", Context.MODE_PRIVATE).edit();
                        editor.putString("key_ncd", nLanguageTag);
                        // commit writes synchronously, so the new tag is already in pref_ncd when
                        // VoiceActivity is started below.
                        editor.commit();
                    }else{
                        SharedPreferences.Editor editor = getContext().getSharedPreferences("pref_ncd", Context.MODE_PRIVATE).edit();
                        editor.putString("key_ncd2", nLanguageTag);
                        // Same write as above, but under key_ncd2, so the two panels keep separate
                        // choices in the one file.
                        editor.commit();
                    }

                    // CLEAR_TOP closes the VoiceActivity that opened this dialog, which is then
                    // started again with the stored language.
                    Intent intent = new Intent(getContext(), VoiceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(intent);
                }
            }
        });


    }

    @Override
    public CustomAlertDialogBuilder setTitle(int res) {
        titleView.setText(res);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(CharSequence text) {
        titleView.setText(text);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(int res) {
        messageView.setText(res);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(CharSequence text) {
        messageView.setText(text);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(int res) {
        iconView.setImageResource(res);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
        return this;
    }

    /**
     * Returns the builder's own array, not a copy, so edits made through it change the table the
     * buttons were built from. Buttons already added keep the tags and text they were given.
     */
    public static String[][] getLanguages(CustomAlertDialogBuilder builder){
        return builder.languages;
    }
}
