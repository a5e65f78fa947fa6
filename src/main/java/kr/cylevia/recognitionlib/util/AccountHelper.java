package kr.cylevia.recognitionlib.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountHelper {

    /**
     * The first Google account on the device, or null when there is none or the accounts may not
     * be read.
     */
    public static Account getUsersEmail(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0) {
                return accounts[0];
            }
        } catch (SecurityException e) {
            DebugUtil.e("AccountHelper", "cannot read accounts: " + e.getMessage());
        }
        return null;
    }
}
