package kr.cylevia.bizcardrecognition.helpers;

import org.opencv.core.MatOfPoint;

/**
 * A document outline found in a scanned image. The contour's native memory is freed by its
 * release(), as ScannedDocument.release does.
 */
public class Quadrilateral {
    public MatOfPoint contour;

    public Quadrilateral(MatOfPoint contour) {
        this.contour = contour;
    }
}
