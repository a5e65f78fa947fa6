/*
 * Hosts Camera2BasicFragment in the container view and passes it the file path read from the
 * launching intent's "output" extra.
 */
package kr.cylevia.bizcardrecognition.camera2basic;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.cylevia.bizcardrecognition.R;

public class CameraActivity extends AppCompatActivity {
    public static final String EXTRA_OUTPUT = "output";

    public String outputPath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        Intent intent = getIntent();
        outputPath = intent.getStringExtra(EXTRA_OUTPUT);

        // Builds the fragment only on first creation; after a recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, Camera2BasicFragment.newInstance(outputPath)).commit();
        }
    }

	@Override
	public void onBackPressed()
	{
		// Clears the static flag shared with Camera2BasicFragment, then finishes without calling
		// super, so the default back handling never runs.
		Camera2BasicFragment.cameraActive=false;
		finish();
	}

}
