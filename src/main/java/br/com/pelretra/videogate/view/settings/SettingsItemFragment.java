/*
 * Builds one settings sub-page in onCreateView: it reads the page type from the arguments, fills
 * rows from that page's string-array resource, sets the header text and attaches that page's click
 * listener. Toggle rows follow one pattern: read the stored value from the controller, write its
 * negation, and check the row's CheckBox to match. Only the audio, call, network and advanced
 * pages get rows, a header and a listener here.
 */
package br.com.pelretra.videogate.view.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.service.FragmentsAvailable;

/**
 * Settings sub-page; the page type given at construction picks the rows, the header and the click
 * handler. It is kept in the arguments, so a page the framework restores has it too.
 */
public class SettingsItemFragment extends Fragment {

	private ListView settingsList;
	private SettingsListAdapter adapter;
	private String settingsData[][];
	private TextView listHeaderTextView;
	private FragmentsAvailable fragmentsAvailable;
	private VideoIPMobileController core = VideoIPMobileController.getInstance();
	private Context context;
	
	public SettingsItemFragment() {
		super();
	}
	
	/**
	 * The page type goes into the arguments under "page", and onCreateView reads it from there. A
	 * fragment made with the no-argument constructor needs those arguments set another way.
	 */
	public SettingsItemFragment(FragmentsAvailable fragmentsAvailable) {
		super();
		
		this.fragmentsAvailable = fragmentsAvailable;
		Bundle arguments = new Bundle();
		arguments.putSerializable("page", fragmentsAvailable);
		setArguments(arguments);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentsAvailable = (FragmentsAvailable) getArguments().getSerializable("page");
		View v = inflater.inflate(R.layout.settings, container, false);
		
		// The header view must be found before chooseItemAndSetListHeader runs, because that
		// method writes into it.
		listHeaderTextView = v.findViewById(R.id.listHeader);
		listHeaderTextView.setVisibility(View.VISIBLE);
		
		settingsList = new ListView(getActivity());
		
		// Any other page type yields id -1, which obtainTypedArray rejects with
		// Resources.NotFoundException, so only the four handled pages can get past this line.
		setSettingsData(chooseItemAndSetListHeader());
	
		adapter = new SettingsListAdapter(settingsData, getActivity(), fragmentsAvailable);
		// The placeholder ListView is replaced by the layout's list before chooseSettingsListener
		// runs, so the listener is attached to the list that is actually shown.
		settingsList = v.findViewById(R.id.list);
		settingsList.setAdapter(adapter);
		
		// Kept for the call page's listener, which starts the ringtone picker with this Context.
		context = inflater.getContext();
		
		chooseSettingsListener();
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from the ringtone picker, the rows read their values again.
		adapter.notifyDataSetChanged();
	}
	
	private int chooseItemAndSetListHeader() {
		// A page type not listed below keeps -1 and an empty header.
		int itemId = -1;
		String listHeader = "";
		switch ( fragmentsAvailable ) {
		
			case SETTINGS_AUDIO:
				itemId = R.array.settings_audio;
				listHeader = getResources().getStringArray(R.array.settings_audio_item)[1];
				break;
			case SETTINGS_CALL:
				itemId = R.array.settings_call;
				listHeader = getResources().getStringArray(R.array.settings_call_item)[1];
				break;
			case SETTINGS_NETWORK:
				itemId = R.array.settings_network;
				listHeader = getResources().getStringArray(R.array.settings_network_item)[1];
				break;
			case SETTINGS_ADVANCED:
				itemId = R.array.settings_advanced;
				listHeader = getResources().getStringArray(R.array.settings_advanced_item)[1];
				break;
			default:
				break;
		}
		listHeaderTextView.setText(listHeader);
		return itemId;
	}
	
