/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

public class EglBase {
    public interface Context {}
    final Context context = new Context() {};
    public boolean released;
    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return context; }
    public void release() { released = true; }
}
