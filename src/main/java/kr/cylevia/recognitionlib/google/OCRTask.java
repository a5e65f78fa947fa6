/*
 * Runs text recognition on one bitmap as an Android AsyncTask and hands the outcome to a listener.
 * onPreExecute shows a progress dialog and starts a timer that publishes step messages.
 * doInBackground sends the image to the Vision API for DOCUMENT_TEXT_DETECTION, uses parseResponse
 * to map each returned word onto character slots of the full text, and saves the image as a JPEG,
 * padded to a square when asked. onPostExecute stops the timer and dismisses the dialog that
 * onPreExecute created, so the task must be started through execute for both to exist.
 */
package kr.cylevia.recognitionlib.google;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.Vertex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import kr.cylevia.recognitionlib.keystore.EncryptionUtils;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.PathHelper;
import kr.cylevia.recognitionlib.util.PreferenceHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Class : OCRTask
 * <p>
 * Description : Vision API 호출 모듈
 */
public class OCRTask extends AsyncTask<Bitmap, String, OCRTask.Result> {
    /**
     * Log tag for every DebugUtil call in this class.
     */
    public final static String TAG = OCRTask.class.getSimpleName();

    /**
     * Values set on Result.error: generic_error, network_error and google_cloud_api_stopped come
     * from doInBackground, while google_cloud_api_failed and text_direction_error come from
     * parseResponse.
     */
    public enum Error { generic_error, mobile_data_off, network_error, text_direction_error, google_cloud_api_stopped, google_cloud_api_failed }
    /**
     * Class : Result
     * <p>
     * Description : OCRTask의 결과 값을 저장하는 클래스
     */
    public static class Result {
        // Response
        public String image;
        /**
         * True only for a Result built by the counting constructor; each failure path uses the
         * three-argument constructor with false.
         */
        public boolean success;
        public boolean serviceDisabled;
        /**
         * Milliseconds from the start of doInBackground until the image has been saved.
         */
        public long elapsed;
        /**
         * Text returned by searchName, so it may start with a name line that the raw recognized
         * text lacks.
         */
        public String wholeText;
        /**
         * Holds one slot per character of wholeText, with the word whose match covers that
         * character or null where no located word with a region does.
         */
        public ArrayList<TextCorrection.Word> texts;
        public TextCorrection.TextDirection direction;
        /**
         * Locale of the first annotation, the whole-text block.
         */
        public String locale;
        public Error error;

        /**
         * textCount only sets the initial capacity; image and error stay null until set.
         */
        public Result(int textCount) {
            success = true;
            serviceDisabled = false;
            texts = new ArrayList<>(textCount);
        }

        /**
         * Only appends: nulls up to from, then word up to to, so slots below the current size are
         * never overwritten and calls must come in increasing position. Example: with size 3, from
         * 5 and to 8, slots 3 and 4 get null and 5 to 7 get word. With size 6 and the same bounds,
         * only slots 6 and 7 get word.
         */
        public void fillTexts(TextCorrection.Word word, int from, int to) {
            if (texts.size() < from) {
                for (int i = texts.size(); i < from; ++i) {
                    texts.add(null);
                }
            }

            for (int i = texts.size(); i < to; ++i) {
                texts.add(word);
            }
        }

        /**
         * Appends nulls until texts holds size slots; a longer list is left as is.
         */
        public void padTexts(int size) {
            if (texts.size() < size) {
                for (int i = texts.size(); i < size; ++i) {
                    texts.add(null);
                }
            }
        }

        /**
         * texts stays null here, so a listener must check success before reading texts or
         * direction.
         */
        public Result(boolean success, boolean serviceDisabled, Error error) {
            this.success = success;
            this.serviceDisabled = serviceDisabled;
            this.error = error;
        }

        public void setDirection(TextCorrection.TextDirection direction) { this.direction = direction; }
    }

