/*
 * Host stand-in: Robolectric's native ImageReader hangs in acquireLatestImage, so this hands over
 * the single pending frame through acquireNextImage. Everything else is Robolectric's own.
 */
package host;

import android.media.Image;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;

@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowCaptureImageReader extends ShadowNativeImageReader {
    @RealObject
    private ImageReader reader;

    @Implementation
    protected Image acquireLatestImage() {
        return reader.acquireNextImage();
    }
}
