/*
 * Stand-in for the listener interface of the commercial PortSIP SIP engine (served by no
 * registry). It holds the callbacks that VideoIPMobileService overrides, with the same
 * signatures. The stand-in engine never calls them by itself: tests and runs call them on the
 * service as the engine would, when the SIP server or the gate answers.
 */
package com.portsip;

import java.util.Set;

public interface OnPortSIPEvent {
	void onRegisterSuccess(String statusText, int statusCode, String sipMessage);
	void onRegisterFailure(String statusText, int statusCode, String sipMessage);
	void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String originCallHeader);
	void onInviteTrying(long sessionId);
	void onInviteSessionProgress(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String originCallHeader);
	void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);
	void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage);
	void onInviteFailure(long sessionId, String reason, int code, String sipMessage);
	void onInviteUpdated(long sessionId, String audioCodecNames, String videoCodecNames, String screenCodecNames, boolean existsAudio, boolean existsVideo, boolean existsScreen, String sipMessage);
	void onInviteConnected(long sessionId);
	void onInviteClosed(long sessionId, String sipMessage);
	void onDialogStateUpdated(String blfMonitoredUri, String blfDialogState, String blfDialogId, String blfDialogDirection);
	void onRemoteHold(long sessionID);
	void onRemoteUnHold(long sessionID, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo);
	void onReceivedRefer(long sessionID, long referID, String fromDisplayName, String to, String sipMessage);
	void onReferAccepted(long sessionID);
	void onReferRejected(long sessionID, String reason, int code);
	void onTransferTrying(long sessionID);
	void onTransferRinging(long sessionID);
	void onACTVTransferSuccess(long sessionID);
	void onACTVTransferFailure(long sessionID, String reason, int code);
	void onReceivedSignaling(long sessionID, String message);
	void onSendingSignaling(long sessionID, String message);
	void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
	void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
	void onRecvDtmfTone(long sessionID, int tone);
	void onPresenceRecvSubscribe(long subscribeID, String fromDisplayName, String from, String subject);
	void onPresenceOnline(String fromDisplayName, String from, String stateText);
	void onPresenceOffline(String fromDisplayName, String from);
	void onRecvOptions(String optionsMessage);
	void onRecvInfo(String infoMessage);
	void onPlayAudioFileFinished(long sessionID, String fileName);
	void onPlayVideoFileFinished(long sessionID);
	void onSendMessageSuccess(long sessionID, long messageID, String sipMessage);
	void onSendMessageFailure(long sessionID, long messageID, String reason, int code, String sipMessage);
	void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String sipMessage);
	void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code, String sipMessage);
	void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);
	void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage);
	void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage, byte[] messageData, int messageDataLength);
	void onSubscriptionFailure(long subscribeId, int statusCode);
	void onSubscriptionTerminated(long subscribeId);
	void onAudioRawCallback(long sessionID, int callbackType, byte[] audioInDataInALaw, int bufferLength, int sampleRate);
	void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice, Set<PortSipEnumDefine.AudioDevice> devices);
	void onVideoRawCallback(long sessionID, int callbackType, int width, int height, byte[] data, int dataLength);
	void onInviteBeginingForward(String forwardTo);
	void onRTPPacketCallback(long sessionID, int mediaType, int direction, byte[] rtpPacket, int packetSize);
}
