/*
 * Shows a progress dialog whose content is a custom layout with the given message, and on each
 * creation advances an ad counter kept in private shared preferences through 0, 1, 2 and back to
 * 0. The counter is read and written only in onCreate, so it moves one step each time a dialog is
 * created.
 */
package kr.cylevia.recognitionlib.google;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import kr.cylevia.recognitionlib.R;

public class CustomProgressDialog extends ProgressDialog {

	public Context context;
	public String message;

	public CustomProgressDialog(Context context, String message) {
		super(context);
		this.context = context;
		this.message = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_dialog);

		// The view lookup only works after setContentView has inflated the layout.
		TextView tv = this.findViewById(R.id.textAlert);
		tv.setText(message);

		//광고
		SharedPreferences mPref = getContext().getSharedPreferences("pref_ifz_ads", Context.MODE_PRIVATE);

		//광고 보여주는 회수 값 (0 -> 1 -> 2 -> 0 순환)
		int adCount = mPref.getInt("key_ifz_ad", 0);

		// A stored value outside 0 to 2 matches no branch and is left as it is; commit writes
		// synchronously before the dialog continues.
		if(adCount == 0) {
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt("key_ifz_ad", adCount+1);
			editor.commit();
		} else if(adCount == 1) {
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt("key_ifz_ad", adCount+1);
			editor.commit();
		} else if(adCount == 2) {
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt("key_ifz_ad", 0);
			editor.commit();
		}
	}
}
