/*
 * Example host: plays the part of the app or game engine that loads the camera library, under
 * Robolectric, on the stand-in cameras of stubs/. Run it with `mvn test -Dtest=CameraExample`.
 */
import android.app.Activity;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;

import api.natsuite.natdevice.CameraDevice;
import api.natsuite.natdevice.MediaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import standin.StandInCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the Android classes used here, such as Activity, Looper and the
 * camera service, on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

    @Test
    public void run () {
        // Sends android.util.Log output to standard out, so the library's log lines appear among
        // the printed results.
        ShadowLog.stream = System.out;
        // The activity's pause and resume calls below drive the camera's stop and restart.
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Cameras are listed in the order they are added, so devices[0] further down is this
        // back-facing camera "0".
        StandInCamera.add("0", StandInCamera.characteristics(CameraCharacteristics.LENS_FACING_BACK));
        StandInCamera.add("1", StandInCamera.characteristics(CameraCharacteristics.LENS_FACING_FRONT));
        // Every frame should show the first colour in its upper half and the second colour in its
        // lower half.
        StandInCamera.setScene(Color.rgb(255, 160, 0), Color.rgb(0, 96, 255));
        // Find and describe the cameras
        final CameraDevice[] devices = CameraDevice.devices();
        System.out.println("Found " + devices.length + " cameras");
        for (final CameraDevice device : devices)
            System.out.println("Camera " + device.uniqueID() + ": front " + device.frontFacing()
                + ", flash " + device.flashSupported() + ", torch " + device.torchSupported()
                + ", exposure lock " + device.exposureLockSupported() + ", focus lock " + device.focusLockSupported()
                + ", white balance lock " + device.whiteBalanceLockSupported()
                + ", FOV " + device.horizontalFOV() + "x" + device.verticalFOV()
                + ", exposure bias " + device.minExposureBias() + " to " + device.maxExposureBias()
                + ", max zoom " + device.maxZoomRatio());
        // Configure the back camera
        final CameraDevice camera = devices[0];
        // Each requested size becomes the smallest supported size that covers it, for example
        // 600x400 becomes 640x480. The chosen sizes are printed afterwards.
        camera.setPreviewResolution(640, 480);
        camera.setPhotoResolution(1280, 720);
        camera.setFrameRate(30);
        camera.setOrientation(90);
        System.out.println("Preview " + camera.previewResolution() + ", photo " + camera.photoResolution() + ", " + camera.frameRate() + " fps");
        // Stream the preview
        final MediaDevice.FrameDelegate preview = (pixels, width, height, timestamp) -> System.out.println(
            "Preview frame " + width + "x" + height + " at " + timestamp + ", first pixel " + pixel(pixels, 0)
            + ", last pixel " + pixel(pixels, width * height - 1));
        // startRunning only begins opening the camera. Frames are delivered only as the main
        // looper advances.
        camera.startRunning(preview);
        System.out.println("Running: " + camera.running());
        // This 100 ms of looper time is when the preview frames above get printed.
        advance(100);
        // Use each control
        camera.setExposureBias(1.f);
        System.out.println("Exposure bias: " + camera.exposureBias());
        camera.setExposureLock(true);
        System.out.println("Exposure lock: " + camera.exposureLock());
        // Exposure and focus points are normalised coordinates, so 0.5,0.5 is the centre of the
        // image.
        camera.setExposurePoint(0.5f, 0.5f);
        camera.setFocusLock(true);
        System.out.println("Focus lock: " + camera.focusLock());
        camera.setFocusPoint(0.5f, 0.5f);
        // A focus point pauses the repeating preview while it cancels and restarts autofocus.
        // Waiting 40 ms lets the preview resume before the lock is printed again.
        advance(40);
        System.out.println("Focus lock after focus point: " + camera.focusLock());
        // Mode 2 applies auto flash to photo captures. A value outside 0..2, such as 7, leaves the
        // previous mode in place.
        camera.setFlashMode(2);
        System.out.println("Flash mode: " + camera.flashMode());
        camera.setTorchEnabled(true);
        System.out.println("Torch: " + camera.torchEnabled());
        camera.setWhiteBalanceLock(true);
        System.out.println("White balance lock: " + camera.whiteBalanceLock());
        camera.setZoomRatio(2.f);
        System.out.println("Zoom ratio: " + camera.zoomRatio());
        // Take a photo
        camera.capturePhoto((pixels, width, height, timestamp) -> System.out.println(
            "Photo " + width + "x" + height + ", first pixel " + pixel(pixels, 0)));
        // One millisecond of looper time is enough for the photo callback to run once.
        advance(1);
        // Pause and resume the app
        activity.pause();
        System.out.println("Paused, running: " + camera.running());
        activity.resume();
        // The reopen is asynchronous, so the looper is advanced before running() is checked.
        advance(40);
        System.out.println("Resumed, running: " + camera.running());
        camera.stopRunning();
        advance(100);
        System.out.println("Stopped, running: " + camera.running());
    }

    /**
     * Runs every main-looper task due within the next millis ms while moving the clock forward.
     * Camera callbacks and frames are delivered only through this.
     */
    private static void advance (long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads one pixel from a tightly packed RGBA8888 buffer at 4 bytes per pixel. Each byte is
     * masked with 0xFF because Java bytes are signed; a raw -1 prints as 255.
     */
    private static String pixel (byte[] pixels, int index) {
        return String.format("rgba(%d, %d, %d, %d)", pixels[index * 4] & 0xFF, pixels[index * 4 + 1] & 0xFF,
            pixels[index * 4 + 2] & 0xFF, pixels[index * 4 + 3] & 0xFF);
    }
}
