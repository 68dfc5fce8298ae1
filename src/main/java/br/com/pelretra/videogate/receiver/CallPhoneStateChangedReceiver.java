package br.com.pelretra.videogate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver class for phone call state changes. It currently ignores
 * every received broadcast.
 */
public class CallPhoneStateChangedReceiver extends BroadcastReceiver {

	/**
	 * The body is empty, so any broadcast delivered here is dropped without side effects.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
