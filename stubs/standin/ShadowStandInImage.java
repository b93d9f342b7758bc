/*
 * Stand-in for the camera's image buffers: an image of an ImageReader gets its planes from the frame
 * that StandInCamera last wrote to that reader (the native nativeCreatePlanes has no body here).
 */
package standin;

import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowStandInImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject
    private Object image;

    @Implementation(minSdk = 31)
    protected Object nativeCreatePlanes (int numPlanes, int readerFormat, long readerUsage) throws Exception {
        final ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        final StandInCamera.Frame frame = StandInCamera.frameFor(reader);
        final Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        final Constructor<?> constructor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        constructor.setAccessible(true);
        final Object planes = Array.newInstance(planeClass, numPlanes);
        for (int i = 0; i < numPlanes; ++i)
            Array.set(planes, i, constructor.newInstance(image, frame.rowStrides[i], frame.pixelStrides[i], frame.planes[i].duplicate()));
        return planes;
    }
}
