package uk.co.elsavel.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import mediastore.ImageFolderProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * Runs the app as its users do under Robolectric: the launcher over the media store stand-in, the
 * screen drawn as the device would draw it, the background work let finish.
 */
public class Screen {

	public static final int SKIN = 0xFFE0AC8C;
	public static final int RED_PUPIL = 0xFFC81E1E;

	/** Launches the app's launcher activity over a media store that serves the pictures of folder. */
	public static GalleryBrowserActivity launchGallery(File folder) throws Exception {
		return (GalleryBrowserActivity) launcher(folder).get();
	}

	public static ActivityController<? extends Activity> launcher(File folder) throws Exception {
		ImageFolderProvider.folder = folder;
		Robolectric.setupContentProvider(ImageFolderProvider.class, "media");
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		draw(controller.get());
		return controller;
	}

	/** Draws the screen frame after frame, as a device does, until the work it starts is done. */
	public static Bitmap draw(Activity activity) {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		settle(() -> {
			frameTime(screen);
			screen.draw(new Canvas(bitmap));
		});
		return bitmap;
	}

	/** Sets the frame's drawing time, as the platform does before it draws, so view animations run. */
	private static void frameTime(View screen) {
		try {
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(screen);
			Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
			drawingTime.setAccessible(true);
			drawingTime.setLong(info, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the background work is done and nothing is left to run. */
	public static void settle() {
		settle(() -> {
		});
	}

	private static void settle(Runnable frame) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, n = 0; quiet < 5 && n < 1000; n++) {
			frame.run();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0
					|| !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
		}
		frame.run();
	}

	/** The activity's options menu, made by the activity as the platform asks for it. */
	public static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** What the gallery shows: the file info, or its message when it has no pictures. */
	public static String shows(GalleryBrowserActivity activity) {
		GalleryImageView gallery = (GalleryImageView) activity.findViewById(R.id.gallery_browser_image_view);
		TextView fileInfo = (TextView) activity.findViewById(R.id.gallery_browser_file_info);
		return gallery.getImageCount() == 0 ? activity.getString(R.string.no_images_found)
				: fileInfo.getText().toString();
	}

	/** Writes a PNG of a skin-coloured face of width x height with a pupil of colour at (x, y). */
	public static File face(File file, int width, int height, int x, int y, int radius, int color)
			throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(SKIN);
		for (int py = Math.max(y - radius, 0); py <= Math.min(y + radius, height - 1); py++)
			for (int px = Math.max(x - radius, 0); px <= Math.min(x + radius, width - 1); px++)
				if ((px - x) * (px - x) + (py - y) * (py - y) <= radius * radius)
					bitmap.setPixel(px, py, color);
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		return file;
	}

	/** Writes the screen as a display shows it, composited on black. */
	public static void writePng(Activity activity, File file) throws Exception {
		draw(activity);
		// a second on, the screen's view animations (the file info's fade-in) have ended
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Bitmap screen = draw(activity);
		Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shown);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(screen, 0, 0, null);
		try (FileOutputStream stream = new FileOutputStream(file)) {
			shown.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}
}
