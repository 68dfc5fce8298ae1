/*
 * Serializable contact with an id, names, an optional photo, and lists of phone numbers and SIP
 * addresses. Equality and hash use only the id. The photo fields are transient and are lost on
 * serialization. refresh reloads the numbers, addresses and display name through
 * VideoIPMobileController, and the list getters create empty lists on demand and strip blank
 * entries.
 */
package br.com.pelretra.videogate.model;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import br.com.pelretra.videogate.controller.VideoIPMobileController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Contact implements Serializable {	
	private String id;
	private String firstName;
	private String lastName;
	private String displayName;
	/**
	 * Transient fields are not serialized, so photoUri and photo are null after deserialization.
	 */
	private transient Uri photoUri;
	private transient Bitmap photo;
	
	private List<String> phoneNumbers;
	private List<String> sipAddresses;
	
	public Contact() {
		
	}
	
	public Contact(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}
	
	public Contact(String id, String displayName, Bitmap photo) {
		this.id = id;
		this.displayName = displayName;
		this.photo = photo;
	}
	
	public String getId() {
		return id;
	}	
	
	public String getFirstName() {
		return firstName;
	}
	
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	
	public String getDisplayName() {
		// Without a stored display name, the first and last names are joined with a space on each
		// read; nothing is cached.
		if (displayName == null) return firstName + " " + lastName;
		return displayName;
	}

	public Uri getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(Uri photoUri) {
		this.photoUri = photoUri;
	}
	
	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public List<String> getPhoneNumbers() {
		if (phoneNumbers == null) {
			phoneNumbers = new ArrayList<String>();
		}
		// List.remove(Object) drops only the first match, so each call removes at most one null
		// and one empty string. The list is changed in place and the same instance is returned.
		phoneNumbers.remove(null);
		phoneNumbers.remove("");
		return phoneNumbers;
	}
	
	public void setPhoneNumbers(List<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}
	
	public List<String> getSipAddresses() {
		if (sipAddresses == null) {
			sipAddresses = new ArrayList<String>();	
		}
		sipAddresses.remove(null);
		sipAddresses.remove("");
		return sipAddresses;
	}
	
	public void setSipAddresses(List<String> sipAddresses) {
		this.sipAddresses = sipAddresses;
	}
	
	public void removePrefixesFromSipAddresses() {
		// Calling getSipAddresses in the loop condition makes sure the list exists and has been
		// cleaned before the field is indexed directly; each address is replaced in place.
		for(int i = 0; i < getSipAddresses().size(); i++) {
			sipAddresses.set(i, VideoIPMobileController.getInstance().removeSipPrefix(sipAddresses.get(i)));
		}
	}

	public void refresh(ContentResolver contentResolver){
		// All three values are replaced by what the controller returns for this id: numbers first,
		// then addresses, then the name.
		this.phoneNumbers = VideoIPMobileController.getInstance().extractContactNumbers(id, contentResolver);
		this.sipAddresses = VideoIPMobileController.getInstance().extractContactAddresses(id, contentResolver);
		this.displayName = VideoIPMobileController.getInstance().refreshContactName(contentResolver, id);
	}

	@Override
	public String toString() {
		return "Contact{" +
				"id='" + id + '\'' +
				", firstName='" + firstName + '\'' +
				", lastName='" + lastName + '\'' +
				", displayName='" + displayName + '\'' +
				", photoUri=" + photoUri +
				", photo=" + photo +
				", phoneNumbers=" + phoneNumbers +
				", sipAddresses=" + sipAddresses +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Contact contact = (Contact) o;
		// Contacts with the same id are equal even if their names or numbers differ; two null ids
		// also compare equal.
		return Objects.equals(id, contact.id);
	}

	@Override
	public int hashCode() {
		// Hashes only the id, matching equals.
		return Objects.hash(id);
	}
}
