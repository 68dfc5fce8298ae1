/*
 * Lets the user pick a device ringtone. It lists ringtone titles from RingtoneManager, plays the
 * one tapped, and on the OK button saves that ringtone's URI and title through the controller.
 * Titles and URIs are matched by cursor position, and both lists are queried again on each tap.
 * One MediaPlayer is kept in a field: playRingtone swaps in a new one, stopRingtone resets it, and
 * onDestroy releases it.
 */
package br.com.pelretra.videogate.view.settings;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class RingtoneListActivity extends ListActivity{
	
	Context context = this;
	ArrayList<String> titles;
	Uri uriFinal = null;
	int index = 0;
	String uriPlaying = null;
	VideoIPMobileController core;
	ArrayList<Uri> uriList;
	MediaPlayer player;
	private AudioManager audioManager;
	String ringtoneName;
	SettingsListAdapter settingsListAdapter;
	int currentPosition;
	Array[] array;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Titles are loaded before the player exists, which works because ringtoneTitles never
		// touches the player.
		createList(ringtoneTitles());
		setContentView(R.layout.list_ring);
		player = new MediaPlayer();
		core = VideoIPMobileController.getInstance();
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		player.release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		stopRingtone();
		super.onBackPressed();
	}

	public void onClick(View view) throws ClassNotFoundException { 
		// Any view other than buttonOK cancels: the sample stops and nothing is saved.
		if(view.getId() != R.id.buttonOK) {
			stopRingtone();
			finish();
		} else { 
			// uriPlaying stays null until a row is tapped, so pressing OK without a choice keeps
			// the stored ringtone.
			if(uriPlaying!=null) {
				core.setRingtone(context, uriPlaying);
				core.setRingtoneName(context, ringtoneName);
			 }
			stopRingtone();
			finish();
		}
	}

	public void createList(ArrayList<String> titleList) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titleList);
		setListAdapter(adapter);
	}
	
	/**
	 * Rebuilds titles as an empty list on every call, so a caller that gets null still has an
	 * empty title list. Slots are filled by cursor position, so uris[i] lines up with the i-th
	 * title.
	 */
	private Uri[] ringtoneUris() {
		titles = new ArrayList<String>();
		RingtoneManager rm = new RingtoneManager(this);
		rm.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = rm.getCursor();
		int count = cursor.getCount();
		// When rows exist, the && stops early and moveToFirst isn't called. The cursor therefore
		// still sits before the first row, and the first moveToNext lands on row 0.
		if(count == 0 && !cursor.moveToFirst()) {
			return null;
		}
		Uri[] uris = new Uri[count];
		uriList = new ArrayList<Uri>(count);
		array = new Array[count];
		while(!cursor.isAfterLast() && cursor.moveToNext()) {
			currentPosition = cursor.getPosition();
			uris[currentPosition] = rm.getRingtoneUri(currentPosition);
			uriList.add(rm.getRingtoneUri(currentPosition));
		}
		cursor.close();
		return uris;
	}

    /**
     * Titles come out in the same order as ringtoneUris(), so index i in both refers to the same
     * ringtone.
     */
    private ArrayList<String> ringtoneTitles() {
        Uri[] uris = ringtoneUris();
        // No ringtones available on the device
        if(uris == null) {
            return titles;
        }
        String[] projection = { MediaStore.MediaColumns.TITLE };
        for(int i = 0; i < uris.length; i++) {
			Uri uri = uris[i];
            Cursor cursor  = context.getContentResolver().query(uri,projection, null, null, null);
            // Each URI gets its own one-row query, and only that row's title is read.
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
            cursor.moveToFirst();
            String title  = cursor.getString(columnIndex);
            cursor.close();
            titles.add(title);
		}
        return titles;
    }
	
	@Override  
	protected void onListItemClick(ListView listView, View current, int position, long id) {
		super.onListItemClick(listView, current, position, id);
		String item = (String) listView.getItemAtPosition(position);
		ringtoneName = item;
		stopRingtone();
		// Both lists are queried again so that index i in each names the same ringtone, and the
		// tapped title is matched against them. Every matching index plays in turn, so if two
		// ringtones share a title, the later one is left playing and is what OK saves.
		Uri[] uris = ringtoneUris();
		ArrayList<String> titleList = ringtoneTitles();
		int i = 0;
		while(i < uris.length && i < titleList.size()) {
			Uri uri = uris[i];
			if(item.equals(titleList.get(i))) {
				uriPlaying = uri.toString();
				playRingtone(uri);
			}	
			i++;
		}
	}
	
	private void playRingtone(Uri uri) {
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// With a ring volume of 0, the ringtone is still loaded and uriPlaying still set, but
		// nothing is heard.
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		player.release();
		// MediaPlayer.create() returns a new player, which replaces the released one.
		player = MediaPlayer.create(context, uri);
		if(volume != 0) {
			player.start();
		}
	}
	
	/**
	 * Only a playing player is paused and stopped; reset is valid in any state.
	 */
	private void stopRingtone() {
		if(player.isPlaying()) {
			player.pause();
			player.stop();
		}
		player.reset();
	}
}
