/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public boolean initialized, mirror;
    public SurfaceViewRenderer(Context context) { super(context); }
    public void init(EglBase.Context context, Object events) { initialized = true; }
    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public void release() { initialized = false; }
}
