/*
 * Builds a horizontal strip of two handles with a weighted spacer between them, each of the three
 * taking a third of the width. Both handles share one touch listener that moves the touched handle
 * with the finger and snaps it back on release. A release counts only on ACTION_UP past the
 * threshold, and trigger then calls the listener method for that handle.
 */
package br.com.pelretra.videogate.view.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.pelretra.videogate.R;

/**
 * Answer / decline widget of the incoming call screen: a left and a right handle. A handle fires
 * its listener when dragged a third of the widget's width towards the other side; a tap does
 * nothing.
 */
public class CallSlider extends LinearLayout implements View.OnTouchListener {

	public interface CallSliderListener {
		void onLeftHandleTriggered();

		void onRightHandleTriggered();
	}

	private final TextView leftHandle;
	private final TextView rightHandle;
	private CallSliderListener listener;
	/**
	 * Raw X where the current handle's gesture began. Raw coordinates do not shift while the
	 * handle itself is translated, unlike the event's local X.
	 */
	private float downX;

	public CallSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		leftHandle = addHandle(context, R.string.incoming_answer, R.color.call);
		addView(new View(context), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		rightHandle = addHandle(context, R.string.incoming_decline, R.color.decline);
	}

	private TextView addHandle(Context context, int text, int color) {
		TextView handle = new TextView(context);
		handle.setText(text);
		handle.setGravity(Gravity.CENTER);
		handle.setTextColor(getResources().getColor(R.color.text_light));
		handle.setBackgroundColor(getResources().getColor(color));
		handle.setOnTouchListener(this);
		addView(handle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		return handle;
	}

	public void setOnTriggerListener(CallSliderListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View handle, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				// Takes the gesture, so the handle gets its moves and release.
				return true;
			case MotionEvent.ACTION_MOVE:
				// The offset from the down position moves the handle with the finger in either
				// direction.
				handle.setTranslationX(event.getRawX() - downX);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The sign makes movement towards the opposite side positive: rightwards for the
				// left handle, leftwards for the right one. Example: with a width of 600 the
				// threshold is 200; the left handle pressed at 50 and released at 300 gives 250
				// and triggers, while a release at 200 gives 150 and only snaps back.
				float towardsOtherSide = handle == leftHandle ? event.getRawX() - downX : downX - event.getRawX();
				handle.setTranslationX(0);
				// ACTION_CANCEL resets the position but never triggers.
				if (event.getActionMasked() == MotionEvent.ACTION_UP && towardsOtherSide > getWidth() / 3f) {
					trigger(handle);
					return true;
				}
				break;
		}
		return false;
	}

	private void trigger(View handle) {
		// With no listener set, a completed drag does nothing.
		if (listener == null) {
			return;
		}
		if (handle == leftHandle) {
			listener.onLeftHandleTriggered();
		} else if (handle == rightHandle) {
			listener.onRightHandleTriggered();
		}
	}
}
