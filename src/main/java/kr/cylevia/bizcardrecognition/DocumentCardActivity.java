/*
 * Shows the fields parsed from a scanned business card's OCR text for editing, stores them as a
 * document and card record, and adds or merges them into the device contacts. onCreate reads the
 * image path, OCR text and word data from the launching intent, then, depending on text length,
 * parses at once, hands the work to CardParsingTask and waits for onParsingCompletedEvent, or
 * first asks the user before doing so; each parse that returns a result goes to fillFields and
 * then saveDocument. Each editable line is a FieldRow whose pick dialogs draw on the shared
 * ocrLines list, and phone rows carry their kind in their label text. Pressing add goes through
 * confirmAndAddContact and addContact, which may open a merge choice, call updateBizcard to
 * rewrite the stored record from the edited views, and finish with RESULT_OK plus extras
 * describing the recommended number. savedBizcardId links saveDocument and updateBizcard, and
 * deductCoin lowers a stored counter once per onCreate.
 */
package kr.cylevia.bizcardrecognition;

import android.content.Context;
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
import kr.cylevia.recognitionlib.google.TextCorrection;
import kr.cylevia.recognitionlib.util.CardTextParser;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.KeyboardHelper;
import kr.cylevia.recognitionlib.util.OnSingleClickListener;

/**
 * Implements CardParsingTask.ParseListener so both background parsing routes deliver their results
 * to onParsingCompletedEvent on this instance; the public fields below are filled by onCreate and
 * initViews and read by the save and contact methods.
 */
public class DocumentCardActivity extends AppCompatActivity implements CardParsingTask.ParseListener {

    /**
     * Tag passed to DebugUtil for every log line of this class.
     */
    public static final String TAG = "DocumentCardActivity";

    /**
     * Binds one row layout (label, edit box, kind button, pick button, clear button) and wires its
     * dialogs; as an inner class its listeners open dialogs on the enclosing activity. For phone
     * rows the label text is data, not just a caption: addContact reads it to decide whether a
     * number is a cellphone, telephone or fax.
     */
    public class FieldRow {
        public LinearLayout row;
        public TextView labelView;
        public EditText editView;
        public ImageButton kindButton;
        public ImageButton itemButton;
        public ImageButton clearButton;
        /**
         * Candidate texts for the pick dialogs; initViews passes the activity's ocrLines itself,
         * so every row reads the same list object.
         */
        public ArrayList<String> items;
        /**
         * Stays null when the row was built without kinds; only kindPickListener reads it, and
         * that listener is attached only when kinds is non-null.
         */
        public ArrayList<String> kinds;
        @StringRes
        public int itemTitleRes;
        @StringRes
        public int kindTitleRes;

        /**
         * Every view is looked up inside row, so each row layout must contain all five ids. kinds
         * decides the kind button, showClear the clear button, and whether items is empty at this
         * moment decides the pick button.
         */
        public FieldRow(LinearLayout row, @StringRes int labelRes, @StringRes int hintRes, ArrayList<String> kinds, @StringRes int kindTitleRes, ArrayList<String> items, @StringRes int itemTitleRes, boolean showClear) {
            this.row = row;

            this.kindButton = row.findViewById(R.id.btn_select_kind);
            this.labelView = row.findViewById(R.id.label_item);

            this.editView = row.findViewById(R.id.edit_item);
            this.itemButton = row.findViewById(R.id.btn_select_item);
            this.clearButton = row.findViewById(R.id.btn_clear);

            labelView.setText(labelRes);

            editView.setHint(hintRes);

            this.kindTitleRes = kindTitleRes;
            this.itemTitleRes = itemTitleRes;

            this.items = items;

            // INVISIBLE hides the button but keeps its space in the layout, unlike the GONE used
            // for the pick button below.
            kindButton.setVisibility((kinds != null) ? View.VISIBLE : View.INVISIBLE);
            kindButton.setClickable(kinds != null);
            if (kinds != null) {
                this.kinds = kinds;
                kindButton.setOnClickListener(kindPickListener);
            }

            clearButton.setVisibility(showClear ? View.VISIBLE : View.INVISIBLE);
            clearButton.setClickable(showClear);
            if (showClear) {
                clearButton.setOnClickListener(clearListener);
            }

            // Checked once: when items is empty here, the pick button is removed and gets no
            // listener, and later additions to the shared list do not bring it back. In the two
            // onCreate branches for texts of 300 characters or more, ocrLines is not filled before
            // initViews, so those rows start without pick buttons.
            if (!items.isEmpty()) {
                this.itemButton.setOnClickListener(itemPickListener);
            } else {
                this.itemButton.setVisibility(View.GONE);
            }
        }

        /**
         * Only VISIBLE counts; a row hidden with GONE by setRowVisible(false) reports false, which
         * is how addContact skips hidden phone rows.
         */
        public boolean isVisible() {
            return this.row.getVisibility() == View.VISIBLE;
        }

        public FieldRow setEllipsize(TextUtils.TruncateAt truncateAt) {
            this.editView.setEllipsize(truncateAt);
            return this;
        }

        /**
         * Phone-class input brings up the phone keypad; it returns this so the call chains after
         * the constructor, as initViews does.
         */
        public FieldRow setNumericInput() {
            this.editView.setInputType(InputType.TYPE_CLASS_PHONE);
            return this;
        }

        /**
         * Not chainable, unlike the other setters; fillFields uses it to retag a phone row with
         * its parsed kind, which addContact later reads back from the label.
         */
        public void setLabel(@StringRes int labelRes) {
            this.labelView.setText(labelRes);
        }

