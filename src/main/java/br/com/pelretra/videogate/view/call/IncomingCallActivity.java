/*
 * Full-screen incoming call prompt shown over the lock screen. Each resume registers the activity
 * as a call-state observer and takes the service's current call only if it is still ringing;
 * otherwise the screen closes at once. It then shows the matching contact's name and photo, or the
 * raw caller name. Sliding the left handle answers through the controller and the right one ends
 * the call, each followed by finish, and the back or home key also ends the call. update closes
 * the screen when the shown call ends or fails, and the observer is removed in onPause and
 * onDestroy.
 */
package br.com.pelretra.videogate.view.call;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.integration.CallStateChangedObservable;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.model.Contact;
import br.com.pelretra.videogate.service.CallState;

import java.util.Observable;
import java.util.Observer;

public class IncomingCallActivity extends Activity implements Observer, CallSlider.CallSliderListener {
	/**
	 * Set in onCreate and onResume and cleared in onDestroy; isInstanciated reports whether a
	 * prompt currently exists.
	 */
	private static IncomingCallActivity instance;

	private static final String TAG = IncomingCallActivity.class.getSimpleName();

	private CallSlider mIncomingCallWidget;
	private TextView mNameView;
	private TextView mNumberView;
	private ImageView mPictureView;
	private long mSessionid;
	private Call mCall;
	private VideoIPMobileController softphoneCore = VideoIPMobileController.getInstance();
	/**
	 * Guards so answer or decline acts at most once even if a handle fires again. update resets
	 * both when a call connects, or when the shown call closes or fails.
	 */
	private boolean isDeclined = false;
	private boolean isAnswered = false;

	public static IncomingCallActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.incoming);

		mNameView = findViewById(R.id.incoming_caller_name);
		mNumberView = findViewById(R.id.incoming_caller_number);
		mPictureView = findViewById(R.id.incoming_picture);

		// Lets the prompt appear over the keyguard, dismiss it and wake the screen when a call
		// arrives on a locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		mIncomingCallWidget = findViewById(R.id.sliding_widget);

		// This activity receives the slider's left and right handle callbacks.
		mIncomingCallWidget.setOnTriggerListener(this);

		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;

		// Register once for call state changes
		VideoIPMobileController.getVideoIPMobileService().removeCallStateObserver(this);
		VideoIPMobileController.getVideoIPMobileService().addCallStateObserver(this);

		// A call is taken only while it is still INCOMING_RECEIVED. If none is ringing now, the
		// screen closes.
		mCall = null;
		if ((VideoIPMobileController.getVideoIPMobileServiceNotDestroyedOrNull() != null) && VideoIPMobileController.isCallActive()) {
			Call call = VideoIPMobileController.getVideoIPMobileService().getCall();
			if (call.getState() == CallState.INCOMING_RECEIVED) {
				mCall = call;
			}
		}
		if (mCall == null) {
			finish();
			return;
		}

		//Display contact picture and name
		String number;
		// The user name is used when the display name is null or empty, otherwise the display
		// name. That value is both the key for the contact lookup and the text shown when no
		// contact matches.
		if (mCall.getCallerDisplayName() == null || mCall.getCallerDisplayName().isEmpty() || mCall.getCallerDisplayName() == "") {
			number = mCall.getUserName();
		} else {
			number = mCall.getCallerDisplayName();
		}
		// The placeholder picture is set first, so it stays for a contact without a photo or when
		// there is no contact.
		mPictureView.setImageResource(R.drawable.unknown_small);
		Contact contact = softphoneCore.findContactBySipAddress(number);
		if (contact != null) {
			mNameView.setText(contact.getDisplayName());
			Bitmap picture = contact.getPhoto();
			if (picture != null) mPictureView.setImageBitmap(picture);
		} else {
			mNameView.setText(number);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Observation stops while paused; onResume registers again.
		VideoIPMobileController.getVideoIPMobileService().removeCallStateObserver(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		VideoIPMobileController.getVideoIPMobileService().removeCallStateObserver(this);
		instance = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or home, while the controller exists, ends the call instead of leaving it ringing
		// and closes the screen. The key event is still passed to the superclass afterwards.
		if (VideoIPMobileController.isInstanciated() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
			VideoIPMobileController.getVideoIPMobileService().terminateCall(mCall);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void decline() {
		if (isDeclined == false)
			VideoIPMobileController.getVideoIPMobileService().terminateCall(mCall);
		isDeclined = true;
	}

	private void answer() {
		if (isAnswered == false) {
			// Answering is handed to the controller together with this activity.
			VideoIPMobileController.getInstance().answerCallsRequests(mCall, IncomingCallActivity.this);
		}
		isAnswered = true;
	}

	@Override
	public void onLeftHandleTriggered() {
		// The left handle answers and the right one declines, and both close the prompt
		// immediately.
		answer();
		finish();
	}

	@Override
	public void onRightHandleTriggered() {
		decline();
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Identity check: only state changes while the service's current call is still the one
		// shown can close this screen.
		if (VideoIPMobileController.getVideoIPMobileService().getCall() == mCall) {
			CallStateChangedObservable callStateChangedObservable = (CallStateChangedObservable) observable;
			if (callStateChangedObservable.getState() == CallState.CLOSED || callStateChangedObservable.getState() == CallState.ERROR) {
				isDeclined = false;
				isAnswered = false;
				finish();
			}
		}

		// A connection resets both guards, whichever call it belongs to.
		CallStateChangedObservable callStateChangedObservable = (CallStateChangedObservable) observable;
		if (callStateChangedObservable.getState() == CallState.CONNECTED) {
			isAnswered = false;
			isDeclined = false;
		}
	}
}
