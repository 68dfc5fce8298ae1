/*
 * Shows the controller's shared contacts adapter in a list, with a checkbox for the SIP-only mode
 * kept on the adapter. Whenever the fragment resumes or the mode changes, it asks the controller
 * to reload contacts in the background. A tap hands the tapped contact to VideoGateActivity for
 * editing.
 */
package br.com.pelretra.videogate.view.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.service.FragmentsAvailable;

/**
 * Contacts list: every contact or only the SIP ones; a tap opens the editor on a contact.
 */
public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener {
	private VideoIPMobileController core;
	private ContactsListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts, container, false);
		core = VideoIPMobileController.getInstance();
		// The adapter comes from the controller, so its mode and data outlive this fragment, and
		// the checkbox starts from its mode.
		adapter = core.getContactsAdapter(getActivity());

		ListView list = view.findViewById(R.id.contacts_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		CheckBox sipOnly = view.findViewById(R.id.contacts_sip_only);
		sipOnly.setChecked(adapter.isVideoIPMobileContacts());
		// The listener is set after setChecked, so the initial value does not start a reload.
		sipOnly.setOnCheckedChangeListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (VideoGateActivity.isInstanciated()) {
			VideoGateActivity.instance().selectMenu(FragmentsAvailable.CONTACTS);
		}
		// Reloads the address book, so contacts saved or removed meanwhile show.
		core.prepareContactsInBackground(getActivity(), getActivity().getContentResolver());
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean sipOnly) {
		// The mode is set before the reload, so the background load fills the adapter for the new
		// mode.
		adapter.setVideoIPMobileContacts(sipOnly);
		core.prepareContactsInBackground(getActivity(), getActivity().getContentResolver());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The editor opens as a sub-screen, so saving, deleting or back returns to this list.
		VideoGateActivity.instance().displayContactForEdition(adapter.getItem(position));
	}
}
