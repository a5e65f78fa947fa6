/*
 * Sends one bitmap to the Vision service for DOCUMENT_TEXT_DETECTION as an Android AsyncTask, and
 * turns the reply into a Result, two .xls grids and a scaled JPEG. doInBackground decrypts the API
 * key, encodes the bitmap, runs the request and maps network or key failures to Error values. On
 * success, toResult checks the text annotations and calls writeFirstWorkbook and then
 * writeSecondWorkbook; each cuts the symbol stream into WordBox runs, finds the most common tilt
 * of their top edges, rotates every box back, snaps boxes on one text line to a shared y0 and lays
 * them out as rows and columns of a jxl sheet. imageName is set in doInBackground and feeds
 * fileBaseName, which the workbook writers set and saveScaledBitmap reads, so the image is saved
 * only after toResult has run. onPreExecute opens a progress dialog and starts a status timer, and
 * onPostExecute stops both and hands the Result to the listener.
 */
package kr.cylevia.recognitionlib.google;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Block;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.Page;
import com.google.api.services.vision.v1.model.Paragraph;
import com.google.api.services.vision.v1.model.Symbol;
import com.google.api.services.vision.v1.model.TextAnnotation;
import com.google.api.services.vision.v1.model.Word;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import kr.cylevia.recognitionlib.keystore.EncryptionUtils;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.LocalPathHelper;
import kr.cylevia.recognitionlib.util.PreferenceHelper;

public class TBLOCRTask extends AsyncTask<Object, String, TBLOCRTask.Result> {
    /**
     * Static, so every task instance shares it; doInBackground passes it with encryptedKey to
     * EncryptionUtils.decByKey to get apiKey, and it is read nowhere else.
     */
    public static String key = "YOUR_DECRYPTION_KEY";
    /** Root URL of the Vision service; runs and tests point it at a stand-in. */
    public static String rootUrl = Vision.DEFAULT_ROOT_URL;
    /**
     * Tag on every DebugUtil line this class writes, including the numbered timing lines from
     * logElapsed.
     */
    public static final String TAG = TBLOCRTask.class.getSimpleName();
    public static final int MAX_BITMAP_WIDTH_OR_HEIGHT = 1200;

    /**
     * Holds the same Context as the plain context field. This copy supplies the dialog's context,
     * the package name and signature headers on the worker thread, and the recognition counter.
     */
    public final AtomicReference<Context> contextRef = new AtomicReference<>();
    /**
     * Gets exactly one onTBLOCRCompletedEvent call, from onPostExecute on the UI thread; the
     * Result it gets is null when doInBackground was given a null bitmap.
     */
    public TBLOCRTaskListener listener;
    /**
     * Created and shown in onPreExecute and dismissed in onPostExecute, so it exists only between
     * those two calls.
     */
    public CustomProgressDialog progressDialog;
    /**
     * Created in onPreExecute to tick the status messages; onPostExecute cancels it, which stops
     * further ticks.
     */
    public Timer timer;
    /**
     * Decides on each timer tick whether the status step moves on; see the TimerTask in
     * onPreExecute.
     */
    public Random random = new Random();
    /**
     * Plain key produced from encryptedKey in doInBackground and given to the
     * VisionRequestInitializer; if decryption throws, it keeps its old value, which is null on a
     * fresh task.
     */
    public String apiKey;

    /**
     * Text of the progress dialog, set once in the constructor and passed to both the dialog
     * constructor and setMessage.
     */
    public String message;
    /**
     * The four status strings are published in the order first, second, third, fourth; each
     * repeats on every tick until a random draw moves the step on.
     */
    public String firstStatus;
    public String secondStatus;
    public String thirdStatus;
    public String fourthStatus;

    /**
     * Base name of the input image without its .jpg part, set in doInBackground and used by both
     * workbook writers to name their output.
     */
    public String imageName = "";
    /**
     * Filled by each workbook writer from imageName; saveScaledBitmap reads it, so a run that
     * never reached the writers saves its image under the bare name "Scaled.jpg".
     */
    public String fileBaseName = "";
    /**
     * Ciphertext of the service key; it becomes usable only after decByKey with key in
     * doInBackground.
     */
    public String encryptedKey = "YOUR_ENCRYPTED_API_KEY";
    /**
     * Same Context as contextRef; the workbook writers and saveScaledBitmap read it to find the
     * dated image directory.
     */
    public Context context;

    /**
     * Stores the context twice (contextRef and context) and keeps the dialog text and the four
     * status strings for onPreExecute.
     */
    public TBLOCRTask(Context context, TBLOCRTaskListener listener, String message, String firstStatus, String secondStatus, String thirdStatus, String fourthStatus) {
        contextRef.set(context);
        this.listener = listener;
        this.message = message;
        this.firstStatus = firstStatus;
        this.secondStatus = secondStatus;
        this.thirdStatus = thirdStatus;
        this.fourthStatus = fourthStatus;
        this.context = context;
    }

    /**
     * Callback that receives the outcome on the UI thread once onPostExecute has cancelled the
     * timer and dismissed the dialog.
     */
    public interface TBLOCRTaskListener {
        void onTBLOCRCompletedEvent(Result result);
    }

    /**
     * In this class, generic_error covers request build failures and unexpected execute errors,
     * and network_error covers an unresolved host. google_cloud_api_stopped is a 400 with an
     * invalid or expired key message, google_cloud_api_failed means too few text annotations, and
     * text_direction_error is any exception from the workbook writers.
     */
    public enum Error {
        generic_error,
        mobile_data_off,
        network_error,
        text_direction_error,
        google_cloud_api_stopped,
        google_cloud_api_failed,
    }

    /**
     * Carries the outcome to the listener. The int constructor leaves success true and error null;
     * toResult adds wholeText and locale, and doInBackground adds image and elapsed to any Result
     * that came back from toResult.
     */
    public static class Result {
        public String wholeText;
        public String locale;
        public ArrayList<TextCorrection.Word> texts;
        public boolean success = true;
        public boolean serviceDisabled = false;
        public Error error;
        public String image;
        public TextCorrection.TextDirection direction;
        /**
         * Milliseconds from the start of doInBackground to the end of saving the scaled image,
         * taken from the last logElapsed timestamp.
         */
        public long elapsed;

        /**
         * Failure constructor; texts, wholeText and locale stay null, so listeners should read
         * error before touching text fields.
         */
        public Result(boolean success, boolean serviceDisabled, Error error) {
            this.success = success;
            this.serviceDisabled = serviceDisabled;
            this.error = error;
        }

        /**
         * length is only the starting capacity of texts; toResult passes the character count of
         * the whole recognised text.
         */
        public Result(int length) {
            texts = new ArrayList<>(length);
        }
    }

    /**
     * Reads only the first response, because doInBackground sends exactly one image per batch. It
     * needs at least two text annotations, then writes both workbooks from the full text
     * annotation. Any exception from either writer replaces the whole result with
     * text_direction_error.
     */
    public final Result toResult(BatchAnnotateImagesResponse response) {
        List<EntityAnnotation> annotations = response.getResponses().get(0).getTextAnnotations();

        // Entry 0 is the whole text and later entries are single detections, so null, empty or a
        // lone entry all count as a failed recognition.
        if (annotations == null || annotations.isEmpty() || annotations.size() == 1) {
            return new Result(false, false, Error.google_cloud_api_failed);
        }

        // Entry 0 carries the full recognised text and its detected locale; its character count
        // sizes the texts list of the result.
        String wholeText = annotations.get(0).getDescription();
        Result result = new Result(wholeText.length());
        result.locale = annotations.get(0).getLocale();
        result.wholeText = wholeText;

        ArrayList<Word> texts = new ArrayList<>(annotations.size() - 1);

        try {
            // Both writers walk the same fullTextAnnotation and each sets fileBaseName to the same
            // value; the first writes <base>1.xls and the second <base>2.xls. A null annotation
            // throws when its pages are read, and that lands in the catch below.
            writeFirstWorkbook(response.getResponses().get(0).getFullTextAnnotation());
            writeSecondWorkbook(response.getResponses().get(0).getFullTextAnnotation());
        } catch (Exception e) {
            // The recognised text is dropped on this path, so listeners see only the error and no
            // wholeText.
            return new Result(false, false, Error.text_direction_error);
        }

        return result;
    }

