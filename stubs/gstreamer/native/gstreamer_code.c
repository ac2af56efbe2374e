/*
 * Stand-in for libgstreamer_code.so, the app's native GStreamer code, which cannot be had here.
 * It implements every native method of si.ralvelix.hhone.singleton.GStreamerManagement without
 * media: a started pipeline reports, from its own thread and after nativeInitPipeline has
 * returned, the PLAYING state, a first frame and frames through the fromNative callbacks; the
 * camera pipeline also hands 320x180 NV21 preview frames (a moving grey ramp) to
 * fromNativeCameraFrameAvailable while it runs. Frames given to nativeSetScreenFrame are counted;
 * the watchdog timeout is kept per pipeline.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PIPELINES 4
#define VIDEO_TX_PIPELINE 0
#define PREVIEW_WIDTH 320
#define PREVIEW_HEIGHT 180
#define GST_STATE_PLAYING 4

static JavaVM *java_vm;
static jobject manager;
static jmethodID on_state, on_first_frame, on_frames, on_log, on_camera_frame;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int generation[PIPELINES];
static int running[PIPELINES];
static int watchdog[PIPELINES];
static long screen_frames;

struct start { int pipeline; int generation; };

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    java_vm = vm;
    return JNI_VERSION_1_6;
}

static void log_to_java(JNIEnv *env, jobject target, const char *level, const char *text, int pipeline) {
    jstring jlevel = (*env)->NewStringUTF(env, level);
    jstring jtext = (*env)->NewStringUTF(env, text);
    (*env)->CallVoidMethod(env, target, on_log, jlevel, jtext, pipeline);
    (*env)->DeleteLocalRef(env, jlevel);
    (*env)->DeleteLocalRef(env, jtext);
}

/* Plays one pipeline: waits until the Java caller has marked it launched, then reports it. */
static void *play(void *arg) {
    struct start *s = arg;
    usleep(300 * 1000);
    JNIEnv *env;
    if ((*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL) != 0) {
        free(s);
        return NULL;
    }
    pthread_mutex_lock(&lock);
    int current = running[s->pipeline] && generation[s->pipeline] == s->generation;
    jobject target = manager ? (*env)->NewLocalRef(env, manager) : NULL;
    pthread_mutex_unlock(&lock);
    if (current && target) {
        log_to_java(env, target, "INFO", "stand-in pipeline playing", s->pipeline);
        (*env)->CallVoidMethod(env, target, on_state, s->pipeline, GST_STATE_PLAYING);
        (*env)->CallVoidMethod(env, target, on_first_frame, s->pipeline);
        (*env)->CallVoidMethod(env, target, on_frames, s->pipeline);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
        int size = PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2;
        jbyte *picture = malloc(size);
        for (int shift = 0; s->pipeline == VIDEO_TX_PIPELINE; shift += 8) {
            pthread_mutex_lock(&lock);
            current = running[s->pipeline] && generation[s->pipeline] == s->generation;
            pthread_mutex_unlock(&lock);
            if (!current) {
                break;
            }
            for (int i = 0; i < size; i++) {
                picture[i] = i < PREVIEW_WIDTH * PREVIEW_HEIGHT ? (jbyte) ((i % PREVIEW_WIDTH + shift) & 0xff) : (jbyte) 128;
            }
            jbyteArray frame = (*env)->NewByteArray(env, size);
            (*env)->SetByteArrayRegion(env, frame, 0, size, picture);
            (*env)->CallVoidMethod(env, target, on_camera_frame, frame);
            (*env)->DeleteLocalRef(env, frame);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
            }
            usleep(200 * 1000);
        }
        free(picture);
    }
    if (target) {
        (*env)->DeleteLocalRef(env, target);
    }
    (*java_vm)->DetachCurrentThread(java_vm);
    free(s);
    return NULL;
}

#define METHOD(ret, name) JNIEXPORT ret JNICALL Java_si_ralvelix_hhone_singleton_GStreamerManagement_##name

METHOD(jboolean, nativeClassInit)(JNIEnv *env, jclass cls) {
    on_state = (*env)->GetMethodID(env, cls, "fromNativeSetCurrentState", "(II)V");
    on_first_frame = (*env)->GetMethodID(env, cls, "fromNativeFirstFrameOnPipeline", "(I)V");
    on_frames = (*env)->GetMethodID(env, cls, "fromNativeFramesOnPipeline", "(I)V");
    on_log = (*env)->GetMethodID(env, cls, "fromNativeLog", "(Ljava/lang/String;Ljava/lang/String;I)V");
    on_camera_frame = (*env)->GetMethodID(env, cls, "fromNativeCameraFrameAvailable", "([B)V");
    return on_state && on_first_frame && on_frames && on_log && on_camera_frame;
}

