/*
 * Shows the change notes string as the whole screen: one TextView made in code, padded by 16
 * pixels on each side, with no layout file.
 */
package uk.co.elsavel.free;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the app's change notes.
 */
public class ChangesActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView changesTextView = new TextView(this);
		changesTextView.setPadding(16, 16, 16, 16);
		changesTextView.setText(R.string.changes_notes);
		setContentView(changesTextView);
	}
}
