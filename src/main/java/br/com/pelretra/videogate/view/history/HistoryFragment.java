/*
 * Lists the call history grouped by day in an expandable list, with an edit mode for deleting
 * entries. On each resume, and after every button press or row deletion, mLogs is reloaded or
 * reset. The empty check then chooses between the no-history message and the list, a fresh
 * CallHistoryAdapter is set, and all groups are expanded. The adapter reads mLogs directly, using
 * each group's first HistoryGroup and its call-history map as the children. isEditMode is shared
 * by the buttons, the empty check and the adapter, which shows delete icons only in edit mode.
 */
package br.com.pelretra.videogate.view.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.controller.VideoIPMobileController;
import br.com.pelretra.videogate.main.VideoGateActivity;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.model.Contact;
import br.com.pelretra.videogate.model.History;
import br.com.pelretra.videogate.model.HistoryGroup;
import br.com.pelretra.videogate.service.FragmentsAvailable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class HistoryFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {

	private VideoIPMobileController core = null;
	private LayoutInflater mInflater;
	/**
	 * Keyed by int, but the adapter and onChildClick call get(groupPosition), so each key must
	 * equal its group position (0 to size-1) for groups to resolve. Only the first list element
	 * under each key is read.
	 */
	private SparseArray<List<HistoryGroup>> mLogs;
	private TextView clearAllTextView;
	private TextView editTextView;
	private TextView finalizeTextView;
	private ExpandableListView historyList;
	private TextView noCallHistory;
	/**
	 * Kept across reloads and onResume. The adapter reads it on every getChildView, which is why
	 * each toggle is followed by an adapter rebuild.
	 */
	private boolean isEditMode;
	private final String TAG = "HistoryFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		core = VideoIPMobileController.getInstance();
		mInflater = inflater;
		View view = inflater.inflate(R.layout.history, container, false);

		findComponents(view);
		setComponentsListeners();
		// Empty until onResume loads the groups from the controller.
		mLogs = new SparseArray<List<HistoryGroup>>();
		return view;
	}

	private void findComponents(View view) {
		historyList = view.findViewById(R.id.historyList);
		clearAllTextView = view.findViewById(R.id.history_clearAll);
		editTextView = view.findViewById(R.id.history_edit);
		finalizeTextView = view.findViewById(R.id.history_finalize);
		noCallHistory = view.findViewById(R.id.noCallHistory);
	}

	private void setComponentsListeners() {
		historyList.setOnChildClickListener(this);
		historyList.setOnGroupClickListener(this);
		// A null indicator removes the default expand arrow from group headers.
		historyList.setGroupIndicator(null);
		clearAllTextView.setOnClickListener(this);
		// Clear-all starts hidden and becomes visible only in edit mode.
		clearAllTextView.setVisibility(View.INVISIBLE);
		editTextView.setOnClickListener(this);
		finalizeTextView.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (VideoGateActivity.isInstanciated())
			VideoGateActivity.instance().selectMenu(FragmentsAvailable.HISTORY);
		// Reloaded on every resume, so logs changed while the fragment was away are picked up.
		mLogs = null;
		initLogsLists();
		if (!hideHistoryListAndDisplayMessageIfEmpty()) {
			historyList.setAdapter(new CallHistoryAdapter(getActivity().getApplicationContext()));
		}
		expandAllGroups();
	}

	private void initLogsLists() {
		mLogs = core.getCallHistoryGroupedByDate();
		// A null result from the controller is treated as no history at all.
		if (mLogs == null) {
			mLogs = new SparseArray<List<HistoryGroup>>();
		}
	}

	private void expandAllGroups() {
		if (historyList.getExpandableListAdapter() != null) {
			// Expands each group that is not yet expanded; does nothing until an adapter has been
			// set.
			for (int i = 0; i < historyList.getExpandableListAdapter().getGroupCount(); i++) {
				if (!historyList.isGroupExpanded(i)) {
					historyList.expandGroup(i);
				}
			}
		}
	}

	class CallHistoryAdapter extends BaseExpandableListAdapter {

		/**
		 * The icons are decoded each time an adapter is built, which happens on every refresh.
		 */
		private Bitmap missedCall = BitmapFactory.decodeResource(HistoryFragment.this.getResources(), R.drawable.call_status_missed);
		private Bitmap outgoingCall = BitmapFactory.decodeResource(HistoryFragment.this.getResources(), R.drawable.call_status_outgoing);
		private Bitmap incomingCall = BitmapFactory.decodeResource(HistoryFragment.this.getResources(), R.drawable.call_status_incoming);

		CallHistoryAdapter(Context context) {
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Child i is the i-th value of the first HistoryGroup's map, in its iteration order.
			// onChildClick uses the same expression, so the tapped row and the opened history
			// match.
			return mLogs.get(groupPosition).get(0).getCallHistory().values().toArray()[childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View cell = convertView;
			if (cell == null) {
				cell = mInflater.inflate(R.layout.history_cell, parent, false);
			}

			TextView contact = cell.findViewById(R.id.history_contact);
			TextView contactNumberOccurrences = cell.findViewById(R.id.history_contact_occurences);

			final History history = (History) getChild(groupPosition, childPosition);

			// The name is resolved by contact SIP address first, then by phone number, then falls
			// back to the history's raw display name.
			Contact c = core.findContactBySipAddress(history.getDisplayName());
			if (c != null) {
				contact.setText(c.getDisplayName());
			} else {
				c = core.findContactByPhoneNumber(history.getDisplayName());
				contact.setText(c != null ? c.getDisplayName() : history.getDisplayName());

			}

			// Shown as the occurrence count in parentheses, for example "(3)".
			contactNumberOccurrences.setText("(" + history.getOccurences() + ")");
			Call lastLog = history.getLastCallLog();

			ImageView historyIconDetail = cell.findViewById(R.id.history_icon_detail);
			ImageView historyIconDelete = cell.findViewById(R.id.history_icon_delete);
			ImageView historyIcon = cell.findViewById(R.id.history_icon);

			// An incoming missed call gets the missed icon and any other incoming call the
			// incoming icon. Every outgoing call gets the outgoing icon, whatever its status.
			if (lastLog.getDirection() == Call.CallDirection.INCOMING) {
				if (lastLog.getCallStatus() == Call.CallStatus.MISSED) {
					historyIcon.setImageBitmap(missedCall);
				} else {
					historyIcon.setImageBitmap(incomingCall);
				}
			} else {
				historyIcon.setImageBitmap(outgoingCall);
			}

			if (isEditMode) {
				historyIconDetail.setVisibility(View.GONE);
				historyIconDelete.setVisibility(View.VISIBLE);

				// Deleting removes all logs of this history, reloads mLogs and rebuilds the
				// adapter. If that was the last entry, the empty message replaces the list.
				historyIconDelete.setOnClickListener(new View.OnClickListener() {

					@SuppressWarnings("synthetic-access")
					@Override
					public void onClick(View v) {
						core.removeCallLogs(history);
						initLogsLists();
						if (!hideHistoryListAndDisplayMessageIfEmpty()) {
							historyList.setAdapter(new CallHistoryAdapter(getActivity().getApplicationContext()));
						}
						expandAllGroups();
					}
				});

			} else {
				historyIconDelete.setVisibility(View.GONE);
				historyIconDetail.setVisibility(View.VISIBLE);
			}

			return cell;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mLogs.get(groupPosition).get(0).getCallHistory().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mLogs.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mLogs.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View cell = convertView;
			if (cell == null) {
				cell = mInflater.inflate(R.layout.history_group, parent, false);
			}

			TextView groupNameTextView = cell.findViewById(R.id.groupName);
			// The title comes from the group's first HistoryGroup. It is compared with today's and
			// yesterday's dates in dd/MM/yyyy form, so only names in exactly that format turn into
			// the today or yesterday label.
			String groupName = mLogs.get(groupPosition).get(0).getGroupName();
			if (isToday(groupName)) {
				groupName = getString(R.string.history_today);

			} else if (isYesterday(groupName)) {
				groupName = getString(R.string.history_yesterday);
			}
			groupNameTextView.setText(groupName);
			return cell;
		}

		private boolean isToday(String date) {
			return date.equals(getTodayDate());
		}

		private boolean isYesterday(String date) {
			return date.equals(getYesterdayDate());
		}

		private String getTodayDate() {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Calendar calendar = Calendar.getInstance();
			return formatter.format(calendar.getTime());
		}

		private String getYesterdayDate() {
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			Calendar calendar = Calendar.getInstance();
			// Calendar.add rolls back across month and year, so on the first of a month this gives
			// the last day of the previous month.
			calendar.add(Calendar.DATE, -1);
			return formatter.format(calendar.getTime());
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, which shift on every reload.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history_clearAll:
			buttonClearAll();
			break;
		case R.id.history_edit:
			buttonEdit();
			break;
		case R.id.history_finalize:
			buttonFinalize();
			break;
		default:
			break;
		}
		// After any button, the empty check runs and the adapter is rebuilt so rows redraw for the
		// current edit mode. After clear-all, mLogs is empty, so the list is hidden instead.
		if (!hideHistoryListAndDisplayMessageIfEmpty()) {
			historyList.setAdapter(new CallHistoryAdapter(getActivity().getApplicationContext()));
		}
		expandAllGroups();
	}

	private void buttonEdit() {
		isEditMode = true;
		showDeleteAllButton();
		finalizeTextView.setVisibility(View.VISIBLE);
		editTextView.setVisibility(View.GONE);

	}

	private void buttonClearAll() {
		VideoIPMobileController.getInstance().clearCallLogs();
		// Reset locally so the empty check that follows sees zero groups without asking the
		// controller again.
		mLogs = new SparseArray<List<HistoryGroup>>();
	}

	private void buttonFinalize() {
		isEditMode = false;
		hideDeleteAllButton();
		finalizeTextView.setVisibility(View.GONE);
		editTextView.setVisibility(View.VISIBLE);
	}

	private boolean hideHistoryListAndDisplayMessageIfEmpty() {
		boolean hidden = false;
		// Empty: the message is shown and the list and edit button are hidden, plus clear-all and
		// finalize in edit mode, while isEditMode stays as it was. Non-empty: edit mode shows
		// clear-all and finalize, otherwise the edit button. Returns true only when empty.
		if (mLogs.size() == 0) {
			noCallHistory.setVisibility(View.VISIBLE);
			historyList.setVisibility(View.GONE);
			editTextView.setVisibility(View.GONE);
			if (isEditMode) {
				clearAllTextView.setVisibility(View.GONE);
				finalizeTextView.setVisibility(View.GONE);
			}
			hidden = true;

		} else {
			noCallHistory.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
			if (isEditMode) {
				clearAllTextView.setVisibility(View.VISIBLE);
				finalizeTextView.setVisibility(View.VISIBLE);
			} else {
				editTextView.setVisibility(View.VISIBLE);
			}
		}
		return hidden;

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// In edit mode a tap does nothing; deletion goes only through the row's delete icon.
		if (!isEditMode) {
			History history = (History) mLogs.get(groupPosition).get(0).getCallHistory().values().toArray()[childPosition];
			VideoGateActivity.instance().displayHistoryDetail(history);
		}

		// Returns false, so the click is not marked as handled.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		return false;
	}

	private void hideDeleteAllButton() {
		if (clearAllTextView != null) {
			// INVISIBLE keeps the button's space in the layout.
			if (clearAllTextView.getVisibility() == View.VISIBLE)
				clearAllTextView.setVisibility(View.INVISIBLE);
		}
	}

	private void showDeleteAllButton() {
		if (clearAllTextView != null) {
			if (clearAllTextView.getVisibility() != View.VISIBLE)
				clearAllTextView.setVisibility(View.VISIBLE);
		}
	}

}
