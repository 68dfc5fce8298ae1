package br.com.pelretra.videogate.service;

/**
 * The CallState enum class represents all possible states during a call.
 */
public enum CallState {
	/**
	 * Reordering these constants changes their ordinal() values and compareTo ordering.
	 */
	IDLE,
	INCOMING_RECEIVED,
	RINGING,
	OUTGOING_START,
	OUTGOING_PROGRESS,
	OUTGOING_RING,
	CONNECTED, 
	RESUMED,
	PAUSED, 
	CLOSED,
	ERROR,
	REFUSED,
	PAUSED_REMOTE,
	UPDATED_REMOTE,
	UPDATED
}
