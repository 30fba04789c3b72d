/*
 * Two 3x3 neighbourhood filters that each return a new opaque ARGB_8888 bitmap the same size as
 * the source. Each output row is built from three source rows read into buffers, and only interior
 * pixels are written, so the one-pixel border is left as createBitmap made it.
 */
package uk.co.elsavel.free;

import android.graphics.Bitmap;

public class ImageFilter {

	/**
	 * Each channel is a weighted sum in which filter[i][j] weights column x+i-1 of row y+j-1, so i
	 * picks the column and j the row. Source alpha is dropped.
	 */
	public static Bitmap applyFilter(Bitmap image, float[][] filter, boolean grayScale) {

		int width = image.getWidth();
		int height = image.getHeight();
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		int[] r1 = new int[width];
		int[] r2 = new int[width];
		int[] r3 = new int[width];

		for (int y = 1; y < height - 1; y++) {

			// Load 3 rows from the source image.
			image.getPixels(r1, 0, width, 0, y - 1, width, 1);
			image.getPixels(r2, 0, width, 0, y, width, 1);
			image.getPixels(r3, 0, width, 0, y + 1, width, 1);
			
			for (int x = 1; x < width - 1; x++) {
			    float rt=0, gt=0, bt=0;

			    for (int i = 0; i < 3; i++) {
			    	for (int j = 0; j < 3; j++) {
				    	int rgb = (j == 0) ? r1[x + i - 1] : ((j == 1) ? r2[x + i - 1] : r3[x + i - 1]);
		
				    	int r = (rgb >> 16) & 0x0ff;
				    	int g = (rgb >> 8) & 0x0ff;
				    	int b = rgb & 0x0ff;
			    		
				    	// Integer grey weights: r 200, g 100, b 50 gives 60 + 59 + 5 = 124.
				    	if (grayScale) {
					    	int gray = (r * 30 / 100) + (g * 59 / 100) + (b * 11 / 100);
					    	r = gray;
					    	g = gray;
					    	b = gray;
				    	}

				    	rt += r * filter[i][j];
				    	gt += g * filter[i][j];
				    	bt += b * filter[i][j];
			    	}
			    }

			    // Sums are clamped into 0..255, so -30 becomes 0 and 300 becomes 255.
			    int r = (int) Math.min(Math.max(rt, 0), 255);
		    	int g = (int) Math.min(Math.max(gt, 0), 255);
		    	int b = (int) Math.min(Math.max(bt, 0), 255);
		    	
		        output.setPixel(x, y, 0xff000000 + (r << 16) + (g << 8) + b);
			}
	    }

		return output;
	}

	/**
	 * Replaces each interior pixel with the truncated mean of its nine neighbours, channel by
	 * channel; a red sum of 1000 gives 111.
	 */
	public static Bitmap gradientFilter(Bitmap image) {

		int width = image.getWidth();
		int height = image.getHeight();
		
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		int[] r1 = new int[width];
		int[] r2 = new int[width];
		int[] r3 = new int[width];

		for (int y = 1; y < height - 1; y++) {

			// Load 3 rows from the source image.
			image.getPixels(r1, 0, width, 0, y - 1, width, 1);
			image.getPixels(r2, 0, width, 0, y, width, 1);
			image.getPixels(r3, 0, width, 0, y + 1, width, 1);
			
			for (int x = 1; x < width - 1; x++) {
			    int rt=0, gt=0, bt=0;

			    // Average of the 3x3 neighbourhood
			    for (int i = 0; i < 3; i++) {
			    	for (int j = 0; j < 3; j++) {
				    	int rgb = (j == 0) ? r1[x + i - 1] : ((j == 1) ? r2[x + i - 1] : r3[x + i - 1]);
		
				    	int r = (rgb >> 16) & 0x0ff;
				    	int g = (rgb >> 8) & 0x0ff;
				    	int b = rgb & 0x0ff;
			    		
				    	rt += r;
				    	gt += g;
				    	bt += b;
			    	}
			    }

			    int r = rt / 9;
		    	int g = gt / 9;
		    	int b = bt / 9;
		    	
		        output.setPixel(x, y, 0xff000000 + (r << 16) + (g << 8) + b);
			}
	    }

		return output;
	}
}
