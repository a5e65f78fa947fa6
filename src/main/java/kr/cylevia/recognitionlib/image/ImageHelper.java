/*
 * Decodes, scales, letterboxes, rotates and gray-converts bitmaps, resolves content and document
 * URIs to file paths, reads EXIF rotation, and writes thumbnails and single-image PDFs. Thumbnail
 * loading runs decodeScaledBitmap (a bounds pass, then a power-of-two sampled decode) into
 * letterboxBitmap. It stores the result in the shared static thumbnailCache keyed by an int id,
 * which getThumbnail checks first. letterboxBitmap, getRotatedBitmap, scaleBitmapDown and
 * saveThumbnail's rotation step all recycle the bitmap they are given once a new one exists, so
 * callers must not use that input afterwards.
 */
package kr.cylevia.recognitionlib.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore.Images.Media;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;
import androidx.loader.content.CursorLoader;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import kr.cylevia.recognitionlib.util.DebugUtil;

@SuppressLint("DefaultLocale")
public class ImageHelper {

    public static final String LOG_TAG = "ImageHelper";

    /**
     * Shared by all callers. Only successfully letterboxed thumbnails are put in, so a failed
     * decode is tried again on the next getThumbnail for that id.
     */
    public static DrawableCache thumbnailCache = new DrawableCache();

    /**
     * Fits srcBitmap inside a dstWidth x dstHeight bitmap with a 2 px grey frame on every side,
     * keeping its aspect ratio and centring it. Example: a 100x100 target and a 200x100 source
     * give maxWidth 96 and a 96x48 display size, a frame rect (0,24)-(100,76) and a bitmap rect
     * (2,26)-(98,74). srcBitmap is recycled, so the caller's reference is dead afterwards. A zero
     * source width or height would divide by zero; createThumbnail and loadThumbnail filter those
     * out first.
     */
    public static Bitmap letterboxBitmap(int dstWidth, int dstHeight,
                                          @NonNull Bitmap srcBitmap, boolean clearToTransparent) {
        Bitmap resultBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        if (clearToTransparent) {
            // The grey frame below is drawn in both cases.
            resultBitmap.eraseColor(Color.TRANSPARENT);
        }
        Canvas canvas = new Canvas(resultBitmap);
        Rect dstRectOut = new Rect(0, 0, dstWidth, dstHeight);

        // fill grey border, and place bitmap center of dstRect

        int maxWidth = dstRectOut.width() - 4;
        int displayWidth = maxWidth;
        // Fit to the width first. Integer division truncates, so the drawn size can be a pixel
        // short of the exact ratio.
        int displayHeight = srcBitmap.getHeight() * maxWidth / srcBitmap.getWidth();
        int maxHeight = dstRectOut.height() - 4;

        // The image is too tall for the box, so fit to the height instead; the width then comes
        // out no larger than maxWidth.
        if (displayHeight > maxHeight) {
            displayHeight = maxHeight;
            displayWidth = srcBitmap.getWidth() * maxHeight / srcBitmap.getHeight();
        }

        // top-left corner
        dstRectOut.left += (dstRectOut.width() - displayWidth) / 2 - 2;
        // Both offsets subtract 2 so that the frame, not the bitmap, starts at the centred
        // position. The right and bottom edges below are derived from the left and top that were
        // already shifted.
        dstRectOut.top += (dstRectOut.height() - displayHeight) / 2 - 2;

        // bottom-right
        dstRectOut.right = dstRectOut.left + displayWidth + 2 + 2;
        dstRectOut.bottom = dstRectOut.top + displayHeight + 2 + 2;

        // grey background
        Paint pnt = new Paint();
        pnt.setColor(0xffc0c0c0);
        canvas.drawRect(dstRectOut, pnt);

        // source bitmap should be inside grey rect
        dstRectOut.left += 2;
        dstRectOut.right -= 2;
        dstRectOut.top += 2;
        dstRectOut.bottom -= 2;

        // A null source rect scales the whole bitmap into the inset rect, whose size equals
        // displayWidth x displayHeight.
        canvas.drawBitmap(srcBitmap, null, dstRectOut, null);

        // Recycled only after drawing; moving this above drawBitmap would draw a recycled bitmap.
        srcBitmap.recycle();
        return resultBitmap;
    }
    /**
     * Returns NULL_DRAWABLE rather than null when the file cannot be decoded, and such results are
     * not cached.
     */
    public static FastBitmapDrawable loadThumbnail(Context ctx, @NonNull File file, int id) {
        int dimenssion = (int)convertDpToPixel(96, ctx);
        // 96 dp at the device density, e.g. 288 px at densityDpi 480, capped at 512 px.
        final int thumbSize = Math.min(dimenssion, 512);
        // The sampled decode may still be larger or smaller than thumbSize; letterboxing then
        // scales it to exactly thumbSize square.
        Bitmap tmp = ImageHelper.decodeScaledBitmap(file.getPath(), thumbSize, thumbSize);
        if (tmp == null || tmp.getWidth() <= 0 || tmp.getHeight() <= 0) {
            /* if we cannot decode original image, return NULL_DRAWABLE */
            return FastBitmapDrawable.NULL_DRAWABLE;
        }
        tmp = letterboxBitmap(thumbSize, thumbSize, tmp, true);
        if (tmp == null) {
            return FastBitmapDrawable.NULL_DRAWABLE;
        }
        FastBitmapDrawable drawable = new FastBitmapDrawable(tmp);
        thumbnailCache.put(id, drawable);
        return drawable;
    }

