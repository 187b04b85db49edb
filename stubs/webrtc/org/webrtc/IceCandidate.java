/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid, sdp;
    public final int sdpMLineIndex;
    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) { this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp; }
}
