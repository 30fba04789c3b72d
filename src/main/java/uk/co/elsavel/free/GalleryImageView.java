/*
 * Shows image files from the MediaStore as a carousel: a middle image with one neighbour on each
 * side, which can be dragged or flung sideways to step to the next or previous file, wrapping at
 * both ends. The first onDraw after construction or reset() calls initialise(), which builds a
 * sorted, optionally name-filtered file list and has ImageDownloader fill three ImageViews that
 * only hold bitmaps and are never laid out. Touch events go through a GestureDetector. Drags add
 * to mScrollX, and a release or fling starts an AsyncTask that moves mScrollX on a background
 * thread, asks the UI thread to redraw, then rotates the bitmaps and moves mImageIndex in
 * onPostExecute. setActivity, then setApplication and setFileInfo, must be called before the first
 * draw, because initialise, onDraw and setFileInfo all read those fields.
 */
package uk.co.elsavel.free;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class GalleryImageView extends View {

	private static final String LOG_TAG = GalleryImageView.class.getName();
	
	/**
	 * Stays -1 until initialise reads the laid-out size; onSizeChanged only takes new sizes once
	 * this is positive.
	 */
	private int mWidth = -1;
	private int mHeight = -1;

	private int mImageCount = 0;
	private int mImageIndex = 0;
	
	private ImageDownloader mImageDownloader = null;
	
	private ImageView mLeftImageView = null;
	private ImageView mMiddleImageView = null;
	private ImageView mRightImageView = null;

	private TextView mFileInfoTextView = null;
	
	private Paint mPaint = null;
	private Matrix mMatrix = null;
	/**
	 * Sideways pixel offset of the middle image, negative when dragged left; written by onScroll
	 * on the UI thread and by the animation tasks on a background thread.
	 */
	private int mScrollX = 0;
	private GestureDetector mGestureDetector = null;
	
	/**
	 * Set before an animation task starts and cleared at the end of its onPostExecute, so drags,
	 * flings and releases are ignored until the bitmaps have rotated.
	 */
	private boolean mAnimating = false;
	private ScrollDirection mScrollDirection = ScrollDirection.NONE;
	
	private Rect mTextBounds = new Rect();
	/**
	 * Screen density, used to turn the 20-unit message size into pixels.
	 */
	private final float mTextScale = getContext().getResources().getDisplayMetrics().density;
	
	private String mImageName = "";
	private String mImageDate = "";

	private ArrayList<File> mImageFiles = null;
	
	private String mMessage = getContext().getString(R.string.loading_images);
	
	private GalleryBrowserActivity mActivity = null;
	
	private RedEyeRemovalApplication mApplication = null;
	
	private Animation mFadeInAnimation;
	private Animation mFadeOutAnimation;

	/**
	 * While true, the next onDraw rebuilds everything through initialise(); reset() sets it again.
	 */
	private boolean mReset = true;

	private boolean mFiltered = false;
	
	public GalleryImageView(Context context) {
		super(context);
	}

	public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setActivity(GalleryBrowserActivity activity) {
		mActivity = activity;
	}

	public void setApplication(RedEyeRemovalApplication application) {
		mApplication = application;
	}

	/**
	 * Needs mActivity already set, since both animations are loaded from it.
	 */
	public void setFileInfo(TextView fileInfoTextView) {
		
		mFileInfoTextView = fileInfoTextView;
		
		// Fade animation for file info
		mFadeInAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
		mFadeOutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out);
		 
		// At the end of the fade-out the info view is also marked GONE.
		mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationEnd(Animation animation) {
		    	// Hide the file info when finished
		    	mFileInfoTextView.setVisibility(GONE);
		    }

		    public void onAnimationRepeat(Animation animation) {}

		    public void onAnimationStart(Animation animation) {}
		});
	}

	/**
	 * Called from onDraw, so getWidth and getHeight already hold the laid-out size.
	 */
	public void initialise() {
		
		// Cleared first so that the draw which triggered this call, and later draws, do not repeat
		// it.
		mReset = false;
		
		mWidth = getWidth();
		mHeight = getHeight();
		
		buildImageList();

		// Draw anti aliased images
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	
		mMatrix = new Matrix();

		mGestureDetector = new GestureDetector(getContext(), new GestureListener());
		
		// The downloader must exist before setImages, which reaches it through getScaledBitmap;
		// buildImageList must also come first, because setImages reads mImageCount and
		// mImageFiles.
		mImageDownloader = new ImageDownloader(this);
		
		// These views are never added to a layout; the downloader puts scaled bitmaps into them,
		// and onDraw and the scroll task read those bitmaps back.
		mLeftImageView = new ImageView(mActivity);
		mMiddleImageView = new ImageView(mActivity);
		mRightImageView = new ImageView(mActivity);

		setImages();
	}

	private void buildImageList() {
			
		// A new list on every call, so a search replaces the earlier results instead of adding to
		// them.
		mImageFiles = new ArrayList<File>();
	
		Locale locale = Locale.getDefault();
		
		String filter = mApplication.getSearchFilterPreference();
		
		// A null or empty filter means every image is listed.
		mFiltered = (filter != null) && (!filter.isEmpty());
		
		// Lowercased here and compared with the lowercased file name, so the match ignores case:
		// "IMG" matches "img_01.jpg".
		String filterSearchString = mFiltered ? filter.toLowerCase(locale) : null;
		
		String[] columnsToSelect = { MediaStore.Images.Media.DATA }; 
		
		ContentResolver cr = getContext().getContentResolver();
		
		// Internal storage is read first and then external storage, taking only the DATA column,
		// which holds each file's path.
		Cursor cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, columnsToSelect, null, null, null);
	
		filterImageList(cursor, filterSearchString);
	
		cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnsToSelect, null, null, null);
		
		filterImageList(cursor, filterSearchString);
	
		mImageCount = mImageFiles.size();
		
		// With no images, the loading message becomes the not-found message and sharing is turned
		// off until setImageInfo turns it on again.
		if (mImageCount == 0) {
			mMessage = getContext().getString(R.string.no_images_found);
			mActivity.disableShare();
		}
		
		// Sorts by file name, ignoring case. Names that are exactly equal are ordered by name plus
		// parent folder, so "a.jpg" in /b comes before "a.jpg" in /x.
		Collections.sort(mImageFiles, new Comparator<File>() {

			@Override
			public int compare(File object1, File object2) {
				
				// Compare file name
				if (object1.getName().equals(object2.getName())) {
					
					// If file name is the same compare directory path
					return (object1.getName() + object1.getParent()).compareToIgnoreCase(object2.getName() + object2.getParent());
				}
				else {
					return object1.getName().compareToIgnoreCase(object2.getName());
				}
			}
		});

		// Restores the last shown file by its stored path. If that path is no longer in the list,
		// index 0 is used. The loop does not stop at the first match, so the last equal path wins.
		mImageIndex = 0;
		String filePath = mApplication.getFilePath();
		if (filePath != null) { 
			for (int n = 0; n < mImageCount; n++) {
				File file = mImageFiles.get(n);
				if (filePath.equals(file.getPath())) {
					mImageIndex = n;
				}
			}
		}
	}
	
	/**
	 * A null cursor adds nothing. Each row is read by absolute position, and the cursor is closed
	 * when all rows are done.
	 */
	private void filterImageList (Cursor cursor, String filter) {
		if (cursor != null) {

			int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			
			for (int n = 0; n < cursor.getCount(); n++) {
				includeFilteredImage(cursor, columnIndex, n, filter);
			}
		
			cursor.close();
		}
	}
	
	/**
	 * Rows whose DATA is null are skipped. The filter is tested against the file name only, never
	 * against the folder path.
	 */
	private void includeFilteredImage(Cursor cursor, int columnIndex, int index, String filter) {

		cursor.moveToPosition(index);               
		String filename = cursor.getString(columnIndex);
		
		if (filename != null) {

			File file = new File(filename);

			if ((filter == null) || (filter.isEmpty()) || (file.getName().toLowerCase(Locale.getDefault()).contains(filter))) {
				mImageFiles.add(file);
			}
		}
	}

	public void search(String filter) {

		// Stored first, because buildImageList reads the filter back from the application rather
		// than taking it as an argument.
		mApplication.setSearchFilterPreference(filter);
		
		buildImageList();
		setImages();
		fadeOutFileInfo();

		invalidate();
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Sizes are ignored until initialise has recorded a positive size; after that, the three
		// bitmaps are requested again at the new size.
		if (mWidth > 0 && mHeight > 0) {
			mWidth = w;
			mHeight = h;
			
			setImages();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (!isInEditMode()) {
			
			// Lazy setup on the first draw, when the view already has its real size.
			if (mReset) {
				initialise();
			}
			
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	
			if (mImageCount == 0) {
				mFileInfoTextView.setVisibility(GONE);
				// At density 2 this gives 40.5 px; the text is then placed roughly at mid-height.
				float scaledSize = 20 * mTextScale + 0.5f;
	
				// Show message that no images were found.
				mPaint.setTextSize(scaledSize);
				float y = (mHeight - scaledSize) / 2;
				centreText(canvas, mMessage, y, Color.WHITE);
			}
			else {
				
				// The middle image shrinks and fades as it moves away: with mWidth 1080 and
				// mScrollX 540, scale is 0.5 and alpha is 127.
				float scale = 1 - Math.abs((float)mScrollX/mWidth);
				
				if (mMiddleImageView.getDrawable() instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)mMiddleImageView.getDrawable()).getBitmap();
					
					if (bitmap != null) {
						mMatrix.reset();
						mMatrix.preScale(scale, scale);
						// preTranslate puts the bitmap's centre on the origin, the scale then
						// applies around that centre, and postTranslate moves the result to the
						// view centre plus the drag offset.
						mMatrix.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
						mMatrix.postTranslate((mWidth / 2) + mScrollX, mHeight / 2);
					
						mPaint.setAlpha((int)(scale * 255));

						canvas.drawBitmap(bitmap, mMatrix, mPaint);
					}
				}
	
				// The neighbours grow as the middle shrinks. scale 0.75 gives 0.625 here, and the
				// alpha of scale*510 is 318, so it is capped at 255, the most Paint alpha takes.
				scale = 1 - (scale / 2);
				
				if (mLeftImageView.getDrawable() instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)mLeftImageView.getDrawable()).getBitmap();

					if (bitmap != null) {
						mMatrix.reset();
						mMatrix.preScale(scale, scale);
						mMatrix.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
						// The left neighbour sits one view-width to the left, so at mScrollX ==
						// mWidth it is centred; the middle scale is then 0, so the neighbour is
						// drawn at scale 1 and alpha 255.
						mMatrix.postTranslate((mWidth / 2) + mScrollX - mWidth, mHeight / 2);
					
						mPaint.setAlpha(Math.min(255, (int)(scale * 510)));
						canvas.drawBitmap(bitmap, mMatrix, mPaint);
					}
				}
				
				if (mRightImageView.getDrawable() instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)mRightImageView.getDrawable()).getBitmap();
		
					if (bitmap != null) {
						mMatrix.reset();
						mMatrix.preScale(scale, scale);
						mMatrix.preTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
						mMatrix.postTranslate((mWidth / 2) + mScrollX + mWidth, mHeight / 2);
		
						mPaint.setAlpha(Math.min(255, (int)(scale * 510)));
						canvas.drawBitmap(bitmap, mMatrix, mPaint);
					}
				}
				
				// The info text appears only when the carousel is at rest. Its text is set only
				// while it is becoming visible, so each stop shows the current name, position and
				// date.
				if (mScrollX == 0) {
					if (mFileInfoTextView.getVisibility() != VISIBLE) {
						mFileInfoTextView.startAnimation(mFadeInAnimation);
						mFileInfoTextView.setVisibility(VISIBLE);
						mFileInfoTextView.setText(String.format("%s\nImage %d of %d\n%s", mImageName, mImageIndex + 1, mImageCount, mImageDate));
					}
				}
				else {
					fadeOutFileInfo();
				}
			}
		}
	}
	
	private void fadeOutFileInfo() {
		if (mFileInfoTextView.getVisibility() != GONE) {
			mFileInfoTextView.setVisibility(GONE);
		}
	}
	
	private void centreText(Canvas canvas, String text, float y, int color) {
		mPaint.getTextBounds(text, 0, text.length(), mTextBounds);
		float x = (mWidth - mTextBounds.width()) / 2;
		// Moving the baseline up by the bounds' bottom keeps descenders above y.
		y = y - mTextBounds.bottom;
	 
		mPaint.setColor(color);		
		canvas.drawText(text, x, y, mPaint);
	}
	
	/**
	 * Download the images if not in cache to get ready for animation.
	 */
	private void setImages() {
		
		// Neighbour indexes wrap around: with 5 images and index 0, left is 4 and right is 1. With
		// exactly 2 images, both neighbours get the other image. With 1 image, only the middle is
		// requested.
		if (mImageCount != 0) {
			
			int leftImageIndex = mImageIndex - 1;
			if (leftImageIndex < 0) {
				leftImageIndex = mImageCount - 1;
			}
	
			int rightImageIndex = mImageIndex + 1;
			if (rightImageIndex >= mImageCount) {
				rightImageIndex = 0;
			}
	
			if (mImageCount > 1) {
				getScaledBitmap(mLeftImageView, leftImageIndex);
			}

			if (mImageCount > 0) {
				getScaledBitmap(mMiddleImageView, mImageIndex);
			}

			if (mImageCount > 1) {
				getScaledBitmap(mRightImageView, rightImageIndex);
			}
		}
	}

	/**
	 * Get scaled bitmap from cache or start download.
	 * 
	 * @param imageView target view to receive scaled image.
	 * @param index index within the ArrayList of all images.
	 */
	private void getScaledBitmap(ImageView imageView, int index) {

		// Only the middle index updates the name, date and stored path, so neighbour downloads
		// leave the shown info alone.
		File file = mImageFiles.get(index);
		
		// If this is the current image the update the image info
		if (index == mImageIndex) {
			setImageInfo(file);
		}

		mImageDownloader.download(file.getPath(), imageView, mWidth, mHeight);
	}

	/**
	 * Set the image information: name, date of last modification and path.
	 * 
	 * @param file file containing image info.
	 */
	private void setImageInfo(File file) {
		// The date is the file's last-modified time, formatted with the default locale's date-time
		// style.
		mImageName = file.getName();

		DateFormat formatter = DateFormat.getDateTimeInstance();
		mImageDate = formatter.format(new Date(file.lastModified()));

		// Storing the path lets buildImageList restore this position after a search or reset.
		mApplication.setFilePath(file.getPath());
		
		mActivity.enableShare();
	}
	
	/**
	 * Detect and handle different touch events (e.g. fling).
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// The gesture detector sees every event once at least one image exists. A release is
		// handled here only when the detector did not consume it (a handled fling returns true)
		// and there are two or more images. Returning true always keeps the rest of the touch
		// stream coming to this view.
		if (mImageCount > 0 && !mGestureDetector.onTouchEvent(event) && mImageCount > 1) {
			if (mWidth > 0 && mHeight > 0) {
			
				// Don't process events whilst an animation is in progress.
				if (!mAnimating) {
					int action = event.getAction() & MotionEvent.ACTION_MASK;
				
					switch (action) {
					
						// A release past a third of the width moves on: with mWidth 1080, an
						// offset of -400 goes to the next image, while 200 springs back to the
						// centre.
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
			
							// New horizontal offset to image
							if (Math.abs(mScrollX) > mWidth / 3) {

								// Start scrolling to next image
								if (mScrollX < 0) {
									mScrollDirection = ScrollDirection.SCROLL_RIGHT;
								}
								else {
									mScrollDirection = ScrollDirection.SCROLL_LEFT;
								}
								
								mAnimating = true;
								new ScrollNextTask().execute();  
							}
							else if (mScrollX != 0) {
								
								// Start scrolling back to mid position
								mAnimating = true;
								new BounceBackTask().execute();
							}
							break;
					}	
				}
			}
		}
		
		return true;
	}

	/**
	 * Animation class, scroll to next image.
	 *
	 */
	class ScrollNextTask extends AsyncTask<Void, Void, Void> {

		private static final int SCROLL_DURATION = 100;

		@Override
		protected Void doInBackground(Void... arg0) {

			// Linear motion over 100 ms, updated about every 10 ms, from the current offset to a
			// full width in the chosen direction.
			long endTime = System.currentTimeMillis() + SCROLL_DURATION;
			
			int distanceToTravel = 0;
			
			if (mScrollDirection == ScrollDirection.SCROLL_RIGHT) {
				// The distance still to travel: with mWidth 1080 and mScrollX -400, that is 680.
				// With 50 ms left, mScrollX = -400 - (680 - 340) = -740.
				distanceToTravel = mWidth + mScrollX;
			}
			else {
				distanceToTravel = mWidth - mScrollX;
			}
			
			int currentPosition = mScrollX;
			long millisecondsLeft = endTime - System.currentTimeMillis(); 
			
			while (millisecondsLeft > 0) { 
				try {
					if (mScrollDirection == ScrollDirection.SCROLL_RIGHT) {
						mScrollX = (int)(currentPosition - (distanceToTravel - ((distanceToTravel * millisecondsLeft) / SCROLL_DURATION))); 
					}
					else {
						mScrollX = (int)(currentPosition + (distanceToTravel - ((distanceToTravel * millisecondsLeft) / SCROLL_DURATION)));
					}
					
					// Update UI
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					});
		
					Thread.sleep(10);
					millisecondsLeft = endTime - System.currentTimeMillis();
				}
				catch (InterruptedException e) {
					break;
				}
			}
			
			// Hide old image, make imageViews show next images.
			if (mScrollDirection == ScrollDirection.SCROLL_RIGHT) {
				// Snaps to exactly one width in case the timed loop stopped short, leaving the
				// neighbour centred at full size and the old image at scale 0.
				mScrollX = -mWidth;
			}
			else {
				mScrollX = mWidth;
			}
			
			// Update UI
			((Activity)getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					invalidate();						
				}
			});
			
			// A further 10 ms pause before returning, after which onPostExecute on the UI thread
			// puts mScrollX back to 0.
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {}
			
			return null;
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			// Back at rest, the neighbour's bitmap becomes the middle one, so the view looks the
			// same as the last animated frame.
			mScrollX = 0;
			
			if (mScrollDirection == ScrollDirection.SCROLL_RIGHT) {
				mImageIndex++;
				if (mImageIndex >= mImageCount) {
					mImageIndex = 0;
				}

				// When moving forward, the bitmaps shift one place left and only the new right
				// neighbour is downloaded; the else branch mirrors this for moving back.
				if (mMiddleImageView.getDrawable() instanceof BitmapDrawable) {
					mLeftImageView.setImageBitmap(((BitmapDrawable)mMiddleImageView.getDrawable()).getBitmap());
				}
				
				if (mRightImageView.getDrawable() instanceof BitmapDrawable) {
					mMiddleImageView.setImageBitmap(((BitmapDrawable)mRightImageView.getDrawable()).getBitmap());
				}
				
				int rightImageIndex = mImageIndex + 1;
				if (rightImageIndex >= mImageCount) {
					rightImageIndex = 0;
				}
				
				getScaledBitmap(mRightImageView, rightImageIndex);
			}
			else {
				mImageIndex--;
				if (mImageIndex < 0) {
					mImageIndex = mImageCount - 1;
				}

				if (mMiddleImageView.getDrawable() instanceof BitmapDrawable) {
					mRightImageView.setImageBitmap(((BitmapDrawable)mMiddleImageView.getDrawable()).getBitmap());
				}
	
				if (mLeftImageView.getDrawable() instanceof BitmapDrawable) {
					mMiddleImageView.setImageBitmap(((BitmapDrawable)mLeftImageView.getDrawable()).getBitmap());
				}
				
				int leftImageIndex = mImageIndex - 1;
				if (leftImageIndex < 0) {
					leftImageIndex = mImageCount - 1;
				}

				getScaledBitmap(mLeftImageView, leftImageIndex);
			}

			File file = mImageFiles.get(mImageIndex);

			// The middle view asks for its own picture too, in case the neighbour's download had
			// not landed when the bitmaps moved over.
			mImageDownloader.download(file.getPath(), mMiddleImageView, mWidth, mHeight);

			setImageInfo(file);

			invalidate();
			
			// Cleared last, so touches stay blocked until the index, bitmaps and info agree.
			mAnimating = false;
		}
	}

	/**
	 * Animation class, move image back to centre.
	 *
	 */
	class BounceBackTask extends AsyncTask<Void, Void, Void> {

		private static final int BOUNCE_BACK_DURATION = 100;
		
		@Override
		protected Void doInBackground(Void... arg0) {

			long endTime = System.currentTimeMillis() + BOUNCE_BACK_DURATION;
			int currentPosition = mScrollX;
			long millisecondsLeft = endTime - System.currentTimeMillis(); 

			while (millisecondsLeft > 0) { 
				try { 
					// A straight line back to 0: starting at -300, the offset is -150 with 50 ms
					// left.
					mScrollX = (int)((currentPosition * millisecondsLeft) / BOUNCE_BACK_DURATION);
	
					// Update UI
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					});
		
					Thread.sleep(10);
					millisecondsLeft = endTime - System.currentTimeMillis();
				}
				catch (InterruptedException e) {
					break;
				}
			}
			
		return null;
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			
			mScrollX = 0;
			invalidate();

			mAnimating = false;
		}
	}
	
	private enum ScrollDirection {
		NONE, SCROLL_LEFT, SCROLL_RIGHT
	}
	
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private int mMinFlingVelocity;
		
		public GestureListener() {
	
			ViewConfiguration vc = ViewConfiguration.get(getContext());
			// The system's minimum fling speed in pixels per second, scaled for this screen.
			mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			mActivity.startMainActivity();
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			boolean returnValue = false;
			
			if ((mImageCount > 1) && !mAnimating && (Math.abs(velocityX) > mMinFlingVelocity)) {
		
				// A leftward fling (negative velocityX) goes to the next image, the same as a
				// release at a negative offset in onTouchEvent.
				if (velocityX < 0) {
					mScrollDirection = ScrollDirection.SCROLL_RIGHT;
				}
				else {
					mScrollDirection = ScrollDirection.SCROLL_LEFT;
				}
				
				mAnimating = true;
				new ScrollNextTask().execute();
				
				returnValue = true;
			}
	
			return returnValue;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
			
			if (mImageCount > 1 && !mAnimating) {
				
				// distanceX is the previous x minus the current x, so subtracting it makes the
				// image follow the finger: moving 20 px right gives distanceX -20 and adds 20.
				mScrollX -= distanceX;
		
				invalidate();
			}		
			return true;
		}
	}

	public File getCurrentFile() {
		// Null before the list is first built, or when the list is empty.
		return (mImageFiles != null && mImageFiles.size() > 0) ? mImageFiles.get(mImageIndex) : null;
	}

	public void reset() {
		
		// Reset
		mReset = true;
		
		// Hidden now so that the next draw after initialise shows the info for the restored image.
		mFileInfoTextView.setVisibility(GONE);
		
		invalidate();
	}
	
	public int getImageCount() {
		return mImageCount;
	}
}
