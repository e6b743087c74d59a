/*
 * Defines status and event names as String constants. Fields in an interface are implicitly public
 * static final, and each value equals its constant's name, so a received string can be matched
 * with equals against these constants.
 */
package com.sytenix.janussdk.plugin;

public interface CallStatus {
    String createdSession = "createdSession";
    String registering = "registering";
    String registered = "registered";
    String registration_failed = "registration_failed";
    String calling = "calling";
    String proceeding = "proceeding";
    String hangup = "hangup";
    String hangingup = "hangingup";
    String configuration = "configuration";
    String ringing = "ringing";
    String progress = "progress";
    String accepted = "accepted";
    String socketException = "socketException";


    /**
     * The constants below form a second group; like those above, each value is its own name
     * spelled exactly, including case.
     */
    String paramsKeyIncorrect = "paramsKeyIncorrect";
    String paramsValueIncorrect = "paramsValueIncorrect";
    String paramsMountIncorrect = "paramsMountIncorrect";
    String paramRequestUniqueId = "paramRequestUniqueId";
    String netIOFailedReport = "netIOFailedReport";
    String netIOFailed = "netIOFailed";
    String netPeerClosed = "netPeerClosed";
    String repeatCall = "repeatCall";
    String paramsKeyUsed = "paramsKeyUsed";
    String callGetAXBError = "callGetAXBError";
    String keepAliveTime = "keepAliveTime";
    String mediaStatQosBad = "mediaStatQosBad";
    String mediaStatQosCommon = "mediaStatQosCommon";
    String mediaStatQosGood = "mediaStatQosGood";
    String mediaStatInfo = "mediaStatInfo";
}
