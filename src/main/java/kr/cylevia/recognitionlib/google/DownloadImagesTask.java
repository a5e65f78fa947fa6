/*
 * Downloads a bitmap on a background thread from the URL string stored as an ImageView's tag, then
 * sets it on that view on the UI thread. doInBackground keeps the first view in a field so
 * onPostExecute can reach it.
 */
package kr.cylevia.recognitionlib.google;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> {
	public ImageView imageView = null;

	@Override
	public Bitmap doInBackground(ImageView... imageViews) {
		this.imageView = imageViews[0];
		// 이미지 URL은 ImageView의 tag에 담겨 있다
		return downloadBitmap((String) imageView.getTag());
	}

	@Override
	public void onPostExecute(Bitmap result) {
		imageView.setImageBitmap(result);
	}

	/**
	 * Any exception is swallowed, so failure yields null; the view then shows no image.
	 */
	public final Bitmap downloadBitmap(String url) {
		Bitmap bitmap = null;

		try {
			URL urlInfo = new URL(url);
			HttpURLConnection urlConnect = (HttpURLConnection) urlInfo.openConnection();
			try (InputStream iStream = urlConnect.getInputStream()) {
				bitmap = BitmapFactory.decodeStream(iStream);
			} finally {
				// Runs whether or not decoding succeeded, after the stream is closed.
				urlConnect.disconnect();
			}

			if(bitmap != null) {
				return bitmap;
			}
		} catch (Exception e) {}

		return bitmap;
	}
}
