/*
 * Runs on the thread whose looper it was created on and turns numbered messages into UI work: it
 * rebuilds, advances and dismisses a horizontal progress dialog, starts a removal animation on the
 * image view, and shows error toasts. Each value travels in the message's Bundle under a fixed
 * key. The three setters must be called before any message arrives, because every case uses the
 * dialog, activity or image view without a null check.
 */
package uk.co.elsavel.free;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class ActivityHandler extends Handler {

	public static final int MSG_INITIALISE_PROGRESS = 0;
	public static final int MSG_SET_PROGRESS = 1;
	public static final int MSG_CLOSE_PROGRESS = 2;
	public static final int MSG_ERROR = 3;
	public static final int MSG_ANIMATE_TOUCH = 4;
	
	private MainActivity mActivity;
	private MainImageView mImageView;
	private ProgressDialog mProgressDialog;

	
	public ActivityHandler() {
		super();
	}
	
	public void setProgressDialog(ProgressDialog progressDialog) {
		mProgressDialog = progressDialog;
	}
	
	public void setActivity(MainActivity activity) {
		mActivity = activity;
	}
	
	public void setImageView(MainImageView imageView) {
		mImageView = imageView;
	}
	
	
	@Override
	public void handleMessage(Message msg) {
		
		switch(msg.what) {
			
			case MSG_INITIALISE_PROGRESS: 
				// Dismisses the old dialog and builds a fresh one from its context, so the dialog
				// field must already hold a dialog when this arrives.
				mProgressDialog.dismiss();
				mProgressDialog = new ProgressDialog(mProgressDialog.getContext());
				mProgressDialog.setTitle(mActivity.getString(R.string.busy));
				mProgressDialog.setMessage(mActivity.getString(R.string.processing));
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgress(0);
				// The Bundle int "max" sets the bar's upper bound, and progress starts again from
				// 0.
				int max = msg.getData().getInt("max");
				mProgressDialog.setMax(max);
				mProgressDialog.show();
				break;
			case MSG_SET_PROGRESS: 
				int progress = msg.getData().getInt("progress");
				mProgressDialog.setProgress(progress);
				break;
			case MSG_CLOSE_PROGRESS: 
				mProgressDialog.dismiss();
				break;
			case MSG_ANIMATE_TOUCH:
				float scale = msg.getData().getFloat("scale");
				// The Bundle float "scale" goes straight to the image view's removal animation.
				mImageView.animateRemoval(scale);
				break;
			// MSG_ERROR and any code not listed land here: the Bundle string "error" is shown as a
			// long red toast and the progress dialog is closed.
			default: 
				String error = msg.getData().getString("error");
				Utils.showToastMessage(mActivity, error, Toast.LENGTH_LONG, -1, Color.RED);
				mProgressDialog.dismiss();
				break;
		}
		
	}
	
}
