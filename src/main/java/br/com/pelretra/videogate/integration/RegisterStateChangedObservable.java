/*
 * Holds the current registration state, starting at RegistrationNone; setState stores it and then
 * notifies each observer with a null argument, so observers must read getState themselves.
 */
package br.com.pelretra.videogate.integration;

import br.com.pelretra.videogate.service.RegistrationState;

import java.util.Observable;

public class RegisterStateChangedObservable extends Observable {
	private RegistrationState state = RegistrationState.RegistrationNone;
	
	public RegisterStateChangedObservable() {
		super();
	}
	
	public RegistrationState getState() {
		return state;
	}

	public void setState(RegistrationState state) {
		this.state = state;
		this.setChanged();
		this.notifyObservers();
	}
}
