// Stand-in for the scan library's (com.scanlibrary) ScanFragment: an empty platform Fragment.
package com.scanlibrary;

import android.app.Fragment;

public class ScanFragment extends Fragment {
}
