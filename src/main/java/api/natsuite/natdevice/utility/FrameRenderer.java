/*
 * Converts each YUV_420_888 image that reaches an ImageReader into a newly allocated RGBA8888 byte
 * array, turned clockwise by the orientation fixed at construction, and passes it to delegate. The
 * owner builds it with the capture size and a Handler, adds surface() as a capture-session output,
 * and calls release() when finished. onImageAvailable runs on the handler's thread. The delegate
 * may be set or cleared at any time; it is read once per frame, so each frame goes to a single
 * delegate or to none.
 */
package api.natsuite.natdevice.utility;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import api.natsuite.natdevice.MediaDevice;

import java.nio.ByteBuffer;

/**
 * Frame renderer: receives YUV_420_888 camera images and hands them on as RGBA8888 pixels
 */
public final class FrameRenderer implements ImageReader.OnImageAvailableListener {

    /**
     * Delegate that receives each frame, or null
     */
    public MediaDevice.FrameDelegate delegate;

    public FrameRenderer (int width, int height, int orientation, Handler handler) {
        this.orientation = orientation;
        // Two buffers let acquireLatestImage skip an older queued image and take the newest, so a
        // slow conversion drops frames rather than stalling the camera.
        this.imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
        this.imageReader.setOnImageAvailableListener(this, handler);
    }

    /**
     * Surface that the capture session writes images to
     */
    public Surface surface () {
        return imageReader.getSurface();
    }

    /**
     * Release the renderer
     */
    public void release () {
        imageReader.close();
    }

    @Override
    public void onImageAvailable (ImageReader reader) {
        final Image image = reader.acquireLatestImage();
        // acquireLatestImage gives null when nothing is queued, and then there is no frame to
        // deliver.
        if (image == null) return;
        final int width = image.getWidth(), height = image.getHeight();
        // A quarter turn swaps the output dimensions: a 320x240 image comes out 240x320. Any
        // orientation other than 90, 180 or 270 is left unrotated.
        final boolean swap = orientation == 90 || orientation == 270;
        final int outWidth = swap ? height : width, outHeight = swap ? width : height;
        // Rotation only moves pixels around, so the buffer is width*height*4 bytes in every case.
        final byte[] pixels = new byte[width * height * 4];
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer yBuffer = planes[0].getBuffer(), uBuffer = planes[1].getBuffer(), vBuffer = planes[2].getBuffer();
        final int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
        final int uRow = planes[1].getRowStride(), uPixel = planes[1].getPixelStride();
        final int vRow = planes[2].getRowStride(), vPixel = planes[2].getPixelStride();
        for (int y = 0; y < height; ++y)
            for (int x = 0; x < width; ++x) {
                // BT.601, full range
                final float luma = yBuffer.get(y * yRow + x * yPixel) & 0xFF;
                // Chroma is subsampled 2x2, so x/2 and y/2 pick the sample that a 2x2 block of
                // pixels shares. The plane's own row and pixel strides are used, which reads
                // planar and interleaved chroma alike.
                final float u = (uBuffer.get((y / 2) * uRow + (x / 2) * uPixel) & 0xFF) - 128.f;
                final float v = (vBuffer.get((y / 2) * vRow + (x / 2) * vPixel) & 0xFF) - 128.f;
                // Rotate clockwise
                final int outX, outY;
                switch (orientation) {
                    // For a 90 turn of a 320x240 image, input (0,0) lands at (239,0), the
                    // top-right corner, and input (0,239) lands at (0,0), the top-left corner.
                    case 90:    outX = height - 1 - y;  outY = x;               break;
                    case 180:   outX = width - 1 - x;   outY = height - 1 - y;  break;
                    case 270:   outX = y;               outY = width - 1 - x;   break;
                    default:    outX = x;               outY = y;               break;
                }
                final int index = (outY * outWidth + outX) * 4;
                pixels[index] = clamp(luma + 1.402f * v);
                pixels[index + 1] = clamp(luma - 0.344136f * u - 0.714136f * v);
                pixels[index + 2] = clamp(luma + 1.772f * u);
                pixels[index + 3] = (byte)255;
            }
        final long timestamp = image.getTimestamp();
        // The image is closed before the delegate runs, so its buffer goes back to the reader even
        // if the delegate is slow or throws.
        image.close();
        // The field is read once into a local, so a delegate cleared on another thread cannot turn
        // into null between the check and the call.
        final MediaDevice.FrameDelegate delegate = this.delegate;
        if (delegate != null)
            delegate.onFrame(pixels, outWidth, outHeight, timestamp);
    }

    private final int orientation;
    private final ImageReader imageReader;

    /**
     * The value is clamped to 0..255 and rounded before the narrowing cast, so 300 becomes 255
     * instead of wrapping, and 254.6 becomes 255.
     */
    private static byte clamp (float value) {
        return (byte)Math.round(Math.max(0.f, Math.min(255.f, value)));
    }
}
