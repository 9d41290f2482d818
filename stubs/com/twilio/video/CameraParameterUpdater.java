// Stand-in for com.twilio.video.CameraParameterUpdater (Twilio Video: a cloud video service whose SDK
// is native code that cannot load on this JVM; see Video.java).
package com.twilio.video;

import android.hardware.Camera;

public interface CameraParameterUpdater {
    void apply(Camera.Parameters cameraParameters);
}
