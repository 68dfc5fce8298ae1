/*
 * Collects the calls exchanged with one correspondent and keeps the first call added as lastCall.
 * The display name is derived from that call on each read: the caller side for incoming calls and
 * the callee side otherwise. It falls back to the username part of the address, then to an empty
 * string.
 */
package br.com.pelretra.videogate.model;

import br.com.pelretra.videogate.util.Utils;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class History implements Serializable {
	private static final long serialVersionUID = -5886569460766378912L;
	
	private String displayName;
	/**
	 * Transient, so only displayName survives serialization.
	 */
	private transient Call lastCall;
	private transient List<Call> callsOfContact;

	public History() {
		super();
		displayName = null;
		lastCall = null;
		callsOfContact = null;
	}

	public String getDisplayName() {
		// Recomputed on every read. With no call added, this returns whatever displayName already
		// holds, which is null for a new instance.
		setCorrespondentDisplayName();
		return displayName;
	}

	public int getOccurences() {
		// 0 until the first call is added.
		if (callsOfContact != null)
			return callsOfContact.size();
		else
			return 0;
	}

	public Call getLastCallLog() {
		return lastCall;
	}

	public void addCallLogInOccurences(Call callLog) {
		if (callsOfContact == null) {
			callsOfContact = new Vector<Call>();
			this.lastCall = callLog; // set only for the first call added
		}
		this.callsOfContact.add(callLog);
	}

	public List<Call> getCallsOfContactList() {
		return callsOfContact;
	}
	
	private void setCorrespondentDisplayName() {
		String correspondentEndPoint = null;
		if (lastCall != null) {
			if (lastCall.getDirection() == Call.CallDirection.INCOMING) {
				correspondentEndPoint = lastCall.getCaller();
				displayName = lastCall.getCallerDisplayName();
			} else {
				correspondentEndPoint = lastCall.getCallee();
				displayName = lastCall.getCalleeDisplayName();
			}
			if (displayName == null || displayName.equals("")) {
				if (correspondentEndPoint != null) {
					displayName = Utils.getUsernameFromAddress(correspondentEndPoint);
				} else {
					displayName = "";
				}
			}
		}
	}
}
