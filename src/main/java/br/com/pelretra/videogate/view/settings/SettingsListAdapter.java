/*
 * Builds one view per row of a string-array table for a settings screen, reading each widget's
 * starting value from the shared VideoIPMobileController instance. getView gives row 1 with a
 * label type its own address-and-status layout, and sends every other row through chooseCellType,
 * which inflates a layout by cell type and asks a reader for the current screen to supply the
 * value by position. Edits in number fields are range-checked and written back through the
 * controller, and emptying a field goes on to the redirect handling. The icon resource and the
 * last built view persist between calls so that setRegistrationIconResource and
 * notifyDataSetChanged can reach them.
 */
package br.com.pelretra.videogate.view.settings;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.SettingsController;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Account;
import br.com.pelretra.videogate.service.FragmentsAvailable;
import br.com.pelretra.videogate.util.Utils;

/**
 * Adapter for a settings list. Each row is a string array: element 0 is the cell type as a decimal
 * string and element 1 is the title. How a widget gets its value depends on both the row position
 * and fragmentAvailable.
 */
public class SettingsListAdapter extends BaseAdapter {

	private final String[][] data;
	private final Context context;
	private final LayoutInflater inflater;

	/**
	 * Position 1 shows the current address and registration icon instead of a title, but only when
	 * its row type is LABEL_CELL.
	 */
	private final int STATUS_SIP_ACCOUNT_POSITION = 1;
	private final int TYPE_INDEX = 0;
	private final int TITLE_INDEX = 1;
	/**
	 * Cell-type codes compared with element 0 of each row after it is parsed as an int; for
	 * example "3" gives an EditText cell.
	 */
	private final int SEPARATOR_CELL = 0;
	private final int LABEL_CELL = 1;
	private final int CHECKBOX_CELL = 2;
	private final int EDITTEXT_CELL = 3;
	private final int MULTIVALUE_CELL = 4;

	/**
	 * -1 means no icon has been chosen yet; getView then derives one from the account state the
	 * first time it draws the address row, and later draws reuse it until
	 * setRegistrationIconResource replaces it.
	 */
	private int iconResource = -1;
	/**
	 * Kept so setRegistrationIconResource can change the icon on the row already drawn.
	 */
	private ImageView registerIconImageView;

	private VideoIPMobileController core = VideoIPMobileController.getInstance();

	/**
	 * Read by setRespectiveCheckBoxPreference, which does nothing for a position whose box is
	 * null.
	 */
	private CheckBox shouldAlwaysRedirectCheckBox;
	private CheckBox shouldRedirectIfBusyCheckBox;
	private CheckBox shouldRedirectIfAwayCheckBox;

	/**
	 * The view most recently returned by getView; notifyDataSetChanged uses its context.
	 */
	private View viewOnResume;

	/**
	 * Picks which group of reader methods supplies widget values, so the same position means a
	 * different setting on each screen.
	 */
	private final FragmentsAvailable fragmentAvailable;

