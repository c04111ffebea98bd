/*
 * Host stand-in for a screen projection. createVirtualDisplay draws what the screen shows (the
 * window of the resumed activity, or a plain fill when none is) into the Surface it is given and
 * posts that frame; stop() tells the registered callbacks.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private static final int SCREEN_FILL = Color.DKGRAY;
    private final Set<MediaProjection.Callback> callbacks = new LinkedHashSet<>();

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl) {
    }

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
    }

    /**
     * The handler is ignored: the real MediaProjection delivers callbacks through the given
     * handler, while this stub calls them directly and synchronously from stop().
     */
    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected void stop() {
        List<MediaProjection.Callback> registered = new ArrayList<>(callbacks);
        for (MediaProjection.Callback callback : registered) {
            callback.onStop();
        }
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .createVirtualDisplay(name, width, height, dpi, surface, flags);
        // Draws one frame, at the moment of the call, and the callback and handler arguments are
        // not passed on; a real projection keeps mirroring the screen into the surface.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(SCREEN_FILL);
        Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        if (!resumed.isEmpty()) {
            View screen = resumed.iterator().next().getWindow().getDecorView();
            canvas.scale((float) width / screen.getWidth(), (float) height / screen.getHeight());
            screen.draw(canvas);
        }
        surface.unlockCanvasAndPost(canvas);
        return display;
    }
}
