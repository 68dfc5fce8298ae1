/*
 * Plays incoming calls against a registered app. setUp resets and runs launchRegistered;
 * incoming() has the engine hold an INVITE and delivers onInviteIncoming, and ring() builds the
 * ringing screen the app asked for. The tests answer or decline by dragging the slider's handles
 * or pressing back, play the caller's hang-up, and check engine log lines, the saved history and
 * that the service's current call is cleared. Refused calls (another domain, no host, do not
 * disturb, a second call) are answered with 486.
 */
package br.com.pelretra.videogate.view.call;

import static br.com.pelretra.videogate.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.model.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.util.concurrent.CountDownLatch;

/**
 * The gate calls; the ringing screen answers, declines or the app refuses the call.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
	/**
	 * The engine session of the latest INVITE; the log lines name it.
	 */
	private long session;

	@Before
	public void setUp() throws Exception {
		reset();
		launchRegistered();
	}

	/**
	 * The engine hands over an INVITE from the caller; waits for the controller's validation on the
	 * AsyncTask executor (a marker queued after it) and for its result on the main looper.
	 */
	private void incoming(String caller) throws Exception {
		session = invite(caller);
		service().onInviteIncoming(session, "", caller, "", "sip:200@" + DOMAIN, "PCMA", "H264", true, true, "");
		CountDownLatch validated = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so the marker counts down only
		// after the validation queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(validated::countDown);
		waitFor(() -> validated.getCount() == 0);
	}

	private IncomingCallActivity ring() throws Exception {
		incoming(GATE);
		return (IncomingCallActivity) startNext(IncomingCallActivity.class);
	}

	/** Drags a handle of the slider (0 left, 2 right) half its width to the given side. */
	private static void slide(IncomingCallActivity ringing, int handle, int direction) {
		ViewGroup slider = ringing.findViewById(R.id.sliding_widget);
		View view = slider.getChildAt(handle);
		assertTrue(slider.getWidth() > 0);
		// dx is half the slider's width, signed by direction: a width of 800 with direction 1
		// gives 400, and direction 0 gives a tap with no movement.
		float dx = direction * slider.getWidth() / 2f;
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			// Each event is placed relative to the handle: down at x 0, then move and up at dx.
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 0 : dx, 0, 0));
		}
		idle();
	}

	@Test
	public void slideLeftAnswersOnTheVideoViewAndHangUpEndsTheCall() throws Exception {
		IncomingCallActivity ringing = ring();
		assertEquals("100", ((TextView) ringing.findViewById(R.id.incoming_caller_name)).getText().toString());

		slide(ringing, 0, 1);
		// On Wi-Fi the call is answered with video.
		assertTrue(engineLog().contains("answer session " + session + " video"));
		assertTrue(ringing.isFinishing());
		InCallActivity inCall = (InCallActivity) startNext(InCallActivity.class);
		service().onInviteConnected(session);
		idle();
		// The helper is shared with OutgoingCallTest; it checks the video, hangs up and returns
		// the saved calls.
		Call[] calls = OutgoingCallTest.videoShownThenHangUp(inCall, session);
		assertEquals(Call.CallDirection.INCOMING, calls[0].getDirection());
		assertEquals(Call.CallStatus.SUCCESS, calls[0].getCallStatus());
	}

	@Test
	public void slideRightDeclinesWith486() throws Exception {
		IncomingCallActivity ringing = ring();
		// Dragging the right handle to the left declines the call.
		slide(ringing, 2, -1);
		assertTrue(engineLog().contains("reject session " + session + " code 486"));
		assertTrue(ringing.isFinishing());
		Call[] calls = savedCalls();
		assertEquals(1, calls.length);
		assertEquals(Call.CallStatus.DECLINED, calls[0].getCallStatus());
		assertEquals(GATE, calls[0].getCaller());
		assertNull(service().getCall());
	}

	@Test
	public void callerHangingUpClosesTheRingingScreen() throws Exception {
		IncomingCallActivity ringing = ring();
		// The caller cancels before any answer, so the call is recorded as missed.
		service().onInviteClosed(session, "CANCEL");
		idle();
		assertTrue(ringing.isFinishing());
		assertEquals(1, savedCalls().length);
		assertEquals(Call.CallStatus.MISSED, savedCalls()[0].getCallStatus());
		assertNull(service().getCall());
	}

	@Test
	public void tapOnAHandleAnswersNothing() throws Exception {
		IncomingCallActivity ringing = ring();
		slide(ringing, 0, 0);
		assertFalse(engineLog().contains("answer session " + session + " video"));
		assertFalse(ringing.isFinishing());
	}

	@Test
	public void lowBandAnswerStaysOnTheAudioView() throws Exception {
		// The network is cellular before the INVITE arrives, so the answer is audio only and the
		// ringing screen starts later; that is why the test waits instead of idling once.
		connect(NetworkCapabilities.TRANSPORT_CELLULAR);
		session = invite(GATE);
		service().onInviteIncoming(session, "", GATE, "", "sip:200@" + DOMAIN, "PCMA", "H264", true, true, "");
		// Off Wi-Fi the service tells of the call a second later.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		slide((IncomingCallActivity) startNext(IncomingCallActivity.class), 0, 1);
		assertTrue(engineLog().contains("answer session " + session + " audio"));
		InCallActivity inCall = (InCallActivity) startNext(InCallActivity.class);
		service().onInviteConnected(session);
		idle();
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.incall_audio_view).getVisibility());
		assertEquals(View.GONE, inCall.findViewById(R.id.incall_video_frame).getVisibility());
	}

	@Test
	public void ringingScreenResumedAfterTheCallerHungUpCloses() throws Exception {
		incoming(GATE);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<IncomingCallActivity> ringing = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
		// The screen is paused before the hang-up, so it only sees the close when it resumes.
		ringing.pause();
		service().onInviteClosed(session, "CANCEL");
		idle();
		ringing.resume();
		assertTrue(ringing.get().isFinishing());
	}

	@Test
	public void unreadableRingtoneRingsTheDefaultOne() throws Exception {
		Uri deleted = Uri.parse("content://media/internal/audio/media/99");
		// The chosen ringtone fails to load, while the default ringtone URI is registered as
		// playable.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app(), deleted), new IOException("deleted"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(3000, 0));
		VideoIPMobileController.getInstance().setRingtone(app(), deleted.toString());
		ring();
		// mRingerPlayer is read by reflection; a playing player shows the ringer fell back to the
		// default.
		assertTrue(((MediaPlayer) get(VideoIPMobileController.getInstance(), "mRingerPlayer")).isPlaying());
	}

	@Test
	public void backKeyOnTheRingingScreenDeclines() throws Exception {
		IncomingCallActivity ringing = ring();
		ringing.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(engineLog().contains("reject session " + session + " code 486"));
		assertTrue(ringing.isFinishing());
	}

	@Test
	public void callerFromAnotherDomainIsRefused() throws Exception {
		incoming("sip:100@10.1.2.3");
		assertTrue(engineLog().contains("reject session " + session + " code 486"));
		// A refused call starts no screen.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNull(service().getCall());
	}

	@Test
	public void callerWithoutAHostIsRefused() throws Exception {
		incoming("sip:100");
		assertTrue(engineLog().contains("reject session " + session + " code 486"));
		assertNull(service().getCall());
	}

	@Test
	public void doNotDisturbRefuses() throws Exception {
		VideoIPMobileController.getInstance().setNotDisturbEnabled(true);
		incoming(GATE);
		assertTrue(engineLog().contains("reject session " + session + " code 486"));
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertNull(service().getCall());
	}

	@Test
	public void secondInviteDuringACallIsBusy() throws Exception {
		// The first call is answered and connected before a second caller arrives; after
		// incoming(), session holds the second call.
		slide(ring(), 0, 1);
		long first = session;
		service().onInviteConnected(first);
		incoming("sip:101@" + DOMAIN);
		assertTrue(engineLog().contains("reject session " + session + " code 486"));
		assertEquals(first, service().getCall().getSessionId());
		// Exactly one reject shows that the first call was left alone.
		assertEquals(1, engineLog().stream().filter(entry -> entry.startsWith("reject")).count());
	}
}
