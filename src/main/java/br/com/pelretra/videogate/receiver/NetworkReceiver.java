/*
 * Forwards each network broadcast to the controller's connectivityChanged, but only once the
 * controller has been instantiated.
 */
package br.com.pelretra.videogate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.com.pelretra.videogate.controller.VideoIPMobileController;

/**
 * Class to receive the network states information
 */
public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that arrive before that are dropped, not queued.
		if (VideoIPMobileController.isInstanciated())
			VideoIPMobileController.getInstance().connectivityChanged();
	}
}
