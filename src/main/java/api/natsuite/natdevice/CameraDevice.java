/*
 * Finds the device's Camera2 cameras that can output YUV_420_888 frames, reports each one's fixed
 * capabilities and runs a live preview plus single photo captures. devices() must run first: it
 * sets the shared static handler on the calling thread's looper, and each device built there gets
 * default sizes, a frame rate and activity lifecycle hooks. startRunning creates two FrameRenderer
 * surfaces, opens the camera and, once the session is configured, stores the session and the two
 * request builders. Most setters then change previewBuilder and resubmit it as the repeating
 * request, capturePhoto sends one request to the photo surface, and stopRunning clears all session
 * state. The lifecycle hooks stop a running preview when an activity pauses and restart it with
 * the same delegate when one resumes.
 */
package api.natsuite.natdevice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;

import api.natsuite.natdevice.utility.FrameRenderer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera device
 */
@SuppressWarnings("unchecked")
public final class CameraDevice implements MediaDevice {
    
    /**
     * Get the list of camera devices
     * @return List of camera devices
     */
    public static CameraDevice[] devices () {
        // Check
        try {
            // Setup
            delegateHandler = new Handler(Looper.myLooper());
            // The Application comes from ActivityThread.currentApplication by reflection, so
            // callers pass no Context. Any failure on the way, reflective or from the camera
            // service, ends in the catch below.
            final Class<?> ActivityThread = Class.forName("android.app.ActivityThread");
            final Method currentApplication = ActivityThread.getMethod("currentApplication");
            final Application application = (Application)currentApplication.invoke(null);
            final CameraManager manager = (CameraManager)application.getSystemService(Context.CAMERA_SERVICE);
            // Gather
            final ArrayList<CameraDevice> devices = new ArrayList<>();
            // Each call builds new device objects, and each one registers its own lifecycle
            // callbacks with the application in its constructor.
            for (final String cameraId : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A camera is listed only if its stream map can output YUV_420_888, which keeps
                // out cameras that cannot produce those frames.
                if (map.isOutputSupportedFor(ImageFormat.YUV_420_888))
                    devices.add(new CameraDevice(cameraId, characteristics, manager, application));
            }
            // Passing a zero-length array makes toArray allocate a CameraDevice[] of the right
            // size rather than an Object[].
            return devices.toArray(new CameraDevice[0]);
        } catch (final Exception ex) {
            // The method never throws: any exception is logged and the caller gets an empty array,
            // the same as a device with no cameras.
            Log.e("NatSuite", "NatDevice Error: Failed to inspect device for cameras", ex);
            return new CameraDevice[0];
        }
    }
    
    /**
     * Unique identifier for this camera device
     */
    @Override
    public String uniqueID () {
        return cameraId;
    }
    
    /**
     * Is this camera front-facing?
     */
    public boolean frontFacing () {
        // The Integer from characteristics is unboxed and compared with the front-facing constant,
        // so back and external lenses both give false.
        return characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
    }
    
    /**
     * Is flash supported by this camera?
     */
    public boolean flashSupported () {
        // Only the presence of a flash unit is reported; torchSupported below reuses this value.
        return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
    }
    
    /**
     * Is the torch supported by this camera?
     */
    public boolean torchSupported () {
        return flashSupported();
    }
    
