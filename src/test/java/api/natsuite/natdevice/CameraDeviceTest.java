/*
 * Tests CameraDevice against cameras registered through StandInCamera. Before each test a back
 * camera "0" and a front camera "1" are set up showing a two-colour scene. Each test then checks
 * what the device reports, the CaptureRequests it sends, and the frames it delivers. Camera
 * callbacks and frames arrive only when the main looper is advanced, so the started and advance
 * helpers move looper time. ShadowStandInSession.latest() exposes the newest session's repeating
 * request and its one-shot captures. The shared delegate adds every preview frame to frames for
 * later assertions.
 */
package api.natsuite.natdevice;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ShadowStandInSession;
import standin.StandInCamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    /**
     * These are the scene colours: frames are expected to show TOP in their upper half and BOTTOM
     * in their lower half.
     */
    private static final int TOP = Color.rgb(255, 160, 0), BOTTOM = Color.rgb(0, 96, 255);

    private static final class Frame {
        final byte[] pixels; final int width, height; final long timestamp;
        Frame (byte[] pixels, int width, int height, long timestamp) {
            this.pixels = pixels; this.width = width; this.height = height; this.timestamp = timestamp;
        }
    }

    private final List<Frame> frames = new ArrayList<>();
    /**
     * JUnit builds a new test instance for each method, so frames starts empty in every test.
     */
    private final MediaDevice.FrameDelegate delegate = (pixels, width, height, timestamp) -> frames.add(new Frame(pixels, width, height, timestamp));

    @Before
    public void setUp () {
        // Cameras are added in this order, so devices()[0] is the back camera and [1] the front.
        // Cameras "2" and "3" added by individual tests come after these two.
        StandInCamera.add("0", StandInCamera.characteristics(CameraCharacteristics.LENS_FACING_BACK));
        StandInCamera.add("1", StandInCamera.characteristics(CameraCharacteristics.LENS_FACING_FRONT));
        StandInCamera.setScene(TOP, BOTTOM);
    }

    private static CameraDevice back () {
        return CameraDevice.devices()[0];
    }

    /**
     * Uses a 320x240 preview and advances 1 ms, so the open and the session setup finish before
     * the helper returns and a repeating request already exists.
     */
    private static CameraDevice started (CameraDevice camera, MediaDevice.FrameDelegate delegate) {
        camera.setPreviewResolution(320, 240);
        camera.startRunning(delegate);
        advance(1);
        return camera;
    }

    private static void advance (long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the repeating preview request of the newest session. Control setters update this
     * request while the camera runs.
     */
    private static CaptureRequest preview () {
        return ShadowStandInSession.latest().repeatingRequest();
    }

    private static List<CaptureRequest> captures () {
        return ShadowStandInSession.latest().captures();
    }

    /**
     * Each channel may differ by up to 2 to allow for rounding in the YUV to RGB conversion. Alpha
     * is always expected to be 255.
     */
    private static void assertPixel (int color, Frame frame, int x, int y) {
        final int index = (y * frame.width + x) * 4;
        final int[] expected = { Color.red(color), Color.green(color), Color.blue(color), 255 };
        for (int channel = 0; channel < 4; ++channel)
            assertEquals("channel " + channel + " at " + x + "," + y, expected[channel], frame.pixels[index + channel] & 0xFF, 2);
    }

    /**
     * Starts from the default back-camera characteristics and overrides a single key, so each test
     * changes one property only.
     */
    private static <T> CameraCharacteristics backWith (CameraCharacteristics.Key<T> key, T value) {
        final CameraCharacteristics characteristics = StandInCamera.characteristics(CameraCharacteristics.LENS_FACING_BACK);
        ((ShadowCameraCharacteristics)Shadow.extract(characteristics)).set(key, value);
        return characteristics;
    }

    @Test
    public void devicesListsYuvCamerasAndFailsEmpty () {
        // Camera "2" offers only PRIVATE output sizes and no YUV sizes, so devices() leaves it out
        // and still returns two cameras.
        StandInCamera.add("2", backWith(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build()));
        final CameraDevice[] devices = CameraDevice.devices();
        assertEquals(2, devices.length);
        assertEquals("0", devices[0].uniqueID());
        assertEquals("1", devices[1].uniqueID());
        // A camera whose stream configuration map is null makes devices() return an empty array,
        // even though "0" and "1" are still usable.
        StandInCamera.add("3", backWith(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, null));
        assertEquals(0, CameraDevice.devices().length);
    }

    @Test
    public void describesEachCamera () {
        final CameraDevice[] devices = CameraDevice.devices();
        final CameraDevice back = devices[0], front = devices[1];
        assertFalse(back.frontFacing());
        assertTrue(front.frontFacing());
        assertTrue(back.flashSupported());
        assertTrue(back.torchSupported());
        assertFalse(front.flashSupported());
        assertFalse(front.torchSupported());
        assertTrue(back.exposureLockSupported());
        assertTrue(back.focusLockSupported());
        assertTrue(back.whiteBalanceLockSupported());
        // 2·atan(6.4 / 8) and 2·atan(4.8 / 8)
        assertEquals(77.32f, back.horizontalFOV(), 0.01f);
        assertEquals(61.93f, back.verticalFOV(), 0.01f);
        // [-12, 12] steps of 1/6
        assertEquals(-2.f, back.minExposureBias(), 1e-5f);
        assertEquals(2.f, back.maxExposureBias(), 1e-5f);
        // Expects the maximum zoom to be exactly 8.
        assertEquals(8.f, back.maxZoomRatio(), 0.f);
    }

    @Test
    public void focusLockIsSupportedOnlyWithAfModeOff () {
        // An AF mode list without OFF means focus lock is unsupported. Camera "3" shows that a
        // missing AF mode list also means unsupported.
        StandInCamera.add("2", backWith(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] { CameraCharacteristics.CONTROL_AF_MODE_AUTO }));
        StandInCamera.add("3", backWith(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, null));
        final CameraDevice[] devices = CameraDevice.devices();
        assertFalse(devices[2].focusLockSupported());
        assertFalse(devices[3].focusLockSupported());
    }

    @Test
    public void resolutionIsSmallestCoveringSizeElseFirst () {
        final CameraDevice camera = back();
        // With no size requested, the preview defaults to 1280x720 and the photo to 1920x1080.
        assertEquals(new Size(1280, 720), camera.previewResolution());
        assertEquals(new Size(1920, 1080), camera.photoResolution());
        // 640x480 is the smallest listed size that is at least 600 wide and at least 400 high.
        camera.setPreviewResolution(600, 400);
        assertEquals(new Size(640, 480), camera.previewResolution());
        // 1280 is narrower than 1300, so the next covering size, 1920x1080, is chosen.
        camera.setPreviewResolution(1300, 500);
        assertEquals(new Size(1920, 1080), camera.previewResolution());
        camera.setPhotoResolution(1280, 720);
        assertEquals(new Size(1280, 720), camera.photoResolution());
        // No size is 4000 wide, so the result falls back to the first listed size, which the test
        // expects to be 1920x1080.
        camera.setPhotoResolution(4000, 100);
        assertEquals(new Size(1920, 1080), camera.photoResolution());
    }

    @Test
    public void frameRateRangeIsAppliedWhenPreviewStarts () {
        final CameraDevice camera = back();
        camera.setFrameRate(30);
        assertEquals(30, camera.frameRate());
        started(camera, delegate);
        // The frame rate reaches the preview request only when running starts; a request for 30
        // fps gives the range [15,30].
        assertEquals(new Range<>(15, 30), preview().get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE));
    }

    @Test
    public void frameRateScoreFavoursWideRangesAndKeepsEarlierOnTie () {
        // Camera "2" offers only fixed ranges. Camera "3" adds the wider ranges [10,20] and
        // [20,30].
        StandInCamera.add("2", backWith(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] { new Range<>(24, 24), new Range<>(30, 30) }));
        StandInCamera.add("3", backWith(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            new Range[] { new Range<>(24, 24), new Range<>(30, 30), new Range<>(10, 20), new Range<>(20, 30) }));
        final CameraDevice[] devices = CameraDevice.devices();
        devices[2].setFrameRate(24);
        assertEquals(24, devices[2].frameRate());
        devices[2].setFrameRate(29);
        // 29 is nearer to 30 than to 24, so [30,30] is chosen and reported as 30.
        assertEquals(30, devices[2].frameRate());
        // [10,20] and [20,30] both score -5 for 25: the earlier one stays
        devices[3].setFrameRate(25);
        assertEquals(20, devices[3].frameRate());
        devices[3].setFrameRate(28);
        // For 28, [20,30] wins and is reported by its upper bound, 30.
        assertEquals(30, devices[3].frameRate());
    }

    @Test
    public void previewStreamsSceneFrames () {
        final CameraDevice camera = started(back(), delegate);
        assertTrue(camera.running());
        advance(100);
        // 100 ms of looper time should yield at least three preview frames.
        assertTrue(frames.size() >= 3);
        final Frame frame = frames.get(frames.size() - 1);
        assertEquals(320, frame.width);
        assertEquals(240, frame.height);
        assertEquals(320 * 240 * 4, frame.pixels.length);
        // Rows 119 and 121 sit on either side of the colour boundary at row 120 of a 240-row
        // frame, so the boundary row itself is never checked.
        assertPixel(TOP, frame, 0, 0);
        assertPixel(TOP, frame, 2, 119);
        assertPixel(BOTTOM, frame, 2, 121);
        assertPixel(BOTTOM, frame, 319, 239);
        assertTrue(frames.get(0).timestamp < frame.timestamp);
    }

    @Test
    public void stopRunningEndsFramesAndClosesCamera () {
        final CameraDevice camera = started(back(), delegate);
        advance(50);
        camera.stopRunning();
        // Frames delivered before the stop are counted, so the test can check that the next 200 ms
        // adds none.
        final int count = frames.size();
        advance(200);
        assertFalse(camera.running());
        assertEquals(count, frames.size());
        assertFalse(ShadowStandInSession.latest().repeating());
        assertClosed(ShadowStandInSession.latest().device());
    }

    @Test
    public void stopOrLossBeforeTheSessionStartsClosesCamera () {
        // Stopped before the open completes
        final CameraDevice stoppedEarly = back();
        // Stopping before any looper task runs means the open completes after the stop, and the
        // camera must still be closed.
        stoppedEarly.startRunning(delegate);
        stoppedEarly.stopRunning();
        advance(100);
        assertClosed(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"));
        // Stopped after the open, so the session fails to configure
        final CameraDevice stoppedOpen = back();
        stoppedOpen.startRunning(delegate);
        // runOneTask lets only the open callback run, so the stop falls between the open and the
        // session setup. ShadowStandInDevice then fails the session because the camera was closed
        // or the output was released.
        shadowOf(Looper.getMainLooper()).runOneTask();
        stoppedOpen.stopRunning();
        advance(100);
        assertClosed(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"));
        // Disconnected before the session starts
        final CameraDevice lost = back();
        lost.startRunning(delegate);
        ((ShadowCameraManager)Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))).triggerDisconnect();
        advance(100);
        assertFalse(lost.running());
        assertClosed(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice"));
        // None of the three early endings may deliver a frame.
        assertTrue(frames.isEmpty());
    }

    private static void assertClosed (android.hardware.camera2.CameraDevice camera) {
        // A closed camera2 device throws IllegalStateException from createCaptureRequest, and that
        // is how each test checks for closure.
        assertThrows(IllegalStateException.class, () -> camera.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void capturePhotoDeliversOneFrameAtPhotoResolution () {
        final CameraDevice camera = back();
        // The photo size is independent of the preview size: the photo is 640x480 while preview
        // frames stay 320 wide.
        camera.setPhotoResolution(640, 480);
        started(camera, delegate);
        final List<Frame> photos = new ArrayList<>();
        camera.capturePhoto((pixels, width, height, timestamp) -> photos.add(new Frame(pixels, width, height, timestamp)));
        advance(1);
        assertEquals(1, photos.size());
        assertEquals(640, photos.get(0).width);
        assertEquals(480, photos.get(0).height);
        assertPixel(TOP, photos.get(0), 0, 0);
        assertPixel(BOTTOM, photos.get(0), 639, 479);
        for (final Frame frame : frames)
            assertEquals(320, frame.width);
    }

    @Test
    public void exposureBiasIsTruncatedToSteps () {
        final CameraDevice camera = back();
        assertEquals(0.f, camera.exposureBias(), 0.f);
        started(camera, delegate);
        camera.setExposureBias(0.5f);
        // One step is 1/6 EV, so 0.5 EV is 3 steps, and the getter reports 3 × 1/6 = 0.5.
        assertEquals(3, (int)preview().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(0.5f, camera.exposureBias(), 1e-5f);
        // -0.4 EV is -2.4 steps, which truncates toward zero to -2 and is reported as -2/6 = -1/3.
        camera.setExposureBias(-0.4f);
        assertEquals(-2, (int)preview().get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(-1.f / 3, camera.exposureBias(), 1e-5f);
    }

    @Test
    public void exposureLockAndPoint () {
        final CameraDevice camera = back();
        assertFalse(camera.exposureLock());
        started(camera, delegate);
        camera.setExposureLock(true);
        assertTrue(camera.exposureLock());
        assertTrue(preview().get(CaptureRequest.CONTROL_AE_LOCK));
        camera.setExposurePoint(0.5f, 0.5f);
        camera.setExposurePoint(0.f, 1.f);
        // Each exposure point sends one capture, in call order.
        final CaptureRequest centre = captures().get(0), corner = captures().get(1);
        // The centre point maps to (2000,1500), and a 300x300 box around it starts at (1850,1350),
        // with weight one below the maximum.
        assertEquals(new MeteringRectangle(1850, 1350, 300, 300, MeteringRectangle.METERING_WEIGHT_MAX - 1),
            centre.get(CaptureRequest.CONTROL_AE_REGIONS)[0]);
        assertEquals(new Rect(0, 2850, 300, 3150), corner.get(CaptureRequest.CONTROL_AE_REGIONS)[0].getRect());
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int)centre.get(CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void exposurePointIsIgnoredWithoutMeteringRegions () {
        // A maximum of zero AE regions means exposure points cannot be metered, so no capture is
        // sent.
        StandInCamera.add("2", backWith(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0));
        final CameraDevice camera = started(CameraDevice.devices()[2], delegate);
        camera.setExposurePoint(0.5f, 0.5f);
        assertTrue(captures().isEmpty());
    }

    @Test
    public void focusLockSetsAfModeOff () {
        final CameraDevice camera = started(back(), delegate);
        assertFalse(camera.focusLock());
        camera.setFocusLock(true);
        assertTrue(camera.focusLock());
        // Focus lock sets AF mode OFF in the preview request. Unlocking restores
        // CONTINUOUS_PICTURE, the template default.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int)preview().get(CaptureRequest.CONTROL_AF_MODE));
        camera.setFocusLock(false);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int)preview().get(CaptureRequest.CONTROL_AF_MODE));
    }

    @Test
    public void focusPointCancelsScansThenRestoresAfMode () {
        final CameraDevice camera = started(back(), delegate);
        camera.setFocusPoint(0.5f, 0.5f);
        // While the focus point is handled the repeating request is stopped. Two captures are
        // queued: a cancel with AF OFF, then a start with AUTO and a box centred at (2000,1500).
        assertFalse(ShadowStandInSession.latest().repeating());
        final CaptureRequest cancel = captures().get(0), start = captures().get(1);
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_CANCEL, (int)cancel.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int)cancel.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int)start.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int)start.get(CaptureRequest.CONTROL_AF_MODE));
        assertEquals(new Rect(1850, 1350, 2150, 1650), start.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
        advance(1);
        // After 1 ms the preview repeats again without a trigger and with the continuous AF mode,
        // and frames keep arriving.
        assertTrue(ShadowStandInSession.latest().repeating());
        assertNull(preview().get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int)preview().get(CaptureRequest.CONTROL_AF_MODE));
        final int count = frames.size();
        advance(100);
        assertTrue(frames.size() > count);
    }

    @Test
    public void flashModeMapsToAeModes () {
        final CameraDevice camera = started(back(), delegate);
        // Flash mode 0 is the default and maps to plain AE ON. Mode 1 puts ALWAYS_FLASH in the
        // preview. Mode 2 puts AUTO_FLASH in photo captures. Mode 7 is ignored.
        assertEquals(0, camera.flashMode());
        camera.setFlashMode(1);
        assertEquals(1, camera.flashMode());
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH, (int)preview().get(CaptureRequest.CONTROL_AE_MODE));
        camera.setFlashMode(2);
        assertEquals(2, camera.flashMode());
        camera.capturePhoto(delegate);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int)captures().get(0).get(CaptureRequest.CONTROL_AE_MODE));
        camera.setFlashMode(7);
        assertEquals(2, camera.flashMode());
        camera.setFlashMode(0);
        assertEquals(0, camera.flashMode());
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int)preview().get(CaptureRequest.CONTROL_AE_MODE));
    }

    @Test
    public void torchGoesThroughManagerOrPreviewRequest () {
        final ShadowCameraManager manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE));
        final CameraDevice camera = back();
        // Before the camera runs, the torch is switched through CameraManager's torch mode for
        // camera "0".
        camera.setTorchEnabled(true);
        assertTrue(camera.torchEnabled());
        assertTrue(manager.getTorchMode("0"));
        started(camera, delegate);
        // While the camera runs, the torch is a FLASH_MODE in the preview request. Turning it off
        // there leaves the manager's torch mode true.
        camera.setTorchEnabled(false);
        assertFalse(camera.torchEnabled());
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int)preview().get(CaptureRequest.FLASH_MODE));
        assertTrue(manager.getTorchMode("0"));
        camera.setTorchEnabled(true);
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int)preview().get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void whiteBalanceLock () {
        final CameraDevice camera = back();
        assertFalse(camera.whiteBalanceLock());
        started(camera, delegate);
        assertFalse(camera.whiteBalanceLock());
        camera.setWhiteBalanceLock(true);
        assertTrue(camera.whiteBalanceLock());
        assertTrue(preview().get(CaptureRequest.CONTROL_AWB_LOCK));
    }

    @Test
    public void zoomCropsCentreOfActiveArray () {
        final CameraDevice camera = back();
        assertEquals(1.f, camera.zoomRatio(), 0.f);
        started(camera, delegate);
        camera.setZoomRatio(2.f);
        // A 2x zoom keeps the centre half of each side. This crop implies a 4000x3000 active
        // array: (4000 - 2000) / 2 = 1000 and (3000 - 1500) / 2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250), preview().get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(2.f, camera.zoomRatio(), 1e-5f);
        camera.capturePhoto(delegate);
        // Photo captures carry the same crop as the preview.
        assertEquals(new Rect(1000, 750, 3000, 2250), captures().get(0).get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void framesRotateClockwiseByOrientation () {
        final CameraDevice camera = back();
        final int[][] corners = { // orientation, top-left, top-right, bottom-left colours
            { 0, TOP, TOP, BOTTOM }, { 90, BOTTOM, TOP, BOTTOM }, { 180, BOTTOM, BOTTOM, TOP }, { 270, TOP, BOTTOM, TOP }
        };
        // The camera is stopped and restarted for each orientation, and only the first frame of
        // each run is checked.
        for (final int[] expected : corners) {
            frames.clear();
            camera.setOrientation(expected[0]);
            started(camera, delegate);
            advance(40);
            camera.stopRunning();
            final Frame frame = frames.get(0);
            // A 90 turn moves the bottom colour to the left column: top-left and bottom-left show
            // BOTTOM, top-right shows TOP, and the frame becomes 240x320.
            final boolean swap = expected[0] == 90 || expected[0] == 270;
            assertEquals(swap ? 240 : 320, frame.width);
            assertEquals(swap ? 320 : 240, frame.height);
            assertPixel(expected[1], frame, 0, 0);
            assertPixel(expected[2], frame, frame.width - 1, 0);
            assertPixel(expected[3], frame, 0, frame.height - 1);
        }
    }

    @Test
    public void pauseStopsAndResumeRestartsWithSameDelegate () {
        // Pausing stops the camera. Resuming restarts it with the delegate it had before, without
        // a new startRunning call.
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        final CameraDevice camera = started(back(), delegate);
        activity.pause();
        assertFalse(camera.running());
        final int count = frames.size();
        advance(100);
        assertEquals(count, frames.size());
        activity.resume();
        advance(100);
        assertTrue(camera.running());
        assertTrue(frames.size() > count);
    }

    @Test
    public void resumeWithoutRunningStaysStopped () {
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        final CameraDevice camera = back();
        // Resuming does not start a camera that was never started.
        activity.pause().resume();
        assertFalse(camera.running());
    }
}
