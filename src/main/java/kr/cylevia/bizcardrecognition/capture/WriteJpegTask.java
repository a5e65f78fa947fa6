/*
 * Re-encodes a captured JPEG on a background thread. doInBackground decodes the bytes, rotates the
 * bitmap by the given degrees, compresses it again at quality 100 and writes it to the given path.
 * onPostExecute then hands true or false to the listener on the main thread. Any exception along
 * the way yields false instead of a crash, and only the first JpegParams passed to execute is
 * used.
 */
package kr.cylevia.bizcardrecognition.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import kr.cylevia.recognitionlib.util.DebugUtil;

public class WriteJpegTask extends AsyncTask<WriteJpegTask.JpegParams, Void, Boolean> {

    public static final String TAG = WriteJpegTask.class.getSimpleName();

    public WriteJpegListener listener;

    public WriteJpegTask(WriteJpegListener listener) {
        super();

        this.listener = listener;
    }

    @Override
    public Boolean doInBackground(JpegParams... jpegParams) {
        JpegParams sourceJpegParams = jpegParams[0];
        File file = new File(sourceJpegParams.filePath);
        // Stays false unless every step up to the file write succeeds.
        boolean result = false;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    sourceJpegParams.jpegData, 0, sourceJpegParams.jpegData.length, options);

            DebugUtil.d(TAG, String.format(Locale.getDefault(), "비트맵 회전 각도[%d]", sourceJpegParams.rotation));

            Matrix matrix = new Matrix();
            matrix.postRotate(sourceJpegParams.rotation);

            // Width and height give the source region starting at 0,0, and it must fit inside the
            // decoded bitmap or createBitmap throws and the result is false. A 90-degree rotation
            // of 4000x3000 gives 3000x4000, and filtering is turned on.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,
                    0, 0,
                    sourceJpegParams.width, sourceJpegParams.height,
                    matrix, true);

            ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, compressedStream);

            byte[] jpegData = compressedStream.toByteArray();

            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(jpegData);
            outputStream.flush();
            outputStream.close();

            // Only the rotated copy is recycled, after its bytes are already in the stream.
            rotatedBitmap.recycle();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onPostExecute(Boolean result) {
        DebugUtil.d(TAG, String.format("jpeg 생성 완료 : 결과[%s]", result ? "success" : "fail"));
        // Runs on the main thread; CaptureActivity sets its result and finishes here.
        listener.onWriteJpegCompleteEvent(result);
    }

    /**
     * Carries all inputs for one write; rotation is in degrees, and width and height are the crop
     * size in decoded pixels.
     */
    public static class JpegParams {

        public int width;

        public int height;

        public byte[] jpegData;

        public String filePath;

        public int rotation;

        public JpegParams(int width, int height, int rotation, byte[] jpegData, String filePath) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.jpegData = jpegData;
            this.filePath = filePath;
        }
    }

    public interface WriteJpegListener {
        void onWriteJpegCompleteEvent(boolean result);
    }
}
