/*
 * Holds the current call state, starting at IDLE, and notifies registered observers on every
 * setState call, even when the value is unchanged.
 */
package br.com.pelretra.videogate.integration;

import br.com.pelretra.videogate.service.CallState;

import java.util.Observable;

public class CallStateChangedObservable extends Observable {
	private CallState state = CallState.IDLE;
	
	public CallStateChangedObservable() {
		super();
	}
	
	public CallState getState() {
		return state;
	}

	public void setState(CallState state) {
		this.state = state;
		this.setChanged();
		this.notifyObservers();
	}
}
