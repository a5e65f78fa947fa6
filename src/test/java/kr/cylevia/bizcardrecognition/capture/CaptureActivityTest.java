/*
 * Robolectric tests of DocumentScannerActivity. One test follows the capture path from start to
 * end. The surface callbacks open the camera, a JPEG is fed to pictureCallback while AsyncTask
 * work runs inline, and the test checks the rotated file and the result. The others check the
 * guide view's drawing, the preview starting with a focus mode the camera lists, and the removal
 * of the sensor listener on destroy. Each test starts the activity with an EXTRA_OUTPUT path,
 * either through startScanner or through its own controller.
 */
package kr.cylevia.bizcardrecognition.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import kr.cylevia.bizcardrecognition.DocumentScannerActivity;
import kr.cylevia.bizcardrecognition.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    /**
     * setup() drives the activity through create, start and resume before it is returned.
     */
    public DocumentScannerActivity startScanner(String outputPath) {
        return Robolectric.buildActivity(DocumentScannerActivity.class,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, outputPath)).setup().get();
    }

    /** A picture from the camera is turned a quarter, written, and returned as a success. */
    @Test
    public void scannerWritesTurnedJpegAndReturnsSuccess() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.jpg");
        DocumentScannerActivity activity = startScanner(out.getPath());

        // The preview opens the camera through its holder callback once the surface exists.
        SurfaceHolder holder = activity.preview.getHolder();
        // The fake surface holder never reports a surface by itself, so the test calls
        // surfaceCreated on every callback the preview registered.
        for (SurfaceHolder.Callback callback : shadowOf(activity.preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = activity.preview.getCamera();
        Camera.Parameters parameters = camera.getParameters();
        // The picture size is set to match the 40 by 30 JPEG that is handed to the callback below.
        parameters.setPictureSize(40, 30);
        camera.setParameters(parameters);

        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // Swapping the AsyncTask executor for an inline one runs the background work on this
        // thread. Results posted to the main looper still wait for the idle() call further down.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.applyRotation(0); // portrait: stored as a quarter turn
        activity.pictureCallback.onPictureTaken(jpeg.toByteArray(), camera);
        // Idling the main looper delivers the posted task results, and only after that are the
        // result and finish state checked.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] file = Files.readAllBytes(out.toPath());
        Bitmap written = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The input was 40 wide and 30 high. A 30 by 40 output shows that width and height were
        // swapped by the quarter turn.
        assertEquals(30, written.getWidth());
        assertEquals(40, written.getHeight());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(out.getPath(), result.getStringExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals("success", result.getStringExtra("success_value"));
        assertTrue(activity.isFinishing());
    }

    /** The guide draws a translucent frame along the edges and leaves the middle clear. */
    @Test
    public void guideViewDrawsFrame() {
        DocumentScannerActivity activity = startScanner(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "guide.jpg").getPath());
        CaptureGuideView guide = (CaptureGuideView) activity.findViewById(R.id.guideview);
        guide.onWindowFocusChanged(true);

        Bitmap bitmap = Bitmap.createBitmap(guide.getWidth(), guide.getHeight(), Bitmap.Config.ARGB_8888);
        guide.draw(new Canvas(bitmap));

        // In ARGB, 0x80000000 is black at half alpha, drawn near the corner at (1,1). The centre
        // pixel must be 0, fully transparent.
        assertEquals(0x80000000, bitmap.getPixel(1, 1));
        assertEquals(0, bitmap.getPixel(guide.getWidth() / 2, guide.getHeight() / 2));
    }

    /** A camera without continuous focus (the host camera lists only "auto") still gets a preview. */
    @Test
    public void previewStartsWithFocusModeTheCameraLists() {
        DocumentScannerActivity activity = startScanner(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), "preview.jpg").getPath());
        // This holder hands out a Surface built on a SurfaceTexture, so code that asks it for a
        // surface gets an object it can use. surfaceCreated and surfaceChanged are then called
        // directly with a 40 by 30 size.
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface(new SurfaceTexture(0));
            }
        };
        activity.preview.surfaceCreated(holder);
        activity.preview.surfaceChanged(holder, PixelFormat.OPAQUE, 40, 30);

        Camera camera = activity.preview.getCamera();
        // Whatever focus mode the preview chose must be one the camera lists. With only "auto"
        // listed, a fixed continuous mode would not satisfy this check.
        assertTrue(camera.getParameters().getSupportedFocusModes().contains(camera.getParameters().getFocusMode()));
        assertTrue(shadowOf(camera).isPreviewing());
    }

    /** Closing the screen takes its orientation listener off the sensor. */
    @Test
    public void destroyedScreenLeavesNoSensorListener() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer has to be registered with the shadow SensorManager, or the activity has
        // no sensor to listen to. The assertion that follows expects exactly one listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<DocumentScannerActivity> controller = Robolectric.buildActivity(DocumentScannerActivity.class,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, "unused.jpg")).setup();
        assertEquals(1, shadowOf(sensors).getListeners().size());

        // The check runs only after the full pause, stop and destroy sequence, so the listener may
        // be removed at any of those steps.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
