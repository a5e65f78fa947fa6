/*
 * Runs a two-way voice translator screen: each side has a text box, a language, a microphone
 * button and a translate button, and the boolean toggle records which side is the source. A
 * microphone tap builds a recognizer intent and asks for the audio permission, and the permission
 * callback starts listening. Recognition results land in the source box and are either copied
 * across, when both sides map to the same translation code, or sent to TranslationTask, whose
 * callback fills the other box. The filled box is then read aloud by a shared TextToSpeech
 * instance, whose language is set just before speaking. SharedPreferences hold the two chosen
 * languages, the screen rotation flag and usage counters that decide when an app-open ad is shown.
 */
package kr.cylevia.bizcardrecognition;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.cylevia.bizcardrecognition.ttsgoogle.GCPTTSAdapter;
import kr.cylevia.bizcardrecognition.ttsgoogle.SpeechManager;
import kr.cylevia.recognitionlib.google.TranslationTask;

public class VoiceActivity extends AppCompatActivity implements RecognitionListener, TranslationTask.TranslateListener {

    /**
     * Created once in onCreate with this activity as its listener and released in onDestroy; every
     * recognition callback below arrives through it.
     */
    public SpeechRecognizer speechRecognizer = null;
    /**
     * Rebuilt on every microphone tap and consumed later by onRequestPermissionsResult, so it
     * always carries the language of the most recently tapped side.
     */
    public Intent recognizerIntent;
    /**
     * Shared by every speaking path; its language is reset before each speak call because the two
     * sides use different languages.
     */
    public TextToSpeech tts;
    /**
     * Given the GCPTTSAdapter in onCreate; nothing else in this class calls it afterwards.
     */
    public SpeechManager manager;
    public GCPTTSAdapter adapter;

    public Integer savedCount = null;

    public EditText editText1;
    public EditText editText2;

    public ProgressBar progressBar1;
    public ProgressBar progressBar2;

    public ImageButton voiceButton1;
    public ImageButton voiceButton2;

    public ImageButton langButton1;
    public ImageButton langButton2;

    public ImageButton flagButton1;
    public ImageButton flagButton2;

    public ImageButton rightButton;
    public ImageButton leftButton;

    public AlertDialog dialog;

    public MenuItem tMenuItem;
    public MenuItem sMenuItem;
    public LinearLayout layoutUp;
    public AlertDialog.Builder dialogBuilder;

    public TextView langBadge1;
    public TextView langBadge2;

    /**
     * True when the first box is the source and the second the target, false for the reverse; set
     * by the microphone and translate buttons and read by every recognition, translation and
     * speech callback.
     */
    public Boolean toggle = true;

    /**
     * Stored language tags read from the "pref_ncd" preferences; they choose the speech language,
     * while transLang and transLang2 choose recognition and translation.
     */
    public String savedLang = null;
    public String savedLang2 = null;

    /**
     * Active tags for the first and second side; onCreate starts them from the stored tags and
     * resets them to defaults when they are not found in defLang.
     */
    public String transLang = null;
    public String transLang2 = null;
    public String defLangName;
    public String defLangName2;
    public String defIcon;
    public String defIcon2;
    public AppOpenAdManager appOpenAdManager;

    public boolean pInserted = false;


    /**
     * Each row holds a language tag, a display name whose part before "(" becomes the title text,
     * and a drawable name for the flag; onCreate takes the first row whose tag matches, so rows
     * that share a flag, such as the three ending in "_in", are still told apart by their tag.
     */
    public String[][] defLang = new String[][]{


            {"ko-KR", "한국어(대한민국)", "ic_nation_kr"},
            {"en-US", "영어(미국)" , "ic_nation_us"},
            {"en-GB", "영어(영국)", "ic_nation_gb"},
            {"en-AU", "영어(호주)", "ic_nation_au"},
            {"en-IN", "영어(인도)", "ic_nation_in"},
            {"ja-JP", "일본어(일본)", "ic_nation_jp"},
            {"cmn-Hant-TW", "중국어(타이완)", "ic_nation_tw"},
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
            {"hi-IN", "힌디어(인도)", "ic_nation_in"}

    };





