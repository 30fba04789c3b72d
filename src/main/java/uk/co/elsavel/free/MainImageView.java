/*
 * Shows a bitmap that the user can pan and zoom under a fixed reticle at the view centre, and
 * edits that bitmap in place with native red-eye detection and removal. On each idle draw, the
 * pixels under the reticle are backed up, restored from the last backup and edited again as a live
 * preview. A short tap inside the reticle calls the activity's removeRedEye. The permanent path
 * stores an undo record and starts an animation whose progress comes back through animateRemoval.
 * setActivity and setBitmap must run before touches or draws, since both use mActivity and
 * mBitmap.
 */
package uk.co.elsavel.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.Arrays;

public class MainImageView extends View
{
	private static final String LOG_TAG = MainImageView.class.getName();

	/**
	 * Pinch and button zoom are both clamped to 0.25x..20x; each button press multiplies the scale
	 * by 1.1 or 0.9, so ten zoom-outs from 1.0 reach about 0.35.
	 */
	private static final float MAX_ZOOM = 20;
	private static final float MIN_ZOOM = 0.25f;
	private static final float ZOOM_INCREMENT = 0.1f;
	private static final int INVALID_POINTER_ID = -1;
	/**
	 * Dash pattern of 8 pixels drawn then 16 skipped, used only for the reticle circle.
	 */
	private static final DashPathEffect mPathDottedLine = new DashPathEffect(new float[]{8, 16},0);
	private static final int BACKGROUND_COLOR = 0xFF1F1F1F;
	/**
	 * Milliseconds between down and up below which a release counts as a tap on the reticle.
	 */
	private static final int TOUCH_TIME = 250;

	private MainActivity mActivity;
	private ActivityHandler mActivityHandler;
	private ZoomControls mZoomControls;
	private boolean mLoading = false;
	private boolean mProcessing = false;
	private Bitmap mBitmap = null;
	/**
	 * Wraps mBitmap with bounds equal to its pixel size, so the canvas scale in onDraw alone sets
	 * its on-screen size and edits to mBitmap show on the next draw.
	 */
	private Drawable mImage = null;
	/**
	 * View-pixel position of the bitmap's top-left corner; bitmap pixel bx appears at bx *
	 * mScaleFactor + mPosX.
	 */
	private float mPosX = 0;
	private float mPosY = 0;
	private Paint mPaint = new Paint();
	private long mStartTouchTime = 0;
	private float mLastTouchX = 0;
	private float mLastTouchY = 0;
	private int mActivePointerId = INVALID_POINTER_ID;
	private float mScaleFactor = 1.f;
	private float mFocusX = 0.f;
	private float mFocusY = 0.f;
	/**
	 * Focus offset in bitmap pixels, fixed when a zoom starts so the point under the focus stays
	 * put as the scale changes.
	 */
	private float mDiffX = 0.f;
	private float mDiffY = 0.f;
	private boolean dragging = false;
	private boolean mAnimateTouch = false;
	private float mAnimateScale = 0;
	/**
	 * Defers fitToPage to the first draw, when the view has a real size.
	 */
	private boolean mJustLoaded = false;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	/**
	 * View size at load or at the last orientation change, used to shift the image by half the
	 * size difference.
	 */
	private int mLastWidth = 0;
	private int mLastHeight = 0;
	/**
	 * Scaled bitmap size, kept in step by setScaleFactor and used for panning limits.
	 */
	private int mScaledWidth = 0;
	private int mScaledHeight = 0;
	/**
	 * Rectangle and original pixels, in bitmap coordinates, of the area the last preview edited;
	 * null pixels mean there is nothing to restore.
	 */
	private int mBackupX = 0;
	private int mBackupY = 0;
	private int mBackupWidth = 0;
	private int mBackupHeight = 0;
	private float mAnimationX = 0;
	private float mAnimationY = 0;
	private int[] mBackupPixels = null;
	private int mTargetReticleSize = RedEyeRemovalApplication.DEFAULT_TARGET_RETICLE_SIZE;
	private int mDetectedColor = Color.WHITE;
	/**
	 * True while a removal runs from the reticle centre; touch events are dropped meanwhile.
	 */
	private boolean mWorking = false;
	/**
	 * Undo stack with the newest removal last; setBitmap makes it an empty list and clearUndo sets
	 * it to null.
	 */
	private ArrayList<RemovalData> mRemovals = null;

