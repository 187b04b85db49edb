/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

public class VideoSource {
    public boolean disposed;
    final CapturerObserver observer = new CapturerObserver() {};
    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() { disposed = true; }
}
