/*
 * Holds shared constants: the accepted lowercase image file extensions and a photo album folder
 * name.
 */
package kr.cylevia.bizcardrecognition.helpers;

import java.util.Arrays;
import java.util.List;

public class AppConstant {
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
    public static final String PHOTO_ALBUM = "ConTextScanner";

}
