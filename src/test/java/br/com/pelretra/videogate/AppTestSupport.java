/*
 * Drives the host side of the app for the tests, through Robolectric shadows and reflection on
 * private fields. reset must run first in every test: it cancels a live controller's account timer
 * and clears its call, nulls the static instances of the controller, the service and the screens,
 * restores the service's idle state and observables, and installs the contacts provider. launch
 * then walks the start-up sequence: the launcher activity, the service it asked to start, and the
 * main activity it handed over to; launchRegistered adds Wi-Fi, account() and a 200 answer on top.
 * The remaining helpers feed network changes, ringtones and INVITEs in, and read back the engine's
 * log lines and the saved call history.
 */
package br.com.pelretra.videogate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.AbsListView;

import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.integration.CallStateChangedObservable;
import br.com.pelretra.videogate.integration.RegisterStateChangedObservable;
import br.com.pelretra.videogate.integration.VideoIPMobileService;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.main.VideoGateLauncherActivity;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.service.CallState;
import br.com.pelretra.videogate.service.RegistrationState;
import br.com.pelretra.videogate.stubs.ContactsProviderStub;
import br.com.pelretra.videogate.stubs.MediaProviderStub;
import br.com.pelretra.videogate.view.call.DialerFragment;
import br.com.pelretra.videogate.view.call.InCallActivity;
import br.com.pelretra.videogate.view.call.IncomingCallActivity;

import com.google.gson.Gson;
import com.portsip.EngineSide;
import com.portsip.PortSipSdk;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

/**
 * Test helper: plays the host (Android starting the app, the network, the address book, the SIP
 * engine's callbacks) and clears the app's static singletons between tests, since Robolectric
 * keeps them.
 */