    /**
     * Scales by densityDpi relative to the 160 dpi baseline, so 48 dp at 320 dpi is 96 px.
     * convertPixelsToDp is the inverse.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Writes one page holding sourceImageFile scaled to the page width between the margins, turned
     * to landscape when the image is wider than tall. Returns false if the target already exists,
     * the image cannot be read or adding it fails; a stream opened here is then closed and its
     * file deleted.
     */
    public static boolean convertImageToPDF(String sourceImageFile, String targetPdfFile) {
        Document document = new Document();
        PdfWriter writer;
        Image image;
        File file = new File(targetPdfFile);
        FileOutputStream fos = null;
        try {
            // createNewFile returns false for an existing file, so an existing PDF is never
            // overwritten and the call fails.
            if (!file.createNewFile()) {
                throw new FileNotFoundException(String.format("cannot create new file(%s)", file.getAbsolutePath()));
            }
            fos = new FileOutputStream(targetPdfFile);
            writer = PdfWriter.getInstance(document, fos);
            document.open();
            image = Image.getInstance(sourceImageFile);
        } catch (DocumentException | IOException e) {
            e.printStackTrace();
            // A PDF made here is closed and removed, so no empty file is left to be reused.
            if (fos != null) discardPdf(fos, file);
            return false;
        }

        float imageWidth = image.getWidth();
        float imageHeight = image.getHeight();

        // get available cell width
        float widthPossibility = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();

        float scale;

        // A wider image is rotated 270 degrees, so its original height lies along the page width
        // and sets the scale.
        if (imageWidth > imageHeight) {
            // send to landscape mode
            image.setRotationDegrees(270);

            // for drawing the paper as row-major order(ie. column is same with page width)
            // change the image width to page heigh
            scale = widthPossibility / imageHeight;
        } else {
            scale = widthPossibility / imageWidth;
        }
        // scalePercent takes a percentage: 500 pt of available width for a 1000 px wide portrait
        // image gives scale 0.5 and 50 percent.
        image.scalePercent(scale * 100);

        // set position on page
        image.setAlignment(5);

        try {
            document.add(image);
        } catch (DocumentException e) {
            e.printStackTrace();
            discardPdf(fos, file);
            return false;
        }

        // The document is closed before the writer so iText can finish the page and write the PDF
        // trailer.
        document.close();
        writer.close();

        return true;
    }

    /**
     * Closes the stream before deleting the file. A failed close is only logged, and the delete
     * still runs with its result ignored.
     */
    private static void discardPdf(FileOutputStream fos, File file) {
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        file.delete();
    }

    public static float convertPixelsToDp(float pixels, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = pixels / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Null for a null or zero-sized bitmap; otherwise the letterboxed copy, with src recycled.
     */
    @Nullable
    public static Bitmap createThumbnail(Bitmap src, int dstWidth, int dstHeight) {
        return (src == null || src.getWidth() <= 0 || src.getHeight() <= 0)
                ? null
                : letterboxBitmap(dstWidth, dstHeight, src, false);
    }

    public static Bitmap createThumbnailFromFile(final String filePath, int w, int h) {
        // Decodes at full resolution without sampling. A file that cannot be decoded yields null,
        // so the thumbnail is null too.
        Bitmap originalBitmap = BitmapFactory.decodeFile(filePath);
        return createThumbnail(originalBitmap, w, h);
    }

    /**
     * Two passes: decodeBounds reads only the header for the size, then the real decode uses the
     * sample size for a w x h request. RGB_565 uses two bytes per pixel instead of four.
     */
    public static Bitmap decodeScaledBitmap(final String path, int w, int h) {
        BitmapFactory.Options scaledOptions = decodeBounds(path);

        scaledOptions.inSampleSize = calculateInSampleSize(scaledOptions.outWidth, scaledOptions.outHeight, w, h);
        scaledOptions.inJustDecodeBounds = false;
        scaledOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        return BitmapFactory.decodeFile(path, scaledOptions);
    }

    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth,
        // outHeight and outMimeType.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds;
    }

