package uk.co.elsavel.free;

import android.os.Message;

/**
 * Runs on a worker thread and posts eased zoom steps to the handler as MSG_ANIMATE_TOUCH, with
 * "scale" going from 0 to 1 over 250 ms.
 */
public class TouchAnimateThread implements Runnable {
	private static final String LOG_TAG = MainImageView.class.getName();

	private static final long ANIMATION_FRAMES_FAST = 25;
	private static final long ANIMATE_DURATION_FAST = 250;

	private ActivityHandler mActivityHandler;

	public TouchAnimateThread(ActivityHandler activityHandler) {
		mActivityHandler = activityHandler;
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		long t1 = now;
		long t2 = t1 + ANIMATE_DURATION_FAST;
		float scale = 0.0f;
		long animateDuration = 10;

		do {
			try {
				Message msg = new Message();
				msg.what = ActivityHandler.MSG_ANIMATE_TOUCH;
				// Fraction of the duration that has passed. For example, 125 ms in gives 0.5. It
				// can go slightly past 1 on the last pass.
				scale = (now - t1) / (float) ANIMATE_DURATION_FAST;
				msg.getData().putFloat("scale", scale);
				mActivityHandler.sendMessage(msg);
				Thread.sleep(animateDuration);
			} catch (Exception ex) {
			}
			now = System.currentTimeMillis();
		} while (now <= t2);

		// Makes sure the handler sees exactly 1.0 before the end marker when the loop stopped
		// short of it.
		if (scale < 1.0f) {
			Message msg = new Message();
			msg.what = ActivityHandler.MSG_ANIMATE_TOUCH;
			msg.getData().putFloat("scale", 1.0f);
			mActivityHandler.sendMessage(msg);
			try {
				Thread.sleep(animateDuration);
			} catch (Exception ex) {
			}
		}

		// a negative scale marks the end of the animation
		Message msg = new Message();
		msg.what = ActivityHandler.MSG_ANIMATE_TOUCH;
		msg.getData().putFloat("scale", -1.0f);
		mActivityHandler.sendMessage(msg);
	}
}
