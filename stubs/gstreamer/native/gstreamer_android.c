/*
 * Stand-in for libgstreamer_android.so, the GStreamer Android SDK's runtime, which cannot be had
 * here. It holds nothing: the pipelines are played by the stand-in libgstreamer_code.so.
 */
int gstreamer_android_stand_in;
