/*
 * Runs the app's main screen: a fixed status fragment above a container whose content the menu
 * switches, plus the do-not-disturb and call-redirect indicators. A static instance lets fragments
 * and other classes reach it; onCreate sets it, onResume sets it again, and onDestroy clears it
 * only if it still points here. From onCreate to onDestroy it observes the service's call-state
 * observable and opens InCallActivity on OUTGOING_START. StatusFragment forwards registration
 * changes, which switch the gate button of the dialer that updateDialerFragment handed in. Every
 * screen change goes through showFragment, which decides whether the back stack is cleared or
 * extended.
 */
package br.com.pelretra.videogate.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.integration.CallStateChangedObservable;
import br.com.pelretra.videogate.integration.VideoIPMobileService;
import br.com.pelretra.videogate.model.Contact;
import br.com.pelretra.videogate.model.History;
import br.com.pelretra.videogate.service.CallState;
import br.com.pelretra.videogate.service.FragmentsAvailable;
import br.com.pelretra.videogate.service.RegistrationState;
import br.com.pelretra.videogate.util.Utils;
import br.com.pelretra.videogate.view.account.AccountFragment;
import br.com.pelretra.videogate.view.call.DialerFragment;
import br.com.pelretra.videogate.view.call.InCallActivity;
import br.com.pelretra.videogate.view.contact.ContactsFragment;
import br.com.pelretra.videogate.view.contact.EditContactFragment;
import br.com.pelretra.videogate.view.history.HistoryDetailFragment;
import br.com.pelretra.videogate.view.history.HistoryFragment;
import br.com.pelretra.videogate.view.settings.AboutFragment;
import br.com.pelretra.videogate.view.settings.SettingsFragment;
import br.com.pelretra.videogate.view.settings.SettingsItemFragment;
import br.com.pelretra.videogate.view.status.StatusFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Main screen: the status bar, the menu and the fragment container. It follows the service's
 * registration state for the dialer's gate button and opens the in-call screen when a call starts.
 */
public class VideoGateActivity extends FragmentActivity implements View.OnClickListener, Observer {
	/**
	 * The most recently created or resumed main screen, or null between its onDestroy and the next
	 * onCreate. Fragments reach it through instance() and isInstanciated().
	 */
	private static VideoGateActivity instance;

	private StatusFragment statusFragment;
	/**
	 * Set by updateDialerFragment and kept after the dialer is replaced, which is why
	 * onRegistrationStateChanged checks isResumed before using it.
	 */
	private DialerFragment dialerFragment;
	private ImageView notDisturbImage;
	private ImageView callRedirectImage;
	private View menuDialer, menuHistory, menuContacts, menuSettings, menuAbout;
	/**
	 * The five menu views in a fixed order; selectMenu walks them so that exactly one ends up
	 * selected.
	 */
	private View[] menuEntries;

	public static VideoGateActivity instance() {
		return instance;
	}

