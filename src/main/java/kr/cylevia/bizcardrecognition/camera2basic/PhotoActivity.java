/*
 * Reads the target file path from the "output" intent extra and hands it to the fragment it
 * creates.
 */
package kr.cylevia.bizcardrecognition.camera2basic;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.cylevia.bizcardrecognition.R;

/**
 * Same flow as CameraActivity: it hosts the same still capture, Camera2BasicFragment, in the
 * camera layout and also clears Camera2BasicFragment's flag on back.
 */
public class PhotoActivity extends AppCompatActivity {
    public static final String EXTRA_OUTPUT = "output";

    public String outputPath = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Intent intent = getIntent();
        outputPath = intent.getStringExtra(EXTRA_OUTPUT);

        // Only on first creation; after a recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, Camera2BasicFragment.newInstance(outputPath)).commit();
        }
    }

	@Override
	public void onBackPressed()
	{
		// Finishes directly and skips super.onBackPressed.
		Camera2BasicFragment.cameraActive=false;
		finish();
	}
}
