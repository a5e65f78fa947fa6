package kr.cylevia.bizcardrecognition;

import kr.cylevia.bizcardrecognition.capture.CaptureActivity;

/**
 * The name the home screen starts the capture screen by (request 21099): CaptureActivity itself.
 */
public class DocumentScannerActivity extends CaptureActivity {
}
