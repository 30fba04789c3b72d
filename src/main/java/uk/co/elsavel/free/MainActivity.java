/*
 * Loads the picture named by the intent on a background task, scales it to the screen and hands it
 * to MainImageView, which previews and makes the removals; the activity keeps the undo and save
 * menu items in step with the view's removal count. The five seek bars push their values into the
 * view through applySetting, once at start-up and again on every change. Saving decodes the full
 * picture again on a background task, replays each recorded removal at full size and writes a
 * numbered file beside the original, with progress sent through ActivityHandler messages.
 * mAnimating blocks a new removal until the view calls finishedRemovalAnimation.
 */
package uk.co.elsavel.free;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ZoomControls;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The editor: opens the picture of the "path" extra (or the "uri" extra of a picture from another
 * app) scaled to the screen, removes red eye inside the reticle, undoes, and saves a full-size copy
 * beside the original.
 */
public class MainActivity extends SherlockActivity
{
	private RedEyeRemovalApplication mApplication;
	private MainImageView mImageView;
	private ActivityHandler mActivityHandler;
	private SeekBar[] mSeekBars;
	/**
	 * Null until onCreateOptionsMenu runs, which is why enableUndo and enableSave check for null.
	 */
	private MenuItem mUndoMenuItem = null;
	private MenuItem mSaveMenuItem = null;
	/**
	 * Set when the picture is a file; mUri is read only while this is null.
	 */
	private String mPath;
	private Uri mUri;
	/**
	 * True from a successful removal until the view reports the end of its animation; removeRedEye
	 * does nothing while it is set.
	 */
	private boolean mAnimating = false;

	@Override
	public void onCreate(final Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);

		mApplication = (RedEyeRemovalApplication) getApplication();

		setContentView(R.layout.main_activity);

		mImageView = (MainImageView) findViewById(R.id.main_image_view);
		// The view and handler are wired to each other before loading starts, because the load's
		// onPostExecute and the view's callbacks use both.
		mImageView.setActivity(this);

		// The handler is made here so that it runs its messages on the UI thread
		mActivityHandler = new ActivityHandler();
		mActivityHandler.setActivity(this);
		mActivityHandler.setImageView(mImageView);
		mImageView.setActivityHandler(mActivityHandler);
		mImageView.initialiseZoomController((ZoomControls) findViewById(R.id.main_zoom_controls));

