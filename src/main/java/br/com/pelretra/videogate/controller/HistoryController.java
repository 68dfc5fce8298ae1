/*
 * Stores the call log as one JSON string in default shared preferences and turns it into per-day
 * groups for display. allCallLogs is the in-memory list every method edits; saveCall and the
 * remove methods write it back through saveAllCalls, which sorts it first.
 * getAllHistoryGroupedByDate reloads it from storage, sorts it and rebuilds
 * callHistoryGroupedByDate. Each distinct day gets an integer key in order of first appearance,
 * holding a single HistoryGroup that files calls by the display name History derives from each
 * call.
 */
package br.com.pelretra.videogate.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import br.com.pelretra.videogate.R;
import br.com.pelretra.videogate.model.Call;
import br.com.pelretra.videogate.model.History;
import br.com.pelretra.videogate.model.HistoryGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HistoryController {
    private final int CALL_LIMIT = 30;
    private Context context;
    private List<Call> allCallLogs = new ArrayList<>();
    /**
     * Keys 0, 1, 2 … map to a one-element list holding that day's HistoryGroup.
     */
    private SparseArray<List<HistoryGroup>> callHistoryGroupedByDate = null;

    public HistoryController(Context context){
        this.context = context;
    }

    public SparseArray<List<HistoryGroup>> getAllHistoryGroupedByDate(){
        // Reloads from storage each time, replacing any unsaved in-memory changes.
        allCallLogs = getCallLogs();
        allCallLogs = sortAsc();
        if (allCallLogs == null || allCallLogs.isEmpty()) {
            return new SparseArray<>();
        }
        groupCallHistoryByDate();
        return callHistoryGroupedByDate;
    }

    public List<Call> getCallLogs(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<Call> result = new ArrayList<>();
        String recentCallList;
        Gson gson = new Gson();

        recentCallList = prefs.getString(context.getString(R.string.history_call_list),"");

        // A missing or empty stored value gives an empty list.
        if( recentCallList != null && recentCallList.length() > 0 ){
            result = gson.fromJson(recentCallList, new TypeToken<List<Call>>(){}.getType());
        }

        return result;
    }

    public void saveCall(Call call) {
        // Not loaded yet (History not shown since the start): read it, so stored calls are kept.
        if (allCallLogs.isEmpty()) {
            allCallLogs = getCallLogs();
        }

        // Below 30 entries the call is appended. From 30 on the oldest entries make room for it,
        // so at most 30 are kept. saveAllCalls then re-sorts the list.
        if (allCallLogs.size() < CALL_LIMIT) {
            allCallLogs.add(call);
        } else {
            allCallLogs = sortAsc();
            // With 30 sorted entries this removes index 29 and then adds the new call, giving 30;
            // with 35 it keeps indexes 0 to 28.
            allCallLogs.subList(CALL_LIMIT - 1, allCallLogs.size()).clear();
            allCallLogs.add(call);
        }

        saveAllCalls();
    }

    private List<Call> sortAsc(){
        Collections.sort(allCallLogs);
        return allCallLogs;
    }

    public void saveAllCalls(){
        allCallLogs = sortAsc();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        Gson gson = new Gson();
        String json = gson.toJson(allCallLogs);
        editor.putString(context.getString(R.string.history_call_list), json);
        // commit writes synchronously before returning.
        editor.commit();
    }

    private void groupCallHistoryByDate(){
        callHistoryGroupedByDate = new SparseArray<>();
        String[] groupIds = new String[allCallLogs.size()];

        for (Call call : allCallLogs){
            String groupId = parseDate(call.getTimestampInit());
            HistoryGroup group = new HistoryGroup(groupId);
            int position = -1;

            // Finds the slot already holding this date or the first empty one: dates A, A, B give
            // A slot 0 and B slot 1.
            for (int i = 0; i < groupIds.length; i++) {
                if(groupIds[i] == null || groupIds[i].equals(groupId)){
                    position = i;
                    groupIds[i] = groupId;
                    break;
                }
            }

            // Returns a new empty list when the key is not present yet, marking the first call of
            // that day.
            List<HistoryGroup> groupArray = callHistoryGroupedByDate.get(position, new ArrayList<HistoryGroup>());

            if(groupArray.isEmpty()){
                groupArray.add(group);
                callHistoryGroupedByDate.append(position, groupArray);
            } else {
                group = callHistoryGroupedByDate.get(position).get(0);
            }

            groupCallHistoryByContact(group, call);
        }
    }

    private void groupCallHistoryByContact(HistoryGroup group, Call call) {
        History item = new History();

        item.addCallLogInOccurences(call);
        group.addKeyCallHistory(item.getDisplayName(), call);
    }

    private String parseDate(long timestampInMilliseconds){
        // Formats in the default time zone, so the day a call falls on depends on the device
        // setting.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(new Date(timestampInMilliseconds));
    }

    public void removeCallLogs(History item){
        if(item != null){
            for (Call call : item.getCallsOfContactList()){
                removeCallLog(call, true);
            }
        }

        // Calls are removed without saving one by one, then the list is written once.
        saveAllCalls();
    }

    public void removeCallLog(Call call){
        removeCallLog(call, false);
    }

    private void removeCallLog(Call call, boolean remainingDataToSave){
        // Removal depends on Call equality; a call not found leaves the list unchanged but it is
        // still saved.
        allCallLogs.remove(call);

        if(!remainingDataToSave){
            saveAllCalls();
        }
    }

    public void removeCallLogs(){
        allCallLogs = new ArrayList<>();

        saveAllCalls();
    }
}
