/*
 * Stand-in for the camera device: request templates hold the defaults that a device's templates
 * give for the keys that CameraDevice's getters read (Robolectric's templates are empty), and, as on a
 * device, a session fails to configure when the camera was closed or an output released meanwhile.
 */
package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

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

    @Implementation(minSdk = 28)
    @Override
    protected void createCaptureSession (List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
        super.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured (CameraCaptureSession session) {
                boolean valid = true;
                try {
                    checkIfCameraClosedOrInError();
                } catch (final IllegalStateException ex) {
                    valid = false;
                }
                // Outputs are ImageReader surfaces; a closed reader's surface is released
                for (final Surface output : outputs)
                    valid &= ReflectionHelpers.<AtomicBoolean>getField(ReflectionHelpers.getField(output, "this$0"), "readerValid").get();
                if (valid)
                    callback.onConfigured(session);
                else
                    callback.onConfigureFailed(session);
            }
            @Override
            public void onConfigureFailed (CameraCaptureSession session) {
                callback.onConfigureFailed(session);
            }
        }, handler);
    }
}