		// The view has its new size only once it is laid out after an orientation change
		mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(final View pView, final int pLeft, final int pTop, final int pRight,
					final int pBottom, final int pOldLeft, final int pOldTop, final int pOldRight, final int pOldBottom)
			{
				mImageView.orientationChanged();
			}
		});

		mSeekBars = new SeekBar[] { (SeekBar) findViewById(R.id.main_hue_sensitivity_seek_bar),
				(SeekBar) findViewById(R.id.main_saturation_sensitivity_seek_bar),
				(SeekBar) findViewById(R.id.main_brightness_sensitivity_seek_bar),
				(SeekBar) findViewById(R.id.main_saturation_seek_bar),
				(SeekBar) findViewById(R.id.main_opacity_seek_bar) };
		final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(final SeekBar pSeekBar, final int pProgress, final boolean pFromUser)
			{
				applySetting(pSeekBar);
			}

			@Override
			public void onStartTrackingTouch(final SeekBar pSeekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(final SeekBar pSeekBar)
			{
			}
		};
		// Calling applySetting here pushes each bar's starting value into the view before the
		// first draw, since onProgressChanged fires only on later changes.
		for (final SeekBar seekBar : mSeekBars)
		{
			seekBar.setOnSeekBarChangeListener(listener);
			applySetting(seekBar);
		}

		mPath = getIntent().getStringExtra("path");
		// The uri extra is read only when there is no path; decodePicture then opens the uri
		// through the content resolver.
		mUri = (mPath == null) ? Uri.parse(getIntent().getStringExtra("uri")) : null;

		// The dialog is handed to the handler, which reuses its context for the save progress
		mActivityHandler.setProgressDialog(ProgressDialog.show(this, getString(R.string.busy),
				getString(R.string.loading), true));
		// The view stays marked as loading until LoadTask's onPostExecute clears it.
		mImageView.setLoading(true);
		new LoadTask().execute();
	}

	/**
	 * Sends the bar's progress to the view setter that matches the bar's id, then redraws so the
	 * preview shows the new value; an id outside the five only redraws.
	 */
	private void applySetting(final SeekBar pSeekBar)
	{
		final int progress = pSeekBar.getProgress();
		switch (pSeekBar.getId())
		{
		case R.id.main_hue_sensitivity_seek_bar:
			mImageView.setHueSensitivity(progress);
			break;
		case R.id.main_saturation_sensitivity_seek_bar:
			mImageView.setSaturationSensitivity(progress);
			break;
		case R.id.main_brightness_sensitivity_seek_bar:
			mImageView.setBrightnessSensitivity(progress);
			break;
		case R.id.main_saturation_seek_bar:
			mImageView.setSaturation(progress);
			break;
		case R.id.main_opacity_seek_bar:
			mImageView.setOpacity(progress);
			break;
		}
		mImageView.invalidate();
	}

	/**
	 * Decodes the whole picture as a mutable bitmap; null when it is not a picture.
	 */
	private Bitmap decodePicture() throws IOException
	{
		// Both load and save go through this method, so they always read the same source, file or
		// uri.
		final InputStream stream = (mPath != null) ? new FileInputStream(mPath)
				: getContentResolver().openInputStream(mUri);
		try
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// A mutable bitmap lets SaveTask replay the removals straight into the decoded pixels.
			options.inMutable = true;
			return BitmapFactory.decodeStream(stream, null, options);
		}
		finally
		{
			// The stream is closed even when decoding throws.
			stream.close();
		}
	}

	/**
	 * Decodes on a background thread and gives the UI thread a screen-sized, mutable bitmap, or
	 * null.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(final Void... pParams)
		{
			try
			{
				final Bitmap picture = decodePicture();
				// The smaller ratio makes the whole picture fit the screen and keeps its shape:
				// for a 200 x 100 picture on a 320 x 480 screen, min(1.6, 4.8) = 1.6 gives a 320 x
				// 160 bitmap.
				final float scale = Math.min((float) mImageView.getScreenWidth() / picture.getWidth(),
						(float) mImageView.getScreenHeight() / picture.getHeight());
				// Copying to ARGB_8888 with the mutable flag gives the removal code a writable
				// bitmap in a known pixel format.
				return Bitmap.createScaledBitmap(picture, Math.round(picture.getWidth() * scale),
						Math.round(picture.getHeight() * scale), true).copy(Bitmap.Config.ARGB_8888, true);
			}
			catch (final Exception e)
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(final Bitmap pBitmap)
		{
			// On failure the view gets null; the progress dialog is closed through the handler in
			// both cases.
			mImageView.setBitmap(pBitmap);
			mImageView.setLoading(false);
			mActivityHandler.sendEmptyMessage(ActivityHandler.MSG_CLOSE_PROGRESS);
			// Only a loaded file is recorded in the application, as both the current and the last
			// edited picture; a uri picture records nothing.
			if (pBitmap == null)
			{
				mApplication.showToastError(MainActivity.this, getString(R.string.load_error));
			}
			else if (mPath != null)
			{
				mApplication.setFilePath(mPath);
				mApplication.setEditFilePath(mPath);
			}
			mImageView.invalidate();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu)
	{
		pMenu.add(0, RedEyeRemovalApplication.FIT_PAGE_MENU_OPTION_ID, 0, R.string.fit_page)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		pMenu.add(0, RedEyeRemovalApplication.REMOVE_RED_EYE_MENU_OPTION_ID, 0, R.string.remove_red_eye)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mUndoMenuItem = pMenu.add(0, RedEyeRemovalApplication.UNDO_MENU_OPTION_ID, 0, R.string.undo);
		mUndoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mSaveMenuItem = pMenu.add(0, RedEyeRemovalApplication.SAVE_MENU_OPTION_ID, 0, R.string.save);
		mSaveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// The menu can be built after removals were already made, so both items start from the
		// view's count rather than from disabled.
		final boolean enable = mImageView.getRemovalCount() > 0;
		enableUndo(enable);
		enableSave(enable);
		return super.onCreateOptionsMenu(pMenu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem pItem)
	{
		switch (pItem.getItemId())
		{
		case RedEyeRemovalApplication.FIT_PAGE_MENU_OPTION_ID:
			mImageView.fitToPage();
			mImageView.invalidate();
			break;
		case RedEyeRemovalApplication.REMOVE_RED_EYE_MENU_OPTION_ID:
			removeRedEye();
			break;
		case RedEyeRemovalApplication.UNDO_MENU_OPTION_ID:
			mImageView.undoRedEye();
			break;
		case RedEyeRemovalApplication.SAVE_MENU_OPTION_ID:
			mImageView.setProcessing(true);
			new SaveTask().execute();
			break;
		}
		return super.onOptionsItemSelected(pItem);
	}

	/**
	 * Makes the previewed removal permanent, unless the last one is still animating.
	 */
	public void removeRedEye()
	{
		if (!mAnimating)
		{
			final int removalCount = mImageView.getRemovalCount();
			// Comparing the count before and after shows whether the view actually made a removal;
			// only then are undo and save enabled and the animation lock set.
			mImageView.removeRedEye(true);
			if (mImageView.getRemovalCount() > removalCount)
			{
				mAnimating = true;
				enableUndo(true);
				enableSave(true);
			}
		}
	}

	/**
	 * Called by the view when its removal animation ends, which lets the next removeRedEye
	 * through.
	 */
	public void finishedRemovalAnimation()
	{
		mAnimating = false;
	}

	/**
	 * The menu item may not exist yet before the menu is created; the call then does nothing.
	 */
	public void enableUndo(final boolean pEnable)
	{
		if (mUndoMenuItem != null)
		{
			mUndoMenuItem.setEnabled(pEnable);
			mUndoMenuItem.setIcon(pEnable ? R.drawable.undo_enabled : R.drawable.undo_disabled);
		}
	}

	public void enableSave(final boolean pEnable)
	{
		if (mSaveMenuItem != null)
		{
			mSaveMenuItem.setEnabled(pEnable);
			mSaveMenuItem.setIcon(pEnable ? R.drawable.save_enabled : R.drawable.save_disabled);
		}
	}

	/**
	 * Tints the sensitivity bars with the colour detected in the reticle.
	 */
	public void setProgressBarColors(final int pColor)
	{
		for (final SeekBar seekBar : mSeekBars)
		{
			// SRC_IN keeps the drawable's shape and replaces its colour with pColor.
			seekBar.getProgressDrawable().setColorFilter(pColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Puts one int under pKey in a new message; SaveTask calls this from its background thread,
	 * and the handler, made on the UI thread, delivers the value there.
	 */
	private void sendMessage(final int pWhat, final String pKey, final int pValue)
	{
		final Message msg = new Message();
		msg.what = pWhat;
		msg.getData().putInt(pKey, pValue);
		mActivityHandler.sendMessage(msg);
	}

	/**
	 * A new file beside the original, named after it with the first free number; a picture from
	 * another app with no file path goes to the external storage folder.
	 */
	private File createSaveFile()
	{
		// For /pics/face.png the loop tries face_1.png, face_2.png and so on until a name is free;
		// a name without a dot gets .jpg, so photo becomes photo_1.jpg.
		final File original = new File((mPath != null) ? mPath
				: Environment.getExternalStorageDirectory().getPath() + "/image.jpg");
		final String name = original.getName();
		final int dot = name.lastIndexOf('.');
		final String base = (dot == -1) ? name : name.substring(0, dot);
		final String extension = (dot == -1) ? ".jpg" : name.substring(dot);
		File file;
		int n = 1;
		do
		{
			file = new File(original.getParentFile(), base + "_" + n++ + extension);
		}
		while (file.exists());
		return file;
	}

	/**
	 * Re-applies every removal, scaled from the screen bitmap, to the full-size picture and writes
	 * it to a new file.
	 */
	private class SaveTask extends AsyncTask<Void, Void, File>
	{
		@Override
		protected File doInBackground(final Void... pParams)
		{
			try
			{
				// The original is decoded again at full size, because the screen bitmap holds only
				// scaled pixels.
				final Bitmap picture = decodePicture();
				final ArrayList<RemovalData> removals = mImageView.getRemovals();
				// The maximum is the number of removals, and each replayed removal moves the
				// progress on by one.
				sendMessage(ActivityHandler.MSG_INITIALISE_PROGRESS, "max", removals.size());
				// Screen-to-full scale is taken from the widths alone: 200 / 320 = 0.625 for a
				// 200-wide picture, and RemovalData rounds its centre and radius by it.
				final float scale = (float) picture.getWidth() / mImageView.getBitmap().getWidth();
				for (int n = 0; n < removals.size(); n++)
				{
					removals.get(n).removeRedEye(picture, scale);
					sendMessage(ActivityHandler.MSG_SET_PROGRESS, "progress", n + 1);
				}
				final File file = createSaveFile();
				final OutputStream stream = new FileOutputStream(file);
				try
				{
					// PNG when the new file's name ends in .png in any letter case, otherwise JPEG
					// at quality 95.
					picture.compress(file.getName().toLowerCase(Locale.getDefault()).endsWith(".png")
							? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, stream);
				}
				finally
				{
					stream.close();
				}
				// The dialog is closed only here on success; a failure sends MSG_ERROR with the
				// save error text instead.
				mActivityHandler.sendEmptyMessage(ActivityHandler.MSG_CLOSE_PROGRESS);
				return file;
			}
			catch (final Exception e)
			{
				final Message msg = new Message();
				msg.what = ActivityHandler.MSG_ERROR;
				msg.getData().putString("error", getString(R.string.save_error));
				mActivityHandler.sendMessage(msg);
				return null;
			}
		}

		@Override
		protected void onPostExecute(final File pFile)
		{
			mImageView.setProcessing(false);
			// On success the new copy becomes both the current and the last edited file, the media
			// scanner is told about it, and save stays disabled until the next removal.
			if (pFile != null)
			{
				mApplication.setFilePath(pFile.getPath());
				mApplication.setEditFilePath(pFile.getPath());
				MediaScannerConnection.scanFile(MainActivity.this, new String[] { pFile.getPath() }, null, null);
				mApplication.showToast(MainActivity.this,
						String.format(getString(R.string.image_saved), pFile.getName()));
				enableSave(false);
			}
		}
	}
}
