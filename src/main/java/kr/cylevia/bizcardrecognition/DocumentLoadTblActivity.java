/*
 * Shows one scanned table document: its page image, its recognized text in an editable field, and
 * two spreadsheet files whose paths are built from the image path. onCreate reads everything from
 * the launching intent, fills the views, and writes the recognized text to the database at once.
 * The button handler in onClick, routed by view id, then drives toggling between image and text,
 * translating, copying, PDF viewing and spreadsheet sharing. The editor text is written back to
 * the database on every onPause. The spreadsheet paths, the document id and the PDF file are kept
 * in fields so that the listeners and dialogs created here can reach them later.
 */
package kr.cylevia.bizcardrecognition;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.google.TextCorrection;
import kr.cylevia.recognitionlib.google.TranslatorAppLauncher;
import kr.cylevia.recognitionlib.image.ImageHelper;
import kr.cylevia.recognitionlib.util.AlertHelper;
import kr.cylevia.recognitionlib.util.ClipboardHelper;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.KeyboardHelper;

public class DocumentLoadTblActivity extends AppCompatActivity {

    /**
     * Marks which text the debug long-press on the copy button loaded last; onCreate starts it at
     * adjusted.
     */
    public enum TextVersion { source, adjusted; }

    public static final String LOG_TAG = "DocumentLoadTblActivity";

    /**
     * Intent extra holding the document id as a string; onCreate parses it with Integer.parseInt,
     * so it must be present and numeric.
     */
    public static final String EXTRA_DOC_ID = "extras.doc_id";

    public ImageButton toggleButton;
    public TextView toggleLabel;
    public TextView excelTextView1;
    public TextView excelTextView2;
    public ImageView imageView;
    public EditText textEditor;
    public ScrollView scrollView;
    /**
     * Holds the state from before the last toggleView call, because toggleView reads it first and
     * flips it last.
     */
    public boolean showingText = false;
    public TextVersion textVersion = TextVersion.source;
    /**
     * Stays null until onCreate parses the id extra; saveText writes nothing while it is null.
     */
    public Integer documentId = null;

    /**
     * Derived from imagePath in onCreate and read by the click listeners and shareExcel, so both
     * paths must be set before any of those run.
     */
    public String excelPath2;
    public String excelPath1;
    public String excelName1;
    public String excelName2;

    // OCR result
    public String ocrText;
    public String ocrLocale;
    /**
     * Both timestamps come from intent extras and default to 0 when the extra is absent.
     */
    public long jobStartedTime;
    public long ocrCompletedTime;
    public TextCorrection.TextDirection textDirection;
    public ArrayList<TextCorrection.Word> syllables = new ArrayList<>();
    public String imagePath;
    /**
     * Kept as a field because the share dialog listener in openAsPdf reads it after the method has
     * returned.
     */
    public File pdfFile;

    public final String getOcrText() {
        return ocrText;
    }


