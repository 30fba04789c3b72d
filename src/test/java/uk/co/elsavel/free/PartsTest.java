/*
 * Robolectric tests that call helper code directly: a 3x3 weighted filter and its averaging
 * variant, a bitmap scaler over files and resources, the bitmap loader and coloured toast in
 * Utils, the file list adapter's rows, and red-eye removal on a bitmap. Test pictures are either
 * built in memory with bitmap or written as PNGs into the per-test temporary folder by png. The
 * file-row test draws the activity through Screen.draw, which repeats frames until the main looper
 * and the AsyncTask pool are quiet, and only then inspects the rows.
 */
package uk.co.elsavel.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.elsavel.free.FileItem.ItemType;

/** The parts that no screen calls: the filters, the scaler, Utils, the file list and the Java removal. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	/**
	 * A fresh folder is created before each test and deleted after it, so files of the same name
	 * never clash between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a solid-colour PNG, which is lossless, so decoding it gives back exactly that colour
	 * at every pixel.
	 */
	private File png(String name, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = folder.newFile(name);
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return file;
	}

	/**
	 * Pixels are row-major with a stride of width, so there must be at least width*height of them.
	 */
	private static Bitmap bitmap(int width, int height, int... pixels) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	@Test
	public void applyFilterSumsTheWeightedNeighbourhoodClampsAndLeavesTheBorder() {
		int[] pixels = new int[9];
		Arrays.fill(pixels, Color.rgb(100, 200, 0));
		pixels[4] = Color.WHITE;
		Bitmap image = bitmap(3, 3, pixels);
		// The centre kernel doubles the middle pixel; the other puts its only weight, 0.5,
		// off-centre, so it picks up half of a (100, 200, 0) neighbour.
		float[][] centre = { { 0, 0, 0 }, { 0, 2, 0 }, { 0, 0, 0 } };
		float[][] right = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0.5f, 0 } };

		// White doubled is 510 per channel, which clamps to 255.
		assertEquals(Color.WHITE, ImageFilter.applyFilter(image, centre, false).getPixel(1, 1));
		assertEquals(Color.rgb(50, 100, 0), ImageFilter.applyFilter(image, right, false).getPixel(1, 1));
		// 30/59/11 percent, each term truncated: white gives 254
		assertEquals(Color.rgb(255, 255, 255), ImageFilter.applyFilter(image, centre, true).getPixel(1, 1));
		// Half weight on white gives 127 in every channel, whether 254 is halved or 127.5 is
		// truncated.
		assertEquals(Color.rgb(127, 127, 127),
				ImageFilter.applyFilter(image, new float[][] { { 0, 0, 0 }, { 0, 0.5f, 0 }, { 0, 0, 0 } }, true)
						.getPixel(1, 1));
		// Edge pixels lack a full neighbourhood and stay 0 (transparent) rather than being copied
		// from the source.
		assertEquals(0, ImageFilter.applyFilter(image, centre, false).getPixel(0, 0));
	}

	@Test
	public void gradientFilterAveragesTheNeighbourhoodTruncating() {
		// Averaging nine pixels at (1, 1): red is (254 + 8*255)/9 = 2294/9 ≈ 254.9, truncated to
		// 254, and blue is 8*9/9 = 8.
		int[] pixels = new int[9];
		Arrays.fill(pixels, Color.rgb(255, 0, 9));
		pixels[0] = Color.rgb(254, 0, 0);
		Bitmap output = ImageFilter.gradientFilter(bitmap(3, 3, pixels));
		assertEquals(Color.rgb(254, 0, 8), output.getPixel(1, 1));
		assertEquals(0, output.getPixel(2, 2));
	}

	@Test
	public void bitmapScalerFitsTheSourceInsideTheAskedSize() throws Exception {
		// Width is the tighter bound: 200/1000 = 0.2, so the height is 800*0.2 = 160.
		Bitmap scaled = new BitmapScaler(png("wide.png", 1000, 800, Color.BLUE), 200, 200).getScaled();
		assertEquals(200, scaled.getWidth());
		assertEquals(160, scaled.getHeight());
		// Within 16 by 8, the expected 8 by 8 result means the height bound of 8 decides the
		// scale.
		Bitmap icon = new BitmapScaler(RuntimeEnvironment.getApplication().getResources(), R.drawable.info, 16, 8)
				.getScaled();
		assertEquals(8, icon.getWidth());
		assertEquals(8, icon.getHeight());
		// a missing file throws its own error; a file that doesn't decode gives no bitmap
		File missing = new File(folder.getRoot(), "missing.png");
		assertThrows(FileNotFoundException.class, () -> new BitmapScaler(missing, 50, 50));
		assertNull(new BitmapScaler(folder.newFile("notes.txt"), 50, 50).getScaled());
	}

	@Test
	public void downloadBitmapScalesAPictureAndGivesNullForWhatItCannotRead() throws Exception {
		// The scale is 50/1200, which makes the height 600*50/1200 = 25.
		Bitmap bitmap = Utils.downloadBitmap(png("large.png", 1200, 600, Color.GREEN).getPath(), 50, 50);
		assertEquals(50, bitmap.getWidth());
		assertEquals(25, bitmap.getHeight());
		// Unlike BitmapScaler, a missing path gives null here instead of throwing.
		assertNull(Utils.downloadBitmap(new File(folder.getRoot(), "missing.png").getPath(), 50, 50));
		assertNull(Utils.downloadBitmap(folder.newFile("notes.txt").getPath(), 50, 50));
	}

	@Test
	public void showToastMessageShowsTheTextInItsColours() {
		// -1 is 0xFFFFFFFF, which is Color.WHITE, the text colour checked below; 1 is the toast
		// duration.
		Utils.showToastMessage(RuntimeEnvironment.getApplication(), "failed", 1, -1, Color.RED);
		TextView text = (TextView) ShadowToast.getLatestToast().getView();
		assertEquals("failed", text.getText().toString());
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		assertEquals(Color.RED, ((ColorDrawable) text.getBackground()).getColor());
		assertEquals(1, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void fileRowsGetThumbnailsAlertIconsAndFolderIcons() throws Exception {
		// A set-up activity supplies a themed context and a window that Screen.draw can render.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView listView = new ListView(activity);
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		items.add(new FileItem("up", "", "", folder.getRoot().getParent(), ItemType.PARENT_DIRECTORY, true));
		items.add(new FileItem("photo.png", "1 KB", "today", png("photo.png", 100, 100, Color.RED).getPath(),
				ItemType.IMAGE, true));
		// An empty file, with its last argument false, is a row that cannot be decoded.
		items.add(new FileItem("broken.png", "0 KB", "today", folder.newFile("broken.png").getPath(),
				ItemType.IMAGE, false));
		items.add(new FileItem("pictures", "", "", folder.getRoot().getPath(), ItemType.IMAGES_DIRECTORY, true));
		listView.setAdapter(new FileArrayAdapter(activity, listView, R.layout.file_list_item, items));
		activity.setContentView(listView);
		Screen.draw(activity);

		ImageView thumbnail = (ImageView) listView.getChildAt(1).findViewById(R.id.file_list_item_icon);
		Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
		// The 100 by 100 red square comes back 50 wide, and (25, 25) is its centre.
		assertEquals(50, bitmap.getWidth());
		assertEquals(Color.RED, bitmap.getPixel(25, 25));
		// The undecodable image still gets a bitmap of its own, different from the photo's
		// thumbnail.
		assertNotNull(items.get(2).getBitmap());
		assertTrue(items.get(2).getBitmap() != items.get(1).getBitmap());
		TextView disabledName = (TextView) listView.getChildAt(2).findViewById(R.id.file_list_item_file_name);
		assertEquals(Color.GRAY, disabledName.getCurrentTextColor());
		TextView parentName = (TextView) listView.getChildAt(0).findViewById(R.id.file_list_item_file_name);
		// The parent row shows ".." in place of its given name "up".
		assertEquals("..", parentName.getText().toString());
		assertEquals(R.drawable.parent_folder, items.get(0).getResourceId());
		assertEquals(R.drawable.image_folder, items.get(3).getResourceId());
	}

	@Test
	public void javaRedEyeRemovalNeutralisesTheRedInsideTheDiscOnly() {
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 40, 60));
		bitmap.setPixel(10, 12, Color.rgb(255, 0, 0));
		bitmap.setPixel(11, 10, Screen.SKIN);
		// Inside the disc of radius 4 around (10, 10), each expected red value equals the mean of
		// its green and blue: (40+60)/2 = 50 and (0+0)/2 = 0.
		new MainImageView(RuntimeEnvironment.getApplication()).redEyeRemoval(bitmap, 10, 10, 4);
		assertEquals(Color.rgb(50, 40, 60), bitmap.getPixel(10, 10));
		assertEquals(Color.rgb(0, 0, 0), bitmap.getPixel(10, 12));
		// A skin-toned pixel one step from the centre is left unchanged.
		assertEquals(Screen.SKIN, bitmap.getPixel(11, 10));
		// (10, 15) is 5 from the centre, outside the radius of 4, so it keeps its colour.
		assertEquals(Color.rgb(200, 40, 60), bitmap.getPixel(10, 15));
	}
}
