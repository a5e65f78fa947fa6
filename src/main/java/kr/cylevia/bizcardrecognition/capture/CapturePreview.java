/*
 * A SurfaceView that ties the back camera's lifetime to its surface. surfaceCreated opens the
 * camera and rotates the preview by 90 degrees. surfaceChanged stops any running preview, sets
 * continuous focus and auto flash where the camera supports them, and starts the preview.
 * surfaceDestroyed releases the camera. getCamera hands the open camera to the activity for focus
 * and capture, so it is only usable between creation and destruction of the surface.
 */
package kr.cylevia.bizcardrecognition.capture;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

class CapturePreview extends SurfaceView implements SurfaceHolder.Callback {

    public SurfaceHolder surfaceHolder;

    public Camera camera;

    public CapturePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
    }

        @Override
        public void surfaceCreated(SurfaceHolder holder){
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            camera.setDisplayOrientation(90);

            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder,  int format,
                                     int width,  int height) {
            if(holder.getSurface() == null) {
                return;
            }
            try {
                // Errors are only printed, so the setup below still runs.
                camera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Camera.Parameters parameters = camera.getParameters();
                // Only modes the camera lists are asked for; an unlisted one makes setParameters
                // throw, and the preview would not start.
                if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                List<String> flashModes = parameters.getSupportedFlashModes();
                // getSupportedFlashModes can return null, for example on a camera without a flash.
                if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
                camera.setParameters(parameters);

                // The display is set again here with the holder from this callback before the
                // preview starts.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The field keeps the released Camera object after this call.
            camera.release();
        }

        public Camera getCamera() {
            return camera;
        }

}
