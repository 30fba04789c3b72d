/*
 * Tests the native detection and removal that MainImageView exposes, on 60 x 60 skin bitmaps with
 * a pupil disc at (30, 30) and a small red spot at (54, 6) outside the searched disc. Detection
 * returns a colour index and leaves its averages behind in MainImageView's static getters, and
 * detectAndRemove passes them back into removal in the same way as the editor.
 */
package uk.co.elsavel.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library fastgfx through MainImageView's natives, as the editor calls them. */
@RunWith(RobolectricTestRunner.class)
public class FastGfxTest {

	private static Bitmap face(int pupilColor) {
		Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Screen.SKIN);
		disc(bitmap, 30, 30, 8, pupilColor);
		// a red spot outside the disc that detection and removal look at
		disc(bitmap, 54, 6, 3, Screen.RED_PUPIL);
		return bitmap;
	}

	/**
	 * Fills every pixel whose squared distance from (x, y) is at most the squared radius; it does
	 * no clipping, and every disc drawn here lies inside the 60 x 60 bitmap.
	 */
	private static void disc(Bitmap bitmap, int x, int y, int radius, int color) {
		for (int py = y - radius; py <= y + radius; py++)
			for (int px = x - radius; px <= x + radius; px++)
				if ((px - x) * (px - x) + (py - y) * (py - y) <= radius * radius)
					bitmap.setPixel(px, py, color);
	}

	/** Detects in the disc of radius 15 around (30, 30), then removes with the editor's defaults. */
	private static int detectAndRemove(Bitmap bitmap, int opacity) {
		int color = MainImageView.fastRedEyeDetection(bitmap, 30, 30, 15);
		// 20, 30 and 50 are the hue, saturation and brightness sensitivities, 0 is the saturation
		// and opacity the blend, in RemovalData's order.
		MainImageView.fastRedEyeRemoval(bitmap, 30, 30, 15, 20, 30, 50, 0, opacity,
				MainImageView.getHueMode(), MainImageView.getAverageHue(),
				MainImageView.getAverageSaturation(), MainImageView.getAverageBrightness(),
				MainImageView.getDetectedColor());
		return color;
	}

	@Test
	public void aRedPupilOnSkinIsDetectedAndOnlyThePupilIsDarkenedAndDesaturated() {
		Bitmap bitmap = face(Screen.RED_PUPIL);
		// Red is index 0.
		assertEquals(0, detectAndRemove(bitmap, 100));
		assertEquals(0, MainImageView.getHueMode());
		assertEquals(85, MainImageView.getAverageSaturation(), 1);
		assertEquals(78.4, MainImageView.getAverageBrightness(), 1);

		assertEquals(Color.rgb(30, 30, 30), bitmap.getPixel(30, 30));
		assertEquals(Color.rgb(30, 30, 30), bitmap.getPixel(37, 30));
		assertEquals(Screen.SKIN, bitmap.getPixel(30, 42));
		// The spot at (54, 6) is about 34 pixels from the centre, outside radius 15, so it stays
		// red.
		assertEquals(Screen.RED_PUPIL, bitmap.getPixel(54, 6));
	}

	@Test
	public void aGreyOrSkinOnlyDiscFindsNoColourAndRemovalLeavesIt() {
		Bitmap bitmap = face(Color.rgb(90, 90, 90));
		assertEquals(-1, detectAndRemove(bitmap, 100));
		assertEquals(Color.rgb(90, 90, 90), bitmap.getPixel(30, 30));
		assertEquals(Screen.SKIN, bitmap.getPixel(30, 42));
	}

	@Test
	public void eachHueSextantHasItsColour() {
		// Yellow, green, cyan, blue and magenta give 1 to 5 in turn, after red's 0.
		int[] pupils = { Color.rgb(200, 200, 30), Color.rgb(30, 200, 30), Color.rgb(30, 200, 200),
				Color.rgb(30, 30, 200), Color.rgb(200, 30, 200) };
		for (int n = 0; n < pupils.length; n++)
			assertEquals(n + 1, MainImageView.fastRedEyeDetection(face(pupils[n]), 30, 30, 15));
	}

	@Test
	public void aPupilWhoseHuesStraddleZeroAveragesToRed() {
		Bitmap bitmap = face(Color.rgb(200, 30, 60));
		// An inner disc with hue just above zero inside a ring with hue just below it; the average
		// must come out near 0 or near 360, not near 180.
		disc(bitmap, 30, 30, 5, Color.rgb(200, 60, 30));
		assertEquals(0, MainImageView.fastRedEyeDetection(bitmap, 30, 30, 15));
		double hue = MainImageView.getAverageHue();
		assertTrue(hue < 5 || hue > 355);
	}

	@Test
	public void opacityBlendsTheRemovalOverTheOriginal() {
		Bitmap bitmap = face(Screen.RED_PUPIL);
		detectAndRemove(bitmap, 50);
		// At opacity 50 only the red channel differs from the full removal's grey of 30.
		assertEquals(Color.rgb(115, 30, 30), bitmap.getPixel(30, 30));
	}

	@Test
	public void aDiscOverTheEdgeChangesOnlyThePixelsInsideTheBitmap() {
		Bitmap bitmap = face(Screen.RED_PUPIL);
		// A disc at (58, 2) with radius 8 reaches past the right and top edges; detection still
		// finds the red spot, and removal darkens it without touching anything outside the bitmap.
		assertEquals(0, MainImageView.fastRedEyeDetection(bitmap, 58, 2, 8));
		MainImageView.fastRedEyeRemoval(bitmap, 58, 2, 8, 20, 30, 50, 0, 100, MainImageView.getHueMode(),
				MainImageView.getAverageHue(), MainImageView.getAverageSaturation(),
				MainImageView.getAverageBrightness(), MainImageView.getDetectedColor());
		assertEquals(Color.rgb(30, 30, 30), bitmap.getPixel(54, 6));
		// A disc wholly outside the bitmap gives -1.
		assertEquals(-1, MainImageView.fastRedEyeDetection(bitmap, -40, -40, 8));
	}
}
