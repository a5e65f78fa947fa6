/*
 * Collects a business card's name, phone number, company and address by voice, one field at a
 * time, and hands the four answers to DocumentVoiceCardActivity. A CountingThread posts the
 * current requestState to messageHandler every 3 seconds. For a COMPLETE or ERROR state, the
 * handler speaks the next or repeated question through promptAndListen and moves requestState to
 * the matching REQUEST state. promptAndListen starts the recognizer through a permission request
 * whose code marks the step, and onRequestPermissionsResult then calls startListening. onResults
 * stores each answer and cleans up the address, and onError marks the current step as failed so
 * the next tick asks again.
 */
package kr.cylevia.bizcardrecognition;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VoiceCardActivity extends AppCompatActivity implements RecognitionListener {
    /**
     * Values for Message.what: SEND_INFORMATION carries a requestState snapshot in obj, and
     * SEND_STOP stops the timer thread.
     */
    public static final int SEND_INFORMATION = 0;
    public static final int SEND_STOP = 1;
    /**
     * Each field has a REQUEST/COMPLETE/ERROR triple. REQUEST means the app is waiting for speech.
     * onResults turns it into COMPLETE and onError into ERROR, and messageHandler turns COMPLETE
     * into the next field's REQUEST and ERROR back into the same REQUEST.
     */
    public static final int CARD_COMP_REQUEST = 3000;
    public static final int CARD_COMP_COMPLETE = 3001;
    public static final int CARD_COMP_ERROR = 3002;
    public static final int CARD_NAME_REQUEST = 3003;
    public static final int CARD_NAME_COMPLETE = 3004;
    public static final int CARD_NAME_ERROR = 3005;
    public static final int CARD_TEL_REQUEST = 3006;
    public static final int CARD_TEL_COMPLETE = 3007;
    public static final int CARD_TEL_ERROR = 3008;
    public static final int CARD_ADDR_REQUEST = 3009;
    public static final int CARD_ADDR_COMPLETE = 3010;
    public static final int CARD_ADDR_ERROR = 3011;

    public String resultText;
    /**
     * The thread that drives the question sequence. It is replaced on every voice-button press and
     * stopped through requestStop, never interrupted.
     */
    public CountingThread timerThread;
    public AppOpenAdManager appOpenAdManager;
    public TextView resultView;
    public AlertDialog alertDialog;
    public ProgressBar progressBar;
    public SpeechRecognizer speechRecognizer = null;
    public Integer errorCode = null;
    public Intent recognizerIntent;
    public TextToSpeech tts;
    public ImageButton voiceButton, langButton, translateButton;
    public Boolean speakEnabled = true;
    public String language = null;
    public String locale = null;
    public String rawName = null;
    public String rawTel = null;
    public String rawCompany = null;
    public String rawAddress = null;
    public String partialText = null;
    public String finalText = null;
    public boolean stopRequested = false;
    public boolean sessionActive = false;
    /**
     * The step the dialogue is on. It is written on the main thread and read by CountingThread
     * when it builds each tick message.
     */
    public int requestState = SEND_INFORMATION;
    /**
     * True while a CountingThread is running. Every place that calls requestStop checks it first.
     */
    public Boolean listening = false;
    /**
     * The recognized answers. An empty string means the field is not captured yet, and the
     * translate button does nothing until all four are non-empty.
     */
    public String voiceName = "";
    public String voiceCompany = "";
    public String voiceTel = "";
    public String voiceAddress = "";

    /**
     * Returns true when the time stored under "key_time" is at most 2592000 seconds before now. If
     * the stored value is missing or cannot be parsed, the ParseException leaves iDayNum at 0, so
     * the method also returns true. A stored time in the future gives a negative difference and
     * also returns true.
     */
    public boolean chkUseFlag() {
        String strStartDate;
        String strEndDate;

        SharedPreferences spfUseFlag = getSharedPreferences("pref_ncd", MODE_PRIVATE);
        strStartDate = spfUseFlag.getString("key_time", "");

        long now = System.currentTimeMillis();
        SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Formats the current time and then parses it back with the same pattern, so both dates
        // carry second precision and the milliseconds of now are dropped.
        Date StartDate = new Date(now);
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strEndDate = format1.format(StartDate);

        int iDayNum = 0;
        Date d1 = null;
        Date d2 = null;

        try {
            d1 = fm.parse(strStartDate);
            d2 = fm.parse(strEndDate);

            long diff = d2.getTime() - d1.getTime();

            // Whole seconds between the two dates, not days. For example, a stored time 90 seconds
            // ago gives a diff of 90000 ms and an iDayNum of 90.
            long diffDays = diff / 1000;

            iDayNum = (int) diffDays;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (iDayNum <= 2592000) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice_card);

        appOpenAdManager = ((MyApp) getApplication()).getAppOpenAdManager();

        voiceButton = findViewById(R.id.voice);
        voiceButton.setBackgroundColor(Color.TRANSPARENT);

        langButton = findViewById(R.id.lang);
        langButton.setBackgroundColor(Color.TRANSPARENT);

        translateButton = findViewById(R.id.tr);
        translateButton.setBackgroundColor(Color.TRANSPARENT);

        resultView = findViewById(R.id.textView1);
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.INVISIBLE);

        // The engine starts asynchronously, and Korean is set only once onInit reports success. A
        // speak call made before that uses the engine's default language.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.KOREA);
                }
            }
        });

        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);

        // On a device with no recognition service, the dialog below offers the application
        // settings. Both buttons finish the activity.
        Boolean isrecognition = SpeechRecognizer.isRecognitionAvailable(this);

        if (!isrecognition) {
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
            alert_confirm.setTitle(getString(R.string.voice_alert_msg_title)).setMessage(getString(R.string.voice_alert_msg)).setCancelable(false).setPositiveButton(getString(R.string.voice_alert_msg_permit),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent myIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                            startActivity(myIntent);
                            finish();
                        }
                    }).setNegativeButton(getString(R.string.voice_alert_msg_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = alert_confirm.create();
            alert.show();
        }

        voiceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new session starts from the name question, before the thread's first tick.
                requestState = CARD_NAME_REQUEST;
                // Starts a fresh timer whether or not one is running. A running thread only sees
                // its stop flag after its current 3-second sleep, so the old and new threads may
                // overlap briefly.
                if (listening == false) {
                    timerThread = new CountingThread();
                    timerThread.start();

                    listening = true;
                } else {
                    timerThread.requestStop();
                    listening = false;

                    try {
                        // Blocks the main thread for half a second before the replacement thread
                        // starts.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    timerThread = new CountingThread();
                    timerThread.start();

                    listening = true;
                }

                // Clears the previous answers so a restarted session cannot reuse a partial card.
                voiceName = "";
                voiceTel = "";
                voiceCompany = "";
                voiceAddress = "";

                // requestState is already CARD_NAME_REQUEST here, so promptAndListen uses request
                // code 100 and listening starts with a blank result view.
                promptUser(VoiceCardActivity.this, "이름을 말하세요.");
            }
        });

        langButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Routes the stop through the handler, so it runs in message order after any ticks
                // already queued.
                messageHandler.sendEmptyMessage(SEND_STOP);
            }
        });

        translateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every field must be filled. Until then the button does nothing.
                if (voiceName.equals("") || voiceTel.equals("") || voiceCompany.equals("") || voiceAddress.equals("")) {
                    return;
                }

                if (listening == true) {
                    timerThread.requestStop();
                    listening = false;
                }

                // Joins the four answers with newlines as the combined text. They are also passed
                // one by one under their own extras, with result code 1004.
                String strOutput = voiceName + "\n" + voiceTel + "\n" + voiceCompany + "\n" + voiceAddress;
                startActivityForResult(new Intent(VoiceCardActivity.this, DocumentVoiceCardActivity.class).putExtra("extras.ocr_text", strOutput).putExtra("extras.voice_name", voiceName).putExtra("extras.voice_comp", voiceCompany).putExtra("extras.voice_tel", voiceTel).putExtra("extras.voice_addr", voiceAddress), 1004);
            }
        });

        MobileAds.initialize(this);

        AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Fills the template view with a loaded native ad, using a style with no
                        // main background colour.
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();
                        TemplateView template = findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Speaks the question, waits 2 seconds on the calling thread, builds the recognizer intent,
     * and then asks for RECORD_AUDIO instead of calling startListening directly. The actual start
     * happens in onRequestPermissionsResult. Because the handler calls this method before it
     * updates requestState, the request code is chosen from the state that just completed: 300
     * after the name, 400 after the phone number, and 100 otherwise.
     */
    public final void promptAndListen(String string) {
        speakPrompt(string);

        try {
            // Delays listening until the spoken question has had time to play. The main thread is
            // blocked for this time when the handler calls this method.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The intent is kept in a field because onRequestPermissionsResult later starts the
        // recognizer with it.
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(VoiceCardActivity.this, Manifest.permission.RECORD_AUDIO);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                progressBar.setIndeterminate(false);
                progressBar.setVisibility(View.INVISIBLE);
                // Stops any recognition still running, then shows an indeterminate bar until
                // speech begins.
                speechRecognizer.stopListening();
                resultView.setText("");
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                // The request code tells onRequestPermissionsResult which hint to show before
                // listening.
                if (requestState == CARD_NAME_COMPLETE) {
                    ActivityCompat.requestPermissions(VoiceCardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 300);
                } else if (requestState == CARD_TEL_COMPLETE) {
                    ActivityCompat.requestPermissions(VoiceCardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 400);
                } else {
                    ActivityCompat.requestPermissions(VoiceCardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                }
            } else {
                // The rationale result is ignored. Code 0 has no case in
                // onRequestPermissionsResult, so the recognizer is not started from this request.
                ActivityCompat.shouldShowRequestPermissionRationale(VoiceCardActivity.this, Manifest.permission.RECORD_AUDIO);
                ActivityCompat.requestPermissions(VoiceCardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
        } else {
            // Below Android M the same steps run without a permission check.
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.INVISIBLE);
            speechRecognizer.stopListening();
            resultView.setText("");
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            if (requestState == CARD_NAME_COMPLETE) {
                ActivityCompat.requestPermissions(VoiceCardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 300);
            } else if (requestState == CARD_TEL_COMPLETE) {
                ActivityCompat.requestPermissions(VoiceCardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 400);
            } else {
                ActivityCompat.requestPermissions(VoiceCardActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void speakAloud(String text) {
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "" + hashCode());
    }

    public final void speakPrompt(String prompt) {

        speakAloud(String.valueOf(prompt));
    }

    @Override
    public void onBackPressed() {
        // Stops the timer thread before leaving, so no further prompts are posted, then opens the
        // main list and closes this screen.
        if (listening == true) {
            timerThread.requestStop();
            listening = false;
        }

        startActivity(new Intent(this, MainListActivity.class));
        finish();
    }

    @Override
    public void onBeginningOfSpeech() {
        // Switches the bar from indeterminate to a 0–10 range, which onRmsChanged then fills.
        progressBar.setIndeterminate(false);
        progressBar.setMax(10);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        // Hides the bar and stops listening once the recognizer reports the end of speech. The
        // result still arrives later through onResults or onError.
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.INVISIBLE);
        speechRecognizer.stopListening();
    }

    @Override
    public void onError(int errorCode) {
        String errorMessage = getErrorText(errorCode);

        // ERROR_CLIENT does not change the step. For any other error, the pending REQUEST becomes
        // ERROR so the next tick repeats the question. Each ERROR value differs from every REQUEST
        // value, so at most one of the four assignments applies.
        if (errorCode != SpeechRecognizer.ERROR_CLIENT) {

            if (requestState == CARD_NAME_REQUEST) requestState = CARD_NAME_ERROR;
            if (requestState == CARD_TEL_REQUEST) requestState = CARD_TEL_ERROR;
            if (requestState == CARD_COMP_REQUEST) requestState = CARD_COMP_ERROR;
            if (requestState == CARD_ADDR_REQUEST) requestState = CARD_ADDR_ERROR;
        }

        // Only the timeout and no-match messages are shown. Other errors change the state
        // silently.
        if (errorCode == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            resultView.setText(errorMessage);
        }

        if (errorCode == SpeechRecognizer.ERROR_NO_MATCH) {
            resultView.setText(errorMessage);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * Maps a SpeechRecognizer error code to a string resource. Network, network timeout, busy and
     * server errors share one message, ERROR_CLIENT maps to an empty string, and unknown codes get
     * the generic recognition message.
     */
    public String getErrorText(int errorCode) {
        String message = "";

        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = getString(R.string.voice_err_msg_audio_error);
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = "";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = getString(R.string.voice_err_msg_permission_error);
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = getString(R.string.voice_err_msg_network_error);
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = getString(R.string.voice_err_msg_network_error);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = getString(R.string.voice_err_msg_no_match);
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = getString(R.string.voice_err_msg_network_error);
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = getString(R.string.voice_err_msg_network_error);
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = getString(R.string.voice_err_msg_time_out);
                break;
            default:
                message = getString(R.string.voice_err_msg_recog_error);
                break;
        }

        return message;
    }

    @Override
    public void onPartialResults(Bundle results) {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    /**
     * Starts the recognizer with the intent built by promptAndListen once audio permission is
     * confirmed. The request code only decides the hint shown first. Any code other than 300, 400
     * or 100 is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 300: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 300 follows the name step, so the hint tells the user how to say the
                    // phone number before listening starts.
                    resultView.setText("전화번호는 서수(공일이삼사) 형식으로 말하세요");
                    speechRecognizer.startListening(recognizerIntent);
                } else {
                    Toast.makeText(VoiceCardActivity.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 400: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 400 follows the phone step, so the hint asks for the company or
                    // affiliation.
                    resultView.setText("회사명 또는 학교, 소속을 말하세요");
                    speechRecognizer.startListening(recognizerIntent);
                } else {
                    Toast.makeText(VoiceCardActivity.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 100: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resultView.setText("");
                    speechRecognizer.startListening(recognizerIntent);
                } else {
                    Toast.makeText(VoiceCardActivity.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onResults(Bundle results) {
        // Only the first candidate is used. An empty list leaves matches as an empty string.
        final ArrayList<String> strlist = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        String matches = "";

        // only the best match is used
        Iterator<String> iterator = strlist.iterator();
        if (iterator.hasNext()) {
            matches += iterator.next();
        }

        // The four checks run in sequence, but each one sets a value no later check tests for, so
        // each result updates exactly one field.
        if (requestState == CARD_NAME_REQUEST) {
            voiceName = matches;
            requestState = CARD_NAME_COMPLETE;
        }

        // The raw recognized text is kept as the phone number, and the digit filter only decides
        // success. For example, "010 1234 5678" becomes COMPLETE, while text without any digit
        // becomes TEL_ERROR and is asked again.
        if (requestState == CARD_TEL_REQUEST) {
            voiceTel = matches;

            String digits = voiceTel.replaceAll("[^0-9]", "");

            if (digits.equals("")) {
                requestState = CARD_TEL_ERROR;
            } else {
                requestState = CARD_TEL_COMPLETE;
            }
        }

        if (requestState == CARD_COMP_REQUEST) {
            voiceCompany = matches;
            requestState = CARD_COMP_COMPLETE;
        }

        if (requestState == CARD_ADDR_REQUEST) {
            // The address text goes through four stages: spacing rules, a first-digit "길" join, a
            // geocoder lookup, and two pruning passes. The result then becomes voiceAddress and
            // ends the session.
            matches = matches.trim();

            // Joins tokens the recognizer tends to split, so that, for example, "종로 1가" becomes
            // "종로1가" and " 1로" is glued to the preceding word.
            matches = matches.replace("동 로 ", "동로 ");

            matches = matches.replace("로 1가", "로1가");
            matches = matches.replace("로 2가", "로2가");
            matches = matches.replace("로 3가", "로3가");
            matches = matches.replace("로 4가", "로4가");
            matches = matches.replace("로 5가", "로5가");
            matches = matches.replace("로 6가", "로6가");
            matches = matches.replace("로 7가", "로7가");
            matches = matches.replace("로 8가", "로8가");
            matches = matches.replace("로 9가", "로9가");
            matches = matches.replace("로 10가", "로10가");
            matches = matches.replace("로 11가", "로11가");
            matches = matches.replace("로 12가", "로12가");
            matches = matches.replace("로 13가", "로13가");

            matches = matches.replace("동 1가", "동1가");
            matches = matches.replace("동 2가", "동2가");
            matches = matches.replace("동 3가", "동3가");
            matches = matches.replace("동 4가", "동4가");
            matches = matches.replace("동 5가", "동5가");
            matches = matches.replace("동 6가", "동6가");
            matches = matches.replace("동 7가", "동7가");
            matches = matches.replace("동 8가", "동8가");
            matches = matches.replace("동 9가", "동9가");
            matches = matches.replace("동 10가", "동10가");
            matches = matches.replace("동 11가", "동11가");
            matches = matches.replace("동 12가", "동12가");
            matches = matches.replace("동 13가", "동13가");

            matches = matches.replace(" 1로", "1로");
            matches = matches.replace(" 2로", "2로");
            matches = matches.replace(" 3로", "3로");
            matches = matches.replace(" 4로", "4로");
            matches = matches.replace(" 5로", "5로");
            matches = matches.replace(" 6로", "6로");
            matches = matches.replace(" 7로", "7로");
            matches = matches.replace(" 8로", "8로");
            matches = matches.replace(" 9로", "9로");
            matches = matches.replace(" 10로", "10로");
            matches = matches.replace(" 11로", "11로");
            matches = matches.replace(" 12로", "12로");
            matches = matches.replace(" 13로", "13로");
            matches = matches.replace(" 14로", "14로");
            matches = matches.replace(" 15로", "15로");
            matches = matches.replace(" 16로", "16로");
            matches = matches.replace(" 17로", "17로");
            matches = matches.replace(" 18로", "18로");

            // Fixed spellings for a few names whose numeric parts the recognizer splits or spells
            // out.
            matches = matches.replace("금호 23가동", "금호2.3가동");
            matches = matches.replace("금호 23 가동", "금호2.3가동");

            matches = matches.replace("종로 오륙 가동", "종로5.6가동");

            matches = matches.replace("상계 3 4동", "상계3.4동");
            matches = matches.replace("상계 6 7동", "상계6.7동");

            String query = "";
            String missingTokens = "";

            // Finds the first token that ends in "길" and starts with a digit. idx stays 0 if none
            // is found.
            String[] str_array = matches.split(" ");
            int idx = 0;
            for (int i = 0; i < str_array.length; i++) {
                str_array[i] = str_array[i].trim();

                if (str_array[i].trim().endsWith("길")) {
                    if (str_array[i].trim().matches("[0-9].*")) {
                        idx = i;
                        break;
                    }
                }
            }

            // The token at idx is appended without a space, which glues it onto the previous
            // token. For example, ["강남대로","10길","5"] gives idx 1 and the query " 강남대로10길 5". With
            // idx 0, only the first token lacks a leading space.
            for (int i = 0; i < str_array.length; i++) {
                if (idx == i) {
                    query += str_array[i].trim();
                } else {
                    query += " " + str_array[i].trim();
                }
            }

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> list = null;

            try {
                // Uses the first geocoder match. Any exception here, including an empty list from
                // get(0), falls through to the catch and keeps the local query.
                list = geocoder.getFromLocationName(query, 10);
                String endAddr = list.get(0).getAddressLine(0).toString();

                endAddr = endAddr.replace("동 로 ", "동로 ");

                endAddr = endAddr.replace("영등포구 여의동", "영등포구 여의도동");

                // A line that does not end with "KR" is trusted as the base address. Abbreviated
                // region names in the query are normalised so the token comparison below can find
                // them.
                if (!endAddr.endsWith("KR")) {
                    query = query.replace("서울시", "서울");
                    query = query.replace("부산시", "부산");
                    query = query.replace("인천시", "인천");
                    query = query.replace("부산시", "부산");
                    query = query.replace("대구시", "대구");
                    query = query.replace("광주시", "광주");
                    query = query.replace("대전시", "대전");
                    query = query.replace("울산시", "울산");
                    query = query.replace("세종시", "세종");

                    query = query.replace("충남", "충청남도");
                    query = query.replace("충북", "충청북도");

                    query = query.replace("전남", "전라남도");
                    query = query.replace("전북", "전라북도");

                    query = query.replace("경북", "경상북도");
                    query = query.replace("경남", "경상남도");

                    query = query.replace("제주도", "제주특별자치도");

                    // Appends every query token that the geocoded line does not already contain,
                    // so details such as the building number are kept. The country prefix is then
                    // removed.
                    str_array = query.split(" ");

                    for (int i = 0; i < str_array.length; i++) {
                        if (!endAddr.contains(str_array[i].trim()) && !missingTokens.equals(" ")) {
                            missingTokens += " " + str_array[i];
                        }
                    }

                    endAddr += missingTokens;

                    matches = endAddr.replace("대한민국 ", "");
                } else {
                    // A geocoded line that does end with "KR" is discarded, and the locally
                    // normalised query is kept.
                    matches = query;
                }
            } catch (Exception e) {
                // Any geocoder failure keeps the locally normalised query.
                matches = query;
            }

            // Finds the last token ending in "로". The pruning only applies when that token is not
            // first and is followed by a token that starts with a digit.
            String[] arr_addr = matches.split(" ");
            int addrno = 0;

            for (int i = 0; i < arr_addr.length; i++) {
                arr_addr[i] = arr_addr[i].trim();

                if (arr_addr[i].trim().endsWith("로")) {
                    addrno = i;
                }
            }

            if (addrno > 0 && ((addrno + 1) < arr_addr.length) && arr_addr[addrno + 1].trim().matches("[0-9].*")) {
                // The token before the road name is a number, as with a lot number. It is blanked,
                // and so is the token before it if that ends in 길, 리, 동, 가 or 로. For example,
                // ["역삼동","123","테헤란로","45"] keeps only "테헤란로 45".
                if (arr_addr[(addrno - 1)].trim().matches("[0-9].*")) {
                    arr_addr[(addrno - 1)] = "";
                    addrno -= 2;

                    // The guard is needed because addrno was only known to be at least 1, so
                    // subtracting 2 can reach -1.
                    if (addrno >= 0) {
                        if (arr_addr[addrno].trim().endsWith("길")) {
                            arr_addr[addrno] = "";
                        } else if (arr_addr[addrno].trim().endsWith("리")) {
                            arr_addr[addrno] = "";
                        } else if (arr_addr[addrno].trim().endsWith("동")) {
                            arr_addr[addrno] = "";
                        } else if (arr_addr[addrno].trim().endsWith("가")) {
                            arr_addr[addrno] = "";
                        } else if (arr_addr[addrno].trim().endsWith("로")) {
                            arr_addr[addrno] = "";
                        }
                    }
                } else if (arr_addr[(addrno - 1)].trim().endsWith("동")) {
                    // Otherwise the single token before the road name is blanked if it ends in 동,
                    // 리, 길, 가 or 로. Other endings, such as a district name, are kept.
                    arr_addr[(addrno - 1)] = "";
                } else if (arr_addr[(addrno - 1)].trim().endsWith("리")) {
                    arr_addr[(addrno - 1)] = "";
                } else if (arr_addr[(addrno - 1)].trim().endsWith("길")) {
                    arr_addr[(addrno - 1)] = "";
                } else if (arr_addr[(addrno - 1)].trim().endsWith("가")) {
                    arr_addr[(addrno - 1)] = "";
                } else if (arr_addr[(addrno - 1)].trim().endsWith("로")) {
                    arr_addr[(addrno - 1)] = "";
                }
            }

            String prunedByRo = "";

            for (int i = 0; i < arr_addr.length; i++) {
                prunedByRo += " " + arr_addr[i].trim();
            }

            // Blanked tokens leave empty entries after the split. They match no suffix, so the
            // second pass skips over them.
            arr_addr = prunedByRo.trim().split(" ");
            addrno = 0;

            for (int i = 0; i < arr_addr.length; i++) {
                arr_addr[i] = arr_addr[i].trim();

                if (arr_addr[i].trim().endsWith("길")) {
                    addrno = i;
                }
            }

            // The second pass applies the same pruning around the last token ending in "길".
            if (addrno > 0 && ((addrno + 1) < arr_addr.length) && arr_addr[addrno + 1].trim().matches("[0-9].*")) {
                if (arr_addr[(addrno - 1)].trim().matches("[0-9].*")) {
                    arr_addr[(addrno - 1)] = "";
                    addrno -= 2;

                    if (addrno >= 0) {
                        if (arr_addr[addrno].trim().endsWith("길")) {
                            arr_addr[addrno] = "";
                        } else if (arr_addr[addrno].trim().endsWith("리")) {
                            arr_addr[addrno] = "";
                        } else if (arr_addr[addrno].trim().endsWith("동")) {
                            arr_addr[addrno] = "";
                        } else if (arr_addr[addrno].trim().endsWith("가")) {
                            arr_addr[addrno] = "";
                        } else if (arr_addr[addrno].trim().endsWith("로")) {
                            arr_addr[addrno] = "";
                        }
                    }
                } else if (arr_addr[(addrno - 1)].trim().endsWith("동")) {
                    arr_addr[(addrno - 1)] = "";
                } else if (arr_addr[(addrno - 1)].trim().endsWith("리")) {
                    arr_addr[(addrno - 1)] = "";
                } else if (arr_addr[(addrno - 1)].trim().endsWith("길")) {
                    arr_addr[(addrno - 1)] = "";
                } else if (arr_addr[(addrno - 1)].trim().endsWith("가")) {
                    arr_addr[(addrno - 1)] = "";
                } else if (arr_addr[(addrno - 1)].trim().endsWith("로")) {
                    arr_addr[(addrno - 1)] = "";
                }
            }

            String prunedByGil = "";

            for (int i = 0; i < arr_addr.length; i++) {
                prunedByGil += " " + arr_addr[i].trim();
            }

            // The address is the final step, so a completed address stops the timer thread and
            // ends the session.
            voiceAddress = prunedByGil.trim();
            requestState = CARD_ADDR_COMPLETE;
            timerThread.requestStop();
            listening = false;
        }

        // Every result, including one that ended in an error state, refreshes the summary of all
        // four fields.
        resultText = "이름 : " + voiceName + "\r\n전화번호 : " + voiceTel + "\r\n회사명 : " + voiceCompany + "\r\n주소명 : " + voiceAddress + "\r\n";
        resultView.setText(resultText);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // ProgressBar clamps the value to the 0–10 range set in onBeginningOfSpeech, so negative
        // levels show as empty.
        progressBar.setProgress((int) rmsdB);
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
     * Stopping ends the voice session, destroys the recognizer and speech engine and finishes the
     * activity, so it is never resumed after onStop.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The timer thread would otherwise keep prompting with the destroyed recognizer.
        if (listening == true) {
            timerThread.requestStop();
            listening = false;
        }

        // After this the recognizer and the speech engine cannot be used again. The activity
        // finishes below, so no later prompt reaches them.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        tts.shutdown();

        // The alertDialog field is dismissed if set. The dialogs built in onCreate and showSetting
        // are held only in local variables.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog.cancel();
        }

        finish();
    }

    /**
     * Forwards to promptAndListen on the given activity, blocking the caller for the same 2
     * seconds.
     */
    public static void promptUser(VoiceCardActivity activity, String input) {
        activity.promptAndListen(input);
    }

    /**
     * Created with no looper argument while the activity is being constructed, so every message,
     * including those from CountingThread, is handled on the main thread.
     */
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND_INFORMATION:

                    // The Integer in obj is unboxed for the comparison, so values are compared,
                    // not references. REQUEST states and ADDR_COMPLETE match no branch, so those
                    // ticks do nothing while an answer is pending.
                    if ((Integer) msg.obj == CARD_NAME_ERROR) {
                        promptUser(VoiceCardActivity.this, "다시 이름을 말하세요");
                        requestState = CARD_NAME_REQUEST;
                    }

                    // promptUser runs before requestState changes, so promptAndListen still sees
                    // the COMPLETE state and picks its request code from it.
                    if ((Integer) msg.obj == CARD_NAME_COMPLETE) {
                        promptUser(VoiceCardActivity.this, "전화번호를 말하세요");
                        requestState = CARD_TEL_REQUEST;
                    } else if ((Integer) msg.obj == CARD_TEL_ERROR) {
                        promptUser(VoiceCardActivity.this, "다시 전화번호를 말하세요");
                        requestState = CARD_TEL_REQUEST;
                    } else if ((Integer) msg.obj == CARD_TEL_COMPLETE) {
                        promptUser(VoiceCardActivity.this, "회사이름을 말하세요");
                        requestState = CARD_COMP_REQUEST;
                    } else if ((Integer) msg.obj == CARD_COMP_ERROR) {
                        promptUser(VoiceCardActivity.this, "다시 회사이름을 말하세요");
                        requestState = CARD_COMP_REQUEST;
                    } else if ((Integer) msg.obj == CARD_COMP_COMPLETE) {
                        promptUser(VoiceCardActivity.this, "주소를 말하세요");
                        requestState = CARD_ADDR_REQUEST;
                    } else if ((Integer) msg.obj == CARD_ADDR_ERROR) {
                        promptUser(VoiceCardActivity.this, "다시 주소를 말하세요");
                        requestState = CARD_ADDR_REQUEST;
                    }
                    break;
                case SEND_STOP:
                    // Before the first start there is no timer thread to stop.
                    if (listening == true) {
                        timerThread.requestStop();
                        listening = false;
                    }
                    break;
            }
        }
    };

    /**
     * Posts one SEND_INFORMATION message every 3 seconds until requestStop is called. Each message
     * carries the requestState read at that moment.
     */
    public class CountingThread extends Thread {

        public int counter = 0;
        public boolean requestStop = false;

        @Override
        public void run() {
            super.run();

            // The flag is checked only at the top of the loop. A stop takes effect after the
            // current sleep, but messages already queued are still handled.
            while (requestStop == false) {
                counter = counter + 1;

                Message sendMessage = messageHandler.obtainMessage();
                sendMessage.what = SEND_INFORMATION;
                sendMessage.arg1 = counter;
                // requestState is autoboxed here, so the handler reads the step from that moment
                // even if the field changes before the message is handled.
                sendMessage.obj = requestState;
                messageHandler.sendMessage(sendMessage);

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Only sets the flag. The thread is not interrupted or joined.
         */
        public void requestStop() {
            requestStop = true;
        }
    }

    /**
     * Asks the user to open the accessibility settings. Either button finishes the activity.
     */
    public void showSetting() {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setTitle(getString(R.string.voice_alert_msg_title2)).setMessage(getString(R.string.voice_alert_msg2)).setCancelable(false).setPositiveButton(getString(R.string.voice_alert_msg_permit2),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        startActivity(myIntent);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.voice_alert_msg_cancel2),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }
}
