/*
 * Robolectric tests that drive VideoGateActivity's settings screen as a user would: open Settings
 * from the menu, tap a page in its eight-row list, then read or change the widgets in that page's
 * rows. Each change is checked against the default SharedPreferences, and some are also checked
 * against what the app does next (a re-registration, the do-not-disturb indicator, a stopped
 * service). setUp calls AppTestSupport.reset before launch, so each test gets a freshly launched
 * activity. The static helpers page, click, summary, edit and check find rows by their position
 * among the list's children, so they only work once the list has laid out its rows.
 */
package br.com.pelretra.videogate.view.settings;

import static br.com.pelretra.videogate.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.com.pelretra.videogate.AppTestSupport;
import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.integration.VideoIPMobileService;
import br.com.pelretra.videogate.main.VideoGateActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Observable;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Positions of the pages in the settings list; ABOUT, at 7, is the last of the eight rows that
	 * page and the About test wait for.
	 */
	static final int CALL = 3, AUDIO = 4, NETWORK = 5, ADVANCED = 6, ABOUT = 7;

	private VideoGateActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		main = AppTestSupport.launch();
	}

	@Test
	public void callAndAudioPagesShowAndStoreTheirValues() {
		AbsListView call = page(main, CALL, 3);
		assertEquals("Call", ((TextView) main.findViewById(R.id.listHeader)).getText().toString());
		// Row 1 holds the incoming-call timeout, and row 2 gives its value as a summary rather
		// than an editable field.
		assertEquals("45", edit(call, 1).getText().toString());
		assertEquals("SIP INFO", summary(call, 2));
		// setText alone stores the value; the assertion runs right after it, so the page saves on
		// each text change, with no confirm step.
		edit(call, 1).setText("30");
		// The fallback passed to getInt or getBoolean is always a value other than the expected
		// one, so a key that was never written fails the assertion.
		assertEquals(30, prefs().getInt("pref_incoming_call_timeout_key", 0));

		AbsListView audio = page(main, AUDIO, 1);
		assertTrue(check(audio, 0).isChecked());
		click(audio, 0);
		assertFalse(check(audio, 0).isChecked());
		assertFalse(prefs().getBoolean("echo_cancellation", true));
	}

	@Test
	public void networkPageStoresItsValuesAndAChangedSipPortReRegisters() {
		// The account must be registered before the port changes: the server's 200 answer to the
		// forced registration is what lets the new port trigger a fresh register.
		AppTestSupport.wifi();
		VideoIPMobileController controller = VideoIPMobileController.getInstance();
		controller.setAccount(AppTestSupport.account());
		controller.registerForcedAccount(controller.getAccount(), false);
		AppTestSupport.service().onRegisterSuccess("OK", 200, "");

		AbsListView network = page(main, NETWORK, 4);
		click(network, 0);
		assertTrue(check(network, 0).isChecked());
		assertTrue(prefs().getBoolean("wifi_only", false));
		assertEquals("5060", edit(network, 1).getText().toString());
		edit(network, 1).setText("5070");
		assertEquals(5070, prefs().getInt("sip_port", 0));
		List<String> log = AppTestSupport.engineLog();
		// The expected line has the shape PortSipSdk.registerServer logs, "register
		// user@server:port expires N": user 200, the test domain, the new port 5070 and 90
		// seconds.
		assertEquals("register 200@" + AppTestSupport.DOMAIN + ":5070 expires 90", log.get(log.size() - 1));
		edit(network, 2).setText("16000");
		assertEquals(16000, prefs().getInt("audio_port_range", 0));
		assertEquals("UDP", summary(network, 3));
	}

	@Test
	public void incomingCallTimeoutIsClampedAndAnOutOfRangeSipPortFallsBackTo5060() {
		AbsListView call = page(main, CALL, 3);
		// The timeout is clamped to 5..90: 3 is stored as 5 and 120 as 90.
		edit(call, 1).setText("3");
		assertEquals(5, prefs().getInt("pref_incoming_call_timeout_key", 0));
		edit(call, 1).setText("120");
		assertEquals(90, prefs().getInt("pref_incoming_call_timeout_key", 0));

		AbsListView network = page(main, NETWORK, 4);
		edit(network, 1).setText("65535");
		assertEquals(65535, prefs().getInt("sip_port", 0));
		// The SIP port is not clamped: 65535 is kept, but 70000 is out of range and falls back to
		// 5060 rather than to 65535.
		edit(network, 1).setText("70000");
		assertEquals(5060, prefs().getInt("sip_port", 0));
	}

	@Test
	public void advancedPageTogglesStoreTheirFlagsAndDoNotDisturbShowsItsIndicator() {
		// Fetched before Settings opens; the indicator belongs to the main layout, so the same
		// view is read after the page changes.
		View indicator = main.findViewById(R.id.not_disturb_image);
		AbsListView advanced = page(main, ADVANCED, 4);
		// Rows in order: background_mode and start_at_boot start on and go off; not_disturb and
		// show_my_cam start off and go on.
		for (int row = 0; row < 4; row++) {
			click(advanced, row);
		}
		assertFalse(prefs().getBoolean("background_mode", true));
		assertFalse(prefs().getBoolean("start_at_boot", true));
		assertTrue(prefs().getBoolean("not_disturb", false));
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertTrue(prefs().getBoolean("show_my_cam", false));

		// A second tap turns each toggle back off, and the indicator goes from VISIBLE to GONE.
		click(advanced, 2);
		click(advanced, 3);
		assertEquals(View.GONE, indicator.getVisibility());
		assertFalse(prefs().getBoolean("not_disturb", true));
		assertFalse(check(advanced, 3).isChecked());
		assertFalse(prefs().getBoolean("show_my_cam", true));
	}

	@Test
	public void aboutShowsTheVersionAndExitStopsTheServiceAndCloses() {
		main.findViewById(R.id.menu_settings).performClick();
		// About is opened without page because the About screen shows no list of rows to wait for.
		click(AppTestSupport.list(main, R.id.list, 8), ABOUT);
		assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.text_view_about_app_version)).getText().toString());
		main.findViewById(R.id.button_exit).performClick();
		// getNextStoppedService gives the intent of a service the activity stopped, so Exit has to
		// stop VideoIPMobileService as well as finish the activity.
		assertEquals(VideoIPMobileService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void aSettingsPageComesBackWhenTheScreenIsRecreated() {
		page(main, CALL, 3);
		Bundle saved = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
		// A new activity is built from the same intent and the saved bundle; the "Call" header
		// proves the settings page itself was restored, not just the activity.
		VideoGateActivity restored = Robolectric.buildActivity(VideoGateActivity.class, main.getIntent()).setup(saved).get();
		assertEquals("Call", ((TextView) restored.findViewById(R.id.listHeader)).getText().toString());
	}

	@Test
	public void aSettingsScreenLeftBehindStopsObservingTheRegistration() throws Exception {
		main.findViewById(R.id.menu_settings).performClick();
		main.findViewById(R.id.menu_dialer).performClick();
		// Settings, then the dialer, then Settings again; if the first settings screen kept
		// observing after it was left, the count below would be 3.
		main.findViewById(R.id.menu_settings).performClick();
		AppTestSupport.idle();
		// Read by reflection; get(null) works because the field is static.
		Field observable = VideoIPMobileService.class.getDeclaredField("observableRegisterState");
		observable.setAccessible(true);
		// The account controller and the settings screen shown.
		assertEquals(2, ((Observable) observable.get(null)).countObservers());
	}

	/** Settings, then the row at the given position; the page's list once it shows its rows. */
	static AbsListView page(VideoGateActivity main, int position, int rows) {
		// Each call starts again from the menu, so page works from whatever screen is showing.
		main.findViewById(R.id.menu_settings).performClick();
		click(AppTestSupport.list(main, R.id.list, 8), position);
		return AppTestSupport.list(main, R.id.list, rows);
	}

	static void click(AbsListView list, int position) {
		// Passes the row's view, position and id just as a tap would; getChildAt gives null for a
		// row that is not laid out.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		AppTestSupport.idle();
	}

	static String summary(AbsListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.settingsTextViewSummary)).getText().toString();
	}

	/**
	 * getChildAt counts only the children on screen, so these positions match rows only while the
	 * whole page fits on screen.
	 */
	private static EditText edit(AbsListView list, int position) {
		return (EditText) list.getChildAt(position).findViewById(R.id.settingsEditText);
	}

	private static CheckBox check(AbsListView list, int position) {
		return (CheckBox) list.getChildAt(position).findViewById(R.id.settingsCheckBox);
	}

	private static SharedPreferences prefs() {
		// The same store that the settings pages write to, as the assertions after each change
		// show.
		return PreferenceManager.getDefaultSharedPreferences(app());
	}
}
