// Stand-in for WebRTC's native engine (org.webrtc): plain Java, only the members this app calls.
package org.webrtc;

public class MediaStreamTrack {
    final String id;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public boolean setEnabled(boolean enable) {
        return true;
    }
}
