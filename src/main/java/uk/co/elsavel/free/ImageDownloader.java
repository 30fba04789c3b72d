package uk.co.elsavel.free;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads the gallery's scaled pictures off the UI thread and keeps the latest ones in a cache. Each
 * ImageView is tagged with the path it last asked for, so a late result never lands in a view that
 * has moved on to another picture.
 */
public class ImageDownloader {

	private static final int CACHE_SIZE = 12;

	private final GalleryImageView mGalleryImageView;
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHE_SIZE);

	public ImageDownloader(GalleryImageView galleryImageView) {
		mGalleryImageView = galleryImageView;
	}

	/**
	 * Get scaled bitmap from cache or start download.
	 */
	public void download(String path, ImageView imageView, int width, int height) {
		imageView.setTag(path);

		Bitmap bitmap = mCache.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			new DownloadTask(path, imageView, width, height).execute();
		}
	}

	class DownloadTask extends AsyncTask<Void, Void, Bitmap> {

		private final String mPath;
		private final ImageView mImageView;
		private final int mWidth;
		private final int mHeight;

		DownloadTask(String path, ImageView imageView, int width, int height) {
			mPath = path;
			mImageView = imageView;
			mWidth = width;
			mHeight = height;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return Utils.downloadBitmap(mPath, mWidth, mHeight);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A picture that can't be read leaves the view as it is.
			if (bitmap != null) {
				mCache.put(mPath, bitmap);
				if (mPath.equals(mImageView.getTag())) {
					mImageView.setImageBitmap(bitmap);
					mGalleryImageView.invalidate();
				}
			}
		}
	}
}