    public static final int MAX_BITMAP_WIDTH_OR_HEIGHT = 1200;
    /**
     * Passed with encryptedApiKey to EncryptionUtils.decByKey in doInBackground; being static, it
     * is shared by every task.
     */
    public static String key = "YOUR_DECRYPTION_KEY";
    /** Root URL of the Vision service; runs and tests point it at a stand-in. */
    public static String rootUrl = Vision.DEFAULT_ROOT_URL;
    /**
     * Called from onPostExecute on the UI thread.
     */
    public OCRTaskListener listener;
    /**
     * Supplies the dialog's context, the package name and signature headers, and the context for
     * the recognition counter.
     */
    public final AtomicReference<Context> contextRef = new AtomicReference<>();
    /**
     * Created in onPreExecute and dismissed in onPostExecute.
     */
    public CustomProgressDialog progressDialog;
    /**
     * Started in onPreExecute and cancelled in onPostExecute, which also ends its thread.
     */
    public Timer timer;
    /**
     * Set in doInBackground; if decryption throws, it keeps its earlier value (null on a first
     * run) and is still passed to the request initializer.
     */
    public String apiKey;
    public String encryptedApiKey = "YOUR_ENCRYPTED_API_KEY";
    /**
     * Decides on each timer tick whether the progress message moves to the next step.
     */
    public Random random = new Random();

    public String dialogMessage;
    /**
     * progressStep1 to progressStep4 are published in this order by the timer task.
     */
    public String progressStep1;
    public String progressStep2;
    public String progressStep3;
    public String progressStep4;

    /**
     * Zero selects the square-padding save when both word positions are positive; any other value
     * saves the image unpadded.
     */
    public int padToSquare;

    public OCRTask(Context context, OCRTaskListener listener, String dialogMessage, String progressStep1, String progressStep2, String progressStep3, String progressStep4, int padToSquare) {
        this.contextRef.set(context);
        this.listener = listener;
        this.dialogMessage = dialogMessage;
        this.progressStep1 = progressStep1;
        this.progressStep2 = progressStep2;
        this.progressStep3 = progressStep3;
        this.progressStep4 = progressStep4;

        this.padToSquare = padToSquare;
    }

    /**
     * Interface : OCRTaskListener
     * <p>
     * Description : 구글 Vision API 호출에 따른 결과값을 처리하기 위하여 사용하는 리스너
     */
    public interface OCRTaskListener {
        /**
         * Receives null when doInBackground was given a null bitmap.
         */
        void onOCRCompletedEvent(Result result);
    }

    /**
     * searchName compares whole single-character lines against these entries with a linear scan.
     */
    public static String[] nameCharTable = {
            "김", "이", "박", "최", "정", "강", "조", "윤", "장", "임", "한", "오", "서", "신", "권", "황", "안", "송", "전", "홍",
            "유", "고", "문", "양", "손", "배", "백", "허", "남", "심", "노", "하", "곽", "성", "차", "주", "우", "구", "민", "류",
            "진", "나", "지", "엄", "채", "원", "천", "방", "공", "현", "함", "변", "염", "여", "추", "도", "소", "석", "선", "설",
            "마", "길", "연", "위", "표", "명", "기", "반", "라", "왕", "금", "옥", "육", "인", "맹", "제", "모", "탁", "국", "어",
            "은", "편", "용", "예", "경", "봉", "사", "부", "가", "복", "태", "목", "형", "계", "피", "두", "감", "음", "빈", "동",
            "온", "호", "범", "좌", "팽", "승", "간", "상", "시", "갈", "단", "견", "당", "화", "창", "옹", "순", "빙", "종", "풍",
            "대", "엽", "궁", "아", "평", "독", "내", "판", "리", "매", "초", "궉", "낭", "로", "묵", "근", "점", "탄", "해", "랑",
            "만", "필", "돈", "운", "곡", "야", "섭", "자", "포", "후", "담", "림", "학", "수", "요", "총", "삼", "애", "묘", "뇌",
            "려", "뢰", "교", "미", "비", "관", "무", "영", "등", "란", "산", "증", "난", "망", "다", "번", "보", "완", "탕"
    };