        /**
         * Values below 1 are ignored and the current limit kept. For the address row the order
         * matters: setMinLines runs first and fixes the height at exactly 3 lines, then this
         * raises the upper limit to 6, giving 3 to 6 lines; the reverse order would end at exactly
         * 3.
         */
        public FieldRow setMaxLines(int maxLines) {
            if (maxLines >= 1) {
                this.editView.setMaxLines(maxLines);
            }
            return this;
        }

        /**
         * Swaps the single-choice listener set by the constructor for the multi-choice one; if the
         * constructor hid the pick button because items was empty, the new listener sits on a
         * button that stays GONE.
         */
        public FieldRow enableMultiPick() {
            this.itemButton.setOnClickListener(multiPickListener);
            return this;
        }

        /**
         * Calls setLines, which sets both the minimum and the maximum line count to minLines;
         * values below 1 are ignored.
         */
        public FieldRow setMinLines(int minLines) {
            if (minLines >= 1) {
                this.editView.setLines(minLines);
            }
            return this;
        }

        /**
         * GONE makes a hidden row take no space; isVisible then reports false for it.
         */
        public void setRowVisible(boolean visible) {
            this.row.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Offers the kind strings with none preselected (index -1) and writes the chosen one into
         * the label, not the edit box; a pick closes the dialog at once. Example: choosing the
         * third of initViews' phone kinds turns the label into the fax label, so addContact files
         * that row's number as a fax.
         */
        public OnSingleClickListener kindPickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                new AlertDialog.Builder(DocumentCardActivity.this)
                        .setTitle(kindTitleRes)
                        .setSingleChoiceItems(kinds.toArray(new String[kinds.size()]), -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                labelView.setText(kinds.get(which));
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        };

        /**
         * Lists the current contents of items with none preselected and replaces the edit text
         * with the chosen line. The array is rebuilt from items on each click, so lines added to
         * the list after construction appear here.
         */
        public OnSingleClickListener itemPickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                new AlertDialog.Builder(DocumentCardActivity.this)
                        .setTitle(itemTitleRes)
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

        /**
         * A fresh all-false array is made each time the dialog opens, so earlier picks are not
         * pre-checked. On confirm the checked lines are joined with single spaces in list order,
         * not click order: with items A, B, C and C then A checked, the field becomes "A C".
         * Confirming with nothing checked empties the field.
         */
        public OnSingleClickListener multiPickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                final boolean[] checked = new boolean[items.size()];
                Arrays.fill(checked, false);

                new AlertDialog.Builder(DocumentCardActivity.this)
                        .setTitle(itemTitleRes)
                        .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i]) {
                                        if (sb.length() > 0) {
                                            sb.append(" ");
                                        }
                                        sb.append(items.get(i));
                                    }
                                }
                                editView.setText(sb.toString());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.label_cancel, null)
                        .setMultiChoiceItems(items.toArray(new String[items.size()]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                // This array is the one handed to setMultiChoiceItems, so it
                                // mirrors the check marks when the confirm button reads it.
                                checked[which] = isChecked;
                            }
                        })
                        .show();
            }
        };

        /**
         * Empties only the edit box; the label, and with it a phone row's kind, is kept.
         */
        public OnSingleClickListener clearListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                editView.setText("");
            }
        };
    }

    /**
     * Shared instance taken from MyApp in onCreate.
     */
    public AppOpenAdManager appOpenAdManager;

    public EditText groupEdit;
    public ImageButton selectNameButton, selectGroupButton;
    /**
     * Dialog titles for namePickListener and groupPickListener, set in initViews before those
     * listeners are attached to their buttons.
     */
    @StringRes
    public int singleChoiceTitleRes, multiChoiceTitleRes;
    public ImageView photoView;
    /**
     * Exactly six slots, filled by initViews; fillFields assigns parsed numbers to them in order
     * and drops any beyond the sixth.
     */
    public FieldRow[] phoneRows = new FieldRow[6];
    public FieldRow emailRow = null, companyRow = null, positionRow = null, addressRow = null, websiteRow = null;
    public EditText nameEdit;
    /**
     * groups and groupChecked are parallel by index: groupChecked[i] says whether groups.get(i) is
     * selected. Both are sized in onCreate, and groupChecked is replaced, not resized, when the
     * group dialog is cancelled.
     */
    public List<String> groups;
    public boolean[] groupChecked;

    /**
     * Path of the card image from the intent; loadPhoto decodes it and saveDocument stores it with
     * the text.
     */
    public String imagePath;

    /**
     * Raw parsed numbers, each the last non-empty value of its kind among the first six phone
     * entries fillFields sees; saveDocument stores these, not the possibly edited row text.
     */
    public String cellphoneValue = null, telephoneValue = null, faxValue = null;
    /**
     * How many leading phone rows saveDocument and updateBizcard read. fillFields changes row
     * visibility only when its filled-row count differs from this value, then stores the new
     * count.
     */
    public int visiblePhoneRowCount = 3;

    /**
     * Decoded card image, or null when decoding fails; addContact gives it to the new contact
     * information as the photo.
     */
    public Bitmap cardPhoto = null;
    /**
     * Row id parsed from the Uri returned by DatabaseHelper.saveDocument. Null means nothing is
     * stored yet: saveDocument writes only while it is null, and updateBizcard does nothing while
     * it is null.
     */
    public Integer savedBizcardId = null;

    /**
     * OCR results from the intent; the initial empty list for ocrSyllables is replaced in onCreate
     * by the intent extra. ocrLines instead starts empty and is filled only for texts shorter than
     * 300 characters.
     */
    public TextCorrection.TextDirection ocrDirection;
    public ArrayList<TextCorrection.Word> ocrSyllables = new ArrayList<>();
    public ArrayList<String> ocrLines = new ArrayList<>();
    /**
     * Millisecond timestamps: the first two come from the intent, and parseCompletedTime is set
     * just before fillFields on each parse route.
     */
    public long jobStartedTime, ocrCompletedTime, parseCompletedTime;
    public String ocrText;

    /**
     * Finishes with RESULT_CANCELED directly instead of calling the superclass, so the caller
     * receives a cancel for the back key.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The keyboard is hidden first for any view passed in; only the add and cancel ids do more,
     * other ids just hide it.
     */
    public void onClick(View view) {
        KeyboardHelper.hideKeyboard(this);

        switch (view.getId()) {
            case R.id.btn_add_contact:
                confirmAndAddContact();
                break;

            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Collects the checked group names in list order and checks whether each exists as a contact
     * group. If all exist the contact is added at once; if any is missing the user is asked first,
     * and that dialog cannot be dismissed with back, so it ends only through confirm or cancel.
     * Cancel leaves the screen open with nothing added.
     */
    public final void confirmAndAddContact() {
        final ArrayList<String> selectedGroups = new ArrayList<>();
        boolean addGroupNeeded = false;
        for (int i = 0; i < groups.size(); i++) {
            if (groupChecked[i]) {
                String name = groups.get(i);
                if (ContactHelper.getGroupId(this, name) == null) {
                    addGroupNeeded = true;
                }
                selectedGroups.add(name);
            }
        }

        if (!addGroupNeeded) {
            addContact(selectedGroups);
        } else {
            new AlertDialog.Builder(DocumentCardActivity.this)
                    .setTitle(R.string.question_if_group_not_exists)
                    .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addContact(selectedGroups);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, null)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to MyApp, so the application class in use must be MyApp or this line throws
        // ClassCastException.
        appOpenAdManager = ((MyApp) getApplication()).getAppOpenAdManager();

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setIcon(R.drawable.ic_contacts_white_24dp);
        }

        // Must come before initViews, whose findViewById calls look up views in this layout.
        setContentView(R.layout.activity_document_card);
        setTitle(" " + getString(R.string.title_card));

        // Keeps the keyboard closed when the screen opens, even though the edit boxes can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent intent = getIntent();
        // The caller must send extras.ocr_text, since its length is taken below to choose the
        // parsing route.
        imagePath = intent.getStringExtra("extras.image");
        ocrDirection = intent.getParcelableExtra("extras.ocr_direction");
        ocrSyllables = intent.getParcelableArrayListExtra("extras.ocr_syllables");
        jobStartedTime = intent.getLongExtra("extras.job_started", 0);
        ocrCompletedTime = intent.getLongExtra("extras.ocr_completed", 0);
        ocrText = intent.getStringExtra("extras.ocr_text");

        // 사용자 그룹을 모두 읽어두고 화면에 체크표시
        groups = ContactHelper.getAllGroups(this);
        // The default group is appended when missing, so groups holds at least one name and the
        // group dialog always has that entry to offer.
        String defaultGroupName = getString(R.string.default_contact_group_name);
        if (!groups.contains(defaultGroupName)) {
            groups.add(defaultGroupName);
        }
        // Allocated after the append so every group, including an appended default, has a slot.
        groupChecked = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            String groupName = groups.get(i);
            // Only these two names start checked. The default group appended above starts
            // checked only if its name equals one of them.
            boolean checked = groupName.equals(ContactHelper.GROUP_MY_CONTACTS_ENG)
                    || groupName.equals(ContactHelper.GROUP_MY_CONTACTS_KOR);
            groupChecked[i] = checked;
        }

        // Length decides the route: 500 or more asks first, 300 to 499 parses in the background,
        // shorter text is parsed here. For example a 420-character text skips the dialog and
        // starts CardParsingTask directly.
        if (ocrText.length() >= 500) {
            // Views are built before the dialog so the fields exist when onParsingCompletedEvent
            // fills them after confirmation.
            initViews();
            // 글자수가 500자 이상이면 사용자에게 알리고, 확인하면 파싱을 진행한다
            new AlertDialog.Builder(DocumentCardActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.title_card_text_too_long)
                    .setMessage(R.string.msg_card_text_too_long)
                    .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts the same background parse as the middle branch; its result
                            // also arrives in onParsingCompletedEvent.
                            new CardParsingTask(DocumentCardActivity.this, DocumentCardActivity.this, ocrText, ocrSyllables, ocrDirection).execute();
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog, for example with back, is treated the same as
                            // the cancel button and closes the screen.
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        } else if (ocrText.length() >= 300) {
            // 300 ~ 500자는 CardParsingTask 로 파싱하고, 결과는 onParsingCompletedEvent() 로 받는다
            initViews();
            new CardParsingTask(this, this, ocrText, ocrSyllables, ocrDirection).execute();
        } else {
            // 300자 미만이면 바로 파싱한다
            if (!TextUtils.isEmpty(ocrText)) {
                // Corrects the raw text with the word data before splitting; String.split drops
                // trailing empty strings, so a text ending in newlines adds no empty last entries,
                // while blank lines in the middle stay as empty entries.
                String corrected = CardParsingTask.correctLines(ocrText, ocrSyllables, ocrDirection);
                String[] lines = corrected.split("\n");
                ocrLines.addAll(Arrays.asList(lines));
            }

            // ocrLines also backs every row's item picker and the name picker, so it is filled
            // before the rows are built and before parsing. With empty text the parser gets an
            // empty list.
            initViews();
            // parse() returns the type and text pairs that fillFields maps onto the views.
            CardTextParser parser = new CardTextParser(ocrLines, null, null);
            ArrayList<Pair<CardTextParser.TextType, String>> results = parser.parse();
            parseCompletedTime = System.currentTimeMillis();

            // fillFields must run before saveDocument, which reads the edit views and the
            // visiblePhoneRowCount that fillFields sets.
            fillFields(results);
            saveDocument();
        }

        // Ad setup runs on every route, including while the 500-character dialog is still open.
        MobileAds.initialize(this);

        // When the native ad arrives it is shown in the my_template view of this layout, styled
        // with a null main background colour.
        AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();

                        TemplateView template = findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(unifiedNativeAd);
                    }
                }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
        // Runs once per onCreate whatever the route, so the counter is lowered even if the user
        // later cancels.
        deductCoin(true);
    }

    @Override
    public void onParsingCompletedEvent(ArrayList<Pair<CardTextParser.TextType, String>> result) {
        // A null result leaves every field as initViews built it and stores nothing, so
        // savedBizcardId stays null and a later updateBizcard does nothing.
        if (result != null) {
            // 처리가 완료되면 정상 루트로 오버레이
            parseCompletedTime = System.currentTimeMillis();
            fillFields(result);
            saveDocument();
        }
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the activity loses the foreground.
        KeyboardHelper.hideKeyboard(this);
        super.onPause();
    }

    /**
     * Validates, then either inserts a new contact or, when contacts with the same name exist,
     * lets the user merge or insert. Every path that writes calls updateBizcard and finishes with
     * RESULT_OK on the launching intent, whether or not the contact write succeeded; the toast is
     * the only sign of failure.
     */
    public final void addContact(final List<String> groupNames) {
        final String name = nameEdit.getText().toString();
        // An empty name stops here with a toast and nothing written; a name of spaces alone passes
        // this check.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.msg_empty_name_to_add_contact, Toast.LENGTH_LONG).show();
            return;
        }

        List<String> cellphones = new ArrayList<>(),
                telephones = new ArrayList<>(),
                faxes = new ArrayList<>();
        // Only visible rows with text count. The kind comes from comparing the label text with the
        // three label strings, and a label matching none of them is skipped. Example: a visible
        // row labelled telephone holding 02-123 lands in telephones.
        for (int i = 0; i < phoneRows.length; i++) {
            if (phoneRows[i].isVisible()) {
                String number = phoneRows[i].editView.getText().toString();
                if (!number.isEmpty()) {
                    String kind = phoneRows[i].labelView.getText().toString();
                    if (kind.equals(getString(R.string.label_card_cellphone))) {
                        cellphones.add(number);
                    } else if (kind.equals(getString(R.string.label_card_telephone))) {
                        telephones.add(number);
                    } else if (kind.equals(getString(R.string.label_card_fax))) {
                        faxes.add(number);
                    }
                }
            }
        }
        // At least one number is required; rows with text but an unmatched label do not count
        // toward it.
        if (cellphones.isEmpty() && telephones.isEmpty() && faxes.isEmpty()) {
            Toast.makeText(this, R.string.msg_empty_phone_to_add_contact, Toast.LENGTH_LONG).show();
            return;
        }

        String email = emailRow.editView.getText().toString();
        String company = companyRow.editView.getText().toString();
        String position = positionRow.editView.getText().toString();
        String address = addressRow.editView.getText().toString();
        String website = websiteRow.editView.getText().toString();

        // Id 0 is passed for a contact not yet stored; the checked group names go in with the
        // photo, the text fields and the three number lists.
        final ContactHelper.ContactInformation contact = new ContactHelper.ContactInformation(0L, name, cardPhoto, groupNames,
                email, company, position, address, website, cellphones, telephones, faxes);

        // The map is keyed by contact id, each value holding the raw entries of that contact, so
        // its size is the count of distinct matching contacts.
        final Map<Long, List<ContactHelper.ContactInformation>> contactsMap = ContactHelper.getContactsByName(DocumentCardActivity.this, name);
        if (contactsMap.isEmpty()) {
            Long rawContactId = ContactHelper.addContact(DocumentCardActivity.this, contact, true);
            if (rawContactId == null) {
                Toast.makeText(this, R.string.msg_contact_add_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.msg_contact_add_success, Toast.LENGTH_LONG).show();
            }
            updateBizcard();

            // The number from getFirstMobilePhoneNumber becomes the recommendation; when it is
            // empty no extras are added, though the result is still RESULT_OK.
            String recommendedNumber = contact.getFirstMobilePhoneNumber();
            Intent intent = getIntent();
            if (!TextUtils.isEmpty(recommendedNumber)) {
                intent.putExtra("extras.card.recommend.name", name)
                        .putExtra("extras.card.recommend.number", recommendedNumber);
                // contact_id and is_new_contact are added only when both the raw id and the lookup
                // of its contact id succeed.
                if (rawContactId != null) {
                    Long contactId = ContactHelper.getContactIdByRawContactId(DocumentCardActivity.this, rawContactId);
                    if (contactId != null) {
                        intent.putExtra("extras.card.is_new_contact", true)
                                .putExtra("extras.card.contact_id", contactId);
                    }
                }
            }
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Logs the matches, then asks; the count in the message is the number of distinct
            // contact ids found.
            logDuplicateContacts(contactsMap);
            new AlertDialog.Builder(DocumentCardActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(String.format(Locale.getDefault(), getString(R.string.question_how_to_add_contact), contactsMap.size()))
                    .setPositiveButton(R.string.label_merge_exist_contact, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With a single match the merge target is that contact; is_new_number
                            // below checks only its first raw entry, while showMergeDialog checks
                            // every raw entry of the chosen contact.
                            if (contactsMap.size() == 1) {
                                Map.Entry<Long, List<ContactHelper.ContactInformation>> entry = contactsMap.entrySet().iterator().next();
                                List<ContactHelper.ContactInformation> list = entry.getValue();
                                if (!ContactHelper.updateContact(DocumentCardActivity.this, list, contact)) {
                                    Toast.makeText(DocumentCardActivity.this, R.string.msg_contact_add_failed, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(DocumentCardActivity.this, R.string.msg_contact_add_success, Toast.LENGTH_LONG).show();
                                }
                                updateBizcard();

                                String recommendedNumber = contact.getFirstMobilePhoneNumber();
                                Intent intent = getIntent();
                                if (!TextUtils.isEmpty(recommendedNumber)) {
                                    intent.putExtra("extras.card.recommend.name", name)
                                            .putExtra("extras.card.recommend.number", recommendedNumber)
                                            .putExtra("extras.card.contact_id", list.get(0).id)
                                            .putExtra("extras.card.is_new_contact", false)
                                            .putExtra("extras.card.is_new_number", !list.get(0).isPhoneNumberDataExists(recommendedNumber));
                                }
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Two or more matches need the user to pick a target in a separate
                                // list dialog.
                                showMergeDialog(contactsMap, contact);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.label_add_new_contact, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Adds a separate contact despite the name match; the third argument
                            // is false here, while the no-match path above passes true.
                            Long rawContactId = ContactHelper.addContact(DocumentCardActivity.this, contact, false);
                            if (rawContactId == null) {
                                Toast.makeText(DocumentCardActivity.this, R.string.msg_contact_add_failed, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(DocumentCardActivity.this, R.string.msg_contact_add_success, Toast.LENGTH_LONG).show();
                            }
                            updateBizcard();

                            String recommendedNumber = contact.getFirstMobilePhoneNumber();
                            Intent intent = getIntent();
                            if (!TextUtils.isEmpty(recommendedNumber)) {
                                intent.putExtra("extras.card.recommend.name", name)
                                        .putExtra("extras.card.recommend.number", recommendedNumber);
                                if (rawContactId != null) {
                                    Long contactId = ContactHelper.getContactIdByRawContactId(DocumentCardActivity.this, rawContactId);
                                    if (contactId != null) {
                                        intent.putExtra("extras.card.is_new_contact", true)
                                                .putExtra("extras.card.contact_id", contactId);
                                    }
                                }
                            }
                            setResult(RESULT_OK, intent);
                            finish();
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Lists each matching contact with a single checked position kept by ContactListAdapter; the
     * done button merges the new data into the chosen contact's raw entries and finishes like the
     * other paths. Without a selection a toast is shown and nothing is written.
     */
    public final void showMergeDialog(final Map<Long, List<ContactHelper.ContactInformation>> contactsMap, final ContactHelper.ContactInformation contact) {
        final ContactListAdapter adapter = new ContactListAdapter(DocumentCardActivity.this, contactsMap);
        AlertDialog dialog = new AlertDialog.Builder(DocumentCardActivity.this)
                .setAdapter(adapter, null)
                .setTitle(R.string.title_select_contact_to_merge)
                .setPositiveButton(R.string.label_select_done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Long checkedId = adapter.getCheckedContactId();
                        if (checkedId == null) {
                            Toast.makeText(DocumentCardActivity.this, R.string.msg_select_contact, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        DebugUtil.i(TAG, MessageFormat.format("병합할 연락처 contact id[{0}]", checkedId));
                        List<ContactHelper.ContactInformation> list = contactsMap.get(checkedId);
                        if (!ContactHelper.updateContact(DocumentCardActivity.this, list, contact)) {
                            Toast.makeText(DocumentCardActivity.this, R.string.msg_contact_add_failed, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(DocumentCardActivity.this, R.string.msg_contact_add_success, Toast.LENGTH_LONG).show();
                        }
                        updateBizcard();
                        String recommendedNumber = contact.getFirstMobilePhoneNumber();
                        Intent intent = getIntent();
                        if (!TextUtils.isEmpty(recommendedNumber)) {
                            intent.putExtra("extras.card.recommend.name", contact.displayName)
                                    .putExtra("extras.card.recommend.number", recommendedNumber)
                                    .putExtra("extras.card.contact_id", checkedId)
                                    .putExtra("extras.card.is_new_contact", false);
                            // 병합 대상의 어느 raw 연락처에도 없는 번호면 새 번호
                            boolean isNewNumber = true;
                            for (ContactHelper.ContactInformation info : list) {
                                if (info.isPhoneNumberDataExists(recommendedNumber)) {
                                    isNewNumber = false;
                                    break;
                                }
                            }
                            intent.putExtra("extras.card.is_new_number", isNewNumber);
                        }
                        setResult(RESULT_OK, intent);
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
        // The list view exists only after create(), so the adapter wiring below has to sit between
        // create() and show().
        final ListView listView = dialog.getListView();
        // Checking one entry changes the check marks of the others, so the whole list is redrawn
        // rather than a single row.
        adapter.setOnCheckChangedListener(new ContactListAdapter.OnCheckChangedListener() {
            @Override
            public void onCheckChanged() {
                listView.invalidateViews();
            }
        });
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(1);
        listView.setFocusable(false);
        // A tap moves the single check to the tapped position through the adapter, and the list is
        // redrawn to show it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setCheckedPosition(position);
                listView.invalidateViews();
            }
        });
        dialog.show();
    }

    /**
     * Walks the parsed pairs in order. Name and the five single fields are overwritten, so the
     * last pair of a type wins. Each phone pair takes the next free phone row, relabels it with
     * its kind and fills it; pairs past the sixth are counted but dropped. Example: cellphone,
     * telephone, cellphone, fax fill rows 0 to 3 with those labels, leave cellphoneValue at the
     * second cellphone, and, since 4 differs from the starting 3, show rows 0 to 3 and hide rows 4
     * and 5.
     */
    public final void fillFields(ArrayList<Pair<CardTextParser.TextType, String>> result) {
        int numPhones = 0, rowIndex = 0;
        for (Pair<CardTextParser.TextType, String> pair : result) {
            EditText target = null;
            switch (pair.first) {
                case name:
                    target = nameEdit;
                    break;
                case email:
                    target = emailRow.editView;
                    break;
                case company:
                    target = companyRow.editView;
                    break;
                case position:
                    target = positionRow.editView;
                    break;
                case address:
                    target = addressRow.editView;
                    break;
                case website:
                    target = websiteRow.editView;
                    break;

                case cellphone_number:
                    numPhones++;
                    if (rowIndex < phoneRows.length) {
                        phoneRows[rowIndex].setLabel(R.string.label_card_cellphone);
                        target = phoneRows[rowIndex].editView;
                        rowIndex++;

                        // An empty or null value still fills the row but does not replace a value
                        // stored earlier.
                        if (pair.second != null && !pair.second.equals("")) {
                            cellphoneValue = pair.second;
                        }
                    }
                    break;

                case telephone_number:
                    numPhones++;
                    if (rowIndex < phoneRows.length) {
                        phoneRows[rowIndex].setLabel(R.string.label_card_telephone);
                        target = phoneRows[rowIndex].editView;
                        rowIndex++;

                        if (pair.second != null && !pair.second.equals("")) {
                            telephoneValue = pair.second;
                        }
                    }
                    break;

                case fax_number:
                    numPhones++;
                    if (rowIndex < phoneRows.length) {
                        phoneRows[rowIndex].setLabel(R.string.label_card_fax);
                        target = phoneRows[rowIndex].editView;
                        rowIndex++;

                        if (pair.second != null && !pair.second.equals("")) {
                            faxValue = pair.second;
                        }
                    }
                    break;
            }

            // Types not handled above leave target null and are skipped; a null pair.second passed
            // to setText shows an empty field.
            if (target != null) {
                target.setText(pair.second);
            }
        }

        DebugUtil.d(TAG, MessageFormat.format("추출된 전화 번호 개수[{0}]", numPhones));
        // With no phone pairs rowIndex is 0, so all six rows are hidden and visiblePhoneRowCount
        // becomes 0; when the count equals the stored one, visibility is left as it is.
        if (visiblePhoneRowCount != rowIndex) {
            DebugUtil.d(TAG, MessageFormat.format("표시할 전화 번호 개수[{0}]", rowIndex));
            for (int i = 0; i < rowIndex; i++) {
                phoneRows[i].setRowVisible(true);
            }
            for (int i = rowIndex; i < phoneRows.length; i++) {
                phoneRows[i].setRowVisible(false);
            }
            visiblePhoneRowCount = rowIndex;
        }
    }

    /**
     * Looks up the fixed views, builds all ten FieldRows and loads the photo. Every row takes
     * ocrLines as its items, so the state of that list at this call decides which rows get a pick
     * button. groupEdit is not filled here, so it stays empty until the group dialog is confirmed,
     * even when groupChecked starts with entries checked.
     */
    public final void initViews() {
        photoView = findViewById(R.id.photo);
        nameEdit = findViewById(R.id.edit_name);
        groupEdit = findViewById(R.id.edit_group);
        selectNameButton = findViewById(R.id.btn_select_name);
        selectGroupButton = findViewById(R.id.btn_select_group);

        // Not focusable by touch, so the group text comes from the group dialog rather than
        // typing.
        groupEdit.setFocusableInTouchMode(false);

        singleChoiceTitleRes = R.string.title_select_name_item;
        selectNameButton.setOnClickListener(namePickListener);

        multiChoiceTitleRes = R.string.title_select_group_item;
        selectGroupButton.setOnClickListener(groupPickListener);

        // One list shared by all six phone rows; its three strings are the same ones fillFields
        // sets as labels and addContact matches against.
        ArrayList<String> phoneKinds = new ArrayList<>(Arrays.asList(
                getString(R.string.label_card_cellphone),
                getString(R.string.label_card_telephone),
                getString(R.string.label_card_fax)));

        LinearLayout row;
        row = findViewById(R.id.layout_phone0);
        // Rows 0 to 2 start labelled cellphone, telephone and fax; the loop below labels rows 3 to
        // 5 as cellphone.
        phoneRows[0] = new FieldRow(row, R.string.label_card_cellphone, R.string.hint_card_phonenumber,
                phoneKinds, R.string.title_select_phone_kind,
                ocrLines, R.string.title_select_phone_item, true).setNumericInput();

        row = findViewById(R.id.layout_phone1);
        phoneRows[1] = new FieldRow(row, R.string.label_card_telephone, R.string.hint_card_phonenumber,
                phoneKinds, R.string.title_select_phone_kind,
                ocrLines, R.string.title_select_phone_item, true).setNumericInput();

        row = findViewById(R.id.layout_phone2);
        phoneRows[2] = new FieldRow(row, R.string.label_card_fax, R.string.hint_card_phonenumber,
                phoneKinds, R.string.title_select_phone_kind,
                ocrLines, R.string.title_select_phone_item, true).setNumericInput();

        int[] rowIds = { R.id.layout_phone3, R.id.layout_phone4, R.id.layout_phone5 };
        // j indexes rowIds while i runs from 3 to 5, so row 3 uses layout_phone3, row 4
        // layout_phone4 and row 5 layout_phone5.
        for (int i = 3, j = 0; i < phoneRows.length; i++, j++) {
            row = findViewById(rowIds[j]);
            phoneRows[i] = new FieldRow(row, R.string.label_card_cellphone, R.string.hint_card_phonenumber,
                    phoneKinds, R.string.title_select_phone_kind,
                    ocrLines, R.string.title_select_phone_item, true).setNumericInput();
        }

        row = findViewById(R.id.layout_email);
        // Rows without kinds pass null and 0, so their kind button stays hidden and never gets a
        // listener.
        emailRow = new FieldRow(row, R.string.label_card_email, R.string.hint_card_email,
                null, 0,
                ocrLines, R.string.title_select_email_item, true);

        row = findViewById(R.id.layout_company);
        companyRow = new FieldRow(row, R.string.label_card_company, R.string.hint_card_company,
                null, 0,
                ocrLines, R.string.title_select_company_item, true);

        row = findViewById(R.id.layout_position);
        positionRow = new FieldRow(row, R.string.label_card_position, R.string.hint_card_position,
                null, 0,
                ocrLines, R.string.title_select_position_item, true);

        row = findViewById(R.id.layout_address);
        // The address row picks several lines at once through multiPickListener, which joins the
        // chosen lines with spaces.
        addressRow = new FieldRow(row, R.string.label_card_address, R.string.hint_card_address,
                null, 0,
                ocrLines, R.string.title_select_address, true).setMinLines(3).setMaxLines(6)
                .enableMultiPick().setEllipsize(TextUtils.TruncateAt.END);

        row = findViewById(R.id.layout_website);
        websiteRow = new FieldRow(row, R.string.label_card_website, R.string.hint_card_website,
                null, 0,
                ocrLines, R.string.title_select_website, true);

        // Runs last so photoView is already looked up when the bitmap is set.
        loadPhoto(imagePath);
    }

    /**
     * Stores the card once: the text is the name, then company and position on one line, then each
     * non-empty phone from the first visiblePhoneRowCount rows, then email, address and website,
     * each on its own line with no blank lines for missing parts. Example: name N, company C,
     * position P and one phone 123 give "N\nC P\n123".
     */
    public final void saveDocument() {
        if (savedBizcardId != null) {
            // Already saved
            return;
        }

        StringBuilder sb = new StringBuilder();

        String name = nameEdit.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
        }

        String company = companyRow.editView.getText().toString();
        String position = positionRow.editView.getText().toString();
        if (!TextUtils.isEmpty(company) && !TextUtils.isEmpty(position)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(company).append(" ").append(position);
        } else if (!TextUtils.isEmpty(company)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(company);
        } else if (!TextUtils.isEmpty(position)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(position);
        }

        String phone;
        for (int i = 0; i < visiblePhoneRowCount; i++) {
            phone = phoneRows[i].editView.getText().toString();
            if (!TextUtils.isEmpty(phone)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(phone);
            }
        }

        String email = emailRow.editView.getText().toString();
        if (!TextUtils.isEmpty(email)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(email);
        }

        String address = addressRow.editView.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(address);
        }

        String website = websiteRow.editView.getText().toString();
        if (!TextUtils.isEmpty(website)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(website);
        }

        // On success the id comes from the Uri's last path segment and the field record is written
        // with the parsed phone values; on a null Uri savedBizcardId stays null, so a later call
        // writes again.
        Uri uri = DatabaseHelper.saveDocument(this, imagePath, sb.toString(), 1);
        if (uri != null) {
            savedBizcardId = Integer.parseInt(uri.getLastPathSegment());
            DatabaseHelper.saveBizcard(this,
                    savedBizcardId, name, cellphoneValue, telephoneValue, faxValue,
                    email, company, position, address, website);
        }
    }

    /**
     * BitmapFactory returns null for a missing or unreadable file; that null is stored in
     * cardPhoto and shown as an empty photo view.
     */
    public final void loadPhoto(String imagePath) {
        cardPhoto = BitmapFactory.decodeFile(imagePath);
        photoView.setImageBitmap(cardPhoto);
    }

    // 같은 이름으로 찾은 기존 연락처들의 정보를 디버그 로그로 남긴다
    public final void logDuplicateContacts(Map<Long, List<ContactHelper.ContactInformation>> contactsMap) {
        // For each contact id it lists every raw entry's groups, the optional fields that exist,
        // whether a thumbnail exists and its numbers by type; types other than mobile, telephone
        // and fax print under a generic label.
        StringBuilder sb = new StringBuilder("동일 이름의 연락처 발견!\n");
        for (Map.Entry<Long, List<ContactHelper.ContactInformation>> entry : contactsMap.entrySet()) {
            Long contactId = entry.getKey();
            List<ContactHelper.ContactInformation> infos = entry.getValue();
            sb.append(MessageFormat.format("contact id : {0}\n", contactId));
            for (ContactHelper.ContactInformation info : infos) {
                sb.append(MessageFormat.format("\traw id = {0}\n", info.rawId));
                for (Pair<?, ?> group : info.groups) {
                    sb.append(MessageFormat.format("\t그룹 : {0}/{1}\n", group.first, group.second));
                }
                if (info.isEmailDataExists()) {
                    sb.append(MessageFormat.format("\t이메일 : {0}\n", info.email));
                }
                if (info.isCompanyDataExists()) {
                    sb.append(MessageFormat.format("\t회사 : {0}\n", info.company));
                }
                if (info.isAddressDataExists()) {
                    sb.append(MessageFormat.format("\t주소 : {0}\n", info.address));
                }
                if (info.isWebsiteDataExists()) {
                    sb.append(MessageFormat.format("\t웹사이트 : {0}\n", info.website));
                }
                sb.append(MessageFormat.format("\t썸네일 존재 여부 : {0}\n", info.isThumbnailDataExists()));
                int phoneNumberCount = info.getPhoneNumberCount();
                sb.append(MessageFormat.format("\t전화번호 ({0})\n", phoneNumberCount));
                if (phoneNumberCount > 0) {
                    for (ContactHelper.ContactInformation.PhoneNumber number : info.numbers) {
                        switch (number.type) {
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
                        sb.append(number.number);
                        sb.append("\n");
                    }
                }
            }
        }
        DebugUtil.d(TAG, sb.toString());
    }

    /**
     * A copy of groupChecked is kept before the dialog opens. The dialog is given groupChecked
     * itself, so toggles write into the live array, and cancel or back restore it from the copy.
     * Confirm joins the checked names in list order with a comma and space: with groups A, B, C
     * and A and C checked, groupEdit shows "A, C".
     */
    public OnSingleClickListener groupPickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            final boolean[] backupChecked = Arrays.copyOf(groupChecked, groupChecked.length);
            new AlertDialog.Builder(DocumentCardActivity.this)
                    .setTitle(multiChoiceTitleRes)
                    .setMultiChoiceItems(groups.toArray(new String[groups.size()]), groupChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            groupChecked[which] = isChecked;
                        }
                    })
                    .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Replaces groupChecked with a new array; the next opening of the
                            // dialog is given that new array.
                            groupChecked = Arrays.copyOf(backupChecked, backupChecked.length);
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < groups.size(); i++) {
                                if (groupChecked[i]) {
                                    if (sb.length() > 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(groups.get(i));
                                }
                            }
                            groupEdit.setText(sb.toString());
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog, for example with back, does not run the
                            // negative button's listener, so the restore is repeated here.
                            groupChecked = Arrays.copyOf(backupChecked, backupChecked.length);
                        }
                    })
                    .show();
        }
    };

    /**
     * Offers the current ocrLines with nothing preselected and copies the chosen line into the
     * name field; with an empty list the dialog shows no entries.
     */
    public OnSingleClickListener namePickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            new AlertDialog.Builder(DocumentCardActivity.this)
                    .setTitle(singleChoiceTitleRes)
                    .setSingleChoiceItems(ocrLines.toArray(new String[ocrLines.size()]), -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nameEdit.setText(ocrLines.get(which));
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    };

    // 남은 코인이 있으면 하나 차감한다
    public final boolean deductCoin(boolean success) {
        // Reads the stored counter, which defaults to 0, and writes one less only when it is
        // positive, so it never goes below zero; commit writes synchronously. The return value is
        // true on every path.
        final SharedPreferences prefs = getSharedPreferences("pref_reward_ko_card", Context.MODE_PRIVATE);
        int remainAmount = prefs.getInt("key_coin_remain", 0);
        if (remainAmount > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("key_coin_remain", remainAmount - 1);
            editor.commit();
        }
        return true;
    }

    /**
     * Rebuilds the document text exactly as saveDocument does, from the current, possibly edited,
     * views, then updates each stored field and the text for savedBizcardId. Phone numbers reach
     * only the document text; none of the per-field updates writes them. Does nothing when no
     * document was saved.
     */
    public final void updateBizcard() {
        if (savedBizcardId == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();

        String name = nameEdit.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
        }

        String company = companyRow.editView.getText().toString();
        String position = positionRow.editView.getText().toString();
        if (!TextUtils.isEmpty(company) && !TextUtils.isEmpty(position)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(company).append(" ").append(position);
        } else if (!TextUtils.isEmpty(company)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(company);
        } else if (!TextUtils.isEmpty(position)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(position);
        }

        String phone;
        for (int i = 0; i < visiblePhoneRowCount; i++) {
            phone = phoneRows[i].editView.getText().toString();
            if (!TextUtils.isEmpty(phone)) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(phone);
            }
        }

        String email = emailRow.editView.getText().toString();
        if (!TextUtils.isEmpty(email)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(email);
        }

        String address = addressRow.editView.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(address);
        }

        String website = websiteRow.editView.getText().toString();
        if (!TextUtils.isEmpty(website)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(website);
        }

        // The id goes to the per-field updates as a string but to updateDocumentText as an int.
        DatabaseHelper.updateBizAdr(getApplicationContext(), Integer.toString(savedBizcardId), address);
        DatabaseHelper.updateBizNam(getApplicationContext(), Integer.toString(savedBizcardId), name);
        DatabaseHelper.updateBizPos(getApplicationContext(), Integer.toString(savedBizcardId), position);
        DatabaseHelper.updateBizComp(getApplicationContext(), Integer.toString(savedBizcardId), company);
        DatabaseHelper.updateBizEmail(getApplicationContext(), Integer.toString(savedBizcardId), email);
        DatabaseHelper.updateBizWeb(getApplicationContext(), Integer.toString(savedBizcardId), website);
        DatabaseHelper.updateDocumentText(this, savedBizcardId, sb.toString());
    }


}
