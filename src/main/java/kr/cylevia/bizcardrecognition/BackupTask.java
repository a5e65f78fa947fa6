/*
 * Exports business-card data and then document data through DatabaseHelper on a background thread
 * while a horizontal progress dialog is shown. onPreExecute shows the dialog on the UI thread.
 * doInBackground returns a result code, and onPostExecute dismisses the dialog and passes that
 * code to the listener. A result of 0 means both exports succeeded. 100 means the business-card
 * export threw, and the document export was then not attempted. 200 means only the document export
 * threw.
 */
package kr.cylevia.bizcardrecognition;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import kr.cylevia.bizcardrecognition.util.DatabaseHelper;
import kr.cylevia.recognitionlib.google.CustomProgressDialog;

public class BackupTask extends AsyncTask<Integer, String, Integer> {

    public enum Error {
        generic_error,
        mobile_data_off,
        network_error,
        text_direction_error,
        google_cloud_api_stopped,
        google_cloud_api_failed,
    }

    public interface BackupTaskListener {
        void onBackupCompletedEvent(int result);
    }

    public BackupTaskListener listener;
    /**
     * The construction context is kept in this reference and passed as-is to both DatabaseHelper
     * exports.
     */
    public final AtomicReference<Context> contextRef = new AtomicReference<>();
    public CustomProgressDialog progressDialog;
    public String title;
    public String message;
    public Random random = new Random();

    public BackupTask(Context context, BackupTaskListener listener, String title, String message) {
        contextRef.set(context);
        this.listener = listener;
        this.title = title;
        this.message = message;
    }

    @Override
    public void onPreExecute() {
        progressDialog = new CustomProgressDialog(contextRef.get(), message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(message);
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    public Integer doInBackground(Integer... params) {
        try {
            // Any exception here stops the task immediately with code 100.
            DatabaseHelper.getBizDataExcel(this.contextRef);
        } catch (Exception e) {
            return 100;
        }

        try {
            DatabaseHelper.getDocumentDataExcel(this.contextRef);
        } catch (Exception e) {
            return 200;
        }

        return 0;
    }

    @Override
    public void onPostExecute(Integer result) {
        progressDialog.dismiss();
        // The listener must be non-null, since it is called without a check.
        listener.onBackupCompletedEvent(result);
    }

    @Override
    public void onProgressUpdate(String... values) {
    }

}
