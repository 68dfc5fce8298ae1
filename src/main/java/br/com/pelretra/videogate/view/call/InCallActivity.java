/*
 * Runs the in-call screen, picking the video or audio view from VIDEO_EXTRA and then from
 * call-state updates sent by the service's observable. Button clicks go to VideoIPMobileController
 * with the service's current call. In the video view, showVideoView and every click restart a
 * delayed runnable on a main-thread Handler that hides the controls. VideoCallFragment reports
 * itself through bindVideoFragment, and that reference decides whether the fragment is added or
 * removed. The proximity sensor runs only between onResume and onPause, and the observer and any
 * pending hide are removed in onDestroy.
 */
package br.com.pelretra.videogate.view.call;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.integration.CallStateChangedObservable;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.service.CallState;

import java.util.Observable;
import java.util.Observer;

/**
 * In-call screen: the gate's video (VideoCallFragment) or an audio view with the other party's
 * name, and the call controls. It closes when the call ends.
 */
public class InCallActivity extends FragmentActivity implements View.OnClickListener, Observer {
	public static final String VIDEO_EXTRA = "VideoEnabled";
	/**
	 * In the video view the controls hide after this delay; a touch on the video shows them.
	 */
	private static final long CONTROLS_HIDE_DELAY = 5000;

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points here.
	 */
	private static InCallActivity instance;

	private VideoIPMobileController core;
	private View videoFrame;
	private View audioView;
	private View controls;
	private TextView name;
	private CompoundButton muteButton, speakerButton, videoButton, holdButton;
	private VideoCallFragment videoCallFragment;
	/**
	 * True while the video view is shown; it decides whether the controls hide on a timer.
	 */
	private boolean videoShown;
	/**
	 * Created as a field initializer on the UI thread, so the runnables it posts run on the main
	 * looper.
	 */
	private final Handler handler = new Handler();
	private final Runnable hideControls = new Runnable() {
		@Override
		public void run() {
			controls.setVisibility(View.GONE);
		}
	};

	public static InCallActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		core = VideoIPMobileController.getInstance();
		setContentView(R.layout.incall);

		videoFrame = findViewById(R.id.incall_video_frame);
		audioView = findViewById(R.id.incall_audio_view);
		controls = findViewById(R.id.incall_controls);
		muteButton = findViewById(R.id.incall_mute);
		speakerButton = findViewById(R.id.incall_speaker);
		videoButton = findViewById(R.id.incall_video);
		holdButton = findViewById(R.id.incall_hold);
		for (View button : new View[]{muteButton, speakerButton, videoButton, holdButton,
				findViewById(R.id.incall_open_door), findViewById(R.id.incall_hang_up)}) {
			button.setOnClickListener(this);
		}

		name = findViewById(R.id.incall_name);
		// Reads the service's call before observing it. With no call the name stays empty until an
		// update brings one.
		name.setText(otherPartyName(VideoIPMobileController.getVideoIPMobileService().getCall()));

		VideoIPMobileController.getVideoIPMobileService().addCallStateObserver(this);
		if (getIntent().getBooleanExtra(VIDEO_EXTRA, false)) {
			showVideoView();
		} else {
			showAudioView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		VideoIPMobileController.startProximitySensorForActivity(this);
	}

