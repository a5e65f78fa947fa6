/*
 * Builds a platform AlertDialog from string resources and shows it at once. The OK button has no
 * listener, so pressing it only dismisses the dialog.
 */
package kr.cylevia.recognitionlib.util;

import android.app.AlertDialog;
import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * Shows a message dialog with a single OK button.
 */
public class AlertHelper {

    /**
     * Same dialog, with the system alert icon.
     */
    public static void showErrorDialog(Context context, @StringRes int titleRes, @StringRes int messageRes) {
        showDialog(context, android.R.drawable.ic_dialog_alert, titleRes, messageRes);
    }

    public static void showDialog(Context context, @DrawableRes int iconRes, @StringRes int titleRes, @StringRes int messageRes) {
        new AlertDialog.Builder(context)
                .setIcon(iconRes)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