	/**
	 * Callers test this before instance(), since instance() returns null when no main screen
	 * exists.
	 */
	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.main);

		notDisturbImage = findViewById(R.id.not_disturb_image);
		callRedirectImage = findViewById(R.id.call_redirect_image);
		menuDialer = findViewById(R.id.menu_dialer);
		menuHistory = findViewById(R.id.menu_history);
		menuContacts = findViewById(R.id.menu_contacts);
		menuSettings = findViewById(R.id.menu_settings);
		menuAbout = findViewById(R.id.menu_about);
		menuEntries = new View[]{menuDialer, menuHistory, menuContacts, menuSettings, menuAbout};
		for (View entry : menuEntries) {
			entry.setOnClickListener(this);
		}

		VideoIPMobileController controller = VideoIPMobileController.getInstance();
		if (controller.isNotDisturbEnabled()) {
			showNotDisturbImage();
		} else {
			hideNotDisturbImage();
		}

		// Paired with removeCallStateObserver in onDestroy, so the observable holds this screen
		// only while it exists.
		VideoIPMobileController.getVideoIPMobileService().addCallStateObserver(this);

		controller.prepareContactsInBackground(this, getContentResolver());

		// On first creation the status fragment and the dialer are added. After recreation the
		// fragment manager has restored both, so the status fragment is looked up by id instead,
		// and adding it again would stack a second one.
		if (savedInstanceState == null) {
			statusFragment = new StatusFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.status, statusFragment).commit();
			selectFragmentByFragmentsAvailable(FragmentsAvailable.DIALER, 0);
		} else {
			statusFragment = (StatusFragment) getSupportFragmentManager().findFragmentById(R.id.status);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes this the intent that updateDialerFragment reads through getIntent. A
		// link with data shows a fresh dialer, and that dialer's later call to
		// updateDialerFragment dials it.
		setIntent(intent);
		if (intent.getData() != null) {
			selectFragmentByFragmentsAvailable(FragmentsAvailable.DIALER, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back from a second main screen, this one is the instance again.
		instance = this;
	}

	@Override
	protected void onDestroy() {
		VideoIPMobileController.getVideoIPMobileService().removeCallStateObserver(this);
		// Clears the static only while it still points here, so destroying an older main screen
		// does not null out a newer one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.menu_dialer) {
			selectFragmentByFragmentsAvailable(FragmentsAvailable.DIALER, 0);
		} else if (id == R.id.menu_history) {
			selectFragmentByFragmentsAvailable(FragmentsAvailable.HISTORY, 0);
		} else if (id == R.id.menu_contacts) {
			selectFragmentByFragmentsAvailable(FragmentsAvailable.CONTACTS, 0);
		} else if (id == R.id.menu_settings) {
			selectFragmentByFragmentsAvailable(FragmentsAvailable.SETTINGS, 0);
		} else if (id == R.id.menu_about) {
			selectFragmentByFragmentsAvailable(FragmentsAvailable.ABOUT, 0);
		}
	}

	/**
	 * Shows the screen of the given value. Main screens replace the back stack; sub-screens go on
	 * it, so back (or a pop) returns to their parent. The int is unused: every caller passes 0.
	 */
	public void selectFragmentByFragmentsAvailable(FragmentsAvailable fragment, int unused) {
		Fragment newFragment;
		// Starts as a sub-screen, and each of the five menu screens resets it to false. Values not
		// listed here, such as HISTORY_DETAIL or EDIT_CONTACT, which have their own display
		// methods, return without changing the screen.
		boolean subScreen = true;
		switch (fragment) {
			case DIALER:
				newFragment = new DialerFragment();
				subScreen = false;
				break;
			case HISTORY:
				newFragment = new HistoryFragment();
				subScreen = false;
				break;
			case CONTACTS:
				newFragment = new ContactsFragment();
				subScreen = false;
				break;
			case SETTINGS:
				newFragment = new SettingsFragment();
				subScreen = false;
				break;
			case ABOUT:
				newFragment = new AboutFragment();
				subScreen = false;
				break;
			case SETTINGS_ACCOUNT:
				newFragment = new AccountFragment();
				break;
			case SETTINGS_CALL:
			case SETTINGS_AUDIO:
			case SETTINGS_NETWORK:
			case SETTINGS_ADVANCED:
				// One fragment class serves the four settings groups; the value passed in picks
				// the group.
				newFragment = new SettingsItemFragment(fragment);
				break;
			case SETTINGS_ABOUT:
				newFragment = new AboutFragment();
				Bundle arguments = new Bundle();
				// The same AboutFragment as the menu's About, but with the value stored under
				// "About" in its arguments; the menu entry passes no arguments.
				arguments.putSerializable("About", fragment);
				newFragment.setArguments(arguments);
				break;
			default:
				return;
		}
		showFragment(newFragment, subScreen);
	}

	/**
	 * For a main screen it first pops every back-stack entry (a null name with
	 * POP_BACK_STACK_INCLUSIVE pops them all), so the stack is left empty and onKeyDown's home
	 * handling applies. A sub-screen is added to the back stack, so a pop brings back the screen
	 * it replaced. commitAllowingStateLoss lets this run after state has been saved, but the
	 * change is lost if the activity is then recreated.
	 */
	private void showFragment(Fragment fragment, boolean subScreen) {
		FragmentManager manager = getSupportFragmentManager();
		if (!subScreen) {
			manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		FragmentTransaction transaction = manager.beginTransaction().replace(R.id.fragmentContainer, fragment);
		if (subScreen) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Marks the menu entry of the given screen; sub-screens mark their parent.
	 */
	public void selectMenu(FragmentsAvailable fragment) {
		View selected;
		switch (fragment) {
			case HISTORY:
			case HISTORY_DETAIL:
				selected = menuHistory;
				break;
			case CONTACTS:
			case CONTACT:
			case EDIT_CONTACT:
				selected = menuContacts;
				break;
			case ABOUT:
				selected = menuAbout;
				break;
			case DIALER:
				selected = menuDialer;
				break;
			// Any value not matched above, including the settings sub-screens, marks Settings; for
			// example, SETTINGS_AUDIO marks menuSettings.
			default:
				selected = menuSettings;
				break;
		}
		// Every other entry is unselected, so only one entry shows as selected.
		for (View entry : menuEntries) {
			entry.setSelected(entry == selected);
		}
	}

	public void displayHistoryDetail(History history) {
		Fragment detail = new HistoryDetailFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("history", history);
		detail.setArguments(arguments);
		// Shown as a sub-screen, so back returns to the history list.
		showFragment(detail, true);
	}

	/**
	 * Opens the contact editor for a new contact with the given SIP address.
	 */
	public void displayContactsForEdition(String sipAddress) {
		showFragment(EditContactFragment.newContact(sipAddress), true);
	}

	/**
	 * Opens the contact editor on an existing contact.
	 */
	public void displayContactForEdition(Contact contact) {
		showFragment(EditContactFragment.existingContact(contact), true);
	}

	/**
	 * Shows the dialer and places the call to the given address.
	 */
	public void setAddressGoToDialerAndCall(String address, String displayName, Uri photo) {
		selectFragmentByFragmentsAvailable(FragmentsAvailable.DIALER, 0);
		// The dialer switch is only scheduled, while the call starts at once. Its OUTGOING_START
		// then opens InCallActivity through update.
		VideoIPMobileController.getInstance().newOutgoingCall(this, address, displayName);
	}

	/**
	 * "mm:ss" below an hour, "h:mm:ss" from an hour on.
	 */
	public String secondsToDisplayableString(int seconds) {
		// Example: 3725 seconds gives "1:02:05" and 125 gives "02:05". Hours are not zero-padded.
		if (seconds >= 3600) {
			return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
		}
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public String stringDate(long timestamp) {
		// A new formatter on each call, using the device's default time zone, with the day first
		// and a 24-hour clock.
		return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(timestamp));
	}

	/**
	 * Keeps the dialer shown and dials a sip: link that reached this activity, once the dialer's
	 * view exists.
	 */
	public void updateDialerFragment(DialerFragment fragment) {
		dialerFragment = fragment;
		// Called by the dialer. The checks let it run before the dialer's view exists without
		// dialing anything.
		if (fragment.getView() != null && getIntent() != null && getIntent().getData() != null) {
			fragment.newOutgoingCall(getIntent());
		}
	}

	/**
	 * While the dialer is shown, its gate button is on only at RegistrationOk. StatusFragment
	 * calls this on the UI thread for each registration change.
	 */
	public void onRegistrationStateChanged(RegistrationState state) {
		// Does nothing while no dialer is resumed; a dialer shown later does not get the current
		// state from here.
		if (dialerFragment != null && dialerFragment.isResumed()) {
			dialerFragment.setGateButtonEnabled(state == RegistrationState.RegistrationOk);
		}
	}

	public StatusFragment getStatusFragment() {
		// Returns null once the status fragment is no longer added, so callers must handle null.
		return statusFragment != null && statusFragment.isAdded() ? statusFragment : null;
	}

	public SettingsFragment getSettingsFragment() {
		// Null unless the container is showing the settings list itself; sub-screens such as
		// SettingsItemFragment do not count.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		return shown instanceof SettingsFragment && shown.isAdded() ? (SettingsFragment) shown : null;
	}

	public void showNotDisturbImage() {
		notDisturbImage.setVisibility(View.VISIBLE);
	}

	public void hideNotDisturbImage() {
		notDisturbImage.setVisibility(View.GONE);
	}

	public void showCallRedirectingImage() {
		callRedirectImage.setVisibility(View.VISIBLE);
	}

	public void hideCallRedirectingImage() {
		callRedirectImage.setVisibility(View.GONE);
	}

	public void displayCustomToast(final String message, final int duration) {
		// Posting to the UI thread lets this be called from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoGateActivity.this, message, duration).show();
			}
		});
	}

	public void videoIPMobileStartActivity(Context context, Class<?> activity) {
		// Starts the activity through the given context, not through this activity.
		context.startActivity(new Intent(context, activity));
	}

	public void startVideoActivity() {
		// VIDEO_EXTRA set to true opens InCallActivity in its video view; startIncallActivity
		// passes false to get the audio view.
		startActivity(new Intent(this, InCallActivity.class).putExtra(InCallActivity.VIDEO_EXTRA, true));
	}

	public void startIncallActivity() {
		startActivity(new Intent(this, InCallActivity.class).putExtra(InCallActivity.VIDEO_EXTRA, false));
	}

	/**
	 * Stops the service and closes the app.
	 */
	public void exit() {
		// The service is stopped explicitly, since finish alone only closes this screen.
		stopService(new Intent(this, VideoIPMobileService.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with an empty back stack, meaning a main screen is shown, goes to
		// Utils.onKeyBackGoHome instead of closing the activity. With sub-screens on the stack,
		// the default handling pops them.
		if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			return Utils.onKeyBackGoHome(this, keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A call that starts (dialer, gate button, dial back, sip: link) opens the in-call screen.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Only OUTGOING_START is acted on. This runs on whatever thread the observable notifies
		// from, and startActivity is called from that thread.
		if (((CallStateChangedObservable) observable).getState() == CallState.OUTGOING_START) {
			startIncallActivity();
		}
	}
}