	public SettingsListAdapter(final String[][] data, final Context context, final FragmentsAvailable fragmentAvailable) {
		super();
		this.data = data;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fragmentAvailable = fragmentAvailable;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(final int position) {
		return data[position];
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final String[] row = data[position];
		// Element 0 must be a decimal string; parseInt throws NumberFormatException otherwise.
		final int type = Integer.parseInt(row[TYPE_INDEX]);
		View currentView = null;
		if (position == STATUS_SIP_ACCOUNT_POSITION && type == LABEL_CELL) {
			currentView = inflater.inflate(R.layout.settings_label_image_cell, parent, false);
			final TextView titleSIPAccount = currentView.findViewById(R.id.settings_current_address);
			this.registerIconImageView = currentView.findViewById(R.id.settings_register_icon);
			String addressName = null;
			// A null address shows a fixed placeholder string and leaves the icon as it is;
			// otherwise the address is shown together with the status icon.
			final String address = VideoIPMobileController.getInstance().getCurrentAddressWithoutPort();
			if (address == null) {
				addressName = context.getString(R.string.settings_account_content_cell);
			} else {
				addressName = address;
				if (iconResource == -1) {
					final Account account = this.core.getAccount();
					// An account that does not exist yet is shown as disconnected.
					if (account == null) {
						this.iconResource = R.drawable.led_disconnected;
					} else {
						this.iconResource = Utils.getIconForState(account.getState());
					}
				}
				registerIconImageView.setImageResource(iconResource);
			}
			titleSIPAccount.setText(addressName);
		} else {
			currentView = chooseCellType(type, convertView, parent, position);
			// Every layout that chooseCellType inflates must contain settingsTextView, which holds
			// the row title.
			final TextView title = currentView.findViewById(R.id.settingsTextView);
			title.setText(row[TITLE_INDEX]);
		}

		viewOnResume = currentView;
		return currentView;
	}

	private View chooseCellType(final int type, final View convertView, final ViewGroup parent, final int position) {
		View currentView = convertView;

		switch (type) {
		case SEPARATOR_CELL:
			currentView = inflater.inflate(R.layout.settings_separator_cell, parent, false);
			break;
		case LABEL_CELL:
			currentView = inflater.inflate(R.layout.settings_label_cell, parent, false);
			break;
		case CHECKBOX_CELL:
			currentView = inflater.inflate(R.layout.settings_custom_checkbox_cell, parent, false);

			final CheckBox checkBox = currentView.findViewById(R.id.settingsCheckBox);
			// The ticked state comes from setValueOnCheckBoxWidget, which chooses by screen and
			// then by position.
			checkBox.setChecked(setValueOnCheckBoxWidget(position, checkBox));

			break;
		case EDITTEXT_CELL:
			final View editTextLayout = inflater.inflate(R.layout.settings_custom_edittext_cell, parent, false);
			final EditText editText = editTextLayout.findViewById(R.id.settingsEditText);
			// The stored value is set before the watcher is attached, so filling the field does
			// not write the value back.
			editText.setText(setValueOnEditTextWidget(position, editText));

			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
					// Each change first saves the checked number, then, if the field is now empty,
					// clears the matching redirect preference.
					setPreferenceFromEditText(editTextLayout, position, editText);
					setRespectiveCheckBoxPreference(position, s.toString(), editTextLayout, parent);
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void afterTextChanged(final Editable s) {
				}
			});
			currentView = editTextLayout;
			break;
		case MULTIVALUE_CELL:
			currentView = inflater.inflate(R.layout.settings_custom_multivalue_cell, parent, false);
			final TextView summaryTextView = currentView.findViewById(R.id.settingsTextViewSummary);
			summaryTextView.setText(setValueOnMultivalueCell(position, summaryTextView));
			break;
		}

