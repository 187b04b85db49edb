/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

public class MediaConstraints {}
