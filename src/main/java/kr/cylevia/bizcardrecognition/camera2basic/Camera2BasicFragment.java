/*
 * Runs the camera between onResume and onPause. A background HandlerThread carries every camera
 * and reader callback. Once the texture exists, openCamera picks the camera and sizes; the
 * device's onOpened then starts a repeating preview session, and one button press sends a single
 * still to the ImageReader, whose listener writes the file and finishes the activity. The shared
 * fields (device, session, reader, sizes) are filled in that order and cleared by closeCamera, so
 * takePicture needs a configured session.
 */
package kr.cylevia.bizcardrecognition.camera2basic;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import kr.cylevia.bizcardrecognition.R;

/**
 * Camera2 still capture: the back camera's preview on an AutoFitTextureView; the button takes one
 * JPEG, written as the camera gives it to the output path, and the activity finishes with
 * RESULT_OK and "success_value" "success" (RESULT_FIRST_USER and "fail" when the write fails).
 * The screen is portrait, so the JPEG is tagged with the sensor orientation.
 */
public class Camera2BasicFragment extends Fragment {
    /**
     * Argument key for the path the JPEG is written to; newInstance sets it and onCreateView reads
     * it back.
     */
    public static final String ARG_OUTPUT = "output";

    /**
     * Set while this fragment shows the camera; the hosting activities clear it on back.
     */
    public static boolean cameraActive = false;

    public String outputPath;

    public AutoFitTextureView textureView;

    /**
     * Created in onResume and quit in onPause; its looper delivers the device, session and image
     * callbacks off the main thread.
     */
    public HandlerThread backgroundThread;

    public Handler backgroundHandler;

    public CameraDevice cameraDevice;

    public CameraCaptureSession captureSession;

    /**
     * Created with room for one image, so each image is closed right after its bytes are copied,
     * freeing the slot for the next.
     */
    public ImageReader imageReader;

    /**
     * Chosen with the JPEG size's shape; it becomes the SurfaceTexture's buffer size and, swapped,
     * the view's aspect ratio.
     */
    public Size previewSize;

    /**
     * Degrees the sensor is rotated from the device's natural orientation, sent as
     * JPEG_ORIENTATION with each still.
     */
    public int sensorOrientation;

    public static Camera2BasicFragment newInstance(String outputPath) {
        Camera2BasicFragment fragment = new Camera2BasicFragment();
        Bundle args = new Bundle();
        args.putString(ARG_OUTPUT, outputPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment expects to be built by newInstance, which supplies this argument.
        outputPath = getArguments().getString(ARG_OUTPUT);
        cameraActive = true;

        View view = inflater.inflate(R.layout.fragment_camera2_basic, container, false);
        textureView = view.findViewById(R.id.texture);
        view.findViewById(R.id.picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A capture is possible only once the session is configured. The button stays
                // disabled after one press because that single picture ends the screen.
                if (captureSession != null) {
                    v.setEnabled(false);
                    takePicture();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        // If the texture is already live on resume, its availability callback has already fired,
        // so the camera is opened directly instead of waiting for it.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    public void onPause() {
        // Camera objects are released before the thread that delivers their callbacks is stopped.
        // The handler fields are nulled so the next onResume starts a fresh thread.
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    public TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Opens the first camera that does not face the front, with a reader for its largest JPEG
     * size and the largest preview size of the same shape.
     */
    public void openCamera() {
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The first camera whose facing is not front, or is unknown, is used. If every camera
            // faces front, nothing is opened and the preview stays blank.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Example: JPEG sizes 4032x3024 and 4000x2250 give largest 4032x3024, since with
                // no shape to match there is no cap. Preview sizes 1920x1080 and 1440x1080 then
                // give 1440x1080, the one with the same 4:3 shape within 1920x1080.
                Size largest = largestSize(map.getOutputSizes(ImageFormat.JPEG), null);
                previewSize = largestSize(map.getOutputSizes(SurfaceTexture.class), largest);
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                // The reader's surface is one of the session outputs, so the reader must exist
                // before onOpened calls startPreview.
                imageReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 1);
                imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);
                // Portrait screen: the preview's width and height are swapped.
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());

                // Opening is asynchronous: stateCallback.onOpened, on the background thread,
                // continues with startPreview.
                manager.openCamera(cameraId, stateCallback, backgroundHandler);
                return;
            }
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The largest size of at most 1920x1080 with the shape of like, or the largest of all when
     * like is null or none fits.
     */
    public static Size largestSize(Size[] sizes, Size like) {
        Size best = null;
        for (Size size : sizes) {
            // The 1920x1080 cap applies only when matching a shape. The shape test
            // cross-multiplies (w1*h2 == h1*w2), so no division rounding enters.
            if (like != null && (size.getWidth() > 1920 || size.getHeight() > 1080
                    || size.getWidth() * like.getHeight() != size.getHeight() * like.getWidth())) {
                continue;
            }
            // Sizes are compared by area; on a tie the earlier size is kept. An empty array gives
            // null.
            if (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight()) {
                best = size;
            }
        }
        // Example: with like 4032x3024 and sizes 1920x1080 and 1280x720, neither is 4:3, so the
        // second pass returns 1920x1080, the largest by area with no cap.
        if (best == null && like != null) {
            return largestSize(sizes, null);
        }
        return best;
    }

    public CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before startPreview, which reads it.
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // After a disconnect or error the device is closed and cleared. A session still being
            // configured then sees null in onConfigured and is not kept.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    public void startPreview() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The buffer gets the chosen preview size, whose shape openCamera already gave the
            // view.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(texture);

            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // The preview surface and the reader surface are both session outputs, because a
            // capture request may only target surfaces configured in its session.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The camera may have closed while the session was being configured;
                            // in that case the session is not stored or started.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // Repeating frames go only to the texture; the reader receives
                                // images only from takePicture's request.
                                session.setRepeatingRequest(builder.build(), null, backgroundHandler);
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void takePicture() {
        try {
            // Called on the main thread from the button, which checked captureSession;
            // cameraDevice is expected to be open by then.
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Runs on the background thread. A JPEG Image has one plane holding the whole
            // compressed file; it is copied out and the image closed before the slow file write.
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            image.close();
            saveImage(bytes);
        }
    };

    /**
     * Writes the captured JPEG to the output path and closes the screen with the result.
     */
    public void saveImage(byte[] jpegData) {
        // Any failure while opening or writing the file leaves written false, which selects the
        // "fail" result.
        boolean written = false;
        try {
            FileOutputStream outputStream = new FileOutputStream(outputPath);
            outputStream.write(jpegData);
            outputStream.close();
            written = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The result reuses the starting intent with "success_value" added, so the caller also
        // gets back the extras it sent.
        Activity activity = getActivity();
        activity.setResult(written ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER,
                activity.getIntent().putExtra("success_value", written ? "success" : "fail"));
        // Cleared before finishing, so the flag is also false after a capture, not only after
        // back.
        cameraActive = false;
        activity.finish();
    }

    public void closeCamera() {
        // Released in the order session, device, reader, since the session uses both the device
        // and the reader's surface. Each field is nulled so a repeated call, or the button's
        // session check, sees it gone.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }
}
