package kr.cylevia.bizcardrecognition;

import kr.cylevia.bizcardrecognition.camera2basic.PhotoActivity;

/**
 * The name MainListActivity.startPhoto starts the photo capture by (request 71001): PhotoActivity
 * itself.
 */
public class DocumentPhotoActivity extends PhotoActivity {
}
