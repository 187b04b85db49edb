/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

public class SurfaceTextureHelper {
    public boolean disposed;
    public static SurfaceTextureHelper create(String threadName, EglBase.Context context) { return new SurfaceTextureHelper(); }
    public void dispose() { disposed = true; }
}
