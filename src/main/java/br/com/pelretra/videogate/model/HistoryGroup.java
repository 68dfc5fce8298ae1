package br.com.pelretra.videogate.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named group of histories. The LinkedHashMap keeps keys in first-insertion order.
 */
public class HistoryGroup  {
	private String groupName;
	private LinkedHashMap<String, History> callHistory;
	
	public HistoryGroup(String groupDateName) {
		super();
		groupName = groupDateName;
		callHistory = new LinkedHashMap<String, History>();
	}

	public Map<String, History> getCallHistory() {
		return callHistory;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	/**
	 * The first call for a new key creates its History and becomes that history's lastCall.
	 */
	public void addKeyCallHistory(String key, Call callLog) {
		if (callHistory.containsKey(key)) {
			History tempCallLog = callHistory.get(key);
			tempCallLog.addCallLogInOccurences(callLog);
		} else {
			History tempCallLog = new History();
			tempCallLog.addCallLogInOccurences(callLog);
			callHistory.put(key, tempCallLog);
		}
	}
}
