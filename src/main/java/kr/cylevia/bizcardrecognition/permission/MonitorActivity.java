/*
 * Base activity that asks for runtime permissions behind an explanatory dialog and hands the
 * outcome to subclasses. ensurePermission checks the given permissions; if any is missing, it
 * shows a dialog. Deny finishes the activity, and allow requests only the permissions still
 * missing under the caller's code. The platform's answer comes back through
 * onRequestPermissionsResult, which gathers the denied names and calls onPermissionGrantedEvent.
 * The shared Handler and the dialog are cleaned up in onDestroy.
 */
package kr.cylevia.bizcardrecognition.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class MonitorActivity extends AppCompatActivity {

    /**
     * Bound to the looper of the thread that constructs the activity; onDestroy drops every
     * callback still pending on it.
     */
    public final Handler handler = new Handler();

    public Context appContext;
    public Activity activity;
    public  AlertDialog dialog;

    /**
     * Returns true in every case; the real outcome arrives later through onPermissionGrantedEvent,
     * and only when a request was actually made, so with all permissions already granted no dialog
     * appears and no callback fires.
     */
    public boolean ensurePermission(int code, final String[] permissions,
                                    @StringRes int description) {
        appContext = getApplicationContext();
        activity = this;
        boolean missingPermission = false;

        // Stops at the first missing permission, since one is enough to show the dialog.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) !=
                    PackageManager.PERMISSION_GRANTED) {
                missingPermission = true;
                break;
            }
        }

        if (missingPermission) {
            // Kept in a field so onDestroy can cancel it if the activity goes away while it is
            // showing.
            dialog = new AlertDialog.Builder(this)
                    .setTitle("앱 권한 설명")
                    .setMessage(description)
                    .setNegativeButton("거부", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Denying closes the activity without requesting anything.
                            finish();
                        }
                    })
                    .setPositiveButton("허용", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            List<String> permList = new ArrayList<>();
                            // Rechecks at click time, since grants may have changed while the
                            // dialog was up, and collects only those still missing.
                            for (String perm : permissions) {
                                if (ContextCompat.checkSelfPermission(getApplicationContext(), perm) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    boolean showRationale =
                                            ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);
                                    permList.add(perm);
                                }
                            }
                            // If everything was granted in the meantime, no request is made and
                            // onPermissionGrantedEvent is not called.
                            if (!permList.isEmpty()) {
                                String[] newPerms = new String[permList.size()];
                                permList.toArray(newPerms);
                                ActivityCompat.requestPermissions(activity,
                                        newPerms, code);
                            }
                        }
                    })
                    .show();
        }

        return true;
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message, so nothing posted runs on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.cancel();
    }

    /**
     * deniedList is empty when every requested permission was granted.
     */
    public abstract void onPermissionGrantedEvent(int code, List<String> deniedList);

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        List<String> deniedList = new ArrayList<>();
        // An interrupted request gives an empty grantResults, which reports an empty denied list,
        // the same as full success.
        if (grantResults.length > 0) {
            // permissions and grantResults are parallel arrays, so index i names the permission
            // whose result is grantResults[i].
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permissions[i]);
                }
            }
        }
        onPermissionGrantedEvent(code, deniedList);
    }
}
