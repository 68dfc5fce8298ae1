/*
 * Main settings menu: a list built from the settings_main resource, where tapping a row opens the
 * matching settings page in the main activity. The fragment observes registration state from
 * onCreate until onDestroy. Each update stores the new state on the current account, if there is
 * one, and redraws the list with that state's icon on the UI thread.
 */
package br.com.pelretra.videogate.view.settings;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.integration.RegisterStateChangedObservable;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.service.FragmentsAvailable;
import br.com.pelretra.videogate.service.RegistrationState;
import br.com.pelretra.videogate.util.Utils;

import java.util.Observable;
import java.util.Observer;

public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener, Observer {

	
	/**
	 * These constants are list positions. Rows 0 and 2, and any row past 7, fall to default and
	 * open nothing.
	 */
	private final int ACCOUNT = 1;
	private final int CALL = 3;
	private final int AUDIO = 4;
	private final int NETWORK = 5;
	private final int ADVANCED = 6;
	private final int ABOUT = 7;
	
	private ListView settingsList;
	private SettingsListAdapter adapter;
	private String settingsData[][];
	private Handler mHandler;
	
	public SettingsFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		VideoIPMobileController.getVideoIPMobileService().addRegisterStateObserver(this);
		initData();
	}
	
	@Override
	public void onDestroy() {
		VideoIPMobileController.getVideoIPMobileService().removeRegisterStateObserver(this);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.settings, container, false);
		return initUI(v);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Expects VideoGateActivity to have an instance by the time this fragment resumes.
		VideoGateActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		System.out.println("Selected item with ID: " + id + ", POS: " + position);
		
		switch (position) {
			
		case ACCOUNT: 
			VideoGateActivity.instance().selectFragmentByFragmentsAvailable(FragmentsAvailable.SETTINGS_ACCOUNT, 0);
			break;
			
		case CALL:
			VideoGateActivity.instance().selectFragmentByFragmentsAvailable(FragmentsAvailable.SETTINGS_CALL, 0);
			break;
			
		case AUDIO:
			VideoGateActivity.instance().selectFragmentByFragmentsAvailable(FragmentsAvailable.SETTINGS_AUDIO, 0);
			break;
			
		case NETWORK:
			VideoGateActivity.instance().selectFragmentByFragmentsAvailable(FragmentsAvailable.SETTINGS_NETWORK, 0);
			break;

		case ADVANCED:
			VideoGateActivity.instance().selectFragmentByFragmentsAvailable(FragmentsAvailable.SETTINGS_ADVANCED, 0);
			break;
		
		case ABOUT:
			VideoGateActivity.instance().selectFragmentByFragmentsAvailable(FragmentsAvailable.SETTINGS_ABOUT, 0);
			break;
			
		default:
			break;
			
		}
	}
	
	public void onRegistrationStateChanged(final RegistrationState state) {
		
		// The adapter is changed inside runOnUiThread, so this may be called from any thread; with
		// no activity attached, the update is dropped.
		if (getActivity() != null) {
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					adapter.setRegistrationIconResource(Utils.getIconForState(state));
					adapter.notifyDataSetChanged();
				}
			});			
		}
	}
	
	private void initData() {
		// This ListView is a placeholder that initUI replaces with the layout's list.
		settingsList = new ListView(getActivity());
		
		setSettingsData(R.array.settings_main);
		
		adapter = new SettingsListAdapter(settingsData, getActivity(), null);
	}
	
	private View initUI(View v) {
		settingsList = v.findViewById(R.id.list);
		settingsList.setAdapter(adapter);
		settingsList.setOnItemClickListener(this);
		
		return v;
	}
	
	/**
	 * The outer array resource holds one reference per row, each pointing to a string-array, and
	 * settingsData[i] becomes the strings of row i. An entry that isn't a reference gives id 0,
	 * which getStringArray rejects with Resources.NotFoundException. The TypedArray is recycled
	 * only after the loop, once nothing more is read from it.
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

	public void update(Observable observable, Object data) {
		// The state is stored on the account before the icon changes. The casts expect every
		// observable this fragment watches to be a RegisterStateChangedObservable.
		if(VideoIPMobileController.getInstance().getAccount()!=null) {
			VideoIPMobileController.getInstance().getAccount().setState(((RegisterStateChangedObservable)observable).getState());
		}
		onRegistrationStateChanged(((RegisterStateChangedObservable)observable).getState());
	}
	
	public void checkStatusFragment(final RegistrationState state) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only the icon resource is set and no notifyDataSetChanged follows, so rows
					// show the new icon when the list next redraws.
					adapter.setRegistrationIconResource(Utils.getIconForState(state));
		
				}
			});			
		}
	}
}
