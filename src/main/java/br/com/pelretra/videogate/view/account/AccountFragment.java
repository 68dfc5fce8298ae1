/*
 * Shows the account settings form, fills it from the controller's stored account, and on save
 * checks the input, stores a new Account and asks the controller to register it. onCreateView
 * fetches the controller, binds the views, wires the two buttons, greys the inputs and loads the
 * data, in that order, since each later step uses fields set by findComponents. Save and cancel
 * both leave by popping the fragment back stack. A failed check instead shows one alert message
 * and keeps the form open.
 */
package br.com.pelretra.videogate.view.account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.AccountController;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.model.Account;

/**
 * Class to show and manage the account settings
 */
public class AccountFragment extends Fragment implements View.OnClickListener {

	/**
	 * Shared controller taken in onCreateView; every later method uses it, so none of them may run
	 * before the view is created.
	 */
	private VideoIPMobileController controller = null;
	private TextView saveButton = null;
	private TextView cancelButton = null;
	private EditText usernameEditText = null;
	private EditText passwordEditText = null;
	private EditText domainEditText = null;
	private EditText secondDomainEditText = null;
	private EditText proxyEditText = null;
	private EditText registerTimeIntervalEditText = null;
	private EditText expireTimeoutEditText = null;
	private CheckBox enableAccountCheckBox = null;
	private CheckBox outboundProxyCheckBox = null;
	private EditText gateNumberEditText = null;
	private EditText doorLockNumberEditText = null;
	private Spinner intervalTimeDigitsSpinner = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.account, container, false);

		controller = VideoIPMobileController.getInstance();

		findComponents(view);
		setComponentsListener();
		setInputColorFont();
		setData();

		return view;
	}

	/**
	 * Finds the view components
	 */
	private void findComponents(View view) {
		saveButton = view.findViewById(R.id.account_button_save);
		cancelButton = view
				.findViewById(R.id.account_button_cancel);
		usernameEditText = view
				.findViewById(R.id.account_edittext_username);
		passwordEditText = view
				.findViewById(R.id.account_edittext_password);
		domainEditText = view
				.findViewById(R.id.account_edittext_domain);
		secondDomainEditText = view
				.findViewById(R.id.account_edittext_secound_domain);
		proxyEditText = view
				.findViewById(R.id.account_edittext_proxy);
		registerTimeIntervalEditText = view
				.findViewById(R.id.account_edittext_register_expire_timeout);
		expireTimeoutEditText = view
				.findViewById(R.id.account_edittext_expire_timeout);
		enableAccountCheckBox = view
				.findViewById(R.id.account_checkbox_enable_account);
		outboundProxyCheckBox = view
				.findViewById(R.id.account_checkbox_outbound_proxy);
		gateNumberEditText = view
				.findViewById(R.id.account_edittext_gate_number);
		doorLockNumberEditText = view
				.findViewById(R.id.account_edittext_door_lock_number);
		intervalTimeDigitsSpinner = view
				.findViewById(R.id.account_spinner_interval_time_digits);

		// The spinner's entries come from a string array resource; their item ids are what
		// onButtonSaveClicked passes to the controller to get the digit interval.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity().getApplicationContext(),
				R.array.account_settings_interval_time,
				android.R.layout.simple_spinner_dropdown_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		intervalTimeDigitsSpinner.setAdapter(adapter);
	}

	/**
	 * Set the components listeners to handles user interactions
	 */
	private void setComponentsListener() {
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * Set the font color of the input fields
	 */
	private void setInputColorFont() {
		usernameEditText.setTextColor(Color.GRAY);
		passwordEditText.setTextColor(Color.GRAY);
		domainEditText.setTextColor(Color.GRAY);
		secondDomainEditText.setTextColor(Color.GRAY);
		proxyEditText.setTextColor(Color.GRAY);
		registerTimeIntervalEditText.setTextColor(Color.GRAY);
		expireTimeoutEditText.setTextColor(Color.GRAY);
		gateNumberEditText.setTextColor(Color.GRAY);
		doorLockNumberEditText.setTextColor(Color.GRAY);
	}

	/**
	 * The event handler method of save button
	 */
	private void onButtonSaveClicked() {

		// Empty numeric fields are filled first so the parseInt calls below do not fail on empty
		// text. A number too long for an int is taken as 0, out of range, so the checks reject it.
		this.setDefaultFieldValues();

		String username = usernameEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		String domain = domainEditText.getText().toString();
		String secondDomain = secondDomainEditText.getText().toString();
		String proxy = proxyEditText.getText().toString();
		int registerTimeInterval = 0;
		int expireTimeout = 0;
		try {
			registerTimeInterval = Integer
					.parseInt(registerTimeIntervalEditText.getText().toString());
		} catch (NumberFormatException e) {
		}
		try {
			expireTimeout = Integer.parseInt(expireTimeoutEditText.getText()
					.toString());
		} catch (NumberFormatException e) {
		}
		boolean enableAccount = enableAccountCheckBox.isChecked();
		boolean outboundProxy = outboundProxyCheckBox.isChecked();
		String gateNumber = gateNumberEditText.getText().toString();
		String doorLockNumber = doorLockNumberEditText.getText().toString();
		// Every failing check below sets isValid to false and overwrites message, so only the last
		// failure is reported: an empty username together with an expire timeout of 0 shows only
		// the expire timeout message.
		boolean isValid = true;
		String message = null;

		
		// The three required fields are tested first; when any of them is empty, no domain format
		// check runs.
		if(username.isEmpty() || password.isEmpty() || domain.isEmpty()){
			isValid = false;
			message = getString(R.string.account_validate_required_fields);
		}else if(domain!=null && secondDomain.isEmpty()){
			// With no second domain, only the first domain is checked.
			if(!controller.isDomainValid(domain)){
				isValid = false;
				message = getString(R.string.account_validate_domain_field);
			}
		}else if(!controller.isDomainValid(domain) || !controller.isDomainValid(secondDomain)){
			isValid = false;
			// When a second domain is given, both domains must pass; if both fail, the second
			// domain's message is the one chosen.
			if(!controller.isDomainValid(secondDomain)){
				message = getString(R.string.account_validate_domain_secound_domain_field);
			}else if(!controller.isDomainValid(domain)){
				message = getString(R.string.account_validate_domain_field);
			}
		}
		
		// The proxy is optional: an empty value skips this check.
		if(!proxy.isEmpty() && !controller.isDomainValid(proxy)){
			isValid = false;
			message = getString(R.string.account_validate_proxy_field);
		}
		
		// The range is 1 to the maximum, inclusive. An out-of-range value is also replaced in the
		// field by the default, so the user sees a usable value once the alert closes.
		if(registerTimeInterval < 1 || registerTimeInterval > AccountController.REGISTER_TIME_INTERVAL_MAX_VALUE){
			isValid = false;
			registerTimeIntervalEditText.setText(String.valueOf(AccountController.REGISTER_TIME_INTERVAL_DEFAULT_VALUE));
			message = getString(R.string.account_validate_register_interval_field);
		}
		
		// Same inclusive range rule as above, with the expire timeout's own maximum and default.
		if(expireTimeout < 1 || expireTimeout > AccountController.EXPIRE_TIMEOUT_MAX_VALUE){
			isValid = false;
			expireTimeoutEditText.setText(String.valueOf(AccountController.EXPIRE_TIMEOUT_DEFAULT_VALUE));
			message = getString(R.string.account_validate_expire_timeout_field);
		}
		
		if(isValid){
			final Account sipAccount = new Account();
			sipAccount.setUsername(username);
			sipAccount.setPassword(password);
			sipAccount.setDomain(domain);
			sipAccount.setSecondDomain(secondDomain);
			sipAccount.setProxy(proxy);
			sipAccount.setRegisterTimeInterval(registerTimeInterval);
			sipAccount.setExpireTimeout(expireTimeout);
			sipAccount.setEnableAccount(enableAccount);
			sipAccount.setOutboundProxy(outboundProxy);
			sipAccount.setGateNumber(gateNumber);
			sipAccount.setDoorLockNumber(doorLockNumber);
			// The controller maps the selected item id to the interval, and setData maps back with
			// getPositionFromTimeInterval, so both mappings must agree.
			sipAccount.setTimeIntervalDigit(controller.getTimeIntervalDigits(intervalTimeDigitsSpinner.getSelectedItemId()));
			
			
			Account actual = controller.getAccount();
			// Declared final so the Runnable below can read it.
			final boolean forced;
			// A field counts as changed only if its stored value is non-empty and differs from the
			// new one: stored username x and new username y force re-registration, while filling
			// in a previously empty username does not. Proxy, timers and the other settings never
			// force it.
			if(actual!=null && 
				((!actual.getUsername().isEmpty() && !actual.getUsername().equals(sipAccount.getUsername())) || 
				(!actual.getPassword().isEmpty() && !actual.getPassword().equals(sipAccount.getPassword())) || 
				(!actual.getDomain().isEmpty() && !actual.getDomain().equals(sipAccount.getDomain())) || 
				(!actual.getSecondDomain().isEmpty() && !actual.getSecondDomain().equals(sipAccount.getSecondDomain())))){
				forced = true;
			}else{
				forced = false;
			}
			
			// A failure here is logged and the form stays open: no toast, registration or leaving
			// the screen.
			try {
				controller.setAccount(sipAccount);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			// The toast is shown before registration starts, so it confirms the save, not a
			// successful registration.
			controller.showToastMessage(getString(R.string.account_notification_save));
			
			// onClick runs on the UI thread, and runOnUiThread runs the task at once when called
			// there, so registration starts before the back stack is popped.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					controller.registerForcedAccount(sipAccount, forced);
				}
			});

			// The form is left only after a successful save.
			getFragmentManager().popBackStack();
		}else{
			controller.showAlertDialog(getActivity(),
					message);
		}
	}
	
	/**
	 * Set the default value to empty fields
	 */
	private void setDefaultFieldValues(){
		// Only empty fields get defaults; text the user already typed, valid or not, is left for
		// the checks in onButtonSaveClicked.
		if(this.gateNumberEditText.length() == 0){
			this.gateNumberEditText.setText(getActivity().getString(R.string.default_gate_number));
		}
		
		if(this.doorLockNumberEditText.length() == 0){
			this.doorLockNumberEditText.setText(getActivity().getString(R.string.default_door_lock_number));
		}
		
		if(this.registerTimeIntervalEditText.length() == 0){
			this.registerTimeIntervalEditText.setText(getActivity().getString(R.string.default_register_time_interval));
		}
		
		if(this.expireTimeoutEditText.length() == 0){
			this.expireTimeoutEditText.setText(getActivity().getString(R.string.default_expire_timeout));
		}
	}

	/**
	 * The event handler method of cancel button
	 */
	private void onButtonCancelClick() {
		getFragmentManager().popBackStack();
	}

	/**
	 * Returns true when a stored account filled the form, and false when the form keeps its blank
	 * inputs.
	 */
	private boolean setData() {
		Account account = controller.getAccount();

		if (account != null) {
			usernameEditText.setText(account.getUsername());
			passwordEditText.setText(account.getPassword());
			domainEditText.setText(account.getDomain());
			secondDomainEditText.setText(account.getSecondDomain());
			proxyEditText.setText(account.getProxy());
			registerTimeIntervalEditText.setText(String.valueOf(account
					.getRegisterTimeInterval()));
			expireTimeoutEditText.setText(String.valueOf(account
					.getExpireTimeout()));
			enableAccountCheckBox.setChecked(account.isEnableAccount());
			outboundProxyCheckBox.setChecked(account.isOutboundProxy());
			gateNumberEditText.setText(account.getGateNumber());
			doorLockNumberEditText.setText(account.getDoorLockNumber());
			intervalTimeDigitsSpinner.setSelection(account
					.getPositionFromTimeInterval());
			return true;
		} else {
			// Without a stored account, the spinner starts at the third entry, position 2.
			intervalTimeDigitsSpinner.setSelection(2);
			return false;
		}
	}

	@Override
	public void onClick(View view) {
		// Only the save and cancel buttons register this listener, so no other id reaches this
		// switch.
		switch (view.getId()) {
		case R.id.account_button_cancel:
			onButtonCancelClick();
			break;
		case R.id.account_button_save:
			onButtonSaveClicked();
			break;
		}

	}

	@Override
	public void onResume() {
		// ADJUST_RESIZE resizes the window for the keyboard while this form shows; onPause puts
		// back ADJUST_PAN, so other screens keep panning.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The keyboard can only be hidden through a focused view's window token, hence the null
		// check.
		if (getActivity().getCurrentFocus() != null) {
			((InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(
							getActivity().getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
}
