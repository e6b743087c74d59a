/*
 * Runs an audio-only WebRTC session for one plugin handle on the signalling server: it builds a
 * peer connection factory, creates the local microphone track, negotiates offer or answer SDP,
 * relays ICE candidates, and turns periodic stats into quality verdicts. createOffer, createAnswer
 * and handleRemoteJsep start work on AsyncTasks, and from then on WebRtcObserver callbacks drive
 * each next step: a set description leads to an answer, a created description is set locally and
 * handed to the caller, and completed gathering sends either the full SDP or an end marker. The
 * fields mySdp, sdpSent, trickle and pc carry the negotiation state across these callbacks. A
 * server re-ICE status of -1 switches offers to ICE restart. hangUp disposes the connection and
 * factory on the UI thread.
 */
package com.sytenix.janussdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sytenix.janussdk.bean.TiPhoneLoginInfoBean;
import com.sytenix.janussdk.plugin.IJanusPluginCallbacks;
import com.sytenix.janussdk.transaction.IPluginHandleSendMessageCallbacks;
import com.sytenix.janussdk.utils.LogUtils;
import com.sytenix.janussdk.utils.MainThreadUtil;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.DtmfSender;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class JanusPluginHandle implements RTCStatsCollectorCallback {

    private final JanusServer server;
    public final BigInteger id;
    public final JanusSupportedPluginPackages plugin;
    private final Context mContext;
    private final IJanusPluginCallbacks callbacks;
    private final EglBase eglBase;
    /**
     * Set back to false by hangUp; no other code here reads or sets it.
     */
    private boolean started = false;
    private MediaStream myStream = null;
    private MediaStream remoteStream = null;
    private SessionDescription mySdp = null;
    private PeerConnection pc = null;
    private DataChannel dataChannel = null;
    /**
     * In trickle mode each candidate goes out as its own message and the local SDP is sent as soon
     * as it exists; otherwise the SDP waits until gathering is complete so it carries every
     * candidate. prepareWebRtc overwrites this from the caller, and hangUp resets it to true.
     */
    private boolean trickle = true;
    private boolean iceDone = false;
    /**
     * Guards against sending the local SDP twice in one negotiation, because both onLocalSdp and
     * sendSdp can reach the send step.
     */
    private boolean sdpSent = false;
    private boolean bNeedAllStat = true;
    private PeerConnectionFactory sessionFactory =null;
    private AudioSource audioSource;
    /**
     * Quality thresholds for checkRTCNetQuality: loss rate as a fraction (0.005 is half a
     * percent), arrival delay in milliseconds and jitter in seconds, matching the units the stats
     * report uses after the conversion in onStatsDelivered.
     */
    private double lostPacketRateMin = 0.005;
    private double lostPacketRateMax = 0.03;
    private int currentDelayMsMin = 150;
    private int currentDelayMsMax = 200;
    private double currentjitterReceivedValue = 0.03;
    /**
     * Cumulative received and lost packet counts from the previous stats report, used as the
     * baseline for the next loss-rate delta.
     */
    private BigInteger recvPacketCount = BigInteger.valueOf(0);
    private BigInteger recvPacketLostCount = BigInteger.valueOf(0);
    /**
     * Start of the current measuring window; it moves only when checkRTCNetQuality resets the
     * baseline.
     */
    private long lastTimeStamp = System.currentTimeMillis();
    /**
     * Jitter and arrival delay keep their last reported value between reports, so a report that
     * lacks them reuses the old reading.
     */
    private double recvJitter = 0.0;
    private double relativePacketArrivalDelay = 0.0f;
    /**
     * Id given to the single local audio track created in prepareWebRtc.
     */
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";

    public JanusPluginHandle(JanusServer server,
                             JanusSupportedPluginPackages plugin,
                             BigInteger id,
                             IJanusPluginCallbacks callbacks,
                             Context context,
                             EglBase eglBase) {
        this.server = server;
        this.plugin = plugin;
        this.eglBase = eglBase;
        this.mContext = context;
        this.id = id;
        this.callbacks = callbacks;
        // Every handle builds its own factory, and hangUp disposes that same factory, so a
        // handle's media objects never outlive it.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Hardware video encoders and decoders share the caller's EGL context; the two true flags
        // turn on the library's Intel VP8 encoder and H.264 High Profile support.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory =
                new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory =
                new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());

        // The builder needs the audio device module, so it has to exist before the factory is
        // created.
        AudioDeviceModule adm = createJavaAudioDevice();
        this.sessionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();

        adm.release();
        LogUtils.d("init PeerConnectionFactory finish");
    }

    /**
     * Builds the platform audio module with hardware echo cancellation and noise suppression on.
     * Record and playback errors are only logged with an empty tag and are not passed on to the
     * callbacks.
     */
    private AudioDeviceModule createJavaAudioDevice() {
        // Set audio recording error callbacks.
        JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(final String errorMessage) {
                Log.i("", "onWebRtcAudioRecordInitError : " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.i("", "onWebRtcAudioRecordStartError :  " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(final String errorMessage) {
                Log.i("", "onWebRtcAudioRecordError : " + errorMessage);
            }
        };

        JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(final String errorMessage) {
                Log.i("", "onWebRtcAudioTrackInitError : " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.i("", "onWebRtcAudioTrackStartError :  " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(final String errorMessage) {
                Log.i("", "onWebRtcAudioTrackError : " + errorMessage);
            }

        };

        return JavaAudioDeviceModule.builder(mContext).setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback).createAudioDeviceModule();
    }

    /**
     * These methods only forward server and media events to the plugin callbacks given at
     * construction.
     */
    public void onMessage(JSONObject jsep, JSONObject msg) {
        callbacks.onMessage(jsep, msg);
    }

    private void onLocalStream(MediaStream stream) {
        callbacks.onLocalStream(stream);
    }

    private void onRemoteStream(MediaStream stream) {
        callbacks.onRemoteStream(stream);
    }

    public void onDataOpen(Object data) {
        callbacks.onDataOpen(data);
    }

    public void onData(Object data) {
        callbacks.onData(data);
    }

    public void onCleanup() {
        callbacks.onCleanup();
    }

    public void onDetached() {
        callbacks.onDetached();
    }

    /**
     * Sends a plugin message for this handle's id through the shared server connection; any reply
     * goes to the given callbacks.
     */
    public void sendMessage(IPluginHandleSendMessageCallbacks callbacks) {
        this.server.sendMessage(TransactionType.plugin_handle_message, id, callbacks, this.plugin);
    }

    /**
     * Creates the peer connection from the server's ICE servers, attaches local audio, and then
     * either starts an offer or applies the remote JSEP so onSetSuccess can produce the answer.
     */
    private void streamsDone(IPluginHandleWebRTCCallbacks webRTCCallbacks) {
        LogUtils.e(server.getIceServers());
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(server.getIceServers());
        // TCP candidates are off, all media is bundled on one transport with RTCP muxed, and
        // gathering runs once, so the COMPLETE state in onIceGatheringChange fires once per
        // gathering.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        // With a re-ICE status of -1 no new connection is made here, and the offer path goes
        // through createSdpInternal with IceRestart.
        if(server.getReIceStatus()!=-1){
            pc = sessionFactory.createPeerConnection(rtcConfig, new WebRtcObserver(webRTCCallbacks, "Create PeerConnection"));
        }
        // Only the first audio track is added, under the stream id "ARDAMS", and only when the
        // media settings ask to send audio.
        if (myStream != null && pc != null) {
            if (webRTCCallbacks.getMedia().getSendAudio()) {
                // add the local audio track to the connection
                pc.addTrack(myStream.audioTracks.get(0), Collections.singletonList("ARDAMS"));
            }
        }
        // With no remote JSEP this side makes the offer; with one, the remote description is set
        // first and the answer follows from onSetSuccess.
        if (webRTCCallbacks.getJsep() == null) {
            createSdpInternal(webRTCCallbacks, true);
        } else {
            try {
                JSONObject jsep = webRTCCallbacks.getJsep();
                String sdp = jsep.getString("sdp");
                SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsep.getString("type"));
                SessionDescription sdp_description = new SessionDescription(type, sdp);
                pc.setRemoteDescription(new WebRtcObserver(webRTCCallbacks, "setRemoteDescription"), sdp_description);
            } catch (Exception ex) {
                LogUtils.e(ex);
                webRTCCallbacks.onCallbackError("janus_server_plugin_handle",
                        ex.getMessage());
            }
        }
    }

    /**
     * Plays DTMF tones through the first sender that has one; duration and gap are in milliseconds
     * as the WebRTC DtmfSender expects. Without a usable sender the request is only logged and
     * dropped.
     */
    public void insertDtmf(String dtmf,int duration,int gap){
        DtmfSender dtmfSender = getDtmfSender();
        if(dtmfSender!=null&&dtmfSender.canInsertDtmf()){
            LogUtils.d("%s,%s,%s",dtmf,duration,gap);
            boolean result=dtmfSender.insertDtmf(dtmf,duration,gap);
            LogUtils.d("insertDtmf result：" + result);
        }else{
            LogUtils.d("无 dtmfsender");
        }
    }

    /**
     * Returns the DTMF sender of the first RTP sender that has both a track and DTMF support, or
     * null if there is no connection or no such sender.
     */
    private DtmfSender getDtmfSender(){
        if(pc!=null){
            for(RtpSender rtpSender :pc.getSenders()){
                if(rtpSender.track()!=null&&rtpSender.dtmf()!=null){
                    return rtpSender.dtmf();
                }
            }
        }
        return null;
    }

    /**
     * Both createOffer and createAnswer run the same task; whether an offer or an answer results
     * depends only on whether the callbacks carry a remote JSEP.
     */
    public void createOffer(final IPluginHandleWebRTCCallbacks callbacks) {
        new AsyncPrepareWebRtc().execute(callbacks);
    }

    public void createAnswer(final IPluginHandleWebRTCCallbacks callbacks) {
        new AsyncPrepareWebRtc().execute(callbacks);
    }

    private void prepareWebRtc(final IPluginHandleWebRTCCallbacks callbacks){
        // An existing connection means renegotiation. Local media is created only on the first
        // call; the new local SDP is set and sent like the first one.
        if (pc != null) {
            mySdp = null;
            sdpSent = false;
            if (callbacks.getJsep() == null) {
                createSdpInternal(callbacks, true);
            } else {
                try {
                    JSONObject jsep = callbacks.getJsep();
                    String sdp = jsep.getString("sdp");
                    SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsep.getString("type"));
                    SessionDescription sdp_description = new SessionDescription(type, sdp);
                    pc.setRemoteDescription(new WebRtcObserver(callbacks, "setRemoteDescription2"), sdp_description);
                } catch (JSONException e) {
                    LogUtils.e(e);
                    return;
                }
            }
        } else {
            // A null trickle setting means non-trickle, unlike the field's default of true.
            if (callbacks.getTrickle() != null) {
                trickle = callbacks.getTrickle();
            } else {
                trickle = false;
            }
            MediaStream stream = null;
            AudioTrack audioTrack = null;
            if (callbacks.getMedia().getSendAudio()) {
                MediaConstraints audioConstraints = new MediaConstraints();
                // mic param
                TiPhoneLoginInfoBean.AudioParamsBean audioParamsBean = this.server.getAudioParamsBean();
                if(audioParamsBean!=null){
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation",audioParamsBean.getGoogEchoCancellation()));
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", audioParamsBean.getGoogAutoGainControl()));
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", audioParamsBean.getGoogHighpassFilter()));
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", audioParamsBean.getGoogNoiseSuppression()));
                }else {
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation","false"));
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
                }

                audioSource = this.sessionFactory.createAudioSource(audioConstraints);
                audioTrack = this.sessionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
            }
            if (audioTrack != null) {
                // A stream is made only when an audio track exists, so with sending off myStream
                // stays null and no track is added in streamsDone.
                stream = this.sessionFactory.createLocalMediaStream("1234");
                stream.addTrack(audioTrack);
            }
            myStream = stream;
            if (stream != null) {
                this.onLocalStream(stream);
            }
            // onLocalStream runs before the connection exists, so the caller can show local media
            // before negotiation starts.
            streamsDone(callbacks);
        }
    }

    /**
     * Returns a capturer for the first front- or back-facing camera found, or null when no camera
     * matches; the false argument selects byte-buffer capture instead of texture capture.
     */
    private VideoCapturer createCameraCapturer(boolean frontFacing) {
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        for (String deviceName : enumerator.getDeviceNames()) {
            if (frontFacing ? enumerator.isFrontFacing(deviceName) : enumerator.isBackFacing(deviceName)) {
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }

    /**
     * Builds constraints that always request DTLS-SRTP, request incoming audio when the media
     * settings want to receive it, and ask for an ICE restart when the server's re-ICE status is
     * -1. Results arrive in WebRtcObserver.onCreateSuccess or onCreateFailure.
     */
    private void createSdpInternal(IPluginHandleWebRTCCallbacks webRTCCallbacks, Boolean isOffer) {
        MediaConstraints sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (webRTCCallbacks.getMedia().getRecvAudio()) {
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        }
        if(server.getReIceStatus()==-1){
            sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        }
        // Without a connection nothing is created and the callbacks are not told.
        if (pc == null) {
            return;
        }
        if (isOffer) {
            this.pc.createOffer(new WebRtcObserver(webRTCCallbacks, "createOffer"), sdpMediaConstraints);
        } else {
            this.pc.createAnswer(new WebRtcObserver(webRTCCallbacks, "createAnswer"), sdpMediaConstraints);
        }
    }

    /**
     * Moves setup off the calling thread; setup errors are reported through the callbacks because
     * the task returns nothing.
     */
    private class AsyncPrepareWebRtc extends AsyncTask<IPluginHandleWebRTCCallbacks, Void, Void> {
        @Override
        protected Void doInBackground(IPluginHandleWebRTCCallbacks... params) {
            JanusPluginHandle.this.prepareWebRtc(params[0]);
            return null;
        }

    }

    /**
     * Applies a later remote answer or update to an existing connection in the background; a null
     * JSEP does nothing.
     */
    public void handleRemoteJsep(final IPluginHandleWebRTCCallbacks callbacks) {
        new AsyncHandleRemoteJsep().execute(callbacks);
    }

    /**
     * Teardown is posted to the UI thread, so it happens after this method returns. The connection
     * is closed before it is disposed, and the factory is disposed after the objects it created.
     * After that a remote JSEP on this handle ends in an error because sessionFactory is null.
     */
    public void hangUp() {
        LogUtils.e("hangup start");
        MainThreadUtil.getInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(pc != null){
                    pc.close();
                    pc.dispose();
                    pc = null;
                }
                if(audioSource != null){
                    audioSource.dispose();
                    audioSource = null;
                }
                if(sessionFactory != null){
                    sessionFactory.dispose();
                    sessionFactory = null;
                }
                if(dataChannel!=null){
                    dataChannel.dispose();
                    dataChannel = null;
                }
                // The negotiation flags go back to their starting values so a later negotiation
                // starts from scratch.
                myStream = null;
                started = false;
                mySdp = null;
                trickle = true;
                iceDone = false;
                sdpSent = false;
                // Stops the library's internal tracing for the process as well, not just for this
                // handle.
                PeerConnectionFactory.stopInternalTracingCapture();
                PeerConnectionFactory.shutdownInternalTracer();
                LogUtils.e("hangup end");
            }
        });
    }

    /**
     * Tells the server to hang up this handle, then tears down local media; the local teardown
     * runs even without a server.
     */
    public void detach(){
        if(server!=null){
            server.sendMessage(new JSONObject(),JanusMessageType.hangup,id);
        }
        hangUp();
    }

    /**
     * Unlike prepareWebRtc, this task never creates a connection; it only sets a remote
     * description on one that already exists.
     */
    private class AsyncHandleRemoteJsep extends AsyncTask<IPluginHandleWebRTCCallbacks, Void, Void> {

        @Override
        protected Void doInBackground(IPluginHandleWebRTCCallbacks... params) {
            final IPluginHandleWebRTCCallbacks webRTCCallbacks = params[0];
            // sessionFactory is null only after hangUp, so this catches use after teardown.
            if (sessionFactory == null) {
                webRTCCallbacks.onCallbackError("janus_server_plugin_handle",
                        "WebRtc PeerFactory is not initialized. Please call initializeMediaContext");
                return null;
            }
            JSONObject jsep = webRTCCallbacks.getJsep();
            if (jsep != null) {
                if (pc == null) {
                    LogUtils.d("could not set remote offer");
                    webRTCCallbacks.onCallbackError("janus_server_plugin_handle",
                            "No peerconnection created, if this is an answer please use createAnswer");
                    return null;
                }
                try {
                    String sdp = jsep.getString("sdp");
                    SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(jsep.getString("type"));
                    SessionDescription sdp_description = new SessionDescription(type, sdp);
                    pc.setRemoteDescription(
                            new WebRtcObserver(webRTCCallbacks, "setRemoteDescription3"),
                            sdp_description);
                } catch (JSONException e) {
                    LogUtils.e(e);
                    webRTCCallbacks.onCallbackError("janus_server_plugin_handle", e.getMessage());
                }
            }
            return null;
        }
    }

    /**
     * One observer object serves both SDP operations and connection events; each keeps the
     * callbacks of the request that made it, and the tag only labels log lines.
     */
    private class WebRtcObserver implements SdpObserver, PeerConnection.Observer{

        private final IPluginHandleWebRTCCallbacks webRtcCallbacks;
        private String tag = "default";


        public WebRtcObserver(final IPluginHandleWebRTCCallbacks webRtcCallbacks){
            this.webRtcCallbacks=webRtcCallbacks;
        }

        public WebRtcObserver(final IPluginHandleWebRTCCallbacks webRtcCallbacks,String tag){
            this.webRtcCallbacks=webRtcCallbacks;
            this.tag=tag;
        }

        /**
         * Fires after both remote and local descriptions are set. onLocalSdp stores mySdp before
         * setting the local description, so only a remote description set with no local SDP yet
         * leads to an answer.
         */
        @Override
        public void onSetSuccess() {
            LogUtils.d(tag + "  On Set Success");
            if (mySdp == null) {
                // No local SDP yet, so answer the remote description.
                createSdpInternal(webRtcCallbacks, false);
            }
        }

        @Override
        public void onSetFailure(final String error) {
            LogUtils.d(tag+ "  On set Failure");
            webRtcCallbacks.onCallbackError("janus_server_plugin_handle",
                    error);
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            LogUtils.d(tag + "  onCreateSuccess" +sessionDescription);
            // With a re-ICE status of -1 the new description is always set and sent, bypassing the
            // sdpSent check used by the normal path.
            if(server.getReIceStatus()==-1){
                onReLocalSdp(sessionDescription,webRtcCallbacks);
            }else{
                onLocalSdp(sessionDescription,webRtcCallbacks);
            }


        }

        @Override
        public void onCreateFailure(String result) {
            LogUtils.d(tag + "  onCreateFailure");
            webRtcCallbacks.onCallbackError("janus_server_plugin_handle",
                    result);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
            LogUtils.d(tag +"  Signal change " + state.toString());
            switch(state){
                case STABLE:
                    break;
            }
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            LogUtils.d(tag +"  onConnectionChange " + state);
            // A dropped or failed connection marks the server as needing ICE restart (status -1),
            // which later offers pick up.
            if (state.equals(PeerConnection.PeerConnectionState.DISCONNECTED)
                    || state.equals(PeerConnection.PeerConnectionState.FAILED)) {
                server.updateIceConnectStatus(-1);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            LogUtils.d(tag +"  Ice Connection change " + state.toString());
            switch (state) {
                case CONNECTED:
                    LogUtils.i("onIceConnectionChange: "+server.getReIceStatus());
                    // Reconnecting while in restart mode clears it by setting status 1.
                    if(server.getReIceStatus()==-1){
                        server.updateIceConnectStatus(1);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            LogUtils.d(tag +"  onIceConnectionReceivingChange " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            LogUtils.d(tag +"  Ice Gathering " + state.toString());
            switch (state){
                case COMPLETE:
                    // Non-trickle mode sends the full local description now that it holds every
                    // candidate; trickle mode instead reports gathering done, which also triggers
                    // a stats request.
                    if (!trickle) {
                        mySdp = pc.getLocalDescription();
                        sendSdp(webRtcCallbacks);
                    } else {
                        sendTrickleCandidate(null);
                    }
                    break;
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            LogUtils.d(tag +"  candidate:   " + candidate.toString());
            // In non-trickle mode single candidates are ignored because they reach the peer inside
            // the final SDP.
            if (trickle) {
                sendTrickleCandidate(candidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            LogUtils.d(tag + "  onIceCandidatesRemoved" + candidates.toString());
        }

        @Override
        public void onAddStream(MediaStream stream) {
            LogUtils.d(tag +"  onAddStream " + stream);
            // The remote stream is kept and passed on; with unified plan only onTrack and
            // onAddTrack are logged here.
            remoteStream = stream;
            onRemoteStream(stream);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            Log.d("JANUSCLIENT:" + tag,"onRemoveStream");
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            LogUtils.d(tag +"  onDataChannel");
        }

        @Override
        public void onRenegotiationNeeded() {
            LogUtils.d(tag+"  onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            LogUtils.d(tag +"  onAddTrack " + receiver.toString() + streams.toString());
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
            LogUtils.d(tag +"  onTrack" +transceiver.toString());
        }

        @Override
        public void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState ice) {

        }
    }

    /**
     * Sets a newly created description as local once per negotiation and hands it to the caller as
     * {sdp, type} through onSuccess.
     */
    private void onLocalSdp(SessionDescription sessionDescription, IPluginHandleWebRTCCallbacks webRTCCallbacks){
        if (this.pc == null) {
            return;
        }
        // Once mySdp is set, later descriptions are not applied; prepareWebRtc and hangUp set it
        // back to null so the next negotiation can store a new one.
        if (this.mySdp == null) {
            this.mySdp = sessionDescription;
            try {
                this.pc.setLocalDescription(
                        new WebRtcObserver(webRTCCallbacks, "setLocalDescription"),
                        sessionDescription);
            } catch (Exception e) {
                LogUtils.e(e);
            }
        }
        // In trickle mode the SDP is sent right away; otherwise sending waits for
        // onIceGatheringChange to call sendSdp.
        if (this.iceDone || this.trickle) {
            // sdpSent allows one send per negotiation and is reset by hangUp and renegotiation.
            if (sdpSent) {
                return;
            }
            try {
                sdpSent = true;
                JSONObject sdpJSON = new JSONObject();
                sdpJSON.put("sdp", mySdp.description);
                sdpJSON.put("type", mySdp.type.canonicalForm());
                webRTCCallbacks.onSuccess(sdpJSON);
            } catch (JSONException e){
                LogUtils.e(e);
                webRTCCallbacks.onCallbackError("janus_server_plugin_handle",
                        e.getMessage());
            }
        }
    }

    /**
     * Restart path: the new description always replaces mySdp, is set locally and sent at once
     * without waiting for gathering.
     */
    private void onReLocalSdp(SessionDescription sessionDescription, IPluginHandleWebRTCCallbacks webRTCCallbacks){
        if (this.pc == null) {
            return;
        }

        try {
            LogUtils.i("onReLocalSdp: ");
            this.pc.setLocalDescription(
                    new WebRtcObserver(webRTCCallbacks, "setLocalDescription"),
                    sessionDescription);
        } catch (Exception e) {
            LogUtils.e(e);
        }
        this.mySdp = sessionDescription;
        try {
            // sdpSent is set so a later non-trickle sendSdp in the same negotiation does not send
            // a second copy.
            sdpSent = true;
            JSONObject sdpJSON = new JSONObject();
            sdpJSON.put("sdp", mySdp.description);
            sdpJSON.put("type", mySdp.type.canonicalForm());
            webRTCCallbacks.onSuccess(sdpJSON);
        } catch (JSONException e){
            LogUtils.e(e);
            webRTCCallbacks.onCallbackError("janus_server_plugin_handle",
                    e.getMessage());
        }
    }

    /**
     * Sends one candidate as {candidate: {candidate, sdpMid, sdpMLineIndex}} in a trickle message
     * for this handle. A null candidate means gathering is done; that case only starts a stats
     * request.
     */
    private void sendTrickleCandidate(IceCandidate candidate) {
        try {
            JSONObject message = new JSONObject();
            JSONObject candidateObject = new JSONObject();
            if (candidate == null) {
                candidateObject.put("completed", true);
                // check rtc quality
                getSdkStat();
            } else {
                // skip relay candidates
                if(candidate.sdp.indexOf("relay")>0){
                    return;
                }
                candidateObject.put("candidate", candidate.sdp);
                candidateObject.put("sdpMid", candidate.sdpMid);
                candidateObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
                message.put("candidate", candidateObject);
                this.server.sendMessage(message,
                        JanusMessageType.trickle, this.id);
            }
        } catch (JSONException e) {
            LogUtils.e(e);
            e.printStackTrace();
        }
    }

    /**
     * Sends the local SDP once per negotiation, and only after a description was created.
     */
    private void sendSdp(IPluginHandleWebRTCCallbacks webRTCCallbacks) {
        if (mySdp != null) {
            // Reads the description back from the connection instead of the created one, because
            // after gathering it contains the candidates.
            mySdp = pc.getLocalDescription();
            if (sdpSent) {
                return;
            }
            sdpSent = true;
            try {
                JSONObject sdpJSON = new JSONObject();
                sdpJSON.put("sdp", mySdp.description);
                sdpJSON.put("type", mySdp.type.canonicalForm());
                webRTCCallbacks.onSuccess(sdpJSON);
            } catch (JSONException e){
                LogUtils.e(e);
                webRTCCallbacks.onCallbackError("janus_server_plugin_handle",
                        e.getMessage());
            }
        }
    }

    /**
     * Stats arrive asynchronously in onStatsDelivered; nothing happens before a connection exists
     * or after hangUp.
     */
    public void getSdkStat(){
        if(this.pc!=null){
            this.pc.getStats(this);
        }
    }

    /**
     * Walks all stats entries once: inbound RTP gives cumulative received and lost packets and
     * jitter, the matching receiver tracks give arrival delay, and the transport entry is sent to
     * the server as text. Counts default to zero when no inbound RTP entry is present, and if
     * several exist the last one read wins.
     */
    @Override
    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
        // These locals shadow the baseline fields, so this report's totals can be compared with
        // the previous ones in checkRTCNetQuality.
        BigInteger recvPacketCount = new BigInteger( "0");
        BigInteger recvPacketLostCount = new BigInteger("0");
        RTCStats transportStats = null;

        for (RTCStats item : rtcStatsReport.getStatsMap().values()) {
            if (item.getType().equals("transport")) {
                transportStats = item;
            }
            if (item.getType().equals("inbound-rtp")) { // 接收的rtp
                Iterator<Map.Entry<String, Object>> entries = item.getMembers().entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();
                    if (entry.getKey().equals("packetsReceived")) {
                        recvPacketCount = new BigInteger(entry.getValue().toString());
                    }
                    if (entry.getKey().equals("packetsLost")) {
                        recvPacketLostCount = new BigInteger(entry.getValue().toString());
                    }
                    if (entry.getKey().equals("jitter")){
                        recvJitter = Double.parseDouble(entry.getValue().toString());
                    }
                }
            }

            // Only the two receiver tracks with these exact ids are read for arrival delay.
            if (item.getType().equals("track") && (item.getId().equals("RTCMediaStreamTrack_receiver_1") || item.getId().equals("RTCMediaStreamTrack_receiver_2"))) {
                Iterator<Map.Entry<String, Object>> entries = item.getMembers().entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();
                    if (entry.getKey().equals("relativePacketArrivalDelay")) {
                        // Reported in seconds; the limits are in milliseconds.
                        relativePacketArrivalDelay = Double.parseDouble(entry.getValue().toString()) * 1000;
                    }
                }
            }
        }
       // The quality check runs on every report, even one with no inbound RTP data.
       checkRTCNetQuality(recvPacketCount,recvPacketLostCount);
        if(transportStats!=null){
            this.server.sendMediaInfoMessage(transportStats.toString());
        }
    }

    /**
     * Compares this report's packet totals with the stored baseline and reports good, bad or
     * common quality to the server. For example, a baseline of 1000 received and 5 lost and a new
     * report of 1200 and 7 gives 2 lost out of 200, a rate of 0.01: neither below 0.005 nor above
     * 0.03, so with 120 ms delay and 0.01 s jitter the verdict is common.
     */
    private void checkRTCNetQuality(BigInteger newRecvPacketCount ,BigInteger newRecvPacketLostCount) {
        long newTimeStamp = System.currentTimeMillis();
        double needCountTime  = 6*1000;
        // When the window is over 6 seconds old, this report only becomes the new baseline and no
        // verdict is sent. Since lastTimeStamp moves only here, reports within 6 seconds of a
        // reset are compared with the report just before them.
        if(newTimeStamp-this.lastTimeStamp>needCountTime){ // baseline older than 6 seconds: reset counters
            this.recvPacketCount = newRecvPacketCount;
            this.recvPacketLostCount = newRecvPacketLostCount;
            this.lastTimeStamp = newTimeStamp;
            return;
        }
        double packetCount = Double.parseDouble(newRecvPacketCount.subtract(this.recvPacketCount).toString());
        double packetLostCount = Double.parseDouble(newRecvPacketLostCount.subtract(this.recvPacketLostCount).toString());
        // With zero new packets this division gives NaN or infinity, which the next check replaces
        // with 0, so an idle interval counts as no loss.
        double lostRate = packetLostCount / packetCount;
        if (packetCount == 0){
            lostRate = 0;
        }
        // The baseline moves forward after every compared report, so each rate covers only the
        // interval since the previous report.
        this.recvPacketCount = newRecvPacketCount;
        this.recvPacketLostCount = newRecvPacketLostCount;
        // Good requires all three readings under their lower limits: loss under 0.005, delay under
        // 150 ms and jitter under 0.03 seconds.
        if(lostRate<this.lostPacketRateMin && this.relativePacketArrivalDelay<currentDelayMsMin && recvJitter<currentjitterReceivedValue){
            this.server.sendMediaQos("mediaStatQosGood");
            return;
        }
        // Bad needs only one reading over its limit: loss over 0.03, delay over 200 ms or jitter
        // over 0.03 seconds. Jitter uses the same limit in both tests, so exactly 0.03 seconds is
        // the only jitter value that can end up common.
        if(lostRate>this.lostPacketRateMax || this.relativePacketArrivalDelay>currentDelayMsMax || recvJitter>currentjitterReceivedValue){
            this.server.sendMediaQos("mediaStatQosBad");
            return;
        }
        this.server.sendMediaQos("mediaStatQosCommon");
    }
}
