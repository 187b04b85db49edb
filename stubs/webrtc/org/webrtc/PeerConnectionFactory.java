/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static boolean initialized;
    public boolean disposed;
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder { public InitializationOptions createInitializationOptions() { return new InitializationOptions(); } }
    }
    public static class Builder {
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
    /**
     * This stub only sets a flag, whereas the library loads and initializes its native code.
     */
    public static void initialize(InitializationOptions options) { initialized = true; }
    public static Builder builder() { return new Builder(); }
    /**
     * This stub always returns a connection, whereas the library can return null on failure.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) { return new PeerConnection(configuration, observer); }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean screencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
    public void dispose() { disposed = true; }
}
