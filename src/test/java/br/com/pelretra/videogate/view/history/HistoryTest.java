/*
 * Checks the call history on the main screen: grouping by day, edit-mode delete and clear-all, the
 * call detail with Dial back, and records that survive a restart. stored() saves finished calls
 * through HistoryController as if an earlier run had saved them. registered() and ring() make new
 * calls arrive through the service callbacks. Assertions read both the views and what
 * HistoryController returns from storage.
 */
package br.com.pelretra.videogate.view.history;

import static br.com.pelretra.videogate.AppTestSupport.DOMAIN;
import static br.com.pelretra.videogate.AppTestSupport.GATE;
import static br.com.pelretra.videogate.AppTestSupport.app;
import static br.com.pelretra.videogate.AppTestSupport.service;
import static br.com.pelretra.videogate.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import br.com.pelretra.videogate.AppTestSupport;
import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.HistoryController;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.model.HistoryGroup;
import br.com.pelretra.videogate.view.call.IncomingCallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * A second caller, so records from GATE and OTHER can be told apart.
	 */
	private static final String OTHER = "sip:300@" + DOMAIN;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	@Test
	public void listGroupsByDayAndEditModeDeletesOneThenClearsAll() {
		Calendar yesterday = Calendar.getInstance();
		// One record is dated a day back, so the list has two day groups.
		yesterday.add(Calendar.DATE, -1);
		stored(OTHER, Call.CallStatus.MISSED, yesterday.getTimeInMillis());
		stored(GATE, Call.CallStatus.SUCCESS, System.currentTimeMillis());
		VideoGateActivity main = AppTestSupport.launch();

		main.findViewById(R.id.menu_history).performClick();
		// Four children: the "Today" header at 0, its call at 1, the "Yesterday" header at 2 and
		// its call at 3.
		AbsListView list = AppTestSupport.list(main, R.id.historyList, 4);
		assertEquals("Today", text(list.getChildAt(0), R.id.groupName));
		assertEquals("Yesterday", text(list.getChildAt(2), R.id.groupName));

		main.findViewById(R.id.history_edit).performClick();
		list = AppTestSupport.list(main, R.id.historyList, 4);
		// Deletes today's GATE call at child 1, which removes its header too and leaves 2
		// children, with only OTHER stored.
		list.getChildAt(1).findViewById(R.id.history_icon_delete).performClick();
		list = AppTestSupport.list(main, R.id.historyList, 2);
		assertEquals(2, list.getCount());
		assertEquals("Yesterday", text(list.getChildAt(0), R.id.groupName));
		assertEquals(OTHER, storedCalls().get(0).getCaller());
		assertEquals(1, storedCalls().size());

		main.findViewById(R.id.history_clearAll).performClick();
		AppTestSupport.idle();
		// Clear all shows the empty message, hides the list and empties storage.
		assertEquals(View.VISIBLE, main.findViewById(R.id.noCallHistory).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(storedCalls().isEmpty());
	}

	@Test
	public void detailShowsAnsweredIncomingAndOutgoingCallsAndDialsBack() throws Exception {
		VideoGateActivity main = AppTestSupport.launch();
		registered();
		long incoming = ring(GATE);
		((IncomingCallActivity) AppTestSupport.startNext(IncomingCallActivity.class)).onLeftHandleTriggered();
		service().onInviteConnected(incoming);
		service().onInviteClosed(incoming, "");

		showDetail(main);
		main.findViewById(R.id.dialBack).performClick();
		AppTestSupport.idle();
		// The loop keeps the last "call " line, which is the one Dial back placed.
		String placed = "";
		for (String line : AppTestSupport.engineLog()) {
			placed = line.startsWith("call ") ? line : placed;
		}
		assertTrue(placed, placed.startsWith("call " + GATE + " session "));
		long outgoing = Long.parseLong(placed.substring(placed.lastIndexOf(' ') + 1));
		service().onInviteTrying(outgoing);
		// The remote party is GATE, the same contact as the incoming call, so both calls land in
		// one detail.
		service().onInviteAnswered(outgoing, "", "sip:200@" + DOMAIN, "", GATE, "", "", true, true, "");
		service().onInviteConnected(outgoing);
		service().onInviteClosed(outgoing, "");

		showDetail(main);
		// The detail lists the newer outgoing call first, then the incoming one.
		AbsListView logs = AppTestSupport.list(main, R.id.logs, 2);
		assertEquals("Outgoing call", text(logs.getChildAt(0), R.id.callStatus));
		assertEquals("Incoming call", text(logs.getChildAt(1), R.id.callStatus));
	}

	@Test
	public void declinedIncomingCallDetailReadsIncomingCallAndItsDuration() throws Exception {
		VideoGateActivity main = AppTestSupport.launch();
		registered();
		ring(GATE);
		((IncomingCallActivity) AppTestSupport.startNext(IncomingCallActivity.class)).onRightHandleTriggered();

		showDetail(main);
		View row = AppTestSupport.list(main, R.id.logs, 1).getChildAt(0);
		assertEquals("Incoming call", text(row, R.id.callStatus));
		assertEquals("Duration: 00:00", text(row, R.id.callTime));
	}

	@Test
	public void historySurvivesRestartFollowedByACall() throws Exception {
		AppTestSupport.launch();
		registered();
		// The close comes without the ringing screen ever being opened, which ring() allows
		// because it only peeks at the intent.
		service().onInviteClosed(ring(GATE), "");

		// A second reset and launch in between; the first call's record must still be stored
		// afterwards.
		AppTestSupport.reset();
		VideoGateActivity main = AppTestSupport.launch();
		registered();
		service().onInviteClosed(ring(OTHER), "");

		assertEquals(2, storedCalls().size());
		// Gson keeps storing the constant's name, whatever toString gives.
		String json = PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.history_call_list), "");
		// Looks straight in the stored JSON that the status is saved by its constant name.
		assertTrue(json, json.contains("\"callStatus\":\"MISSED\""));
		main.findViewById(R.id.menu_history).performClick();
		// Both calls fall on today: one header plus two rows makes 3 children.
		assertEquals(3, AppTestSupport.list(main, R.id.historyList, 3).getCount());
	}

	@Test
	public void callsOfOneDayShareOneGroup() {
		long now = System.currentTimeMillis();
		stored(GATE, Call.CallStatus.SUCCESS, now);
		stored(OTHER, Call.CallStatus.MISSED, now);
		// Group list 0 is today; both callers end up in its single group, which holds two call
		// records.
		List<HistoryGroup> today = new HistoryController(app()).getAllHistoryGroupedByDate().get(0);
		assertEquals(1, today.size());
		assertEquals(2, today.get(0).getCallHistory().size());
	}

	/** A call an earlier run of the app ended and saved. */
	private static void stored(String caller, Call.CallStatus status, long time) {
		Call call = new Call();
		call.setCaller(caller);
		call.setCallee("sip:200@" + DOMAIN);
		call.setDirection(Call.CallDirection.INCOMING);
		call.setCallStatus(status);
		call.setTimestampInit(time);
		call.setTimestampEnd(time + 5000);
		new HistoryController(app()).saveCall(call);
	}

	private static List<Call> storedCalls() {
		return new HistoryController(app()).getCallLogs();
	}

	private static void registered() {
		AppTestSupport.wifi();
		VideoIPMobileController controller = VideoIPMobileController.getInstance();
		controller.setAccount(AppTestSupport.account());
		// Registration is forced and then answered with 200 OK, so calls can arrive.
		controller.registerForcedAccount(controller.getAccount(), false);
		service().onRegisterSuccess("OK", 200, "");
		AppTestSupport.idle();
	}

	/**
	 * The gate's INVITE reaches the engine and the app; returns once the ringing screen is asked
	 * for.
	 */
	private static long ring(String caller) throws Exception {
		long id = AppTestSupport.invite(caller);
		service().onInviteIncoming(id, "", caller, "", "sip:200@" + DOMAIN, "", "", true, true, "");
		// Waits for the incoming-call screen intent in particular, peeking without starting it, so
		// the caller decides whether to open it.
		waitFor(() -> {
			Intent next = shadowOf(app()).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(IncomingCallActivity.class.getName());
		});
		return id;
	}

	/** History, then the first contact of the first day. */
	private static void showDetail(VideoGateActivity main) {
		main.findViewById(R.id.menu_history).performClick();
		AbsListView list = AppTestSupport.list(main, R.id.historyList, 2);
		// The row's own item id is passed, so the click matches what the adapter reports for
		// position 1.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		AppTestSupport.idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