    /**
     * Get a file path from a content Uri by querying its _data column.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */
    @SuppressLint("NewApi")
    public static String getImagePathFromContentUri(Context context, Uri uri) {
        final String[] projection = {Media.DATA};
        String picturePath = null;
        // loadInBackground runs the query synchronously on the calling thread, despite its name.
        CursorLoader cursorLoader = new CursorLoader(context, uri, projection, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(Media.DATA);
                cursor.moveToFirst();
                picturePath = cursor.getString(column_index);
            } finally {
                // Closed in finally, so a missing _data column, which getColumnIndexOrThrow
                // reports as an exception, still releases the cursor.
                cursor.close();
            }
        }
        return picturePath;
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees of 0, 90, 180 or 270. An unreadable file,
     * a missing tag (-1) and the mirrored orientations all give 0.
     */
    public static synchronized int getExifOrientation(String srcFilePath) {
        int orientation = 0;
        ExifInterface exifInterface = null;

        try {
            exifInterface = new ExifInterface(srcFilePath);
        } catch (IOException e) {
            DebugUtil.e(LOG_TAG, "cannot read exif");
            e.printStackTrace();
        }

        if (exifInterface != null) {
            int orientationExif = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientationExif) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    orientation = 0;
                    break;
            }
            DebugUtil.d(LOG_TAG, String.format(Locale.getDefault(), "rotation = %d", orientation));
        }
        return orientation;
    }

    /**
     * Draws src through a zero-saturation color matrix into a new RGB_565 bitmap of the same size,
     * so alpha is dropped. src is left as it is and not recycled.
     */
    public static Bitmap getGrayImage(@NonNull Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        DebugUtil.d(LOG_TAG, String.format(Locale.getDefault(), "convert gray (%d x %d)", w, h));

        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

        paint.setColorFilter(filter);
        canvas.drawBitmap(src, new Rect(0, 0, w, h), new Rect(0, 0, w, h), paint);
        canvas.save();

        return dst;
    }

    /**
     * Document URIs are resolved through MediaStore by document id, and other URIs query _data
     * directly. Any exception, such as a document id without a colon or a null cursor, yields
     * null.
     */
    public static synchronized String getRealPathFromURI(Context context, Uri contentUri) {
        DebugUtil.d(LOG_TAG, String.format("getRealPathFromURI(%s)", contentUri.toString()));
        try {
            boolean isDocument = DocumentsContract.isDocumentUri(context, contentUri);
            DebugUtil.d(LOG_TAG, String.format("this uri is%s document.", isDocument ? "" : " not"));
            return isDocument
                    ? getPathFromDocumentUri(context, contentUri)
                    : getImagePathFromContentUri(context, contentUri);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rotates about the centre with filtering; a zero angle or a null bitmap returns the input.
     * The input is recycled only when a new bitmap was made, and on OutOfMemoryError the unrotated
     * input is returned intact.
     */
    public static synchronized Bitmap getRotatedBitmap(Bitmap bitmap, int degree) {
        Matrix matrix;
        Bitmap rotatedBitmap;
        if (degree != 0 && bitmap != null) {
            matrix = new Matrix();
            matrix.setRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (bitmap != rotatedBitmap) {
                    bitmap.recycle();
                    bitmap = rotatedBitmap;
                }
            } catch (OutOfMemoryError ex) {
                // Do nothing
            }
        }
        return bitmap;
    }

    /**
     * Cache first, then a synchronous load. An exception while loading makes this return null,
     * whereas an undecodable file gives NULL_DRAWABLE.
     */
    public static FastBitmapDrawable getThumbnail(final Context ctx, final int id, final String filePath) {
        FastBitmapDrawable thumbnail = thumbnailCache.get(id);
        if (thumbnail == null) {
            try {
                thumbnail = ImageHelper.loadThumbnail(ctx, new File(filePath), id);
            } catch (Exception e) {
                // do nothing here
            }
        }
        return thumbnail;
    }

    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */
    @SuppressLint("NewApi")
    public static String getPathFromDocumentUri(Context context, Uri uri) {
        String photoId = DocumentsContract.getDocumentId(uri);
        DebugUtil.d(LOG_TAG, String.format("whild id = %s", photoId));
        // The second colon-separated part of the document id is used as the MediaStore _ID, e.g.
        // an id of the form type:42 queries _ID 42.
        String id = photoId.split(":")[1];
        final String[] projection = {Media.DATA};
        String picturePath = null;
        Cursor cursor = context.getContentResolver().query(
                Media.EXTERNAL_CONTENT_URI, projection, Media._ID + "=?",
                new String[]{id}, null);
        Objects.requireNonNull(cursor, "cursor is null!");
        int columnIndex = cursor.getColumnIndex(projection[0]);
        // No matching row leaves picturePath null.
        if (cursor.moveToFirst()) {
            picturePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return picturePath;
    }

    /**
     * Letterboxes the source into w x h, optionally rotates it, and writes it as PNG or JPEG
     * chosen by the path's exact lower-case extension; any other extension returns false.
     */
    public static boolean saveThumbnail(String sourceImagePath,
                                        String thumbnailPath, int w, int h, int rotation) {
        Bitmap bitmap = ImageHelper.createThumbnailFromFile(sourceImagePath,
                w, h);
        if (bitmap == null) {
            return false;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        Bitmap.CompressFormat format = null;
        if (thumbnailPath.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (thumbnailPath.endsWith(".jpg")) {
            format = Bitmap.CompressFormat.JPEG;
        } else {
            return false;
        }

        // Rotation is applied to the finished letterboxed thumbnail, so 90 or 270 degrees makes
        // the output h x w.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = rotated;
        }

        bitmap.compress(format, 100 /* ignored for PNG */, bos);
        byte[] bitmapdata = bos.toByteArray();

        try {
            File file = new File(thumbnailPath);
            // For an existing file createNewFile returns false, so the method returns false
            // instead of overwriting. A missing file is created by the stream below.
            if (file.exists() && !file.createNewFile()) {
                throw new FileNotFoundException(String.format("cannot create new file(%s)!", file.getAbsolutePath()));
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapdata);
                fos.flush();
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Scales so the longer side equals maximunSide, keeping the aspect ratio and truncating the
     * other side: 4000x3000 with 1024 gives 1024x768. Smaller images are scaled up as well. The
     * original is recycled when a new bitmap was produced.
     */
    public static Bitmap scaleBitmapDown(Bitmap original, int maximunSide) {
        int origWidth = original.getWidth();
        int origHeight = original.getHeight();
        int destWidth = maximunSide, destHeight = maximunSide;
        if (origHeight > origWidth) {
            // portrait
            destHeight = maximunSide;
            destWidth = (int) (((float) maximunSide) * origWidth / origHeight);
        } else if (origWidth > origHeight) {
            // landscape
            destWidth = maximunSide;
            destHeight = (int) (((float) maximunSide) * origHeight / origWidth);
        } else {// square
            destHeight = maximunSide;
            destWidth = maximunSide;
        }

        Bitmap finalImage = Bitmap.createScaledBitmap(original, destWidth, destHeight, false);
        if (finalImage != original) {
            original.recycle();
        }
        return finalImage;
    }

    /**
     * Picks the power-of-two sample size that brings the longer source side nearest to the larger
     * requested side, rounding in log space. Example: 4000x3000 for 512x512 gives a ratio of 0.128
     * and log2 of its inverse about 2.97, which rounds to 3, so the size is 8 and the decode is
     * 500x375. Returns 1 when the source already fits.
     */
    public static int calculateInSampleSize(int width, int height, int requestWidth, int requestHeight) {
        if (width <= requestWidth && height <= requestHeight) {
            return 1;
        }
        int largestDimension = Math.max(requestWidth, requestHeight);
        int largestSourceDimension = Math.max(height, width);
        final double ratio = (double) largestDimension / largestSourceDimension;

        // Rounding rather than flooring means the decoded image can end up smaller than requested.
        // Any ratio above about 0.71 rounds to 1.
        final double powerOf2 = Math.round(Math.log(ratio) / Math.log(0.5));

        return (int) Math.pow(2, powerOf2);
    }
}
