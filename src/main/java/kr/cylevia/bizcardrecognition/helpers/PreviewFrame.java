/*
 * Bundles an OpenCV camera frame with two flags: autoMode, which can change later, and
 * previewOnly, fixed at construction. The Mat is held by reference, so every holder of this object
 * works on the same native buffer.
 */
package kr.cylevia.bizcardrecognition.helpers;

import org.opencv.core.Mat;

public class PreviewFrame {

    public boolean autoMode;
    public final boolean previewOnly;
    public Mat frame;

    public PreviewFrame(Mat frame, boolean autoMode, boolean previewOnly){
        this.frame = frame;
        this.autoMode = autoMode;
        this.previewOnly = previewOnly;
    }

    public Mat getFrame() {
        return frame;
    }

    public boolean isAutoMode() {
        return autoMode;
    }

    public boolean isPreviewOnly() {
        return previewOnly;
    }

    public void setAutoMode(boolean auto) {
        this.autoMode = auto;
    }

    public void setFrame(Mat frame) {
        this.frame = frame;
    }
}
