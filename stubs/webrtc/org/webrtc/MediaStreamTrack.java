/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

public class MediaStreamTrack {
    public final String id;
    boolean enabled = true, disposed;
    MediaStreamTrack(String id) { this.id = id; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enabled) { this.enabled = enabled; return true; }
    public void dispose() { disposed = true; }
}
