/*
 * Stand-in for the constants of the commercial PortSIP SIP engine (served by no registry): the
 * codec ids and audio devices that the app hands to PortSipSdk.
 */
package com.portsip;

public class PortSipEnumDefine {
    /** Audio codecs, numbered by their static RTP payload type. */
    public static final int ENUM_AUDIOCODEC_PCMU = 0;
    public static final int ENUM_AUDIOCODEC_PCMA = 8;
    /** H.264 has no static payload type; the app gives it a dynamic one. */
    public static final int ENUM_VIDEOCODEC_H264 = 125;

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }
}
