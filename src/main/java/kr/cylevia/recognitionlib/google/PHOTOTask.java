/*
 * Runs one bitmap through a background job that saves it as a JPEG file, while a horizontal
 * progress dialog stays up and a timer steps through four progress texts. onPreExecute shows the
 * dialog and starts the timer. doInBackground writes the file through saveBitmap and fills a
 * Result with its path and the elapsed milliseconds. onPostExecute stops the timer, dismisses the
 * dialog and hands the Result to the listener. The stored context is read on both the UI and
 * worker threads, and no recognised text is filled in, so wholeText and locale stay empty.
 */
package kr.cylevia.recognitionlib.google;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.PathHelper;
import kr.cylevia.recognitionlib.util.PreferenceHelper;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PHOTOTask extends AsyncTask<Bitmap, String, PHOTOTask.Result> {
    public static final String TAG = PHOTOTask.class.getSimpleName();

    public static final int MAX_BITMAP_WIDTH_OR_HEIGHT = 3024;

    public interface PHOTOTaskListener {
        void onPHOTOCompletedEvent(@Nullable final Result result);
    }

    public CustomProgressDialog progressDialog;
    /**
     * Set once in the constructor; the dialog in onPreExecute and the recognition counter in
     * doInBackground both read this same context.
     */
    public final AtomicReference<Context> contextRef = new AtomicReference<>();
    public PHOTOTaskListener listener;
    public String message;
    public String progressText1;
    public String progressText2;
    public String progressText3;
    public String progressText4;
    /**
     * Only 0 wraps the save in a try/catch; any other value calls saveBitmap directly.
     */
    public int retryMode;
    /**
     * Created in onPreExecute and cancelled in onPostExecute, so onPostExecute depends on
     * onPreExecute having run first.
     */
    public Timer timer;
    public Random random = new Random();


    public PHOTOTask(Context context, PHOTOTaskListener listener, final String message, final String progressText1, final String progressText2, final String progressText3, final String progressText4, final int retryMode) {
        contextRef.set(context);

        this.listener = listener;
        this.message = message;
        this.progressText1 = progressText1;
        this.progressText2 = progressText2;
        this.progressText3 = progressText3;
        this.progressText4 = progressText4;
        this.retryMode = retryMode;
    }

    /**
     * Starting point for a Result: an empty word list with capacity 0, empty wholeText and locale,
     * success true and no error; doInBackground sets image and elapsed afterwards.
     */
    public final Result createEmptyResult() {
        final Result resultObject = new Result(0);
        resultObject.wholeText = "";
        resultObject.locale = "";

        return resultObject;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the dated app image directory and returns the
     * file's absolute path, or null for a null bitmap or an IOException. The bitmap is recycled
     * after every non-null call, whether or not the write worked, so the caller must not draw or
     * reuse it afterwards.
     */
    public final String saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        String result = null;
        // The name only goes down to seconds, so two saves within the same second map to one file
        // and the later write replaces the earlier content.
        String filename = "JPEG_" + new DateTime().toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss")) + "_Scaled";
        try {
            //open file output stream
            File pictureDir = PathHelper.getAppImageDirWithDate();
            File file = new File(pictureDir, filename + ".jpg");
            // A failed create is only logged; the FileOutputStream below still tries to open the
            // path, and if that throws, result stays null.
            if (!file.exists() && !file.createNewFile()) {
                DebugUtil.e(TAG, String.format(Locale.getDefault(), "파일(%s) 생성 실패", file.getAbsolutePath()));
            }

            // The whole JPEG is built in memory first and then written to the file in a single
            // call.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();

            try (FileOutputStream outPut = new FileOutputStream(file)) {
                outPut.write(byteArray);
                outPut.flush();
            }

            result = file.getAbsolutePath();
            DebugUtil.d(TAG, "save bitmap = " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        bitmap.recycle();

        return result;
    }
    @Override
    public void onPreExecute()
    {
        progressDialog = new CustomProgressDialog(contextRef.get(), message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(message);
        progressDialog.show();

        // Publishes the progress texts in turn, moving on to the next one at random
        TimerTask task = new TimerTask() {
            public int step = 0;

            @Override
            public void run() {
                switch (step) {
                    case 0: publishProgress(progressText1); break;
                    case 1: publishProgress(progressText2); break;
                    case 2: publishProgress(progressText3); break;
                    case 3: publishProgress(progressText4); break;
                }

                // nextInt(10) > 6 holds for 7, 8 or 9, so each tick moves on with chance 3 in 10
                // and a text is published about 3.3 times on average before the next. Once step
                // passes 3, no case matches and later ticks publish nothing.
                if (random.nextInt(10) > 6) {
                    step++;
                }
            }
        };

        timer = new Timer();
        // The first text comes after a 2000 ms delay, then one tick every 1000 ms on the timer's
        // own thread until onPostExecute cancels it.
        timer.schedule(task, 2000, 1000);

        super.onPreExecute();
    }

    @Override
    public Result doInBackground(Bitmap... params) {

        // start marks the task start. elapsed is read again after the null check and later reused
        // for the end time, so the stored value is end minus start and covers the save.
        long start = System.currentTimeMillis();

        Bitmap bitmap = params[0];
        // A null bitmap gives a null result, which onPostExecute passes straight to the listener.
        if (bitmap == null)
            return null;

        long elapsed = System.currentTimeMillis();

        final Result resultObject = createEmptyResult();

        if (retryMode == 0) {
            try {
                resultObject.image = saveBitmap(bitmap);

            } catch (Exception e) {
                resultObject.image = saveBitmap(bitmap);
            }
        }
        else {
            resultObject.image = saveBitmap(bitmap);
        }

        elapsed = logElapsed(1, elapsed, "analyze request") - start;
        resultObject.elapsed = elapsed;

        // The count goes up whenever a bitmap was given, even when the save failed and image is
        // null.
        PreferenceHelper.increaseRecognitionCount(contextRef.get());

        return resultObject;
    }

    @Override
    public void onProgressUpdate(String... values) {

    }

    @Override
    public void onPostExecute(Result result) {
        // Cancelling also ends the timer's background thread, so no texts are published after the
        // listener has the result.
        timer.cancel();
        progressDialog.dismiss();
        listener.onPHOTOCompletedEvent(result);
    }

    /**
     * Logs the time from startTime to now under a numeric mode label and returns the current time,
     * so a caller can use it as the start of the next span.
     */
    public final long logElapsed(int mode, long startTime, String message)
    {
        long end = System.currentTimeMillis();
        DebugUtil.d(TAG, String.format(Locale.getDefault(), "%d [%d msec] %s", mode, end - startTime, message));
        return end;
    }

    /**
     * success defaults to true and serviceDisabled to false; error stays null unless set.
     */
    public static class Result {

        public String wholeText;
        public ArrayList<TextCorrection.Word> texts;
        public long elapsed;
        public String locale;
        public TextCorrection.TextDirection direction;
        public String image;

        public boolean success = true;
        public Error error;

        public boolean serviceDisabled = false;

        /**
         * capacity only sizes the initial texts list; with 0 words can still be added later.
         */
        public Result(int capacity)
        {
            texts = new ArrayList<>(capacity);
        }
    }

    public enum Error
    {
        generic_error,
        mobile_data_off,
        network_error,
        text_direction_error,
        google_cloud_api_stopped,
        google_cloud_api_failed
    }
}