	private int mHueSensitivity;
	private int mSaturationSensitivity;
	private int mBrightnessSensitivity;
	private int mSaturation;
	private int mOpacity;
	private final ScaleGestureDetector mScaleDetector;

	// Native functions
	public static native int fastRedEyeDetection(Bitmap pBitmap, int pX, int pY, int pR);
	/**
	 * In both paths the getters are read right after fastRedEyeDetection and passed straight into
	 * fastRedEyeRemoval; getDetectedColor gives an index that setDetectedColor turns into the
	 * reticle colour.
	 */
	public static native int fastRedEyeRemoval(Bitmap pBitmap, int pX, int pY, int pR, int pHueSens, int pSaturationSens, int pBrightnessSens, int pSaturation, int pOpacity, int pHueMode, double pHueAverage, double pSaturationAverage, double pBrightnessAverage, int pColor);
	public static native int getHueMode();
	public static native double getAverageHue();
	public static native double getAverageSaturation();
	public static native double getAverageBrightness();
	public static native int getDetectedColor();

	/**
	 * Keeps the bitmap point under the pinch focus fixed while the pinch scales.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override      
		public boolean onScaleBegin(final ScaleGestureDetector pDetector)
		{
			mFocusX = pDetector.getFocusX();
			mFocusY = pDetector.getFocusY();
			// Example: with focus 500, mPosX 100 and scale 2, mDiffX is 200; if the scale becomes
			// 4, mPosX = 500 - 800 = -300, and 200 * 4 - 300 is still 500.
			mDiffX = (mFocusX - mPosX) / mScaleFactor;
			mDiffY = (mFocusY - mPosY) / mScaleFactor;
			return true;
		}

		@Override
		public boolean onScale(final ScaleGestureDetector pDetector)
		{
			setScaleFactor(Math.max(MIN_ZOOM, Math.min(mScaleFactor * pDetector.getScaleFactor(), MAX_ZOOM)));
			mPosX = mFocusX - mDiffX * mScaleFactor;
			mPosY = mFocusY - mDiffY * mScaleFactor;
			// Pinch zoom re-applies the panning limits after moving, so the reticle stays over the
			// image.
			checkPanningLimits();
			invalidate();
			return true;
		}
	}

	public MainImageView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);
		mScaleDetector = new ScaleGestureDetector(pContext, new ScaleListener());
		mPaint.setAntiAlias(true);
	}

	public MainImageView(final Context pContext)
	{
		this(pContext, null, 0);
	}

	public MainImageView(final Context pContext, final AttributeSet pAttrs)
	{
		this(pContext, pAttrs, 0);
	}

	/**
	 * Stores the full display size. The reticle radius is derived from mScreenWidth, so it follows
	 * screen width rather than view width.
	 */
	public void setActivity(final MainActivity pActivity)
	{
		mActivity = pActivity;

		// Read screen dimensions
		@SuppressWarnings({ "deprecation" })
        final WindowManager windowManager = pActivity.getWindowManager();
		final Display display = windowManager.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
	}

	public void setActivityHandler(final ActivityHandler pActivityHandler)
	{
		mActivityHandler = pActivityHandler;
	}