	private void chooseSettingsListener() {
		switch ( fragmentsAvailable ) {
			case SETTINGS_AUDIO:
				setAudioSettingsListener();
				break;
			case SETTINGS_CALL:
				setCallSettingsListener();
				break;
			case SETTINGS_NETWORK:
				setNetworkSettingsListener();
				break;
			case SETTINGS_ADVANCED:
				setAdvancedSettingsListener();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Each entry of the outer array must reference a string-array; row i's strings become
	 * settingsData[i], which the adapter reads.
	 */
	public void setSettingsData(int arrayId) {
		//Retrieve data
        TypedArray dataArray = getResources().obtainTypedArray(arrayId);
        
        int length = dataArray.length();
        settingsData = new String[length][];
        
        // Populate data matrix
        for(int i = 0; i < length; i++) {
            int id = dataArray.getResourceId(i, 0);
            settingsData[i] = getResources().getStringArray(id);
        }
        
        //Recycle array
        dataArray.recycle();
	}
	
	public void setNetworkSettingsListener() {
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				System.out.println("Selected network item with ID: " + id + ", POS: " + position);
				
				switch (position) {
				// Example: with wifi-only stored as false, a tap stores true and checks the box,
				// so the box shows the newly stored value.
				case 0:
					CheckBox checkbox = view.findViewById(R.id.settingsCheckBox);
					
					boolean wifiOnlyEnabled = core.isWifiOnlyEnabled(view.getContext());
					
					core.setWifiOnlyEnabled(view.getContext(), !wifiOnlyEnabled);

					checkbox.setChecked(!wifiOnlyEnabled);
					
					break;
				// Rows 1 and 2 do nothing on tap, and row 3 only prints.
				case 1:
					break;
				case 2:
					break;
				case 3:
					System.out.println("Transport click");
					break;
				}
			}
		});
	}
	
	public void setAdvancedSettingsListener() {
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				System.out.println("Selected advanced item with ID: " + id + ", POS: " + position);
				
				// The CheckBox is looked up once for all four rows. These controller calls take no
				// Context, unlike the network and audio ones.
				CheckBox checkbox = view.findViewById(R.id.settingsCheckBox);
				
				switch (position) {
				case 0:
					boolean backgroundModeEnabled = core.isBackgroundModeEnabled();
					core.setBackgroundModeEnabled(!backgroundModeEnabled);
					checkbox.setChecked(!backgroundModeEnabled);
					break;
				case 1:
					boolean startAtBootEnabled = core.isStartAtBootEnabled();
					core.setStartAtBootEnabled(!startAtBootEnabled);
					checkbox.setChecked(!startAtBootEnabled);
					break;
				case 2:
					boolean notDisturbEnabled = core.isNotDisturbEnabled();
					core.setNotDisturbEnabled(!notDisturbEnabled);
					checkbox.setChecked(!notDisturbEnabled);
					// The main activity's not-disturb image follows the new value: it is shown
					// when the setting was just turned on and hidden when it was turned off.
					if ( !notDisturbEnabled ) {
						VideoGateActivity.instance().showNotDisturbImage();
					} else {
						VideoGateActivity.instance().hideNotDisturbImage();
					}
					break;
				case 3:
					boolean showMyCam = core.showMyCamView();
					core.setShowMyCam(!showMyCam);
					checkbox.setChecked(!showMyCam);
					break;
				}
			}
		});
	}
	
	public void setAudioSettingsListener() {
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				System.out.println("Selected audio item with ID: " + id + ", POS: " + position);
				
				switch (position) {
				// Only row 0 reacts; it toggles echo cancellation, stored through the view's
				// Context.
				case 0:
					CheckBox checkbox = view.findViewById(R.id.settingsCheckBox);
					
					boolean echoCancellation = core.isEchoCancellationEnabled(view.getContext());
					
					core.setEchoCancellationEnabled(view.getContext(), !echoCancellation);

					checkbox.setChecked(!echoCancellation);
					
					break;
				case 1:
					break;
				}
			}
		});
	}
	
	public void setCallSettingsListener() {
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				System.out.println("Selected call item with ID: " + id + ", POS: " + position);
				
				switch (position) {
				case 0:
					// Row 0 opens RingtoneListActivity, which saves its choice through the
					// controller; other rows do nothing.
					VideoGateActivity.instance().videoIPMobileStartActivity(context, RingtoneListActivity.class);
					break;
				}
			}
		});
	}
}
