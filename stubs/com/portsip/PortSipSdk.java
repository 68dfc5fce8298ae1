/*
 * Stand-in for the commercial PortSIP SIP/RTP/video engine (native, served by no registry). It
 * keeps what the app hands it (call manager context, listener, user and server, registration,
 * codecs, sessions with their hold/mute/video state, audio device) and answers 0 on success or a
 * negative error code computed from that state. It opens no socket and never calls the listener
 * by itself: the SIP server's and the gate's answers are the OnPortSIPEvent callbacks, which
 * tests and runs call on the listener as the engine would. Each accepted action is logged with
 * android.util.Log under the tag "PortSipSdk", so a run can see what went on the wire. The
 * licence key is always refused.
 */
package com.portsip;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortSipSdk {

    public static final String TAG = "PortSipSdk";

    public static final int ERROR_INVALID_ARGUMENT = -60001;
    public static final int ERROR_NO_USER = -60002;
    public static final int ERROR_NOT_REGISTERED = -60003;
    public static final int ERROR_UNKNOWN_SESSION = -60004;
    public static final int ERROR_NOT_INITIALIZED = -60005;
    public static final int ERROR_LICENSE = -60098;

    /** A call the engine holds. */
    private static class Session {
        String remote;
        boolean onHold;
        boolean muted;
        boolean sendingVideo;
        PortSIPVideoRenderer window;

        Session(String remote) {
            this.remote = remote;
        }
    }

    private static long lastSessionId = 0;

    private Context context;
    private OnPortSIPEvent listener;
    private boolean initialized;
    private String user;
    private String server;
    private int serverPort;
    private boolean registered;
    private final List<Integer> audioCodecs = new ArrayList<>();
    private final List<Integer> videoCodecs = new ArrayList<>();
    private PortSipEnumDefine.AudioDevice audioDevice;
    private final Map<Long, Session> sessions = new HashMap<>();

    public void CreateCallManager(Context context) {
        this.context = context;
    }

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    public int initialize(int transport, String localIP, int localPort, int logLevel, String logPath,
                          int maxCallLines, String agent, int audioDeviceLayer, int videoDeviceLayer,
                          String tlsCertificatesRootPath, String tlsCipherList, boolean verifyTLSCertificate,
                          String dnsServers) {
        if (context == null) {
            return ERROR_NOT_INITIALIZED;
        }
        if (localPort <= 0 || localPort > 65535) {
            return ERROR_INVALID_ARGUMENT;
        }
        initialized = true;
        return 0;
    }

    public int setUser(String userName, String displayName, String authName, String password, String userDomain,
                       String sipServer, int sipServerPort, String stunServer, int stunServerPort,
                       String outboundServer, int outboundServerPort) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        if (userName == null || userName.isEmpty() || sipServer == null || sipServer.isEmpty()) {
            return ERROR_INVALID_ARGUMENT;
        }
        user = userName;
        server = sipServer;
        serverPort = sipServerPort;
        return 0;
    }

    public void removeUser() {
        user = null;
        server = null;
        registered = false;
    }

    public int setLicenseKey(String key) {
        return ERROR_LICENSE;
    }

    public void enable3GppTags(boolean enable) {
    }

    public void setInstanceId(String instanceId) {
    }

    public int registerServer(int expires, int retryTimes) {
        if (user == null) {
            return ERROR_NO_USER;
        }
        registered = true;
        Log.i(TAG, "register " + user + "@" + server + ":" + serverPort + " expires " + expires);
        return 0;
    }

    public int unRegisterServer() {
        if (!registered) {
            return ERROR_NOT_REGISTERED;
        }
        registered = false;
        Log.i(TAG, "unregister " + user + "@" + server);
        return 0;
    }

    public void clearAudioCodec() {
        audioCodecs.clear();
    }

    public void clearVideoCodec() {
        videoCodecs.clear();
    }

    public int addAudioCodec(int codec) {
        audioCodecs.add(codec);
        return 0;
    }

    public int addVideoCodec(int codec) {
        videoCodecs.add(codec);
        return 0;
    }

    /**
     * Accepts any id and keeps nothing, where the PortSIP engine switches to that camera.
     */
    public int setVideoDeviceId(int deviceId) {
        return 0;
    }

    public int setVideoCodecPayloadType(int codec, int payloadType) {
        return videoCodecs.contains(codec) ? 0 : ERROR_INVALID_ARGUMENT;
    }

    public int setVideoResolution(int width, int height) {
        return width > 0 && height > 0 ? 0 : ERROR_INVALID_ARGUMENT;
    }

    public int setVideoCropAndScale(boolean enable) {
        return 0;
    }

    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        if (device == null) {
            return ERROR_INVALID_ARGUMENT;
        }
        audioDevice = device;
        Log.i(TAG, "audio device " + device);
        return 0;
    }

    /**
     * These audio-processing switches (voice activity detection, echo cancellation, comfort noise,
     * gain control, noise suppression) do nothing here, unlike the engine, which turns each one on
     * or off.
     */
    public void enableVAD(boolean enable) {
    }

    public void enableAEC(boolean enable) {
    }

    public void enableCNG(boolean enable) {
    }

    public void enableAGC(boolean enable) {
    }

    public void enableANS(boolean enable) {
    }

    /**
     * Returns a new positive session id, or a negative error code before registerServer or for an
     * empty callee.
     */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!registered) {
            return ERROR_NOT_REGISTERED;
        }
        if (callee == null || callee.isEmpty()) {
            return ERROR_INVALID_ARGUMENT;
        }
        long sessionId = ++lastSessionId;
        sessions.put(sessionId, new Session(callee));
        Log.i(TAG, "call " + callee + " session " + sessionId);
        return sessionId;
    }

    /**
     * What an INVITE arriving from the network does inside the engine: a new session is held and
     * its id is what the engine then hands to onInviteIncoming. The app never calls this; the
     * side that plays the network does.
     */
    long invite(String caller) {
        long sessionId = ++lastSessionId;
        sessions.put(sessionId, new Session(caller));
        return sessionId;
    }

    public int answerCall(long sessionId, boolean videoCall) {
        if (!sessions.containsKey(sessionId)) {
            return ERROR_UNKNOWN_SESSION;
        }
        Log.i(TAG, "answer session " + sessionId + (videoCall ? " video" : " audio"));
        return 0;
    }

    public int rejectCall(long sessionId, int code) {
        if (sessions.remove(sessionId) == null) {
            return ERROR_UNKNOWN_SESSION;
        }
        Log.i(TAG, "reject session " + sessionId + " code " + code);
        return 0;
    }

    public int hangUp(long sessionId) {
        if (sessions.remove(sessionId) == null) {
            return ERROR_UNKNOWN_SESSION;
        }
        Log.i(TAG, "hang up session " + sessionId);
        return 0;
    }

    public int hold(long sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_UNKNOWN_SESSION;
        }
        session.onHold = true;
        Log.i(TAG, "hold session " + sessionId);
        return 0;
    }

    public int unHold(long sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null || !session.onHold) {
            return ERROR_UNKNOWN_SESSION;
        }
        session.onHold = false;
        Log.i(TAG, "unhold session " + sessionId);
        return 0;
    }

    public int muteSession(long sessionId, boolean muteIncomingAudio, boolean muteOutgoingAudio,
                           boolean muteIncomingVideo, boolean muteOutgoingVideo) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_UNKNOWN_SESSION;
        }
        // Only the outgoing-audio flag is kept; the other three are ignored, whereas the PortSIP
        // engine mutes each stream whose flag is set.
        session.muted = muteOutgoingAudio;
        Log.i(TAG, "mute session " + sessionId + " " + muteOutgoingAudio);
        return 0;
    }

    /** Logs the tone of each accepted digit: 0 to 9, 10 for '*', 11 for '#'. */
    public int sendDtmf(long sessionId, int dtmfMethod, int code, int durationMs, boolean playDtmfTone) {
        if (!sessions.containsKey(sessionId)) {
            return ERROR_UNKNOWN_SESSION;
        }
        if (code < 0 || code > 15) {
            return ERROR_INVALID_ARGUMENT;
        }
        Log.i(TAG, "dtmf session " + sessionId + " method " + dtmfMethod + " tone " + code);
        return 0;
    }

    public int setConferenceVideoWindow(PortSIPVideoRenderer window) {
        return 0;
    }

    public int setRemoteVideoWindow(long sessionId, PortSIPVideoRenderer window) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_UNKNOWN_SESSION;
        }
        session.window = window;
        return 0;
    }

    /**
     * Shows nothing and ignores its arguments, where the engine draws the local camera into the
     * given window.
     */
    public int displayLocalVideo(boolean state, boolean mirror, PortSIPVideoRenderer window) {
        return 0;
    }

    public int sendVideo(long sessionId, boolean send) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return ERROR_UNKNOWN_SESSION;
        }
        session.sendingVideo = send;
        return 0;
    }

    public int enableSendVideoStreamToRemote(long sessionId, boolean state) {
        return sessions.containsKey(sessionId) ? 0 : ERROR_UNKNOWN_SESSION;
    }

    public int setVideoBitrate(long sessionId, int bitrateKbps) {
        return sessions.containsKey(sessionId) ? 0 : ERROR_UNKNOWN_SESSION;
    }

    public int setVideoFrameRate(long sessionId, int frameRate) {
        return sessions.containsKey(sessionId) ? 0 : ERROR_UNKNOWN_SESSION;
    }
}
