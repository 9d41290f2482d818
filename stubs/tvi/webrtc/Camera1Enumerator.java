// Stand-in for tvi.webrtc.Camera1Enumerator (Twilio's WebRTC build, native code that cannot load on
// this JVM). Lists the android.hardware.Camera devices under WebRTC's device names
// ("Camera 0, Facing back, Orientation 90") and tells their facing.
package tvi.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class Camera1Enumerator {
    public Camera1Enumerator() {
    }

    public String[] getDeviceNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            names.add(getDeviceName(i));
        }
        return names.toArray(new String[0]);
    }

    public boolean isFrontFacing(String deviceName) {
        return getFacing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public boolean isBackFacing(String deviceName) {
        return getFacing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /** Index of the camera with this device name, or -1 when there is none. */
    public static int getCameraIndex(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            if (getDeviceName(i).equals(deviceName)) {
                return i;
            }
        }
        return -1;
    }

    private static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    private static int getFacing(String deviceName) {
        int index = getCameraIndex(deviceName);
        if (index < 0) {
            return -1;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info.facing;
    }
}
