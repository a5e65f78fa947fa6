/*
 * Takes one still photo with the legacy Camera API. A tap on the guide overlay locks the screen
 * orientation, freezes the tracked rotation and starts autofocus; a successful focus triggers
 * takePicture half a second later. WriteJpegTask then rotates the JPEG and writes it on a
 * background thread to the path from the "output" extra. When the write ends, the activity returns
 * that path and a success or fail marker to its caller and closes. Until capture starts, an
 * orientation listener keeps the device rotation, snapped to quarter turns, for the saved image
 * and turns the guide text to match.
 */
package kr.cylevia.bizcardrecognition.capture;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import kr.cylevia.bizcardrecognition.R;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.OnSingleClickListener;

public class CaptureActivity extends AppCompatActivity implements WriteJpegTask.WriteJpegListener {
    public CapturePreview preview;

    public static final String EXTRA_OUTPUT = "output";

    public String  outputPath = null;

    public FrameLayout previewLayout;

    public View decorView;

    public int orientation = 0;

    public int uiFlags;

    public TextView guideText;

    public OrientationEventListener orientationListener;

    /**
     * This is the rotation that is passed to WriteJpegTask for the saved JPEG.
     */
    public int getOrientation() {
        synchronized(this) {
            return orientation;
        }
    }

    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data,  Camera camera) {
            // The configured picture size is passed as the width and height that WriteJpegTask
            // crops the decoded bitmap to before rotating.
            new WriteJpegTask(CaptureActivity.this)
                    .execute(new WriteJpegTask.JpegParams(
                            camera.getParameters().getPictureSize().width,
                            camera.getParameters().getPictureSize().height,
                            getOrientation(),
                            data,
                            outputPath));
        }
    };

    public Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success,  Camera camera) {
            if(success) {
                // The picture is taken 500 ms after a successful focus. When focus fails, only a
                // toast is shown: orientation stays locked and rotation tracking stays frozen, and
                // another tap retries autofocus.
                previewLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        preview.getCamera().takePicture(null, null, pictureCallback);
                    }
                }, 500);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "초점을 잡을 수 없습니다.",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);

        Intent intent = getIntent();
        outputPath = intent.getStringExtra(EXTRA_OUTPUT);

        preview = findViewById(R.id.captureview);

        previewLayout = findViewById(R.id.layout);

        guideText = findViewById(R.id.guidetext);

        CaptureGuideView guideview = findViewById(R.id.guideview);

        guideview.setOnClickListener(mSingleClickListener);

        // 전체화면 모드
        decorView = getWindow().getDecorView();
        // The flags are built once here and applied each time the window gains focus.
        uiFlags = getWindow().getDecorView().getSystemUiVisibility();
        uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int curOrientation ) {
                applyRotation(curOrientation);
            }
        };
        // Without an orientation sensor the stored rotation stays 0, so the image is saved
        // unrotated.
        if ( orientationListener.canDetectOrientation() ) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Toast.makeText(this,"촬영하려면 화면을 탭하세요.",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        orientationListener.disable();
        super.onDestroy();
    }

    @Override
    public void onWriteJpegCompleteEvent(boolean result) {
        // Answers with the launching intent itself, with the extras added to it.
        Intent i = getIntent();
        i.putExtra(EXTRA_OUTPUT, outputPath);
        i.putExtra("success_value", result ? "success" : "fail");

        // RESULT_FIRST_USER marks a failed write. The output path and "success_value" are returned
        // in both cases.
        setResult(result ? RESULT_OK : RESULT_FIRST_USER, i);
        finish();
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        // Reapplies the full-screen flags on every gain of focus, since the bars can come back
        // while the window is in the background.
        if( hasFocus ) {
            // 전체화면 모드
            decorView.setSystemUiVisibility(uiFlags);
        }
    }

    public boolean captureEnabled = true;

    public final boolean isCaptureEnabled() {
        synchronized(this) {
            return captureEnabled;
        }
    }

    public final void disableCapture() {
        synchronized(this) {
            captureEnabled = false;
        }
    }

    /**
     * Once capture is disabled, rotation updates are ignored, so the value used for the JPEG is
     * the one in effect at the tap.
     */
    public final void applyRotation( int curOrientation ) {
        if( curOrientation == OrientationEventListener.ORIENTATION_UNKNOWN ) {
            return;
        }
        if( !isCaptureEnabled() ) {
            return;
        }

        final int MARGIN = 45;

        // 보정
        int roundedOrientation = ( ( curOrientation + MARGIN ) / 90 ) * 90;
        int QUARTER_TURN = 90;
        int fixedOrientation = (roundedOrientation + QUARTER_TURN) % 360;


        // An unchanged result skips the log and the text rotation.
        if( orientation == fixedOrientation ) {
            return;
        }

        DebugUtil.d("cap.activity", String.format(Locale.getDefault(),
                "카메라 회전 감지 : 보정된 방향[%d] 회전 번경됨[%d >> %d]",
                roundedOrientation,
                orientation,
                fixedOrientation));
        // The side quarters are swapped for the guide text (90 becomes 270, and 270 becomes 90);
        // 0, 180 and 360 are used as they are.
        if(roundedOrientation==90 || roundedOrientation ==270){
            roundedOrientation = 180+roundedOrientation;
            roundedOrientation = roundedOrientation%360;
        }
        guideText.setRotation(roundedOrientation);
        orientation = fixedOrientation;
    }

    public OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Locking the orientation keeps the layout from rotating during capture, and disabling
            // capture freezes the stored rotation before focusing starts.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            disableCapture();
            preview.getCamera().autoFocus(autoFocusCallback);
        }
    };





}
