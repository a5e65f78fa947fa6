/*
 * Shows a scanned paper-table document with three parts: the zoomable page image, the recognized
 * text in an editable view, and links to two spreadsheet files whose paths are derived from the
 * image path. onCreate reads the image path and the OCR results from the launching intent. It
 * fills the editor with getCorrectedText's line-joined text, stores the document once through
 * saveDocumentToDb, loads a native ad and decrements the stored coin count. The documentId field
 * links these steps: it is restored across recreation, set by the first save, and required by
 * saveEditedText, which writes the edited text back on every pause. Button clicks reach onClick,
 * which copies, translates, opens a PDF, offers a spreadsheet for sharing, or swaps the image and
 * text views.
 */
package kr.cylevia.bizcardrecognition;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.google.TextCorrection;
import kr.cylevia.recognitionlib.google.TranslatorAppLauncher;
import kr.cylevia.recognitionlib.image.ImageHelper;
import kr.cylevia.recognitionlib.util.AlertHelper;
import kr.cylevia.recognitionlib.util.ClipboardHelper;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.KeyboardHelper;

/**
 * 문서 이미지와 인식된 텍스트, 생성된 엑셀 파일을 보여줌.
 */
public class DocumentPaperTblActivity extends AppCompatActivity {
	static final String TAG = DocumentPaperTblActivity.class.getSimpleName();

	/**
	 * Path of the page image from the launching intent; the spreadsheet and PDF paths are all
	 * derived from it by string replacement.
	 */
	String imagePath;
	String ocrText;
	String ocrLocale;

	/**
	 * 문서 정리를 위해 사용되는 텍스트 상태
	 */
	enum TextMode { source, adjusted, }

	/**
	 * Set by openPdf to the PDF it opens or creates, and read later by the share dialog built
	 * there.
	 */
	File pdfFile;

	/** 이미지 보기 */
	ImageView imageView;
	/** 텍스트 보기 */
	EditText textEditor;
	/** 텍스트 스크롤 */
	ScrollView scrollView;

	/**
	 * Flipped at the end of each toggleView call; while false, the next toggle shows the image and
	 * hides the text, and while true it does the reverse.
	 */
	private boolean showingText = false;
	/**
	 * Which text the debug long-press shows; onCreate sets it to adjusted because the corrected
	 * text is shown first.
	 */
	private TextMode mode = TextMode.source;

	/**
	 * Spreadsheet path derived in onCreate; opened from excelLabel1's click and shared as the
	 * first choice in shareExcel.
	 */
	String excelPath1;
	private String excelName1;
	TextView excelLabel1;
	String excelPath2;
	private String excelName2;
	TextView excelLabel2;

	private ImageButton toggleButton;
	private TextView toggleLabel;

	/**
	 * Row id of the stored document; null until saveDocumentToDb succeeds, and while null the
	 * edited text is never written back.
	 */
	private Integer documentId = null;
	/** 문서 이미지 내 각 단어 위치 */
	private ArrayList<TextCorrection.Word> ocrWords = new ArrayList<>();
	/** 작업 시작 시간 */
	private long jobStartedTime;
	/** OCR 완료 시간 */
	private long ocrCompletedTime;

	/**
	 * Passed to TextCorrection.getSiteRelation so that word positions are compared along the
	 * page's text direction.
	 */
	private TextCorrection.TextDirection textDirection;

	/** 앱 광고 관리 */
	private AppOpenAdManager adManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 앱 오프닝 광고 관리자를 가져옴
		adManager = ((MyApp)getApplication()).getAppOpenAdManager();

