// Stand-in for the scan library's (com.scanlibrary) ScanActivity: an empty Activity.
package com.scanlibrary;

import android.app.Activity;

public class ScanActivity extends Activity {
}
