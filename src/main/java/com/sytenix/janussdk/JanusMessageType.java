package com.sytenix.janussdk;

// The "janus" field of a gateway message
public enum JanusMessageType {
    message,
    trickle,
    detach,
    destroy,
    keepalive,
    create,
    attach,
    event,
    error,
    ack,
    success,
    webrtcup,
    hangup,
    detached,
    media,
    slowlink,
    timeout,
    claim;

    /**
     * Returns null for a name that is not a Janus message type.
     */
    public static JanusMessageType fromString(String string) {
        for (JanusMessageType type : values()) {
            if (type.name().equals(string)) {
                return type;
            }
        }
        return null;
    }
}
