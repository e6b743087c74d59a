// Stand-in for WebRTC's native engine (org.webrtc): plain Java, only the members this app calls.
package org.webrtc;

/** Not part of the real library: the helper that PhoneMessageHandle calls to make an EglBase. */
public class EglBaseMethod {
    public static EglBase create() {
        final EglBase.Context context = new EglBase.Context() {
        };
        return new EglBase() {
            @Override
            public EglBase.Context getEglBaseContext() {
                return context;
            }
        };
    }
}
