/*
 * Tests the ringtone picker reached from Settings > Call, with two device ringtones, "Bell" and
 * "Aurora", in place before launch. It checks that tapping a ringtone plays it, that OK stores its
 * URI and name while Cancel stores nothing, and that the list's media players are used only in
 * valid states and all released. The RecordingMedia provider wraps the device media provider and
 * keeps every cursor it hands out, so the test can check they were all closed.
 */
package br.com.pelretra.videogate.view.settings;

import static br.com.pelretra.videogate.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.AbsListView;

import androidx.test.platform.app.InstrumentationRegistry;

import br.com.pelretra.videogate.AppTestSupport;
import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.stubs.MediaProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListActivityTest {
	private List<Uri> ringtones;
	private VideoGateActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		// Index 0 holds Bell's URI and index 1 Aurora's, while the picker lists Aurora first.
		ringtones = AppTestSupport.deviceRingtones("Bell", "Aurora");
		main = AppTestSupport.launch();
	}

	@Test
	public void tappedRingtonePlaysAndOkStoresItsUriAndName() {
		RingtoneListActivity picker = openPicker();
		AbsListView list = AppTestSupport.list(picker, android.R.id.list, 2);
		assertEquals(2, list.getCount());
		assertEquals("Aurora", list.getItemAtPosition(0));
		// Position 1 is Bell, so OK must store the URI at index 0 and the name "Bell".
		SettingsTest.click(list, 1);
		assertTrue(picker.player.isPlaying());

		picker.findViewById(R.id.buttonOK).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(ringtones.get(0).toString(), stored("ringtone"));
		assertEquals("Bell", stored("ringtoneName"));
		// Back on the Call page, which shows the chosen name.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		assertEquals("Bell", SettingsTest.summary(AppTestSupport.list(main, R.id.list, 3), 0));
	}

	@Test
	public void cancelStoresNothing() {
		RingtoneListActivity picker = openPicker();
		SettingsTest.click(AppTestSupport.list(picker, android.R.id.list, 2), 0);
		picker.findViewById(R.id.buttonCancel).performClick();
		assertTrue(picker.isFinishing());
		// "" is the default given when the key is absent, so it means nothing was stored.
		assertEquals("", stored("ringtone"));
		assertEquals("", stored("ringtoneName"));
	}

	@Test
	public void leavingThePickerMakesNoInvalidPlayerCall() {
		// Every player created from here on fails the test on a call made in an invalid state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		openPicker().findViewById(R.id.buttonCancel).performClick();
		RingtoneListActivity picker = openPicker();
		SettingsTest.click(AppTestSupport.list(picker, android.R.id.list, 2), 0);
		picker.onBackPressed();
		assertTrue(picker.isFinishing());
	}

	@Test
	public void everyPlayerIsReleasedOnceThePickerIsGone() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		RingtoneListActivity picker = openPicker();
		SettingsTest.click(AppTestSupport.list(picker, android.R.id.list, 2), 0);
		SettingsTest.click(AppTestSupport.list(picker, android.R.id.list, 2), 1);
		picker.findViewById(R.id.buttonOK).performClick();
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(picker);
		// The two taps lead to three players in all, and each must have reached END once the
		// picker is destroyed.
		assertEquals(3, players.size());
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void titleQueriesCloseTheirCursors() {
		// The current media provider is captured before RecordingMedia replaces it, since
		// RecordingMedia hands every query to it.
		RecordingMedia.device = (MediaProviderStub) ShadowContentResolver.getProvider(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
		Robolectric.setupContentProvider(RecordingMedia.class, MediaStore.AUTHORITY);
		RingtoneListActivity picker = openPicker();
		SettingsTest.click(AppTestSupport.list(picker, android.R.id.list, 2), 0);
		// More than four cursors are expected, and every one must be closed once the tap has been
		// handled.
		assertTrue(RecordingMedia.cursors.size() > 4);
		for (Cursor cursor : RecordingMedia.cursors) {
			assertTrue(cursor.isClosed());
		}
	}

	/** The device's media provider, keeping every cursor it hands out. */
	public static class RecordingMedia extends MediaProviderStub {
		/**
		 * Set by the test before this provider is registered; query() delegates to it.
		 */
		static MediaProviderStub device;
		static final List<Cursor> cursors = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = device.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(cursor);
			return cursor;
		}
	}

	/** Settings > Call > Ringtone. */
	private RingtoneListActivity openPicker() {
		// Item 0 of the three-item Call page opens the picker.
		SettingsTest.click(SettingsTest.page(main, SettingsTest.CALL, 3), 0);
		return (RingtoneListActivity) AppTestSupport.startNext(RingtoneListActivity.class);
	}

	private static String stored(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, "");
	}
}
