// Stand-in for the scan library's (com.scanlibrary) IScanner callback interface.
package com.scanlibrary;

import android.net.Uri;

public interface IScanner {
    void onBitmapSelect(Uri uri);

    void onScanFinish(Uri uri);
}
