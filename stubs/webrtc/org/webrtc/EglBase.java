// Stand-in for WebRTC's native engine (org.webrtc): plain Java, only the members this app calls.
package org.webrtc;

public interface EglBase {
    interface Context {
    }

    Context getEglBaseContext();

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }
        };
    }
}
