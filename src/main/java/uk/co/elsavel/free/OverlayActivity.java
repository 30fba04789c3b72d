/*
 * Shows a series of hint strings one at a time over the calling screen, with a position counter in
 * the title, slide animations between hints, previous and next arrows, and a close button.
 * showHint is called from another activity. It picks the first hint the application has not yet
 * marked as shown, stores the title, the hint array and the index in static fields, and then
 * launches this activity for a result. onCreate reads those statics back. mShowing blocks a second
 * launch until finish clears it, and each hint left through next or close is recorded with the
 * application.
 */
package uk.co.elsavel.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockActivity;

public class OverlayActivity extends SherlockActivity {
	private static final String LOG_TAG = OverlayActivity.class.getName();

	/**
	 * Static so that showHint, which runs before any instance exists, can hand the index, title
	 * and hint array to the instance created by the launch.
	 */
	private static int mHintIndex = 0;
	private static int mTitleHintId = 0;
	private static int[] mHintIds = null;
	private static boolean mShowing = false;
	/**
	 * Set by showHint and consumed once in onCreate, so the enter-from-top animation plays only on
	 * the first creation after a launch, not when the activity is recreated.
	 */
	private static boolean mFirstShow = false;

	private RedEyeRemovalApplication mApplication;
	private Button mCloseButton;
	private CheckBox mHideHintsCheckBox;
	private TextView mTitleTextView;
	private TextSwitcher mHintTextSwitcher;
	private ImageButton mPreviousHintButton;
	private ImageButton mNextHintButton;
	private Animation mSlideInLeft = null;
	private Animation mSlideOutRight = null;
	private Animation mSlideInRight = null;
	private Animation mSlideOutLeft = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApplication = (RedEyeRemovalApplication) getApplication();
		setContentView(R.layout.overlay_activity);
		mTitleTextView = (TextView) findViewById(R.id.overlay_title);
		mSlideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		mSlideOutRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right);
		mSlideInRight = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_right);
		mSlideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);

		mPreviousHintButton = (ImageButton) findViewById(R.id.overlay_previous_hint_button);
		// Previous is disabled at index 0 by updateHint, so this decrement never goes below zero
		// through the button; the slide direction is reversed so the old hint leaves to the right.
		mPreviousHintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHintIndex--;
				// Stops any slide still running before the in and out animations are swapped.
				mHintTextSwitcher.clearAnimation();
				mHintTextSwitcher.setInAnimation(mSlideInLeft);
				mHintTextSwitcher.setOutAnimation(mSlideOutRight);
				updateHint();
			}
		});

		mNextHintButton = (ImageButton) findViewById(R.id.overlay_next_hint_button);
		mNextHintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The hint being left is recorded as shown before advancing; next is disabled on
				// the last hint, so the incremented index stays inside the array.
				mApplication.setHintShown(mHintIds[mHintIndex]);
				mHintIndex++;
				mHintTextSwitcher.clearAnimation();
				mHintTextSwitcher.setInAnimation(mSlideInRight);
				mHintTextSwitcher.setOutAnimation(mSlideOutLeft);
				updateHint();
			}
		});

		mHintTextSwitcher = (TextSwitcher) findViewById(R.id.overlay_hint_switcher);
		mHintTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView textView = new TextView(OverlayActivity.this);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.WHITE);
				textView.setTextAppearance(OverlayActivity.this,
						android.R.style.TextAppearance_Medium);
				return textView;
			}
		});
		// No in or out animation is set yet, so the starting hint appears without sliding.
		mHintTextSwitcher.setText(getText(mHintIds[mHintIndex]));

		mCloseButton = (Button) findViewById(R.id.overlay_close_image_button);
		mHideHintsCheckBox = (CheckBox) findViewById(R.id.main_overlay_hide_hints_check_box);

		mCloseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Close also records and advances. It then shows the following hint only while one
				// remains and hints are still enabled. For example, with 3 hints at index 2, the
				// index becomes 3 and the overlay finishes; checking the hide box makes the
				// preference false, so close finishes at once.
				mApplication.setHintShown(mHintIds[mHintIndex]);
				mHintIndex++;
				mHintTextSwitcher.clearAnimation();
				mHintTextSwitcher.setInAnimation(mSlideInRight);
				mHintTextSwitcher.setOutAnimation(mSlideOutLeft);
				if (mHintIndex < mHintIds.length
						&& mApplication.getShowHintsPreference()) {
					updateHint();
				} else {
					finish();
				}
			}
		});

		mHideHintsCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The box means hide, so checked stores false for the show-hints
						// preference.
						mApplication.setShowHintsPreference(!isChecked);
					}
				});

		updateHint();

		if (mFirstShow) {
			mFirstShow = false;
			ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.overlay_view_animator);
			viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.enter_from_top));
			viewAnimator.showNext();
		}
	}

	private void updateHint() {
		// Title plus a 1-based position, e.g. index 0 of 3 hints gives "Title (1/3)".
		mTitleTextView.setText(String.format(getString(mTitleHintId) + " (%d/%d)", mHintIndex + 1,
				mHintIds.length));
		mHintTextSwitcher.setText(getText(mHintIds[mHintIndex]));
		mPreviousHintButton.setEnabled(mHintIndex > 0);
		mPreviousHintButton.setImageResource(mHintIndex > 0 ? R.drawable.arrow_left_enabled
				: R.drawable.arrow_left_disabled);
		// Next is enabled only when a later hint exists, which keeps the next handler's index in
		// range.
		mNextHintButton.setEnabled(mHintIndex < mHintIds.length - 1);
		mNextHintButton.setImageResource(mHintIndex < mHintIds.length - 1 ? R.drawable.arrow_right_enabled
				: R.drawable.arrow_right_disabled);
	}

	@Override
	public void finish() {
		// Returns RESULT_OK with an empty intent to the activity that called
		// startActivityForResult, replaces the exit transition with a fade-out, and clears
		// mShowing so showHint can launch again.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		super.finish();
		overridePendingTransition(0, R.anim.fade_out);
		mShowing = false;
	}

	public static void showHint(RedEyeRemovalApplication app, Activity activity, int titleHintId,
			int[] hintIds) {
		// While an overlay is already up, further calls do nothing.
		if (!mShowing) {
			// start the overlay at the first hint not yet shown
			mHintIndex = 0;
			// Skips hints already shown. With hints A and B, where A is shown, the index stops at
			// 1 and the overlay starts at B. When every hint counts as shown, including the case
			// where the show-hints preference is off, the loop ends at the array length without
			// launching.
			do {
				if (mHintIndex >= hintIds.length
						|| !app.hasHintBeenShown(hintIds[mHintIndex])) {
					mTitleHintId = titleHintId;
					mHintIds = hintIds;
					Intent intent = new Intent();
					intent.setClassName(activity, OverlayActivity.class.getName());
					activity.startActivityForResult(intent,
							RedEyeRemovalApplication.MAIN_OVERLAY_ACTIVITY);
					activity.overridePendingTransition(R.anim.fade_in, 0);
					mShowing = true;
					// Tells the new instance to play its entry animation.
					mFirstShow = true;
					return;
				}
				mHintIndex++;
			} while (mHintIndex != hintIds.length);
		}
	}
}