    /**
     * Is exposure locking supported by this camera?
     */
    public boolean exposureLockSupported () {
        // The AE lock key is read only from API 23 (M) upward, and older releases report no lock
        // support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
        } else {
            return false;
        }
    }
    
    /**
     * Is focus locking supported by this camera?
     */
    public boolean focusLockSupported () {
        // Focus lock works by turning autofocus off in setFocusLock, so support means AF_MODE_OFF
        // is listed; a camera reporting no AF modes counts as unsupported.
        final int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes == null) return false;
        for (final int mode : modes)
            if (mode == CameraCharacteristics.CONTROL_AF_MODE_OFF)
                return true;
        return false;
    }
    
    /**
     * Is white balance locking supported by this camera?
     */
    public boolean whiteBalanceLockSupported () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
        } else {
            return false;
        }
    }
    
    /**
     * Horizontal field of view in degrees
     */
    public float horizontalFOV () {
        // Uses only the first listed focal length, with fov = 2·atan(w / 2f). For example, a 6.17
        // mm wide sensor with a 4.25 mm lens gives atan(0.726) ≈ 0.628 rad, doubled to 1.256 rad,
        // or about 72°.
        final float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        final float focalLength = focalLengths[0];
        final SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        final double fov = Math.atan(size.getWidth() / (focalLength * 2.0));
        return (float)Math.toDegrees(fov * 2.0);
    }
    
    /**
     * Vertical field of view in degrees
     */
    public float verticalFOV () {
        // Same formula with the sensor height: 4.55 mm at 4.25 mm gives atan(0.535) ≈ 0.492 rad,
        // doubled to about 56°.
        final float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        final float focalLength = focalLengths[0];
        final SizeF size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        final double fov = Math.atan(size.getHeight() / (focalLength * 2.0));
        return (float)Math.toDegrees(fov * 2.0);
    }
    
    /**
     * Minimum exposure bias that can be assigned by the device
     */
    public float minExposureBias () {
        // The compensation range is in whole steps, so steps times step size gives EV. A range of
        // -12..12 with a 1/6 step gives -2.0 here.
        final int bias = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        return bias * step;
    }
    
    /**
     * Maximum exposure bias that can be assigned by the device
     */
    public float maxExposureBias (){
        // With the same -12..12 range and 1/6 step this returns +2.0 EV.
        final int bias = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getUpper();
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        return bias * step;
    }
    
    /**
     * Maximum zoom ratio supported by the device
     */
    public float maxZoomRatio () {
        // This is the largest crop-based zoom factor; setZoomRatio turns a ratio into a centred
        // crop of the active array.
        return characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
    }
    
    /**
     * Get or set the resolution used for preview frames
     */
    public Size previewResolution () {
        return previewSize;
    }
    public void setPreviewResolution (int width, int height) {
        // Picks the smallest camera output size that covers the request in both dimensions. The
        // renderers read previewSize only in startRunning, so a change applies from the next
        // start.
        previewSize = closestResolution(configurationMap.getOutputSizes(SurfaceTexture.class), width, height);
        Log.v("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " preview resolution set to " + previewSize.toString());
    }
    
    /**
     * Get or set the resolution used for photo capture
     */
    public Size photoResolution () {
        return photoSize;
    }
    public void setPhotoResolution (int width, int height) {
        // Photo sizes also come from the SurfaceTexture output list. For the 9999×9999 default,
        // when no size is that large, closestResolution falls back to the first listed size.
        photoSize = closestResolution(configurationMap.getOutputSizes(SurfaceTexture.class), width, height);
        Log.v("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " photo resolution set to " + photoSize.toString());
    }
    
    /**
     * Get or set the expected recording framerate
     */
    public int frameRate () {
        // The reported frame rate is the upper bound of the chosen AE target range.
        return framerate.getUpper();
    }
    public void setFrameRate (int framerate) {
        // Each range is scored by how far its upper bound is from the request, minus its width;
        // the lowest score wins. For a request of 30, [15,30] scores 0 − 15 = −15 and [30,30]
        // scores 0, so [15,30] is chosen.
        final Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        this.framerate = ranges[0];
        int bestMetric = Math.abs(framerate - this.framerate.getUpper()) - (this.framerate.getUpper() - this.framerate.getLower());
        // Index 0 seeds the best choice above, so the loop starts at 1. The comparison is strict,
        // so on a tie the earlier range stays.
        for (int i = 1; i < ranges.length; ++i) {
            final Range<Integer> range = ranges[i];
            final int metric = Math.abs(framerate - range.getUpper()) - (range.getUpper() - range.getLower());
            if (metric < bestMetric) {
                this.framerate = ranges[i];
                bestMetric = metric;
            }
        }
        // The chosen range goes into previewBuilder only in onConfigured, so a change made while
        // running takes effect at the next start.
        Log.d("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " framerate set to " + this.framerate.toString());
    }
    
    /**
     * Get or set the exposure bias assigned to the camera
     */
    public float exposureBias () {
        // With no running session there is no builder to read, so the bias reads as zero.
        if (previewBuilder == null) return 0;
        final Integer factor = previewBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (factor == null) return 0;
        final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
        // The request stores the bias as a step count, so for example 3 steps at 1/3 EV gives 1.0
        // EV.
        return factor * step;
    }
    public void setExposureBias (float bias) {
        try {
            final float step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP).floatValue();
            // The bias is turned into a whole number of steps by truncating toward zero. For
            // example, 0.5 EV with a 1/3 step gives 1.5, then 1 step, or about 0.33 EV.
            previewBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, (int)(bias / step));
            // Replacing the repeating request makes the change last across preview frames. Before
            // start the builder is null, and the exception is caught and logged.
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to set exposure bias", ex);
        }
    }
    
    /**
     * Get or set the exposure locked state
     */
    public boolean exposureLock () {
        // Reads false when no session is running, because the builder is null until onConfigured
        // stores it.
        return (previewBuilder != null) && previewBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
    }
    public void setExposureLock (boolean lock) {
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AE_LOCK, lock);
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to set exposure lock", ex);
        }
    }
    
    /**
     * Lock exposure at a point in the preview
     */
    public void setExposurePoint (float x, float y) {
        // Check
        final int regions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        // Cameras that allow no AE metering regions ignore the call entirely.
        if (regions == 0)   return;
        // Meter
        try {
            // Project
            final Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // x and y are fractions of the active pixel array. For example, 0.5, 0.5 on a
            // 4000×3000 array gives 2000, 1500, so the window starts at 1850, 1350 and is 300×300.
            x *= rect.width();
            y *= rect.height();
            // Define
            final MeteringRectangle windowRect = new MeteringRectangle(
                (int)Math.max(x - 150, 0),
                (int)Math.max(y - 150, 0),
                300, 300,
                MeteringRectangle.METERING_WEIGHT_MAX - 1
            );
            // Submit
            previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { windowRect });
            // AE mode is set to plain ON here, replacing any flash AE mode that setFlashMode put
            // into previewBuilder.
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics.CONTROL_MODE_AUTO);
            previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // This is a single capture, not a repeating one, but the regions and modes stay in
            // previewBuilder and go into every later request built from it.
            captureSession.capture(previewBuilder.build(), null, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to issue exposure event", ex);
        }
    }
    
    /**
     * Get or set the flash mode (0 = off, 1 = on, 2 = auto)
     */
    public int flashMode () {
        // Reads photoBuilder, so it needs a running session. AE modes map to 0 = off, 1 = always
        // flash and 2 = auto flash, and plain ON or any other mode reads as 0.
        final int mode = photoBuilder.get(CaptureRequest.CONTROL_AE_MODE);
        switch (mode) {
            case CaptureRequest.CONTROL_AE_MODE_OFF:            return 0;
            case CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH:  return 2;
            case CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH:return 1;
            default:                                            return 0;
        }
    }
    public void setFlashMode (int mode) {
        // Update
        try {
            // An unknown mode changes neither builder, but the preview request is still
            // resubmitted below.
            switch (mode) {
            case 0: // off
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                break;
            case 2: // auto
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                break;
            case 1: // on
                previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                photoBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                break;
            }
            // Only the preview request repeats; the photo builder's mode is used at the next
            // capturePhoto.
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to set flash mode", ex);
        }
    }
    
    /**
     * Get or set the focus locked state
     */
    public boolean focusLock () {
        // Focus counts as locked exactly when the preview AF mode is OFF, matching what
        // setFocusLock writes.
        return (previewBuilder != null) && previewBuilder.get(CaptureRequest.CONTROL_AF_MODE)
                                        == CaptureRequest.CONTROL_AF_MODE_OFF;
    }
    public void setFocusLock (boolean lock) {
        try {
            // Unlocking always returns to continuous-picture autofocus, whatever AF mode the
            // preview template started with.
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, lock ?
                CaptureRequest.CONTROL_AF_MODE_OFF :
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to set focus lock", ex);
        }
    }
    
    /**
     * Lock focus at a point
     */
    public void setFocusPoint (float x, float y) {
        // Check
        final int regions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // Cameras with no AF regions, or a call made before the session is running, are ignored.
        if (regions == 0)           return;
        if (previewBuilder == null) return;
        // Define
        final Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        x *= rect.width();
        y *= rect.height();
        final MeteringRectangle windowRect = new MeteringRectangle(
            (int)Math.max(x - 150, 0),
            (int)Math.max(y - 150, 0),
            300, 300,
            MeteringRectangle.METERING_WEIGHT_MAX - 1
        );
        // The AF mode before the focus event is saved so the completion callback can put it back
        // once the triggered scan is done.
        final Integer oldAfMode = previewBuilder.get(CaptureRequest.CONTROL_AF_MODE);
        // Both captures below share this callback. Completions are told apart by the request tag,
        // and failures of either capture are only logged.
        final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted (CameraCaptureSession session,
                                            CaptureRequest request,
                                            TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                // Only a request carrying the focus tag set further down starts the restore and
                // the preview restart.
                if ("NATDEVICE_CAMERADEVICE_FOCUS".equals(request.getTag())) {
                    // Reset
                    previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                    if (oldAfMode != null)
                        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, oldAfMode);
                    try {
                        // Restarts the repeating preview stopped before the focus event. The AF
                        // regions stay in the builder.
                        captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                    } catch (final CameraAccessException ex) {
                        Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                            + " failed to restart preview after focus event", ex);
                    }
                }
            }
            @Override
            public void onCaptureFailed (CameraCaptureSession session,
                                         CaptureRequest request,
                                         CaptureFailure failure) {
                super.onCaptureFailed(session, request, failure);
                Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                    + " failed to focus with error: " + failure);
            }
        };
        // Stop preview
        try {
            // Repeating preview is stopped so the cancel and start captures are not mixed with
            // repeating frames. If stopping fails, no focus request is sent.
            captureSession.stopRepeating();
        } catch (final CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to stop preview for focus event", ex);
            return;
        }
        // Cancel pending AF transactions
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        try {
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (final CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to set control mode for focus event", ex);
            return;
        }
        // Submit AF request
        previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { windowRect });
        previewBuilder.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics.CONTROL_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // The tag lets the completion callback pick out this request.
        previewBuilder.setTag("NATDEVICE_CAMERADEVICE_FOCUS");
        try {
            captureSession.capture(previewBuilder.build(), captureCallback, null);
        } catch (final CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to issue focus event", ex);
        }
    }
    
    /**
     * Get or set the torch/flashlight enabled state
     */
    public boolean torchEnabled () {
        // A cached value, changed only after a torch request is accepted.
        return torchEnabled;
    }
    public void setTorchEnabled (boolean torch) {
        // Update live preview
        if (previewBuilder != null) {
            // While a session is running, the torch is driven through FLASH_MODE in the repeating
            // preview request.
            final int mode = torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF;
            previewBuilder.set(CaptureRequest.FLASH_MODE, mode);
            try {
                captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                torchEnabled = torch;
            } catch (final CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                    + " failed to set torch mode", ex);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // With no session, CameraManager.setTorchMode (API 23 and up) is used instead.
                // Below M nothing happens and the cached state stays as it was.
                manager.setTorchMode(cameraId, torch);
                torchEnabled = torch;
            } catch (final CameraAccessException ex) {
                Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                    + " failed to set torch mode", ex);
            }
        }
    }
    
    /**
     * Get or set the white balance locked state
     */
    public boolean whiteBalanceLock () {
        // Reads false when no session is running, like exposureLock above.
        return (previewBuilder != null) && previewBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
    }
    public void setWhiteBalanceLock (boolean lock) {
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, lock);
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to set white balance lock", ex);
        }
    }
    
    /**
     * Get or set the zoom ratio
     */
    public float zoomRatio () {
        // Zoom is derived from the active-array width over the crop width: 4000 / 2000 gives 2.0.
        // With no session or no crop region set, the exception path gives 1.
        try {
            final int sensorWidth = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE).width();
            final int cropWidth = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION).width();
            return ((float)sensorWidth) / cropWidth;
        } catch (final Exception ex) {
            return 1.f;
        }
    }
    public void setZoomRatio (float value) {
        try {
            // Compute
            final Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            // The crop is centred and scaled by 1/value. For a 4000×3000 array at 2.0 the crop is
            // 2000×1500 at 1000, 750, giving Rect(1000, 750, 3000, 2250).
            final float cropW = sensorSize.width() / value;
            final float cropH = sensorSize.height() / value;
            final float cropX = (sensorSize.width() - cropW) / 2;
            final float cropY = (sensorSize.height() - cropH) / 2;
            final Rect cropRegion = new Rect((int)cropX, (int)cropY, (int)(cropX + cropW), (int)(cropY + cropH));
            // Set
            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            // The photo request gets the same crop, so a photo keeps the framing seen in the
            // preview.
            photoBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to set zoom ratio", ex);
        }
    }
    
    /**
     * Specify explicitly the orientation of camera frames
     */
    public void setOrientation (int orientation) {
        // The orientation is read only when startRunning builds the renderers, so it applies from
        // the next start.
        this.orientation = orientation;
    }
    
    /**
     * Is this media device running?
     */
    @Override
    public boolean running () {
        // Running is true as soon as startRunning creates the renderers, even before the camera
        // has opened, and false once stopRunning clears them.
        return previewRenderer != null;
    }
    
    /**
     * Start previewing this media device
     */
    public void startRunning (FrameDelegate delegate) {
        // Create renderers
        previewRenderer = new FrameRenderer(previewSize.getWidth(), previewSize.getHeight(), orientation, delegateHandler);
        // Preview frames go to this delegate; the photo renderer gets its delegate from each
        // capturePhoto call.
        previewRenderer.delegate = delegate;
        photoRenderer = new FrameRenderer(photoSize.getWidth(), photoSize.getHeight(), orientation, delegateHandler);
        // Open camera
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            manager.openCamera(cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened (android.hardware.camera2.CameraDevice camera) {
                    // Check
                    CaptureRequest.Builder previewBuilder, photoBuilder;
                    try {
                        previewBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
                        photoBuilder = camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_STILL_CAPTURE);
                    } catch (final CameraAccessException ex) {
                        Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                            + " failed to build preview session", ex);
                        return;
                    }
                    // A stopRunning that runs before the open completes clears previewRenderer, so
                    // setup is abandoned here and the camera is closed.
                    if (previewRenderer == null) {
                        camera.close();
                        return;
                    }
                    // Add targets
                    previewBuilder.addTarget(previewRenderer.surface());
                    photoBuilder.addTarget(photoRenderer.surface());
                    // Create capture session
                    try {
                        // Both surfaces join the one session, so a photo request can target the
                        // photo surface without rebuilding the session.
                        camera.createCaptureSession(Arrays.asList(previewRenderer.surface(), photoRenderer.surface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured (CameraCaptureSession captureSession) {
                                // Auto control mode and the chosen frame-rate range go into the
                                // first repeating request.
                                previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                                previewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, framerate);
                                try {
                                    captureSession.setRepeatingRequest(previewBuilder.build(), null, null);
                                    // The session and builders are stored only after the repeating
                                    // request is accepted, so until then setters see null builders
                                    // and fail in their catch blocks.
                                    CameraDevice.this.captureSession = captureSession;
                                    CameraDevice.this.previewBuilder = previewBuilder;
                                    CameraDevice.this.photoBuilder = photoBuilder;
                                    Log.v("NatSuite", "NatDevice: CameraDevice " + uniqueID() + " started preview");
                                } catch (final CameraAccessException ex) {
                                    Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                                        + " failed to start preview", ex);
                                    // stopRunning finds no stored session here and releases only
                                    // the renderers, so the camera is closed by hand.
                                    stopRunning();
                                    camera.close();
                                }
                            }
                            @Override
                            public void onConfigureFailed (CameraCaptureSession captureSession) {
                                Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                                    + " failed to configure capture session to start preview");
                                // The session was never stored, so the camera is closed here
                                // rather than through captureSession.getDevice().
                                stopRunning();
                                camera.close();
                            }
                        }, handler);
                    } catch (final CameraAccessException ex) {
                        stopRunning();
                        camera.close();
                        Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                            + " failed to create capture session to start preview", ex);
                    }
                }
                @Override
                public void onDisconnected (android.hardware.camera2.CameraDevice camera) {
                    // A disconnected camera ends the run the same way as an error, with renderers
                    // released and the device closed.
                    stopRunning();
                    camera.close();
                }
                @Override
                public void onError (android.hardware.camera2.CameraDevice camera, int error) {
                    stopRunning();
                    camera.close();
                    Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                        + " encountered error:" + error);
                }
            }, handler);
        } catch (final CameraAccessException ex) {
            // openCamera can fail at once when the camera is unavailable. stopRunning then
            // releases the renderers created above.
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to acquire hardware connection", ex);
            stopRunning();
        } catch (final SecurityException ex) {
            // A SecurityException means the camera permission has not been granted; the renderers
            // are released the same way.
            Log.e("NatSuite", "NatDevice Error: CameraDevice " + uniqueID()
                + " failed to acquire hardware connection due to permissions error", ex);
            stopRunning();
        }
    }
    
    /**
     * Stop previewing this media device
     */
    @Override
    public void stopRunning () {
        try {
            // Any step that throws skips the steps after it, but finally always clears all session
            // state. Before a session exists, the camera is closed by the open callbacks, and only
            // the renderers are released here. Calling this when nothing was started throws on
            // previewRenderer, and the exception is caught and logged.
            if (captureSession != null) {
                captureSession.stopRepeating();
                captureSession.getDevice().close();
            }
            previewRenderer.release();
            photoRenderer.release();
            Log.v("NatSuite", "NatDevice: Camera " + uniqueID() + " stopped preview");
        } catch (final Exception ex) {
            Log.e("NatSuite", "NatDevice Error: Camera " + uniqueID() + " failed to stop preview", ex);
        } finally {
            captureSession = null;
            previewBuilder = null;
            photoBuilder = null;
            previewRenderer = null;
            photoRenderer = null;
        }
    }
    
    /**
     * Capture a photo
     */
    public void capturePhoto (FrameDelegate delegate) {
        try {
            // Each call replaces the photo renderer's delegate, so the frame from this capture
            // goes to the caller's delegate.
            photoRenderer.delegate = delegate;
            // The steady-photo scene mode is set on photoBuilder and stays for later captures.
            photoBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_STEADYPHOTO);
            // A single request aimed only at the photo surface. Without a running session the
            // builder or session is null and the call throws.
            captureSession.capture(photoBuilder.build(), null, null);
        } catch (CameraAccessException ex) {
            Log.e("NatSuite", "NatDevice Error: Camera " + cameraId + " failed to capture photo", ex);
        }
    }
    
    /**
     * INTERNAL METHODS
     */
    
    private final Application.ActivityLifecycleCallbacks lifecycleHandler = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityPaused (Activity activity) {
            // The preview delegate is saved before stopping, because stopRunning throws away the
            // renderer that holds it.
            frameDelegate = previewRenderer != null ? previewRenderer.delegate : null;
            if (running()) stopRunning();
        }
        // Restarts only if a preview was running at pause. The saved delegate is then cleared, so
        // a second resume without a pause does not start again.
        @Override public void onActivityResumed (Activity activity) {
            if (frameDelegate != null)
                startRunning(frameDelegate);
            frameDelegate = null;
        }
        @Override public void onActivityCreated (Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted (Activity activity) { }
        @Override public void onActivityStopped (Activity activity) { }
        @Override public void onActivitySaveInstanceState (Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed (Activity activity) { }
        // Holds the preview delegate between a pause and the next resume for this device only.
        private MediaDevice.FrameDelegate frameDelegate;
    };
    
    /**
     * Set once in the constructor: the camera id, its characteristics and the stream map that
     * resolution changes draw sizes from.
     */
    private final String cameraId;
    private final CameraCharacteristics characteristics;
    private final StreamConfigurationMap configurationMap;
    private final CameraManager manager;
    /**
     * Chosen at construction and by the setters, and read only when startRunning builds the
     * renderers.
     */
    private Size previewSize, photoSize; 
    private int orientation;
    private Range<Integer> framerate;
    private boolean torchEnabled;
    /**
     * Non-null only from a successful onConfigured until stopRunning. Most setters depend on these
     * being set.
     */
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder, photoBuilder;
    private FrameRenderer previewRenderer, photoRenderer;
    /**
     * Static and shared by every device. It is set on the caller's looper each time devices()
     * runs, and every renderer delivers frames through it.
     */
    private static Handler delegateHandler;
    
    private CameraDevice (
        String cameraId,
        CameraCharacteristics characteristics,
        CameraManager cameraManager,
        Application application
    ) {
        this.cameraId = cameraId;
        this.characteristics = characteristics;
        // The stream map is kept because both resolution setters look up output sizes in it.
        this.configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        this.manager = cameraManager;
        // The callbacks registered here are what stop the preview on pause and restart it on
        // resume.
        application.registerActivityLifecycleCallbacks(lifecycleHandler);
        // Defaults are a 1280×720 preview, the largest-request photo size and about 30 fps. No
        // session exists yet, so these only set fields.
        setPreviewResolution(1280, 720);
        setPhotoResolution(9999, 9999);
        setFrameRate(30);
    }
    
    /**
     * Keeps the sizes that are at least width × height in both dimensions and returns the one with
     * the smallest area. If none qualify, the first listed size is returned.
     */
    private static Size closestResolution (Size[] sizes, int width, int height) {
        final List<Size> filtered = new ArrayList<>();
        for (final Size size : sizes)
            if ((size.getWidth() >= width) && (size.getHeight() >= height))
                filtered.add(size);
        if (filtered.size() == 0)
            return sizes[0];
        // Areas are multiplied as longs before subtracting so large sizes cannot overflow an int.
        // For 1920×1080, 1280×720 and 640×480 with a 1280×720 request, the first two qualify and
        // 1280×720 wins with 921600 pixels.
        return Collections.min(filtered, new Comparator<Size>() {
            @Override
            public int compare (Size size1, Size size2) {
                return Long.signum(
                    (long)size1.getWidth() * size1.getHeight() -
                    (long)size2.getWidth() * size2.getHeight()
                );
            }
        });
    }
}