    /**
     * Compresses at WebP quality 100 into memory and stores the bytes in the Image; the Vision
     * client base64-encodes the content for the JSON body.
     */
    public final Image encodeBitmap(Bitmap bitmap) {
        Image image = new Image();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, byteArrayOutputStream);
        byte[] imageInByte = byteArrayOutputStream.toByteArray();
        image.encodeContent(imageInByte);
        return image;
    }

    /**
     * Logs the time since last and returns the current time, so callers chain it as start =
     * logElapsed(n, start, ...). Example: last 1000 and now 1250 logs "1 [250 msec] make request"
     * and returns 1250.
     */
    public final long logElapsed(int sequence, long last, String message) {
        long curr = System.currentTimeMillis();
        DebugUtil.d(TAG, String.format(Locale.getDefault(), "%d [%d msec] %s", sequence, (curr - last), message));
        return curr;
    }

    /**
     * Runs on the UI thread before doInBackground. It shows a horizontal progress dialog, then
     * starts a Timer whose task publishes the current status string on each tick and sometimes
     * moves to the next one.
     */
    @Override
    public void onPreExecute() {
        progressDialog = new CustomProgressDialog(contextRef.get(), message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(message);
        progressDialog.show();

        TimerTask progressTask = new TimerTask() {
            // Touched only inside run, which the Timer calls on its one background thread, so no
            // other thread reads or writes it.
            private int step = 0;

            @Override
            public void run() {
                switch(step) {
                    case 0:
                        publishProgress(firstStatus);
                        break;
                    case 1:
                        publishProgress(secondStatus);
                        break;
                    case 2:
                        publishProgress(thirdStatus);
                        break;
                    case 3:
                        publishProgress(fourthStatus);
                        break;
                    default:
                        break;
                }

                // nextInt(10) yields 0 to 9 and only 7, 8 and 9 pass, so a tick advances with
                // probability 3/10. A status therefore stays up for about 3.3 ticks on average,
                // and once step passes 3 the ticks publish nothing.
                if (random.nextInt(10) > 6) {
                    ++step;
                }
            }
        };

        timer = new Timer();
        // First tick after 2000 ms, then one every 1000 ms until onPostExecute cancels the timer.
        timer.schedule(progressTask, 2000, 1000);
        super.onPreExecute();
    }

    /**
     * Receives the published status strings on the UI thread; the body leaves them unused, so the
     * dialog keeps showing message.
     */
    @Override
    public void onProgressUpdate(String... values) {
    }

    /**
     * Writes the bitmap as a JPEG at quality 50 into the dated image directory as
     * <fileBaseName>Scaled.jpg and returns its absolute path. It returns null for a null bitmap or
     * on an IOException, and it recycles any non-null bitmap, so callers must not touch the bitmap
     * afterwards.
     */
    public final String saveScaledBitmap(Bitmap bitmap) {
        String savedPath = null;
        if (bitmap == null) {
            return null;
        }

        // Depends on fileBaseName, which only the workbook writers set; called before them, the
        // file would be named just "Scaled.jpg".
        String fileName = fileBaseName+"Scaled";
        File imageFile = null;
        try {
            File directory = LocalPathHelper.getAppImageDirWithDate(context);
            imageFile = new File(directory, fileName + ".jpg");
            // createNewFile returns false for a file that already exists, so this branch logs the
            // failure text; the FileOutputStream below still truncates and overwrites the file.
            if (imageFile.exists()) {
                if (true != imageFile.createNewFile()) {
                    DebugUtil.e(TAG, String.format(Locale.getDefault(), "파일(%s) 생성 실패", imageFile.getAbsolutePath()));
                }
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Compressed fully in memory first, so the file is opened only once the bytes are
            // ready.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            byte[] bytes = stream.toByteArray();

            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(bytes);
            fos.flush();
            fos.close();

            // Set only after write, flush and close all succeed; an IOException before this leaves
            // savedPath null.
            savedPath = imageFile.getAbsolutePath();
            DebugUtil.d(TAG, "save bitmap = " + savedPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs whether or not saving worked, which frees the pixel memory; this is the last use of
        // the bitmap in doInBackground.
        bitmap.recycle();

        return savedPath;
    }

    /**
     * Runs on the worker thread. params[0] must be the Bitmap and params[1] the image file name as
     * a String. The name is split before the null check, so it is required even when the bitmap is
     * null; in that case null is returned and goes unchanged to the listener.
     */
    @Override
    public Result doInBackground(Object... params) {
        long taskStart = System.currentTimeMillis();
        Bitmap bitmap = (Bitmap) params[0];
        // Keeps the text before the first match of ".jpg"; for example "scan.jpg" gives "scan",
        // and a name with no match is kept whole.
        imageName = ((String) params[1]).split(".jpg")[0];

        if (bitmap == null) {
            return null;
        }

        long start = System.currentTimeMillis();

        try {
            // Any exception is swallowed, so the request below is built with whatever apiKey
            // holds, null on a fresh task.
            apiKey = EncryptionUtils.decByKey(key, encryptedKey);
        } catch (Exception e) {

        }

        // Picks an HTTP transport suited to the device's Android level; with the Gson factory it
        // builds the Vision client.
        HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
        GsonFactory jsonFactory = GsonFactory.getDefaultInstance();


        // Adds the key to each request and sets X-Android-Package and X-Android-Cert from the
        // running app, which lets the service match an Android-restricted key to this package and
        // signing certificate.
        VisionRequestInitializer initializer = new VisionRequestInitializer(apiKey) {
            @Override
            public void initializeVisionRequest(VisionRequest<?> request) throws IOException {
                super.initializeVisionRequest(request);
                String packageName = contextRef.get().getPackageName();
                request.getRequestHeaders().set("X-Android-Package", packageName);
                String sig = PackageManagerUtils.getSignature(contextRef.get().getPackageManager(), packageName);
                request.getRequestHeaders().set("X-Android-Cert", sig);
            }
        };

        // The null third argument means no extra HttpRequestInitializer; all request setup comes
        // from the VisionRequestInitializer.
        Vision.Builder builder = new Vision.Builder(httpTransport, jsonFactory, null);
        builder.setVisionRequestInitializer(initializer);
        // rootUrl is static and read here, when each task builds its client, so changing it
        // affects tasks that have not reached this point.
        builder.setRootUrl(rootUrl);
        Vision vision = builder.build();

        List<Feature> featureList = new ArrayList<>();
        Feature feature = new Feature();
        // DOCUMENT_TEXT_DETECTION fills fullTextAnnotation with the page, block, paragraph, word
        // and symbol tree that the workbook writers walk, as well as the flat textAnnotations that
        // toResult checks.
        feature.setType("DOCUMENT_TEXT_DETECTION");
        feature.setMaxResults(1);
        featureList.add(feature);

        List<AnnotateImageRequest> annotateRequestList = new ArrayList<AnnotateImageRequest>();
        AnnotateImageRequest annotateRequest = new AnnotateImageRequest();
        // Exactly one image goes into the batch, which is why toResult reads only response index
        // 0.
        annotateRequest.setImage(encodeBitmap(bitmap));
        annotateRequest.setFeatures(featureList);
        annotateRequestList.add(annotateRequest);

        BatchAnnotateImagesRequest batchAnnotateImagesRequest = new BatchAnnotateImagesRequest();
        batchAnnotateImagesRequest.setRequests(annotateRequestList);

        Vision.Images.Annotate annotate = null;
        try {
            // Only builds the HTTP call; nothing is sent until execute. An IOException while
            // building it is reported as generic_error.
            annotate = vision.images().annotate(batchAnnotateImagesRequest);

            if (annotate == null) {
                throw new NullPointerException("annotateRequest is null!");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new Result(false, false, Error.generic_error);
        }

        // The request body is sent without gzip compression.
        annotate.setDisableGZipContent(true);
        start = logElapsed(1, start, "make request");

        BatchAnnotateImagesResponse response = null;
        try {
            // Blocking network call. UnknownHostException and GoogleJsonResponseException are both
            // IOExceptions, so they must be caught before the general Exception for their own
            // mappings to apply.
            response = annotate.execute();
        } catch (UnknownHostException e) {
            if (DebugUtil.isDebuggable()) {
                e.printStackTrace();
            }
            // The host name could not be resolved, for example with no connection, so it is
            // reported as network_error.
            return new Result(false, false, Error.network_error);
        } catch (GoogleJsonResponseException e) {
            if (DebugUtil.isDebuggable()) {
                e.printStackTrace();
            }

            GoogleJsonError error = e.getDetails();
            // Only a 400 whose message equals one of these two texts exactly counts as a stopped
            // key; any other wording or status falls through to generic_error.
            if (error != null && error.getCode() == HttpStatusCodes.STATUS_CODE_BAD_REQUEST && ("API key not valid. Please pass a valid API key.".equals(error.getMessage()) || "API key expired. Please renew the API key.".equals(error.getMessage())) ) {
                return new Result(false, false, Error.google_cloud_api_stopped);
            }
            return new Result(false, false, Error.generic_error);
        } catch (Exception e) {
            if (DebugUtil.isDebuggable()) {
                e.printStackTrace();
            }

            // Covers every other failure of execute, including runtime exceptions, so
            // doInBackground returns a failed Result instead of throwing.
            return new Result(false, false, Error.generic_error);
        }

        // The returned timestamp is fed back in as start, so each logged step measures only its
        // own span.
        start = logElapsed(2, start, "execute request");

        // May return a failed Result; the scaled image, elapsed time and recognition count below
        // are still applied to it.
        Result result = toResult(response);
        // Must follow toResult, because fileBaseName is set inside the workbook writers; this call
        // also recycles the bitmap.
        result.image = saveScaledBitmap(bitmap);
        start = logElapsed(3, start, "analyze request");
        // start now holds the time logged after analysis, so elapsed covers key decryption,
        // request, analysis and image saving.
        result.elapsed = start - taskStart;

        // Raised whenever the service replied, even if toResult reported a failure; the early
        // returns above skip it.
        PreferenceHelper.increaseRecognitionCount(contextRef.get());
        return result;
    }

    /**
     * Runs on the UI thread with the value from doInBackground. It stops the status timer, closes
     * the dialog, then calls the listener, possibly with null.
     */
    @Override
    public void onPostExecute(Result result) {
        timer.cancel();
        progressDialog.dismiss();
        listener.onTBLOCRCompletedEvent(result);
    }

    /**
     * One run of recognised text with the four corners of the word box that closed it. Corner 0 to
     * 1 runs along the text and gives the tilt angle; corner 0 to 3 runs across it and is used as
     * the box height. After construction only y0 and length change.
     */
    static public class WordBox {
        /**
         * Not set by the constructor; the grid pass in each writer sets it to the gap from the
         * previous box's corner 1 to this box's corner 0 on one row, or 0 for a row's first box.
         */
        public int length;
        public String text;
        public int x0;
        public int x1;
        public int x2;
        public int x3;
        public int y0;
        public int y1;
        public int y2;
        public int y3;

        /**
         * Corners arrive as x,y pairs in order 0 to 3, while the fields are grouped by axis;
         * length starts at 0.
         */
        public WordBox(String text, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
            this.text = text;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.x3 = x3;
            this.y3 = y3;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public String getText() {
            return text;
        }

        public int getX0() {
            return x0;
        }
        public int getX1() {
            return x1;
        }


        public int getX2() {
            return x2;
        }

        public int getX3() {
            return x3;
        }

        public int getY0() {
            return y0;
        }

        public int getY1() {
            return y1;
        }

        public int getY2() {
            return y2;
        }

        public int getY3() {
            return y3;
        }

        /**
         * Used by the row-snapping passes to give boxes on one text line the same y0, which the
         * sort and the grid pass treat as a row key; the other corners keep their rotated values.
         */
        public void setY0(int y0) {
            this.y0 = y0;
        }
    }

    /**
     * Builds WordBox runs that close at every space or line-end break, estimates the page tilt,
     * rotates the boxes, groups them into rows and writes the grid to <fileBaseName>1.xls. It also
     * sets fileBaseName. Exceptions from the annotation walk or array overflows propagate to
     * toResult, while workbook write and close failures are swallowed.
     */
    public final void writeFirstWorkbook(TextAnnotation text) {
        List<WordBox> wordBoxes = new ArrayList<WordBox>();
        Boolean lineBreak = false;
        List<WordBox> rotatedWordBoxes = new ArrayList<WordBox>();

        /*
        첫번째 결과 파일
         */
        String[][] textGrid_Blah = new String[1000][3];
        String[][] textGrid = new String[1000][1000]; // arr[y][x]
        int[][] x0_Index = new int[1000][1000]; // arr[y][x]
        int[][] x1_Index = new int[1000][1000]; // arr[y][x]
        int[][] x2_Index = new int[1000][1000]; // arr[y][x]
        int[][] x3_Index = new int[1000][1000]; // arr[y][x]
        int[][] y0_Index = new int[1000][1000]; // arr[y][x]
        int[][] y1_Index = new int[1000][1000]; // arr[y][x]
        int[][] y2_Index = new int[1000][1000]; // arr[y][x]
        int[][] y3_Index = new int[1000][1000]; // arr[y][x]
        int[][] length_Index = new int[1000][1000]; // arr[y][x]
        String[][] textGrid2 = new String[1000][1000]; // arr[y][x]

        int[][] arr4 = new int[1000][1000];
        int[][] arr5 = new int[1000][1000];
        int[][] arr6 = new int[1000][1000];
        int[][] arr7 = new int[1000][1000];
        int[][] arr8 = new int[1000][1000];
        int[][] arr9 = new int[1000][1000];
        int[][] arr10 = new int[1000][1000];
        int[][] arr11 = new int[1000][1000];
        int[][] arr12 = new int[1000][1000];

        int[] length = new int[1000];
        int max_length = 0;
        int min_length = 0;

        // Dated image directory under the app's storage, shared with saveScaledBitmap and
        // writeSecondWorkbook.
        File directory = LocalPathHelper.getAppImageDirWithDate(context);
        File fileName = new File(imageName +".xls");
        fileBaseName = fileName.getName();
        // lastIndexOf always finds the ".xls" just appended, so for imageName "receipt" the name
        // is "receipt.xls" and fileBaseName becomes "receipt".
        fileBaseName = fileBaseName.substring(0,fileBaseName.lastIndexOf("."));
        // A null text throws NullPointerException here, which toResult turns into
        // text_direction_error.
        List<Page> pages = text.getPages();
        String test = "";
        int x0 = 0, y0 = 0, x3 = 0, y3 = 0;

        for (Page page : pages) {
            List<Block> blocks = page.getBlocks();
            for (Block block : blocks) {
                List<Paragraph> paragraphs = block.getParagraphs();
                String block_texts = "";
                for (Paragraph paragraph : paragraphs) {
                    List<Word> words = paragraph.getWords();
                    String word_texts = "";
                    String test2 = "";
                    // Reset for each paragraph, as is word_texts, so text still pending without a
                    // break at the end of a paragraph is not put into any box.
                    int symbolIndex = 0;
                    for (Word word : words) {
                        String symbol_texts = "";

                        List<Symbol> symbols = word.getSymbols();
                        for (Symbol symbol : symbols) {
                            // 문서 내 단어별 글자 합치기
                            symbol_texts = symbol_texts + symbol.getText();

                            // Both branches read the same vertices, so each symbol overwrites
                            // x0,y0,x3,y3 with the current word's corners 0 and 3. A missing box
                            // or vertex skips to the next symbol without checking its break.
                            if (symbolIndex == 0) {
                                try {
                                    x0 = word.getBoundingBox().getVertices().get(0).getX();
                                    y0 = word.getBoundingBox().getVertices().get(0).getY();

                                    x3 = word.getBoundingBox().getVertices().get(3).getX();
                                    y3 = word.getBoundingBox().getVertices().get(3).getY();
                                } catch(Exception e) {
                                    continue;
                                }
                            } else {
                                try {
                                    x0 = word.getBoundingBox().getVertices().get(0).getX();
                                    y0 = word.getBoundingBox().getVertices().get(0).getY();

                                    x3 = word.getBoundingBox().getVertices().get(3).getX();
                                    y3 = word.getBoundingBox().getVertices().get(3).getY();
                                } catch(Exception e) {
                                    continue;
                                }
                            }
                            // 단어 간 띄어쓰기
                            try {
                                // LINE_BREAK, EOL_SURE_SPACE and SPACE append a tab and close the
                                // run after this word. HYPHEN, SURE_SPACE and any other type leave
                                // the run open, and a symbol with no property or detected break
                                // throws and is skipped the same way.
                                if(symbol.getProperty().getDetectedBreak().getType().equals("LINE_BREAK")) {
                                    symbol_texts = symbol_texts + "\t";
                                    lineBreak = true;
                                } else if(symbol.getProperty().getDetectedBreak().getType().equals("EOL_SURE_SPACE")) {
                                    symbol_texts = symbol_texts + "\t";
                                    lineBreak = true;
                                } else if(symbol.getProperty().getDetectedBreak().getType().equals("SPACE")) {
                                    symbol_texts = symbol_texts + "\t";
                                    lineBreak = true;
                                } else if(symbol.getProperty().getDetectedBreak().getType().equals("HYPHEN")) {
                                    // 하이픈인 경우
                                    continue;
                                } else if(symbol.getProperty().getDetectedBreak().getType().equals("SURE_SPACE")) {
                                    continue;
                                } else {
                                    symbol.getProperty().getDetectedBreak().getType().equals("UNKNOWN");
                                    continue;
                                }
                            } catch (Exception e) {
                                continue;
                            }

                            symbolIndex = 0;
                        }

                        // Each word adds a leading space, so a word "Total" ending in SPACE yields
                        // the box text " Total\t".
                        word_texts = word_texts + " " + symbol_texts;
                        test2 = String.format("%s %s", test2, symbol_texts);

                        // The box takes corners 0 and 3 from the last symbol read and corners 1
                        // and 2 from the current word, so a run that merged several words has the
                        // geometry of its closing word.
                        if(lineBreak) {
                            wordBoxes.add(new WordBox(word_texts, x0, y0, word.getBoundingBox().getVertices().get(1).getX(), word.getBoundingBox().getVertices().get(1).getY(), word.getBoundingBox().getVertices().get(2).getX(), word.getBoundingBox().getVertices().get(2).getY(), x3, y3));

                            // Clears the run so the next word starts a fresh box; the corner
                            // variables go back to 0.
                            lineBreak = false;
                            word_texts = "";
                            x0 = 0;
                            y0 = 0;
                            x3 = 0;
                            y3 = 0;
                            symbolIndex = 0;
                        } else {
                            symbolIndex++;
                        }
                    }
                    block_texts = block_texts + test2;
                }
                test = test + block_texts;
            }
        }

        /** 글자 블록(word_box) 읽은 순서대로 정렬 */
        Collections.sort(wordBoxes, new Comparator<WordBox>() {
            // Orders by y0 ascending, then x0 ascending, because the double reversal of compareTo
            // cancels out. Example: boxes at (y0 10, x0 50) and (y0 10, x0 20) sort with the x0 20
            // box first.
            @Override
            public int compare(final WordBox word_box1, final WordBox word_box2) {
                // y0, x0
                if (word_box1.getY0() > word_box2.getY0()) {
                    return 1;
                } else if (word_box1.getY0() < word_box2.getY0()) {
                    return -1;
                } else {
                    String x0_A = String.format("%010d", word_box2.getX0());
                    String x0_B = String.format("%010d", word_box1.getX0());
                    return Integer.valueOf(word_box2.getX0()).compareTo(word_box1.getX0())*-1;
                }

            }
        });

        for(int i = 0; i < wordBoxes.size(); ++i) {
        }

        int[] rotation_rejection_quotient = new int[wordBoxes.size()];

        /** 회전 기울기 누적 합 (문서 방향 결정을 위해 찾아진 글자 블록 기반 각도 리스트) */
        int[] rotation_acceptance_quotient = new int[91];

        Boolean facing_the_other_way = false;
        // The angle of the top edge is acos(|dx| / length), which is 0 to 90 degrees and truncated
        // to a slot of the 91-entry histogram. Example: dx 200 and dy 20 give a ratio of 0.995,
        // about 5.71 degrees, so slot 5; dx 0 and dy 50 give 90 degrees, the last slot.
        for(int i = 0; i < wordBoxes.size(); i++) {
            double rotation_radian = Math.acos(Math.sqrt(Math.pow(wordBoxes.get(i).x1 - wordBoxes.get(i).x0, 2)) / (Math.sqrt(Math.pow(wordBoxes.get(i).x1 - wordBoxes.get(i).x0, 2) + Math.pow(wordBoxes.get(i).y1 - wordBoxes.get(i).y0, 2))));

            // Overwritten for each box, so after the loop only the last box in sorted order
            // decides the sign of the rotation.
            if(wordBoxes.get(i).x0 > wordBoxes.get(i).x3) {
                facing_the_other_way = false;
            } else {
                facing_the_other_way = true;
            }

            try {
                // A zero-length top edge gives NaN, and (int) NaN is 0, so such boxes count toward
                // the 0-degree slot.
                rotation_acceptance_quotient[(int) Math.toDegrees(rotation_radian)]++;
            } catch (Exception e) {

            }
        }

        /*
        회전 기울기 누적 합 중 가장 많이 나온 각도
         */
        int rotation_acceptance_quotient_list_max = Integer.MIN_VALUE;
        // Picks the first slot with the highest count, so ties keep the smaller angle. Example: 12
        // boxes at 5 degrees and 12 at 6 give 5. With no boxes every count is 0 and slot 0 wins,
        // so no rotation happens.
        int rotation_acceptance_quotient_list_max_index = 0;
        for(int i = 0; i < rotation_acceptance_quotient.length; i++) {
            if(rotation_acceptance_quotient_list_max < rotation_acceptance_quotient[i]) {
                rotation_acceptance_quotient_list_max = rotation_acceptance_quotient[i];
                rotation_acceptance_quotient_list_max_index = i;
            }
        }

        /** 놓이는 방향 계산 */
        if(facing_the_other_way) {
            // Makes the rotation negative when the last box's x0 is not greater than its x3.
            rotation_acceptance_quotient_list_max_index = 0 - rotation_acceptance_quotient_list_max_index;
        }

        int rotate_degree = rotation_acceptance_quotient_list_max_index;

        int requestWordBox_rotate_x0 = 0, requestWordBox_rotate_x1 = 0, requestWordBox_rotate_x2 = 0, requestWordBox_rotate_x3 = 0, requestWordBox_rotate_y0 = 0, requestWordBox_rotate_y1 = 0, requestWordBox_rotate_y2 = 0, requestWordBox_rotate_y3 = 0;

        /**
         * 모든 글자 블록 회전 각도 조절
         */
        for(int i = 0; i < wordBoxes.size(); i++) {
            // Rotates each corner about the origin: x' = x cos + y sin and y' = y cos - x sin,
            // truncated toward zero. Example: 5 degrees and the point (100, 200) give (117, 190).
            requestWordBox_rotate_x0 = (int) ((wordBoxes.get(i).x0 - 0) * Math.cos(Math.toRadians(rotate_degree)) + (wordBoxes.get(i).y0 - 0) * Math.sin(Math.toRadians(rotate_degree)));
            requestWordBox_rotate_y0 = (int) ((wordBoxes.get(i).y0 - 0) * Math.cos(Math.toRadians(rotate_degree)) - (wordBoxes.get(i).x0 - 0) * Math.sin(Math.toRadians(rotate_degree)));

            requestWordBox_rotate_x1 = (int) ((wordBoxes.get(i).x1 - 0) * Math.cos(Math.toRadians(rotate_degree)) + (wordBoxes.get(i).y1 - 0) * Math.sin(Math.toRadians(rotate_degree)));
            requestWordBox_rotate_y1 = (int) ((wordBoxes.get(i).y1 - 0) * Math.cos(Math.toRadians(rotate_degree)) - (wordBoxes.get(i).x1 - 0) * Math.sin(Math.toRadians(rotate_degree)));

            requestWordBox_rotate_x2 = (int) ((wordBoxes.get(i).x2 - 0) * Math.cos(Math.toRadians(rotate_degree)) + (wordBoxes.get(i).y2 - 0) * Math.sin(Math.toRadians(rotate_degree)));
            requestWordBox_rotate_y2 = (int) ((wordBoxes.get(i).y2 - 0) * Math.cos(Math.toRadians(rotate_degree)) - (wordBoxes.get(i).x2 - 0) * Math.sin(Math.toRadians(rotate_degree)));

            requestWordBox_rotate_x3 = (int) ((wordBoxes.get(i).x3 - 0) * Math.cos(Math.toRadians(rotate_degree)) + (wordBoxes.get(i).y3 - 0) * Math.sin(Math.toRadians(rotate_degree)));
            requestWordBox_rotate_y3 = (int) ((wordBoxes.get(i).y3 - 0) * Math.cos(Math.toRadians(rotate_degree)) - (wordBoxes.get(i).x3 - 0) * Math.sin(Math.toRadians(rotate_degree)));

            double area_length = Math.sqrt(Math.pow(requestWordBox_rotate_y3 - requestWordBox_rotate_y0, 2) + Math.pow(requestWordBox_rotate_x3 - requestWordBox_rotate_x0, 2));
            double y_length = Math.sqrt(Math.pow(requestWordBox_rotate_y0 - requestWordBox_rotate_y1, 2) + Math.pow(requestWordBox_rotate_x0 - requestWordBox_rotate_x1, 2));
            double gradient_angle = Math.acos(Math.sqrt(Math.pow(requestWordBox_rotate_x1 - requestWordBox_rotate_x0, 2)) / Math.sqrt(Math.pow(requestWordBox_rotate_x1 - requestWordBox_rotate_x0, 2) + Math.pow(requestWordBox_rotate_y1 - requestWordBox_rotate_y0, 2)));

            // Stores each box's height, from corner 0 to corner 3; the array has 1000 slots, so a
            // 1001st box throws and ends up as text_direction_error.
            if(area_length > 0) {
                length[i] =  (int) Math.sqrt(Math.pow(requestWordBox_rotate_y3 - requestWordBox_rotate_y0, 2) + Math.pow(requestWordBox_rotate_x3 - requestWordBox_rotate_x0, 2));
            }

            rotatedWordBoxes.add(new WordBox(wordBoxes.get(i).text, requestWordBox_rotate_x0, requestWordBox_rotate_y0, requestWordBox_rotate_x1, requestWordBox_rotate_y1, requestWordBox_rotate_x2, requestWordBox_rotate_y2, requestWordBox_rotate_x3, requestWordBox_rotate_y3));
        }

        // Starts at 0, so it becomes the smallest rotated y0 only when some y0 is negative.
        // Example: y0 values {12, -5, 30} give -5, and {12, 30} give 0.
        int y0_Min = 0;
        for(int i = 0; i < rotatedWordBoxes.size(); i++) {
            if(y0_Min > rotatedWordBoxes.get(i).getY0()) {
                y0_Min = rotatedWordBoxes.get(i).getY0();
            }
        }

        max_length = length[0];
        min_length = length[0];
        for(int i = 0; i < 1000; ++i) {
            if(max_length < length[i])  {
                max_length = length[i];
            }

            if(min_length > length[i])  {
                min_length = length[i];
            }
        }

        /**
         * 회전한 글자 블록의 y0 좌표 보정하기 (회전을 해도 글자 블록의 길이는 변함이 없으므로)
         */
        int fixed_y0 = 0;
        // Snaps a box's y0 to any earlier box within its own height, with later matches winning.
        // Example: height 20 and sorted y0s 100, 112, 150 turn 112 into 100 and leave 150, giving
        // rows {100, 100} and {150}.
        for(int i = 0; i < rotatedWordBoxes.size(); i++) {

            // fixed_y0 is the previous box's y0, so the first box and any box after one with y0 of
            // 0 or less are not snapped in this pass.
            if(fixed_y0 > 0) {
                // 블록의 실제 길이를 구한다.
                int word_block_length = (int) Math.sqrt(Math.pow(rotatedWordBoxes.get(i).getY3()  - (rotatedWordBoxes.get(i).getY0()), 2) + Math.pow(rotatedWordBoxes.get(i).getX3() - (rotatedWordBoxes.get(i).getX0()), 2));
                for(int j = 0; j < i ; j++) {
                    int whole_length = Math.abs(rotatedWordBoxes.get(j).getY0() - (rotatedWordBoxes.get(i).getY0()));
                    if(whole_length < word_block_length) {
                        rotatedWordBoxes.get(i).setY0(rotatedWordBoxes.get(j).getY0());
                    }
                }
            }
            fixed_y0 = rotatedWordBoxes.get(i).getY0();
        }

        for(int i = 0; i < rotatedWordBoxes.size(); ++i) {
        }

        // Sorted again so boxes snapped to one y0 sit together, left to right, before the grid
        // pass walks them in order.
        Collections.sort(rotatedWordBoxes, new Comparator<WordBox>() {
            @Override
            public int compare(final WordBox word_box1, final WordBox word_box2) {
                // y0, x0
                if (word_box1.getY0() > word_box2.getY0()) {
                    return 1;
                } else if (word_box1.getY0() < word_box2.getY0()) {
                    return -1;
                } else {
                    String x0_A = String.format("%010d", word_box2.getX0());
                    String x0_B = String.format("%010d", word_box1.getX0());
                    return Integer.valueOf(word_box2.getX0()).compareTo(word_box1.getX0())*-1;
                }

            }
        });

        Collections.sort(wordBoxes, new Comparator<WordBox>() {
            @Override
            public int compare(final WordBox word_box1, final WordBox word_box2) {
                // y0, x0
                if (word_box1.getY0() > word_box2.getY0()) {
                    return 1;
                } else if (word_box1.getY0() < word_box2.getY0()) {
                    return -1;
                } else {
                    String x0_A = String.format("%010d", word_box2.getX0());
                    String x0_B = String.format("%010d", word_box1.getX0());
                    return Integer.valueOf(word_box2.getX0()).compareTo(word_box1.getX0())*-1;
                }

            }
        });

        /**
        블록별 위치에 따라 표에 자리 배치
         */
        int first_y = y0_Min;
        // Unfilled cells must hold this very "" literal, because the write loop uses != on
        // references to skip empty cells.
        for(int i = 0; i < 1000; ++i) {
            for(int j = 0; j < 1000; ++j) {
                textGrid[i][j] = "";
            }
        }
        for(int i = 0; i < 1000; ++i) {
            for(int j = 0; j < 1000; ++j) {
                textGrid2[i][j] = "";
            }
        }
        for(int i = 0; i < 1000; ++i) {
            for(int j = 0; j < 1000; ++j) {
                length_Index[i][j] = 0;
            }
        }
        for(int i = 0; i < 1000; ++i) {
            for(int j = 0; j < 1000; ++j) {
                arr12[i][j] = 0;
            }
        }

        // y0_Min is at most every box's y0, and snapping only copies existing y0 values, so this
        // test holds for each box and the pass snaps every box again, with no re-sort afterwards.
        for(int i = 0; i < rotatedWordBoxes.size(); i++) {
            if(first_y >= y0_Min) {
                int word_block_length = (int) Math.sqrt(Math.pow(rotatedWordBoxes.get(i).getY3()  - (rotatedWordBoxes.get(i).getY0()), 2) + Math.pow(rotatedWordBoxes.get(i).getX3() - (rotatedWordBoxes.get(i).getX0()), 2));
                for(int j = 0; j < i ; j++) {
                    int whole_length = Math.abs(rotatedWordBoxes.get(j).getY0() - (rotatedWordBoxes.get(i).getY0()));
                    if(whole_length < word_block_length) {
                        rotatedWordBoxes.get(i).setY0(rotatedWordBoxes.get(j).getY0());
                    }
                }
            }
            first_y = rotatedWordBoxes.get(i).getY0();
        }

        // new_y0 starts equal to y0_Min, so the first box takes the row branch with y_number++ and
        // the first text row lands at index 1, leaving sheet row 0 empty.
        int new_y0 = y0_Min, y_number = 0, x_number = 0;

        String x0_string = "";
        String x1_string = "";
        double x_indicator_unit_size = 0;

        for(int i = 0; i < rotatedWordBoxes.size(); ++i) {
            try {
                x0_string = String.format("%05d", rotatedWordBoxes.get(i).getX0());
            } catch (Exception e) {

            }

            try {
                x1_string = String.format("%05d", rotatedWordBoxes.get(i).getX1());
            } catch (Exception e) {

            }

            String y0_string = String.format("%05d", rotatedWordBoxes.get(i).getY0());
            try {
                x_indicator_unit_size = (Integer.parseInt(x1_string) - Integer.parseInt(x0_string)) / rotatedWordBoxes.get(i).getText().length();
            } catch(Exception e) {
            }
            // A box with the current row's y0 goes into the next column. Example: y0s 100, 100,
            // 150 place boxes at [1][0], [1][1] and [2][0].
            if(i > 0 && new_y0 == rotatedWordBoxes.get(i).getY0()) {
                if(i > 0) {
                    x_number++;
                    // Gap from the previous box's corner 1 to this box's corner 0, stored as the
                    // box length and in length_Index.
                    double x_difference_length = rotatedWordBoxes.get(i).getX0() - rotatedWordBoxes.get(i - 1).getX1();
                    double y_difference_length = rotatedWordBoxes.get(i).getY0() - rotatedWordBoxes.get(i - 1).getY1();
                    double total_difference_length = Math.sqrt(Math.pow(x_difference_length, 2) + Math.pow(y_difference_length, 2));

                    rotatedWordBoxes.get(i).setLength((int) total_difference_length);

                    if(rotatedWordBoxes.get(i).getText() != null) {
                        textGrid[y_number][x_number] = rotatedWordBoxes.get(i).getText();
                    } else {
                        textGrid[y_number][x_number] = "";
                    }
                    x0_Index[y_number][x_number] = rotatedWordBoxes.get(i).getX0();
                    x1_Index[y_number][x_number] = rotatedWordBoxes.get(i).getX1();
                    x2_Index[y_number][x_number] = rotatedWordBoxes.get(i).getX2();
                    x3_Index[y_number][x_number] = rotatedWordBoxes.get(i).getX3();
                    y0_Index[y_number][x_number] = rotatedWordBoxes.get(i).getY0();
                    y1_Index[y_number][x_number] = rotatedWordBoxes.get(i).getY1();
                    y2_Index[y_number][x_number] = rotatedWordBoxes.get(i).getY2();
                    y3_Index[y_number][x_number] = rotatedWordBoxes.get(i).getY3();
                    length_Index[y_number][x_number] = rotatedWordBoxes.get(i).getLength();
                }
            } else if(i == 0 || new_y0 < rotatedWordBoxes.get(i).getY0()) {
                // Opens a new row for a larger y0. A box whose y0 is below the current row key
                // fits neither branch and is left out of the grid, and more than 999 rows or
                // columns overflows the arrays.
                if(new_y0 < y0_Min) {
                    y_number = 0;
                } else {
                    y_number++;
                }
                new_y0 = rotatedWordBoxes.get(i).getY0();
                rotatedWordBoxes.get(i).setLength(0);
                if(rotatedWordBoxes.get(i).getText() != null) {
                    textGrid[y_number][0] = rotatedWordBoxes.get(i).getText();
                } else {
                    textGrid[y_number][0] = "";
                }
                x0_Index[y_number][0] = rotatedWordBoxes.get(i).getX0();
                x1_Index[y_number][0] = rotatedWordBoxes.get(i).getX1();
                x2_Index[y_number][0] = rotatedWordBoxes.get(i).getX2();
                x3_Index[y_number][0] = rotatedWordBoxes.get(i).getX3();
                y0_Index[y_number][0] = rotatedWordBoxes.get(i).getY0();
                y1_Index[y_number][0] = rotatedWordBoxes.get(i).getY1();
                y2_Index[y_number][0] = rotatedWordBoxes.get(i).getY2();
                y3_Index[y_number][0] = rotatedWordBoxes.get(i).getY3();
                length_Index[y_number][0] = rotatedWordBoxes.get(i).getLength();
                // Resets x_number so the next box with this y0 goes into column 1.
                x_number = 0;
            }
        }
        // Output goes to the dated image directory as <fileBaseName>1.xls.
        File workbookFile = new File("//" + directory, fileBaseName +"1.xls");

        // An existing file makes createNewFile return false and log the text; createWorkbook below
        // still overwrites it.
        if(workbookFile.exists()) {
            try {
                if (true != workbookFile.createNewFile()) {
                    DebugUtil.e(TAG, String.format(Locale.getDefault(), "파일(%s) 생성 실패!", workbookFile.getAbsolutePath()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        WorkbookSettings workbook_settings = new WorkbookSettings();

        // The jxl workbook settings use the ko_KR locale.
        workbook_settings.setLocale(new Locale("ko", "KR"));

        WritableWorkbook workBook = null;
        WritableSheet sheet1 = null;
        // If creation fails, workBook and sheet1 stay null; the first addCell then throws
        // NullPointerException, which is not a WriteException and reaches toResult as
        // text_direction_error.
        try {
            workBook = Workbook.createWorkbook(workbookFile, workbook_settings);
            sheet1 = workBook.createSheet("sheet1", 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only cells with row and column below 500 are written; grid positions 500 to 999 are kept
        // in memory but dropped from the sheet. Label takes column first, then row.
        for(int y = 0; y < 1000; ++y) {
            for(int x = 0; x < 1000; ++x) {
                if(textGrid[y][x] != "" && y < 500 && x < 500){
                    try {
                        Label label = new Label(x, y, textGrid[y][x]);
                        sheet1.addCell(label);
                    } catch (WriteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Failures to write or close are swallowed, so a broken file still leaves toResult's
        // Result successful.
        try {
            workBook.write();
            workBook.close();
        } catch (Exception e) {

        }
    }

    /**
     * Does the same steps as writeFirstWorkbook, except that a SPACE break does not close a run,
     * so each box holds the words up to a line-end break, and the output is <fileBaseName>2.xls.
     * It sets fileBaseName to the same value, and its exceptions reach toResult the same way.
     */
    public final void writeSecondWorkbook(TextAnnotation fullTextAnnotation) {
        List<WordBox> wordBoxes = new ArrayList<WordBox>();
        Boolean lineBreak = false;
        List<WordBox> rotatedWordBoxes = new ArrayList<WordBox>();

        /*
        두번째 결과 파일 (SPACE 에서는 단어를 나누지 않는다)
         */
        String[][] textGrid_Blah = new String[1000][3];
        String[][] textGrid = new String[1000][1000]; // arr[y][x]
        int[][] x0_Index = new int[1000][1000]; // arr[y][x]
        int[][] x1_Index = new int[1000][1000]; // arr[y][x]
        int[][] x2_Index = new int[1000][1000]; // arr[y][x]
        int[][] x3_Index = new int[1000][1000]; // arr[y][x]
        int[][] y0_Index = new int[1000][1000]; // arr[y][x]
        int[][] y1_Index = new int[1000][1000]; // arr[y][x]
        int[][] y2_Index = new int[1000][1000]; // arr[y][x]
        int[][] y3_Index = new int[1000][1000]; // arr[y][x]
        int[][] length_Index = new int[1000][1000]; // arr[y][x]
        String[][] textGrid2 = new String[1000][1000]; // arr[y][x]

        int[][] arr4 = new int[1000][1000];
        int[][] arr5 = new int[1000][1000];
        int[][] arr6 = new int[1000][1000];
        int[][] arr7 = new int[1000][1000];
        int[][] arr8 = new int[1000][1000];
        int[][] arr9 = new int[1000][1000];
        int[][] arr10 = new int[1000][1000];
        int[][] arr11 = new int[1000][1000];
        int[][] arr12 = new int[1000][1000];

        int[] length = new int[1000];
        int max_length = 0;
        int min_length = 0;

        // Same directory and base-name derivation as writeFirstWorkbook, so both files sit side by
        // side with suffixes 1 and 2.
        File directory = LocalPathHelper.getAppImageDirWithDate(context);
        File fileName = new File(imageName +".xls");
        fileBaseName = fileName.getName();
        fileBaseName = fileBaseName.substring(0,fileBaseName.lastIndexOf("."));
        List<Page> pages = fullTextAnnotation.getPages();
        String test = "";
        int x0 = 0, y0 = 0, x3 = 0, y3 = 0;

        for (Page page : pages) {
            List<Block> blocks = page.getBlocks();
            for (Block block : blocks) {
                List<Paragraph> paragraphs = block.getParagraphs();
                String block_texts = "";
                for (Paragraph paragraph : paragraphs) {
                    List<Word> words = paragraph.getWords();
                    String word_texts = "";
                    String test2 = "";
                    int symbolIndex = 0;
                    for (Word word : words) {
                        String symbol_texts = "";

                        List<Symbol> symbols = word.getSymbols();
                        for (Symbol symbol : symbols) {
                            // 문서 내 단어별 글자 합치기
                            symbol_texts = symbol_texts + symbol.getText();

                            if (symbolIndex == 0) {
                                try {
                                    x0 = word.getBoundingBox().getVertices().get(0).getX();
                                    y0 = word.getBoundingBox().getVertices().get(0).getY();

                                    x3 = word.getBoundingBox().getVertices().get(3).getX();
                                    y3 = word.getBoundingBox().getVertices().get(3).getY();
                                } catch(Exception e) {
                                    continue;
                                }
                            } else {
                                try {
                                    x0 = word.getBoundingBox().getVertices().get(0).getX();
                                    y0 = word.getBoundingBox().getVertices().get(0).getY();

                                    x3 = word.getBoundingBox().getVertices().get(3).getX();
                                    y3 = word.getBoundingBox().getVertices().get(3).getY();
                                } catch(Exception e) {
                                    continue;
                                }
                            }
                            // 줄 끝에서만 단어를 나눈다
                            try {
                                // Only LINE_BREAK and EOL_SURE_SPACE close a run in this workbook,
                                // so each box spans up to the end of a text line.
                                if(symbol.getProperty().getDetectedBreak().getType().equals("LINE_BREAK")) {
                                    symbol_texts = symbol_texts + "\t";
                                    lineBreak = true;
                                } else if(symbol.getProperty().getDetectedBreak().getType().equals("EOL_SURE_SPACE")) {
                                    symbol_texts = symbol_texts + "\t";
                                    lineBreak = true;
                                } else if(symbol.getProperty().getDetectedBreak().getType().equals("SPACE")) {
                                    // A SPACE neither adds a tab nor sets lineBreak, so the word
                                    // joins the run. Example: "Unit" and "price" ending in SPACE
                                    // and "3,000" ending in LINE_BREAK give one box " Unit price
                                    // 3,000\t", where the first workbook makes three boxes.
                                    continue;
                                } else if(symbol.getProperty().getDetectedBreak().getType().equals("HYPHEN")) {
                                    // 하이픈인 경우
                                    continue;
                                } else if(symbol.getProperty().getDetectedBreak().getType().equals("SURE_SPACE")) {
                                    continue;
                                } else {
                                    // HYPHEN, SURE_SPACE, other types and symbols with no detected
                                    // break all leave the run open here too.
                                    symbol.getProperty().getDetectedBreak().getType().equals("UNKNOWN");
                                    continue;
                                }
                            } catch (Exception e) {
                                continue;
                            }

                            symbolIndex = 0;
                        }

                        // Each word adds a leading space, and word_texts is per paragraph, so a
                        // run without a line-end break before the paragraph ends is not stored.
                        word_texts = word_texts + " " + symbol_texts;
                        test2 = String.format("%s %s", test2, symbol_texts);

                        if(lineBreak) {
                            // Corners 0 and 3 come from the last symbol read and corners 1 and 2
                            // from the closing word, so a whole-line box has the geometry of the
                            // line's last word, not its first.
                            wordBoxes.add(new WordBox(word_texts, x0, y0, word.getBoundingBox().getVertices().get(1).getX(), word.getBoundingBox().getVertices().get(1).getY(), word.getBoundingBox().getVertices().get(2).getX(), word.getBoundingBox().getVertices().get(2).getY(), x3, y3));

                            lineBreak = false;
                            word_texts = "";
                            x0 = 0;
                            y0 = 0;
                            x3 = 0;
                            y3 = 0;
                            symbolIndex = 0;
                        } else {
                            symbolIndex++;
                        }
                    }
                    block_texts = block_texts + test2;
                }
                test = test + block_texts;
            }
        }

        /** 글자 블록(word_box) 읽은 순서대로 정렬 */
        Collections.sort(wordBoxes, new Comparator<WordBox>() {
            // Same y0 then x0 ascending order as in writeFirstWorkbook.
            @Override
            public int compare(final WordBox word_box1, final WordBox word_box2) {
                // y0, x0
                if (word_box1.getY0() > word_box2.getY0()) {
                    return 1;
                } else if (word_box1.getY0() < word_box2.getY0()) {
                    return -1;
                } else {
                    String x0_A = String.format("%010d", word_box2.getX0());
                    String x0_B = String.format("%010d", word_box1.getX0());
                    return Integer.valueOf(word_box2.getX0()).compareTo(word_box1.getX0())*-1;
                }

            }
        });

        for(int i = 0; i < wordBoxes.size(); ++i) {
        }

        int[] rotation_rejection_quotient = new int[wordBoxes.size()];

        /** 회전 기울기 누적 합 (문서 방향 결정을 위해 찾아진 글자 블록 기반 각도 리스트) */
        int[] rotation_acceptance_quotient = new int[91];

        Boolean facing_the_other_way = false;
        for(int i = 0; i < wordBoxes.size(); i++) {
            // Same angle histogram; with line-long runs there are usually fewer boxes, so each
            // line's closing word has more weight in the vote.
            double rotation_radian = Math.acos(Math.sqrt(Math.pow(wordBoxes.get(i).x1 - wordBoxes.get(i).x0, 2)) / (Math.sqrt(Math.pow(wordBoxes.get(i).x1 - wordBoxes.get(i).x0, 2) + Math.pow(wordBoxes.get(i).y1 - wordBoxes.get(i).y0, 2))));

            if(wordBoxes.get(i).x0 > wordBoxes.get(i).x3) {
                facing_the_other_way = false;
            } else {
                facing_the_other_way = true;
            }

            try {
                // A NaN angle from a zero-length top edge truncates to 0 and is counted in slot 0.
                rotation_acceptance_quotient[(int) Math.toDegrees(rotation_radian)]++;
            } catch (Exception e) {

            }
        }

        /*
        회전 기울기 누적 합 중 가장 많이 나온 각도
         */
        int rotation_acceptance_quotient_list_max = Integer.MIN_VALUE;
        int rotation_acceptance_quotient_list_max_index = 0;
        // First slot with the highest count wins; with no boxes the rotation is 0.
        for(int i = 0; i < rotation_acceptance_quotient.length; i++) {
            if(rotation_acceptance_quotient_list_max < rotation_acceptance_quotient[i]) {
                rotation_acceptance_quotient_list_max = rotation_acceptance_quotient[i];
                rotation_acceptance_quotient_list_max_index = i;
            }
        }

        /** 놓이는 방향 계산 */
        if(facing_the_other_way) {
            // Sign taken from the last sorted box only, as in writeFirstWorkbook.
            rotation_acceptance_quotient_list_max_index = 0 - rotation_acceptance_quotient_list_max_index;
        }

        int rotate_degree = rotation_acceptance_quotient_list_max_index;

        int requestWordBox_rotate_x0 = 0, requestWordBox_rotate_x1 = 0, requestWordBox_rotate_x2 = 0, requestWordBox_rotate_x3 = 0, requestWordBox_rotate_y0 = 0, requestWordBox_rotate_y1 = 0, requestWordBox_rotate_y2 = 0, requestWordBox_rotate_y3 = 0;

        /**
         * 모든 글자 블록 회전 각도 조절
         */
        for(int i = 0; i < wordBoxes.size(); i++) {
            // Same rotation about the origin. Example: -3 degrees, cos 0.99863 and sin -0.05234
            // move the point (400, 100) to (394, 120).
            requestWordBox_rotate_x0 = (int) ((wordBoxes.get(i).x0 - 0) * Math.cos(Math.toRadians(rotate_degree)) + (wordBoxes.get(i).y0 - 0) * Math.sin(Math.toRadians(rotate_degree)));
            requestWordBox_rotate_y0 = (int) ((wordBoxes.get(i).y0 - 0) * Math.cos(Math.toRadians(rotate_degree)) - (wordBoxes.get(i).x0 - 0) * Math.sin(Math.toRadians(rotate_degree)));

            requestWordBox_rotate_x1 = (int) ((wordBoxes.get(i).x1 - 0) * Math.cos(Math.toRadians(rotate_degree)) + (wordBoxes.get(i).y1 - 0) * Math.sin(Math.toRadians(rotate_degree)));
            requestWordBox_rotate_y1 = (int) ((wordBoxes.get(i).y1 - 0) * Math.cos(Math.toRadians(rotate_degree)) - (wordBoxes.get(i).x1 - 0) * Math.sin(Math.toRadians(rotate_degree)));

            requestWordBox_rotate_x2 = (int) ((wordBoxes.get(i).x2 - 0) * Math.cos(Math.toRadians(rotate_degree)) + (wordBoxes.get(i).y2 - 0) * Math.sin(Math.toRadians(rotate_degree)));
            requestWordBox_rotate_y2 = (int) ((wordBoxes.get(i).y2 - 0) * Math.cos(Math.toRadians(rotate_degree)) - (wordBoxes.get(i).x2 - 0) * Math.sin(Math.toRadians(rotate_degree)));

            requestWordBox_rotate_x3 = (int) ((wordBoxes.get(i).x3 - 0) * Math.cos(Math.toRadians(rotate_degree)) + (wordBoxes.get(i).y3 - 0) * Math.sin(Math.toRadians(rotate_degree)));
            requestWordBox_rotate_y3 = (int) ((wordBoxes.get(i).y3 - 0) * Math.cos(Math.toRadians(rotate_degree)) - (wordBoxes.get(i).x3 - 0) * Math.sin(Math.toRadians(rotate_degree)));

            double area_length = Math.sqrt(Math.pow(requestWordBox_rotate_y3 - requestWordBox_rotate_y0, 2) + Math.pow(requestWordBox_rotate_x3 - requestWordBox_rotate_x0, 2));
            double y_length = Math.sqrt(Math.pow(requestWordBox_rotate_y0 - requestWordBox_rotate_y1, 2) + Math.pow(requestWordBox_rotate_x0 - requestWordBox_rotate_x1, 2));
            double gradient_angle = Math.acos(Math.sqrt(Math.pow(requestWordBox_rotate_x1 - requestWordBox_rotate_x0, 2)) / Math.sqrt(Math.pow(requestWordBox_rotate_x1 - requestWordBox_rotate_x0, 2) + Math.pow(requestWordBox_rotate_y1 - requestWordBox_rotate_y0, 2)));

            // Same 1000-slot height array, so more than 1000 line runs throw and become
            // text_direction_error.
            if(area_length > 0) {
                length[i] =  (int) Math.sqrt(Math.pow(requestWordBox_rotate_y3 - requestWordBox_rotate_y0, 2) + Math.pow(requestWordBox_rotate_x3 - requestWordBox_rotate_x0, 2));
            }

            rotatedWordBoxes.add(new WordBox(wordBoxes.get(i).text, requestWordBox_rotate_x0, requestWordBox_rotate_y0, requestWordBox_rotate_x1, requestWordBox_rotate_y1, requestWordBox_rotate_x2, requestWordBox_rotate_y2, requestWordBox_rotate_x3, requestWordBox_rotate_y3));
        }

        // Zero unless some rotated y0 is negative.
        int y0_Min = 0;
        for(int i = 0; i < rotatedWordBoxes.size(); i++) {
            if(y0_Min > rotatedWordBoxes.get(i).getY0()) {
                y0_Min = rotatedWordBoxes.get(i).getY0();
            }
        }

        max_length = length[0];
        min_length = length[0];
        for(int i = 0; i < 1000; ++i) {
            if(max_length < length[i])  {
                max_length = length[i];
            }

            if(min_length > length[i])  {
                min_length = length[i];
            }
        }

        /**
         * 회전한 글자 블록의 y0 좌표 보정하기 (회전을 해도 글자 블록의 길이는 변함이 없으므로)
         */
        int fixed_y0 = 0;
        // Same snapping to earlier boxes within the current box's height; a box after one with y0
        // of 0 or less is skipped in this pass.
        for(int i = 0; i < rotatedWordBoxes.size(); i++) {

            if(fixed_y0 > 0) {
                // 블록의 실제 길이를 구한다.
                int word_block_length = (int) Math.sqrt(Math.pow(rotatedWordBoxes.get(i).getY3()  - (rotatedWordBoxes.get(i).getY0()), 2) + Math.pow(rotatedWordBoxes.get(i).getX3() - (rotatedWordBoxes.get(i).getX0()), 2));
                for(int j = 0; j < i ; j++) {
                    int whole_length = Math.abs(rotatedWordBoxes.get(j).getY0() - (rotatedWordBoxes.get(i).getY0()));
                    if(whole_length < word_block_length) {
                        rotatedWordBoxes.get(i).setY0(rotatedWordBoxes.get(j).getY0());
                    }
                }
            }
            fixed_y0 = rotatedWordBoxes.get(i).getY0();
        }

        for(int i = 0; i < rotatedWordBoxes.size(); ++i) {
        }

        // Re-sorted so snapped lines are contiguous and ordered left to right for the grid pass.
        Collections.sort(rotatedWordBoxes, new Comparator<WordBox>() {
            @Override
            public int compare(final WordBox word_box1, final WordBox word_box2) {
                // y0, x0
                if (word_box1.getY0() > word_box2.getY0()) {
                    return 1;
                } else if (word_box1.getY0() < word_box2.getY0()) {
                    return -1;
                } else {
                    String x0_A = String.format("%010d", word_box2.getX0());
                    String x0_B = String.format("%010d", word_box1.getX0());
                    return Integer.valueOf(word_box2.getX0()).compareTo(word_box1.getX0())*-1;
                }

            }
        });

        Collections.sort(wordBoxes, new Comparator<WordBox>() {
            @Override
            public int compare(final WordBox word_box1, final WordBox word_box2) {
                // y0, x0
                if (word_box1.getY0() > word_box2.getY0()) {
                    return 1;
                } else if (word_box1.getY0() < word_box2.getY0()) {
                    return -1;
                } else {
                    String x0_A = String.format("%010d", word_box2.getX0());
                    String x0_B = String.format("%010d", word_box1.getX0());
                    return Integer.valueOf(word_box2.getX0()).compareTo(word_box1.getX0())*-1;
                }

            }
        });

        /**
        블록별 위치에 따라 표에 자리 배치
         */
        int first_y = y0_Min;
        // Empty cells must stay the literal "" for the reference test in the write loop.
        for(int i = 0; i < 1000; ++i) {
            for(int j = 0; j < 1000; ++j) {
                textGrid[i][j] = "";
            }
        }
        for(int i = 0; i < 1000; ++i) {
            for(int j = 0; j < 1000; ++j) {
                textGrid2[i][j] = "";
            }
        }
        for(int i = 0; i < 1000; ++i) {
            for(int j = 0; j < 1000; ++j) {
                length_Index[i][j] = 0;
            }
        }
        for(int i = 0; i < 1000; ++i) {
            for(int j = 0; j < 1000; ++j) {
                arr12[i][j] = 0;
            }
        }

        // Holds for every box, as in writeFirstWorkbook, so all boxes are snapped a second time
        // without re-sorting.
        for(int i = 0; i < rotatedWordBoxes.size(); i++) {
            if(first_y >= y0_Min) {
                int word_block_length = (int) Math.sqrt(Math.pow(rotatedWordBoxes.get(i).getY3()  - (rotatedWordBoxes.get(i).getY0()), 2) + Math.pow(rotatedWordBoxes.get(i).getX3() - (rotatedWordBoxes.get(i).getX0()), 2));
                for(int j = 0; j < i ; j++) {
                    int whole_length = Math.abs(rotatedWordBoxes.get(j).getY0() - (rotatedWordBoxes.get(i).getY0()));
                    if(whole_length < word_block_length) {
                        rotatedWordBoxes.get(i).setY0(rotatedWordBoxes.get(j).getY0());
                    }
                }
            }
            first_y = rotatedWordBoxes.get(i).getY0();
        }

        // The first row again lands at index 1, so sheet row 0 of the second file is empty too.
        int new_y0 = y0_Min, y_number = 0, x_number = 0;

        String x0_string = "";
        String x1_string = "";
        double x_indicator_unit_size = 0;

        for(int i = 0; i < rotatedWordBoxes.size(); ++i) {
            try {
                x0_string = String.format("%05d", rotatedWordBoxes.get(i).getX0());
            } catch (Exception e) {

            }

            try {
                x1_string = String.format("%05d", rotatedWordBoxes.get(i).getX1());
            } catch (Exception e) {

            }

            String y0_string = String.format("%05d", rotatedWordBoxes.get(i).getY0());
            try {
                x_indicator_unit_size = (Integer.parseInt(x1_string) - Integer.parseInt(x0_string)) / rotatedWordBoxes.get(i).getText().length();
            } catch(Exception e) {
            }
            // Boxes that share the row's y0 fill the next columns; here that usually means
            // separate lines that snapped to one y0.
            if(i > 0 && new_y0 == rotatedWordBoxes.get(i).getY0()) {
                if(i > 0) {
                    x_number++;
                    double x_difference_length = rotatedWordBoxes.get(i).getX0() - rotatedWordBoxes.get(i - 1).getX1();
                    double y_difference_length = rotatedWordBoxes.get(i).getY0() - rotatedWordBoxes.get(i - 1).getY1();
                    double total_difference_length = Math.sqrt(Math.pow(x_difference_length, 2) + Math.pow(y_difference_length, 2));

                    rotatedWordBoxes.get(i).setLength((int) total_difference_length);

                    if(rotatedWordBoxes.get(i).getText() != null) {
                        textGrid[y_number][x_number] = rotatedWordBoxes.get(i).getText();
                    } else {
                        textGrid[y_number][x_number] = "";
                    }
                    x0_Index[y_number][x_number] = rotatedWordBoxes.get(i).getX0();
                    x1_Index[y_number][x_number] = rotatedWordBoxes.get(i).getX1();
                    x2_Index[y_number][x_number] = rotatedWordBoxes.get(i).getX2();
                    x3_Index[y_number][x_number] = rotatedWordBoxes.get(i).getX3();
                    y0_Index[y_number][x_number] = rotatedWordBoxes.get(i).getY0();
                    y1_Index[y_number][x_number] = rotatedWordBoxes.get(i).getY1();
                    y2_Index[y_number][x_number] = rotatedWordBoxes.get(i).getY2();
                    y3_Index[y_number][x_number] = rotatedWordBoxes.get(i).getY3();
                    length_Index[y_number][x_number] = rotatedWordBoxes.get(i).getLength();
                }
            } else if(i == 0 || new_y0 < rotatedWordBoxes.get(i).getY0()) {
                // Starts a new row for a larger y0; a smaller y0 fits neither branch and is
                // skipped.
                if(new_y0 < y0_Min) {
                    y_number = 0;
                } else {
                    y_number++;
                }
                new_y0 = rotatedWordBoxes.get(i).getY0();
                rotatedWordBoxes.get(i).setLength(0);
                if(rotatedWordBoxes.get(i).getText() != null) {
                    textGrid[y_number][0] = rotatedWordBoxes.get(i).getText();
                } else {
                    textGrid[y_number][0] = "";
                }
                x0_Index[y_number][0] = rotatedWordBoxes.get(i).getX0();
                x1_Index[y_number][0] = rotatedWordBoxes.get(i).getX1();
                x2_Index[y_number][0] = rotatedWordBoxes.get(i).getX2();
                x3_Index[y_number][0] = rotatedWordBoxes.get(i).getX3();
                y0_Index[y_number][0] = rotatedWordBoxes.get(i).getY0();
                y1_Index[y_number][0] = rotatedWordBoxes.get(i).getY1();
                y2_Index[y_number][0] = rotatedWordBoxes.get(i).getY2();
                y3_Index[y_number][0] = rotatedWordBoxes.get(i).getY3();
                length_Index[y_number][0] = rotatedWordBoxes.get(i).getLength();
                x_number = 0;
            }
        }
        // Written as <fileBaseName>2.xls beside the first workbook in the dated image directory.
        File workbookFile = new File(directory, fileBaseName +"2.xls");

        // createNewFile returns false for an existing file, so this only logs; createWorkbook then
        // overwrites it.
        if(workbookFile.exists()) {
            try {
                if (true != workbookFile.createNewFile()) {
                    DebugUtil.e(TAG, String.format(Locale.getDefault(), "파일(%s) 생성 실패!", workbookFile.getAbsolutePath()));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        WorkbookSettings workbook_settings = new WorkbookSettings();

        workbook_settings.setLocale(new Locale("ko", "KR"));

        WritableWorkbook workBook = null;
        WritableSheet sheet1 = null;
        try {
            // A failure here leaves sheet1 null, so the first non-empty cell throws
            // NullPointerException into toResult.
            workBook = Workbook.createWorkbook(workbookFile, workbook_settings);
            sheet1 = workBook.createSheet("sheet1", 0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        for(int y = 0; y < 1000; ++y) {
            for(int x = 0; x < 1000; ++x) {
                // Rows and columns of 500 or more are not written.
                if(textGrid[y][x] != "" && y < 500 && x < 500){
                    try {
                        Label label = new Label(x, y, textGrid[y][x]);
                        sheet1.addCell(label);
                    } catch (WriteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Write and close errors are swallowed here as well and do not change the Result.
        try {
            workBook.write();
            workBook.close();
        } catch (Exception e) {

        }
    }
}
