/*
 * Reads the image path and OCR text from the starting intent. Only a non-null path is decoded, at
 * the 1024 by 1024 limits passed to ImageHelper; without it the image view keeps what the layout
 * gives it. A missing text extra gives an empty TextView.
 */
package kr.cylevia.bizcardrecognition;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.cylevia.recognitionlib.image.ImageHelper;

/**
 * Shows a recognized photo (request 71004): the image PHOTOTask saved, "extras.image", above its
 * text, "extras.ocr_text".
 */
public class DocumentPaperPhotoActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_paper_photo);

        String imagePath = getIntent().getStringExtra("extras.image");
        if (imagePath != null) {
            ((ImageView) findViewById(R.id.image_photo)).setImageBitmap(ImageHelper.decodeScaledBitmap(imagePath, 1024, 1024));
        }
        ((TextView) findViewById(R.id.text_photo)).setText(getIntent().getStringExtra("extras.ocr_text"));
    }
}
