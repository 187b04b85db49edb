/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    final String[] devices;
    public String device;
    public boolean initialized, capturing, disposed;
    public int width, height, framerate;
    CameraVideoCapturer(String[] devices, String device) { this.devices = devices; this.device = device; }
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { initialized = true; }
    public void startCapture(int width, int height, int framerate) { this.width = width; this.height = height; this.framerate = framerate; capturing = true; }
    public void stopCapture() { capturing = false; }
    /** Moves to the next device the enumerator listed. */
    public void switchCamera(Object handler) {
        for (int i = 0; i < devices.length; i++) if (devices[i].equals(device)) { device = devices[(i + 1) % devices.length]; return; }
    }
    public void dispose() { disposed = true; }
}
