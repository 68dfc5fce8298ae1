/*
 * Shows the account's registration state as an LED icon and text, plus the current address, on the
 * main screen. onCreateView draws the account's state when the view is made. Later changes arrive
 * through onRegistrationStateChanged, which redraws and then passes the same state on to
 * VideoGateActivity so the dialer's gate button follows it.
 */
package br.com.pelretra.videogate.view.status;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.service.RegistrationState;
import br.com.pelretra.videogate.util.Utils;

/**
 * Status bar of the main screen: the registration LED, the state in words and the current
 * account address.
 */
public class StatusFragment extends Fragment {
	private ImageView led;
	private TextView stateText;
	private TextView address;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.status, container, false);
		led = view.findViewById(R.id.status_led);
		stateText = view.findViewById(R.id.status_text);
		address = view.findViewById(R.id.status_address);

		Account account = VideoIPMobileController.getInstance().getAccount();
		// No account yet reads as RegistrationNone.
		showState(account == null ? RegistrationState.RegistrationNone : account.getState());
		return view;
	}

	/**
	 * Also called from the registration timer's thread, so the views are updated on the UI
	 * thread.
	 */
	public void onRegistrationStateChanged(final RegistrationState state) {
		// When detached there is no activity to post to, so the change is dropped; onCreateView
		// reads the account's state again when the view is recreated.
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showState(state);
				// Passed on after the redraw, in the same UI-thread runnable.
				if (VideoGateActivity.isInstanciated()) {
					VideoGateActivity.instance().onRegistrationStateChanged(state);
				}
			}
		});
	}

	private void showState(RegistrationState state) {
		// The views are null before onCreateView, so there is nothing to draw yet.
		if (led == null) {
			return;
		}
		led.setImageResource(Utils.getIconForState(state));
		// Any state other than the three matched below, including RegistrationNone, shows the none
		// text.
		int text = R.string.status_none;
		if (state == RegistrationState.RegistrationOk) {
			text = R.string.status_ok;
		} else if (state == RegistrationState.RegistrationProgress) {
			text = R.string.status_progress;
		} else if (state == RegistrationState.RegistrationFailed) {
			text = R.string.status_failed;
		}
		stateText.setText(text);
		// The address is read fresh on every redraw, and null shows as blank.
		String current = VideoIPMobileController.getInstance().getCurrentAddress();
		address.setText(current == null ? "" : current);
	}
}
