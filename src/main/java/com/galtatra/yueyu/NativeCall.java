/*
 * Runs one voice or video call in a full-screen panel on the host activity's layer, using WebRTC
 * for media and the app's HTTP API for signalling. An outgoing call is first created with POST
 * /calls. An incoming call waits until accept succeeds. Then configure loads ICE servers, sets up
 * audio, camera and the PeerConnection. Local SDP and ICE candidates are POSTed to the call's
 * signals endpoint, and a 1.5 s UI-thread poll reads the call status and any new signals after a
 * cursor. WebRTC callbacks are re-posted to the UI handler and check closed first, and end tears
 * everything down and restores the audio mode and screen flag.
 */
package com.galtatra.yueyu;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Observes its own PeerConnection. The library calls these observer methods off the UI thread,
 * which is why each one posts its work to NativeApi.UI.
 */
final class NativeCall implements PeerConnection.Observer {
    final MainActivity host;
    final NativeApi api;
    final long target;
    final String kind;
    /**
     * Stays empty until the server returns an id or the invitation supplies one, and poll and end
     * skip all server calls while it is empty.
     */
    String id = "";
    /**
     * Starts true for an invitation and becomes false once accept succeeds, so end sends "reject"
     * before acceptance and "end" after it.
     */
    boolean incoming;
    /**
     * Captured before the constructor adds FLAG_KEEP_SCREEN_ON, so end clears the flag only if
     * this call was the one that set it.
     */
    final boolean wasScreenOn;
    /**
     * closed makes every callback and end a no-op once the call is over. polling stops poll
     * requests from overlapping. configured marks that pc exists, so signals may be read.
     * remoteReady marks that candidates can be applied directly.
     */
    boolean remoteReady, accepting, configured, polling, closed, connected, muted, oldSpeaker;
    int oldMode;
    /**
     * cursor is the id of the last consumed signal, sent as after= so old signals are not
     * replayed. heartbeat is the time in ms of the last heartbeat PATCH.
     */
    long cursor, heartbeat;
    /**
     * Remote ICE candidates that arrive before the remote description is set; they are flushed
     * once it is set.
     */
    final List<IceCandidate> candidates = new ArrayList<>();
    final LinearLayout root, controls;
    final TextView status;
    final SurfaceViewRenderer remote, local;
    EglBase egl;
    AudioManager manager;
    PeerConnectionFactory factory;
    PeerConnection pc;
    AudioSource audioSource;
    VideoSource videoSource;
    AudioTrack audio;
    VideoTrack video;
    SurfaceTextureHelper texture;
    CameraVideoCapturer capturer;
    /**
     * Reschedules itself every 1500 ms until closed, and end also removes any pending run.
     */
    final Runnable tick = new Runnable() {
        public void run() { if (!closed) { poll(); NativeApi.UI.postDelayed(this, 1500); } }
    };

