/*
 * Shows an editable contact form for one business-card photo and saves it as a contact. The photo
 * path, OCR text and voice-entered name, phone, company and address arrive as intent extras, and
 * every line of the OCR text becomes a candidate for the row pickers. Long text is parsed first,
 * with a confirmation above 499 characters, by a background task or inline. Then the voice values
 * fill the form and one database record is written. Adding a contact merges into or adds beside
 * same-name contacts, rewrites that record and returns to the main list.
 */
package kr.cylevia.bizcardrecognition;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.contact.ContactHelper;
import kr.cylevia.recognitionlib.contact.ContactHelper.ContactInformation;
import kr.cylevia.recognitionlib.contact.ContactHelper.ContactInformation.PhoneNumber;
import kr.cylevia.recognitionlib.google.TextCorrection;
import kr.cylevia.recognitionlib.util.CardTextParser;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.KeyboardHelper;
import kr.cylevia.recognitionlib.util.OnSingleClickListener;

/**
 * Implementing CardParsingTask.ParseListener lets the background parsing task hand its result back
 * through onParsingCompletedEvent, which then runs the same fill-and-save steps as the inline path
 * in onCreate.
 */
public class DocumentVoiceCardActivity extends AppCompatActivity implements CardParsingTask.ParseListener{
    public static final String TAG = DocumentVoiceCardActivity.class.getSimpleName();

    /**
     * Private preferences file and key holding the running count that showAdIfDue uses to decide
     * when the app-open ad is shown.
     */
    private static final String PREF_ADS = "pref_ads";
    private static final String KEY_AD_1 = "key_ad_1";


    /**
     * Read from the "extras.image" extra and decoded in loadImage once bindViews has found the
     * photo view.
     */
    public String imagePath;
    /**
     * The direction and the syllable list are not read by this class itself; they are only passed
     * on to CardParsingTask for long OCR texts.
     */
    public TextCorrection.TextDirection textDirection;
    public ArrayList<TextCorrection.Word> ocrSyllables = new ArrayList<>();

    // 인식 또는 파싱 소요 시간 추정용
    @SuppressWarnings("unused")
    public long jobStarted;
    @SuppressWarnings("unused")
    public long ocrCompleted;
    /**
     * Set to the current time after parsing, on both the inline and the background path, just
     * before the fields are filled.
     */
    public long parseStarted;

    public ImageView photoView;
    public EditText nameEdit;

    public EditText groupEdit;

    /**
     * Six phone rows built in bindViews; only index 1 is filled by fillParsedFields and read by
     * saveDocument and updateDocument, while saveContact reads every visible row.
     */
    public PhoneRow[] phoneRows = new PhoneRow[6];

    /**
     * These rows reuse PhoneRow for non-phone fields and stay null until bindViews runs, so
     * anything reading them must run after it.
     */
    public PhoneRow emailRow = null;
    public PhoneRow companyRow = null;
    public PhoneRow positionRow = null;
    public PhoneRow addressRow = null;
    public PhoneRow websiteRow = null;


    //======================================================================
    // 파싱 단계
    public int stage = 3;

    /**
     * Decoded card photo; it is passed as the contact photo in saveContact and is null if the file
     * could not be decoded.
     */
    public Bitmap cardImage = null;
    /**
     * Holds the OCR lines; this same list instance is given to every row as its item list, so it
     * must be filled before bindViews or the rows hide their item buttons.
     */
    public ArrayList<String> nameCandidates = new ArrayList<>();

    /**
     * Null until saveDocument stores a record; saveDocument then returns early, and updateDocument
     * does nothing while it is still null.
     */
    public Integer savedDocumentId = null;

    //==========================================================================
    // 주소록 그룹 관련 변수들
    //==========================================================================
    /* 연락처 그룹 목록 */
    public List<String> groups;
    /* 그룹 체크 여부 */
    public boolean[] groupChecked;
    /* 그룹 선택 버튼 */
    public ImageButton selectGroupButton;
    /* 그룹 선택시 등장하는 대화상자의 타이틀 */
    @StringRes public int groupDialogTitle;

    /* 이름 선택 버튼 */
    public ImageButton selectNameButton;
    /* 이름 선택시 등장하는 대화상자의 타이틀 */
    @StringRes public int nameDialogTitle;

    /**
     * Voice-entered values from the intent; fillParsedFields writes them into the name, cellphone,
     * company and address fields.
     */
    public String voiceName;
    public String voicePhone;
    public String voiceCompany;
    public String voiceAddress;

    /**
     * Full OCR text; its length picks the parsing path in onCreate and its lines become
     * nameCandidates.
     */
    public String ocrText;

