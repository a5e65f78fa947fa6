/*
 * Carries one scan through processing: the source Mat, an optional processed Mat, the detected
 * quadrilateral, and preview-space points and size. release frees the original, processed and
 * quadrilateral contour Mats, skipping any that are null. setProcessed returns this so calls can
 * chain.
 */
package kr.cylevia.bizcardrecognition.helpers;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class ScannedDocument {

    public Mat original;
    public Mat processed;
    public Quadrilateral quadrilateral;
    public Size previewSize;
    public Point[] previewPoints;

    public ScannedDocument(Mat original) {
        this.original = original;
    }

    public void release(){
        if (processed != null) processed.release();
        if (original != null) original.release();
        if (quadrilateral != null && quadrilateral.contour != null) quadrilateral.contour.release();
    }

    public Mat getProcessed() {
        return processed;
    }

    public ScannedDocument setProcessed(Mat processed) {
        this.processed = processed;
        return this;
    }
}