	public void initialiseZoomController(final ZoomControls pZoomControls)
	{
		mZoomControls = pZoomControls;
		mZoomControls.setOnZoomInClickListener(new ZoomInListener(this));
		mZoomControls.setOnZoomOutClickListener(new ZoomOutListener(this));
		// Wires the zoom buttons to zoom(1.1) and zoom(0.9) on this view.
		mZoomControls.setZoomSpeed(10);
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	public int getScreenWidth()
	{
		return mScreenWidth;
	}

	public int getScreenHeight()
	{
		return mScreenHeight;
	}

	public void setLoading(final boolean pLoading)
	{
		mLoading = pLoading;
	}

	public void setProcessing(final boolean pProcessing)
	{
		mProcessing = pProcessing;
		// Redraws only when processing ends, because onDraw draws nothing while mProcessing is
		// true.
		if (!mProcessing)
		{
			invalidate();
		}
	}

	/**
	 * Picks the scale by comparing aspect ratios. Example: a 1080x1920 view (0.56) and a 4000x3000
	 * bitmap (1.33) give scale 0.27, scaled height 810, mPosX 0 and mPosY (1920 - 810) / 2 = 555.
	 * The scale is not clamped to MIN_ZOOM here.
	 */
	public void fitToPage()
	{
		if (mBitmap != null)
		{
			// Calculate the aspect ratio of the view and image
			final float aspect1 = (float) getWidth() / getHeight();
			final float aspect2 = (float) mBitmap.getWidth() / mBitmap.getHeight();

			// Set the scale factor depending on the relative dimensions
			if (aspect1 < aspect2)
			{
				setScaleFactor(getWidth() / (float)mBitmap.getWidth());
			}
			else
			{
				setScaleFactor(getHeight() / (float)mBitmap.getHeight());
			}

			// Set start position so that the image will be centred on screen
			mPosX = (getWidth() - (mBitmap.getWidth() * mScaleFactor)) / 2;
			mPosY = (getHeight() - (mBitmap.getHeight() * mScaleFactor)) / 2;
		}
	}

	/**
	 * Every scale change should go through here, so the cached scaled size used by
	 * checkPanningLimits stays right; the size is truncated to int.
	 */
	private void setScaleFactor(final float pScaleFactor)
	{
		mScaleFactor = pScaleFactor;
		if (mBitmap != null)
		{
			mScaledWidth = (int)(mBitmap.getWidth() * pScaleFactor);
			mScaledHeight = (int)(mBitmap.getHeight() * pScaleFactor);
		}
	}

	public ArrayList<RemovalData> getRemovals()
	{
		return mRemovals;
	}

	public int getRemovalCount()
	{
		return (mRemovals == null) ? 0 : mRemovals.size();
	}

	/**
	 * Resets all view state for a new image. The backup is dropped because its pixels belong to
	 * the old bitmap, and the fit is deferred to the next draw through mJustLoaded.
	 */
	public void setBitmap(final Bitmap pBitmap)
	{
		mBitmap = pBitmap;
		if (pBitmap != null)
		{
			mImage = new BitmapDrawable(getContext().getResources(), mBitmap);
			mImage.setBounds(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		}
		else
		{
			mImage = null;
		}
		mRemovals = new ArrayList<RemovalData>();
		mPosX = 0;
		mPosY = 0;
		mLastTouchX = mPosX;
		mLastTouchY = mPosY;
		setScaleFactor(1.0f);
		mBackupPixels = null;
		mActivePointerId = INVALID_POINTER_ID;
		mFocusX = 0.f;
		mFocusY = 0.f;
		mDiffX = 0.f;
		mDiffY = 0.f;
		// Before layout getWidth and getHeight return 0, which orientationChanged later treats as
		// the last size.
		mLastWidth = getWidth();
		mLastHeight = getHeight();
		mJustLoaded = true;
	}

	public void clearUndo()
	{
		mRemovals = null;
	}

	public void setTargetReticleSize(final int pSize)
	{
		mTargetReticleSize = pSize;
	}

	/**
	 * Shifts the image by half the change in view size, so the content at the centre stays
	 * centred. Example: going from 1080x1920 to 1920x1080 adds 420 to mPosX and subtracts 420 from
	 * mPosY.
	 */
	public void orientationChanged()
	{
		mPosX += (getWidth() - mLastWidth) / 2f;
		mPosY += (getHeight() - mLastHeight) / 2f;
		mLastWidth = getWidth();
		mLastHeight = getHeight();

		invalidate();
	}

	public void setHueSensitivity(final int pHueSensitivity)
	{
		mHueSensitivity = pHueSensitivity;
	}

	public void setSaturationSensitivity(final int pSaturationSensitivity)
	{
		mSaturationSensitivity = pSaturationSensitivity;
	}

	public void setBrightnessSensitivity(final int pBrightnessSensitivity)
	{
		mBrightnessSensitivity = pBrightnessSensitivity;
	}

	public void setSaturation(final int pSaturation)
	{
		mSaturation = pSaturation;
		// Only saturation invalidates at once, so the live preview redraws with the new value.
		invalidate();
	}

	public void setOpacity(final int pOpacity)
	{
		mOpacity = pOpacity;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pEvent)
	{
		if (mWorking)
		{
			// Ignore events while working
			return false;
		}

		if (mBitmap != null)
		{
			// The scale detector sees every event first; the MOVE case then checks isInProgress so
			// panning and pinching do not both move the image.
			mScaleDetector.onTouchEvent(pEvent);

			final int action = pEvent.getAction();
			// ACTION_MASK strips the pointer-index bits, so POINTER_UP is matched for any pointer.
			switch (action & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
			{
				// Save the touch time
				mStartTouchTime = System.currentTimeMillis();

				// Save the touch position
				final float x = pEvent.getX();
				final float y = pEvent.getY();
				mLastTouchX = x;
				mLastTouchY = y;
				// Save the ID of this pointer
				mActivePointerId = pEvent.getPointerId(0);

				// Swipe restore if appropriate
				checkRestoreBitmap();

				dragging = true;
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Find the index of the active pointer and fetch its position
				final int pointerIndex = pEvent.findPointerIndex(mActivePointerId);
				final float x = pEvent.getX(pointerIndex);
				final float y = pEvent.getY(pointerIndex);
	
				// Only move if the ScaleGestureDetector isn't processing a gesture
				if (!mScaleDetector.isInProgress())
				{
					// Pans by the finger's delta only when no pinch is active. The last position
					// is updated either way, so the image does not jump when a pinch ends.
					final float dx = x - mLastTouchX;
					final float dy = y - mLastTouchY;
					mPosX += dx;
					mPosY += dy;
					checkPanningLimits();
					invalidate();
				}
				mLastTouchX = x;
				mLastTouchY = y;
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// A quick release counts as a tap only if it lands inside the reticle circle,
				// whose radius uses the same formula as onDraw.
				if ((System.currentTimeMillis() - mStartTouchTime) < TOUCH_TIME)
				{
					final float x = pEvent.getX();
					final float y = pEvent.getY();
					// The integer division runs before the float conversion; for example, screen
					// width 1080 and reticle size 20 give 21600 / 200 = 108.
					final float size = (mScreenWidth * mTargetReticleSize) / 200;
					final float circleX = getWidth() / 2f;
					final float circleY = getHeight() / 2f;
					if (isInsideCircle(circleX, circleY, size, x, y))
					{
						// Proceed with red eye removal
						mActivity.removeRedEye();
					}
				}

				mActivePointerId = INVALID_POINTER_ID;
				dragging = false;
				// With dragging cleared, this redraw runs the live preview again at the new
				// position.
				invalidate();
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				mActivePointerId = INVALID_POINTER_ID;
				dragging = false;
				invalidate();
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			{
				// Pulls the index of the lifted pointer out of the action bits.
				final int pointerIndex = (pEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = pEvent.getPointerId(pointerIndex);
				if (pointerId == mActivePointerId)
				{
					// This was our active pointer going up. Choose a new
					// active pointer and save position
					final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
	
					// Save the touch position
					mLastTouchX = pEvent.getX(newPointerIndex);
					mLastTouchY = pEvent.getY(newPointerIndex);
	
					// Save the ID of this pointer
					mActivePointerId = pEvent.getPointerId(newPointerIndex);
				}
				break;
			}
			}
		}
		return true;
	}

	/**
	 * Keeps the view centre, where the reticle sits, within the scaled image's span. Example: view
	 * width 1080 and scaled width 800 allow mPosX only from -260 to 540, using integer halves of
	 * the view size.
	 */
	private void checkPanningLimits()
	{
		// Make sure that the user can't pan off the edge of the screen
		if (mPosX + mScaledWidth < getWidth() / 2)
		{
			mPosX = getWidth() / 2 - mScaledWidth;
		}
		else if (mPosX > getWidth() / 2)
		{
			mPosX = getWidth() / 2;
		}
		if (mPosY + mScaledHeight < getHeight() / 2)
		{
			mPosY = getHeight() / 2 - mScaledHeight;
		}
		else if (mPosY > getHeight() / 2)
		{
			mPosY = getHeight() / 2;
		}
	}

	/**
	 * Button zoom about the view centre, using the same anchor arithmetic as ScaleListener;
	 * panning limits are not applied on this path.
	 */
	public void zoom(final float pScaleFactorDifference)
	{
		mFocusX = (float)getWidth() / 2;
		mFocusY = (float)getHeight() / 2;
		mDiffX = (mFocusX - mPosX) / mScaleFactor;
		mDiffY = (mFocusY - mPosY) / mScaleFactor;
		mScaleFactor = mScaleFactor * pScaleFactorDifference;
		// The product is clamped here, so mScaleFactor never keeps an out-of-range value.
		setScaleFactor(Math.max(MIN_ZOOM, Math.min(mScaleFactor, MAX_ZOOM)));
		mPosX = mFocusX - mDiffX * mScaleFactor;
		mPosY = mFocusY - mDiffY * mScaleFactor;
		invalidate();
	}

	@Override
	public void onDraw(final Canvas pCanvas)
	{
		super.onDraw(pCanvas);

		if (!mProcessing && (mBitmap != null) && !mLoading)
		{
			// Fitting happens here because the view has its laid-out size by the first draw.
			if (mJustLoaded)
			{
				// On first run, to make sure that screen dimensions are read fit picture to page
				fitToPage();
				mJustLoaded = false;
			}

			// Runs the preview only when idle: restores the last backup, then removeRedEye(false)
			// backs up and edits the area under the reticle again.
			if (!mAnimateTouch && !dragging)
			{
				// Swipe restore if appropriate
				checkRestoreBitmap();
				// Conduct red eye detection
				removeRedEye(false);
			}

			// Clear canvas with color of desktop
			pCanvas.drawColor(BACKGROUND_COLOR);

			// Draw bitmap
			if (mImage != null)
			{
				// Translating before scaling puts the bitmap origin at mPosX and mPosY in view
				// pixels.
				pCanvas.save();
				pCanvas.translate(mPosX, mPosY);
				pCanvas.scale(mScaleFactor, mScaleFactor);
				mImage.draw(pCanvas);
				pCanvas.restore();
			}

			// Draw sprite animation
			if (mAnimateTouch)
			{
				// Draw solid circle animation
				mPaint.setColor(Color.WHITE);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setAlpha(75);
				mPaint.setStrokeWidth(5);
				mPaint.setPathEffect(null);
				// Maps the removal point from bitmap to view coordinates, with a radius that grows
				// with mAnimateScale from animateRemoval; alpha 75 of 255 keeps it translucent.
				final float size = ((mScreenWidth * mTargetReticleSize) / 200) * mAnimateScale;
				final float circleX = mAnimationX * mScaleFactor + mPosX;
				final float circleY = mAnimationY * mScaleFactor + mPosY;
				pCanvas.drawCircle(circleX, circleY, size - 2, mPaint);
			}
			else
			{
				// Draw detection sprite if appropriate
				final float size = (mScreenWidth * mTargetReticleSize) / 200;
				final float circleX = getWidth() / 2f;
				final float circleY = getHeight() / 2f;

				// Draw dotted circle
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setPathEffect(mPathDottedLine);

				// Each shape is drawn wide in black, then narrow in the detected colour, so the
				// reticle stays visible on any background.
				mPaint.setColor(Color.BLACK);
				mPaint.setStrokeWidth(4);
				pCanvas.drawCircle(circleX, circleY, size, mPaint);

				mPaint.setColor(mDetectedColor);
				mPaint.setStrokeWidth(2);
				pCanvas.drawCircle(circleX, circleY, size, mPaint);

				mPaint.setPathEffect(null);

				// Draw crosshairs
				final float quarterSize = size / 4f;

				mPaint.setColor(Color.BLACK);
				mPaint.setStrokeWidth(4);
				pCanvas.drawLine(circleX - quarterSize, circleY, circleX + quarterSize, circleY, mPaint);
				pCanvas.drawLine(circleX, circleY - quarterSize, circleX, circleY + quarterSize, mPaint);

				mPaint.setColor(mDetectedColor);
				mPaint.setStrokeWidth(2);
				pCanvas.drawLine(circleX - quarterSize, circleY, circleX + quarterSize, circleY, mPaint);
				pCanvas.drawLine(circleX, circleY - quarterSize, circleX, circleY + quarterSize, mPaint);
			}
		}
	}

	/**
	 * Writes the backed-up pixels back but keeps the backup, so repeated calls leave the same
	 * result.
	 */
	public void checkRestoreBitmap()
	{
		if (mBackupPixels != null)
		{
			// Restore previous backup
			mBitmap.setPixels(mBackupPixels, 0, mBackupWidth, mBackupX, mBackupY, mBackupWidth, mBackupHeight);
		}
	}

	/**
	 * Targets the bitmap point under the view centre. Example: view width 1080, mPosX -260 and
	 * scale 2 give x = (540 + 260) / 2 = 400. The permanent path needs a preview backup and
	 * returns -1 without one.
	 */
	public int removeRedEye(final boolean pPermanently)
	{
		if (!pPermanently || (mBackupPixels != null))
		{
			mWorking = true;
			final int x = (int)((getWidth() / 2f - mPosX) / mScaleFactor);
			final int y = (int)((getHeight() / 2f - mPosY) / mScaleFactor);

			// Restore previous backup
			checkRestoreBitmap();

			final int color = removeRedEye(pPermanently, x, y);
			mWorking = false;
			return color;
		}
		else
		{
			// Error return
			return -1;
		}
	}

	/**
	 * Converts the on-screen reticle radius into bitmap pixels (108 at scale 2 gives 54) and clips
	 * the square around pX, pY to the bitmap; width and height count both end pixels.
	 */
	public int removeRedEye(final boolean pPermanently, int pX, final int pY)
	{
		int x1, y1, x2, y2;
		int width, height;

		final int radius = (int)(((mScreenWidth * mTargetReticleSize) / 200) / mScaleFactor);

		// Create margins for backup
		x1 = pX - radius;
		y1 = pY - radius;
		if (x1 <= 0)
		{
			x1 = 0;
		}
		if (y1 <= 0)
		{
			y1 = 0;
		}

		x2 = pX + radius;
		y2 = pY + radius;
		if (x2 >= mBitmap.getWidth())
		{
			x2 = mBitmap.getWidth() - 1;
		}
		if (y2 >= mBitmap.getHeight())
		{
			y2 = mBitmap.getHeight() - 1;
		}

		width = (x2 - x1) + 1;
		height = (y2 - y1) + 1;

		// Width or height is 0 or less only when the square lies wholly outside the bitmap.
		if ((width > 0) && (height > 0))
		{
			// The undo record pairs this square with a copy of the backup from the latest preview,
			// which covers the same square while position and scale are unchanged since that
			// preview.
			if (pPermanently)
			{
				// Do red eye detection
				fastRedEyeDetection(mBitmap, pX, pY, radius);

				// Get results of detection for saving
				final int hueMode = getHueMode();
				final double averageHue = getAverageHue();
				final double averageSaturation = getAverageSaturation();
				final double averageBrightness = getAverageBrightness();
				final int detectedColor = getDetectedColor();
				setDetectedColor(detectedColor);

				// Save before editing for undo
				try
				{
					// The copy keeps the undo pixels apart from mBackupPixels, which the next
					// preview reuses and overwrites.
					final int[] pixels = Arrays.copyOf(mBackupPixels, mBackupPixels.length);
					final RemovalData undoData = new RemovalData(pX, pY, radius, mHueSensitivity, mSaturationSensitivity, mBrightnessSensitivity, mSaturation, mOpacity, hueMode, averageHue, averageSaturation, averageBrightness, detectedColor, pixels, x1, y1, width, height);
					mRemovals.add(undoData);
				}
				catch (OutOfMemoryError e)
				{
					// On OOM the removal still goes ahead, just without an undo entry.
					Toast.makeText(mActivity, R.string.out_of_memory_error, Toast.LENGTH_SHORT).show();
				}

				// Do red eye removal
				fastRedEyeRemoval(mBitmap, pX, pY, radius, mHueSensitivity, mSaturationSensitivity, mBrightnessSensitivity, mSaturation, mOpacity, hueMode, averageHue, averageSaturation, averageBrightness, detectedColor);

				// Do animation
				mAnimationX = pX;
				mAnimationY = pY;
				startAnimationThread();
			}
			else
			{
				// Save data for later restore
				mBackupX = x1;
				mBackupY = y1;
				mBackupWidth = width;
				mBackupHeight = height;

				// Backup and edit the bitmap
				final int size = width * height;
				try
				{
					// Reuses the backup array when the square has the same size, and allocates
					// only when it changes.
					if ((mBackupPixels == null) || (mBackupPixels.length != size))
					{
						System.gc();
						mBackupPixels = new int[size];
					}
					// The original pixels are captured before the native calls edit the same area.
					mBitmap.getPixels(mBackupPixels, 0, mBackupWidth, mBackupX, mBackupY, mBackupWidth, mBackupHeight);
					fastRedEyeDetection(mBitmap, pX, pY, radius);
					// Get results of detection
					final int hueMode = getHueMode();
					final double averageHue = getAverageHue();
					final double averageSaturation = getAverageSaturation();
					final double averageBrightness = getAverageBrightness();
					final int detectedColor = getDetectedColor();
					setDetectedColor(detectedColor);
					// Perform fast red eye removal
					fastRedEyeRemoval(mBitmap, pX, pY, radius, mHueSensitivity, mSaturationSensitivity, mBrightnessSensitivity, mSaturation, mOpacity, hueMode, averageHue, averageSaturation, averageBrightness, detectedColor);
				}
				catch(OutOfMemoryError e)
				{
					Toast.makeText(mActivity, R.string.out_of_memory_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
		{
			// No removal
			setDetectedColor(Color.WHITE);
		}
		// Set the activity color
		mActivity.setProgressBarColors(mDetectedColor);
		// Return the color
		return mDetectedColor;
	}

	/**
	 * Maps indices -1 to 5 to reticle colours; any other value leaves the previous colour in
	 * place.
	 */
	private void setDetectedColor(final int pDetectedColor)
	{
		switch (pDetectedColor)
		{
		case -1:
		{
			mDetectedColor = Color.WHITE;
			break;
		}
		case 0:
		{
			mDetectedColor = Color.RED;
			break;
		}
		case 1:
		{
			mDetectedColor = Color.YELLOW;
			break;
		}
		case 2:
		{
			mDetectedColor = Color.GREEN;
			break;
		}
		case 3:
		{
			mDetectedColor = Color.CYAN;
			break;
		}
		case 4:
		{
			mDetectedColor = Color.BLUE;
			break;
		}
		case 5:
		{
			mDetectedColor = Color.MAGENTA;
			break;
		}
		}
	}

	/**
	 * The animation runs on its own thread with the activity handler; with mAnimateTouch set,
	 * onDraw draws the growing circle and skips the preview.
	 */
	private void startAnimationThread()
	{
		mAnimateScale = 0;
		final TouchAnimateThread touch = new TouchAnimateThread(mActivityHandler);
		final Thread touchThread = new Thread(touch);
		touchThread.start();
		mAnimateTouch = true;
	}

	/**
	 * Restores the live preview's pixels first, then pops the newest record and writes its
	 * original pixels back. An empty list makes get(-1) throw, and a null list throws on size().
	 * Dropping the backup lets the next draw capture fresh pixels.
	 */
	public void undoRedEye()
	{
		if (mBackupPixels != null)
		{
			mBitmap.setPixels(mBackupPixels, 0, mBackupWidth, mBackupX, mBackupY, mBackupWidth, mBackupHeight);
		}

		final int undoCount = mRemovals.size();
		final RemovalData undoData = mRemovals.get(undoCount-1);

		mBitmap.setPixels(undoData.getPixels(), 0, undoData.getWidth(), undoData.getLeft(), undoData.getTop(), undoData.getWidth(), undoData.getHeight());

		mRemovals.remove(undoCount-1);

		final boolean enable = (mRemovals.size() > 0);
		mActivity.enableUndo(enable);
		mActivity.enableSave(enable);

		mBackupPixels = null;
		invalidate();
	}

	/**
	 * -1 signals the end of the animation, and any other value is the circle's current scale.
	 * Dropping the backup at the end keeps the permanent edit from being restored away.
	 */
	public void animateRemoval(final float pStartScale)
	{
		if (pStartScale == -1)
		{
			// Animation finished
			mAnimateTouch = false;
			// Re-enable the edit screen
			mActivity.finishedRemovalAnimation();
			// Discard backup
			mBackupPixels = null;
		}
		else
		{
			mAnimateScale = pStartScale;
			invalidate();
		}
	}

	/**
	 * Midpoint circle fill: each step draws four horizontal spans mirrored across the octants.
	 * Example with radius 2: spans at rows pY±2 (width 0) and pY (width 4 from pX-2); then rows
	 * pY±2 from pX-1 (width 2) and pY±1 from pX-2 (width 4). The error then reaches 2, so yOffSet
	 * drops to 1 and the loop ends.
	 */
	public void redEyeRemoval(Bitmap pBitmap, int pX, int pY, int pRadius)
	{
		int yOffSet = pRadius;
		int xOffSet = 0;
		int error = -(pRadius);

		while (xOffSet <= yOffSet)
		{
			final int x1 = pX - xOffSet;
			final int x2 = pX - yOffSet;
			final int xw = xOffSet + xOffSet;
			final int yw = yOffSet + yOffSet;
			redEyeRemovalLine(pBitmap, x1, pY + yOffSet, xw);
			redEyeRemovalLine(pBitmap, x1, pY - yOffSet, xw);
			redEyeRemovalLine(pBitmap, x2, pY + xOffSet, yw);
			redEyeRemovalLine(pBitmap, x2, pY - xOffSet, yw);
			xOffSet++;
			error += (xOffSet + xOffSet) - 1;
			if (error >= 0)
			{
				yOffSet--;
				error += -(yOffSet) - yOffSet;
			}
		}
	}

	/**
	 * Clips the row, then each column, to the bitmap. The shift-and-mask reads the red channel as
	 * Color.red does.
	 */
	private void redEyeRemovalLine(Bitmap pBitmap, int pX, int pY, int pWidth)
	{
		int r, g, b;
		if ((pY >= 0) && (pY < pBitmap.getHeight() ))
		{
			for (int x = 0; x < pWidth; x++)
			{
				if ((pX + x >= 0) && (pX + x < pBitmap.getWidth() ))
				{
					int color = pBitmap.getPixel(pX + x, pY);
					r = ((color >> 16) & 0xFF);
					g = Color.green(color);
					b = Color.blue(color);
					// A pixel is treated as red when red is more than 1.5 times the mean of green
					// and blue; red is then set to that mean. A mean of 0 divides as a float, so
					// any red over it counts and turns black.
					if ((float)r / ((g+b)/2) > 1.5)
					{
						// Example: r 200, g 100 and b 60 give an integer mean of 80; the ratio 2.5
						// exceeds 1.5, so the pixel becomes opaque (80, 100, 60).
						color = Color.rgb((g+b)/2, g, b);
						pBitmap.setPixel(pX + x, pY, color);
					}
				}
			}
		}
	}

	/**
	 * Compares squared distances, so no square root is needed; points exactly on the edge count as
	 * inside.
	 */
	private boolean isInsideCircle(float pCenterX, float pCenterY, float pRadius, float pX, float pY)
	{
		float squareDistance = (pCenterX - pX) * (pCenterX - pX) + (pCenterY - pY) * (pCenterY - pY);
		return (squareDistance <= pRadius * pRadius);
	}

	class ZoomOutListener implements OnClickListener
	{
		private final MainImageView mImageView;

		public ZoomOutListener(final MainImageView pImageView)
		{
			mImageView = pImageView;
		}

		@Override
		public void onClick(final View v)
		{
			// Each press shrinks the scale by 10% about the view centre.
			mImageView.zoom(1-ZOOM_INCREMENT);
		}
	}

	private class ZoomInListener implements OnClickListener
	{
		private final MainImageView mImageView;

		public ZoomInListener(final MainImageView pImageView)
		{
			mImageView = pImageView;
		}

		@Override
		public void onClick(final View v)
		{
			mImageView.zoom(1+ZOOM_INCREMENT);
		}
	}
}
