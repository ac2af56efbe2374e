/*
 * Bus event handing a Bitmap to subscribers; the constructor stores the reference without copying.
 */
package si.ralvelix.hhone.events;

import android.graphics.Bitmap;

/**
 * BUS event.
 */
public class FrameReadyEvent {
    public Bitmap m_image;

    public FrameReadyEvent(Bitmap image) {
        try {
            m_image = image;
        } catch (OutOfMemoryError e) {
        }
    }
}
