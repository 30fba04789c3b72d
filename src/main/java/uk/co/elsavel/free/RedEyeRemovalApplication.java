/*
 * Application-wide state and helpers shared by the activities. It wraps the default
 * SharedPreferences in typed getters and setters, keeps an in-memory record of shown hints for the
 * overlay, caches the current and last-edited file paths, and defines request codes and menu ids.
 * It also builds the drawer menu, confirms exit, shares the current image and shows toasts on the
 * UI thread. Class loading loads the fastgfx native library and probes View for setLayerType.
 * onCreate must run before any preference method, since mPreferences stays null until then.
 */
package uk.co.elsavel.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class RedEyeRemovalApplication extends Application {
	private static final String LOG_TAG = RedEyeRemovalApplication.class
			.getName();
	/**
	 * Read once at class load; used by getFilePath when no file path has been stored.
	 */
	private static final String DEFAULT_FILE_PATH = Environment
			.getExternalStorageDirectory().getPath();
	public static final int DEFAULT_TARGET_RETICLE_SIZE = 20;
	/**
	 * Request codes passed to startActivityForResult; OverlayActivity launches with
	 * MAIN_OVERLAY_ACTIVITY.
	 */
	public static final int MAIN_ACTIVITY = 1;
	public static final int GALLERY_BROWSER_ACTIVITY = 2;
	public static final int EXTERNAL_GALLERY_ACTIVITY = 3;
	public static final int CHANGES_ACTIVITY = 4;
	public static final int PREFERENCES_ACTIVITY = 5;
	public static final int OVERLAY_ACTIVITY = 6;
	public static final int GALLERY_BROWSER_OVERLAY_ACTIVITY = 7;
	public static final int MAIN_OVERLAY_ACTIVITY = 8;
	/**
	 * These ids match the array positions in createDrawerMenu: 0 last edited image, 1 pick image,
	 * 2 external gallery, 3 changes, 4 settings, 5 exit.
	 */
	public static final int EDIT_LAST_IMAGE_DRAWER_MENU_ID = 0;
	public static final int PICK_IMAGE_DRAWER_MENU_ID = 1;
	public static final int EXTERNAL_GALLERY_DRAWER_MENU_ID = 2;
	public static final int CHANGES_DRAWER_MENU_ID = 3;
	public static final int SETTINGS_DRAWER_MENU_ID = 4;
	public static final int EXIT_DRAWER_MENU_ID = 5;
	public static final int EDIT_LAST_IMAGE_MENU_OPTION_ID = 2;
	public static final int EXTERNAL_GALLERY_MENU_OPTION_ID = 1;
	public static final int REMOVE_RED_EYE_MENU_OPTION_ID = 4;
	public static final int SAVE_MENU_OPTION_ID = 3;
	public static final int UNDO_MENU_OPTION_ID = 5;
	public static final int FIT_PAGE_MENU_OPTION_ID = 6;
	public static final int CHANGES_MENU_OPTION_ID = 7;
	public static final int PREFERENCES_MENU_OPTION_ID = 8;
	public static final int SHARE_MENU_OPTION_ID = 9;
	public static final int SEARCH_MENU_OPTION_ID = 10;
	public static final int EXIT_MENU_OPTION_ID = 11;
	/**
	 * 24 * 3600 * 1000 = 86,400,000 fits in int, so the int product does not overflow before
	 * widening to long.
	 */
	public static final long DAY_IN_MILLIS = 24 * 3600 * 1000;
	public static final int DAYS_UNTIL_RATE_DIALOG = 3;
	public static final int LAUNCHES_UNTIL_RATE_DIALOG = 3;

	private SharedPreferences mPreferences = null;
	/**
	 * A snapshot of the show-hints preference taken in onCreate; later changes to the preference
	 * do not update it.
	 */
	private boolean mShowHintAfterFirstActivity = false;
	private boolean mCheckShowRateDialog = true;
	/**
	 * Held only in memory, so the record of shown hints starts empty in each new process;
	 * setHintShown keeps the entries unique.
	 */
	private ArrayList<Integer> mShownHintIds = new ArrayList<Integer>();
	private String mFilePath = null;
	private String mEditFilePath = null;
	private ParcelFileDescriptor parcelFileDescriptor = null;

	/**
	 * Null when the running platform's View has no setLayerType(int, Paint).
	 */
	private static Method mSetLayerType;

	static {
		// The library must be loaded before the native initialiseFastGfx is called, or the call
		// fails with UnsatisfiedLinkError.
		System.loadLibrary("fastgfx");
		initialiseFastGfx();
		initCompatibility();
	}

	private static void initCompatibility() {
		try {
			mSetLayerType = View.class.getMethod("setLayerType", int.class,
					Paint.class);
		} catch (NoSuchMethodException e) {
			mSetLayerType = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Must follow the assignment of mPreferences, which the getter reads.
		mShowHintAfterFirstActivity = getShowHintsPreference();
	}

	public int getVersionPreference(int defaultVersion) {
		return mPreferences.getInt(
				getString(R.string.version_preference_key), defaultVersion);
	}

	public void setVersionPreference(int version) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(getString(R.string.version_preference_key), version);
		// commit writes synchronously, so the value is stored before the method returns; the other
		// setters do the same.
		editor.commit();
	}

	public boolean getShowHelpOnStartupPreference() {
		return mPreferences.getBoolean(
				getString(R.string.show_help_on_startup_preference_key), true);
	}

	public void setShowHelpOnStartupPreference(boolean showHelpOnStartup) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(
				getString(R.string.show_help_on_startup_preference_key),
				showHelpOnStartup);
		editor.commit();
	}

	public boolean getShowHintsPreference() {
		return mPreferences.getBoolean(
				getString(R.string.show_hints_preference_key), true);
	}

	public void setShowHintsPreference(boolean showHints) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(getString(R.string.show_hints_preference_key),
				showHints);
		editor.commit();
	}

	public boolean getUseNavigationDrawerPreference() {
		return mPreferences.getBoolean(
				getString(R.string.use_navigation_drawer_preference_key), true);
	}

	public void setUseNavigationDrawerPreference(boolean useNavigationDrawer) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(
				getString(R.string.use_navigation_drawer_preference_key),
				useNavigationDrawer);
		editor.commit();
	}

	public String getSearchFilterPreference() {
		return mPreferences.getString(
				getString(R.string.search_filter_preference_key), null);
	}

	public boolean getShowRateDialogPreference() {
		return mPreferences.getBoolean(
				getString(R.string.show_rate_dialog_preference_key), true);
	}

	public void setShowRateDialogPreference(boolean showRateDialog) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(
				getString(R.string.show_rate_dialog_preference_key),
				showRateDialog);
		editor.commit();
	}

	/**
	 * Each call increments and persists the count, so the first call ever returns 1 and every call
	 * counts as a launch.
	 */
	public long getLaunchCountPreference() {
		long launchCount = mPreferences.getLong(
				getString(R.string.launch_count_preference_key), 0);
		launchCount++;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(getString(R.string.launch_count_preference_key),
				launchCount);
		editor.commit();
		return launchCount;
	}

	/**
	 * Returns -1 when no date has been stored.
	 */
	public long getFirstLaunchDatePreference() {
		return mPreferences.getLong(
				getString(R.string.first_launch_date_preference_key), -1);
	}

	public void setFirstLaunchDatePreference(long firstLaunchDate) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(getString(R.string.first_launch_date_preference_key),
				firstLaunchDate);
		editor.commit();
	}

	public void setSearchFilterPreference(String searchFilter) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(getString(R.string.search_filter_preference_key),
				searchFilter);
		editor.commit();
	}

	public boolean hasHintBeenShown(int hintId) {
		// With hints turned off every id counts as shown, which stops OverlayActivity.showHint
		// from launching.
		return !getShowHintsPreference() || mShownHintIds.contains(hintId);
	}

	public void setHintShown(int hintId) {
		if (!mShownHintIds.contains(hintId))
			mShownHintIds.add(hintId);
	}

	public void showChangesActivity(Activity callingActivity) {
		startChangesActivity(callingActivity);
	}

	public void startChangesActivity(Activity callingActivity) {
		Intent intent = new Intent();
		intent.setClassName(this, ChangesActivity.class.getName());
		callingActivity.startActivityForResult(intent, CHANGES_ACTIVITY);
	}

	public String getFilePath() {
		// Lazy: the first call reads the preference, or the external storage path when none is
		// stored, and later calls return the cached field.
		if (mFilePath == null)
			mFilePath = mPreferences.getString(
					getString(R.string.file_path_preference_key),
					DEFAULT_FILE_PATH);
		return mFilePath;
	}

	public void setFilePath(String filePath) {
		mFilePath = filePath;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(getString(R.string.file_path_preference_key),
				mFilePath);
		editor.commit();
	}

	public String getEditFilePath() {
		// Stays null until an edit path has been stored.
		if (mEditFilePath == null)
			mEditFilePath = mPreferences.getString(
					getString(R.string.edit_file_path_preference_key), null);
		return mEditFilePath;
	}

	public void setEditFilePath(String editFilePath) {
		mEditFilePath = editFilePath;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(getString(R.string.edit_file_path_preference_key),
				mEditFilePath);
		editor.commit();
	}

	public void checkExit(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Yes finishes the given activity; No only dismisses the dialog.
		builder.setMessage(getString(R.string.exit_application_confirmation))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								activity.finish();
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.confirm);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void shareImage(Activity activity) {
		// Reads mFilePath directly rather than through getFilePath. The MIME type comes from the
		// extension, e.g. "photo.JPG" gives "image/jpg"; a path with no dot shares nothing.
		int index = mFilePath.lastIndexOf('.');
		if (index != -1) {
			String mimeType = "image/"
					+ mFilePath.substring(index + 1).toLowerCase(
							Locale.getDefault());
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(mFilePath)));
			shareIntent.setType(mimeType);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(Intent.createChooser(shareIntent,
					getString(R.string.share_image)));
		}
	}

	/**
	 * The returned labels carry markers for the adapter, and the first one depends on the edit
	 * path.
	 */
	public DrawerMenuListAdapter createDrawerMenu(Context context, int selected) {
		String editFilePath = getEditFilePath();
		if (editFilePath != null)
			editFilePath = new File(editFilePath).getName();
		String[] drawerMenuOptions = new String[] {
				getString(R.string.last_edited_image),
				getString(R.string.pick_image),
				getString(R.string.external_gallery),
				getString(R.string.changes), getString(R.string.settings),
				getString(R.string.exit), };
		// -1 at positions 0, 1, 2 and 5; drawables only for changes and settings.
		int[] drawerMenuIcons = new int[] { -1, -1, -1, R.drawable.info,
				R.drawable.settings, -1 };
		// With no edit path the first label gets a "!" prefix; otherwise the file name follows a
		// tab, e.g. "/sdcard/a.jpg" appends "\ta.jpg".
		if (editFilePath == null)
			drawerMenuOptions[0] = "!" + drawerMenuOptions[0];
		else
			drawerMenuOptions[0] += "\t" + editFilePath;
		// selected must be -1 or 0 to 5; the chosen label gets a "*" prefix, so selected 0 with no
		// edit path gives "*!" before the label.
		if (selected != -1)
			drawerMenuOptions[selected] = "*" + drawerMenuOptions[selected];
		return new DrawerMenuListAdapter(context, drawerMenuOptions,
				drawerMenuIcons);
	}

	/**
	 * Only acts when the navigation drawer preference is on. It first tries ActionBarSherlock's up
	 * view, then the platform "up" id; getIdentifier returns 0 when that id does not exist.
	 */
	public void fixDrawerIcon(SherlockActivity activity) {
		if (getUseNavigationDrawerPreference()) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				// Icon should show drawer icon not 'up' icon
				ImageView iv = (ImageView) activity
						.findViewById(R.id.abs__up);
				if (iv != null) {
					iv.setImageResource(R.drawable.ic_drawer);
				} else {
					int upId = Resources.getSystem().getIdentifier("up", "id",
							"android");
					if (upId > 0) {
						ImageView up = (ImageView) activity.findViewById(upId);
						up.setImageResource(R.drawable.ic_drawer);
					}
				}
			}
		}
	}

	/**
	 * Posts to the UI thread, so it can be called from worker threads.
	 */
	public void showToast(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same thread handling as showToast, but long and red through Utils.showToastMessage.
	 */
	public void showToastError(final Activity activity, final String error) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.showToastMessage(activity, error, Toast.LENGTH_LONG,
						-1, Color.RED);
			}
		});
	}

	public void resetHints(Activity activity) {
		// Only the in-memory record is cleared, so hints are offered again; the show-hints
		// preference is left unchanged.
		mShownHintIds.clear();
		showToast(activity, getString(R.string.hints_reset));
	}

	private static native int initialiseFastGfx();

	/**
	 * A plain holder; this class neither opens nor closes the descriptor.
	 */
	public ParcelFileDescriptor getParcelFileDescriptor() {
		return parcelFileDescriptor;
	}

	public void setParcelFileDescriptor(
			ParcelFileDescriptor parcelFileDescriptor) {
		this.parcelFileDescriptor = parcelFileDescriptor;
	}

	/**
	 * Scales by the display density, e.g. 20 dp at density 2.0 gives 40.0 px.
	 */
	public float dpToPixels(int dp) {
		Resources r = getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics()); // px
	}

}