    /*
    *       <searchName>
    *       Description : 비전 API가 인식한 텍스트에서 사람의 이름에 해당하는 정보를 처리하는 함수
    *       Parameters : textFull : 정제되지 않은 텍스트 라인
    *       Return value : 성과 이름 정보까지 처리한 문자열
    */
    public static String searchName(String textFull) {
        // Stays null unless at least one Hangul line follows the matched start line.
        String foundName = null;

        // Without newlines there is one line, and the check below needs at least six lines, so
        // such text never gets a name.
        String[] textArray = textFull.split("\\n");
        int nameStartIndex = -1;

        // 성씨 목록에 있는 한 글자 줄 중 첫 번째를 이름의 시작으로 본다
        searchLoop:
        for (int index = 0; index < textArray.length; ++index) {
            // Only one-character lines can start a name.
            if (textArray[index].length() == 1) {
                for (int nameIndex = 0; nameIndex < nameCharTable.length; ++nameIndex) {
                    if (textArray[index].equals(nameCharTable[nameIndex])) {
                        nameStartIndex = index;
                        break searchLoop;
                    }
                }
            }
        }

        // Requires more than five lines in all. An index past the end throws inside the try before
        // any assignment, so a start in the last three lines leaves foundName null even when the
        // following lines would match.
        if (nameStartIndex >= 0 && textArray.length > 5) {
            try {
                // Each following line must be one Hangul jamo or syllable. Example: lines 김, 철, 수,
                // 1990 match three lines and give 김철수, because 1990 has four characters.
                if (textArray[nameStartIndex + 1].length() == 1 && textArray[nameStartIndex + 1].matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                    if (textArray[nameStartIndex + 2].length() == 1 && textArray[nameStartIndex + 2].matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                        if (textArray[nameStartIndex + 3].length() == 1 && textArray[nameStartIndex + 3].matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                            foundName = textArray[nameStartIndex] + textArray[nameStartIndex + 1] + textArray[nameStartIndex + 2] + textArray[nameStartIndex + 3];
                        } else {
                            foundName = textArray[nameStartIndex] + textArray[nameStartIndex + 1] + textArray[nameStartIndex + 2];
                        }
                    } else {
                        foundName = textArray[nameStartIndex] + textArray[nameStartIndex + 1];
                    }
                }
            } catch (Exception e) {
            }
        }

        // Each piece is one character, so a found name is two to four long; a null result returns
        // the input unchanged.
        if (foundName == null || foundName.length() < 2 || foundName.length() > 4) {
            return textFull;
        } else {
            // parseResponse depends on the prefix being at the start: for 김철수 it is nine
            // characters, which become namePrefixLength.
            return "이름 : " + foundName + "\n" + textFull;
        }
    }

    /**
     * Both inputs are recycled, so callers must not touch them afterward. The result starts as the
     * top image stretched to the combined height, then the top is drawn at the origin and the
     * bottom from the top's height down; 1200x200 over 1200x800 gives 1200x1000, and a wider
     * bottom is clipped to the top's width.
     */
    public final Bitmap stackBitmaps(Bitmap topBitmap, Bitmap bottomBitmap) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        options.inPurgeable = true;

        Bitmap mergedBitmap = Bitmap.createScaledBitmap(topBitmap, topBitmap.getWidth(), topBitmap.getHeight() + bottomBitmap.getHeight(), true);
        Paint mergeBitmapPaint = new Paint();
        mergeBitmapPaint.setDither(true);
        mergeBitmapPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Canvas c = new Canvas(mergedBitmap);
        c.drawBitmap(topBitmap, 0, 0, mergeBitmapPaint);
        c.drawBitmap(bottomBitmap, 0, topBitmap.getHeight(), mergeBitmapPaint);
        topBitmap.recycle();
        bottomBitmap.recycle();

