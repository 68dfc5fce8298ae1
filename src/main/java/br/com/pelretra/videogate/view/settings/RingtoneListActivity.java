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
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class RingtoneListActivity extends ListActivity{
	
	Context context = this;
	ArrayList<String> uriName;
	Uri uriFinal = null;
	int index = 0;
	String uriPlaying = null;
	VideoIPMobileController core;
	ArrayList<Uri> uri;
	MediaPlayer music;
	private AudioManager audioManager;
	String ringtoneName;
	SettingsListAdapter settingsListAdapter;
	int currentPosition;
	Array[] array;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		createList(fileNameMethod());
		setContentView(R.layout.list_ring);
		music = new MediaPlayer();
		core = VideoIPMobileController.getInstance();
	}
	 
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		music.release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
		stopRingtone();
		super.onBackPressed();
	}

	public void onClick(View view) throws ClassNotFoundException { 
		if(view.getId() != R.id.buttonOK) {
			stopRingtone();
			finish();
		} else { 
			// Only a row tapped in this session is saved, and pressing OK without one keeps the
			// stored ringtone.
			if(uriPlaying!=null) {
				core.setRingtone(context, uriPlaying);
				core.setRingtoneName(context, ringtoneName);
			 }
			stopRingtone();
			finish();
		}
	}

	public void createList(ArrayList<String> fileName) {
		String urlString = fileName.toString();
		URLUtil.guessFileName(urlString, null, null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, fileName);
		setListAdapter(adapter);
	}
	
	/**
	 * Rebuilds uriName as an empty list on every call, so a caller that gets null still has an
	 * empty title list. Slots are filled by cursor position, so uris[i] lines up with the i-th
	 * title.
	 */
	private Uri[] ringtoneUri() {
		uriName = new ArrayList<String>();
		RingtoneManager rm = new RingtoneManager(this);
		rm.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = rm.getCursor();
		int count = cursor.getCount();
		if(count == 0 && !cursor.moveToFirst()) {
			return null;
		}
		Uri[] uris = new Uri[count];
		uri = new ArrayList<Uri>(count);
		array = new Array[count];
		while(!cursor.isAfterLast() && cursor.moveToNext()) {
			currentPosition = cursor.getPosition();
			uris[currentPosition] = rm.getRingtoneUri(currentPosition);
			uri.add(rm.getRingtoneUri(currentPosition));
		}
		cursor.close();
		return uris;
	}

    /**
     * Titles come out in the same order as ringtoneUri(), so index i in both refers to the same
     * ringtone.
     */
    private ArrayList<String> fileNameMethod() {
        Uri[] uris = ringtoneUri();
        // No ringtones available on the device
        if(uris == null) {
            return uriName;
        }
        String[] projection = { MediaStore.MediaColumns.TITLE };
        for(int i = 0; i < uris.length; i++) {
			Uri uri = uris[i];
            Cursor cursor  = context.getContentResolver().query(uri,projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
            cursor.moveToFirst();
            String filenameWithoutExtension  = cursor.getString(column_index);
            cursor.close();
            uriName.add(filenameWithoutExtension);
		}
        return uriName;
    }
	
	@Override  
	protected void onListItemClick(ListView listView, View current, int position, long id) {
		super.onListItemClick(listView, current, position, id);
		String item = (String) listView.getItemAtPosition(position);
		ringtoneName = item.toString();
		stopRingtone();
		Uri[] uris = ringtoneUri();
		ArrayList<String> fileName = fileNameMethod();
		int i = 0;
		// Matching is by title, so when titles repeat, each match plays in turn and the last one
		// becomes uriPlaying.
		while(i < uris.length && i < fileName.size()) {
			Uri uri = uris[i];
			if(item.equals(fileName.get(i))) {
				uriPlaying = uri.toString();
				playRingtone(uri);
			}	
			i++;
		}
	}
	
	/**
	 * Nothing plays while the ring stream volume is 0, but the tapped row is still recorded for
	 * saving.
	 */
	private void playRingtone(Uri uri) {
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		music.release();
		// MediaPlayer.create() returns a new player, which replaces the released one.
		music = MediaPlayer.create(context, uri);
		if(volume != 0) {
			music.start();
		}
	}
	
	/**
	 * Only a playing player is paused and stopped; reset is valid in any state.
	 */
	private void stopRingtone() {
		if(music.isPlaying()) {
			music.pause();
			music.stop();
		}
		music.reset();
	}
}
