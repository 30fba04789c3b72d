package uk.co.elsavel.free;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: the launcher over the pictures of the folder
 * given as -Dpictures (README), printing what the gallery shows and writing target/gallery.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		GalleryBrowserActivity activity = Screen.launchGallery(
				new File(System.getProperty("pictures", "pictures")).getAbsoluteFile());
		System.out.println(Screen.shows(activity));
		Screen.writePng(activity, new File("target/gallery.png"));
		System.out.println("Screen written to target/gallery.png");
	}
}
