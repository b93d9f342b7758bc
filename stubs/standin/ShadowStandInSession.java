/*
 * Stand-in for the camera's capture session: a repeating request writes a frame of the scene to its
 * targets on the main looper at the interval of its fps range, until stopRepeating, close or a new
 * repeating request; a capture writes one frame, then reports completion to its callback.
 */
package standin;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.util.ArrayList;
import java.util.List;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStandInSession extends ShadowCameraCaptureSessionImpl {

    /**
     * The session that took the latest request
     */
    public static ShadowStandInSession latest () {
        return latest;
    }

    /**
     * The latest repeating request
     */
    public CaptureRequest repeatingRequest () {
        return repeatingRequest;
    }

    /**
     * Every single capture, in order
     */
    public List<CaptureRequest> captures () {
        return captures;
    }

    /**
     * The camera device of this session
     */
    public CameraDevice device () {
        return session.getDevice();
    }

    /**
     * Is a repeating request running?
     */
    public boolean repeating () {
        return repeating != null;
    }

    @Implementation(minSdk = 28)
    @Override
    protected int setRepeatingRequest (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        stopRepeating();
        latest = this;
        repeatingRequest = request;
        final Range<Integer> range = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
        final long interval = 1000 / (range != null ? range.getUpper() : 30);
        repeating = new Runnable() {
            @Override
            public void run () {
                StandInCamera.write(request);
                main.postDelayed(this, interval);
            }
        };
        main.post(repeating);
        return ++sequence;
    }

    @Implementation
    protected void stopRepeating () {
        main.removeCallbacks(repeating);
        repeating = null;
    }

    @Implementation(minSdk = 28)
    @Override
    protected int capture (CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        latest = this;
        captures.add(request);
        main.post(() -> {
            StandInCamera.write(request);
            if (callback != null)
                (handler != null ? handler : main).post(() -> callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build()));
        });
        return ++sequence;
    }

    @Implementation(minSdk = 28)
    @Override
    protected void close () {
        stopRepeating();
        super.close();
    }

    @Resetter
    public static void reset () {
        latest = null;
    }

    private static ShadowStandInSession latest;
    @RealObject
    private CameraCaptureSessionImpl session;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CaptureRequest> captures = new ArrayList<>();
    private CaptureRequest repeatingRequest;
    private Runnable repeating;
    private int sequence;
}
