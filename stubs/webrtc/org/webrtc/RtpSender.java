// Stand-in for WebRTC's native engine (org.webrtc): plain Java, only the members this app calls.
package org.webrtc;

/** One sender per added track; an audio track's sender has a DtmfSender. */
public class RtpSender {
    private final MediaStreamTrack track;
    private final DtmfSender dtmf;
    final String streamId;

    RtpSender(MediaStreamTrack track, String streamId) {
        this.track = track;
        this.streamId = streamId;
        this.dtmf = track instanceof AudioTrack ? new DtmfSender() : null;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public DtmfSender dtmf() {
        return dtmf;
    }
}
