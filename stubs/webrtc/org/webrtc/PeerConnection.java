/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Carries no media: the SDP lists the tracks (an m= line each), setting a local description
 * gathers one host candidate, and once both descriptions are set and a remote candidate has been
 * added the connection reports CONNECTED.
 */
public class PeerConnection {
    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        void onConnectionChange(PeerConnectionState state);
        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public static class IceServer {
        public final List<String> urls;
        public final String username, password;
        IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
        public static class Builder {
            final List<String> urls; String username = "", password = "";
            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public final RTCConfiguration configuration;
    final Observer observer;
    public final List<MediaStreamTrack> tracks = new ArrayList<>();
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    public SessionDescription local, remote;
    public PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(RTCConfiguration configuration, Observer observer) { this.configuration = configuration; this.observer = observer; }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); }

    /**
     * Unlike the library, which builds the SDP on its own thread and calls back later, this stub
     * calls the SdpObserver before returning and ignores the constraints.
     */
    public void createOffer(SdpObserver sdp, MediaConstraints constraints) { create(sdp, SessionDescription.Type.OFFER); }

    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        if (remote == null) sdp.onCreateFailure("no remote offer"); else create(sdp, SessionDescription.Type.ANSWER);
    }

    void create(SdpObserver sdp, SessionDescription.Type type) {
        if (state == PeerConnectionState.CLOSED) { sdp.onCreateFailure("closed"); return; }
        StringBuilder text = new StringBuilder("v=0\r\no=- " + new Random().nextInt(Integer.MAX_VALUE) + " 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < tracks.size(); i++)
            text.append("m=").append(tracks.get(i) instanceof VideoTrack ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(i).append("\r\n");
        sdp.onCreateSuccess(new SessionDescription(type, text.toString()));
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        if (state == PeerConnectionState.CLOSED) { sdp.onSetFailure("closed"); return; }
        local = description; sdp.onSetSuccess();
        // The library gathers candidates asynchronously and reports gathering state, but this stub
        // emits one fixed host candidate synchronously, right after onSetSuccess.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 0.0.0.0 " + (9000 + new Random().nextInt(1000)) + " typ host"));
        check();
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        if (state == PeerConnectionState.CLOSED || !description.description.startsWith("v=0")) { sdp.onSetFailure("bad description"); return; }
        remote = description; sdp.onSetSuccess();
        for (String line : description.description.split("\r\n"))
            if (line.startsWith("m=video")) observer.onAddTrack(new RtpReceiver(new VideoTrack("remote-video")), new MediaStream[0]);
        check();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || state == PeerConnectionState.CLOSED) return false;
        remoteCandidates.add(candidate); check(); return true;
    }

    void check() {
        // The state jumps from NEW straight to CONNECTED without any connectivity checks, whereas
        // the library passes through CONNECTING and also reports ICE connection changes.
        if (state == PeerConnectionState.NEW && local != null && remote != null && !remoteCandidates.isEmpty()) {
            state = PeerConnectionState.CONNECTED; observer.onConnectionChange(state);
        }
    }

    public void close() { state = PeerConnectionState.CLOSED; }

    public void dispose() { close(); }
}
