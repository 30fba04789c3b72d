/*
 * A TextView carrying a path string, set only by the four-argument constructor; with the
 * one-argument constructor getPath returns null.
 */
package uk.co.elsavel.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PathTextView extends TextView {

	private String path;

	public PathTextView(Context context) {
		super(context);
	}

	public PathTextView(Context context, AttributeSet attrs, int defStyle, String path) {
		super(context, attrs, defStyle);
		this.path = path;
	}

	public String getPath() {
		return path;
	}

}