        return mergedBitmap;
    }

    /**
     * Reads only the first response: annotation 0 is the whole text and the rest are single words
     * in reading order.
     */
    public final Result parseResponse(BatchAnnotateImagesResponse response) {
        // Response
        List<AnnotateImageResponse> responses = response.getResponses();
        // Throws when the response list is empty, since only an annotation list that is null or
        // short is checked.
        List<EntityAnnotation> textAnnotations =  responses.get(0).getTextAnnotations();

        // Fewer than two annotations means no words to place, reported as google_cloud_api_failed.
        if (textAnnotations == null || textAnnotations.isEmpty() || textAnnotations.size() == 1) {
            return new Result(false, false, Error.google_cloud_api_failed);
        }

        String wholeText = textAnnotations.get(0).getDescription();

        // The capacity comes from the raw text, which is shorter than wholeText when a name line
        // is added.
        Result result = new Result(wholeText.length());
        result.locale = textAnnotations.get(0).getLocale();

        result.wholeText = searchName(wholeText);
        // Slots follow result.wholeText, so words are searched after any name line prepended there.
        final int namePrefixLength = result.wholeText.length() - wholeText.length();

        ArrayList<TextCorrection.Word> words = new ArrayList<>(textAnnotations.size() - 1);
        DebugUtil.v(TAG, "whole text : [" + result.wholeText + "]");
        // Matching starts after the name line so that a word never binds to the prefix.
        int searchStartIndex = namePrefixLength;
        for (int i = 1; i < textAnnotations.size(); ++i) {
            String wordText = textAnnotations.get(i).getDescription();
            BoundingPoly poly = textAnnotations.get(i).getBoundingPoly();
            List<Vertex> vertices = poly.getVertices();

            // Words are matched in order, each after the end of the previous match. Example: for
            // "ab cd ab" the words ab, cd, ab land at 0 to 2, 3 to 5 and 6 to 8 rather than all at
            // 0.
            int wordStartIndex = result.wholeText.indexOf(wordText, searchStartIndex);
            if (wordStartIndex >= 0) {
                int wordEndIndex = wordStartIndex + wordText.length();

                StringBuilder logBuilder = new StringBuilder(MessageFormat.format("WORD[{0}~{1}] : {2} vertices = '{'", wordStartIndex, wordEndIndex, wordText));
                for (Vertex vertex : vertices) {
                    logBuilder.append(MessageFormat.format("({0},{1}), ", vertex.getX(), vertex.getY()));
                }
                logBuilder.append("} >> ");

                TextCorrection.Word word = new TextCorrection.Word(wordText, vertices);
                // Only words with a usable region are kept for alignment; the others still occupy
                // their slots as null.
                if (word.hasRegion()) {
                    TextCorrection.Region region = word.getRegion();
                    logBuilder
                            .append(MessageFormat.format(
                                    "({0},{1})-({2},{3})-({4},{5})-({6},{7})",
                                    (int) region.firstCorner.x, (int) region.firstCorner.y,
                                    (int) region.secondCorner.x, (int) region.secondCorner.y,
                                    (int) region.fourthCorner.x, (int) region.fourthCorner.y,
                                    (int) region.thirdCorner.x, (int) region.thirdCorner.y
                            ));
                    DebugUtil.v(TAG, logBuilder.toString());

                    words.add(word);

                    result.fillTexts(word, wordStartIndex, wordEndIndex);
                } else {
                    result.fillTexts(null, wordStartIndex, wordEndIndex);

                    StringBuilder polyLogBuilder = new StringBuilder("poly entries {");
                    for (Map.Entry<String, Object> coordinate : poly.entrySet()) {
                        polyLogBuilder.append(MessageFormat.format("({0},{1}),", coordinate.getKey(), coordinate.getValue()));
                    }
                    polyLogBuilder.append("}");

                    DebugUtil.w(TAG, MessageFormat.format("TextRecognition : invalid word vertices [{0}] [{1}]", logBuilder.toString(), polyLogBuilder.toString()));
                }

                // A missed word leaves this unchanged, so the next word is searched from the same
                // place.
                searchStartIndex = wordEndIndex;
            } else {
                // Slots of an unfound word are filled later by nulls from fillTexts or padTexts.
                DebugUtil.d(TAG, MessageFormat.format("WORD[{0}] not found. search started {1}", wordText, searchStartIndex));
            }
        }

        // Pads texts to the length of the returned text, so getTextDirection gets at least one
        // slot per character of the unmodified text, whose slots follow the name line.
        result.padTexts(result.wholeText.length());

        // getTextDirection gets the raw text with the slots after the name prefix, so the two line
        // up character by character; a null direction fails the whole result.
        TextCorrection.TextDirection direction = TextCorrection.getTextDirection(wholeText,
                new ArrayList<>(result.texts.subList(namePrefixLength, result.texts.size())));
        if (direction == null) {
            DebugUtil.e(TAG, "텍스트 방향 확인 실패!");
            return new Result(false, false, Error.text_direction_error);
        }

        result.setDirection(direction);

        // Only words with a region are realigned to the direction found above.
        for (TextCorrection.Word word : words) {
            word.alignToDirection(direction);
        }

        return result;
    }

    /**
     * Returns an opaque white ARGB_8888 bitmap; a width or height of zero or less makes
     * createBitmap throw IllegalArgumentException, which saveSquareBitmap catches.
     */
    public final Bitmap createWhiteBitmap(int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(result, width, height, null);

        return result;
    }

    /**
     * 비트맵을 전송할 수 있는 포맷으로 변환한다.
     *
     * @param bitmap 변환할 비트맵
     * @return 변환된 이미지 객체
     */
    public final Image toImage(Bitmap bitmap) {
        // Compresses the whole bitmap as WEBP at quality 70 into memory before encoding.
        Image base64EncodedImage = new Image();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 70, byteArrayOutputStream);
        byte[] imageBytes = byteArrayOutputStream.toByteArray();

        // Base64 encode the WEBP
        base64EncodedImage.encodeContent(imageBytes);

        return base64EncodedImage;
    }

    /**
     * 시간을 로깅하기 위해 사용하는 함수
     *
     * @param step 작업 우선 번호
     * @param start 시작 시간
     * @param message 로깅 메세지
     * @return 현재 시간을 반환해줌
     */
    public final long logElapsed(int step, long start, String message) {
        // Returns the current time so callers chain phases: with start 1000 and a current time of
        // 1350 it logs "1 [350 msec] make request" and returns 1350 as the next phase's start.
        long current = System.currentTimeMillis();
        DebugUtil.d(TAG, String.format(Locale.getDefault(), "%d [%d msec] %s", step, current - start, message));
        return current;
    }

    @Override
    public void onPreExecute() {
        progressDialog = new CustomProgressDialog(contextRef.get(), dialogMessage);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(dialogMessage);
        progressDialog.show();

        // Runs on the timer's thread; publishProgress hands the current step's message to
        // onProgressUpdate on the UI thread.
        TimerTask timerTask = new TimerTask() {
            int step = 0;
            @Override
            public void run() {
                switch (step) {
                    case 0: publishProgress(progressStep1); break;
                    case 1: publishProgress(progressStep2); break;
                    case 2: publishProgress(progressStep3); break;
                    case 3: publishProgress(progressStep4); break;
                }

                // nextInt(10) returns 0 to 9, so values 7 to 9 advance the step, three ticks in
                // ten on average. Once step passes 3, no case matches and nothing more is
                // published.
                if (random.nextInt(10) > 6) {
                    step++;
                }
            }
        };

        timer = new Timer();
        // First tick after 2000 ms, then one every 1000 ms until onPostExecute cancels the timer.
        timer.schedule(timerTask, 2000, 1000);

        super.onPreExecute();
    }

    /**
     * Returns the saved file's absolute path, or null for a null image or a failed write, and
     * recycles realImage whether or not the write succeeds.
     */
    public final String saveSquareBitmap(Bitmap realImage, double firstWordY, double lastWordY) {
        String file = null;

        if (realImage == null) {
            return null;
        }

        Bitmap paddingTopBitmap, paddingBottomBitmap, rotatedRealImage;

        int newBitmapWidth = realImage.getWidth();
        int newBitmapHeight = realImage.getHeight();

        // A first word whose top y exceeds the last word's is turned 180 degrees, which maps y to
        // height minus y and puts the first word above the last.
        if (firstWordY > lastWordY) {
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            rotatedRealImage = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), matrix, true);
        } else {
            rotatedRealImage = null;
        }

        // Pads top and bottom with white strips of half the width-minus-height difference. For
        // example, 1200x800 gives two 200-pixel strips and a 1200x1200 result. An odd difference
        // loses one pixel: 1200x799 gives 1199 rows. When the height is not smaller than the
        // width, the strip height is 0 or negative, createBitmap throws and the image is saved
        // unpadded, as the caller does on a failure.
        int paddingWidth = newBitmapWidth - newBitmapHeight;

        try {
            paddingTopBitmap = createWhiteBitmap(newBitmapWidth, paddingWidth / 2);
            paddingBottomBitmap = createWhiteBitmap(newBitmapWidth, paddingWidth / 2);
        } catch (Exception e) {
            // The fallback still saves and recycles realImage, and the path it returns is this
            // method's result.
            return saveBitmap(realImage);
        }

        Bitmap topStackedBitmap, stackedBitmap;

        if (rotatedRealImage == null) {
            // The padding strip comes first, so the image starts paddingWidth / 2 rows down.
            topStackedBitmap = stackBitmaps(paddingTopBitmap, realImage);
        } else {
            topStackedBitmap = stackBitmaps(paddingTopBitmap, rotatedRealImage);
        }

        // stackBitmaps has recycled topStackedBitmap's inputs, and this call recycles
        // topStackedBitmap and the bottom strip.
        stackedBitmap = stackBitmaps(topStackedBitmap, paddingBottomBitmap);

        String filename;

        // Built from the current time to the second, with the pattern yyyyMMdd_HHmmss.
        filename = "JPEG_" + (new DateTime()).toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss")) + "_Scaled";

        try {
            // Images go into PathHelper's dated app folder.
            File storageDir = PathHelper.getAppImageDirWithDate();
            File imageFile = new File(storageDir, filename + ".jpg");
            // Only a missing file that cannot be created is logged; the FileOutputStream below
            // truncates and overwrites an existing one. Names have one-second resolution, so two
            // saves in the same second write the same file.
            if (!imageFile.exists() && !imageFile.createNewFile()) {
                DebugUtil.e(TAG, String.format(Locale.getDefault(), "파일(%s) 생성 실패", imageFile.getAbsolutePath()));
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // JPEG at quality 50; the bytes are written in one call.
            stackedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);

            byte[] image = outputStream.toByteArray();
            FileOutputStream imageOutput = new FileOutputStream(imageFile);
            imageOutput.write(image);
            imageOutput.flush();
            imageOutput.close();
            // Set only after the write succeeds; an IOException leaves file null.
            file = imageFile.getAbsolutePath();

            DebugUtil.d(TAG, "save bitmap = " + file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        paddingTopBitmap.recycle();
        paddingBottomBitmap.recycle();
        // realImage is recycled here even when the rotated copy was stacked, so the caller's
        // bitmap is unusable afterward.
        realImage.recycle();
        stackedBitmap.recycle();
        topStackedBitmap.recycle();

        if (rotatedRealImage != null) {
            rotatedRealImage.recycle();
        }

        return file;
    }

    /**
     * Saves bitmap unchanged as a quality-50 JPEG in the same dated folder and name scheme as
     * saveSquareBitmap, then recycles it; returns the path, or null on a null bitmap or write
     * failure.
     */
    public final String saveBitmap(Bitmap bitmap) {
        String file = null;

        if (bitmap == null) {
            return null;
        }

        String filename;

        filename = "JPEG_" + (new DateTime()).toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss")) + "_Scaled";

        try {
            File storageDir = PathHelper.getAppImageDirWithDate();
            File imageFile = new File(storageDir, filename + ".jpg");
            // An existing file is overwritten by the stream below; only a failed creation is
            // logged.
            if (!imageFile.exists() && !imageFile.createNewFile()) {
                DebugUtil.e(TAG, String.format(Locale.getDefault(), "파일(%s) 생성 실패", imageFile.getAbsolutePath()));
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);

            byte[] image = outputStream.toByteArray();
            FileOutputStream imageOutput = new FileOutputStream(imageFile);
            imageOutput.write(image);
            imageOutput.flush();
            imageOutput.close();
            file = imageFile.getAbsolutePath();

            DebugUtil.d(TAG, "save bitmap = " + file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even when the write failed, so the caller cannot reuse the bitmap.
        bitmap.recycle();

        return file;
    }

    /**
     * Runs on a worker thread; params[0] is the only bitmap read.
     */
    @Override
    public Result doInBackground(Bitmap... params) {
        long start = System.currentTimeMillis();

        Bitmap realImage = params[0];

        // A null result goes unchanged to the listener through onPostExecute.
        if (realImage == null) {
            return null;
        }

        long step = System.currentTimeMillis();

        try {
            // Any decryption failure is ignored, and the request is made with whatever apiKey
            // holds.
            apiKey = EncryptionUtils.decByKey(key, encryptedApiKey);
        } catch (Exception e) {
        }

        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();

        JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
        // Adds the app's package name and signing certificate to each request, the headers that
        // Google API keys restricted to Android apps are checked against.
        VisionRequestInitializer visionRequestInitializer = new VisionRequestInitializer(apiKey) {
            @Override
            public void initializeVisionRequest(VisionRequest<?> visionRequest) throws IOException {
                super.initializeVisionRequest(visionRequest);

                String packageName = OCRTask.this.contextRef.get().getPackageName();
                visionRequest.getRequestHeaders().set("X-Android-Package", packageName);

                String sig = PackageManagerUtils.getSignature(OCRTask.this.contextRef.get().getPackageManager(), packageName);

                visionRequest.getRequestHeaders().set("X-Android-Cert", sig);
            }
        };

        // No HttpRequestInitializer; per-request setup comes from the Vision initializer set next.
        Vision.Builder builder = new Vision.Builder(httpTransport, jsonFactory, null);
        builder.setVisionRequestInitializer(visionRequestInitializer);
        // The static rootUrl applies to every task built afterward.
        builder.setRootUrl(rootUrl);
        Vision vision = builder.build();

        // create a structure to send our image to the cloud
        List<Feature> features = new ArrayList<>();
        Feature textDetection = new Feature();
        // Dense document text detection; maxResults 1 limits the results returned for this
        // feature.
        textDetection.setType("DOCUMENT_TEXT_DETECTION");
        textDetection.setMaxResults(1);
        features.add(textDetection);

        List<AnnotateImageRequest> requests = new ArrayList<>();
        AnnotateImageRequest request = new AnnotateImageRequest();

        // Only realImage is sent; a batch of one request gives one response for parseResponse.
        request.setImage(toImage(realImage));
        request.setFeatures(features);
        requests.add(request);

        BatchAnnotateImagesRequest batchAnnotateImagesRequest = new BatchAnnotateImagesRequest();
        batchAnnotateImagesRequest.setRequests(requests);
        Vision.Images.Annotate annotateRequest;

        try {
            // Building the request can throw IOException, reported as generic_error.
            annotateRequest = vision.images().annotate(batchAnnotateImagesRequest);

            if (annotateRequest == null) {
                throw new NullPointerException("annotateRequest is null!");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new Result(false, false, Error.generic_error);
        }

        // The request body is sent without gzip compression.
        annotateRequest.setDisableGZipContent(true);
        step = logElapsed(1, step, "make request");

        BatchAnnotateImagesResponse response;
        try {
            // Exceptions are tried in order: host lookup failure, then a JSON error reply, then
            // anything else.
            response = annotateRequest.execute();
        } catch (UnknownHostException e) {
            if (DebugUtil.isDebuggable()) {
                e.printStackTrace();
            }

            // UnknownHostException means the host name could not be resolved, reported as
            // network_error.
            return new Result(false, false, Error.network_error);
        } catch (GoogleJsonResponseException e) {
            if (DebugUtil.isDebuggable()) {
                e.printStackTrace();
            }

            // Only a 400 reply whose message is one of these two exact texts counts as
            // google_cloud_api_stopped; any other wording is generic_error.
            GoogleJsonError err = e.getDetails();
            if (err != null && err.getCode() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST
                    && (
                            "API key not valid. Please pass a valid API key.".equals(err.getMessage())
                            || "API key expired. Please renew the API key.".equals(err.getMessage())
                    )) {
                return new Result(false, false, Error.google_cloud_api_stopped);
            } else {
                return new Result(false, false, Error.generic_error);
            }
        } catch (Exception e) {
            if (DebugUtil.isDebuggable()) {
                e.printStackTrace();
            }

            return new Result(false, false, Error.generic_error);
        }

        // Response

        List<AnnotateImageResponse> responses = response.getResponses();
        // Collects the y of the first vertex of every annotation, in response order. Entry 0 is
        // the whole-text block and entry 1 the first word, so firstWordY below is the first
        // word's top and lastWordY the last word's. Any exception, such as a null annotation list,
        // a missing y or more than 1024 entries, stops the loop and keeps what was gathered so
        // far.
        int[] arrayDocumentY = new int[1024];
        // Number of y values stored, which also gives the index of the next free slot.
        int countDocumentY = 0;
        try {
            for (AnnotateImageResponse res : responses) {
                List<EntityAnnotation> textAnnotations =  res.getTextAnnotations();
                for (EntityAnnotation annotation : textAnnotations) {
                    BoundingPoly poly = annotation.getBoundingPoly();
                    List<Vertex> vertices = poly.getVertices();
                    arrayDocumentY[countDocumentY] = vertices.get(0).getY();
                    countDocumentY++;
                }
            }
        } catch (Exception e) {
        }
        int firstWordY = 0;
        int lastWordY = 0;

        // With only one entry, index 1 is still 0, so firstWordY stays 0 and the plain save path
        // is taken.
        if (countDocumentY > 0) {
            // Entry 1 is the first word; entry countDocumentY - 1 is the last annotation gathered.
            firstWordY = arrayDocumentY[1];
            lastWordY = arrayDocumentY[countDocumentY - 1];
        }

        // Logs the time spent executing the request and starts timing the parse and save phase.
        step = logElapsed(2, step, "execute request");

        // Response
        Result result = parseResponse(response);

        // save image
        if (padToSquare == 0) {
            // A save failure or an exception from saveSquareBitmap falls back to saving the image
            // unpadded.
            try {
                if (firstWordY > 0 && lastWordY > 0) {
                    result.image = saveSquareBitmap(realImage, firstWordY, lastWordY);
                } else {
                    result.image = saveBitmap(realImage);
                }
            } catch (Exception e) {
                result.image = saveBitmap(realImage);
            }
        } else {
            result.image = saveBitmap(realImage);
        }

        // Total elapsed time, counted from the start of doInBackground.
        result.elapsed = logElapsed(3, step, "analyze request") - start;

        // Counted for every response that got this far, including ones parseResponse marked as
        // failed.
        PreferenceHelper.increaseRecognitionCount(contextRef.get());

        return result;
    }

    @Override
    public void onProgressUpdate(String... values) {
    }

    /**
     * Runs on the UI thread: cancelling the timer stops its ticks before the dialog closes, and
     * the listener gets the result, which may be null.
     */
    @Override
    public void onPostExecute(Result result) {
        timer.cancel();
        progressDialog.dismiss();
        listener.onOCRCompletedEvent(result);
    }
}
