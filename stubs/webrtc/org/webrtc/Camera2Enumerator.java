/* Stand-in for the served org.webrtc library (its media engine is native code for devices); on a device the library replaces it. */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the cameras of the Context's CameraManager. */
public class Camera2Enumerator {
    final CameraManager manager;
    public Camera2Enumerator(Context context) { manager = context.getSystemService(CameraManager.class); }
    public String[] getDeviceNames() {
        try { return manager.getCameraIdList(); } catch (CameraAccessException e) { return new String[0]; }
    }
    public boolean isFrontFacing(String name) {
        try { Integer facing = manager.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING); return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT; }
        catch (CameraAccessException e) { return false; }
    }
    public CameraVideoCapturer createCapturer(String name, Object events) { return new CameraVideoCapturer(getDeviceNames(), name); }
}
