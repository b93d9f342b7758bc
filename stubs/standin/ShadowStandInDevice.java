/*
 * Stand-in for the camera device: request templates hold the defaults that a device's templates
 * give for the keys that CameraDevice's getters read (Robolectric's templates are empty).
 */
package standin;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowStandInDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected CaptureRequest.Builder createCaptureRequest (int templateType) {
        final CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        return builder;
    }
}