    /**
     * Taken from the application object so that showAd can show the shared app-open ad on this
     * activity.
     */
    public AppOpenAdManager appOpenAdManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 광고 불러오기
        MyApp myApp = ((MyApp) getApplication());
        // The cast requires the manifest to declare MyApp as this app's application class.
        appOpenAdManager = myApp.getAppOpenAdManager();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_contacts_white_24dp);
        }

        // The layout must be set before bindViews, whose findViewById calls return null otherwise.
        setContentView(R.layout.activity_document_card);

        // 앞에 공백 하나를 집어 넣는다.
        this.setTitle(" " + getString(R.string.title_card));

        // 이 액티비티가 시작될 때 키패드가 올라오는 것을 방지한다.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A missing string extra comes back as null; ocrText is dereferenced below, so a caller
        // has to supply "extras.ocr_text".
        Intent intent = getIntent();
        this.imagePath = intent.getStringExtra("extras.image");
        this.textDirection = intent.getParcelableExtra("extras.ocr_direction");
        this.ocrSyllables = intent.getParcelableArrayListExtra("extras.ocr_syllables");
        this.jobStarted = intent.getLongExtra("extras.job_started", 0);
        this.ocrCompleted = intent.getLongExtra("extras.ocr_completed", 0);
        this.ocrText = intent.getStringExtra("extras.ocr_text");
        this.voiceName = intent.getStringExtra("extras.voice_name");
        this.voiceCompany = intent.getStringExtra("extras.voice_comp");
        this.voicePhone = intent.getStringExtra("extras.voice_tel");
        this.voiceAddress = intent.getStringExtra("extras.voice_addr");


        // 연락처에서 그룹 목록을 받아온다.
        groups = ContactHelper.getAllGroups(this);
        // 기본 그룹 이름이 목록에 없으면 추가한다.
        String myGroup = getString(R.string.default_contact_group_name);
        if(groups.contains(myGroup) == false) {
            groups.add(myGroup);
        }

        // 체크 여부를 확인하는 배열
        groupChecked = new boolean[groups.size()];
        // groupChecked is parallel to groups by index; for example, groups ["Family", "My
        // Contacts"] give [false, true], so only the named default groups start checked.
        for(int i = 0; i < groups.size(); i++) {
            String groupName = groups.get(i);
            boolean checked = false;
            if(groupName.equals("My Contacts") || groupName.equals("내 연락처")) {
                checked = true;
            }
            groupChecked[i] = checked;
        }

        // The candidates are added before bindViews, whose rows show an item button only for a
        // non-empty list.
        if (!TextUtils.isEmpty(ocrText)) {
            String tokens[] = ocrText.split("\n");
            nameCandidates.addAll(Arrays.asList(tokens));
        }

        // Builds all the rows; it must follow the candidate split above and come before any fill,
        // which writes into the rows it creates.
        bindViews();

        // 원본 텍스트가 500자 이상인 경우 추가 확인 필요
        if(ocrText.length() >= 500) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.title_card_text_too_long)
                    .setMessage(R.string.msg_card_text_too_long)
                    .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The task reports back through onParsingCompletedEvent because this
                            // activity is passed as its listener.
                            new CardParsingTask(DocumentVoiceCardActivity.this, DocumentVoiceCardActivity.this, ocrText, ocrSyllables, textDirection).execute();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining leaves without a contact, reports RESULT_CANCELED and
                            // opens the main list.
                            DocumentVoiceCardActivity.this.setResult(RESULT_CANCELED);
                            Intent intent = new Intent(DocumentVoiceCardActivity.this, MainListActivity.class);
                            startActivity(intent);

                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back or a tap outside the dialog is treated the same as pressing
                            // cancel.
                            DocumentVoiceCardActivity.this.setResult(RESULT_CANCELED);
                            Intent intent = new Intent(DocumentVoiceCardActivity.this, MainListActivity.class);
                            startActivity(intent);

                            finish();
                        }
                    })
                    .show();
        } else if(ocrText.length() >= 300) {
            // 300이상 500 미만인 경우 별다른 확인 없이 파싱을 진행한다.
            new CardParsingTask(this, this, ocrText, ocrSyllables, textDirection).execute();
        } else {
            // 파서로 정보를 채운다.
            CardTextParser cardParser = new CardTextParser(nameCandidates, null, null);
            // Short text is parsed right here, using the OCR lines as input, and the resulting
            // list goes to fillParsedFields just as a task result would.
            ArrayList<Pair<CardTextParser.TextType, String>> fieldList = cardParser.parse();
            parseStarted = System.currentTimeMillis();

            fillParsedFields(fieldList, voiceName, voicePhone, voiceCompany, voiceAddress);
            // The record is written after filling so that its content reflects the values now
            // shown in the fields.
            saveDocument();
        }

        // The Mobile Ads SDK is initialised before the native ad request below is built and sent.
        MobileAds.initialize(this);
        AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        // 로딩에 성공한 네이티브 광고는 여기에서 처리한다.
                        // 템플릿을 사용한다.
                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();

                        // The loaded native ad is bound to the template view in this layout, with
                        // no main background colour set by the style.
                        TemplateView template = findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(ad);
                    }
                })
                .build();
        // 광고 로딩을 시작한다.
        adLoader.loadAd(new AdRequest.Builder().build());
        // Runs on every creation, so the preference counter advances each time this screen opens
        // whether or not an ad is shown.
        showAdIfDue(true);
    }

    @Override
    public void onBackPressed() {
        // Unlike the cancel button, back only finishes and does not start the main list.
        this.setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Hides the keyboard first, then dispatches on the view id; any other id only hides the
     * keyboard.
     */
    public void onClick(View view) {
        KeyboardHelper.hideKeyboard(this);
        switch (view.getId()) {
            case R.id.btn_add_contact:
                addContactClicked();
                break;
            case R.id.btn_cancel:
                // Cancel reports RESULT_CANCELED, opens the main list and finishes; as the last
                // case it needs no break.
                this.setResult(RESULT_CANCELED);

                startActivity(new Intent (this, MainListActivity.class));

                finish();
        }
    }

    @Override
    public void onParsingCompletedEvent(ArrayList<Pair<CardTextParser.TextType, String>> textTypeList) {
        // A null result is ignored, so the fields stay empty and no record is saved for this
        // screen.
        if (textTypeList != null) {
            parseStarted = System.currentTimeMillis();

            fillParsedFields(textTypeList, voiceName, voicePhone, voiceCompany, voiceAddress);
            saveDocument();
        }
    }

    @Override
    public void onPause() {
        KeyboardHelper.hideKeyboard(this);
        super.onPause();
    }

    /**
     * Collects the names of every checked group and sets needNewGroup when any of them has no id
     * in the contacts provider; with nothing checked the list is empty and saving goes ahead at
     * once.
     */
    public void addContactClicked() {
        // 입력된 그룹이름이 무엇인지 알아낸다.
        List<String> groupList = new ArrayList<>();
        boolean needNewGroup = false;
        for(int i = 0; i< groups.size(); i++) {
            if(groupChecked[i] == false) {
                continue;
            }

            String groupName = groups.get(i);
            // A null id means the group exists only in this screen's list, for example the default
            // group name added in onCreate.
            Long group = ContactHelper.getGroupId(this, groupName);

            // 이름이 해당하는 그룹이 없다면
            if(group == null) {
                needNewGroup = true;
            }

            groupList.add(groupName);
        }

        // Without missing groups the contact is saved at once; otherwise the user confirms first
        // and cancelling does nothing.
        if (!needNewGroup) {
            saveContact(groupList);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.question_if_group_not_exists)
                    .setPositiveButton((R.string.label_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same group list is saved after confirmation, including the names
                            // that have no group id yet.
                            addContactWithGroups(DocumentVoiceCardActivity.this, groupList);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .setCancelable(false)
                    .show();
        }
    }

    public void saveContact(List<String> groupList) {
        // Validates the form, gathers the phone numbers by their labels, and then either adds a
        // new contact or merges into a same-name contact. Every successful branch sets RESULT_OK
        // with recommendation extras, opens the main list and finishes.
        String name = nameEdit.getText().toString();

        // An empty name stops the save with a toast; nothing is written.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.msg_empty_name_to_add_contact, Toast.LENGTH_LONG).show();
            return;
        }
        List<String> cellphones = new ArrayList<String>();
        List<String> telephones = new ArrayList<String>();
        List<String> faxes = new ArrayList<String>();

        // Hidden rows and empty numbers are skipped, so a value typed into a row that is later
        // hidden is not saved.
        for (int i = 0; i < phoneRows.length; i++) {
            if (phoneRows[i].isVisible() == false) {
                continue;
            }
            String number = phoneRows[i].editView.getText().toString();
            if (number.isEmpty()) {
                continue;
            }
            String label = phoneRows[i].labelView.getText().toString();
            // The kind comes from the label text, which kindPicker replaces; a label matching none
            // of the three kind strings drops that number.
            if (label.equals(getString(R.string.label_card_cellphone))) {
                cellphones.add(number);
            } else if (label.equals(getString(R.string.label_card_telephone))) {
                telephones.add(number);
            } else if (label.equals(getString(R.string.label_card_fax))) {
                faxes.add(number);
            }
        }

        // At least one number of any kind is required; otherwise a toast is shown and nothing is
        // saved.
        if (cellphones.isEmpty() && telephones.isEmpty() && faxes.isEmpty()) {
            Toast.makeText(this, R.string.msg_empty_phone_to_add_contact, Toast.LENGTH_LONG).show();
            return;
        }

        String email = emailRow.editView.getText().toString();
        String company = companyRow.editView.getText().toString();
        String position = positionRow.editView.getText().toString();
        String address = addressRow.editView.getText().toString();
        String website = websiteRow.editView.getText().toString();

        // The id is 0 because the contact does not exist yet; the card photo and the chosen groups
        // travel with the entered fields.
        final ContactInformation contactInfo = new ContactInformation(
                0L,
                name,
                cardImage,
                groupList,
                email, company, position, address, website,
                cellphones, telephones, faxes);

        // 수집된 연락처 정보를 보여준다.
        final Map<Long, List<ContactInformation>> existingContacts = ContactHelper.getContactsByName(this, name);
        // Contacts already holding this exact name decide between asking and adding directly; the
        // map key is the contact id and the value lists its raw contacts.
        if (!existingContacts.isEmpty()) {

            // This only writes a summary of the matches to the debug log; the user sees the dialog
            // below.
            showDuplicateContacts(existingContacts);


            // The count of same-name contacts is formatted into the question, so the string
            // resource must contain one integer placeholder.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(String.format(Locale.getDefault(), getString(R.string.question_how_to_add_contact), existingContacts.size()))
                    .setPositiveButton(R.string.label_merge_exist_contact, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With a single match the merge target is obvious and the merge
                            // happens right away; with more, the user picks one in
                            // showMergeDialog.
                            if (existingContacts.size() == 1) {
                                List<ContactInformation> targetContact = existingContacts.entrySet().iterator().next().getValue();
                                if (!ContactHelper.updateContact(DocumentVoiceCardActivity.this, targetContact, contactInfo)) {
                                    Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_contact_add_failed, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_contact_add_success, Toast.LENGTH_LONG).show();
                                }
                                refreshDocument(DocumentVoiceCardActivity.this);

                                // Recommendation extras are added only when the new data has a
                                // mobile number; otherwise the result carries no recommendation.
                                String recommendedNumber = contactInfo.getFirstMobilePhoneNumber();
                                Intent intent = getIntent();
                                if (!TextUtils.isEmpty(recommendedNumber)) {

                                    intent.putExtra("extras.card.recommend.name", name);
                                    intent.putExtra("extras.card.recommend.number", recommendedNumber);
                                    // Contact id and is_new_number are taken from the first raw
                                    // contact in the list; is_new_number is true when that raw
                                    // contact lacks the number.
                                    intent.putExtra("extras.card.contact_id", targetContact.get(0).id);
                                    intent.putExtra("extras.card.is_new_contact", false);
                                    intent.putExtra("extras.card.is_new_number",
                                            !targetContact.get(0).isPhoneNumberDataExists(recommendedNumber));
                                }

                                // The activity's own launch intent, with the extras added to it,
                                // is returned as the result.
                                setResult(RESULT_OK, intent);
                                Intent intent2 = new Intent(DocumentVoiceCardActivity.this, MainListActivity.class);
                                startActivity(intent2);

                                finish();

                            } else {
                                showMergeDialogFor(DocumentVoiceCardActivity.this, existingContacts, contactInfo);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.label_add_new_contact, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Adds a separate contact next to the same-name ones; this path passes
                            // false where the no-duplicate path passes true.
                            Long rawId = ContactHelper.addContact(DocumentVoiceCardActivity.this, contactInfo, false);
                            if (rawId == null) {
                                Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_contact_add_failed, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_contact_add_success, Toast.LENGTH_LONG).show();
                            }
                            // Rewrites the stored record with the current field values, doing
                            // nothing if the record was never saved.
                            refreshDocument(DocumentVoiceCardActivity.this);

                            String recommendedNumber = contactInfo.getFirstMobilePhoneNumber();
                            Intent intent = getIntent();

                            // 번호가 있는 경우에는 번호를 전달, 없는 경우에는 전달하지 않는다.
                            if (!TextUtils.isEmpty(recommendedNumber)) {
                                intent.putExtra("extras.card.recommend.name", name);
                                intent.putExtra("extras.card.recommend.number", recommendedNumber);

                                // is_new_contact and contact_id are set only when the add returned
                                // a raw id and that raw id maps to a contact id; otherwise just
                                // the name and number are sent.
                                if (rawId != null) {
                                    Long contactId = ContactHelper.getContactIdByRawContactId(DocumentVoiceCardActivity.this, rawId);
                                    if (contactId != null) {
                                        intent.putExtra("extras.card.is_new_contact", true);
                                        intent.putExtra("extras.card.contact_id", contactId);
                                    }
                                }
                            }
                            setResult(RESULT_OK, intent);

                            Intent intent2 = new Intent(DocumentVoiceCardActivity.this, MainListActivity.class);
                            startActivity(intent2);

                            finish();

                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {

            // No same-name contact exists, so the contact is added directly without any dialog.
            final Long rawId = ContactHelper.addContact(DocumentVoiceCardActivity.this, contactInfo, true);
            if (rawId == null) {
                Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_contact_add_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_contact_add_success, Toast.LENGTH_LONG).show();
            }
            // Called directly here, whereas the dialog branches reach updateDocument through
            // refreshDocument.
            updateDocument();

            String recommendedNumber = contactInfo.getFirstMobilePhoneNumber();
            Intent intent = getIntent();

            // 번호가 있는 경우에는 번호를 전달, 없는 경우에는 전달하지 않는다.
            if (!TextUtils.isEmpty(recommendedNumber)) {
                intent.putExtra("extras.card.recommend.name", name);
                intent.putExtra("extras.card.recommend.number", recommendedNumber);
                if (rawId != null) {
                    Long contactId = ContactHelper.getContactIdByRawContactId(DocumentVoiceCardActivity.this, rawId);
                    if (contactId != null) {
                        intent.putExtra("extras.card.is_new_contact", true);
                        intent.putExtra("extras.card.contact_id", contactId);
                    }
                }
            }

            // As on the other paths, the result is set before the main list is started and this
            // activity finishes.
            setResult(RESULT_OK, intent);
            startActivity(new Intent(this, MainListActivity.class));
            finish();
        }
    }

    /**
     * Static forwarder so that dialog callbacks can reach saveContact through an explicit activity
     * reference.
     */
    public static void addContactWithGroups(DocumentVoiceCardActivity activity, List<String> groupList) {
        activity.saveContact(groupList);
    }

    /**
     * Static forwarder to updateDocument, used by the dialog callbacks after a contact is added or
     * merged.
     */
    public static void refreshDocument(DocumentVoiceCardActivity activity) {
        activity.updateDocument();
    }

    /**
     * Static forwarder to showMergeDialog for the several-matches case in saveContact.
     */
    public static void showMergeDialogFor(DocumentVoiceCardActivity activity, final Map<Long, List<ContactInformation>> contactsById, final ContactInformation contactInfo) {
        activity.showMergeDialog(contactsById, contactInfo);
    }

    /**
     * Lists the same-name contacts in a dialog where one can be checked; confirming merges the new
     * data into the checked contact and returns RESULT_OK with recommendation extras.
     */
    public void showMergeDialog(final Map<Long, List<ContactInformation>> contactsById, final ContactInformation contactInfo) {
        final ContactListAdapter adapter = new ContactListAdapter(this, contactsById);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setAdapter(adapter, null)
                .setTitle(R.string.title_select_contact_to_merge)
                .setPositiveButton(R.string.label_select_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When nothing is checked, a toast asks for a selection and the method
                        // returns before any merge.
                        Long checkedContactId = adapter.getCheckedContactId();
                        if (checkedContactId == null) {
                            Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_select_contact, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        DebugUtil.i(TAG, MessageFormat.format("병합할 연락처 contact id[{0}]", checkedContactId));

                        // The checked id is one of the map's keys, so this lookup yields that
                        // contact's raw contact list.
                        List<ContactInformation> targetContact = contactsById.get(checkedContactId);
                        if (!ContactHelper.updateContact(DocumentVoiceCardActivity.this, targetContact, contactInfo)) {
                            Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_contact_add_failed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DocumentVoiceCardActivity.this, R.string.msg_contact_add_success, Toast.LENGTH_LONG).show();
                        }
                        refreshDocument(DocumentVoiceCardActivity.this);

                        String recommendedNumber = contactInfo.getFirstMobilePhoneNumber();
                        Intent intent = getIntent();
                        if (!TextUtils.isEmpty(recommendedNumber)) {
                            intent.putExtra("extras.card.recommend.name", contactInfo.displayName);
                            intent.putExtra("extras.card.recommend.number", recommendedNumber);
                            intent.putExtra("extras.card.contact_id", checkedContactId);
                            intent.putExtra("extras.card.is_new_contact", false);

                            // 병합 대상의 어느 raw 연락처에도 없는 번호인지 확인한다.
                            boolean isNewNumber = true;
                            // Unlike the single-match path, every raw contact of the target is
                            // checked; the number counts as new only when none of them holds it.
                            for (ContactInformation info : targetContact) {
                                if (info.isPhoneNumberDataExists(recommendedNumber)) {
                                    isNewNumber = false;
                                    break;
                                }
                            }
                            intent.putExtra("extras.card.is_new_number", isNewNumber);
                        }
                        setResult(RESULT_OK, intent);

                        Intent intent2 = new Intent(DocumentVoiceCardActivity.this, MainListActivity.class);
                        startActivity(intent2);

                        finish();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        // The list view is taken from the created dialog so that the check handling and styling
        // below apply to the list the dialog shows.
        final ListView listView = dialog.getListView();
        adapter.setOnCheckChangedListener(new ContactListAdapter.OnCheckChangedListener() {
            @Override
            public void onCheckChanged() {
                listView.invalidateViews();
            }
        });

        // The list is re-bound to the same adapter and given one-pixel light grey dividers; it is
        // made non-focusable.
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(1);
        listView.setFocusable(false);
        // Tapping a row records it as checked in the adapter and redraws the visible rows so only
        // that row shows as checked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setCheckedPosition(position);
                listView.invalidateViews();
            }
        });

        dialog.show();
    }

    //============================================================================
    // 내부 클래스
    //============================================================================
    public class PhoneRow {
        /**
         * PhoneRow wraps one included row layout with a label, an edit field and optional kind,
         * item and clear buttons; it is used for phone, email, company, position, address and
         * website.
         */
        public LinearLayout layout;
        public ImageButton kindButton;
        public TextView labelView;
        public EditText editView;
        public ImageButton itemButton;
        public ImageButton clearButton;

        /**
         * String resources used as the titles of the kind and item picker dialogs.
         */
        public @StringRes int kindTitle;
        public @StringRes int itemTitle;

        /**
         * kinds is null for rows without a kind button; items is the shared OCR line list, which
         * the item pickers read.
         */
        public ArrayList<String> kinds;
        public ArrayList<String> items;


        /**
         * Each row layout must contain all five child views looked up below, and itemList must not
         * be null because its emptiness is checked.
         */
        public PhoneRow (LinearLayout layout,
                  @StringRes int labelString, @StringRes int hintString,
                  ArrayList<String> kindList, @StringRes int kindTitleString,
                  ArrayList<String> itemList, @StringRes int itemTitleString,
                  boolean clearable) {

            this.layout = layout;
            this.kindButton = layout.findViewById(R.id.btn_select_kind);
            this.labelView = layout.findViewById(R.id.label_item);
            this.editView = layout.findViewById(R.id.edit_item);
            this.itemButton = layout.findViewById(R.id.btn_select_item);
            this.clearButton = layout.findViewById(R.id.btn_clear);

            this.labelView.setText(labelString);
            this.editView.setHint(hintString);

            this.kindTitle = kindTitleString;
            this.itemTitle = itemTitleString;
            this.items = itemList;

            // A row without kinds keeps its kind button's space but hides it and makes it not
            // clickable.
            this.kindButton.setVisibility((kindList != null) ? View.VISIBLE : View.INVISIBLE);
            this.kindButton.setClickable(kindList != null);
            if (kindList != null) {
                this.kinds = kindList;
                // The listener fields are set by instance initializers, which run before this
                // constructor body, so they are not null here.
                this.kindButton.setOnClickListener(kindPicker);
            }

            // The clear button follows the same rule as the kind button: invisible and not
            // clickable when clearable is false.
            this.clearButton.setVisibility(clearable ? View.VISIBLE : View.INVISIBLE);
            this.clearButton.setClickable(clearable);
            if (clearable) {
                this.clearButton.setOnClickListener(clearClick);
            }

            // With no OCR lines the item button is removed from the layout with GONE instead of
            // being hidden.
            if (!this.items.isEmpty()) {
                this.itemButton.setOnClickListener(itemPicker);
            } else {
                this.itemButton.setVisibility(View.GONE);
            }
        }

        /**
         * A row counts as visible only when its whole layout is VISIBLE; saveContact skips every
         * other row.
         */
        public boolean isVisible() {
            return layout.getVisibility() == View.VISIBLE;
        }

        /**
         * This and the following setters return the row so they can be chained after the
         * constructor.
         */
        public PhoneRow setEllipsize(TextUtils.TruncateAt where) {
            editView.setEllipsize(where);
            return this;
        }

        public PhoneRow usePhoneInput() {
            editView.setInputType(InputType.TYPE_CLASS_PHONE);
            return this;
        }

        public void setLabel(@StringRes int stringId) {
            labelView.setText(stringId);
        }

        /**
         * Values below 1 are ignored and leave the edit view's current setting unchanged; setLines
         * below follows the same rule.
         */
        public PhoneRow setMaxLines(int maxLines) {
            if (maxLines >= 1) {
                editView.setMaxLines(maxLines);
            }
            return this;
        }

        /**
         * Replaces the single-choice item picker with the multi-choice one, whatever the item
         * button's visibility is.
         */
        public PhoneRow useMultiPicker() {
            itemButton.setOnClickListener(multiPicker);
            return this;
        }

        public PhoneRow setLines(int lines) {
            if (lines >= 1) {
                editView.setLines(lines);
            }
            return this;
        }

        /**
         * Hiding uses GONE, so a hidden row takes no space in the layout.
         */
        public void setVisible(boolean visible) {
            layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        //=====================================================================
        // 버튼 리스너 객체들 모음
        //=====================================================================
        public OnSingleClickListener clearClick = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                editView.setText("");
            }
        };

        public OnSingleClickListener kindPicker = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Opens a single-choice list of the kinds with nothing preselected; choosing one
                // closes the dialog.
                new AlertDialog.Builder(DocumentVoiceCardActivity.this)
                        .setTitle(kindTitle)
                        .setSingleChoiceItems(kinds.toArray(new String[kinds.size()]), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The label text is all that records the kind; saveContact reads
                                // it to file the number as cellphone, telephone or fax.
                                labelView.setText(kinds.get(which));
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        };

        public OnSingleClickListener itemPicker = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Same single-choice dialog over the OCR lines; the chosen line replaces the
                // field's text.
                new AlertDialog.Builder(DocumentVoiceCardActivity.this)
                        .setTitle(itemTitle)
                        .setSingleChoiceItems(items.toArray(new String[items.size()]), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editView.setText(items.get(which));
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        };

        public OnSingleClickListener multiPicker = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // A fresh all-false array is made on every open, so earlier choices are not
                // checked again.
                final boolean[] checked = new boolean[items.size()];
                Arrays.fill(checked, false);
                new AlertDialog.Builder(DocumentVoiceCardActivity.this)
                        .setTitle(itemTitle)
                        .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i] == false) {
                                        continue;
                                    }
                                    if (sb.length() > 0) {
                                        sb.append(" ");
                                    }
                                    sb.append(items.get(i));
                                }
                                editView.setText(sb.toString());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.label_cancel, null)
                        .setMultiChoiceItems(items.toArray(new String[items.size()]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // Records each toggle so the confirm handler can read the final
                                // selection.
                                checked[which] = isChecked;
                            }
                        })
                        .show();
            }
        };
    }


    //===========================================================================
    // 클릭 리스너 객체들
    //===========================================================================
    public OnSingleClickListener groupPicker = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // The selection is copied before the dialog opens so that cancel or dismissal can
            // restore it, because the dialog writes into groupChecked itself.
            final boolean[] previousChecked = Arrays.copyOf(groupChecked, groupChecked.length);

            // Multi-choice dialog over all groups with the current checks; only confirming updates
            // the read-only group field.
            new AlertDialog.Builder(DocumentVoiceCardActivity.this)
                    .setTitle(groupDialogTitle)
                    .setMultiChoiceItems(groups.toArray(new String[groups.size()]), groupChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Keeps groupChecked in step with each toggle; addContactClicked reads
                            // it even if the group field was never confirmed.
                            groupChecked[which] = isChecked;
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A fresh copy is assigned, so the state saved before opening replaces
                            // every toggle made in the dialog.
                            groupChecked = Arrays.copyOf(previousChecked, previousChecked.length);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked group names are joined with ", "; checking "Family" and
                            // "Work" shows "Family, Work".
                            StringBuilder selectedGroups = new StringBuilder();
                            for (int i = 0; i < groups.size(); i++) {
                                if (groupChecked[i]) {
                                    if (selectedGroups.length() > 0) {
                                        selectedGroups.append(", ");
                                    }
                                    selectedGroups.append(groups.get(i));
                                }
                            }
                            // The field only displays the choice; saving reads groupChecked, not
                            // this text.
                            groupEdit.setText(selectedGroups.toString());
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back or a tap outside restores the previous checks, matching the
                            // cancel button.
                            groupChecked = Arrays.copyOf(previousChecked, previousChecked.length);
                        }
                    })
                    .show();
        }
    };

    public OnSingleClickListener namePicker = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Single-choice dialog over the OCR lines; the chosen line becomes the name.
            new AlertDialog.Builder(DocumentVoiceCardActivity.this)
                    .setTitle(nameDialogTitle)
                    .setSingleChoiceItems(nameCandidates.toArray(new String[nameCandidates.size()]), -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nameEdit.setText(nameCandidates.get(which));
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };

    //==========================================================================
    // onCreate 안에서 불리는 세부 관련 메소드
    //==========================================================================
    public void fillParsedFields(ArrayList<Pair<CardTextParser.TextType, String>> textTypeList, String name, String phone, String company, String address) {
        // Puts the voice values into the name, company and address fields and into row 1,
        // relabelled as cellphone, shows only row 1 of the first three phone rows and sets stage
        // to 1.
        this.phoneRows[1].setLabel(R.string.label_card_cellphone);

        this.phoneRows[1].editView.setText(phone);
        this.nameEdit.setText(name);
        this.companyRow.editView.setText(company);
        this.addressRow.editView.setText(address);

        // The count is logged as 0 because no code here changes it before the log call.
        int numberCount = 0;

        DebugUtil.d(TAG, MessageFormat.format("추출된 전화 번호 개수[{0}]", numberCount));

        // 1번 행만 표시
        this.phoneRows[0].setVisible(false);
        // Only rows 0 to 2 are set here; rows 3 to 5 keep whatever visibility the layout gives
        // them.
        this.phoneRows[1].setVisible(true);
        this.phoneRows[2].setVisible(false);
        this.stage = 1;
    }

    /**
     * Finds the header views, wires the name and group pickers, builds every PhoneRow over the
     * shared candidate list and then loads the card photo.
     */
    public void bindViews() {
        this.photoView = findViewById(R.id.photo);
        this.nameEdit = findViewById(R.id.edit_name);
        this.groupEdit = findViewById(R.id.edit_group);

        // The group field gets no focus on touch, so groups can be changed only through the group
        // picker.
        this.selectNameButton = findViewById(R.id.btn_select_name);
        this.selectGroupButton = findViewById(R.id.btn_select_group);

        // 그룹 이름은 편집할 수 없도록 한다.
        this.groupEdit.setFocusableInTouchMode(false);

        // 이름과 연락처를 지정할 때 쓰이는 변수들
        this.nameDialogTitle = R.string.title_select_name_item;

        this.selectNameButton.setOnClickListener(namePicker);

        this.groupDialogTitle = R.string.title_select_group_item;
        this.selectGroupButton.setOnClickListener(groupPicker);

        // The three label strings offered by each kind picker; saveContact compares labels against
        // these same strings.
        ArrayList<String> phoneKinds = new ArrayList<String>(Arrays.asList(
                getString(R.string.label_card_cellphone),
                getString(R.string.label_card_telephone),
                getString(R.string.label_card_fax)
        ));

        // Rows 0 to 2 start labelled cellphone, telephone and fax; all use the phone keyboard and
        // the shared candidate list.
        this.phoneRows[0] = new PhoneRow(
                findViewById(R.id.layout_phone0),
                R.string.label_card_cellphone, R.string.hint_card_phonenumber,
                phoneKinds, R.string.title_select_phone_kind,
                nameCandidates, R.string.title_select_phone_item,
                true)
                .usePhoneInput();

        this.phoneRows[1] = new PhoneRow(
                findViewById(R.id.layout_phone1),
                R.string.label_card_telephone, R.string.hint_card_phonenumber,
                phoneKinds, R.string.title_select_phone_kind,
                nameCandidates, R.string.title_select_phone_item,
                true)
                .usePhoneInput();

        this.phoneRows[2] = new PhoneRow(
                findViewById(R.id.layout_phone2),
                R.string.label_card_fax, R.string.hint_card_phonenumber,
                phoneKinds, R.string.title_select_phone_kind,
                nameCandidates, R.string.title_select_phone_item,
                true)
                .usePhoneInput();

        for (int i = 3; i < this.phoneRows.length; i++) {
            // The layout id is computed by offset, so rows 3 to 5 are found only if the ids for
            // layout_phone3 to layout_phone5 are consecutive integers.
            int layoutId = R.id.layout_phone3 + (i - 3);
            this.phoneRows[i] = new PhoneRow(
                    findViewById(layoutId),
                    R.string.label_card_cellphone, R.string.hint_card_phonenumber,
                    phoneKinds, R.string.title_select_phone_kind,
                    nameCandidates, R.string.title_select_phone_item,
                    true)
                    .usePhoneInput();
        }

        // The non-phone rows pass no kinds, so their kind button is hidden while item picking and
        // clearing stay available.
        this.emailRow = new PhoneRow(
                findViewById(R.id.layout_email),
                R.string.label_card_email, R.string.hint_card_email,
                null, 0,
                nameCandidates, R.string.title_select_email_item,
                true);
        this.companyRow = new PhoneRow(
                findViewById(R.id.layout_company),
                R.string.label_card_company, R.string.hint_card_company,
                null, 0,
                nameCandidates, R.string.title_select_company_item,
                true);
        this.positionRow = new PhoneRow(
                findViewById(R.id.layout_position),
                R.string.label_card_position, R.string.hint_card_position,
                null, 0,
                nameCandidates, R.string.title_select_position_item,
                true);
        // The address row shows 3 lines and grows to at most 6, ends long text with an ellipsis,
        // and lets several OCR lines be joined into one address.
        this.addressRow = new PhoneRow(
                findViewById(R.id.layout_address),
                R.string.label_card_address, R.string.hint_card_address,
                null, 0,
                nameCandidates, R.string.title_select_address,
                true)
                .setLines(3)
                .setMaxLines(6)
                .useMultiPicker()
                .setEllipsize(TextUtils.TruncateAt.END);
        this.websiteRow = new PhoneRow(
                findViewById(R.id.layout_website),
                R.string.label_card_website, R.string.hint_card_website,
                null, 0,
                nameCandidates, R.string.title_select_website,
                true);

        // Runs last because it needs photoView, found at the start of this method.
        loadImage(this.imagePath);
    }

    public void loadImage(String imagePath) {
        // decodeFile yields null when the path cannot be decoded; the view is then cleared and no
        // photo goes with the contact.
        this.cardImage = BitmapFactory.decodeFile(imagePath);
        this.photoView.setImageBitmap(this.cardImage);
    }

    public void saveDocument() {
        // Returns early once a record exists, so repeated fill events do not create a second
        // record.
        if (this.savedDocumentId != null) {
            return;
        }

        // Non-empty name, row 1 number, company and address are joined with newlines; name "Kim",
        // empty number and company "Co" give "Kim\nCo".
        StringBuilder content = new StringBuilder();
        String name = nameEdit.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            content.append(name);
        }
        String cellphone = phoneRows[1].editView.getText().toString();
        if (!TextUtils.isEmpty(cellphone)) {
            if (content.length() > 0) {
                content.append("\n");
            }
            content.append(cellphone);
        }

        String company = companyRow.editView.getText().toString();
        if (!TextUtils.isEmpty(company)) {
            if (content.length() > 0) {
                content.append("\n");
            }
            content.append(company);
        }

        String address = addressRow.editView.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            if (content.length() > 0) {
                content.append("\n");
            }
            content.append(address);
        }

        // The record id is read from the last segment of the returned Uri, which must be numeric;
        // a null Uri leaves savedDocumentId null.
        Uri saved = DatabaseHelper.saveVoice(this, null, content.toString(), 0);
        if (saved != null) {
            this.savedDocumentId = Integer.parseInt(saved.getLastPathSegment());
        }
    }

    /**
     * Builds a multi-line summary of each same-name contact and its raw contacts, with groups,
     * fields, thumbnail flag and numbers, and writes it only to the debug log.
     */
    public void showDuplicateContacts(Map<Long, List<ContactInformation>> contacts) {
        StringBuilder sb = new StringBuilder("동일 이름의 연락처 발견!\n");
        for (Map.Entry<Long, List<ContactInformation>> contact : contacts.entrySet()) {
            Long contactId = contact.getKey();
            List<ContactInformation> contactInfos = contact.getValue();

            // Each contact id is followed by its raw contacts, indented with tabs.
            sb.append(MessageFormat.format("contact id : {0}\n", contactId));
            for (ContactInformation fields : contactInfos) {
                sb.append(MessageFormat.format("\traw id = {0}\n", fields.rawId));
                for (Pair<?, ?> group : fields.groups) {
                    sb.append(MessageFormat.format("\t그룹 : {0}/{1}\n", group.first, group.second));
                }

                if (fields.isGroupDataExists() && fields.isEmailDataExists()) {
                    sb.append(MessageFormat.format("\t이메일 : {0}\n", fields.email));
                }
                if (fields.isCompanyDataExists()) {
                    sb.append(MessageFormat.format("\t회사 : {0}\n", fields.company));
                }
                if (fields.isAddressDataExists()) {
                    sb.append(MessageFormat.format("\t주소 : {0}\n", fields.address));
                }
                if (fields.isWebsiteDataExists()) {
                    sb.append(MessageFormat.format("\t웹사이트 : {0}\n", fields.website));
                }
                sb.append(MessageFormat.format("\t썸네일 존재 여부 : {0}\n",
                        fields.isThumbnailDataExists()));

                // The number count is written even when it is zero; the numbers themselves are
                // listed only when it is positive.
                int numberCount = fields.getPhoneNumberCount();
                sb.append(MessageFormat.format("\t전화번호 ({0})\n", numberCount));
                if (numberCount > 0) {
                    for (PhoneNumber n : fields.numbers)  {
                        // Each number is prefixed by a label for its type; any type other than
                        // mobile, telephone and fax gets the fallback label.
                        switch (n.type) {
                            case mobile:
                                sb.append("\t\t휴대전화 : ");
                                break;
                            case telephone:
                                sb.append("\t\t일반전화 : ");
                                break;
                            case fax:
                                sb.append("\t\t팩스 : ");
                                break;
                            default:
                                sb.append("\t\t기타 : ");
                                break;
                        }
                        sb.append(n.number);
                        sb.append("\n");
                    }
                }
            }
        }

        String text = sb.toString();
        // The summary goes to the debug log only; nothing is shown on screen.
        DebugUtil.d(TAG, text);
    }
    /**
     * Reads the stored counter and shows the ad when count % 4 == 3, so of counts 0, 1, 2, 3 only
     * 3 shows it, then 7, 11 and so on; returns whether it was shown.
     */
    public boolean showAdIfDue(boolean force) {
        boolean done = false;

        //광고를 보여줄 시점이 되었는지 확인
        SharedPreferences pref;
        pref = getSharedPreferences(PREF_ADS, MODE_PRIVATE);

        int count = pref.getInt(KEY_AD_1, 0);
        // The counter is incremented in both branches, so each call advances it by exactly one.
        if (count % 4 == 3) {
            showAd();
            done = true;

            SharedPreferences.Editor pe = pref.edit();
            pe.putInt(KEY_AD_1, count + 1);
            // commit writes synchronously on this thread, so the new count is stored before the
            // method returns.
            pe.commit();
        } else {
            SharedPreferences.Editor pe = pref.edit();
            pe.putInt(KEY_AD_1, count + 1);
            pe.commit();
        }
        return done;
    }

    public void showAd() {
        // Shows the shared app-open ad only if the manager has one available.
        appOpenAdManager.showAdIfAvailable(this);
    }


    /**
     * Rebuilds the record content exactly as saveDocument does and writes it over the saved
     * record, so the record matches the fields after a contact is added or merged.
     */
    public void updateDocument() {
        // Nothing is updated when saveDocument never got an id back.
        if (this.savedDocumentId == null) {
            return;
        }

        StringBuilder content = new StringBuilder();
        String name = nameEdit.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            content.append(name);
        }
        String cellphone = phoneRows[1].editView.getText().toString();
        if (!TextUtils.isEmpty(cellphone)) {
            if (content.length() > 0) {
                content.append("\n");
            }
            content.append(cellphone);
        }

        String company = companyRow.editView.getText().toString();
        if (!TextUtils.isEmpty(company)) {
            if (content.length() > 0) {
                content.append("\n");
            }
            content.append(company);
        }

        String address = addressRow.editView.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            if (content.length() > 0) {
                content.append("\n");
            }
            content.append(address);
        }


        // Only the text is rewritten; the record keeps the id returned by saveDocument.
        DatabaseHelper.updateDocumentText(this, this.savedDocumentId, content.toString());
    }
}
