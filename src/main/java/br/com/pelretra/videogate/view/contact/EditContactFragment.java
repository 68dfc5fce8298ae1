/*
 * Edits one contact in a form created either by newContact with only a SIP address or by
 * existingContact with a Contact. onCreateView fills the fields from the arguments and reads an
 * existing contact's names through the controller. The save or delete click writes through
 * VideoIPMobileController's content-resolver methods and then pops back to the screen below. Only
 * the first SIP address and the first phone number can be edited; listOf keeps the rest.
 */
package br.com.pelretra.videogate.view.contact;

import android.content.ContentResolver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Contact;
import br.com.pelretra.videogate.service.FragmentsAvailable;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact editor: first name, last name, SIP address and phone number. A new contact is inserted;
 * an existing one is updated or deleted. Then it goes back to the list.
 */
public class EditContactFragment extends Fragment implements View.OnClickListener {
	/**
	 * Argument keys. Exactly one of them is set, which tells a new contact from an existing one.
	 */
	private static final String ADDRESS = "address";
	private static final String CONTACT = "contact";

	private VideoIPMobileController core;
	private Contact contact;
	private EditText firstName, lastName, sipAddress, phoneNumber;

	public static EditContactFragment newContact(String sipAddress) {
		Bundle arguments = new Bundle();
		arguments.putString(ADDRESS, sipAddress);
		EditContactFragment fragment = new EditContactFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	public static EditContactFragment existingContact(Contact contact) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(CONTACT, contact);
		EditContactFragment fragment = new EditContactFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_edit, container, false);
		core = VideoIPMobileController.getInstance();
		firstName = view.findViewById(R.id.contact_first_name);
		lastName = view.findViewById(R.id.contact_last_name);
		sipAddress = view.findViewById(R.id.contact_sip_address);
		phoneNumber = view.findViewById(R.id.contact_phone_number);
		view.findViewById(R.id.contact_save).setOnClickListener(this);
		View delete = view.findViewById(R.id.contact_delete);
		delete.setOnClickListener(this);

		contact = (Contact) getArguments().getSerializable(CONTACT);
		// A null contact means newContact was used. Delete is then hidden (INVISIBLE keeps its
		// space in the layout) and the address field is prefilled.
		if (contact == null) {
			delete.setVisibility(View.INVISIBLE);
			sipAddress.setText(getArguments().getString(ADDRESS));
		} else {
			ContentResolver cr = getActivity().getContentResolver();
			// The names are read from the content resolver by id, not from the Contact object.
			firstName.setText(core.findContactFirstName(contact.getId(), cr));
			lastName.setText(core.findContactLastName(contact.getId(), cr));
			if (!contact.getSipAddresses().isEmpty()) {
				// Only the first SIP address is shown, without its sip: prefix.
				sipAddress.setText(core.removeSipPrefix(contact.getSipAddresses().get(0)));
			}
			if (!contact.getPhoneNumbers().isEmpty()) {
				phoneNumber.setText(contact.getPhoneNumbers().get(0));
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (VideoGateActivity.isInstanciated()) {
			VideoGateActivity.instance().selectMenu(FragmentsAvailable.EDIT_CONTACT);
		}
	}

	@Override
	public void onClick(View view) {
		ContentResolver cr = getActivity().getContentResolver();
		if (view.getId() == R.id.contact_delete) {
			core.deleteExistingContact(contact, cr);
		} else {
			// A new contact gets a null id; an existing one keeps its id, which
			// updateExistingContact receives.
			Contact edited = new Contact(contact == null ? null : contact.getId(), null);
			edited.setFirstName(firstName.getText().toString());
			edited.setLastName(lastName.getText().toString());
			// Example: existing addresses [a, b, c] with " d " typed give [d, b, c], and a new
			// contact gets just [d]. An empty field still gives one empty entry.
			edited.setSipAddresses(listOf(sipAddress.getText().toString(), contact == null ? null : contact.getSipAddresses()));
			edited.setPhoneNumbers(listOf(phoneNumber.getText().toString(), contact == null ? null : contact.getPhoneNumbers()));
			// Addresses are stored without "sip:"; the controller adds it back when it reads them.
			edited.removePrefixesFromSipAddresses();
			if (contact == null) {
				core.insertNewContact(edited, cr);
			} else {
				core.updateExistingContact(edited, cr);
			}
		}
		// Pops after either save or delete, back to the screen this editor was pushed over; the
		// content-resolver calls above have already run on the UI thread.
		getFragmentManager().popBackStack();
	}

	/**
	 * The field's value in place of the first of the contact's values; the others are kept, since
	 * the controller replaces all of them.
	 */
	private static List<String> listOf(String value, List<String> current) {
		List<String> list = new ArrayList<>();
		// Trimmed, so spaces around the typed value are not stored.
		list.add(value.trim());
		// With one value or fewer nothing follows the replaced one; subList(1, size) is every
		// value after the first.
		if (current != null && current.size() > 1) {
			list.addAll(current.subList(1, current.size()));
		}
		return list;
	}
}