public final class AppTestSupport {
	/** The account's SIP server: this machine. */
	public static final String DOMAIN = "127.0.0.1";
	/**
	 * The gate's SIP address, extension 100 on DOMAIN. It matches account()'s gate number, and the
	 * incoming-call tests use it as the caller that is accepted.
	 */
	public static final String GATE = "sip:100@" + DOMAIN;

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The isInstanciated check keeps reset from building a controller only to tear it down. When a
	 * controller exists, its account timer is cancelled, so that tasks scheduled during an earlier
	 * test cannot run during this one.
	 */
	public static void reset() throws Exception {
		if (VideoIPMobileController.isInstanciated()) {
			Object accountController = get(VideoIPMobileController.getInstance(), "accountController");
			((Timer) get(accountController, "mTimer")).cancel();
			VideoIPMobileController.getVideoIPMobileService().clearCall();
		}
		// The fields are found by name through reflection, so renaming any of them in the app
		// makes reset throw NoSuchFieldException.
		setStatic(VideoIPMobileController.class, "instance", null);
		setStatic(VideoIPMobileController.class, "context", null);
		((Collection<?>) getStatic(VideoIPMobileController.class, "sProximityDependentActivities")).clear();
		setStatic(VideoIPMobileService.class, "instance", null);
		// These service statics are restored to idle values rather than nulled. The fresh
		// observables drop any observers that screens from earlier tests had added.
		setStatic(VideoIPMobileService.class, "state", RegistrationState.RegistrationNone);
		setStatic(VideoIPMobileService.class, "call", null);
		setStatic(VideoIPMobileService.class, "callState", CallState.IDLE);
		setStatic(VideoIPMobileService.class, "observableRegisterState", new RegisterStateChangedObservable());
		setStatic(VideoIPMobileService.class, "observableCallState", new CallStateChangedObservable());
		setStatic(VideoGateActivity.class, "instance", null);
		setStatic(InCallActivity.class, "instance", null);
		setStatic(IncomingCallActivity.class, "instance", null);
		setStatic(DialerFragment.class, "instance", null);
		// Clearing the log also empties engineLog, so each test sees only its own engine lines.
		ShadowLog.clear();
		// The device's address book.
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Android starts the launcher; the launcher starts the service, waits for it and hands over to
	 * the main screen, which is returned.
	 */
	public static VideoGateActivity launch(Intent launcherIntent) {
		// setup() takes the launcher through create, start and resume, and during those steps it
		// asks for the service. Robolectric only records that request, so the test builds the
		// service from the recorded intent itself.
		ActivityController<VideoGateLauncherActivity> launcher =
				Robolectric.buildActivity(VideoGateLauncherActivity.class, launcherIntent).setup();
		Intent serviceIntent = shadowOf(app()).getNextStartedService();
		// startCommand(0, 1) passes flags 0 and start id 1, the first start.
		Robolectric.buildService(VideoIPMobileService.class, serviceIntent).create().startCommand(0, 1);
		// The hand-over can be posted from another thread, so the looper is run until the launcher
		// finishes, rather than idled once.
		waitFor(() -> launcher.get().isFinishing());
		return (VideoGateActivity) startNext(VideoGateActivity.class);
	}

	public static VideoGateActivity launch() {
		// ACTION_MAIN is the intent the home screen sends. Other intents, such as a sip: VIEW
		// link, go through launch(Intent).
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	/**
	 * launch() on Wi-Fi with account() saved and registered: the server answers 200.
	 */
	public static VideoGateActivity launchRegistered() {
		VideoGateActivity activity = launch();
		wifi();
		VideoIPMobileController controller = VideoIPMobileController.getInstance();
		controller.setAccount(account());
		controller.registerForcedAccount(controller.getAccount(), false);
		// The forced registration only reaches the engine; this plays the server's 200 answer, and
		// idle applies the state change to the screens.
		service().onRegisterSuccess("OK", 200, "");
		idle();
		return activity;
	}

	/**
	 * Builds the next activity of the given class that the app asked Android to start.
	 */
	public static Activity startNext(Class<? extends Activity> type) {
		Intent intent;
		// Recorded starts are consumed in order, and starts of other classes are skipped and lost.
		// Running out of starts fails the test with the class name.
		do {
			intent = shadowOf(app()).getNextStartedActivity();
			assertTrue("no start of " + type.getSimpleName(), intent != null);
		} while (!type.getName().equals(intent.getComponent().getClassName()));
		// setup() drives the activity to resumed; idle then runs what its start posted.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * The device joins a Wi-Fi network: Android's connectivity broadcast.
	 */
	public static void wifi() {
		connect(NetworkCapabilities.TRANSPORT_WIFI);
	}

	/**
	 * The device's network becomes one of the given transport (Wi-Fi or cellular).
	 */
	public static void connect(int transport) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both the legacy NetworkInfo and the active network's capabilities are set, so the app
		// reads the same transport whichever API it checks. Any transport other than Wi-Fi maps to
		// TYPE_MOBILE.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				transport == NetworkCapabilities.TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
				0, true, NetworkInfo.State.CONNECTED));
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		shadowOf(capabilities).addTransportType(transport);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
		// The broadcast is what tells the app. Changing the shadows alone notifies no one.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	public static void idle() {
		// Runs only the tasks already due on the main looper; delayed tasks wait until waitFor
		// advances the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, for work that background threads post.
	 */
	public static void waitFor(Callable<Boolean> condition) {
		// The limit is ten seconds of real time.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				// Each round advances the looper clock by 50 ms, which runs delayed tasks that
				// come due, and sleeps 10 ms of real time so other threads can post. A task
				// delayed by 1 s therefore runs after about 20 rounds.
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// A final idle runs whatever the work that met the condition posted last.
		idle();
	}

	/**
	 * The list shown with the given id, once laid out with at least the given number of rows.
	 */
	public static AbsListView list(Activity activity, int id, int rows) {
		idle();
		// A one-element array lets the lambda hand the found view back out.
		AbsListView[] found = new AbsListView[1];
		waitFor(() -> {
			found[0] = (AbsListView) activity.findViewById(id);
			// The condition waits until the view exists, its layout has run and it has enough
			// rows. A view that never appears keeps the loop waiting until the timeout.
			return found[0] != null && !found[0].isLayoutRequested() && found[0].getChildCount() >= rows;
		});
		return found[0];
	}

	/**
	 * The host's part: the device's media provider with its own ringtones, each playable, and a
	 * notification sound; the ring volume is up.
	 */
	public static List<Uri> deviceRingtones(String... titles) {
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// The notification sound is inserted before the ringtones and is not in the returned list.
		Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
		ContentValues chime = new ContentValues();
		chime.put(MediaStore.Audio.Media.TITLE, "Chime");
		chime.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
		app().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, chime);
		List<Uri> uris = new ArrayList<>();
		for (String title : titles) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Media.TITLE, title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
			Uri uri = app().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
			// Each ringtone's URI is registered with the media player shadow as 3000 ms long with
			// no preparation delay, so the app's player can load and play it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
			uris.add(uri);
		}
		return uris;
	}

	public static VideoIPMobileService service() {
		return VideoIPMobileService.getInstance();
	}

	/**
	 * An INVITE reaches the engine; the id of the session it holds for it.
	 */
	public static long invite(String caller) throws Exception {
		// Reads the service's private portSipSDK by reflection. The returned session id is the one
		// that later callbacks and the engine's log lines name.
		return EngineSide.invite((PortSipSdk) get(service(), "portSipSDK"), caller);
	}

	/**
	 * What the engine stand-in accepted, in order.
	 */
	public static List<String> engineLog() {
		List<String> messages = new ArrayList<>();
		// Messages logged under PortSipSdk.TAG, oldest first; reset empties them.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PortSipSdk.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * The call history as the app stored it.
	 */
	public static Call[] savedCalls() {
		// Reads the preference key the app writes. The default empty JSON array means a test with
		// no calls gets a zero-length array, not null.
		String json = PreferenceManager.getDefaultSharedPreferences(app()).getString(app().getString(R.string.history_call_list), "[]");
		return new Gson().fromJson(json, Call[].class);
	}

	public static Account account() {
		Account account = new Account();
		account.setUsername("200");
		account.setPassword("secret");
		account.setDomain(DOMAIN);
		account.setSecondDomain("");
		account.setProxy("");
		account.setRegisterTimeInterval(10);
		account.setExpireTimeout(60);
		account.setEnableAccount(true);
		account.setGateNumber("100");
		account.setDoorLockNumber("123");
		account.setTimeIntervalDigit(100);
		return account;
	}

	public static Object get(Object target, String name) throws Exception {
		// getDeclaredField searches only the object's own class. A field declared in a superclass
		// makes it throw NoSuchFieldException.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The receiver is null because the field is static.
		return field.get(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
