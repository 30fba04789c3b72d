/*
 * Produces a bitmap close to a requested size from a resource, file or asset in two passes. A
 * bounds-only decode reads the source dimensions and picks a power-of-two sample size plus a float
 * scale. The image is then decoded with that sample size and scaled by a matrix to the final size,
 * which getScaled returns. File and asset sources are opened twice because the first decode reads
 * through the stream.
 */
package uk.co.elsavel.free;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapScaler {

	/**
	 * Holds the sampled bitmap between the two passes and then the final scaled result.
	 */
	private Bitmap scaled;

	public BitmapScaler(Resources res, int resourceId, int desiredWidth, int desiredHeight) throws IOException {
		Size size = calculateSampleSize(res, resourceId, desiredWidth, desiredHeight);
		sampleScaleImage(res, resourceId, size);
		matrixScaleImage(size);
	}
	
	public BitmapScaler(File file, int desiredWidth, int desiredHeight) throws IOException {
		InputStream stream = null;
		Size size;
		
		try {
			stream = new FileInputStream(file);
			size = calculateSampleSize(stream, desiredWidth, desiredHeight);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		
		try {
			stream = new FileInputStream(file);
			
			sampleScaleImage(stream, size);
			matrixScaleImage(size);
		} finally {
			stream.close();
		}	
	}
	
	public BitmapScaler(AssetManager am, String fileName, int desiredWidth, int desiredHeight) throws IOException {
		InputStream stream = null;
		Size size;
		
		try {
			stream = am.open(fileName);
			size = calculateSampleSize(stream, desiredWidth, desiredHeight);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		
		try {
			stream = am.open(fileName);
			sampleScaleImage(stream, size);
			matrixScaleImage(size);
		} finally {
			stream.close();
		}
	}
	
	public Bitmap getScaled() {
		return scaled;
	}
	
	private void matrixScaleImage(Size size) {
		// A source that could not be decoded leaves scaled null, and getScaled returns null.
		if (scaled == null) {
			return;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(size.scale, size.scale);

		// Makes a filtered copy of the sampled bitmap, scaled evenly by size.scale, and puts it in
		// place of the sampled one.
		scaled = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
	}
	
	private void sampleScaleImage(InputStream stream, Size size) {
		Options scaledOpts = new Options();
		
		try {
			scaledOpts.inSampleSize = size.sample;
			scaled = BitmapFactory.decodeStream(stream, null, scaledOpts);
		} catch (OutOfMemoryError oome) {
			// An out-of-memory error during decoding leaves scaled null instead of propagating.
			scaled = null;	// Image too large to decode
		}
	}	
	
	private void sampleScaleImage(Resources res, int resourceId, Size size) {
		Options scaledOpts = new Options();
		scaledOpts.inSampleSize = size.sample;
		
		scaled = BitmapFactory.decodeResource(res, resourceId, scaledOpts);
	}
	
	private Size calculateSampleSize(InputStream stream, int desiredWidth, int desiredHeight) {
		Options opts = new Options();
		// inJustDecodeBounds makes the decode fill only outWidth and outHeight, without allocating
		// pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, opts);
				
		return calculateSampleSize(opts.outWidth, opts.outHeight, desiredWidth, desiredHeight);
	}	
	
	private Size calculateSampleSize(Resources res, int resourceId, int desiredWidth, int desiredHeight) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resourceId, opts);
		
		return calculateSampleSize(opts.outWidth, opts.outHeight, desiredWidth, desiredHeight);
	}
	
	private Size calculateSampleSize(int width, int height, int desiredWidth, int desiredHeight) {
		Size size = new Size();
		size.sample = 1;
		
		int newWidth = width;
		int newHeight = height;
		// Halves both sides while each halved side still reaches its target, so the sampled image
		// never falls below the desired size and the sample stays a power of two.
		while ((newWidth / 2) >= desiredWidth && (newHeight / 2) >= desiredHeight) {
			newWidth /= 2;
			newHeight /= 2;
			
			size.sample *= 2;
		}
		
		float desiredRatio = ((float) desiredWidth) / ((float) desiredHeight);
		float originalRatio = ((float) width) / ((float) height);
		
		// The side with the tighter ratio sets the scale, so the result fits inside the box. For a
		// 1000x800 source and a 200x200 target, the loop stops at 250x200 with sample 4; 1.0 <
		// 1.25, so the scale is 200/250 = 0.8, giving 200x160.
		if (desiredRatio < originalRatio) {
			size.scale = ((float) desiredWidth) / ((float) newWidth);
		} else {
			size.scale = ((float) desiredHeight / (float) newHeight);
		}
		
		return size;
	}
	
	/**
	 * Pairs the integer inSampleSize used for decoding with the float factor applied afterwards.
	 */
	private static class Size {
		
		int sample;
		float scale;
		
	}
	
}
