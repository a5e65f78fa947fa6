/*
 * Two Robolectric tests run with native graphics. The first starts CameraActivity with an output
 * path and takes the fragment placed in R.id.container. It passes a JPEG straight to saveImage,
 * then checks the written file, the activity's result and finish state, and the static
 * cameraActive flag. The second replays a pinch followed by a one-finger drag on a bare
 * CustomImageView, using the touch helper, and reads the view's matrix.
 */
package kr.cylevia.bizcardrecognition.camera2basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import kr.cylevia.bizcardrecognition.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Camera2BasicFragmentTest {

    /** The captured JPEG lands at the output path and the camera screen closes with RESULT_OK. */
    @Test
    public void capturedImageIsWrittenAndScreenFinishes() throws Exception {
        // The path goes in as a plain string extra under EXTRA_OUTPUT, not as a Uri.
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out.getPath())).setup().get();
        Camera2BasicFragment fragment = (Camera2BasicFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // cameraActive is static, so whatever value this test leaves behind carries into later
        // tests in the same JVM.
        assertTrue(Camera2BasicFragment.cameraActive);

        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        fragment.saveImage(jpeg.toByteArray());

        // The file must hold the encoded bytes exactly, so saveImage may not decode, rotate or
        // re-encode them.
        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(out.toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("success", shadowOf(activity).getResultIntent().getStringExtra("success_value"));
        assertTrue(activity.isFinishing());
        assertFalse(Camera2BasicFragment.cameraActive);
    }

    /**
     * xy holds x,y pairs, and pointer i gets id i. An odd trailing value is dropped by the integer
     * division. For example, touch(ACTION_MOVE, 50, 200, 250, 200) gives two pointers, at (50,200)
     * and (250,200). The event time, meta state and device fields are all zero, and both
     * precisions are 1.
     */
    public static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** After a pinch, lifting one finger and dragging the other keeps the zoom and moves by the drag. */
    @Test
    public void dragAfterPinchKeepsZoom() {
        CustomImageView view = new CustomImageView(RuntimeEnvironment.getApplication());
        // The layout gives the view a 400 by 400 size before any touch arrives.
        view.layout(0, 0, 400, 400);
        // This puts pointer index 1 into the action's index bits, so the POINTER_DOWN and
        // POINTER_UP below name the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouch(view, touch(MotionEvent.ACTION_DOWN, 100, 200));
        view.onTouch(view, touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 200, 200));
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200)); // twice as far apart
        view.onTouch(view, touch(MotionEvent.ACTION_POINTER_UP | second, 50, 200, 250, 200));
        // After the second finger lifts, only the first remains, and it moves from x 50 to 60, a
        // 10-pixel drag.
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 60, 200));

        float[] values = new float[9];
        view.matrix.getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);
        // The expected value is written as a doubling about x = 200, the middle of the 400-wide
        // layout, plus the 10-pixel drag: 200 - 400 + 10 = -190.
        assertEquals(200 - 2 * 200 + 10, values[Matrix.MTRANS_X], 0.001f);
    }
}
