package kr.cylevia.bizcardrecognition.camera2basic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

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
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out.getPath())).setup().get();
        Camera2BasicFragment fragment = (Camera2BasicFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        assertTrue(Camera2BasicFragment.mCameraAct);

        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        fragment.saveImage(jpeg.toByteArray());

        assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(out.toPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("success", shadowOf(activity).getResultIntent().getStringExtra("success_value"));
        assertTrue(activity.isFinishing());
        assertFalse(Camera2BasicFragment.mCameraAct);
    }
}