	@Override
	protected void onPause() {
		VideoIPMobileController.stopProximitySensorForActivity(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(hideControls);
		VideoIPMobileController.getVideoIPMobileService().removeCallStateObserver(this);
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private String otherPartyName(Call call) {
		if (call == null) {
			return "";
		}
		// For an incoming call, the caller's display name, or the user name when that is null or
		// empty; for an outgoing call, the callee.
		if (call.getDirection() == Call.CallDirection.INCOMING) {
			String name = call.getCallerDisplayName();
			return name == null || name.isEmpty() ? call.getUserName() : name;
		}
		return call.getCallee();
	}

	public void showVideoView() {
		videoShown = true;
		videoButton.setChecked(true);
		audioView.setVisibility(View.GONE);
		videoFrame.setVisibility(View.VISIBLE);
		// Adds a fragment only when none is bound, and replace clears whatever the frame already
		// holds.
		if (videoCallFragment == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.incall_video_frame, new VideoCallFragment())
					.commitAllowingStateLoss();
		}
		displayVideoCallControlsIfHidden();
	}

	public void showAudioView() {
		videoShown = false;
		videoButton.setChecked(false);
		// Cancels any pending hide, so the controls stay visible in the audio view.
		handler.removeCallbacks(hideControls);
		if (videoCallFragment != null) {
			// Removes and forgets the bound fragment, so a later showVideoView adds a fresh one.
			getSupportFragmentManager().beginTransaction().remove(videoCallFragment).commitAllowingStateLoss();
			videoCallFragment = null;
		}
		videoFrame.setVisibility(View.GONE);
		audioView.setVisibility(View.VISIBLE);
		controls.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the controls again and restarts their hide delay while the video is shown.
	 */
	public void displayVideoCallControlsIfHidden() {
		controls.setVisibility(View.VISIBLE);
		// Removing the pending hide first makes repeated calls restart the 5 s delay instead of
		// queuing several hides.
		handler.removeCallbacks(hideControls);
		if (videoShown) {
			handler.postDelayed(hideControls, CONTROLS_HIDE_DELAY);
		}
	}

	public void bindVideoFragment(VideoCallFragment fragment) {
		videoCallFragment = fragment;
	}

	public void displayCustomToast(String message, int duration) {
		Toast.makeText(this, message, duration).show();
	}

	@Override
	public void onClick(View view) {
		final Call call = VideoIPMobileController.getVideoIPMobileService().getCall();
		int id = view.getId();
		if (id == R.id.incall_hang_up) {
			core.hangUpCall(call);
		} else if (id == R.id.incall_mute) {
			// The button goes back when the engine refuses.
			if (!core.muteMic(muteButton.isChecked())) {
				muteButton.setChecked(!muteButton.isChecked());
			}
		} else if (id == R.id.incall_speaker) {
			core.routeAudioToSpeaker(speakerButton.isChecked());
		} else if (id == R.id.incall_video) {
			core.switchVideo(videoButton.isChecked(), true, this);
		} else if (id == R.id.incall_hold) {
			// The hold button's checked state after the click picks pause or resume.
			if (holdButton.isChecked()) {
				core.pauseCall(call);
			} else {
				core.resumeCall(call);
			}
		} else if (id == R.id.incall_open_door) {
			// Nothing is sent without a call or an account. The digits sent are the account's
			// door-lock number.
			final Account account = core.getAccount();
			if (call == null || account == null) {
				return;
			}
			// sendDTMF sleeps the account's digit interval after each digit, so it runs off the
			// UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					core.sendDTMF(InCallActivity.this, call, account.getDoorLockNumber());
				}
			}).start();
		}
		// Any click in the video view keeps the controls up for another full delay.
		if (videoShown) {
			displayVideoCallControlsIfHidden();
		}
	}

	/**
	 * CLOSED or ERROR closes the screen; CONNECTED with video, off low band, shows the video view.
	 * It may come from another thread.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// The state is read before posting, so the runnable uses the state of this notification
		// even if the observable changes meanwhile.
		final CallState state = ((CallStateChangedObservable) observable).getState();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Call call = VideoIPMobileController.getVideoIPMobileService().getCall();
				if (call != null) {
					// The gate's answer gives an outgoing call the callee's full address.
					name.setText(otherPartyName(call));
				}
				if (state == CallState.CLOSED || state == CallState.ERROR) {
					finish();
				} else if (state == CallState.CONNECTED && call != null && call.isVideoEnabled() && !call.isLowBand() && !videoShown) {
					showVideoView();
				}
			}
		});
	}
}