METHOD(void, nativeInit)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (manager) {
        (*env)->DeleteGlobalRef(env, manager);
    }
    manager = (*env)->NewGlobalRef(env, thiz);
    pthread_mutex_unlock(&lock);
}

METHOD(void, nativeFinalize)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    for (int p = 0; p < PIPELINES; p++) {
        running[p] = 0;
        generation[p]++;
    }
    if (manager) {
        (*env)->DeleteGlobalRef(env, manager);
        manager = NULL;
    }
    pthread_mutex_unlock(&lock);
}

METHOD(jboolean, nativeInitPipeline)(JNIEnv *env, jobject thiz, jint pipeline, jstring description, jstring hubIP,
        jstring ip, jstring ip2, jint port, jint port2, jint ipc, jint networkTimeout, jint port3, jint port4,
        jbyteArray cryptKey, jbyteArray cryptIV) {
    if (pipeline < 0 || pipeline >= PIPELINES || description == NULL) {
        return JNI_FALSE;
    }
    const char *text = (*env)->GetStringUTFChars(env, description, NULL);
    int empty = text == NULL || text[0] == '\0';
    if (text) {
        (*env)->ReleaseStringUTFChars(env, description, text);
    }
    if (empty) {
        return JNI_FALSE;
    }
    struct start *s = malloc(sizeof *s);
    pthread_mutex_lock(&lock);
    running[pipeline] = 1;
    s->pipeline = pipeline;
    s->generation = ++generation[pipeline];
    pthread_mutex_unlock(&lock);
    pthread_t thread;
    if (pthread_create(&thread, NULL, play, s) != 0) {
        free(s);
        return JNI_FALSE;
    }
    pthread_detach(thread);
    return JNI_TRUE;
}

METHOD(void, nativeFinalizePipeline)(JNIEnv *env, jobject thiz, jint pipeline) {
    if (pipeline < 0 || pipeline >= PIPELINES) {
        return;
    }
    pthread_mutex_lock(&lock);
    running[pipeline] = 0;
    generation[pipeline]++;
    pthread_mutex_unlock(&lock);
}

METHOD(void, nativeSetWatchdogTimeout)(JNIEnv *env, jobject thiz, jint pipeline, jint timeout) {
    if (pipeline >= 0 && pipeline < PIPELINES) {
        watchdog[pipeline] = timeout;
    }
}

METHOD(void, nativeSurfaceInitPipeline)(JNIEnv *env, jobject thiz, jint pipeline, jobject surface) {
}

METHOD(void, nativeSurfaceFinalizePipeline)(JNIEnv *env, jobject thiz, jint pipeline) {
}

METHOD(void, nativeSetScreenFrame)(JNIEnv *env, jobject thiz, jobject frame, jint width, jint height, jint bytesPerPixel,
        jint widthStride) {
    if (frame != NULL && (*env)->GetDirectBufferAddress(env, frame) != NULL) {
        screen_frames++;
    }
}

METHOD(void, nativePausePipelineWithLogo)(JNIEnv *env, jobject thiz, jint pipeline, jstring imageName, jint x, jint y,
        jstring text, jint deltaX, jint deltaY) {
}

METHOD(void, nativePlayPipelineWithLogo)(JNIEnv *env, jobject thiz, jint pipeline, jstring imageName, jint x, jint y,
        jstring text, jint deltaX, jint deltaY) {
}

METHOD(void, nativeChangeWebcamRotation)(JNIEnv *env, jobject thiz, jint captureWidth, jint captureHeight, jint frameRate,
        jint croppingDeltaX, jint croppingDeltaY, jint fullFrameXResolution, jint fullFrameYResolution, jint rotation,
        jint isFrontCamera) {
}

METHOD(void, nativeSetOSDInfoOverlay)(JNIEnv *env, jobject thiz, jint pipeline, jstring imageName, jint logoX, jint logoY,
        jstring text, jint deltaX, jint deltaY, jstring textBackgroundImageName) {
}

METHOD(void, nativeUpdateScreenTx)(JNIEnv *env, jobject thiz, jint croppingDeltaX, jint croppingDeltaY, jint pauseX,
        jint pauseY, jint pauseWidth, jint pauseHeight, jint textBackgroundX, jint textBackgroundY,
        jint textBackgroundWidth, jint textBackgroundHeight, jint textDeltaX, jint textDeltaY, jint logoX, jint logoY,
        jint logoWidth, jint logoHeight) {
}

JNIEXPORT jint JNICALL Java_org_freedesktop_gstreamer_GStreamer_watchdogTimeout(JNIEnv *env, jclass cls, jint pipeline) {
    return pipeline >= 0 && pipeline < PIPELINES ? watchdog[pipeline] : -1;
}

JNIEXPORT jlong JNICALL Java_org_freedesktop_gstreamer_GStreamer_screenFrames(JNIEnv *env, jclass cls) {
    return screen_frames;
}
