/*
 * Shows the detail screen for one call-history entry. onCreateView first reads the History passed
 * in the arguments. displayHistoryDetail then turns it into four parallel string lists, plus a
 * name, an address, a photo and a contact flag, all kept in fields. Only after that is the view
 * inflated and filled. displayHistory writes the header and hands the lists to
 * HistoryDetailAdapter, which draws one non-clickable row per call. The dial-back and add-contact
 * buttons pass sipUri to the hosting activity.
 */
package br.com.pelretra.videogate.view.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.model.Contact;
import br.com.pelretra.videogate.model.History;
import br.com.pelretra.videogate.service.FragmentsAvailable;
import br.com.pelretra.videogate.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class HistoryDetailFragment extends Fragment implements View.OnClickListener {

	/**
	 * Address from the most recent call: the caller when it was incoming, otherwise the callee. It
	 * feeds the header, dial-back and add-contact.
	 */
	private String sipUri;
	private String displayName;
	/**
	 * When null, dial-back passes no picture Uri to the dialer.
	 */
	private String pictureUri;
	private Bitmap bitmap;

	/**
	 * The four lists are parallel: index i in each describes the same call, in the history's
	 * call-list order, and the adapter reads them by row position.
	 */
	private ArrayList<String> callTimeArray;
	private ArrayList<String> callDateArray;
	private ArrayList<String> callDirectionArray;
	private ArrayList<String> callStatusArray;
	/**
	 * True only when a contact with a non-null display name matched; the add-to-contacts controls
	 * are then made invisible.
	 */
	boolean hasContactName;

	private ImageView contactPicture;
	private TextView contactName;
	private TextView contactAddress;
	private ImageView dialBack;
	private ImageView addToContacts;
	private TextView addContact;
	private VideoIPMobileController softphoneCore;
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The "history" argument must be present. displayHistoryDetail runs before inflation
		// because the setup below reads the fields it fills.
		Bundle extras = getArguments();
		History history = (History) extras.getSerializable("history");
		displayHistoryDetail(history);

		view = inflater.inflate(R.layout.history_detail, container, false);

		dialBack = view.findViewById(R.id.dialBack);
		dialBack.setOnClickListener(this);
		addToContacts = view.findViewById(R.id.addToContacts);
		addToContacts.setOnClickListener(this);
		addContact = view.findViewById(R.id.addContact);
		
		// INVISIBLE rather than GONE keeps the buttons' space in the layout.
		if (hasContactName) {
			addToContacts.setVisibility(View.INVISIBLE);
			addContact.setVisibility(View.INVISIBLE);
		}
		
		contactPicture = view.findViewById(R.id.contactPicture);
		contactName = view.findViewById(R.id.contactName);
		// The username part of the address is used only when neither the history nor a contact
		// supplied a name and the flag is set; otherwise the header falls back to the full sipUri.
		if (displayName == null && getResources().getBoolean(R.bool.only_display_username_if_unknown)) {
			displayName = Utils.getUsernameFromAddress(sipUri);
		}
		
		contactAddress = view.findViewById(R.id.contactAddress);
		// Must run after the views above are found, since it writes into them.
		displayHistory(callTimeArray, callDateArray, callStatusArray, callDirectionArray, bitmap);
		setListViewSize();

		return view;
	}

	private void displayHistory(ArrayList<String> callTimeList, ArrayList<String> callDate, ArrayList<String> callStatus, ArrayList<String> callDirection, Bitmap bitmap) {
		contactName.setText(displayName != null ? displayName : sipUri);

		// The never_display_sip_addresses flag is also applied on the add-contact path, so both
		// show the same username-only form.
		if (getResources().getBoolean(R.bool.never_display_sip_addresses)) {
			contactAddress.setText(Utils.getUsernameFromAddress(sipUri));
		} else {
			contactAddress.setText(sipUri);
		}
		
		ListView logsListView = view.findViewById(R.id.logs);
		// The adapter takes the lists in date, time, status, direction order, matching its
		// constructor rather than this method's parameter order.
		logsListView.setAdapter(new HistoryDetailAdapter(getActivity().getApplicationContext(), callDate, callTimeList, callStatus, callDirection));

		// Without a contact photo, the layout's default image stays.
		if (bitmap != null) {
			contactPicture.setImageBitmap(bitmap);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The menu highlight is skipped when the activity is not yet created.
		if (VideoGateActivity.isInstanciated())
			VideoGateActivity.instance().selectMenu(FragmentsAvailable.HISTORY_DETAIL);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialBack) {
			VideoGateActivity.instance().setAddressGoToDialerAndCall(sipUri, displayName, pictureUri != null ? Uri.parse(pictureUri) : null);

		} else if (id == R.id.addToContacts) {
			String uri = sipUri;
			// Same username-only rule as the header, so the contact editor receives the form the
			// user sees.
			if (getResources().getBoolean(R.bool.never_display_sip_addresses)) {
				uri = Utils.getUsernameFromAddress(sipUri);
			}
			VideoGateActivity.instance().displayContactsForEdition(uri);
		}

	}

	public void displayHistoryDetail(History history) {

		Call mostRecentCall = history.getLastCallLog();

		String mostRecentNumberOrAddress = null;

		// For an incoming call the other party is the caller; for any other direction it is the
		// callee.
		if (mostRecentCall.getDirection() == Call.CallDirection.INCOMING) {
			mostRecentNumberOrAddress = mostRecentCall.getCaller();
		} else {
			mostRecentNumberOrAddress = mostRecentCall.getCallee();
		}

		String displayName = history.getDisplayName();

		List<Call> historyList = history.getCallsOfContactList();

		Bitmap bitmap = null;
		boolean hasContactName = false;
		// The lookup uses the history's display name as a SIP address. A match can supply a photo
		// and replace the name.
		Contact c = VideoIPMobileController.getInstance().findContactBySipAddress(displayName);
		if (c != null) {

			if (c.getPhoto() != null) {
				bitmap = c.getPhoto();
			}
			if (c.getDisplayName() != null) {
				displayName = c.getDisplayName();
				hasContactName = true;
			}
		}

		ArrayList<String> callTimeArray = new ArrayList<String>();
		ArrayList<String> callDateArray = new ArrayList<String>();
		ArrayList<String> callDirectionArray = new ArrayList<String>();
		ArrayList<String> callStatusArray = new ArrayList<String>();

		for (int i = 0; i < historyList.size(); i++) {
			String direction, callTime, callDate, callStatus;

			Call call = historyList.get(i);

			// "getFrom" and "getTo" are only markers; the adapter tests for "getTo" to pick the
			// outgoing wording.
			direction = call.getDirection() == Call.CallDirection.INCOMING ? "getFrom" : "getTo";

			callTime = VideoGateActivity.instance().secondsToDisplayableString(call.getDuration());
			callDate = VideoGateActivity.instance().stringDate(call.getTimestampInit());
			// The adapter compares these strings with "Success", "Aborted", "Declined" and
			// "Missed", so the status's toString form decides the label shown.
			callStatus = call.getCallStatus().toString();

			callTimeArray.add(callTime);
			callDateArray.add(callDate);
			callStatusArray.add(callStatus);
			callDirectionArray.add(direction);
		}

		// All fields are assigned together at the end; until here the locals shadow them.
		this.displayName = displayName;
		this.callTimeArray = callTimeArray;
		this.callDateArray = callDateArray;
		this.callDirectionArray = callDirectionArray;
		this.callStatusArray = callStatusArray;
		this.sipUri = mostRecentNumberOrAddress;
		this.hasContactName = hasContactName;
		this.bitmap = bitmap;
	}

	/**
	 * Renders one row per call from the parallel lists; the row count comes from the date list, so
	 * all four lists must be the same length.
	 */
	public class HistoryDetailAdapter extends BaseAdapter {

		private LayoutInflater inflater = null;
		private ArrayList<String> callDateArray, callTimeArray, callStatusArray, callDirectionArray;

		public HistoryDetailAdapter(Context context, ArrayList<String> callDateArray, ArrayList<String> callTimeArray, ArrayList<String> callStatusArray,
			ArrayList<String> callDirectionArray) {
			this.callDateArray = callDateArray;
			this.callTimeArray = callTimeArray;
			this.callStatusArray = callStatusArray;
			this.callDirectionArray = callDirectionArray;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return callDateArray.size();
		}

		@Override
		public Object getItem(int position) {
			return callDateArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are display-only, so no position is enabled.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cell = convertView;

			if (convertView == null) {
				cell = inflater.inflate(R.layout.history_detail_cell, null);
			}

			TextView callDate = cell.findViewById(R.id.callDate);
			TextView callStatus = cell.findViewById(R.id.callStatus);
			TextView callTime = cell.findViewById(R.id.callTime);

			int callStatusResId = R.string.history_detail_call_status_missed;
			try {
				// Outgoing ("getTo"): every status except "Missed" gets the success label;
				// "Missed" keeps the missed default. Incoming: Success, Aborted or Declined gives
				// success_from, Missed gives missed, and anything else gives declined.
				if (callDirectionArray.get(position).equals("getTo")) {
					if (callStatusArray.get(position).equals("Success") 
							|| callStatusArray.get(position).equals("Aborted") 
							|| callStatusArray.get(position).equals("Declined")
							|| !callStatusArray.get(position).equals("Missed")) {
					
						callStatusResId = R.string.history_detail_call_status_success;
					}

				} else {
					if (callStatusArray.get(position).equals("Success") 
							|| callStatusArray.get(position).equals("Aborted") 
							|| callStatusArray.get(position).equals("Declined")) {
						callStatusResId = R.string.history_detail_call_status_success_from;
					
					} else if (callStatusArray.get(position).equals("Missed")) {
						callStatusResId = R.string.history_detail_call_status_missed;
					} else {
						callStatusResId = R.string.history_detail_call_status_declined;
						
					}
				}
				callDate.setText(callDateArray.get(position));
				// The time text is the time-elapsed prefix followed directly by the formatted
				// duration.
				callTime.setText(getActivity().getText(R.string.history_details_time_elapsed_text) + callTimeArray.get(position));
				callStatus.setText(getActivity().getText(callStatusResId));

			} catch (Exception e) {

			}
			return cell;
		}

	}

	/**
	 * Example: a 300 px screen height sets the list layout to 80 px, and 2000 px sets it to 800
	 * px. Heights from 400 to 1900 keep the layout's own height.
	 */
	private void setListViewSize() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		RelativeLayout list = view.findViewById(R.id.listLayout);
		if (height < 400) {
			list.getLayoutParams().height = 80;
		}
		if (height > 1900) {
			list.getLayoutParams().height = 800;
		}
	}

}