    NativeCall(MainActivity host, NativeApi api, long target, String kind, JSONObject invitation) {
        this.host = host; this.api = api; this.target = target; this.kind = kind; this.incoming = invitation != null;
        wasScreenOn = (host.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
        host.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new LinearLayout(host); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(host.dp(16), host.dp(16), host.dp(16), host.dp(16));
        root.setBackgroundColor(0xff221d2c);
        TextView title = new TextView(host); title.setText(invitation == null ? kind.equals("video") ? "视频通话" : "语音通话" : invitation.optString("nickname") + "的来电");
        title.setTextSize(23); title.setTextColor(0xffffffff); root.addView(title);
        status = new TextView(host); status.setTextColor(0xffffffff); status.setTextSize(16); status.setPadding(4, 16, 4, 16); root.addView(status);
        remote = new SurfaceViewRenderer(host); local = new SurfaceViewRenderer(host);
        root.addView(remote, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(local, new LinearLayout.LayoutParams(host.dp(160), host.dp(120)));
        local.setZOrderMediaOverlay(true);
        // INVISIBLE keeps the remote view's weighted space so the controls stay at the bottom,
        // while GONE drops the local preview entirely.
        if (kind.equals("audio")) { remote.setVisibility(View.INVISIBLE); local.setVisibility(View.GONE); }
        controls = new LinearLayout(host); root.addView(controls);
        host.layer.addView(root, new FrameLayout.LayoutParams(-1, -1));
        if (invitation != null) {
            id = invitation.optString("id"); status.setText("邀请你" + (kind.equals("video") ? "视频" : "语音") + "通话");
            controls.addView(button("接听", v -> host.acceptNativeCall()));
        } else status.setText("正在呼叫…");
        controls.addView(button("挂断", v -> end(true)));
        // Only an outgoing call creates the server call and configures straight away. An
        // invitation just starts polling and configures after accept.
        if (!incoming) api.call("/calls", "POST", NativeApi.object("target", target, "kind", kind), (body, error) -> {
            if (error != null) { fail(error); return; }
            id = body.optString("id");
            // If hang-up happened while this POST was in flight, end could not notify the server
            // because id was still empty, so the end PATCH is sent here instead.
            if (closed) { api.call("/calls/"+id, "PATCH", NativeApi.object("action", "end"), (b, e) -> {}); return; }
            configure(); NativeApi.UI.post(tick);
        }); else NativeApi.UI.post(tick);
    }

    /**
     * Each button gets weight 1 with zero width, so the controls row is split equally however many
     * buttons it holds.
     */
    Button button(String label, View.OnClickListener click) { Button b = new Button(host); b.setText(label); b.setTextSize(12); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(host.dp(4),0,host.dp(4),0); b.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); b.setOnClickListener(click); return b; }

    void accept() {
        // Ignores repeated taps, a finished call and outgoing calls.
        if (closed || accepting || !incoming) return;
        accepting = true; api.call("/calls/"+id, "PATCH", NativeApi.object("action", "accept"), (b, e) -> {
            // Clearing incoming before configure makes a later hang-up send "end". Because
            // accepting stays true, configure will not create an offer, so this side answers the
            // caller's offer.
            if (closed) return; if (e != null) { fail(e); return; } incoming = false; configure();
        });
    }

    void configure() {
        api.call("/rtc-config", "GET", null, (body, error) -> {
            if (closed) return; if (error != null) { fail(error); return; }
            try {
                manager = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
                // Saved so end can restore the device's previous audio mode and speaker state.
                oldMode = manager.getMode(); oldSpeaker = manager.isSpeakerphoneOn();
                // Video calls start on the speakerphone and voice calls on the earpiece.
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION); manager.setSpeakerphoneOn(kind.equals("video"));
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(host).createInitializationOptions());
                egl = EglBase.create(); factory = PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
                remote.init(egl.getEglBaseContext(), null); local.init(egl.getEglBaseContext(), null); local.setMirror(true);
                List<PeerConnection.IceServer> servers = new ArrayList<>(); JSONArray iceServers = body.optJSONArray("iceServers");
                // A missing iceServers array leaves the server list empty.
                for (int i=0; iceServers != null && i<iceServers.length(); i++) {
                    JSONObject s = iceServers.getJSONObject(i); Object urls = s.get("urls"); List<String> list = new ArrayList<>();
                    // urls may be a single string or an array of strings, and both become a list.
                    if (urls instanceof JSONArray) for (int j=0;j<((JSONArray)urls).length();j++) list.add(((JSONArray)urls).getString(j)); else list.add(urls.toString());
                    servers.add(PeerConnection.IceServer.builder(list).setUsername(s.optString("username")).setPassword(s.optString("credential")).createIceServer());
                }
                PeerConnection.RTCConfiguration rtc = new PeerConnection.RTCConfiguration(servers); rtc.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                // A null connection is thrown so the catch below reports it through fail like any
                // other setup error.
                pc = factory.createPeerConnection(rtc, this); if (pc == null) throw new IllegalStateException();
                audioSource = factory.createAudioSource(new MediaConstraints()); audio = factory.createAudioTrack("audio", audioSource);
                pc.addTrack(audio, Collections.singletonList("yueyu"));
                if (kind.equals("video")) {
                    Camera2Enumerator cameras = new Camera2Enumerator(host);
                    // Prefers the first front-facing camera, then falls back to the first listed
                    // device, and throws when there is no camera at all.
                    for (String name : cameras.getDeviceNames()) if (cameras.isFrontFacing(name)) { capturer = cameras.createCapturer(name, null); break; }
                    if (capturer == null && cameras.getDeviceNames().length > 0) capturer = cameras.createCapturer(cameras.getDeviceNames()[0], null);
                    if (capturer == null) throw new IllegalStateException("摄像头不可用");
                    videoSource = factory.createVideoSource(false); texture = SurfaceTextureHelper.create("YueyuCamera", egl.getEglBaseContext());
                    // Capture is requested at 640x480 and 24 fps. The local sink shows the
                    // mirrored preview.
                    capturer.initialize(texture, host, videoSource.getCapturerObserver()); capturer.startCapture(640, 480, 24);
                    video = factory.createVideoTrack("video", videoSource); video.addSink(local); pc.addTrack(video, Collections.singletonList("yueyu"));
                }
                // Replaces the pre-call accept and hang-up buttons with the in-call mute, speaker,
                // flip and hang-up controls.
                controls.removeAllViews();
                controls.addView(button("静音", v -> { muted = !muted; audio.setEnabled(!muted); ((Button)v).setText(muted?"取消静音":"静音"); }));
                controls.addView(button("扬声器", v -> manager.setSpeakerphoneOn(!manager.isSpeakerphoneOn())));
                if (capturer != null) controls.addView(button("翻转", v -> capturer.switchCamera(null)));
                // configured is set only after pc is fully built, because poll starts reading
                // signals, and consume uses pc, as soon as it is true.
                controls.addView(button("挂断", v -> end(true))); configured = true; status.setText("等待连接…");
                // Only the caller offers. Nothing follows once its offer is posted, so done is a
                // no-op, and the answer arrives later through poll.
                if (!accepting) pc.createOffer(new SDP() { public void onCreateSuccess(SessionDescription d) { localDescription(d, () -> {}); } }, new MediaConstraints());
            } catch (Exception e) { fail("无法启动摄像头或麦克风，请检查权限"); }
        });
    }

    /**
     * Any create or set failure arrives off the UI thread and is posted to fail, which ends the
     * call and notifies the server.
     */
    abstract class SDP implements SdpObserver {
        public void onCreateFailure(String error) { NativeApi.UI.post(() -> fail("通话协商失败")); }
        public void onSetFailure(String error) { NativeApi.UI.post(() -> fail("通话协商失败")); }
        public void onCreateSuccess(SessionDescription d) {}
        public void onSetSuccess() {}
    }

    /**
     * Sets the local description, then POSTs its type and SDP as a signal. done runs only after
     * the server accepts the POST, and a POST error ends the call.
     */
    void localDescription(SessionDescription description, Runnable done) {
        NativeApi.UI.post(() -> { if (closed || pc == null) return; pc.setLocalDescription(new SDP() { public void onSetSuccess() { NativeApi.UI.post(() -> {
            if (closed) return; api.call("/calls/"+id+"/signals", "POST", NativeApi.object("signal", NativeApi.object("type", description.type.canonicalForm(), "sdp", description.description)), (b, e) -> { if (e != null) fail(e); else done.run(); });
        }); } }, description); });
    }

    /**
     * At most one poll runs at a time: polling is set here and cleared on every path that
     * finishes, including the end of consume.
     */
    void poll() {
        if (closed || polling || id.isEmpty()) return; polling = true;
        api.call("/calls/"+id, "GET", null, (body, error) -> {
            if (closed) return; if (error != null) { polling = false; fail(error); return; }
            String status = body.optString("status");
            // Any status other than ringing or accepted, for example missed, means the server has
            // already finished the call, so end runs without notifying it.
            if (!status.equals("ringing") && !status.equals("accepted")) { polling = false; host.notice(status.equals("missed")?"对方未接听":"通话已结束"); end(false); return; }
            // Sends a heartbeat at most once per 20000 ms while the call is accepted. heartbeat
            // starts at 0, so the first accepted poll sends one immediately.
            if (status.equals("accepted") && System.currentTimeMillis()-heartbeat > 20000) { heartbeat = System.currentTimeMillis(); api.call("/calls/"+id, "PATCH", NativeApi.object("action", "heartbeat"), (b,e)->{}); }
            // Before configure finishes, only the status is checked and no signals are read.
            if (!configured) { polling = false; return; }
            api.call("/calls/"+id+"/signals?after="+cursor, "GET", null, (payload, failure) -> {
                if (closed) return; if (failure != null) { polling = false; fail(failure); return; } consume(payload.optJSONArray("items"), 0);
            });
        });
    }

    /**
     * Handles messages one after another. Each message's next step runs only after its
     * asynchronous SDP work completes, so an answer is posted before later messages are applied.
     * For example, with cursor 6 and items with ids 7 and 8, both are applied in order, cursor
     * ends at 8 and the next poll asks for after=8.
     */
    void consume(JSONArray items, int index) {
        if (closed) return; if (items == null || index >= items.length()) { polling = false; return; }
        JSONObject message = items.optJSONObject(index); JSONObject body = message.optJSONObject("body");
        Runnable next = () -> { cursor = message.optLong("id"); consume(items, index + 1); };
        String type = body.optString("type");
        if (type.equals("candidate")) {
            JSONObject c = body.optJSONObject("candidate");
            if (c != null) {
                IceCandidate candidate = new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"));
                // Candidates received before the remote description is set are held until it is.
                if (remoteReady) pc.addIceCandidate(candidate); else candidates.add(candidate);
            } next.run(); return;
        }
        // Unknown signal types are skipped, but next still advances the cursor past them.
        if (!type.equals("offer") && !type.equals("answer")) { next.run(); return; }
        pc.setRemoteDescription(new SDP() { public void onSetSuccess() { NativeApi.UI.post(() -> {
            // Applies the buffered candidates once the remote description is in place, then clears
            // the buffer so none is added twice.
            if (closed) return; remoteReady = true; for (IceCandidate candidate : candidates) pc.addIceCandidate(candidate); candidates.clear();
            // An offer produces an answer that is posted through localDescription before moving
            // on. An answer needs nothing more.
            if (type.equals("offer")) pc.createAnswer(new SDP() { public void onCreateSuccess(SessionDescription d) { localDescription(d, next); } }, new MediaConstraints());
            else next.run();
        }); } }, new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), body.optString("sdp")));
    }

    void fail(String message) { if (closed) return; host.notice(message); end(true); }

    /**
     * Runs at most once. notify is false when the server already ended the call.
     */
    void end(boolean notify) {
        if (closed) return; closed = true; NativeApi.UI.removeCallbacks(tick);
        if (notify && !id.isEmpty()) api.call("/calls/"+id, "PATCH", NativeApi.object("action", incoming ? "reject" : "end"), (b,e)->{});
        // Stops capture before closing the connection and disposes the EGL context last, because
        // the renderers, texture helper and codec factories were built on it. An exception skips
        // the remaining disposals here but not the audio and window restore below.
        try {
            if (capturer != null) { capturer.stopCapture(); capturer.dispose(); }
            if (pc != null) { pc.close(); pc.dispose(); } if (video != null) video.dispose(); if (audio != null) audio.dispose();
            if (videoSource != null) videoSource.dispose(); if (audioSource != null) audioSource.dispose(); if (texture != null) texture.dispose();
            remote.release(); local.release(); if (factory != null) factory.dispose(); if (egl != null) egl.release();
        } catch (Exception ignored) {}
        if (manager != null) { manager.setSpeakerphoneOn(oldSpeaker); manager.setMode(oldMode); }
        // Removes the panel and clears the host's reference, so host.call is null once the call is
        // over.
        host.layer.removeView(root); host.call = null; if (!wasScreenOn) host.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each local candidate is POSTed as a signal, and a failed POST ends the call.
     */
    @Override public void onIceCandidate(IceCandidate candidate) { NativeApi.UI.post(() -> { if (closed) return;
        api.call("/calls/"+id+"/signals", "POST", NativeApi.object("signal", NativeApi.object("type", "candidate", "candidate", NativeApi.object("sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp))), (b,e)->{ if (e != null) fail(e); });
    }); }
    /**
     * CONNECTED and DISCONNECTED only update the status text and FAILED ends the call. Other
     * states are ignored.
     */
    @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) { NativeApi.UI.post(() -> {
        if (closed) return; if (state == PeerConnection.PeerConnectionState.CONNECTED) { connected = true; status.setText("通话中"); }
        else if (state == PeerConnection.PeerConnectionState.FAILED) fail("通话连接失败，请重试");
        else if (state == PeerConnection.PeerConnectionState.DISCONNECTED) status.setText("网络中断，正在尝试恢复…");
    }); }
    /**
     * Only remote video tracks are attached, to the large renderer.
     */
    @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) { NativeApi.UI.post(() -> { if (!closed && receiver.track() instanceof VideoTrack) ((VideoTrack)receiver.track()).addSink(remote); }); }
    /**
     * The remaining observer events are not used. Call state comes from onConnectionChange and the
     * server's status.
     */
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
    @Override public void onIceConnectionReceivingChange(boolean value) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    @Override public void onDataChannel(DataChannel dataChannel) {}
    @Override public void onRenegotiationNeeded() {}
}
