/*
 * Stand-in for the phone's camera hardware under Robolectric (no device exists here): it adds cameras
 * to Robolectric's ShadowCameraManager, holds the scene that they see, and writes that scene as
 * YUV_420_888 frames, with padded rows and chroma pixel stride 2, to the ImageReader surfaces that a
 * capture request targets. The shadows beside it (ShadowStandIn*) drive it.
 */
package standin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

public final class StandInCamera {

    /**
     * Output sizes listed for YUV_420_888 and PRIVATE, largest first
     */
    public static final Size[] SIZES = { new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240) };

    /**
     * A frame as the device writes it: Y, U and V planes, each with its row and pixel stride
     */
    static final class Frame {
        final ByteBuffer[] planes;
        final int[] rowStrides, pixelStrides;
        Frame (ByteBuffer[] planes, int[] rowStrides, int[] pixelStrides) {
            this.planes = planes;
            this.rowStrides = rowStrides;
            this.pixelStrides = pixelStrides;
        }
    }

    /**
     * Characteristics holding every key that CameraDevice reads; a caller may set other values on them
     */
    public static CameraCharacteristics characteristics (int lensFacing) {
        final CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        final ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        final StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (final Size size : SIZES) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
            map.addOutputSize(ImageFormat.PRIVATE, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, lensFacing == CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
            CameraCharacteristics.CONTROL_AF_MODE_OFF,
            CameraCharacteristics.CONTROL_AF_MODE_AUTO,
            CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        });
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] { 4.0f });
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.4f, 4.8f));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8.0f);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {
            new Range<>(15, 15), new Range<>(15, 30), new Range<>(30, 30)
        });
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return characteristics;
    }

    /**
     * Add a camera to the camera manager
     */
    public static void add (String cameraId, CameraCharacteristics characteristics) {
        final CameraManager manager = (CameraManager)RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ((ShadowCameraManager)Shadow.extract(manager)).addCamera(cameraId, characteristics);
    }

    /**
     * Set the scene that the cameras see: one colour over the top half, another over the bottom half
     */
    public static void setScene (int top, int bottom) {
        sceneTop = top;
        sceneBottom = bottom;
    }

    /**
     * Write one frame of the scene to each of the request's targets
     */
    static void write (CaptureRequest request) {
        for (final Surface target : request.getTargets()) {
            final ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "this$0"), "imageReader");
            frames.put(reader, frame(reader.getWidth(), reader.getHeight()));
            final Canvas canvas = target.lockCanvas(null);
            target.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The frame last written to a reader
     */
    static Frame frameFor (ImageReader reader) {
        return frames.get(reader);
    }

    private static int sceneTop = Color.RED, sceneBottom = Color.BLUE;
    private static final Map<ImageReader, Frame> frames = new WeakHashMap<>();

    private static Frame frame (int width, int height) {
        // Rows are padded, as devices align them; U and V interleave in one buffer (pixel stride 2)
        final int rowStride = (width / 64 + 1) * 64;
        final byte[] luma = new byte[rowStride * height];
        final byte[] chroma = new byte[rowStride * (height / 2)];
        for (int y = 0; y < height; ++y) {
            final int color = y < height / 2 ? sceneTop : sceneBottom;
            final int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
            // BT.601, full range
            final byte yValue = (byte)Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            final byte uValue = (byte)Math.round(-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
            final byte vValue = (byte)Math.round(0.5 * r - 0.418688 * g - 0.081312 * b + 128);
            for (int x = 0; x < width; ++x) {
                luma[y * rowStride + x] = yValue;
                if (y % 2 == 0 && x % 2 == 0) {
                    chroma[(y / 2) * rowStride + x] = uValue;
                    chroma[(y / 2) * rowStride + x + 1] = vValue;
                }
            }
        }
        final ByteBuffer u = ByteBuffer.wrap(chroma, 0, chroma.length - 1).slice();
        final ByteBuffer v = ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice();
        return new Frame(
            new ByteBuffer[] { ByteBuffer.wrap(luma), u, v },
            new int[] { rowStride, rowStride, rowStride },
            new int[] { 1, 2, 2 }
        );
    }
}