		// 타이틀바에 아이콘 표시
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(R.drawable.ic_description_white_24dp);
		}

		setContentView(R.layout.activity_document_paper_table);

		// 타이틀을 변경함
		setTitle(" " + getString(R.string.title_paper));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		imageView = findViewById(R.id.image);
		textEditor = findViewById(R.id.text);
		// LinkMovementMethod lets links in the editor's text be followed by tapping.
		textEditor.setMovementMethod(LinkMovementMethod.getInstance());
		scrollView = findViewById(R.id.scroll);

		Intent intent = getIntent();
		// 원본 이미지 경로
		imagePath = intent.getStringExtra("extras.image");

		// Both replaceAll calls take regular expressions and replace every match, so
		// /x/pageScaled.jpg becomes /x/page1.xls and /x/page2.xls; a path without Scaled gives
		// both files the same name.
		excelPath1 = imagePath.replaceAll("Scaled", "1").replaceAll("jpg", "xls");
		excelPath2 = imagePath.replaceAll("Scaled", "2").replaceAll("jpg", "xls");

		String fileName1 = new File(excelPath1).getName();
		fileName1.substring(0, fileName1.lastIndexOf("."));
		String fileName2 = new File(excelPath2).getName();
		fileName2.substring(0, fileName2.lastIndexOf("."));


		excelLabel1 = findViewById(R.id.text_excel_1);
		excelLabel2 = findViewById(R.id.text_excel_2);

		// Each label shows the file name with its extension, and the same names become the item
		// texts in the share dialog.
		excelLabel1.setText(fileName1);
		excelLabel2.setText(fileName2);
		excelName1=fileName1;
		excelName2=fileName2;

		excelLabel1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FileProvider.getUriForFile throws if the file is outside the provider's
				// configured paths, and startActivity throws when no app handles the spreadsheet
				// type; both end in the dialog offering the Play Store page of a spreadsheet app.
				try{
					Intent fileintent = new Intent(Intent.ACTION_VIEW);
					File file = new File(excelPath1);

					Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),"kr.cylevia.bizcardrecognition.provider", file);
					fileintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					fileintent.setDataAndType(contentUri, "application/vnd.ms-excel");
					startActivity(fileintent);
				} catch (Exception e) {
					new AlertDialog.Builder(DocumentPaperTblActivity.this)
							.setTitle("연결된 프로그램이 없음")
							.setMessage("엑셀을 열기위해 구글 스프레드시트 프로그램을 설치하여야 합니다. 이동하여 설치하시겠습니까?")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.docs.editors.sheets")));
								}})
							.setNegativeButton(R.string.label_cancel, null)
							.show();
				}
			}
		});

		excelLabel2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as the first label, for the second spreadsheet.
				try{
					Intent fileintent = new Intent(Intent.ACTION_VIEW);
					File file = new File(excelPath2);

					Uri contentUri = FileProvider.getUriForFile(getApplicationContext(),"kr.cylevia.bizcardrecognition.provider", file);
					fileintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					fileintent.setDataAndType(contentUri, "application/vnd.ms-excel");
					startActivity(fileintent);
				} catch (Exception e) {
					new AlertDialog.Builder(DocumentPaperTblActivity.this)
							.setTitle("연결된 프로그램이 없음")
							.setMessage("엑셀을 열기위해 구글 스프레드시트 프로그램을 설치하여야 합니다. 이동하여 설치하시겠습니까?")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.label_confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.docs.editors.sheets")));
								}})
							.setNegativeButton(R.string.label_cancel, null)
							.show();
				}
			}
		});
		// 인식된 텍스트
		ocrText = intent.getStringExtra("extras.ocr_text");
		// OCR 텍스트 언어
		ocrLocale = intent.getStringExtra("extras.ocr_locale");
		// 문서 이미지 내 인식된 단어들
		ocrWords = intent.getParcelableArrayListExtra("extras.ocr_syllables");
		// OCR 텍스트 방향 정보
		textDirection = intent.getParcelableExtra("extras.ocr_direction");

		// 인식 시작한 시간
		jobStartedTime = intent.getLongExtra("extras.job_started", 0);
		// 인식 완료된 시간
		ocrCompletedTime = intent.getLongExtra("extras.ocr_completed", 0);

		toggleButton = findViewById(R.id.btn_toggle);
		toggleLabel = findViewById(R.id.txt_toggle);

		// Only debuggable builds get the long-press on the copy button; it swaps the editor
		// between the corrected and the raw OCR text and replaces any edits made in it.
		if (DebugUtil.isDebuggable()) {
			final ImageButton viewButton = findViewById(R.id.btn_copy);
			viewButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					String newText;
					// 보여지는 텍스트 변경
					switch (mode) {
						case source:
							// 원본 텍스트 -> 교정 텍스트
							newText = getCorrectedText();
							mode = TextMode.adjusted;
							break;
						default:
							// 교정 텍스트 -> 원본 텍스트
							newText = ocrText;
							mode = TextMode.source;
							break;
					}
					textEditor.setText(newText);

					return true;
				}
			});
		}

		// decodeFile returns null when the file is missing or not a decodable image, and a
		// built-in drawable is shown instead.
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_voice_round));
		}
		// 사진 확대 가능하도록
		PhotoViewAttacher photoAttacher = new PhotoViewAttacher(imageView);
		photoAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// 초기에는 교정된 텍스트 표시
		mode = TextMode.adjusted;
		textEditor.setText(getCorrectedText());

		// A screen recreated by a configuration change keeps the document it already stored.
		if (savedInstanceState != null && savedInstanceState.containsKey("documentId")) {
			documentId = savedInstanceState.getInt("documentId");
		}
		// Runs after the restore above, so a recreated screen keeps its id and saveDocumentToDb
		// returns early instead of inserting the document a second time.
		saveDocumentToDb();

		MobileAds.initialize(this);

		// The native ad is placed into the template view only once it has loaded; nothing else in
		// this screen waits for it.
		AdLoader adLoader =
				new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
						.forNativeAd(
								new NativeAd.OnNativeAdLoadedListener() {
									@Override
									public void onNativeAdLoaded(NativeAd nativeAd) {
										NativeTemplateStyle styles = new
												NativeTemplateStyle.Builder().withMainBackgroundColor(null).build();

										TemplateView template = findViewById(R.id.my_template);
										template.setStyles(styles);
										template.setNativeAd(nativeAd);

									}
								})
						.build();

		adLoader.loadAd(new AdRequest.Builder().build());


		// 코인 사용 처리
		consumeCoin(true);
	}

	@Override
	public void onPause() {
		// Runs before super.onPause, so each time the screen leaves the foreground the editor's
		// current text is written to the stored row.
		saveEditedText();

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a stored document has an id to keep; onCreate checks containsKey before reading it
		// back.
		if (documentId != null) {
			outState.putInt("documentId", documentId);
		}
	}

	@Override
	public void onBackPressed() {
		// Returns the launching intent unchanged as the result, so the caller gets back the same
		// extras it sent.
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	public void onClick(View view) {
		// Routes the screen's buttons by view id; the copy and translate actions use the editor's
		// current text, edits included.
		switch (view.getId()) {
			case R.id.btn_copy:
				// 텍스트 복사
				copyText(textEditor.getText().toString());
				break;
			case R.id.btn_translate:
				// 구글 번역
				translateText(textEditor.getText().toString(), ocrLocale);
				break;
			case R.id.btn_pdf:
				// PDF 문서 생성
				openPdf(imagePath);
				break;
			case R.id.btn_share:
				shareExcel(getString(R.string.text_share_subject), new File(imagePath),textEditor.getText().toString());
				break;
			case R.id.btn_toggle:
				// 표시된 화면 전환
				toggleView();
				break;
		}
	}

	private void copyText(String text) {
		// An empty editor and a failed clipboard copy both show the same empty-text message; only
		// a successful copy reports success.
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, getString(R.string.msg_empty_text_to_copy), Toast.LENGTH_LONG).show();
		} else if (ClipboardHelper.copy(this, getString(R.string.app_name_plain), text) == false) {
			Toast.makeText(this, getString(R.string.msg_empty_text_to_copy), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.msg_copied_to_clipboard), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 추출된 텍스트를 번역 전용앱으로 보냄.
	 *
	 * @param text 이미지에서 추출된 텍스트
	 * @param locale 추출된 언어
	 */
	private void translateText(String text, String locale) {
		TranslatorAppLauncher.start(this, text, locale);
	}

	/**
	 * 문서 DB에 저장
	 */
	private void saveDocumentToDb() {
		// This guard makes repeated calls insert at most one row per screen instance.
		if (documentId != null) {
			return;
		}

		// The last path segment of the returned URI is parsed as the row id; a null URI leaves
		// documentId null, and a non-numeric segment would throw NumberFormatException.
		Uri uri = DatabaseHelper.saveDocument(this, imagePath, ocrText, 3);
		if (uri != null) {
			documentId = Integer.parseInt(uri.getLastPathSegment());
		}
	}

	/**
	 * 남은 코인이 있으면 하나를 차감함
	 *
	 * @param isUnlimited 사용 가능 제한 여부
	 * @return 항상 true
	 */
	private boolean consumeCoin(boolean isUnlimited) {
		// Reads the stored count with 0 as the default and writes back one less only when it is
		// positive, so 3 becomes 2 while 0 stays 0; commit writes synchronously before the method
		// returns true.
		SharedPreferences pref = getSharedPreferences("pref_reward_ko_card", MODE_PRIVATE);
		int coinRemain = pref.getInt("key_coin_remain", 0);
		if (coinRemain > 0) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("key_coin_remain", coinRemain - 1);
			editor.commit();
		}

		return true;
	}

	/**
	 * 완료된 PDF 파일를 화면에 보여줌
	 *
	 * @param sourcePath 원본 파일 위치
	 */
	private void openPdf(String sourcePath) {
		if (TextUtils.isEmpty(sourcePath)) {
			DebugUtil.e(TAG, "PDF 원본 경로가 비어 있음!");
			AlertHelper.showErrorDialog(this, R.string.title_pdf_creation_failed, R.string.msg_pdf_error_source_path_empty);
			return;
		}

		// 출력할 PDF 경로를 정함
		String targetPath;
		// Only .jpg and .png sources are accepted; replace swaps every occurrence of the extension
		// text, so /x/page.jpg becomes /x/page.pdf.
		if (sourcePath.endsWith(".jpg")) {
			targetPath = sourcePath.replace(".jpg", ".pdf");
		} else if (sourcePath.endsWith(".png")) {
			targetPath = sourcePath.replace(".png", ".pdf");
		} else {
			DebugUtil.e(TAG, MessageFormat.format("PDF 변환 : 지원하지 않는 포맷의 파일[{0}]!", sourcePath));
			AlertHelper.showErrorDialog(this, R.string.title_pdf_creation_failed, R.string.msg_pdf_error_not_support_format);
			return;
		}

		// 기존 재사용
		pdfFile = new File(targetPath);
		// An existing PDF at the target path is opened as is, so conversion runs only on the first
		// request for each image.
		if (!pdfFile.exists()) {
			// PDF 파일 생성
			if (ImageHelper.convertImageToPDF(sourcePath, targetPath) == false) {
				DebugUtil.e(TAG, MessageFormat.format("PDF 변환 실패! : 원본[{0}] 출력[{1}]", sourcePath, targetPath));
				AlertHelper.showErrorDialog(this, R.string.title_pdf_creation_failed, R.string.msg_pdf_error_conversion_failed);
				return;
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Android 7.0 Nougat(N) 버전 이상 보안 정책
			Intent intent;

			// A missing PDF viewer is caught and reported with a toast.
			// PDF를 볼 앱이 없을 수 있음
			try {
				intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setData(FileProvider.getUriForFile(this, "kr.cylevia.bizcardrecognition.provider", pdfFile));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.msg_not_found_view_send), Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				// Older releases accept a plain file URI; if no viewer starts, the user is offered
				// to send the PDF through ACTION_SEND instead.
				Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setData(Uri.fromFile(pdfFile));
				startActivity(intent);
			} catch (Exception e) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.title_share_documents)
						.setMessage(R.string.question_confirm_share_pdf)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(R.string.label_confirm, new
								DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("file/*");
								Intent pdfIntent = share.
										putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(DocumentPaperTblActivity.this, "kr.cylevia.bizcardrecognition.provider", pdfFile)).
										putExtra(Intent.EXTRA_SUBJECT, "PDF").
										putExtra(Intent.EXTRA_TEXT, "PDF");
								startActivity(pdfIntent);
							}})
						.setNegativeButton(R.string.label_cancel, null)
						.show();
			}
		}
	}

	/**
	 * 선택한 엑셀 파일을 공유함
	 */
	private void shareExcel(String subject, File imageFile,String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(DocumentPaperTblActivity.this);
		builder.setTitle("공유할엑셀선택");
		// Indices 0 and 1 match the two spreadsheets; index 2 falls through to default and does
		// nothing, and the list dialog closes after any item is picked.
		final String[] listItems = new String[] {excelName1, excelName2, "취소"};
		builder.setItems(listItems, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton){
					case 0:
						// Each choice wraps the file in a FileProvider URI and opens a chooser; a
						// path outside the provider's configured roots makes getUriForFile throw
						// here.
						Intent shareIntent1 = new Intent(Intent.ACTION_SEND);
						File excelFile1 = new File(excelPath1);
						Uri excelUri1 = FileProvider.getUriForFile(getApplicationContext(),"kr.cylevia.bizcardrecognition.provider", excelFile1);
						shareIntent1.putExtra(Intent.EXTRA_STREAM, excelUri1);
						shareIntent1.setType("application/excel");

						Intent chooser1=Intent.createChooser(shareIntent1,getString(R.string.label_menu_share));
						startActivity(chooser1);
						break;

					case 1:
						Intent shareIntent2 = new Intent(Intent.ACTION_SEND);
						File excelFile2 = new File(excelPath2);
						Uri excelUri2 = FileProvider.getUriForFile(getApplicationContext(),"kr.cylevia.bizcardrecognition.provider", excelFile2);
						shareIntent2.putExtra(Intent.EXTRA_STREAM, excelUri2);
						shareIntent2.setType("application/excel");

						Intent chooser2=Intent.createChooser(shareIntent2,getString(R.string.label_menu_share));
						startActivity(chooser2);
						break;

					default:
						break;
				}

			}
		});
		builder.create().show();


	}

	/**
	 * 화면 전환을 함
	 */
	private void toggleView() {
		// Visibilities are computed from the flag before it flips at the end: with showingText
		// false the image becomes visible, the text is hidden, and the button offers to show text.
		imageView.setVisibility(showingText ? View.INVISIBLE : View.VISIBLE);
		scrollView.setVisibility(showingText ? View.VISIBLE : View.INVISIBLE);

		final String showText = getString(R.string.label_show_text);
		final String showImage = getString(R.string.label_show_image);
		toggleButton.setImageResource(showingText ? R.drawable.ic_insert_photo_black_24dp : R.drawable.ic_font_download_black_24dp);
		toggleLabel.setText(showingText ? showImage : showText);

		// This branch runs when the image is being shown, so the editor's keyboard does not stay
		// open over it.
		if (!showingText) {
			// 이미지를 보일 때 키보드를 숨김
			KeyboardHelper.hideKeyboard(this);
		}

		showingText = !showingText;
	}

	/**
	 * 수정된 텍스트를 DB에 저장함.
	 */
	private void saveEditedText() {
		// Without a stored row there is nothing to update, and an emptied editor is left unsaved
		// so the stored text is never overwritten with nothing.
		if (documentId == null) {
			return;
		}
		String text = textEditor.getText().toString();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// 변경된 텍스트를 DB에 업데이트함
		DatabaseHelper.updateDocumentText(this, documentId, text);
	}

	/**
	 * 페이지 분석을 하여 정리가 필요한 텍스트를 생성해서 리턴함.
	 * @return 페이지 분석 후 정리된 텍스트
	 */
	private String getCorrectedText() {
		// Text is rebuilt from its end toward its start. Each pass takes the last line that ends
		// in line breaks and uses the valid words just before and just after that break to decide
		// whether to keep the break, replace it with a space, or drop it. ocrWords is indexed by
		// character offset in ocrText; each remaining text is a prefix of ocrText, so the offsets
		// stay valid. Empty text or an empty word list returns the text unchanged.
		if (ocrText.isEmpty() || ocrWords.isEmpty()) {
			return ocrText;
		}

		DebugUtil.v(TAG, "원본 텍스트 : " + ocrText);

		String correctedText = "";
		String ocrTextTemp = ocrText;
		// insert every searched matcher group in front of buffer.
		StringBuilder searchedText = new StringBuilder();
		// 개행 문자로 끝나는 마지막 라인을 찾는 패턴
		Pattern p = Pattern.compile(".+[\\f\\n\\r]+(?!.*[\\f\\n\\r])");
		Matcher m;

		// Trace for ab\ncd\nef: pass one inserts cd\n (or cd plus a space, or cd alone) followed
		// by the tail ef and keeps ab\n; pass two handles ab\n with an empty tail; the third
		// search, on an empty string, ends the loop.
		while ((m = p.matcher(ocrTextTemp)).find()) {
			DebugUtil.v(TAG, "개행 문자 포함된 마지막 라인 : " + m.group());

			String previousLine;
			String lineText;
			String afterLine;
			String beforeLine;
			int beforeIndex, afterIndex, lineFeedStart, lineFeedEnd;

			// 개행문자를 찾아서 시작 끝 offset을 저장.
			Matcher m2 = Pattern.compile("[\\f\\n\\r]+(?!.*[\\f\\n\\r])").matcher(m.group());
			// start processing
			m2.find();
			// apply seeker matcher pattern to offset
			lineFeedStart = m.start() + m2.start();
			// Offsets of the break run are made absolute by adding the line's start, so they index
			// both ocrTextTemp and ocrWords.
			lineFeedEnd = m.start() + m2.end();

			// beforeLine ends with the previous line's break run, so afterLine is non-empty only
			// on the first pass, where it holds the unterminated tail of the text.
			beforeLine = m.start() == 0 ? "" : ocrTextTemp.substring(0, m.start());
			// 개행문자를 기준으로 앞부분을 분리
			lineText = m.group().substring(0, m2.start());
			// 개행문자를 기준으로 뒷부분을 분리
			afterLine = lineFeedEnd < ocrTextTemp.length() ? ocrTextTemp.substring(lineFeedEnd, ocrTextTemp.length()) : "";
			// previousLine is used only in the log below.
			previousLine = beforeLine.split("\n")[beforeLine.split("\n").length - 1];
			// print pattern
			DebugUtil.v(TAG, "개행 문자 기준 앞부분 : ..." + previousLine);
			DebugUtil.v(TAG, "개행 문자 제외한 부분 : " + lineText);
			DebugUtil.v(TAG, "개행 문자 기준 뒷부분 : " + afterLine);

			// 개행 문자 직전 또는 이후에 유효한 글자를 찾음
			beforeIndex = -1;
			// previous offset 숫자대로
			for (int i = lineFeedStart - 1; i >= 0; i--) {
				// Scans backward from the character before the break for the nearest non-null
				// entry with a valid region; when none exists the break is kept as is.
				if (ocrWords.get(i) == null) {
					// null은 건너뜀
					continue;
				}
				if (ocrWords.get(i).isValidRegion()) {
					beforeIndex = i;
					break;
				}
			}

			if (beforeIndex == -1) {
				// 행간 정리할 필요없이 미리 찾아둔 패턴 적용
				searchedText.insert(0, m.group() + afterLine);
			} else {
				// 개행 문자 이후에 유효한 글자를 찾음
				afterIndex = -1;
				// Searches forward from the first character after the break run through the whole
				// word list, not just the remaining text.
				for (int i = lineFeedEnd; i < ocrWords.size(); i++) {
					if (ocrWords.get(i) == null) {
						continue;
					}
					if (ocrWords.get(i).isValidRegion()) {
						afterIndex = i;
						break;
					}
				}

				if (afterIndex == -1) {
					// 행간 정리할 필요 없으므로, 찾은 순서대로 적용
					searchedText.insert(0, m.group() + afterLine);
				} else {
					TextCorrection.Word wordLeft = ocrWords.get(beforeIndex);
					TextCorrection.Word wordRight = ocrWords.get(afterIndex);
					// 이미지 내 좌표 정보를 분석하여 1차 텍스트 정제
					if (wordLeft.isValidRegion() && wordRight.isValidRegion()) {
						TextCorrection.SiteInformation info = TextCorrection.getSiteRelation(wordLeft, wordRight, textDirection);
						// spaced falls through to near, so both replace the break run with one
						// space; adjacent joins the lines directly, so cd\nef becomes cdef; any
						// other relation keeps the original break.
						switch (info.getRelation()) {
							case spaced:
								// 행간 정리하고 기본 공백으로 연결
							case near:
								// 행간 정리하고 공백으로 연결
								DebugUtil.v(TAG, MessageFormat.format("개행 문자 제거하고 공백 삽입. offset[{0}] [{1} >><< {2}]",
										lineFeedStart, wordLeft.getText(), wordRight.getText()));
								searchedText.insert(0, lineText + " " + afterLine);
								break;
							case adjacent:
								// 행간을 정리하고 연결함
								DebugUtil.v(TAG, MessageFormat.format("개행 문자 제거하고 연결. offset[{0}] [{1} >><< {2}]",
										lineFeedStart, wordLeft.getText(), wordRight.getText()));
								searchedText.insert(0, lineText + afterLine);
								break;
							default:
								// 단어간 거리가 멀면 그대로 적용
								searchedText.insert(0, m.group() + afterLine);
								break;
						}
					}
				}
			}

			// 처리한 라인 앞부분으로 계속 진행
			ocrTextTemp = beforeLine;
		}
		// 패턴을 찾지 못한 경우임
		if (ocrTextTemp.isEmpty() == false) {
			// Leftover text without a terminated line is prepended as is, but whitespace-only
			// leftover such as a leading \n gets an extra \n in front and becomes \n\n.
			if (ocrTextTemp.trim().isEmpty()) {
				searchedText.insert(0, "\n" + ocrTextTemp);
			} else {
				searchedText.insert(0, ocrTextTemp);
			}
		}
		correctedText = searchedText.toString();
		DebugUtil.v(TAG, "보정된 텍스트 : " + correctedText);

		// Falls back to the raw text when the result shrank to 70% or less: for a 100-character
		// input, a 70-character result returns the original and a 71-character one returns the
		// corrected text.
		if (correctedText.length() <= ocrText.length() * 0.7f) {
			return ocrText;
		} else {
			return correctedText;
		}
	}


}
