package android.trentino.marketing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A ThumbnailDownloader for full-screen images: files are decoded scaled down by a power of two,
 * so that the bitmap is no larger than needed for the screen.
 */
public class ScaledImageDownloader extends ThumbnailDownloader {

	public ScaledImageDownloader(Context c) {
		super(c);
	}

	/**
	 * Shows the preview image if it is already stored, then loads the full image into the same
	 * view.
	 */
	public void setPreview(String urlFull, String urlPreview, ImageView imageView) {
		setImageIfExist(urlPreview, imageView);
		download(urlFull, imageView);
	}

	@Override
	protected Bitmap getBitmapFromFile(File file) throws FileNotFoundException, IOException {
		Bitmap ret = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
			int imageSide = Math.max(bounds.outWidth, bounds.outHeight);
			int sampleSize = 1;
			while (maxSide > 0 && imageSide / (sampleSize * 2) >= maxSide) {
				sampleSize *= 2;
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = sampleSize;
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			ret = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
		} catch (Exception e) {
			System.gc();
			ret = null;
		} catch (OutOfMemoryError e) {
			System.gc();
			ret = null;
		}
		return ret;
	}
}
