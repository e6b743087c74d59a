/*
 * Holds the media directions an offer or answer asks for: audio sent and received, and video
 * received, by default.
 */
package com.sytenix.janussdk;

/**
 * Audio is sent and received unless set otherwise.
 */
public class JanusMediaConstraints {

    private boolean sendAudio = true;
    private boolean recvAudio = true;
    private boolean recvVideo = true;

    public boolean getSendAudio() {
        return sendAudio;
    }

    public boolean getRecvAudio() {
        return recvAudio;
    }

    public void setRecvVideo(boolean recvVideo) {
        this.recvVideo = recvVideo;
    }
}
