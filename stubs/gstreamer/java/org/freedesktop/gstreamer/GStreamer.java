package org.freedesktop.gstreamer;

import android.content.Context;

/**
 * Stand-in for the GStreamer Android SDK's entry point, which cannot be had here. The real one
 * loads GStreamer's plugins and certificates; the stand-in has nothing to load.
 */
public final class GStreamer {

    private GStreamer() {
    }

    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new Exception("GStreamer.init needs a context");
        }
    }
}
