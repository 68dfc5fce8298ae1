/*
 * Mutable record of one call: the parties and their display names, codecs, media flags, state,
 * direction, start and end timestamps and final status. Calls sort newest first by start time.
 * Helper methods split the caller address into user and domain, and compute the duration in
 * seconds, filling a missing end time from the current clock.
 */
package br.com.pelretra.videogate.model;

import br.com.pelretra.videogate.service.CallState;

import java.util.Date;
import java.util.Locale;

public class Call implements Comparable<Call>{
	private long sessionId;
	private String callerDisplayName;
	private String caller;
	private String calleeDisplayName;
	private String callee;
	private String audioCodecNames;
	private String videoCodecNames;
	private boolean existsAudio;
	private boolean existsVideo;
	private String sipMessage;
	private boolean isInCall;
	private CallState state;
	private CallDirection direction;
	private long timestampInit;
	private long timestampEnd;
	private boolean isLowBand;
	/**
	 * Read and written through isVideoEnabled and setVideoEnabled.
	 */
	private boolean enableVideo;
	/**
	 * The call's final outcome; null until it is set.
	 */
	private CallStatus callStatus;
	
	public static enum CallStatus {
		SUCCESS, ABORTED, MISSED, DECLINED;

		// "Success" and so on: the texts HistoryDetailFragment matches. Gson stores name().
		@Override
		public String toString() {
			return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
		}
	}
	
	public static enum CallDirection {
		INCOMING, OUTGOING;
	}
	
	/**
	 * Compares the other call's start against this one's, so a later timestampInit sorts first.
	 * Long.compare avoids the overflow that subtracting timestamps could cause.
	 */
	@Override
	public int compareTo(Call another) {
		// A call without a start (0) counts as the oldest, so the order stays transitive.
		return Long.compare(another.getTimestampInit(), getTimestampInit());
	}	
	
	public boolean isLowBand() {
		return isLowBand;
	}

	public void setLowBand(boolean isLowBand) {
		this.isLowBand = isLowBand;
	}
	
	public boolean isVideoEnabled() {
		return enableVideo;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		this.enableVideo = videoEnabled;
	}

	public CallStatus getCallStatus() {
		return callStatus;
	}
	
	public void setCallStatus(CallStatus callStatus) {
		this.callStatus = callStatus;
	}
	
	public long getTimestampInit() {
		return timestampInit;
	}

	public void setTimestampInit(long timestampInit) {
		this.timestampInit = timestampInit;
	}

	public long getTimestampEnd() {
		return timestampEnd;
	}

	public void setTimestampEnd(long timestampEnd) {
		this.timestampEnd = timestampEnd;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public void setDirection(CallDirection direction) {
		this.direction = direction;
	}

	public boolean isInCall() {
		return isInCall;
	}

	public void setInCall(boolean inCall) {
		this.isInCall = inCall;
	}

	public CallState getState() {
		return state;
	}

	public void setState(CallState state) {
		this.state = state;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public String getCallerDisplayName() {
		return callerDisplayName;
	}

	public void setCallerDisplayName(String callerDisplayName) {
		this.callerDisplayName = callerDisplayName;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public String getCalleeDisplayName() {
		return calleeDisplayName;
	}

	public void setCalleeDisplayName(String calleeDisplayName) {
		this.calleeDisplayName = calleeDisplayName;
	}

	public String getCallee() {
		return callee;
	}

	public void setCallee(String callee) {
		this.callee = callee;
	}

	public String getAudioCodecNames() {
		return audioCodecNames;
	}

	public void setAudioCodecNames(String audioCodecNames) {
		this.audioCodecNames = audioCodecNames;
	}

	public String getVideoCodecNames() {
		return videoCodecNames;
	}

	public void setVideoCodecNames(String videoCodecNames) {
		this.videoCodecNames = videoCodecNames;
	}

	public boolean isExistsAudio() {
		return existsAudio;
	}

	public void setExistsAudio(boolean existsAudio) {
		this.existsAudio = existsAudio;
	}

	public boolean isExistsVideo() {
		return existsVideo;
	}

	public void setExistsVideo(boolean existsVideo) {
		this.existsVideo = existsVideo;
	}

	public String getSipMessage() {
		return sipMessage;
	}

	public void setSipMessage(String sipMessage) {
		this.sipMessage = sipMessage;
	}

	/**
	 * Takes the text between "@" and the next ":", so "sip:alice@host:5060" gives "host". Null,
	 * empty or a caller without "@" gives null.
	 */
	public String getDomain() {
		if (caller != null && caller.contains("@"))
			return caller.split("@")[1].split(":")[0];
		return null;
	}

	/**
	 * The part before "@", less a scheme before ":": "alice@host" and "sip:alice@host:5060" give
	 * "alice". Null or empty caller gives null.
	 */
	public String getUserName() {
		if (caller != null && !caller.isEmpty()) {
			String[] callerSplit = caller.split("@");
			if (callerSplit[0].contains(":")) {
				return callerSplit[0].split(":")[1];
			} else {
				return callerSplit[0];
			}
		}
		return null;
	}

	/**
	 * Whole seconds, truncated: a start of 1000 and an end of 4500 give 3.
	 */
	public int getDuration() {
		// An end of 0, or one earlier than the start, is replaced by the current time and stored.
		// Later reads of a call that is still ongoing therefore reuse that moment instead of the
		// clock.
		if (timestampEnd == 0 || timestampEnd < timestampInit) {
			timestampEnd = new Date().getTime();
		}
		return (int) ((timestampEnd - timestampInit) / 1000);
	}

	@Override
	public String toString() {
		return "Call{" +
				"sessionId=" + sessionId +
				", callerDisplayName='" + callerDisplayName + '\'' +
				", caller='" + caller + '\'' +
				", calleeDisplayName='" + calleeDisplayName + '\'' +
				", callee='" + callee + '\'' +
				", audioCodecNames='" + audioCodecNames + '\'' +
				", videoCodecNames='" + videoCodecNames + '\'' +
				", existsAudio=" + existsAudio +
				", existsVideo=" + existsVideo +
				", sipMessage='" + sipMessage + '\'' +
				", isInCall=" + isInCall +
				", state=" + state +
				", direction=" + direction +
				", timestampInit=" + timestampInit +
				", timestampEnd=" + timestampEnd +
				", isLowBand=" + isLowBand +
				", enableVideo=" + enableVideo +
				", callStatus=" + callStatus +
				'}';
	}
}
