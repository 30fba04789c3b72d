package uk.co.elsavel.free;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Shared helpers for loading scaled pictures and showing coloured toasts.
 */
public class Utils {

	/**
	 * Returns the picture at path scaled to about width x height, or null when it can't be read.
	 */
	public static Bitmap downloadBitmap(String path, int width, int height) {
		try {
			return new BitmapScaler(new File(path), width, height).getScaled();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Shows text as a toast of the given duration, in textColor (-1 is white) on backgroundColor.
	 */
	public static void showToastMessage(Context context, String text, int duration, int textColor,
			int backgroundColor) {
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(textColor);
		textView.setBackgroundColor(backgroundColor);
		textView.setPadding(16, 16, 16, 16);

		Toast toast = new Toast(context);
		toast.setDuration(duration);
		toast.setView(textView);
		toast.show();
	}
}
