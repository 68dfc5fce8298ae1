/*
 * Adapts a list of Contact objects to a ListView, binding each row's name and photo. It offers
 * alphabet sections for fast scrolling through an optional AlphabetIndexer. The list and indexer
 * are replaced from outside with setData and setIndexer; the adapter itself never reloads or
 * notifies.
 */
package br.com.pelretra.videogate.view.contact;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.model.Contact;

import java.util.List;

/**
 * Lists contacts with their name and photo. It lists either every contact or only those with a
 * SIP address; ContactController fills it for the mode it reports.
 */
public class ContactsListAdapter extends BaseAdapter implements SectionIndexer {
	private final LayoutInflater inflater;
	/**
	 * Held by reference as given. A list swapped in through setData shows after the caller's
	 * notifyDataSetChanged.
	 */
	private List<Contact> contacts;
	private AlphabetIndexer indexer;
	/**
	 * Starts false, so every contact is listed until setVideoIPMobileContacts(true).
	 */
	private boolean videoIPMobileContacts = false;

	public ContactsListAdapter(Activity activity, List<Contact> contacts) {
		this.inflater = LayoutInflater.from(activity);
		this.contacts = contacts;
	}

	/**
	 * True when only contacts with a SIP address are listed.
	 */
	public boolean isVideoIPMobileContacts() {
		return videoIPMobileContacts;
	}

	public void setVideoIPMobileContacts(boolean sipOnly) {
		videoIPMobileContacts = sipOnly;
	}

	public void setIndexer(AlphabetIndexer indexer) {
		this.indexer = indexer;
	}

	public void setData(List<Contact> contacts) {
		// Does not call notifyDataSetChanged; the caller must.
		this.contacts = contacts;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Contact getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable across reloads.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given. Every field is set again, and a missing photo
		// falls back to the placeholder, so a recycled row never keeps an earlier contact's
		// picture.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.contact_cell, parent, false);
		Contact contact = getItem(position);
		((TextView) view.findViewById(R.id.contact_name)).setText(contact.getDisplayName());
		ImageView picture = view.findViewById(R.id.contact_picture);
		if (contact.getPhoto() != null) {
			picture.setImageBitmap(contact.getPhoto());
		} else {
			picture.setImageResource(R.drawable.unknown_small);
		}
		return view;
	}

	@Override
	public Object[] getSections() {
		// Without an indexer there are no sections, and every lookup maps to 0.
		return indexer == null ? new Object[0] : indexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return indexer == null ? 0 : indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return indexer == null ? 0 : indexer.getSectionForPosition(position);
	}
}
