package br.com.pelretra.videogate.view.settings;

import static br.com.pelretra.videogate.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.AbsListView;

import br.com.pelretra.videogate.AppTestSupport;
import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.main.VideoGateActivity;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListActivityTest {
	private List<Uri> ringtones;
	private VideoGateActivity main;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.reset();
		ringtones = deviceRingtones("Bell", "Aurora");
		main = AppTestSupport.launch();
	}

	@Test
	public void tappedRingtonePlaysAndOkStoresItsUriAndName() {
		RingtoneListActivity picker = openPicker();
		AbsListView list = AppTestSupport.list(picker, android.R.id.list, 2);
		assertEquals(2, list.getCount());
		assertEquals("Aurora", list.getItemAtPosition(0));
		SettingsTest.click(list, 1);
		assertTrue(picker.music.isPlaying());

		picker.findViewById(R.id.buttonOK).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(ringtones.get(0).toString(), stored("ringtone"));
		assertEquals("Bell", stored("ringtoneName"));
		assertEquals("Bell", SettingsTest.summary(SettingsTest.page(main, SettingsTest.CALL, 3), 0));
	}

	@Test
	public void cancelStoresNothing() {
		RingtoneListActivity picker = openPicker();
		SettingsTest.click(AppTestSupport.list(picker, android.R.id.list, 2), 0);
		picker.findViewById(R.id.buttonCancel).performClick();
		assertTrue(picker.isFinishing());
		assertEquals("", stored("ringtone"));
		assertEquals("", stored("ringtoneName"));
	}

	/** Settings > Call > Ringtone. */
	private RingtoneListActivity openPicker() {
		SettingsTest.click(SettingsTest.page(main, SettingsTest.CALL, 3), 0);
		return (RingtoneListActivity) AppTestSupport.startNext(RingtoneListActivity.class);
	}

	/**
	 * The host's part: the device's media provider with its own ringtones, each playable, and a
	 * notification sound; the ring volume is up.
	 */
	private static List<Uri> deviceRingtones(String... titles) {
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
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
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
			uris.add(uri);
		}
		return uris;
	}

	private static String stored(String key) {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString(key, "");
	}
}
