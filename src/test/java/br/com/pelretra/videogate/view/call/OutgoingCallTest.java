/*
 * Drives outgoing calls from the main screen's keypad and replays the gate's SIP replies through
 * the service callbacks, then checks the in-call screen, the lines the engine logs and the call
 * history that gets saved. Each test starts from reset() and a registered main activity. dial()
 * presses the keys, reads the new session id from the engine log into the session field and opens
 * the in-call screen. answer() then sends that session's Trying, Ringing, Answered and Connected
 * callbacks. Because answer() and every assertion on the engine log read session, dial() must run
 * before them.
 */
package br.com.pelretra.videogate.view.call;

import static br.com.pelretra.videogate.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.integration.VideoIPMobileService;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Call;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user dials the gate from the dialer, the gate answers, and the in-call
 * controls reach the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
	/**
	 * Main screen, launched afresh for each test; the keypad, the history tab and Dial back are
	 * all reached through it.
	 */
	private VideoGateActivity main;
	/**
	 * Id of the session currently being dialled, parsed by dial() from the engine log; tests
	 * compare log lines such as "hang up session N" against it.
	 */
	private long session;

	@Before
	public void setUp() throws Exception {
		reset();
		main = launchRegistered();
	}

	/** Types 100 on the keypad and presses Call. */
	private void press() {
		// These three presses must make up the number 100, which dial() expects to find in the
		// engine's "call" line.
		for (int key : new int[]{R.id.Digit1, R.id.Digit00, R.id.Digit00}) {
			main.findViewById(key).performClick();
		}
		main.findViewById(R.id.Call).performClick();
	}

	/** press(); the in-call screen that opens. */
	private InCallActivity dial() {
		press();
		// The reduce keeps the last "call " line, so an earlier call in the same log is never
		// picked up; orElse("") makes the next assertion fail and print the empty text instead of
		// throwing.
		String placed = engineLog().stream().filter(entry -> entry.startsWith("call ")).reduce((first, last) -> last).orElse("");
		assertTrue(placed, placed.startsWith("call 100 session "));
		// Example: "call 100 session 7" is cut after its last space, giving "7", which is parsed
		// as session 7.
		session = Long.parseLong(placed.substring(placed.lastIndexOf(' ') + 1));
		// The in-call activity that the press asked for is started and cast, so tests can read its
		// views.
		return (InCallActivity) startNext(InCallActivity.class);
	}

	/** The gate's answers, from 100 Trying to the connected video call. */
	private void answer() {
		// Replies come in SIP order, 100 Trying then 180 Ringing, for the same session dial()
		// parsed; idle() afterwards lets posted UI work run before any assertion.
		service().onInviteTrying(session);
		service().onInviteRinging(session, "Ringing", 180, "");
		// The answer carries PCMA audio, H264 video and GATE as the remote name; the first test
		// later expects GATE as the in-call name and the video frame to be shown.
		service().onInviteAnswered(session, "", "sip:200@" + DOMAIN, "", GATE, "PCMA", "H264", true, true, "");
		service().onInviteConnected(session);
		idle();
	}

	private InCallActivity connected() {
		InCallActivity inCall = dial();
		answer();
		return inCall;
	}

	/**
	 * The in-call screen shows the video; Hang up reaches the engine and closes it. The history
	 * then stored.
	 */
	static Call[] videoShownThenHangUp(InCallActivity inCall, long session) {
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.incall_video_frame).getVisibility());
		assertTrue(inCall.getSupportFragmentManager().findFragmentById(R.id.incall_video_frame) instanceof VideoCallFragment);
		inCall.findViewById(R.id.incall_hang_up).performClick();
		idle();
		// The hang-up must reach the engine for the very session that was dialled, not just any
		// session.
		assertTrue(engineLog().contains("hang up session " + session));
		assertTrue(inCall.isFinishing());
		return savedCalls();
	}

	@Test
	public void dialedCallReachesTheVideoViewAndHangUpEndsIt() {
		InCallActivity inCall = dial();
		// Before any reply from the gate, the audio view is visible.
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.incall_audio_view).getVisibility());
		answer();
		// Once answered, the name shown switches from the dialled digits to the name the gate sent
		// in the answer.
		assertEquals(GATE, ((TextView) inCall.findViewById(R.id.incall_name)).getText().toString());
		Call[] calls = videoShownThenHangUp(inCall, session);
		assertEquals(1, calls.length);
		assertEquals(Call.CallDirection.OUTGOING, calls[0].getDirection());
		assertEquals(Call.CallStatus.SUCCESS, calls[0].getCallStatus());
		assertEquals(GATE, calls[0].getCallee());
		// After hang-up no current call is left in the service.
		assertNull(service().getCall());
	}

	@Test
	public void gateHangsUpAndTheInCallScreenCloses() {
		InCallActivity inCall = connected();
		// A BYE from the gate side closes the screen and still records SUCCESS, because the call
		// had connected.
		service().onInviteClosed(session, "BYE");
		idle();
		assertTrue(inCall.isFinishing());
		assertEquals(Call.CallStatus.SUCCESS, savedCalls()[0].getCallStatus());
		assertNull(service().getCall());
	}

	@Test
	public void busyGateClosesTheInCallScreenAndDialBackFromHistoryCallsAgain() {
		InCallActivity inCall = dial();
		// With no answer yet, the dialled digits are shown as the name.
		assertEquals("100", ((TextView) inCall.findViewById(R.id.incall_name)).getText().toString());
		service().onInviteTrying(session);
		// A 486 failure after Trying must be saved as DECLINED, with the callee still "100".
		service().onInviteFailure(session, "Busy Here", 486, "");
		idle();
		assertTrue(inCall.isFinishing());
		assertEquals(Call.CallStatus.DECLINED, savedCalls()[0].getCallStatus());
		assertEquals("100", savedCalls()[0].getCallee());
		assertNull(service().getCall());

		main.findViewById(R.id.menu_history).performClick();
		idle();
		ExpandableListView history = (ExpandableListView) main.findViewById(R.id.historyList);
		// Child 0 is the day's group header, as HistoryTest reads groupName there; child 1 is the
		// call row, so at least two children are needed.
		waitFor(() -> history.getChildCount() > 1);
		history.performItemClick(history.getChildAt(1), 1, 0);
		idle();
		main.findViewById(R.id.dialBack).performClick();
		List<String> log = engineLog();
		// Dial back must place a new call to 100, and the engine hands out the next session id,
		// one above the busy call's.
		assertEquals("call 100 session " + (session + 1), log.get(log.size() - 1));
	}

	@Test
	public void hangUpBeforeTheGateAnswersReachesTheEngine() {
		InCallActivity inCall = dial();
		inCall.findViewById(R.id.incall_hang_up).performClick();
		idle();
		assertTrue(engineLog().contains("hang up session " + session));
		assertTrue(inCall.isFinishing());
		// The gate's answer to the hang-up comes after the call was cleared.
		service().onInviteClosed(session, "Request Terminated");
		idle();
		// The late close for a call already cleared must not add a second history record.
		assertEquals(1, savedCalls().length);
	}

	@Test
	public void ringingCallIsHungUpOnceAfterTheTimeout() throws Exception {
		// The timeout is lowered before dialling, so a call left ringing gets hung up by the
		// service itself.
		service().setIncomingTimeout(1);
		InCallActivity inCall = dial();
		service().onInviteTrying(session);
		service().onInviteRinging(session, "Ringing", 180, "");
		// The main thread stays busy while the timeout passes.
		Thread.sleep(3500);
		waitFor(inCall::isFinishing);
		// Exactly one hang-up line is required, so a timer that fired twice would fail here.
		assertEquals(1, engineLog().stream().filter(("hang up session " + session)::equals).count());
		assertEquals(1, savedCalls().length);
	}

	@Test
	public void callOffWifiIsHungUpAfterItsLongestDuration() throws Exception {
		// On a cellular link the call falls under the longest-duration limit that the test
		// shortens below.
		connect(NetworkCapabilities.TRANSPORT_CELLULAR);
		// The change of network registers the account again.
		service().onRegisterSuccess("OK", 200, "");
		InCallActivity inCall = connected();
		// The private limit is set by reflection after the call connects; the screen is then
		// expected to close on its own, with a hang-up and a SUCCESS record.
		Field longest = VideoIPMobileService.class.getDeclaredField("timeToTerminateMaxDurationCall");
		longest.setAccessible(true);
		longest.set(service(), 1L);
		waitFor(inCall::isFinishing);
		assertTrue(engineLog().contains("hang up session " + session));
		assertEquals(Call.CallStatus.SUCCESS, savedCalls()[0].getCallStatus());
	}

	@Test
	public void inCallScreenHoldsTheProximitySensorOnlyWhileShown() {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// A proximity sensor is added before the call, so the in-call screen has one to register
		// for.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		press();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(InCallActivity.class.getName(), intent.getComponent().getClassName());
		// The screen is built from the started intent with a controller rather than through
		// startNext, so the test can drive pause() itself.
		ActivityController<InCallActivity> inCall = Robolectric.buildActivity(InCallActivity.class, intent).setup();
		// While shown, the screen holds exactly one sensor listener, and it must drop it on pause.
		assertEquals(1, shadowOf(sensors).getListeners().size());
		inCall.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void openDoorSendsTheDoorLockNumberAsDtmf() {
		connected().findViewById(R.id.incall_open_door).performClick();
		List<String> tones = new ArrayList<>();
		// DTMF lines can arrive over time, so each poll rebuilds the list from the whole log;
		// clear() keeps earlier polls from adding duplicates.
		waitFor(() -> {
			tones.clear();
			for (String entry : engineLog()) {
				// Only method-1 DTMF lines for this session count; the last word of each line is
				// the tone.
				if (entry.startsWith("dtmf session " + session + " method 1 ")) {
					tones.add(entry.substring(entry.lastIndexOf(' ') + 1));
				}
			}
			return tones.size() == 3;
		});
		assertEquals(Arrays.asList("1", "2", "3"), tones);
	}

	@Test
	public void muteSpeakerAndHoldReachTheEngine() {
		InCallActivity inCall = connected();
		// The log length is taken before any click, so the sublist below holds only what the four
		// controls sent.
		List<String> log = engineLog();
		// Hold is clicked twice, so the engine should see hold and then unhold.
		for (int control : new int[]{R.id.incall_mute, R.id.incall_speaker, R.id.incall_hold, R.id.incall_hold}) {
			inCall.findViewById(control).performClick();
		}
		List<String> sent = engineLog().subList(log.size(), engineLog().size());
		// The speaker button is expected to log the audio device as EARPIECE.
		assertEquals(Arrays.asList("mute session " + session + " true", "audio device EARPIECE",
				"hold session " + session, "unhold session " + session), sent);
	}
}
