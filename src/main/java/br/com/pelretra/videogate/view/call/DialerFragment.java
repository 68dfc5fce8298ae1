/*
 * Dialer screen where keypad buttons append their labels to the address field. The erase button
 * removes the last character, or all of them on a long press, and the call and gate buttons hand
 * the field to the controller's sendCall. onCreateView builds the view, stores the fragment for
 * instance(), and enables the gate button from the account's registration state; VideoGateActivity
 * is told about the fragment in onAttach and onResume. Text changes in the field toggle the call
 * button. newOutgoingCall takes an address from an external intent and starts the call directly.
 */
package br.com.pelretra.videogate.view.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.SettingsController;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.service.FragmentsAvailable;
import br.com.pelretra.videogate.service.RegistrationState;

public class DialerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Set in onCreateView and never cleared, so instance() returns null until the first view has
	 * been created.
	 */
	private static DialerFragment instance;
	private CallButtonUI callButton;
	private Button gateButton;
	private CallButtonUI erase;
	private EditText mAddress;
	private VideoIPMobileController core = null;
	private Account sipAccount = null;
	public boolean mVisible = false;
	/**
	 * When true, onResume empties the address; when false, one resume keeps the text and the flag
	 * goes back to true.
	 */
	private boolean shouldEmptyAddressField = true;

	public static DialerFragment instance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.dialer, container, false);

		mAddress = view.findViewById(R.id.Address);
		mAddress.addTextChangedListener(listenerChangeText());

		TableLayout dialerLayout = view.findViewById(R.id.dialerDigits);

		setDigitsListener(dialerLayout);

		erase = view.findViewById(R.id.Erase);
		erase.setOnClickListener(this);
		erase.setOnLongClickListener(this);

		core = VideoIPMobileController.getInstance();
		sipAccount = core.getAccount();

		callButton = view.findViewById(R.id.Call);
		callButton.setOnClickListener(this);
		// Starts disabled because the field is empty; the text watcher turns it on once characters
		// are inserted.
		callButton.setEnabled(false);

		gateButton = view.findViewById(R.id.Portaria);
		gateButton.setOnClickListener(this);
		gateButton.setEnabled(false);

		// The gate button is usable only when an account exists and its state is RegistrationOk;
		// with no account it stays disabled.
		if(sipAccount != null) {
				gateButton.setEnabled(sipAccount.getState() == RegistrationState.RegistrationOk);
		}

		// The incoming timeout setting is pushed to the running service only when it differs from
		// the default.
		int callTimeOut = Integer.valueOf(core.getIncomingCallTimeout(getActivity().getApplicationContext()));
		if (callTimeOut != SettingsController.DEFAULT_CALL_RECEIVED_TIMEOUT_VALUE) {
			VideoIPMobileController.getVideoIPMobileServiceNotDestroyedOrNull().setIncomingTimeout(callTimeOut);
		}

		return view;
	}

	/**
	 * Both callbacks set the call button from the change's count argument, and onTextChanged runs
	 * last, so its result stands: typing a digit (count 1) enables the button, erasing one (count
	 * 0) disables it.
	 */
	private TextWatcher listenerChangeText() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The watcher is attached before callButton is looked up, so changes made before
				// then leave the button alone.
				if (callButton != null) {
					if (count > 0) {
						callButton.setEnabled(true);
					} else {
						callButton.setEnabled(false);
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(callButton != null) {
					if (count > 0) {
						callButton.setEnabled(true);
					} else {
						callButton.setEnabled(false);
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) { }
		};
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (VideoGateActivity.isInstanciated()) {
			VideoGateActivity.instance().updateDialerFragment(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (VideoGateActivity.isInstanciated()) {
			VideoGateActivity.instance().selectMenu(FragmentsAvailable.DIALER);
			VideoGateActivity.instance().updateDialerFragment(this);
		}
		if (shouldEmptyAddressField) {
			mAddress.setText("");
		} else {
			shouldEmptyAddressField = true;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// No break: after the gate number is written, control falls into the Call case so
			// sendMessage dials that number.
			case R.id.Portaria:
				// Fills in the gate number and places the call
				mAddress.setText(sipAccount.getGateNumber());
			case R.id.Call:
				sendMessage(view);
				break;
			case R.id.Digit00:
			case R.id.Digit1:
			case R.id.Digit2:
			case R.id.Digit3:
			case R.id.Digit4:
			case R.id.Digit5:
			case R.id.Digit6:
			case R.id.Digit7:
			case R.id.Digit8:
			case R.id.Digit9:
			case R.id.DigitHash:
			case R.id.DigitStar:
				// The button's own label, for example "5" or "#", is appended, so each label must
				// be exactly the text to dial.
				String text = ((Button) view).getText().toString();
				mAddress.append(text);
				break;
			case R.id.Erase:
				deleteDigit();
				break;
			default:
				break;
		}
	}

	/**
	 * Removes the last character by rebuilding the text: "123" becomes "12" and the cursor goes to
	 * index 2, the new end. An empty field is left as it is.
	 */
	private void deleteDigit() {
		String typed = mAddress.getText().toString();
		if (typed.length() > 0) {
			int eraseIndex = typed.length() - 1;
			mAddress.setText(typed.substring(0, eraseIndex));
			mAddress.setSelection(eraseIndex);
			mAddress.setCursorVisible(true);
		}
	}

	public void setCallButtonEnabled(boolean enabled){
		callButton.setEnabled(enabled);
	}

	public void setGateButtonEnabled(boolean enabled) {
		gateButton.setEnabled(enabled);
	}

	private void setDigitsListener(TableLayout tableLayout) {
		setTableLayoutItemClickListener(tableLayout);
	}

	/**
	 * Every child of the digits table must be a TableRow, or the cast throws. Every cell gets this
	 * fragment as its click listener, and onClick then dispatches by view id.
	 */
	private void setTableLayoutItemClickListener(TableLayout dialerLayout) {
		for (int row = 0; row < dialerLayout.getChildCount(); row++) {
			TableRow tableRow = (TableRow) dialerLayout.getChildAt(row);
			int cols = tableRow.getChildCount();
			for (int col = 0; col < cols; col++) {
				View button = tableRow.getChildAt(col);
				button.setOnClickListener(this);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Cleaning the search text field
		mAddress.getEditableText().clear();
		mAddress.setText("");
		// Returning true consumes the long press, so the erase button's normal click does not also
		// fire.
		return true;
	}

	public void clearDisplayedName() {
		mAddress.getEditableText().clear();
		mAddress.setText("");
	}

	public void newOutgoingCall(Intent intent) {
		// Nothing happens without an intent carrying a data URI.
		if (intent == null || intent.getData() == null) {
			return;
		}
		String scheme = intent.getData().getScheme();
		if (scheme.startsWith("imto")) {
			String uri = "sip:";
			uri += intent.getData().getLastPathSegment();
			mAddress.setText(uri);
		} else {
			if (scheme.startsWith("call") || scheme.startsWith("sip")) {
				mAddress.setText(intent.getData().getSchemeSpecificPart());
			} else {
				mAddress.setText(intent.getData().getSchemeSpecificPart());
			}
		}

		// The address is read back before clearDisplayedName empties the field, and the call uses
		// this copy.
		String address = mAddress.getText().toString();
		clearDisplayedName();

		// With the data cleared, a later call with the same intent stops at the first check
		// instead of dialing again.
		intent.setData(null);
		VideoIPMobileController.getInstance().newOutgoingCall(getActivity().getApplicationContext(), address);
	}

	private void sendMessage(View view) {
		// The controller receives the EditText itself, not its text, along with this fragment.
		core.sendCall(view, mAddress, this);
	}

	public void showMessageConnectionError(View view, int message) {
		// Resolves the string resource id and has the controller show the text as a toast.
		core.showToastMessage(getString(message));
	}
}
