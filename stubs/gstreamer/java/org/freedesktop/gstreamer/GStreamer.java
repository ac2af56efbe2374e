/*
 * Unlike the SDK, init here checks only for a null context and runs no native initialisation, so
 * no other failure can come from it.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

/**
 * Stand-in for the GStreamer Android SDK's entry point, which cannot be had here. The real one
 * loads GStreamer's plugins and certificates; the stand-in has nothing to load.
 */
public final class GStreamer {

    private GStreamer() {
    }

    /**
     * The watchdog timeout that the app last set on a pipeline, in seconds (0 = off), as the
     * stand-in native library keeps it. Lets a test see what the app asked of GStreamer.
     */
    public static native int watchdogTimeout(int pipeline);

    /**
     * How many captured screen frames the app has handed to the stand-in native library.
     */
    public static native long screenFrames();

    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new Exception("GStreamer.init needs a context");
        }
    }
}
