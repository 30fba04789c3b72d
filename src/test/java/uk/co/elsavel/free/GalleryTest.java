/*
 * Robolectric tests of the gallery browser, started through Screen's launcher on a temporary
 * folder of pictures. They check what it shows, how swipes, taps and menu or drawer items move
 * through the pictures and start other activities, and the settings, rate dialog and hint flows.
 * Each test begins with three generated pictures, Apple, beach and forest, whose pupil colours
 * tell which picture an image view shows. The application object is shared across launches, so a
 * preference set in one launch, such as the filter, the hints or the edit path, carries into the
 * next. Started activities are read through Robolectric's shadows and run only where a test builds
 * them itself.
 */
package uk.co.elsavel.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The gallery, launched as the launcher over the media store stand-in serving three pictures. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RedEyeRemovalApplication application;
	private File apple;
	private File beach;
	private File forest;

	@Before
	public void pictures() throws Exception {
		application = (RedEyeRemovalApplication) RuntimeEnvironment.getApplication();
		// hints have their own tests; the others run as a user who has turned them off
		application.setShowHintsPreference(false);
		// Each pupil's radius covers its picture's centre, the pixel shownColour samples, so red,
		// blue and green identify the three pictures.
		apple = Screen.face(folder.newFile("Apple.png"), 120, 80, 60, 40, 60, Color.RED);
		beach = Screen.face(folder.newFile("beach.png"), 80, 120, 40, 60, 80, Color.BLUE);
		forest = Screen.face(folder.newFile("forest.png"), 100, 100, 50, 50, 80, Color.GREEN);
	}

	private GalleryBrowserActivity launch() throws Exception {
		return Screen.launchGallery(folder.getRoot());
	}

	private static GalleryImageView gallery(Activity activity) {
		return (GalleryImageView) activity.findViewById(R.id.gallery_browser_image_view);
	}

	/**
	 * Reads one of the gallery's private ImageViews by field name through reflection and samples
	 * the centre of its bitmap.
	 */
	private static int shownColour(GalleryImageView gallery, String imageView) throws Exception {
		Field field = GalleryImageView.class.getDeclaredField(imageView);
		field.setAccessible(true);
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) field.get(gallery)).getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** A finger from fromX to toX across the middle of the gallery, taking millis; then the screen settles. */
	private static void swipe(Activity activity, float fromX, float toX, long millis) {
		drag(activity, fromX, toX, millis);
		Screen.draw(activity);
	}

	/** The finger's events alone, with nothing let run after them. */
	private static void drag(Activity activity, float fromX, float toX, long millis) {
		// Down, four evenly spaced moves and up, with the event times spread over millis: 200
		// pixels in 40 ms is a fling, and 4000 ms is a slow drag.
		View view = gallery(activity);
		long start = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int step = 1; step <= 4; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + millis * step / 4, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 4, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + millis, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** Clicks the menu item as the user does; returns what it started for a result. */
	private static IntentForResult startedByMenuItem(Activity activity, int itemId) {
		// The options menu must exist before one of its items can be clicked.
		Screen.menu(activity);
		shadowOf(activity).clickMenuItem(itemId);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Checks that the next start for a result was the editor with MAIN_ACTIVITY as its request
	 * code and returns its path extra; reading it removes that entry, so each call sees a new
	 * start.
	 */
	private static String startedEditorPath(Activity activity) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(RedEyeRemovalApplication.MAIN_ACTIVITY, started.requestCode);
		return started.intent.getStringExtra("path");
	}

	@Test
	public void startShowsTheFirstPictureByNameWithItsNeighboursAndTheFileInfo() throws Exception {
		GalleryBrowserActivity activity = launch();
		// The info text begins with the file name, then the position out of the count.
		assertTrue(Screen.shows(activity).startsWith("Apple.png\nImage 1 of 3\n"));
		GalleryImageView gallery = gallery(activity);
		assertEquals(Color.RED, shownColour(gallery, "mMiddleImageView"));
		// The neighbours wrap, so the picture left of the first is the last one, forest.
		assertEquals(Color.GREEN, shownColour(gallery, "mLeftImageView"));
		assertEquals(Color.BLUE, shownColour(gallery, "mRightImageView"));
		assertEquals(apple.getPath(), application.getFilePath());
		// With a picture shown there is something to share.
		assertTrue(Screen.menu(activity).findItem(RedEyeRemovalApplication.SHARE_MENU_OPTION_ID).isEnabled());
		assertTrue(activity.findViewById(R.id.gallery_ad_view) instanceof AdView);
	}

	@Test
	public void anEmptyMediaStoreShowsNoImagesAndNothingToShare() throws Exception {
		GalleryBrowserActivity activity = Screen.launchGallery(folder.newFolder("empty"));
		// An empty folder shows the no-images text, and share is disabled.
		assertEquals("No images found", Screen.shows(activity));
		assertFalse(Screen.menu(activity).findItem(RedEyeRemovalApplication.SHARE_MENU_OPTION_ID).isEnabled());
	}

	@Test
	public void aFlingMovesToTheNextOrPreviousPictureAndWraps() throws Exception {
		GalleryBrowserActivity activity = launch();
		// A fast leftward swipe moves to the next picture; three of them go round to Apple again,
		// and a rightward swipe from the first wraps to the last.
		swipe(activity, 250, 50, 40);
		assertTrue(Screen.shows(activity).startsWith("beach.png\nImage 2 of 3\n"));
		assertEquals(beach.getPath(), application.getFilePath());
		swipe(activity, 250, 50, 40);
		swipe(activity, 250, 50, 40);
		assertTrue(Screen.shows(activity).startsWith("Apple.png\nImage 1 of 3\n"));
		swipe(activity, 50, 250, 40);
		assertTrue(Screen.shows(activity).startsWith("forest.png\nImage 3 of 3\n"));
		assertEquals(Color.GREEN, shownColour(gallery(activity), "mMiddleImageView"));
	}

	@Test
	public void aSecondFlingDuringTheSlideLeavesTheMiddleShowingThePictureItsInfoNames() throws Exception {
		// A fourth picture makes two flings end on desert, which is not one of the first picture's
		// neighbours.
		Screen.face(folder.newFile("desert.png"), 100, 100, 50, 50, 80, Color.YELLOW);
		GalleryBrowserActivity activity = launch();
		// two flings, the second before the first slide and the download it starts are done
		drag(activity, 250, 50, 40);
		swipe(activity, 250, 50, 40);
		String shown = Screen.shows(activity);
		// Whichever picture the info names, the middle view must show its colour: yellow for
		// desert, otherwise blue for beach when the second fling was not taken.
		assertEquals(shown, shown.startsWith("desert.png") ? Color.YELLOW : Color.BLUE,
				shownColour(gallery(activity), "mMiddleImageView"));
	}

	@Test
	public void aSlowDragPastAThirdMovesOnAndAShortOneBouncesBack() throws Exception {
		GalleryBrowserActivity activity = launch();
		// A slow 60-pixel drag falls short and bounces back; a slow 220-pixel drag moves on to the
		// next picture.
		swipe(activity, 200, 140, 4000);
		assertTrue(Screen.shows(activity).startsWith("Apple.png\nImage 1 of 3\n"));
		swipe(activity, 260, 40, 4000);
		assertTrue(Screen.shows(activity).startsWith("beach.png\nImage 2 of 3\n"));
	}

	@Test
	public void theSearchFilterKeepsMatchingNamesIgnoringCaseAndResetBringsAllBack() throws Exception {
		GalleryBrowserActivity activity = launch();
		View actionView = Screen.menu(activity).findItem(RedEyeRemovalApplication.SEARCH_MENU_OPTION_ID)
				.getActionView();
		// The menu's action view is either the SearchView itself or a group that holds it as its
		// first child.
		SearchView searchView = (SearchView) (actionView instanceof SearchView ? actionView
				: ((ViewGroup) actionView).getChildAt(0));
		// Passing true submits the query as the search key would.
		searchView.setQuery("APP", true);
		Screen.draw(activity);

		// Only Apple.png contains APP when case is ignored, and the filter is stored as typed.
		assertEquals(1, gallery(activity).getImageCount());
		assertEquals("Filter applied, 1 images found", ShadowToast.getTextOfLatestToast());
		assertEquals("Filtering on \"APP\"",
				((TextView) activity.findViewById(R.id.gallery_browser_filter_text_view)).getText().toString());
		assertEquals("APP", application.getSearchFilterPreference());

		// the filter is kept for the next start
		GalleryBrowserActivity again = launch();
		assertEquals(1, gallery(again).getImageCount());
		View filterBar = again.findViewById(R.id.gallery_browser_filter_linear_layout);
		// The new launch reads the stored filter and shows the filter bar.
		assertEquals(View.VISIBLE, filterBar.getVisibility());

		// The reset button clears the filter, brings back all three pictures and hides the bar.
		again.findViewById(R.id.gallery_browser_filter_reset_image_button).performClick();
		assertEquals(3, gallery(again).getImageCount());
		assertEquals(View.GONE, filterBar.getVisibility());
		assertEquals("Filter removed, 3 images found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheCurrentPictureWithItsImageType() throws Exception {
		GalleryBrowserActivity activity = launch();
		Screen.menu(activity);
		shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.SHARE_MENU_OPTION_ID);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share goes through a chooser wrapping an ACTION_SEND intent whose type comes from the
		// file and whose stream is the shown file's uri.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(Uri.fromFile(apple), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aTapOrTheDrawersPickImageOpensTheCurrentPictureInTheEditor() throws Exception {
		GalleryBrowserActivity activity = launch();
		View view = gallery(activity);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point is a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 100, 0));
		assertEquals(apple.getPath(), startedEditorPath(activity));

		ListView drawer = (ListView) activity.findViewById(R.id.gallery_navigation_drawer);
		// The drawer's pick-image id is passed as the position of the clicked row.
		drawer.performItemClick(null, RedEyeRemovalApplication.PICK_IMAGE_DRAWER_MENU_ID, 0);
		assertEquals(apple.getPath(), startedEditorPath(activity));
	}

	@Test
	public void theExternalGallerysPickOpensTheEditorWithItsPathAndNoPickShowsTheLoadError() throws Exception {
		GalleryBrowserActivity activity = launch();
		IntentForResult chooser = startedByMenuItem(activity, RedEyeRemovalApplication.EXTERNAL_GALLERY_MENU_OPTION_ID);
		// The external gallery is a chooser around ACTION_GET_CONTENT for any image type, started
		// for a result.
		assertEquals(RedEyeRemovalApplication.EXTERNAL_GALLERY_ACTIVITY, chooser.requestCode);
		Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
		assertEquals("image/*", getContent.getType());

		// a picture of the media store, then a file
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		assertEquals(beach.getPath(), startedEditorPath(activity));
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(forest)));
		assertEquals(forest.getPath(), startedEditorPath(activity));
		// a result that holds no picture
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
		// A result with no data starts no editor.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void editLastImageIsDisabledUntilAnImageWasEditedAndThenOpensIt() throws Exception {
		ActivityController<? extends Activity> controller = Screen.launcher(folder.getRoot());
		GalleryBrowserActivity activity = (GalleryBrowserActivity) controller.get();
		Menu menu = Screen.menu(activity);
		assertFalse(menu.findItem(RedEyeRemovalApplication.EDIT_LAST_IMAGE_MENU_OPTION_ID).isEnabled());
		ListView drawer = (ListView) activity.findViewById(R.id.gallery_navigation_drawer);
		assertFalse(drawer.getAdapter().isEnabled(RedEyeRemovalApplication.EDIT_LAST_IMAGE_DRAWER_MENU_ID));

		// the editor records the picture it opens; the gallery takes it up when it comes back
		controller.pause().stop();
		// Set while the gallery is stopped, as the editor would do; restart and resume make the
		// gallery read it again.
		application.setEditFilePath(beach.getPath());
		controller.restart().resume();
		// Both the menu item and the drawer row follow the recorded path.
		assertTrue(menu.findItem(RedEyeRemovalApplication.EDIT_LAST_IMAGE_MENU_OPTION_ID).isEnabled());
		assertTrue(drawer.getAdapter().isEnabled(RedEyeRemovalApplication.EDIT_LAST_IMAGE_DRAWER_MENU_ID));
		shadowOf(activity).clickMenuItem(RedEyeRemovalApplication.EDIT_LAST_IMAGE_MENU_OPTION_ID);
		assertEquals(beach.getPath(), startedEditorPath(activity));
		// Opening the last edited picture also makes it the current file.
		assertEquals(beach.getPath(), application.getFilePath());
	}

	@Test
	public void theDrawerRowsCarryTheMarkersOfTheMenu() throws Exception {
		application.setEditFilePath(forest.getPath());
		GalleryBrowserActivity activity = launch();
		ListView drawer = (ListView) activity.findViewById(R.id.gallery_navigation_drawer);
		ListAdapter adapter = drawer.getAdapter();
		// Six rows; row 0 is the last edited item, with the file name as its subtitle once a path
		// is recorded.
		assertEquals(6, adapter.getCount());

		View lastEdited = adapter.getView(0, null, drawer);
		assertTrue(adapter.isEnabled(0));
		assertEquals("forest.png", ((TextView) lastEdited.findViewById(R.id.item_sub_title)).getText().toString());
		View pickImage = adapter.getView(1, null, drawer);
		TextView pickTitle = (TextView) pickImage.findViewById(R.id.item_title);
		assertEquals("Pick image", pickTitle.getText().toString());
		// The pick-image title is drawn in black, with its text as given.
		assertEquals(Color.BLACK, pickTitle.getCurrentTextColor());
		View changes = adapter.getView(3, null, drawer);
		assertEquals("CHANGES", ((TextView) changes.findViewById(R.id.item_title)).getText().toString());
		assertEquals(View.VISIBLE, changes.findViewById(R.id.item_icon).getVisibility());
		// Row 3 shows an icon, while row 5 has none.
		assertEquals(View.GONE, adapter.getView(5, null, drawer).findViewById(R.id.item_icon).getVisibility());

		drawer.performItemClick(null, RedEyeRemovalApplication.EDIT_LAST_IMAGE_DRAWER_MENU_ID, 0);
		assertEquals(forest.getPath(), startedEditorPath(activity));
	}

	@Test
	public void unTickingTheDrawerInSettingsLocksItAndShowsItsItemsInTheActionBar() throws Exception {
		ActivityController<? extends Activity> controller = Screen.launcher(folder.getRoot());
		GalleryBrowserActivity activity = (GalleryBrowserActivity) controller.get();
		Menu menu = Screen.menu(activity);
		assertFalse(menu.findItem(RedEyeRemovalApplication.CHANGES_MENU_OPTION_ID).isVisible());
		ListView drawer = (ListView) activity.findViewById(R.id.gallery_navigation_drawer);
		// The drawer's settings row starts the preferences for a result with PREFERENCES_ACTIVITY
		// as its request code.
		drawer.performItemClick(null, RedEyeRemovalApplication.SETTINGS_DRAWER_MENU_ID, 0);
		IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RedEyeRemovalApplication.PREFERENCES_ACTIVITY, settings.requestCode);

		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, settings.intent)
				.setup().get();
		ListView list = preferences.getListView();
		// Clicking preference row 1 turns the navigation drawer preference off.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertFalse(application.getUseNavigationDrawerPreference());

		// back in the gallery
		controller.pause().stop().restart().resume();
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.gallery_browser_drawer_layout);
		// Back in the gallery, the drawer is locked closed and its items move into the action bar.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(GravityCompat.START));
		assertTrue(menu.findItem(RedEyeRemovalApplication.CHANGES_MENU_OPTION_ID).isVisible());
		assertTrue(menu.findItem(RedEyeRemovalApplication.PREFERENCES_MENU_OPTION_ID).isVisible());
		assertTrue(menu.findItem(RedEyeRemovalApplication.EXIT_MENU_OPTION_ID).isVisible());
	}

	@Test
	public void theChangesItemOpensTheChangeNotes() throws Exception {
		GalleryBrowserActivity activity = launch();
		IntentForResult changes = startedByMenuItem(activity, RedEyeRemovalApplication.CHANGES_MENU_OPTION_ID);
		assertEquals(RedEyeRemovalApplication.CHANGES_ACTIVITY, changes.requestCode);
		ChangesActivity notes = Robolectric.buildActivity(ChangesActivity.class, changes.intent).setup().get();
		// ChangesActivity's content is one TextView, the first child of the content frame.
		TextView text = (TextView) ((ViewGroup) notes.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(notes.getString(R.string.changes_notes), text.getText().toString());
	}

	@Test
	public void backAsksToConfirmAndYesFinishes() throws Exception {
		GalleryBrowserActivity activity = launch();
		// Back only asks; the activity finishes only after the positive button.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", shadowOf(confirm).getMessage().toString());
		assertFalse(activity.isFinishing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.settle();
		assertTrue(activity.isFinishing());
	}

	/** Sets what the earlier launches left: their count and the first recorded launch date. */
	private void launchedBefore(long count, long firstLaunchDate) {
		// The launch count goes straight into the default shared preferences under its key, and
		// the first launch date goes through the application's setter.
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putLong(application.getString(R.string.launch_count_preference_key), count).commit();
		application.setFirstLaunchDatePreference(firstLaunchDate);
	}

	private static AlertDialog rateDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing counts, so one left over from an earlier launch
		// reads as null.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void theRateDialogComesFromTheThirdLaunchAndThreeDaysAfterTheFirstAndLaterPutsItOff()
			throws Exception {
		long day = RedEyeRemovalApplication.DAY_IN_MILLIS;
		// One launch before makes this the second, so no dialog even though the first launch was
		// four days ago.
		launchedBefore(1, System.currentTimeMillis() - 4 * day);
		launch();
		assertNull(rateDialog());
		// A third launch with -1 as the first date shows nothing and records the current time as
		// that date.
		launchedBefore(2, -1);
		launch();
		assertNull(rateDialog());
		assertTrue(System.currentTimeMillis() - application.getFirstLaunchDatePreference() < day);
		// A third launch only two days after the first is too early; four days after, the dialog
		// appears.
		launchedBefore(2, System.currentTimeMillis() - 2 * day);
		launch();
		assertNull(rateDialog());

		launchedBefore(2, System.currentTimeMillis() - 4 * day);
		launch();
		AlertDialog dialog = rateDialog();
		long later = System.currentTimeMillis();
		// Later closes the dialog and restarts the wait from the current time while keeping the
		// dialog switched on.
		dialog.findViewById(R.id.rate_later_button).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(application.getFirstLaunchDatePreference() >= later - 1000);
		assertTrue(application.getShowRateDialogPreference());
	}

	@Test
	public void theRateDialogsButtonsOpenTheStoreOrStopIt() throws Exception {
		// A first launch date of 0 is long past, so the dialog appears at once.
		launchedBefore(2, 0);
		GalleryBrowserActivity activity = launch();
		// The ads button starts a store page without closing the dialog; rate now opens the app's
		// own store page and turns the dialog off.
		rateDialog().findViewById(R.id.get_rid_of_ads_button).performClick();
		assertEquals(Uri.parse("market://details?id=uk.co.elsavel"), shadowOf(activity).getNextStartedActivity().getData());
		rateDialog().findViewById(R.id.rate_now_button).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=uk.co.elsavel.free"), store.getData());
		assertFalse(application.getShowRateDialogPreference());

		launchedBefore(2, 0);
		application.setShowRateDialogPreference(true);
		launch();
		// No thanks closes the dialog and turns it off as well.
		rateDialog().findViewById(R.id.rate_no_thanks_button).performClick();
		assertNull(rateDialog());
		assertFalse(application.getShowRateDialogPreference());
	}

	/**
	 * Checks that the next start was the hint overlay and builds it with that intent.
	 */
	private static OverlayActivity startedHints(Activity activity) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(OverlayActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(OverlayActivity.class, started.intent).setup().get();
	}

	private static String hintTitle(OverlayActivity overlay) {
		return ((TextView) overlay.findViewById(R.id.overlay_title)).getText().toString();
	}

	@Test
	public void theHintsStepThroughTheGalleryHintsAndAreNotShownAgain() throws Exception {
		application.setShowHintsPreference(true);
		OverlayActivity overlay = startedHints(launch());
		View previous = overlay.findViewById(R.id.overlay_previous_hint_button);
		View next = overlay.findViewById(R.id.overlay_next_hint_button);
		assertEquals("Choose an image (1/3)", hintTitle(overlay));
		assertFalse(previous.isEnabled());
		// Next twice reaches hint 3/3, where next is disabled, and previous steps back to 2/3.
		next.performClick();
		next.performClick();
		assertEquals("Choose an image (3/3)", hintTitle(overlay));
		assertFalse(next.isEnabled());
		previous.performClick();
		assertEquals("Choose an image (2/3)", hintTitle(overlay));
		// Close on hint 2 moves on to hint 3 instead of closing, and close on the last hint
		// finishes the overlay.
		overlay.findViewById(R.id.overlay_close_image_button).performClick();
		assertEquals("Choose an image (3/3)", hintTitle(overlay));
		overlay.findViewById(R.id.overlay_close_image_button).performClick();
		assertTrue(overlay.isFinishing());

		// A later launch starts no overlay, because all three hints now count as shown.
		assertNull(shadowOf(launch()).getNextStartedActivityForResult());
	}

	@Test
	public void hideHintsClosesTheHintsForGood() throws Exception {
		application.setShowHintsPreference(true);
		OverlayActivity overlay = startedHints(launch());
		((CheckBox) overlay.findViewById(R.id.main_overlay_hide_hints_check_box)).setChecked(true);
		overlay.findViewById(R.id.overlay_close_image_button).performClick();
		assertTrue(overlay.isFinishing());
		assertFalse(application.getShowHintsPreference());
		assertNull(shadowOf(launch()).getNextStartedActivityForResult());
	}

	@Test
	public void resetHintsInSettingsShowsTheGallerysHintsAgain() throws Exception {
		application.setShowHintsPreference(true);
		// All three gallery hints are marked as shown, so only the reset can bring them back.
		application.setHintShown(R.string.gallery_browser_hint1);
		application.setHintShown(R.string.gallery_browser_hint2);
		application.setHintShown(R.string.gallery_browser_hint3);
		ActivityController<? extends Activity> controller = Screen.launcher(folder.getRoot());
		GalleryBrowserActivity activity = (GalleryBrowserActivity) controller.get();
		IntentForResult settings = startedByMenuItem(activity, RedEyeRemovalApplication.PREFERENCES_MENU_OPTION_ID);
		assertEquals(PreferencesActivity.class.getName(), settings.intent.getComponent().getClassName());

		controller.pause().stop();
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, settings.intent)
				.setup().get();
		ListView list = preferences.getListView();
		// Preference row 3 is the reset-hints item, which confirms with a toast.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertEquals("Hints reset", ShadowToast.getTextOfLatestToast());

		controller.restart().resume();
		// Once the gallery resumes, the overlay starts again from the first hint.
		OverlayActivity overlay = startedHints(activity);
		assertEquals("Choose an image (1/3)", hintTitle(overlay));
		overlay.finish();
	}
}
