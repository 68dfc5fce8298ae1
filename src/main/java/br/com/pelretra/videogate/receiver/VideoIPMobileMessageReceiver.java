/*
 * Relays each received broadcast intent to a single listener that callers set on the public field;
 * when no listener is set, the broadcast is dropped.
 */
package br.com.pelretra.videogate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver class to manager the incoming calls notifications and event handlers
 */
public class VideoIPMobileMessageReceiver extends BroadcastReceiver {

	public interface BroadcastListener {

		void onBroadcastReceiver(Intent intent);
	}

	public BroadcastListener broadcastReceiver;

	/**
	 * Default constructor
	 */
	public VideoIPMobileMessageReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The field is read once into a local, so the null check and the call use the same
		// listener even if the field is reassigned between them.
		BroadcastListener broadcastReceiver = this.broadcastReceiver;
		if (broadcastReceiver != null) {
			broadcastReceiver.onBroadcastReceiver(intent);
		}
	}
}
