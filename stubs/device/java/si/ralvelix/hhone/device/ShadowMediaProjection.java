/*
 * Android captures the whole screen; this stub only paints the first resumed activity's decor
 * view, scaled to fit, into the createVirtualDisplay surface every 200 ms until stop.
 */
package si.ralvelix.hhone.device;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.Collection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Device stand-in: a screen capture of the device. Its virtual display mirrors what the device
 * shows, the resumed activity's window, into the given surface a few times a second; a stopped
 * projection tells its callback, as Android does.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private static final long FRAME_MILLIS = 200;

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaProjection.Callback callback;
    private Surface surface;
    private int width;
    private int height;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (surface == null) {
                return;
            }
            try {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawColor(Color.BLACK);
                Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
                if (!resumed.isEmpty()) {
                    View screen = resumed.iterator().next().getWindow().getDecorView();
                    if (screen.getWidth() > 0 && screen.getHeight() > 0) {
                        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                        screen.draw(new Canvas(picture));
                        float scale = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
                        canvas.scale(scale, scale);
                        canvas.drawBitmap(picture, 0, 0, null);
                    }
                }
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                System.err.println("device: screen capture: " + e);
            }
            main.postDelayed(this, FRAME_MILLIS);
        }
    };

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        // Keeps one callback and ignores the handler, so stop calls onStop on the caller's thread;
        // Android keeps each registered callback and posts onStop to its handler.
        this.callback = callback;
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        // Clears the callback whatever argument is passed, where Android removes only the one
        // given.
        this.callback = null;
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
            VirtualDisplay.Callback displayCallback, Handler handler) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        main.post(frame);
        return Shadow.newInstanceOf(VirtualDisplay.class);
    }

    @Implementation
    protected void stop() {
        surface = null;
        main.removeCallbacks(frame);
        if (callback != null) {
            callback.onStop();
        }
    }
}
