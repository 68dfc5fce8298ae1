/*
 * Named group of histories keyed by a key the caller chooses. addKeyCallHistory appends a call to
 * the history for its key and creates that history on first use. LinkedHashMap keeps keys in
 * first-insertion order.
 */
package br.com.pelretra.videogate.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class HistoryGroup  {
	private String groupName;
	private LinkedHashMap<String, History> callHistory;
	
	public HistoryGroup(String groupDateName) {
		super();
		groupName = groupDateName;
		callHistory = new LinkedHashMap<String, History>();
	}

	public Map<String, History> getCallHistory() {
		// Returns the live map, so changes made through it affect this group.
		return callHistory;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public void addKeyCallHistory(String key, Call callLog) {
		if (callHistory.containsKey(key)) {
			History history = callHistory.get(key);
			history.addCallLogInOccurences(callLog);
		} else {
			History history = new History();
			history.addCallLogInOccurences(callLog);
			callHistory.put(key, history);
		}
	}
}
