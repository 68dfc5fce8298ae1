/*
 * Runs the main screen end to end through the launcher. Each test resets the statics and launches,
 * then clicks views and plays server answers, checking the fragment shown, menu marks, toasts,
 * notifications, preferences and the engine log. The helpers idle the main looper after each
 * click, so fragment transactions and posted updates are applied before an assertion reads them.
 * register() chains Wi-Fi, the account form saved with password secret, and a 200 answer, which
 * leaves the Settings page showing.
 */
package br.com.pelretra.videogate.main;

import static br.com.pelretra.videogate.AppTestSupport.app;
import static br.com.pelretra.videogate.AppTestSupport.engineLog;
import static br.com.pelretra.videogate.AppTestSupport.idle;
import static br.com.pelretra.videogate.AppTestSupport.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.com.pelretra.videogate.AppTestSupport;
import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.integration.VideoIPMobileService;
import br.com.pelretra.videogate.view.account.AccountFragment;
import br.com.pelretra.videogate.view.call.DialerFragment;
import br.com.pelretra.videogate.view.call.InCallActivity;
import br.com.pelretra.videogate.view.contact.ContactsFragment;
import br.com.pelretra.videogate.view.history.HistoryFragment;
import br.com.pelretra.videogate.view.settings.AboutFragment;
import br.com.pelretra.videogate.view.settings.SettingsFragment;
import br.com.pelretra.videogate.view.settings.SettingsItemFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen from the launcher on, as a user runs it: menu, account, registration, dialing.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private VideoGateActivity activity;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
	}

	private Fragment shown() {
		idle();
		// Returns the fragment in fragmentContainer once pending transactions have run.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text without idling; the next click runs the looper.
	 */
	private void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Settings > Account, the form filled, Save. */
	private void saveAccount(String password, String proxy) {
		click(R.id.menu_settings);
		ListView settings = (ListView) activity.findViewById(R.id.list);
		// Position 1 in the settings list opens the account form.
		settings.performItemClick(null, 1, 1);
		assertTrue(shown() instanceof AccountFragment);
		type(R.id.account_edittext_username, "200");
		type(R.id.account_edittext_password, password);
		type(R.id.account_edittext_domain, AppTestSupport.DOMAIN);
		type(R.id.account_edittext_gate_number, "100");
		type(R.id.account_edittext_proxy, proxy);
		// Saving starts registration with the engine and leaves the server's answer to the caller.
		click(R.id.account_button_save);
	}

	private void register() {
		AppTestSupport.wifi();
		saveAccount("secret", "");
		service().onRegisterSuccess("OK", 200, "");
		idle();
	}

	@Test
	public void launchStartsTheServiceWithItsNotificationAndShowsTheDialer() {
		activity = AppTestSupport.launch();
		assertTrue(VideoIPMobileService.isReady());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads notification id 1, the service's notification.
		Notification notification = shadowOf(nm).getNotification(1);
		assertEquals(app().getString(R.string.notification_content_text),
				notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shown() instanceof DialerFragment);
		assertTrue(activity.findViewById(R.id.menu_dialer).isSelected());
	}

	@Test
	public void menuOpensEachScreenAndMarksItsEntry() {
		activity = AppTestSupport.launch();
		int[] entries = {R.id.menu_history, R.id.menu_contacts, R.id.menu_settings, R.id.menu_about, R.id.menu_dialer};
		Class<?>[] screens = {HistoryFragment.class, ContactsFragment.class, SettingsFragment.class, AboutFragment.class, DialerFragment.class};
		// The entries are clicked in turn and end on the dialer, so the loop also checks that the
		// mark moves from one entry to the next.
		for (int i = 0; i < entries.length; i++) {
			click(entries[i]);
			assertEquals(screens[i], shown().getClass());
			assertTrue(activity.findViewById(entries[i]).isSelected());
		}
		// A settings page is a sub-screen: it marks Settings and back returns to the list.
		click(R.id.menu_settings);
		((ListView) activity.findViewById(R.id.list)).performItemClick(null, 4, 4);
		// Position 4 in the settings list opens a settings page.
		assertTrue(shown() instanceof SettingsItemFragment);
		assertTrue(activity.findViewById(R.id.menu_settings).isSelected());
		activity.onBackPressed();
		assertTrue(shown() instanceof SettingsFragment);
	}

	@Test
	public void savedAccountRegistersAndTheScreenFollowsTheState() {
		activity = AppTestSupport.launch();
		// Before any registration the Portaria button is disabled.
		assertFalse(activity.findViewById(R.id.Portaria).isEnabled());
		register();
		assertEquals(app().getString(R.string.account_notification_save), ShadowToast.getTextOfLatestToast());
		assertTrue(engineLog().contains("register 200@127.0.0.1:5060 expires 90"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app())
				.getString(app().getString(R.string.pref_sipaccount_key), "").contains("\"gateNumber\":\"100\""));
		assertEquals(app().getString(R.string.status_ok), ((TextView) activity.findViewById(R.id.status_text)).getText());
		assertTrue(shown() instanceof SettingsFragment);
		// Without a proxy the address reads user@domain.
		assertEquals("200@127.0.0.1", ((TextView) activity.findViewById(R.id.settings_current_address)).getText());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("200@127.0.0.1", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		click(R.id.menu_dialer);
		assertTrue(activity.findViewById(R.id.Portaria).isEnabled());
		// A failure after the success disables the button again and shows the failed status.
		service().onRegisterFailure("Timeout", 408, "");
		idle();
		assertFalse(activity.findViewById(R.id.Portaria).isEnabled());
		assertEquals(app().getString(R.string.status_failed), ((TextView) activity.findViewById(R.id.status_text)).getText());
	}

	@Test
	public void accountWithAProxyShowsTheProxyWhole() {
		activity = AppTestSupport.launch();
		AppTestSupport.wifi();
		saveAccount("secret", "a.io");
		service().onRegisterSuccess("OK", 200, "");
		idle();
		// With a proxy, the proxy string replaces user@domain both on the screen and in the
		// notification.
		assertEquals("a.io", ((TextView) activity.findViewById(R.id.settings_current_address)).getText());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("a.io", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void invalidAccountShowsTheAlertAndStoresNothing() {
		activity = AppTestSupport.launch();
		saveAccount("", "");
		// The empty password fails validation, so the alert shows, no account is set and nothing
		// reaches the engine.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(shown() instanceof AccountFragment);
		assertNull(VideoIPMobileController.getInstance().getAccount());
		assertTrue(engineLog().isEmpty());
		// A register interval too long for a number is out of range too.
		type(R.id.account_edittext_password, "secret");
		type(R.id.account_edittext_register_expire_timeout, "99999999999");
		click(R.id.account_button_save);
		assertTrue(shown() instanceof AccountFragment);
		assertNull(VideoIPMobileController.getInstance().getAccount());
		// Cancel leaves the form without saving and returns to the settings list.
		click(R.id.account_button_cancel);
		assertTrue(shown() instanceof SettingsFragment);
		assertNull(VideoIPMobileController.getInstance().getAccount());
	}

	@Test
	public void callButtonDialsWhenRegisteredAndExplainsWhenNot() {
		activity = AppTestSupport.launch();
		AppTestSupport.wifi();
		click(R.id.Digit1);
		click(R.id.Digit00);
		click(R.id.Digit1);
		// The 00 key added a single 0 here: 1, 0, 1 gives 101.
		assertEquals("101", ((EditText) activity.findViewById(R.id.Address)).getText().toString());
		click(R.id.Call);
		// Unregistered, Call refuses with a toast and makes no engine call.
		assertEquals(app().getString(R.string.error_couldnt_accept_call), ShadowToast.getTextOfLatestToast());

		register();
		click(R.id.menu_dialer);
		click(R.id.Digit1);
		click(R.id.Digit2);
		// Erase removes the 2, so the address becomes 11 and the call log line reads "call 11".
		activity.findViewById(R.id.Erase).performClick();
		click(R.id.Digit1);
		click(R.id.Call);
		assertTrue(engineLog().get(engineLog().size() - 1).startsWith("call 11 session "));
		// A successful dial asks Android for the in-call screen.
		assertNotNull(AppTestSupport.startNext(InCallActivity.class));
	}

	@Test
	public void callChecksRefuseWithTheirMessage() {
		activity = AppTestSupport.launch();
		register();
		click(R.id.menu_dialer);
		EditText address = (EditText) activity.findViewById(R.id.Address);
		address.setText("200");
		click(R.id.Call);
		// Dialing one's own username, 200, is refused.
		assertEquals(app().getString(R.string.error_same_contact_call), ShadowToast.getTextOfLatestToast());
		// A long press on Erase clears the whole field.
		activity.findViewById(R.id.Erase).performLongClick();
		assertEquals("", address.getText().toString());

		VideoIPMobileController.getInstance().setWifiOnlyEnabled(app(), true);
		AppTestSupport.connect(NetworkCapabilities.TRANSPORT_CELLULAR);
		address.setText("100");
		click(R.id.Call);
		// With Wi-Fi-only on and a cellular network, the call is refused with wifi_off and never
		// reaches the engine.
		assertEquals(app().getString(R.string.wifi_off), ShadowToast.getTextOfLatestToast());
		assertTrue(engineLog().stream().noneMatch(line -> line.startsWith("call ")));
	}

	@Test
	public void callOnTheFirstMainScreenIsPlacedAfterASecondOneCloses() {
		activity = AppTestSupport.launch();
		register();
		click(R.id.menu_dialer);
		// A tap on the app's notification opens a second main screen; back closes it.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		Robolectric.buildActivity(VideoGateActivity.class).setup().pause().stop().destroy();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		click(R.id.Portaria);
		assertTrue(engineLog().get(engineLog().size() - 1).startsWith("call 100 session "));
	}

	@Test
	public void gateButtonDialsTheGateNumber() {
		activity = AppTestSupport.launch();
		register();
		click(R.id.menu_dialer);
		click(R.id.Portaria);
		assertTrue(engineLog().get(engineLog().size() - 1).startsWith("call 100 session "));
	}

	@Test
	public void sipLinkOpenedWithTheAppIsDialed() {
		activity = AppTestSupport.launch();
		register();
		activity.finish();
		activity = AppTestSupport.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("sip:100@" + AppTestSupport.DOMAIN)));
		assertTrue(engineLog().get(engineLog().size() - 1).startsWith("call 100@127.0.0.1 session "));
	}

	@Test
	public void doNotDisturbIndicatorFollowsTheSetting() {
		activity = AppTestSupport.launch();
		assertEquals(View.GONE, activity.findViewById(R.id.not_disturb_image).getVisibility());
		// The setting is checked on a fresh launch, not on the screen already open.
		VideoIPMobileController.getInstance().setNotDisturbEnabled(true);
		activity.finish();
		activity = AppTestSupport.launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.not_disturb_image).getVisibility());
	}

	@Test
	public void connectivityChangeRestartsRegistrationAfterTheInterval() {
		activity = AppTestSupport.launch();
		register();
		service().onRegisterFailure("Timeout", 408, "");
		// The interval is shortened after the failure so the retry comes within waitFor's limit.
		VideoIPMobileController.getInstance().getAccount().setRegisterTimeInterval(1);
		int registrations = engineLog().size();
		// Switching to cellular sends the connectivity broadcast that restarts registration.
		AppTestSupport.connect(NetworkCapabilities.TRANSPORT_CELLULAR);
		// Only lines logged after the switch are counted.
		AppTestSupport.waitFor(() -> engineLog().subList(registrations, engineLog().size())
				.contains("register 200@127.0.0.1:5060 expires 90"));
	}
}