		return currentView;
	}

	/**
	 * Only the call and network screens supply a value; on any other screen this returns null.
	 */
	private String setValueOnEditTextWidget(final int position, final EditText editText) {
		String selectedItemString = null;
		switch (this.fragmentAvailable) {
		case SETTINGS_CALL:
			selectedItemString = setCallSettingsWidgetsValues(position, editText);
			break;

		case SETTINGS_NETWORK:
			selectedItemString = setNetworkSettingsWidgetsValues(position, editText);
			break;
		}
		return selectedItemString;
	}

	private String setValueOnMultivalueCell(final int position, final TextView summaryTextView) {
		String selectedItemString = null;
		switch (this.fragmentAvailable) {
		case SETTINGS_CALL:
			selectedItemString = setCallSettingsWidgetsValues(position, summaryTextView);
			break;

		case SETTINGS_NETWORK:
			selectedItemString = setNetworkSettingsWidgetsValues(position, summaryTextView);
			break;
		}
		return selectedItemString;
	}

	/**
	 * Starts as ticked, so screens without a case leave the box checked. On the call screen the
	 * string "1" means ticked and anything else, such as "0", means unticked. The network reader's
	 * string is parsed, so "1" gives true.
	 */
	private boolean setValueOnCheckBoxWidget(final int position, final CheckBox checkBox) {
		boolean checkBoxState = true;
		switch (this.fragmentAvailable) {
		case SETTINGS_ADVANCED:
			checkBoxState = setAdvancedSettingsWidgetsValues(position, checkBox);
			break;

		case SETTINGS_CALL:
			final String dtmf = setCallSettingsWidgetsValues(position, checkBox);
			if (dtmf.equals("1")) {
				checkBoxState = true;
			} else {
				checkBoxState = false;
			}
			break;

		case SETTINGS_AUDIO:
			checkBoxState = setAudioSettingsWidgetsValues(position, checkBox);
			break;

		case SETTINGS_NETWORK:
			checkBoxState = Integer.parseInt(setNetworkSettingsWidgetsValues(position, checkBox)) == 1;
			break;

		default:
			break;
		}
		return checkBoxState;
	}

	/**
	 * Positions 0 to 2 map to ringtone name, incoming-call timeout and DTMF. Any other position
	 * yields "1", so call-screen check boxes past position 2 show as ticked.
	 */
	private String setCallSettingsWidgetsValues(final int position, final View view) {
		String selectedItemString = null;
		switch (position) {
		case 0: // ring tone
			selectedItemString = core.getRingtoneName(view.getContext());
			break;
		case 1: // incoming call timeout
			selectedItemString = core.getIncomingCallTimeout(view.getContext());
			break;
		case 2: // dtmf
			selectedItemString = core.getDTMF(view.getContext());
			break;
		default:
			selectedItemString = "1";
			break;
		}
		return selectedItemString;
	}

	/**
	 * Position 0 is encoded as "1" or "0" so check-box code can parse it. Positions past 3 yield
	 * null.
	 */
	private String setNetworkSettingsWidgetsValues(final int position, final View view) {
		String selectedItemString = null;
		switch (position) {
		case 0:
			final int isWifiOnlyEnabled = core.isWifiOnlyEnabled(view.getContext()) ? 1 : 0;
			selectedItemString = isWifiOnlyEnabled + "";
			break;
		case 1:
			// SIP port
			selectedItemString = core.getSipPort();
			break;
		case 2:
			// Audio port range
			selectedItemString = core.getAudioRangePort();
			break;
		case 3:
			selectedItemString = core.getTransport();
			break;
		}
		return selectedItemString;
	}

	/**
	 * Positions 0 to 3 read background mode, start at boot, do-not-disturb and own-camera view;
	 * any other position stays unticked.
	 */
	private boolean setAdvancedSettingsWidgetsValues(final int position, final View view) {
		boolean checkBoxState = false;
		switch (position) {
		case 0:

			// Background mode
			checkBoxState = core.isBackgroundModeEnabled();
			break;
		case 1:
			// Start at boot
			checkBoxState = core.isStartAtBootEnabled();
			break;
		case 2:
			// NotDisturb

			checkBoxState = core.isNotDisturbEnabled();
			break;
		case 3:
			checkBoxState = core.showMyCamView();
			break;
		}
		return checkBoxState;
	}

	/**
	 * Position 0 reads echo cancellation, and position 2 is always ticked and disabled so it
	 * cannot be changed. Every other position is unticked.
	 */
	private boolean setAudioSettingsWidgetsValues(final int position, final View view) {
		boolean checkBoxState = false;
		switch (position) {
		case 0:
			checkBoxState = core.isEchoCancellationEnabled(view.getContext());
			break;

		case 2:
			((CheckBox) view).setEnabled(false);
			checkBoxState = true;
			break;
		}
		return checkBoxState;
	}

	/**
	 * Saves the number typed in the incoming-call timeout field or a port field, keeping it within
	 * the range that SettingsController defines.
	 */
	private void setPreferenceFromEditText(final View editTextLayout, final int position, final EditText editText) {
		// -1 marks empty text, so nothing is parsed and the defaults below apply. More digits than
		// an int holds count as the largest int, which the checks below treat as too high.
		int parsedValue = -1;
		int editTextValue = -1;
		if (!editText.getText().toString().isEmpty()) {
			try {
				parsedValue = Integer.parseInt(editText.getText().toString());
			} catch (NumberFormatException e) {
				parsedValue = Integer.MAX_VALUE;
			}
		}
		switch (this.fragmentAvailable) {
		case SETTINGS_CALL:
			// Empty text saves the default timeout, and other values are clamped. For example, too
			// many digits gives Integer.MAX_VALUE, which saves the maximum timeout.
			editTextValue = parsedValue == -1 ? SettingsController.DEFAULT_CALL_RECEIVED_TIMEOUT_VALUE : parsedValue;
			if (editTextValue < SettingsController.MINIMUM_CALL_RECEIVED_TIMEOUT_VALUE) {
				core.setIncomingCallTimeout(editTextLayout.getContext(), String.valueOf(SettingsController.MINIMUM_CALL_RECEIVED_TIMEOUT_VALUE));
			} else if (editTextValue > SettingsController.MAXIMUM_CALL_RECEIVED_TIMEOUT_VALUE) {
				core.setIncomingCallTimeout(editTextLayout.getContext(), String.valueOf(SettingsController.MAXIMUM_CALL_RECEIVED_TIMEOUT_VALUE));
			} else {
				core.setIncomingCallTimeout(editTextLayout.getContext(), editTextValue + "");
			}

			break;
		case SETTINGS_NETWORK:
			if (position == 1) {
				// For the SIP port, any value outside the port range is replaced by the default
				// SIP port rather than clamped. This includes -1 from empty text and
				// Integer.MAX_VALUE from too many digits.
				editTextValue = parsedValue < SettingsController.MINIMUM_PORT_VALUE || parsedValue > SettingsController.MAXIMUM_PORT_VALUE ? SettingsController.DEFAULT_SIP_PORT_VALUE : parsedValue;
				if (editTextValue < SettingsController.MINIMUM_PORT_VALUE) {
					core.setSipPort(SettingsController.MINIMUM_PORT_VALUE);
				} else if (editTextValue > SettingsController.MAXIMUM_PORT_VALUE) {
					core.setSipPort(SettingsController.MAXIMUM_PORT_VALUE);
				} else {
					core.setSipPort(editTextValue);
				}

			}
			if (position == 2) {
				// Unlike the SIP port, the audio port is clamped. Empty text saves the default
				// audio port, and too many digits saves the maximum port.
				editTextValue = parsedValue == -1 ? SettingsController.DEFAULT_AUDIO_PORT_VALUE : parsedValue;

				if (editTextValue < SettingsController.MINIMUM_PORT_VALUE) {
					core.setAudioRangePort(SettingsController.MINIMUM_PORT_VALUE);
				} else if (editTextValue > SettingsController.MAXIMUM_PORT_VALUE) {
					core.setAudioRangePort(SettingsController.MAXIMUM_PORT_VALUE);
				} else {
					core.setAudioRangePort(editTextValue);
				}
			}
			break;
		}
	}

	/**
	 * Acts only when the field has just become empty. Positions 0, 2 and 4 each untick one
	 * redirect box and clear its controller flag. The activity's redirect image is then shown or
	 * hidden according to core.shouldRedirect(). The image is not refreshed when the matching box
	 * is null; for other positions it still is.
	 */
	private void setRespectiveCheckBoxPreference(final int position, final String editTextString, final View editTextLayout, final ViewGroup parent) {
		if (!editTextString.isEmpty()) {
			return;
		}

		switch (position) {
		case 0:
			if (shouldAlwaysRedirectCheckBox == null) {
				return;
			}
			shouldAlwaysRedirectCheckBox.setChecked(false);
			core.setAlwaysRedirect(false);
			break;
		case 2:
			if (shouldRedirectIfBusyCheckBox == null) {
				return;
			}
			shouldRedirectIfBusyCheckBox.setChecked(false);
			core.setRedirectIfBusy(false);
			break;
		case 4:
			if (shouldRedirectIfAwayCheckBox == null) {
				return;
			}
			shouldRedirectIfAwayCheckBox.setChecked(false);
			core.setRedirectIfAway(false);
			break;
		default:
			break;
		}
		if (core.shouldRedirect()) {
			VideoGateActivity.instance().showCallRedirectingImage();
		} else {
			VideoGateActivity.instance().hideCallRedirectingImage();
		}
	}

	/**
	 * Stores the icon so that later draws of the address row use it, and updates the row at once
	 * if it has already been drawn.
	 */
	public void setRegistrationIconResource(final int iconResource) {
		this.iconResource = iconResource;
		if (registerIconImageView != null) {
			registerIconImageView.setImageResource(iconResource);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Reads the ringtone name using the context of the last view built by getView, once one is.
		if (viewOnResume != null) {
			setCallSettingsWidgetsValues(0, viewOnResume);
		}
	}

}
