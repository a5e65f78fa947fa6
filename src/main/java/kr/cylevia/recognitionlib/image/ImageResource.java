/*
 * Holds process-wide placeholder images: error and loading icons taken from system drawables and
 * scaled to 48 dp squares, plus a promotion PNG written once to the app image directory. init
 * builds the single instance on its first call only, so the isDocumentScan flag of that first call
 * decides which promotion image is used. Until then the static getters return NULL_DRAWABLE or
 * null.
 */
package kr.cylevia.recognitionlib.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;

import kr.cylevia.recognitionlib.R;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.PathHelper;

/**
 * 공용 오류/로딩 이미지와 프로모션 이미지를 관리하는 클래스
 *
 */
public class ImageResource {

	public static final String logTag = "ImageResource";

	public static ImageResource instance;
	public boolean isDocument;
	public Bitmap loadingBitmap;
	public FastBitmapDrawable loadingDrawable;
	public FastBitmapDrawable errorDrawable;

	public ImageResource(Context ctx, boolean isDocument) {
		Bitmap androidDefaultErrorBitmap = BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.stat_sys_warning);
		int dimension = (int) ImageHelper.convertDpToPixel(48, ctx);
		// createScaledBitmap may return the same bitmap when the size already matches, so the
		// source is recycled only when a copy was made.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(androidDefaultErrorBitmap, dimension, dimension, false);
		if (androidDefaultErrorBitmap != scaledBitmap) {
			androidDefaultErrorBitmap.recycle();
		}
		this.errorDrawable = new FastBitmapDrawable(scaledBitmap);

		Bitmap androidDefaultLoadingBitmap = BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.stat_notify_sync);
		this.loadingBitmap = Bitmap.createScaledBitmap(androidDefaultLoadingBitmap, dimension, dimension, false);
		if (androidDefaultLoadingBitmap != this.loadingBitmap) {
			androidDefaultLoadingBitmap.recycle();
		}
		this.loadingDrawable = new FastBitmapDrawable(loadingBitmap);

		this.isDocument = isDocument;
		this.createPromotionImageFile(ctx);
	}

	public static FastBitmapDrawable getErrorDrawable() {
		return instance == null ? FastBitmapDrawable.NULL_DRAWABLE : instance.errorDrawable;
	}

	public static Bitmap getLoadingBitmap() {
		return instance == null ? null : instance.loadingBitmap;
	}

	public static FastBitmapDrawable getLoadingDrawable() {
		return instance == null ? FastBitmapDrawable.NULL_DRAWABLE : instance.loadingDrawable;
	}

	public static File getPromotionImage(Context context) {
		// Each call checks the file again, so a deleted promotion image is written anew.
		return instance == null ? null : instance.createPromotionImageFile(context);
	}

	public static void init(Context ctx, boolean isDocumentScan) {
		if (instance == null) {
			instance = new ImageResource(ctx, isDocumentScan);
		}
	}

	public final File createPromotionImageFile(Context context) {
		File destFile = null;
		try {
			// The file name depends only on isDocument. An existing file is returned without
			// checking its contents.
			destFile = new File(PathHelper.getAppImageDir(), "promotion_" + (isDocument ? "document" : "bizcard") + ".png");

			/**
			 * 000. DebugTrace
			 */
			DebugUtil.v(logTag, MessageFormat.format("promotion image path : [{0}]", destFile.getAbsolutePath()));

			/**
			 * 001. file exist?
			 */
			if (destFile.exists()) {
				/**
				 * 002. return file path
				 */
				return destFile;
			}

			/**
			 * 010. get resource id
			 */
			int resId = isDocument ? R.drawable.promotion_document : R.drawable.promotion_bizcard;

			Bitmap promotionBitmap = BitmapFactory.decodeResource(context.getResources(), resId);

			/**
			 * 015. create file
			 */
			if (!destFile.createNewFile()) {
				DebugUtil.e(logTag, "cannot create promotion image for " + (isDocument ? "document" : "bizcard"));
				return null;
			}

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			// A null decode result fails here with an exception; the catch then deletes the empty
			// file created above and returns null.
			promotionBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byte[] bitmapdata = byteArrayOutputStream.toByteArray();

			try (FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
				fileOutputStream.write(bitmapdata);
				fileOutputStream.flush();
			}

			/**
			 * 016. succeed
			 */
			DebugUtil.d(logTag, "save promotion image for " + (isDocument ? "document" : "bizcard"));

			/**
			 * 030. return
			 */
			return destFile;
		} catch (Exception ex) {
			/**
			 * 099. handle exception
			 */
			ex.printStackTrace();
			// Any failure while decoding, creating or writing returns null, and a file begun here
			// is removed so the next call writes it again.
			if (destFile != null) destFile.delete();
			return null;
		}
	}

}
