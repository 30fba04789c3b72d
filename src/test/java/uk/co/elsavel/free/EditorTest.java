/*
 * Robolectric tests of the editor: each builds MainActivity on a generated face picture and drives
 * it through touches, menu clicks, seek bars, a configuration change and saving, calling Screen
 * helpers after each step before it asserts. openFaceWithPupilInReticle fills the shared fields
 * picture, view, bitmap and menu that most tests then read. bitmap is the view's own screen
 * bitmap, so its pixels show previews, removals and undos directly. The pupil sits at (150, 50) of
 * a 200 x 100 picture, which scales to (240, 80) on the 320-wide screen bitmap.
 */
package uk.co.elsavel.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<MainActivity> controller;

	/**
	 * Runs the activity through its full start-up with the intent and keeps controller for the
	 * configuration-change test.
	 */
	private MainActivity open(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Screen.draw(controller.get());
		return controller.get();
	}

	private MainActivity open(File picture) {
		return open(new Intent().putExtra("path", picture.getPath()));
	}

	/**
	 * A single-pointer event whose down time and event time are the same moment.
	 */
	private static void touch(MainImageView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Drags the picture from (x, y) to the reticle at the view's centre, slowly, so it is no tap. */
	private static void dragToReticle(MainActivity activity, MainImageView view, float x, float y)
			throws Exception {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, view.getHeight() / 2f);
		Thread.sleep(300);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		Screen.draw(activity);
	}

	/**
	 * Down and up at the centre with no move between them: the tap the view turns into a removal
	 * inside the reticle.
	 */
	private static void tapReticle(MainActivity activity, MainImageView view) {
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
		Screen.settle();
	}

	/**
	 * Accepts any removal result that is dark (red under 60) and nearly grey (green and blue
	 * within 8 of red), without fixing one exact colour.
	 */
	private static boolean darkAndNeutral(int pixel) {
		return Color.red(pixel) < 60 && Math.abs(Color.red(pixel) - Color.green(pixel)) < 8
				&& Math.abs(Color.red(pixel) - Color.blue(pixel)) < 8;
	}

	/** Opens a face with a red pupil right of the centre and drags the pupil under the reticle. */
	private MainActivity openFaceWithPupilInReticle() throws Exception {
		// A pupil of radius 6 at (150, 50) of a 200 x 100 picture; scaled by 320 / 200 = 1.6 it
		// lands at (240, 80), which are PUPIL_X and PUPIL_Y.
		picture = Screen.face(folder.newFile("face.png"), 200, 100, 150, 50, 6, Screen.RED_PUPIL);
		MainActivity activity = open(picture);
		view = (MainImageView) activity.findViewById(R.id.main_image_view);
		bitmap = view.getBitmap();
		menu = Screen.menu(activity);
		// the picture is scaled to the screen, 320 wide, and fitted to the view
		assertEquals(320, bitmap.getWidth());
		assertEquals(Screen.RED_PUPIL, bitmap.getPixel(PUPIL_X, PUPIL_Y));
		// Dragging from the pupil's x to the view's centre moves the pupil under the reticle.
		dragToReticle(activity, view, PUPIL_X, view.getHeight() / 2f);
		return activity;
	}

	private static final int PUPIL_X = 240, PUPIL_Y = 80;
	private File picture;
	private MainImageView view;
	private Bitmap bitmap;
	private Menu menu;

	@Test
	public void tapInsideTheReticleRemovesTheRedEyeAndUndoBringsItBack() throws Exception {
		MainActivity activity = openFaceWithPupilInReticle();
		RedEyeRemovalApplication application = (RedEyeRemovalApplication) activity.getApplication();
		// Loading a path records it as the last edited picture; with no removal yet, undo starts
		// disabled.
		assertEquals(picture.getPath(), application.getEditFilePath());
		assertFalse(menu.findItem(RedEyeRemovalApplication.UNDO_MENU_OPTION_ID).isEnabled());

		tapReticle(activity, view);

		assertEquals(1, view.getRemovalCount());
		assertTrue(darkAndNeutral(bitmap.getPixel(PUPIL_X, PUPIL_Y)));
		// Skin 20 pixels to the right of the pupil is untouched, so the removal kept to the red.
		assertEquals(Screen.SKIN, bitmap.getPixel(PUPIL_X + 20, PUPIL_Y));
		assertTrue(menu.findItem(RedEyeRemovalApplication.UNDO_MENU_OPTION_ID).isEnabled());
		assertTrue(menu.findItem(RedEyeRemovalApplication.SAVE_MENU_OPTION_ID).isEnabled());

		shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.UNDO_MENU_OPTION_ID);

		// Undo writes the saved pixels back, and with no removals left both items are disabled
		// again.
		assertEquals(Screen.RED_PUPIL, bitmap.getPixel(PUPIL_X, PUPIL_Y));
		assertFalse(menu.findItem(RedEyeRemovalApplication.UNDO_MENU_OPTION_ID).isEnabled());
		assertFalse(menu.findItem(RedEyeRemovalApplication.SAVE_MENU_OPTION_ID).isEnabled());
	}

	@Test
	public void theRemoveMenuItemWaitsForTheAnimationOfTheLastRemoval() throws Exception {
		MainActivity activity = openFaceWithPupilInReticle();
		// Two clicks in a row make one removal, because the second arrives while the first is
		// still animating.
		shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.REMOVE_RED_EYE_MENU_OPTION_ID);
		shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.REMOVE_RED_EYE_MENU_OPTION_ID);
		assertEquals(1, view.getRemovalCount());
		// the next one is taken once the animation has ended
		for (int n = 0; n < 100 && view.getRemovalCount() < 2; n++) {
			Screen.draw(activity);
			shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.REMOVE_RED_EYE_MENU_OPTION_ID);
		}
		assertEquals(2, view.getRemovalCount());
	}

	@Test
	public void saveWritesTheCleanedFullSizePictureToANewFile() throws Exception {
		MainActivity activity = openFaceWithPupilInReticle();
		tapReticle(activity, view);

		shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.SAVE_MENU_OPTION_ID);
		Screen.settle();

		// The first free name createSaveFile picks beside face.png.
		File saved = new File(folder.getRoot(), "face_1.png");
		Bitmap full = BitmapFactory.decodeFile(saved.getPath());
		// The saved copy has the original's full size, not the size of the 320-wide screen bitmap.
		assertEquals(200, full.getWidth());
		assertEquals(100, full.getHeight());
		assertTrue(darkAndNeutral(full.getPixel(150, 50)));
		// (154, 50) lies inside the radius-6 pupil, which shows the replayed radius was scaled up
		// as well as the centre.
		assertTrue(darkAndNeutral(full.getPixel(154, 50)));
		assertEquals(Screen.SKIN, full.getPixel(170, 50));
		// The original file is left as it was.
		assertEquals(Screen.RED_PUPIL, BitmapFactory.decodeFile(picture.getPath()).getPixel(150, 50));
		RedEyeRemovalApplication application = (RedEyeRemovalApplication) activity.getApplication();
		assertEquals(saved.getPath(), application.getFilePath());
		assertEquals(saved.getPath(), application.getEditFilePath());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// One removal gives a maximum and a final progress of 1, and the dialog is closed after
		// the save succeeds.
		assertEquals(1, progress.getMax());
		assertEquals(1, progress.getProgress());
		assertFalse(progress.isShowing());
		assertFalse(menu.findItem(RedEyeRemovalApplication.SAVE_MENU_OPTION_ID).isEnabled());
	}

	@Test
	public void theSensitivityBarsTakeTheDetectedColourAndFeedThePreview() throws Exception {
		MainActivity activity = openFaceWithPupilInReticle();
		SeekBar opacity = (SeekBar) activity.findViewById(R.id.main_opacity_seek_bar);
		Bitmap drawn = Bitmap.createBitmap(opacity.getWidth(), opacity.getHeight(), Bitmap.Config.ARGB_8888);
		opacity.draw(new Canvas(drawn));
		int[] middle = new int[drawn.getHeight()];
		drawn.getPixels(middle, 0, 1, drawn.getWidth() / 2, 0, 1, drawn.getHeight());
		// Some pixel in the middle column of the opacity bar is pure red, the colour detected
		// under the reticle.
		assertTrue(Arrays.stream(middle).anyMatch(pixel -> pixel == Color.RED));
		// the preview removes the red inside the reticle; with no opacity it leaves it
		assertTrue(darkAndNeutral(bitmap.getPixel(PUPIL_X, PUPIL_Y)));
		// Opacity 0 makes the preview leave the red pupil as it is.
		opacity.setProgress(0);
		Screen.draw(activity);
		assertEquals(Screen.RED_PUPIL, bitmap.getPixel(PUPIL_X, PUPIL_Y));
	}

	@Test
	public void zoomAndFitToPage() throws Exception {
		MainActivity activity = openFaceWithPupilInReticle();
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// A row 5 pixels above the top of the fitted picture, which sits centred in the view.
		int aboveFittedPicture = (view.getHeight() - bitmap.getHeight()) / 2 - 5;
		shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.FIT_PAGE_MENU_OPTION_ID);
		view.draw(new Canvas(screen));
		// Fitted, that row lies outside the picture and shows the colour the view draws there.
		assertEquals(0xFF1F1F1F, screen.getPixel(5, aboveFittedPicture));

		ZoomControls zoom = (ZoomControls) activity.findViewById(R.id.main_zoom_controls);
		((ViewGroup) zoom).getChildAt(1).performClick();
		((ViewGroup) zoom).getChildAt(1).performClick();
		view.draw(new Canvas(screen));
		assertEquals(Screen.SKIN, screen.getPixel(5, aboveFittedPicture));

		// Fit to page undoes the zoom and the row is outside the picture again.
		shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.FIT_PAGE_MENU_OPTION_ID);
		view.draw(new Canvas(screen));
		assertEquals(0xFF1F1F1F, screen.getPixel(5, aboveFittedPicture));
	}

	@Test
	public void turningTheScreenKeepsThePupilUnderTheReticle() throws Exception {
		MainActivity activity = openFaceWithPupilInReticle();
		// Switching to landscape changes the view's shape; the pupil must still get the preview
		// removal afterwards.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		Screen.draw(activity);
		assertTrue(view.getWidth() > view.getHeight());
		assertTrue(darkAndNeutral(bitmap.getPixel(PUPIL_X, PUPIL_Y)));
	}

	@Test
	public void opensAPictureFromAUriWithoutRecordingAPath() throws Exception {
		// A 100 x 100 picture also scales to 320 wide, but a load from a uri leaves the edit path
		// null.
		File face = Screen.face(folder.newFile("shared.png"), 100, 100, 50, 50, 6, Screen.RED_PUPIL);
		MainActivity activity = open(new Intent().putExtra("uri", Uri.fromFile(face).toString()));
		MainImageView view = (MainImageView) activity.findViewById(R.id.main_image_view);
		assertEquals(320, view.getBitmap().getWidth());
		assertEquals(null, ((RedEyeRemovalApplication) activity.getApplication()).getEditFilePath());
	}

	@Test
	public void aMissingPictureShowsTheLoadError() {
		// The file is never created, so decoding throws, the view gets no bitmap and the load
		// error appears as a toast.
		MainActivity activity = open(new File(folder.getRoot(), "missing.jpg"));
		MainImageView view = (MainImageView) activity.findViewById(R.id.main_image_view);
		assertEquals(null, view.getBitmap());
		assertEquals(activity.getString(R.string.load_error),
				((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}
}