    /**
     * Returns RESULT_OK with the launching intent itself as result data, so the caller gets back
     * the extras it sent.
     */
    @Override
    public void onBackPressed() {
        // result 전달
        setResult(RESULT_OK, getIntent());
        finish();
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_toggle:
                toggleView();
                break;
            case R.id.btn_translate:
                // Passes the current editor text, including user edits, together with the locale
                // that came with the OCR result.
                translate(textEditor.getText().toString(), ocrLocale);
                break;
            case R.id.btn_copy:
                copyText(textEditor.getText().toString());
                break;
            case R.id.btn_pdf:
                openAsPdf(imagePath);
                break;
            case R.id.btn_share:
                    // Both branches reach the same list dialog in shareExcel.
                    if (imagePath != null)
                        shareExcel(getString(R.string.text_share_subject), new File(imagePath), textEditor.getText().toString());
                    else
                        shareExcel(getString(R.string.text_share_subject), null, textEditor.getText().toString());



                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 액션 바 설정
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_description_white_24dp);
        }

        this.setContentView(R.layout.activity_document_paper_table);
        this.setTitle(" " + getString(R.string.title_paper));
        // Keeps the soft keyboard closed when the screen opens, even though the text field can
        // take focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        imageView = findViewById(R.id.image);

        textEditor = findViewById(R.id.text);
        // Makes links in the editor text respond to taps.
        textEditor.setMovementMethod(LinkMovementMethod.getInstance());
        scrollView = findViewById(R.id.scroll);



        Intent intent = this.getIntent();
        String docId  = intent.getStringExtra(EXTRA_DOC_ID);


        // The "extras.image" extra must be present; the replaceAll calls below run on it straight
        // away.
        imagePath = intent.getStringExtra("extras.image");
        // replaceAll takes a regex and changes every match in the whole path, directories
        // included: "/d/pageScaled.jpg" gives "/d/page1.xls" here and "/d/page2.xls" for the
        // second path.
        excelPath1 = imagePath.replaceAll("Scaled", "1");
        excelPath1 = excelPath1.replaceAll("jpg", "xls");
        excelPath2 = imagePath.replaceAll("Scaled", "2");
        excelPath2 = excelPath2.replaceAll("jpg", "xls");

        String fileName1 = new File(excelPath1).getName();
        fileName1.substring(0, fileName1.lastIndexOf("."));
        // The label and the share list both show this name as getName returns it.
        excelName1 = fileName1;
        String fileName2 = new File(excelPath2).getName();
        fileName2.substring(0, fileName2.lastIndexOf("."));
        excelName2 = fileName2;

        excelTextView1 = findViewById(R.id.text_excel_1);
        excelTextView2 = findViewById(R.id.text_excel_2);
        excelTextView1.setText(excelName1);
        excelTextView2.setText(excelName2);

        excelTextView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    Uri fileUri = null;
                    String path = excelPath1;
                    File output = new File(path);
                    // The authority must match the FileProvider declared for the app;
                    // getUriForFile throws for a path outside its configured roots, and the catch
                    // below handles that.
                    fileUri = FileProvider.getUriForFile(getApplicationContext(), "kr.cylevia.bizcardrecognition.provider", output);


                    // Lets the receiving viewer read the content URI without its own storage
                    // access.
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    String type = "application/vnd.ms-excel";
                    viewIntent.setDataAndType(fileUri, type);
                    startActivity(viewIntent);
                }catch (Exception exception){
                    AlertDialog.Builder builder = new AlertDialog.Builder(DocumentLoadTblActivity.this);
                    builder.setTitle("연결된 프로그램이 없음")
                            .setMessage("엑셀을 열기위해 구글 스프레드시트 프로그램을 설치하여야 합니다. 이동하여 설치하시겠습니까?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    final String url = "https://play.google.com/store/apps/details?id=com.google.android.apps.docs.editors.sheets";
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            })
                            .setNegativeButton(R.string.label_cancel, null)
                            .show();
                }

            }
        });
        // Same flow as the first listener, but for the second spreadsheet path.
        excelTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    Uri fileUri = null;
                    String path = excelPath2;
                    File output = new File(path);
                    fileUri = FileProvider.getUriForFile(getApplicationContext(), "kr.cylevia.bizcardrecognition.provider", output);


                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    String type = "application/vnd.ms-excel";
                    viewIntent.setDataAndType(fileUri, type);
                    startActivity(viewIntent);
                }catch (Exception exception){
                    AlertDialog.Builder builder = new AlertDialog.Builder(DocumentLoadTblActivity.this);
                    builder.setTitle("연결된 프로그램이 없음")
                            .setMessage("엑셀을 열기위해 구글 스프레드시트 프로그램을 설치하여야 합니다. 이동하여 설치하시겠습니까?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    final String url = "https://play.google.com/store/apps/details?id=com.google.android.apps.docs.editors.sheets";
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                }
                            })
                            .setNegativeButton(R.string.label_cancel, null)
                            .show();
                }

            }
        });

        ocrText = intent.getStringExtra("extras.ocr_text");
        ocrLocale = intent.getStringExtra("extras.ocr_locale");
        // May be null when the launching intent does not carry these extras.
        syllables = intent.getParcelableArrayListExtra("extras.ocr_syllables");
        textDirection = intent.getParcelableExtra("extras.ocr_direction");
        jobStartedTime = intent.getLongExtra("extras.job_started", 0);
        ocrCompletedTime = intent.getLongExtra("extras.ocr_completed", 0);

        toggleButton = findViewById(R.id.btn_toggle);
        toggleLabel = findViewById(R.id.txt_toggle);

        if (DebugUtil.isDebuggable()) {
            // Only registered in debuggable builds. Each long press flips textVersion and reloads
            // the editor from the OCR text, which replaces any unsaved edits in the field.
            findViewById(R.id.btn_copy).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String text;
                    switch (textVersion) {
                        case source:
                            text = getOcrText();
                            textVersion = TextVersion.adjusted;
                            break;
                        case adjusted:
                        default:
                            text = ocrText;
                            textVersion = TextVersion.source;
                            break;
                    }
                    textEditor.setText(text);
                    return true;
                }
            });
        }

        // decodeFile returns null when the file is missing or cannot be decoded, and a placeholder
        // drawable is shown in that case.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_voice_round));
        }

        // Adds pinch-zoom and panning to the image view, with the image fitted and centred.
        PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
        attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // The editor starts with the OCR text, so textVersion is set to match.
        textVersion = TextVersion.adjusted;
        textEditor.setText(getOcrText());

        documentId = Integer.parseInt(docId);
        // Stores the OCR text right away, so the record holds text even if the user never edits;
        // saveDocumentText skips empty text.
        saveDocumentText(Integer.parseInt(docId), getOcrText());

        // Initializes the ads SDK before the native ad request is built.
        MobileAds.initialize(this);


        AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Show the ad.

                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();

                        // The loaded ad is shown in the template view from the layout; the null
                        // background color leaves the template's own background in place.
                        TemplateView template = findViewById(R.id.my_template);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());

    }

    @Override
    public void onPause() {
        // Saves before the superclass call, while the editor and its text are still available.
        saveText();
        super.onPause();
    }

    public final void copyText(String text) {
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, getString(R.string.msg_empty_text_to_copy),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A false result from the helper shows the same empty-text message as the empty case
        // above.
        if (ClipboardHelper.copy(this, getString(R.string.app_name_plain), text)) {
            Toast.makeText(this, getString(R.string.msg_copied_to_clipboard),
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.msg_empty_text_to_copy),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the PDF path by swapping the image extension; only .jpg and .png are accepted, and
     * any other input ends in an error dialog.
     */
    public final void openAsPdf(String file) {
        // PDF 파일을 인텐트에 담는다.
        String pdfPath = null;
        if (TextUtils.isEmpty(file)) {
            DebugUtil.e(LOG_TAG, "PDF 원본 경로가 비어 있음!");
            AlertHelper.showErrorDialog(this, R.string.title_pdf_creation_failed,
                    R.string.msg_pdf_error_source_path_empty);
            return;
        }
        if (file.endsWith(".jpg")) {
            // String.replace swaps every literal ".jpg" in the path, so "/d/pageScaled.jpg"
            // becomes "/d/pageScaled.pdf".
            pdfPath = file.replace(".jpg", ".pdf");
        } else if (file.endsWith(".png")) {
            pdfPath = file.replace(".png", ".pdf");
        }
        else {
            DebugUtil.e(LOG_TAG, MessageFormat.format("PDF 변환 : 지원하지 않는 포맷의 파일[{0}]!", file));
            AlertHelper.showErrorDialog(this, R.string.title_pdf_creation_failed,
                    R.string.msg_pdf_error_not_support_format);
            return;
        }
        pdfFile = new File(pdfPath);
        // An existing PDF is reused; conversion runs only on the first request for this image.
        if (!pdfFile.exists()) {
            boolean result = ImageHelper.convertImageToPDF(file, pdfPath);
            if (!result) {
                DebugUtil.e(LOG_TAG, MessageFormat.format("PDF 변환 실패! : 원본[{0}] 출력[{1}]", file, pdfPath));
                AlertHelper.showErrorDialog(this, R.string.title_pdf_creation_failed,
                        R.string.msg_pdf_error_conversion_failed);
                return;
            }
        }
        // From Android N on, the PDF is handed over as a FileProvider content URI; older versions
        // get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setData(FileProvider.getUriForFile(this, "kr.cylevia.bizcardrecognition.provider", pdfFile));
                startActivity(intent);
            } catch (Exception e) {
                // Catches a missing viewer app and a URI that could not be built alike, and shows
                // one message for both.
                Toast.makeText(this, getString(R.string.msg_not_found_view_send), Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .setData(Uri.fromFile(pdfFile));
                startActivity(intent);

            } catch (Exception e) {
                // On older versions a failed view offers to send the PDF to another app instead.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_share_documents)
                        .setMessage(R.string.question_confirm_share_pdf)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent sendIntent = new Intent(Intent.ACTION_SEND)
                                        .setType("file/*");
                                Uri uri = FileProvider.getUriForFile(DocumentLoadTblActivity.this, "kr.cylevia.bizcardrecognition.provider", pdfFile);
                                Intent intent = sendIntent
                                        .putExtra(Intent.EXTRA_STREAM, uri)
                                        .putExtra(Intent.EXTRA_SUBJECT, "PDF")
                                        .putExtra(Intent.EXTRA_TEXT, "PDF");
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.label_cancel, null).show();
            }
        }
    }
    /**
     * Shares one of the two workbooks picked from a list. imageFile and message are not used, so
     * both callers in onClick behave the same.
     */
    public final void shareExcel(final String title, File imageFile, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("공유할엑셀선택");
        // The third entry is a cancel item; tapping it dismisses the list and does nothing else.
        final String[] listItems = new String[]{excelName1, excelName2,"취소"};



        builder.setItems(listItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                // Position 0 sends the first spreadsheet and position 1 the second, each as a
                // stream extra through a system chooser.
                if(pos == 0){
                    Intent emailSendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    File file = new File(excelPath1);
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "kr.cylevia.bizcardrecognition.provider", file);
                    emailSendIntent.putExtra(Intent.EXTRA_STREAM,uri);
                    emailSendIntent.setType("application/excel");
                    Intent intent = Intent.createChooser(emailSendIntent, getString(R.string.label_menu_share));
                    startActivity(intent);
                }else if( pos == 1 ){
                    Intent emailSendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    File file = new File(excelPath2);
                    Uri uri = FileProvider.getUriForFile(getApplicationContext(), "kr.cylevia.bizcardrecognition.provider", file);
                    emailSendIntent.putExtra(Intent.EXTRA_STREAM,uri);
                    emailSendIntent.setType("application/excel");
                    Intent intent = Intent.createChooser(emailSendIntent, getString(R.string.label_menu_share));
                    startActivity(intent);
                }

            }

        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * With showingText false the first call shows the image, hides the text, labels the button
     * "show text" and closes the keyboard; the next call reverses that.
     */
    public final void toggleView() {
        // text와 image 표시 교체
        imageView.setVisibility(showingText ? View.INVISIBLE : View.VISIBLE);
        scrollView.setVisibility(showingText ? View.VISIBLE : View.INVISIBLE);

        String showImage = getString(R.string.label_show_image);
        String showText = getString(R.string.label_show_text);

        toggleButton.setImageResource(showingText ?
                R.drawable.ic_insert_photo_black_24dp : R.drawable.ic_font_download_black_24dp);
        toggleLabel.setText(showingText ? showImage : showText);

        // 이미지 보기로 전환되면, 키보드 내림
        if (!showingText) {
            KeyboardHelper.hideKeyboard(this);
        }

        // Flipped last, so the checks above all see the state from before this call.
        showingText = !showingText;
    }

    /**
     * Writes the current editor text over the stored text; empty text is skipped, so clearing the
     * editor keeps whatever was saved before.
     */
    public final void saveText() {
        if (documentId == null) {
            return;
        }
        String text = textEditor.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            DatabaseHelper.updateDocumentText(this, documentId, text);
        }
    }
    /**
     * Unlike saveText, this takes the id as an argument, so it can run in onCreate without
     * documentId being set.
     */
    public final void saveDocumentText(int docId, String text)
    {
        if (!TextUtils.isEmpty(text))
        {
            DatabaseHelper.updateDocumentText(this, docId, text);
        }
    }

    /**
     * The launcher receives the text and locale as given; nothing is checked here for empty text
     * or a null locale.
     */
    public final void translate(String text, String locale) {
        TranslatorAppLauncher.start(this, text, locale);
    }
}
