/*
 * Shows the current call's video in a PortSIP renderer scaled to fit. Attaching binds the fragment
 * to its InCallActivity, and touches on the video feed the gesture detectors and ask that activity
 * to show hidden call controls. On resume the fragment registers as a call-state observer and
 * passes the current call and the renderer to the controller. It repeats that step whenever the
 * call connects, fails or closes. onDestroy drops the listeners, the detectors and the observer
 * registration.
 */
package br.com.pelretra.videogate.view.call;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.integration.CallStateChangedObservable;
import br.com.pelretra.videogate.service.CallState;

import com.portsip.PortSIPVideoRenderer;

import java.util.Observable;
import java.util.Observer;

public class VideoCallFragment extends Fragment implements GestureDetector.OnGestureListener, Observer {
	private PortSIPVideoRenderer mVideoView;
	private InCallActivity inCallActivity;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	/**
	 * Zoom is a factor where 1 means no zoom, and the center is given as fractions of the view,
	 * which resetZoom sets to 0.5, the middle.
	 */
	private float mZoomFactor = 1.f, mZoomCenterX, mZoomCenterY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video, container, false);

		mVideoView = view.findViewById(R.id.videoSurface);
		mVideoView.setScalingType(PortSIPVideoRenderer.ScalingType.SCALE_ASPECT_FIT);
		fixZOrder(mVideoView);

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mScaleDetector != null) {
					mScaleDetector.onTouchEvent(event);
				}
				mGestureDetector.onTouchEvent(event);
				if (inCallActivity != null){
					inCallActivity.displayVideoCallControlsIfHidden();
				}

				return true;
			}
		});

		return view;
	}

	private void fixZOrder(SurfaceView video) {
		// With false, the video surface sits behind the window, so views drawn over it, such as
		// call controls, stay visible.
		video.setZOrderOnTop(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		VideoIPMobileController.getVideoIPMobileService().addCallStateObserver(this);
		updateVideo();
		// The detector uses the attached activity as its context. The touch listener calls it
		// without a null check, so touches rely on onResume having run.
		mGestureDetector = new GestureDetector(inCallActivity, this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void resetZoom() {
		mZoomFactor = 1.f;
		mZoomCenterX = mZoomCenterY = 0.5f;
	}

	@Override
	public void onDestroy() {
		// References to the activity, the view and the detectors are dropped, and the observer is
		// removed before the superclass teardown.
		inCallActivity = null;
		if (mVideoView != null) {
			mVideoView.setOnTouchListener(null);
			mVideoView = null;
		}

		if (mGestureDetector != null) {
			mGestureDetector.setOnDoubleTapListener(null);
			mGestureDetector = null;
		}

		if (mScaleDetector != null) {
			mScaleDetector = null;
		}

		VideoIPMobileController.getVideoIPMobileService().removeCallStateObserver(this);
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an InCallActivity or the cast throws; the activity is then given this
		// fragment so it can reach it.
		inCallActivity = (InCallActivity) activity;
		if (inCallActivity != null) {
			inCallActivity.bindVideoFragment(this);
		}
	}

	public void updateVideo() {
		// Passes the service's current call and this renderer to the controller.
		VideoIPMobileController.getInstance().updateVideo(VideoIPMobileController.getVideoIPMobileService().getCall(), mVideoView);
	}

	@Override
	public boolean onDown(MotionEvent motionEvent) {
		// Returning true on down lets GestureDetector keep reporting the rest of the gesture; the
		// other callbacks return false and consume nothing.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		return false;
	}

	@Override
	public void update(Observable observable, Object o) {
		CallStateChangedObservable callStateChangedObservable = ((CallStateChangedObservable) observable);
		CallState state = callStateChangedObservable.getState();
		// Only connect, error and close refresh the video; other states leave it as it is.
		switch (state) {
			case CONNECTED:
			case ERROR:
			case CLOSED:
				updateVideo();
				break;
			default:
				break;
		}
	}
}
