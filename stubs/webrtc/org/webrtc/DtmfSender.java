// Stand-in for WebRTC's native engine (org.webrtc): plain Java, only the members this app calls.
package org.webrtc;

/** No tone is played here: every tone inserted is kept, in order, and tones() returns them all. */
public class DtmfSender {
    private final StringBuilder tones = new StringBuilder();

    DtmfSender() {
    }

    public boolean canInsertDtmf() {
        return true;
    }

    public synchronized boolean insertDtmf(String tones, int duration, int interToneGap) {
        this.tones.append(tones);
        return true;
    }

    public synchronized String tones() {
        return tones.toString();
    }
}