    /**
     * Returns true while no more than 30 days have passed since the time saved under key_time. The
     * limit is 86400 * 30 = 2,592,000 seconds; a time saved 10 days ago gives 864,000 and so true.
     */
    public boolean chkUseFlag() {
        Boolean t;
        String strS = "";
        int useTime = 0;
        SharedPreferences pref_ncd = getSharedPreferences("pref_ncd", MODE_PRIVATE);
        strS = pref_ncd.getString("key_time","");
        // Now is formatted and parsed again with the same pattern, so both dates lose their
        // milliseconds before they are subtracted.
        long mNow = System.currentTimeMillis();
        Date mReDate = new Date(mNow);
        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strS2 = mFormat.format(mReDate);

        try {
            Date mDate1 = mFormat.parse(strS);
            Date mDate2 = mFormat.parse(strS2);
            // The difference is in milliseconds, so dividing by 1000 leaves whole seconds, not
            // days, in useTime.
            long diff = mDate2.getTime() - mDate1.getTime();
            long day =  diff / 1000;
            useTime = (int)day;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(useTime <= 86400*30)
            t = true;
        else{
            t = false;
        }
        return t;
    }

    /**
     * Flips the stored key_ad_900 flag between 0 and 1 and turns the main layout to match, 180
     * degrees for 1 and upright for 0, so a phone laid between two people can face either of them.
     * onCreate reads the same flag to restore the rotation. Returning true tells the menu that the
     * click was handled.
     */
    public boolean layoutSetting() {

        int pref_ad = 0;

        SharedPreferences pref_ads1 = getSharedPreferences("pref_ads", MODE_PRIVATE);

        pref_ad = pref_ads1.getInt("key_ad_900", 0);

        if (pref_ad <= 0) {
            SharedPreferences.Editor editor = pref_ads1.edit();
            editor.putInt("key_ad_900", 1);
            editor.commit();
            layoutUp.setRotation(180);

        } else {
            SharedPreferences.Editor editor = pref_ads1.edit();
            editor.putInt("key_ad_900", 0);
            editor.commit();
            layoutUp.setRotation(0);

        }



        return true;
    }



    /**
     * Handles the case where both sides map to the same translation code: the text goes straight
     * into the target box and is spoken in the target side's stored language.
     */
    public void noTransTTS(String txt) {
        if (toggle) {

            // The Taiwan tag is mapped to Locale.CHINESE and the mainland tag to Locale.CHINA. Any
            // other tag is read as a language tag, so "en-US" gives Locale.US.
            if(savedLang2.equals("cmn-Hant-TW"))
            {
                tts.setLanguage(Locale.CHINESE);
            }
            else if(savedLang2.equals("cmn-Hans-CN"))
            {
                tts.setLanguage(Locale.CHINA);
            }else {
                tts.setLanguage(Locale.forLanguageTag(savedLang2));
            }
        } else {
            if(savedLang.equals("cmn-Hant-TW"))
            {
                tts.setLanguage(Locale.CHINESE);
            }
            else if(savedLang.equals("cmn-Hans-CN"))
            {
                tts.setLanguage(Locale.CHINA);
            }else{
                tts.setLanguage(Locale.forLanguageTag(savedLang));
            }
        }

        String sL = savedLang.substring(0, 2);
        String sCap = savedLang.substring(3, 5);
        String tL = savedLang2.substring(0, 2);
        String tCap = savedLang2.substring(3, 5);

        // With toggle true the first box was the source, so the text goes to the second box;
        // speaking the box content rather than txt makes the spoken words match what is shown.
        if (toggle) {
            editText2.setText(txt);
            speak(String.valueOf(editText2.getText()));

        } else {
            editText1.setText(txt);
            speak(String.valueOf(editText1.getText()));
        }
    }

    /**
     * Going back resets the ad use counter to 0, so the next ad comes after nine more counted
     * uses; see shouldShowAd.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences pref_ads1 = getSharedPreferences("pref_ads", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref_ads1.edit();
        editor.putInt("key_ad_12", 0);
        editor.commit();
        finish();
    }

    /**
     * Switches the active side's bar from spinning to a scale of 0 to 10 so that onRmsChanged can
     * show the input level.
     */
    @Override
    public void onBeginningOfSpeech() {
        if (toggle) {
            progressBar1.setIndeterminate(false);
            progressBar1.setMax(10);
        } else {
            progressBar2.setIndeterminate(false);
            progressBar2.setMax(10);
        }
    }

    /**
     * Sets up the screen in a fixed order: rotation, recognizer, the first-run time, views, then
     * the two languages, which must be resolved before the title, badges, flags and TTS listener
     * use them, and finally the button listeners and the native ad.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice);
        appOpenAdManager = ((MyApp)getApplication()).getAppOpenAdManager();

        manager = new SpeechManager();
        adapter = new GCPTTSAdapter();
        manager.setSpeech(adapter);

        // This placeholder is replaced by the layout view in both branches below; the rotation is
        // restored from the same flag that layoutSetting flips.
        layoutUp=new LinearLayout(this);

        SharedPreferences pref_ads1 = getSharedPreferences("pref_ads", MODE_PRIVATE);
        if(pref_ads1.getInt("key_ad_900", 0)<=0){
            layoutUp = findViewById(R.id.layout_up);
            layoutUp.setRotation(0);

        }
        else{
            layoutUp = findViewById(R.id.layout_up);
            layoutUp.setRotation(180);

        }



        // The recognizer is created even when recognition is unavailable; in that case the dialog
        // below ends the activity on either button.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
        Boolean recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(this);

        if(!recognitionAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(VoiceActivity.this);
            builder.setTitle(getString(R.string.voice_alert_msg_title)).setMessage(getString(R.string.voice_alert_msg))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.voice_alert_msg_permit),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {

                                    // The positive button opens the system application settings
                                    // and then closes this screen.
                                    Intent i = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                    startActivity(i);

                                    finish();
                                }
                            })
                    .setNegativeButton(getString(R.string.voice_alert_msg_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.cancel();
                                    finish();

                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // On the first run the current time is saved under key_time; chkUseFlag measures elapsed
        // time from it.
        SharedPreferences pref_ncd = getSharedPreferences("pref_ncd", MODE_PRIVATE);

        String strS = pref_ncd.getString("key_time","");

        if(strS==null||strS==""){
            long mNow = System.currentTimeMillis();
            Date mReDate = new Date(mNow);
            SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String strS2 = mFormat.format(mReDate);

            SharedPreferences.Editor editor = pref_ncd.edit();
            editor.putString("key_time",strS2);
            editor.commit();
        }

        editText1 = findViewById(R.id.textView1);
        editText2 = findViewById(R.id.textView2);
        progressBar1 = findViewById(R.id.progressBar1);
        progressBar2 = findViewById(R.id.progressBar2);

        voiceButton1 = findViewById(R.id.voice);
        voiceButton1.setBackgroundColor(Color.TRANSPARENT);
        voiceButton2 = findViewById(R.id.voice2);
        voiceButton2.setBackgroundColor(Color.TRANSPARENT);

        langButton1 = findViewById(R.id.lang);
        langButton1.setBackgroundColor(Color.TRANSPARENT);
        langButton2 = findViewById(R.id.lang2);
        langButton2.setBackgroundColor(Color.TRANSPARENT);

        rightButton = findViewById(R.id.tr);
        rightButton.setBackgroundColor(Color.TRANSPARENT);
        leftButton = findViewById(R.id.tr2);
        leftButton.setBackgroundColor(Color.TRANSPARENT);

        flagButton1 = findViewById(R.id.nation1);
        flagButton1.setBackgroundColor(Color.TRANSPARENT);
        flagButton2 = findViewById(R.id.nation2);
        flagButton2.setBackgroundColor(Color.TRANSPARENT);

        progressBar1.setVisibility(View.INVISIBLE);
        progressBar2.setVisibility(View.INVISIBLE);
        langBadge1 = findViewById(R.id.nation_nm1);
        langBadge2 = findViewById(R.id.nation_nm2);

        // Any exception from dismissing is ignored, including the case where no language dialog
        // has been built yet.
        try {
            dialog.dismiss();
        } catch (Exception e) {

        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_voice_white_24dp);
        }


        // The device locale supplies the first language the first time only: "bbbb" is the default
        // that marks a missing key_ncd.
        Locale locale = getApplicationContext().getResources().getConfiguration().locale;
        String cC = locale.getCountry();
        String cL = locale.getLanguage();

        SharedPreferences pref_lang = getSharedPreferences("pref_ncd", MODE_PRIVATE);

        savedLang = pref_lang.getString("key_ncd", "bbbb");


        if(savedLang.equals("bbbb")) {
            // Taiwan and mainland China get the cmn tags used in defLang; any other locale is
            // joined as language and country, so ko and KR give "ko-KR".
            if(cC.equals("TW")){
                transLang = "cmn-Hant-TW";
            }else if(cC.equals("CN")){
                transLang = "cmn-Hans-CN";
            }else
                transLang = cL + "-" + cC;

            SharedPreferences.Editor editor = pref_lang.edit();
            editor.putString("key_ncd", transLang);
            editor.commit();
            savedLang = transLang;
        }else{
            transLang = savedLang;
        }

        SharedPreferences pref_lang2 = getSharedPreferences("pref_ncd", MODE_PRIVATE);
        // "aaa" marks a missing key_ncd2; the second side then defaults to "en-US" and that is
        // stored.
        savedLang2 = pref_lang2.getString("key_ncd2", "aaa");
        if(savedLang2.equals("aaa")) {
            transLang2 = "en-US";
            SharedPreferences.Editor editor2 = pref_lang2.edit();
            editor2.putString("key_ncd2", transLang2);
            editor2.commit();
            savedLang2 = transLang2;
        }else{
            transLang2 = savedLang2;
        }


        // Linear scan of defLang; the first row with an equal tag supplies the name and icon, and
        // no match leaves defLangName null for the fallback below.
        for (int i = 0; i < defLang.length; i++) {
            if (transLang.equals(defLang[i][0])) {
                defLangName = defLang[i][1];
                defIcon = defLang[i][2];
                break;
            }

        }

        for (int i = 0; i < defLang.length; i++) {
            if (transLang2.equals(defLang[i][0])) {
                defLangName2 = defLang[i][1];
                defIcon2 = defLang[i][2];
                break;
            }

        }

        // An unmatched tag falls back to Korean here, for example "fr-" from a locale with no
        // country. savedLang follows, so speech output matches the translation; the stored key_ncd
        // keeps the unmatched value.
        if (defLangName == null) {


            transLang = "ko-KR";
            savedLang = transLang;
            defLangName = "한국어(대한민국)";
            defIcon = "ic_nation_kr";
        }
        // The second side falls back to English (US) for translation and display; unlike the first
        // fallback, savedLang2 keeps its stored tag, which speech output still uses.
        if (defLangName2 == null) {

            transLang2 = "en-US";
            defLangName2 = "영어(미국)";
            defIcon2 = "ic_nation_us";
        }

        // The display name is cut at "(" and the tag at "-", so "en-US" and its name give the
        // title's first word and the badge "EN"; a Chinese tag gives "CMN".
        String[] lName = defLangName.split("\\(");
        String[] lName2 = defLangName2.split("\\(");

        String[] nC = transLang.split("\\-");
        String[] nC2 = transLang2.split("\\-");

        setTitle("" + " " + lName[0] + " <-> " + lName2[0]);

        langBadge1.setText(nC[0].toUpperCase());
        langBadge2.setText(nC2[0].toUpperCase());


        // The flag drawable is looked up by name at run time from defLang's third column, for
        // example "ic_nation_kr".
        String resIconName1 ="@drawable/"+defIcon;
        String packName1 = this.getPackageName();
        int resId1 = getResources().getIdentifier(resIconName1, "drawable", packName1);
        flagButton1.setImageResource(resId1);

        String resIconName2 ="@drawable/"+defIcon2;
        String packName2 = this.getPackageName();
        int resId2 = getResources().getIdentifier(resIconName2, "drawable", packName2);
        flagButton2.setImageResource(resId2);


        // The init listener runs after the engine is ready; it offers the TTS settings dialog when
        // the default engine is not the one named in the check, and on success sets the same
        // speech language that noTransTTS would choose for the current side.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            	if(!tts.getDefaultEngine().equals("com.google.android.tts")){
            		showSetting();
            	}

                if (status != TextToSpeech.ERROR) {
                    if (toggle) {

                        if(savedLang2.equals("cmn-Hant-TW"))
                        {
                            tts.setLanguage(Locale.CHINESE);
                        }

                        else if(savedLang2.equals("cmn-Hans-CN"))
                        {
                            tts.setLanguage(Locale.CHINA);
                        }else {
                            tts.setLanguage(Locale.forLanguageTag(savedLang2));
                        }
                    } else {
                        if(savedLang.equals("cmn-Hant-TW"))
                        {
                            tts.setLanguage(Locale.CHINESE);
                        }

                        else if(savedLang.equals("cmn-Hans-CN"))
                        {
                            tts.setLanguage(Locale.CHINA);
                        }else{
                            tts.setLanguage(Locale.forLanguageTag(savedLang));
                        }
                    }

                }
            }
        });


        // The first microphone: counts a use for ads, makes the first side the source and asks for
        // recognition in transLang.
        voiceButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shouldShowAd(true);

                toggle = true;
                recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
                // toggle was just set to true, so this line always takes transLang.
                if (toggle) recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, transLang);
                else recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, transLang2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                    // With the permission already held, the box is cleared and the bar spins, yet
                    // listening still only starts in onRequestPermissionsResult after the request
                    // with code 100 is answered.
                    if (ContextCompat.checkSelfPermission(VoiceActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        progressBar1.setIndeterminate(false);
                        progressBar1.setVisibility(View.INVISIBLE);
                        speechRecognizer.stopListening();
                        editText1.setText("");
                        progressBar1.setVisibility(View.VISIBLE);
                        progressBar1.setIndeterminate(true);
                        ActivityCompat.requestPermissions(VoiceActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, 100);

                    } else {
                        // Its result is discarded; the request uses code 0, which
                        // onRequestPermissionsResult does not handle, so granting here does not
                        // start listening and the user taps again.
                        ActivityCompat.shouldShowRequestPermissionRationale(VoiceActivity.this,
                                Manifest.permission.RECORD_AUDIO);
                        ActivityCompat.requestPermissions(VoiceActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    }


                }else {
                    // Below Android 6 the permission comes with installation, and ActivityCompat
                    // answers this request through the same result callback, which then starts
                    // listening.
                    progressBar1.setIndeterminate(false);
                    progressBar1.setVisibility(View.INVISIBLE);
                    speechRecognizer.stopListening();
                    editText1.setText("");
                    progressBar1.setVisibility(View.VISIBLE);
                    progressBar1.setIndeterminate(true);
                    ActivityCompat.requestPermissions(VoiceActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                }

            }
        });

        // Mirror of the first microphone for the second side: toggle becomes false and recognition
        // uses transLang2.
        voiceButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                shouldShowAd(true);

                toggle = false;
                recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
                if (toggle) recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, transLang);
                else recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, transLang2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(VoiceActivity.this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        progressBar2.setIndeterminate(false);
                        progressBar2.setVisibility(View.INVISIBLE);
                        speechRecognizer.stopListening();
                        editText2.setText("");
                        progressBar2.setVisibility(View.VISIBLE);
                        progressBar2.setIndeterminate(true);
                        ActivityCompat.requestPermissions(VoiceActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, 100);

                    } else {
                        ActivityCompat.shouldShowRequestPermissionRationale(VoiceActivity.this,
                                Manifest.permission.RECORD_AUDIO);
                        ActivityCompat.requestPermissions(VoiceActivity.this,
                                new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    }

                } else {
                    progressBar2.setIndeterminate(false);
                    progressBar2.setVisibility(View.INVISIBLE);
                    speechRecognizer.stopListening();
                    editText2.setText("");
                    progressBar2.setVisibility(View.VISIBLE);
                    progressBar2.setIndeterminate(true);
                    ActivityCompat.requestPermissions(VoiceActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, 100);

                }

            }
        });


        // Both language buttons open the same custom dialog; the boolean tells it which side is
        // picked, true for the first. The dialog is kept in a field so onStop can close it.
        langButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder = new CustomAlertDialogBuilder(v.getContext(), true);
                dialogBuilder.setIcon(R.drawable.ic_lang_round);
                String titleText = getString(R.string.label_run_voice_3);
                dialogBuilder.setTitle(titleText);
                dialog = dialogBuilder.create();
                dialog.show();

            }
        });

        langButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBuilder = new CustomAlertDialogBuilder(v.getContext(), false);
                dialogBuilder.setIcon(R.drawable.ic_lang_round);
                String titleText = getString(R.string.label_run_voice_3);
                dialogBuilder.setTitle(titleText);
                dialog = dialogBuilder.create();
                dialog.show();
            }
        });


        // Translates the first box into the second without speech input, using the same code
        // mapping as onResults.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shouldShowAd(true);

                toggle = true;


                String[] nC = transLang.split("\\-");
                String[] nC2 = transLang2.split("\\-");

                String sL = "";
                String tL = "";

                // Translation codes come from the tags: the two Chinese tags become zh-TW and
                // zh-CN, any other tag keeps its part before the first "-", so "en-GB" becomes
                // "en".
                if(transLang.equals("cmn-Hant-TW")){
                    sL = "zh-TW";
                }else if(transLang.equals("cmn-Hans-CN")){
                    sL = "zh-CN";
                }else
                    sL = nC[0];

                if(transLang2.equals("cmn-Hant-TW")){
                    tL = "zh-TW";
                }else if(transLang2.equals("cmn-Hans-CN")){
                    tL = "zh-CN";
                }else
                    tL = nC2[0];


                countFirstTranslation(true);

                // Tags such as "en-US" and "en-GB" both give "en", so the text is copied and
                // spoken without calling the translator.
                if(sL.equals(tL)){
                    editText2.setText(editText1.getText().toString());
                    noTransTTS(editText1.getText().toString());
                }else{
                    // TranslationTask reports back to onTranslationCompletedEvent, which reads
                    // toggle to pick the target box.
                    TranslationTask task = new TranslationTask(VoiceActivity.this, VoiceActivity.this, getString(R.string.msg_progress_translate));
                    task.execute(
                            new TranslationTask.Parameters(editText1.getText().toString(), sL, tL));
                }

            }
        });

        // Reverse direction: text from the second box is translated into the first.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shouldShowAd(true);

                toggle = false;

                String[] nC = transLang.split("\\-");
                String[] nC2 = transLang2.split("\\-");

                String sL = "";
                String tL = "";

                if(transLang.equals("cmn-Hant-TW")){
                    sL = "zh-TW";
                }else if(transLang.equals("cmn-Hans-CN")){
                    sL = "zh-CN";
                }else
                    sL = nC[0];

                if(transLang2.equals("cmn-Hant-TW")){
                    tL = "zh-TW";
                }else if(transLang2.equals("cmn-Hans-CN")){
                    tL = "zh-CN";
                }else
                    tL = nC2[0];
                countFirstTranslation(true);

                if(sL.equals(tL)){
                    editText1.setText(editText2.getText().toString());
                    noTransTTS(editText2.getText().toString());
                }else{
                    TranslationTask task = new TranslationTask(VoiceActivity.this, VoiceActivity.this, getString(R.string.msg_progress_translate));
                    // tL and sL are passed in this order because the source is now the second
                    // side.
                    task.execute(
                            new TranslationTask.Parameters(editText2.getText().toString(), tL, sL));
                }

            }
        });

        // Native Ad
        MobileAds.initialize(this);

        // When the native ad loads, it is shown in the template view with no main background
        // colour set in the style.
        AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {

                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();
                        TemplateView template = findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                    }
                }).build();

        adLoader.loadAd(new AdRequest.Builder().build());



    }



    /**
     * The layout setting item flips the screen rotation and the other item opens the system
     * settings dialog; each listener's result marks the click as handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.actionbarmenu_voice, menu);
        sMenuItem = menu.findItem(R.id.layout_setting);
        sMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return layoutSetting();
            }
        });
        tMenuItem = menu.findItem(R.id.samsung_setting);
        tMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                return showSetting2();
            }
        });

        return true;
    }

    /**
     * Hides the active side's bar and stops the recognizer once the speaker pauses, so results
     * arrive without waiting for a timeout.
     */
    @Override
    public void onEndOfSpeech() {
        if (toggle) {
            progressBar1.setIndeterminate(false);
            progressBar1.setVisibility(View.INVISIBLE);

        } else {
            progressBar2.setIndeterminate(false);
            progressBar2.setVisibility(View.INVISIBLE);

        }

        speechRecognizer.stopListening();
    }

    /**
     * The active side's box is overwritten with the text from getErrorText, which is currently
     * empty.
     */
    @Override
    public void onError(int error) {
        String message = getErrorText(error);
        if (toggle)
            editText1.setText(message);
        else
            editText2.setText(message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only reached after a microphone tap; the intent built by that tap carries
                    // the chosen side's language.
                    speechRecognizer.startListening(recognizerIntent);

                } else {

                    Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    /**
     * Writes the recognised text into the source box and then sends it on, translated or copied,
     * to the other box; toggle still holds the side whose microphone was tapped.
     */
    @Override
    public void onResults(Bundle results) {
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = "";
        String tmpText = "";

        // Only the first recognition result is used.
        for (String result : matches) {

            // A newline is appended, so "hello" becomes "hello\n"; an empty list leaves text
            // empty.
            tmpText = result + "\n";

            break;
        }

        text= tmpText;

        if (toggle)
            editText1.setText(text);
        else
            editText2.setText(text);

        String[] nC = transLang.split("\\-");
        String[] nC2 = transLang2.split("\\-");

        String sL = "";
        String tL = "";

        // Same tag-to-code mapping as the translate buttons, for example "cmn-Hans-CN" to "zh-CN"
        // and "ja-JP" to "ja".
        if(transLang.equals("cmn-Hant-TW")){
            sL = "zh-TW";
        }else if(transLang.equals("cmn-Hans-CN")){
            sL = "zh-CN";
        }else
            sL = nC[0];

        if(transLang2.equals("cmn-Hant-TW")){
            tL = "zh-TW";
        }else if(transLang2.equals("cmn-Hans-CN")){
            tL = "zh-CN";
        }else
            tL = nC2[0];


        if (toggle) {
            countFirstTranslation(true);
            if(sL.equals(tL)){
                editText2.setText(text);
                noTransTTS(text);
            }else{
                TranslationTask task = new TranslationTask(VoiceActivity.this, VoiceActivity.this, getString(R.string.msg_progress_translate));
                task.execute(
                        new TranslationTask.Parameters(text, sL, tL));
            }
        }
        else {
            countFirstTranslation(true);
            if(sL.equals(tL)){
                editText1.setText(text);
                noTransTTS(text);
            }else{
                TranslationTask task = new TranslationTask(VoiceActivity.this, VoiceActivity.this, getString(R.string.msg_progress_translate));
                // Second side spoke, so its code tL is the source and sL the target.
                task.execute(
                        new TranslationTask.Parameters(text, tL, sL));
            }
        }
    }

    /**
     * The RMS level is cut to an int; the bar keeps it within its 0 to 10 range, so quiet input
     * shows an empty bar.
     */
    @Override
    public void onRmsChanged(float rmsdB) {
        if (toggle)
        {    progressBar1.setProgress((int) rmsdB);}
        else{
            progressBar2.setProgress((int) rmsdB);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Leaving the screen only closes the language dialog. The activity stays, so an ad or another
     * screen shown over it does not end the translator; the recognizer is released in onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Closes the language dialog if one was ever opened; the field stays set afterwards.
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
        }

    }

    /**
     * Releases the recognizer and the speech engine created in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        tts.shutdown();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void speak(String text) {
        String utteranceId = this.hashCode() + "";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }

    public String getErrorText(int errorCode) {
        // No recognition error code is mapped to a message.
        return "";
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {


    }

    /**
     * Callback from TranslationTask: null means the translation failed and only a toast is shown;
     * otherwise the speech language is set for the target side, using the Chinese mapping from
     * noTransTTS, and the translation is written and read aloud.
     */
    @Override
    public void onTranslationCompletedEvent(final String translation) {

        if (translation == null) {
            Toast.makeText(
                    this,
                    R.string.msg_translation_failed,
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            if (toggle) {
                if(savedLang2.equals("cmn-Hant-TW"))
                {
                    tts.setLanguage(Locale.CHINESE);
                }

                else if(savedLang2.equals("cmn-Hans-CN"))
                {
                    tts.setLanguage(Locale.CHINA);
                }else {
                    tts.setLanguage(Locale.forLanguageTag(savedLang2));
                }
            } else {
                if(savedLang.equals("cmn-Hant-TW"))
                {
                    tts.setLanguage(Locale.CHINESE);
                }

                else if(savedLang.equals("cmn-Hans-CN"))
                {
                    tts.setLanguage(Locale.CHINA);
                }else{
                    tts.setLanguage(Locale.forLanguageTag(savedLang));
                }
            }

            String sL = savedLang.substring(0, 2);
            String sCap = savedLang.substring(3, 5);
            String tL = savedLang2.substring(0, 2);
            String tCap = savedLang2.substring(3, 5);


            // The target box is the second when the first side was the source, and the spoken text
            // is read back from that box.
            if (toggle) {
                editText2.setText(translation);

                speak(String.valueOf(editText2.getText()));

            } else {


                editText1.setText(translation);

                speak(String.valueOf(editText1.getText()));
            }
        }
    }

    /**
     * Offered when the default speech engine differs from the expected one; the positive button
     * opens the TTS settings in a new task and keeps this screen, while cancel closes it.
     */
    public void showSetting() {

        AlertDialog.Builder builder = new AlertDialog.Builder(VoiceActivity.this);
        builder.setTitle(getString(R.string.voice_alert_msg_title2)).setMessage(getString(R.string.voice_alert_msg2))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.voice_alert_msg_permit2),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                Intent i = new Intent();
                                i.setAction("com.android.settings.TTS_SETTINGS");
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        })
                .setNegativeButton(getString(R.string.voice_alert_msg_cancel2),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                finish();

                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();


    }

    /**
     * Confirmation for the settings menu item: either button closes this screen, the positive one
     * first opening the system settings. Returning true marks the menu click as handled.
     */
    public boolean showSetting2() {

        AlertDialog.Builder builder = new AlertDialog.Builder(VoiceActivity.this);
        builder.setTitle(getString(R.string.voice_alert_msg_title12)).setMessage(getString(R.string.voice_alert_msg12))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.voice_alert_msg_permit12),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                Intent i = new Intent(Settings.ACTION_SETTINGS);
                                startActivity(i);

                                finish();
                            }
                        })
                .setNegativeButton(getString(R.string.voice_alert_msg_cancel12),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.cancel();
                                finish();

                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();

        return true;

    }

    /**
     * Adds one to the key_ad_14 count in "pref_first_tr" on each translation, so 0 becomes 1; the
     * return value is always false whatever is passed in.
     */
    public final boolean countFirstTranslation(boolean vt) {

        final String KEY_AD2 = "key_ad_14";
        int pref_ad2 = 0;

        SharedPreferences pref_ads2 = getSharedPreferences("pref_first_tr", MODE_PRIVATE);

        pref_ad2 = pref_ads2.getInt(KEY_AD2, 0);

        SharedPreferences.Editor editor2 = pref_ads2.edit();
        editor2.putInt(KEY_AD2, pref_ad2 + 1);
        editor2.commit();

        return vt = false;
    }

    /**
     * Counts each use under key_ad_12 and calls showAd when the stored count before the increment
     * has remainder 9; from 0 the ad shows at stored 9, then 19, then 29. It returns true only
     * when showAd was called.
     */
    public final boolean shouldShowAd(boolean voiceFlag) {

        final String KEY_AD = "key_ad_12";
        int pref_ad = 0;

        SharedPreferences pref_ads1 = getSharedPreferences("pref_ads", MODE_PRIVATE);

        pref_ad = pref_ads1.getInt(KEY_AD, 0);



        // An ad is shown on every tenth use.
        if (pref_ad % 10 == 9) {
            // The counter is still incremented after the ad, so the next remainder-9 value is ten
            // uses away.
            showAd();
            SharedPreferences.Editor editor = pref_ads1.edit();
            editor.putInt(KEY_AD, pref_ad + 1);
            editor.commit();

            return true;

        } else {

            SharedPreferences.Editor editor = pref_ads1.edit();
            editor.putInt(KEY_AD, pref_ad + 1);
            editor.commit();

            return voiceFlag = false;
        }
    }

    /**
     * Hands this activity to the application's AppOpenAdManager, which decides whether an ad is
     * ready to show.
     */
    public final void showAd() {

            appOpenAdManager.showAdIfAvailable(this);

    }
}
