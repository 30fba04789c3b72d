package uk.co.elsavel.free;

import android.graphics.Bitmap;

/**
 * One permanent red eye removal: where it was made on the screen bitmap, with the settings and
 * detection results it used, and the pixels it replaced so that it can be undone.
 */
public class RemovalData {

	private final int mX;
	private final int mY;
	private final int mRadius;
	private final int mHueSensitivity;
	private final int mSaturationSensitivity;
	private final int mBrightnessSensitivity;
	private final int mSaturation;
	private final int mOpacity;
	private final int mHueMode;
	private final double mAverageHue;
	private final double mAverageSaturation;
	private final double mAverageBrightness;
	private final int mDetectedColor;
	private final int[] mPixels;
	private final int mLeft;
	private final int mTop;
	private final int mWidth;
	private final int mHeight;

	public RemovalData(int pX, int pY, int pRadius, int pHueSensitivity, int pSaturationSensitivity,
			int pBrightnessSensitivity, int pSaturation, int pOpacity, int pHueMode, double pAverageHue,
			double pAverageSaturation, double pAverageBrightness, int pDetectedColor, int[] pPixels,
			int pLeft, int pTop, int pWidth, int pHeight) {
		mX = pX;
		mY = pY;
		mRadius = pRadius;
		mHueSensitivity = pHueSensitivity;
		mSaturationSensitivity = pSaturationSensitivity;
		mBrightnessSensitivity = pBrightnessSensitivity;
		mSaturation = pSaturation;
		mOpacity = pOpacity;
		mHueMode = pHueMode;
		mAverageHue = pAverageHue;
		mAverageSaturation = pAverageSaturation;
		mAverageBrightness = pAverageBrightness;
		mDetectedColor = pDetectedColor;
		mPixels = pPixels;
		mLeft = pLeft;
		mTop = pTop;
		mWidth = pWidth;
		mHeight = pHeight;
	}

	/**
	 * Makes the same removal on a copy of the picture that is scale times the screen bitmap's size.
	 */
	public int removeRedEye(Bitmap pBitmap, float pScale) {
		return MainImageView.fastRedEyeRemoval(pBitmap, Math.round(mX * pScale), Math.round(mY * pScale),
				Math.round(mRadius * pScale), mHueSensitivity, mSaturationSensitivity,
				mBrightnessSensitivity, mSaturation, mOpacity, mHueMode, mAverageHue,
				mAverageSaturation, mAverageBrightness, mDetectedColor);
	}

	public int[] getPixels() {
		return mPixels;
	}

	public int getLeft() {
		return mLeft;
	}

	public int getTop() {
		return mTop;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
