/*
 * Gives a projection for any RESULT_OK with a non-null intent; Android also returns null when the
 * intent carries no projection extra.
 */
package si.ralvelix.hhone.device;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Device stand-in: Robolectric has no screen capture. A consent that the user gave (RESULT_OK
 * with its data) yields a projection of the device's screen, see ShadowMediaProjection.
 */
@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        return Shadow.newInstanceOf(MediaProjection.class);
    }
}
