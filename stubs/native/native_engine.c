/*
 * Stand-in for the native_engine JNI library: the native transport engine behind
 * com.android.streamingengine.NativeEngine.NativeFunctions, and the NV card's GPU capture device
 * behind com.android.streamingengine.Bytedance.FrameCaptureNative.
 *
 * Engine: it keeps the NativeEngineEventHandler given to init and answers as an engine would:
 * joinRoom calls back that handler's onJoinRoomResult(room, user, 0, 0, elapsed ms) from its own
 * thread, leaveRoom calls its onLeaveRoom() on the caller's thread, pushes return true, sends
 * return a message id, the other calls return 0. There are no remote users, so the audio listener
 * is never called. Every call is logged through android.util.Log under the tag "native_engine",
 * with what it was given.
 *
 * Capture device: once opened at a screen size and started, it yields an RGBA frame of that size
 * about every 33 ms. Frames are device memory handed out as handles (cuArray) from a ring of three,
 * so the previous frame stays valid while the next one is taken. There is no compositor behind it,
 * so the frames are black (zeroed memory); the black check reads that memory.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define TAG "native_engine"
#define RING 3
#define FRAME_NS 33333333L

static JavaVM *g_vm;
static jclass g_log_class;
static jmethodID g_log_i;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static jobject g_handler;
static long g_next_msg_id = 1;

/* ---- helpers ---- */

/*
 * Runs once, inside System.loadLibrary, before any other call: FindClass here uses the loading
 * class's class loader, and every thread later sees the values set here.
 */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_VERSION_1_6;
    }
    jclass c = (*env)->FindClass(env, "android/util/Log");
    if (c == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_VERSION_1_6;
    }
    g_log_i = (*env)->GetStaticMethodID(env, c, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    g_log_class = (*env)->NewGlobalRef(env, c);
    (*env)->DeleteLocalRef(env, c);
    return JNI_VERSION_1_6;
}

static void logi(JNIEnv *env, const char *fmt, ...) {
    char msg[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof(msg), fmt, ap);
    va_end(ap);
    if (g_log_class == NULL) {
        fprintf(stderr, "%s: %s\n", TAG, msg);
        return;
    }
    jstring jtag = (*env)->NewStringUTF(env, TAG);
    jstring jmsg = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, g_log_class, g_log_i, jtag, jmsg);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, jtag);
    (*env)->DeleteLocalRef(env, jmsg);
}

/* Copies a Java string; null becomes "null". The caller frees the result. */
static char *dup_str(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("null");
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jint int_field(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, "I");
    (*env)->DeleteLocalRef(env, c);
    return f ? (*env)->GetIntField(env, obj, f) : 0;
}

static jlong long_field(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, "J");
    (*env)->DeleteLocalRef(env, c);
    return f ? (*env)->GetLongField(env, obj, f) : 0;
}

static jobject buffer_field(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, "Ljava/nio/ByteBuffer;");
    (*env)->DeleteLocalRef(env, c);
    return f ? (*env)->GetObjectField(env, obj, f) : NULL;
}

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, "()I");
    (*env)->DeleteLocalRef(env, c);
    return (*env)->CallIntMethod(env, obj, m);
}

/* Copies the remaining bytes of a ByteBuffer (heap or direct) without moving its position. */
static jbyteArray remaining_bytes(JNIEnv *env, jobject buf) {
    jclass c = (*env)->GetObjectClass(env, buf);
    jmethodID dup = (*env)->GetMethodID(env, c, "duplicate", "()Ljava/nio/ByteBuffer;");
    jmethodID get = (*env)->GetMethodID(env, c, "get", "([B)Ljava/nio/ByteBuffer;");
    (*env)->DeleteLocalRef(env, c);
    jobject d = (*env)->CallObjectMethod(env, buf, dup);
    jbyteArray arr = (*env)->NewByteArray(env, call_int(env, buf, "remaining"));
    jobject r = (*env)->CallObjectMethod(env, d, get, arr);
    (*env)->DeleteLocalRef(env, r);
    (*env)->DeleteLocalRef(env, d);
    return arr;
}

static void set_ref(JNIEnv *env, jobject *slot, jobject value) {
    pthread_mutex_lock(&g_lock);
    if (*slot != NULL) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
    pthread_mutex_unlock(&g_lock);
}

/* ---- engine: NativeFunctions ---- */

#define NF(name) Java_com_android_streamingengine_NativeEngine_NativeFunctions_##name

JNIEXPORT jint JNICALL NF(init)(JNIEnv *env, jclass clazz, jobject context, jlong cuContext,
                                jstring appId, jstring deviceId, jobject handler, jstring params) {
    char *app = dup_str(env, appId), *dev = dup_str(env, deviceId), *p = dup_str(env, params);
    set_ref(env, &g_handler, handler);
    logi(env, "init appId=%s deviceId=%s cuCtx=%lld params=%s", app, dev, (long long) cuContext, p);
    free(app);
    free(dev);
    free(p);
    return 0;
}

JNIEXPORT jint JNICALL NF(unint)(JNIEnv *env, jclass clazz) {
    set_ref(env, &g_handler, NULL);
    logi(env, "unint");
    return 0;
}

/* handler is a global reference to the handler at the time of the join, or NULL. */
struct join_args {
    char *room;
    char *user;
    long long start_ms;
    jobject handler;
};

static void *join_thread(void *arg) {
    struct join_args *a = arg;
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) == JNI_OK) {
        int elapsed = (int) (now_ms() - a->start_ms);
        jobject handler = a->handler;
        if (handler != NULL) {
            logi(env, "onJoinRoomResult room=%s user=%s code=0 elapsed=%d", a->room, a->user, elapsed);
            jclass c = (*env)->GetObjectClass(env, handler);
            jmethodID m = (*env)->GetMethodID(env, c, "onJoinRoomResult", "(Ljava/lang/String;Ljava/lang/String;III)V");
            jstring jroom = (*env)->NewStringUTF(env, a->room);
            jstring juser = (*env)->NewStringUTF(env, a->user);
            (*env)->CallVoidMethod(env, handler, m, jroom, juser, 0, 0, elapsed);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, jroom);
            (*env)->DeleteLocalRef(env, juser);
            (*env)->DeleteLocalRef(env, c);
            (*env)->DeleteGlobalRef(env, handler);
        }
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    free(a->room);
    free(a->user);
    free(a);
    return NULL;
}

JNIEXPORT jint JNICALL NF(joinRoom)(JNIEnv *env, jclass clazz, jstring roomId, jstring token,
                                    jstring userId, jboolean publish) {
    struct join_args *a = malloc(sizeof(*a));
    a->room = dup_str(env, roomId);
    a->user = dup_str(env, userId);
    a->start_ms = now_ms();
    /* The answer goes to this join's handler, even if a later init has replaced it by then. */
    pthread_mutex_lock(&g_lock);
    a->handler = g_handler ? (*env)->NewGlobalRef(env, g_handler) : NULL;
    pthread_mutex_unlock(&g_lock);
    logi(env, "joinRoom room=%s user=%s publish=%d", a->room, a->user, publish);
    /* The result comes from the engine's own thread, as a real join answers later. */
    pthread_t t;
    if (pthread_create(&t, NULL, join_thread, a) != 0) {
        if (a->handler != NULL) {
            (*env)->DeleteGlobalRef(env, a->handler);
        }
        free(a->room);
        free(a->user);
        free(a);
        return -1;
    }
    pthread_detach(t);
    return 0;
}

JNIEXPORT jint JNICALL NF(leaveRoom)(JNIEnv *env, jclass clazz) {
    logi(env, "leaveRoom");
    pthread_mutex_lock(&g_lock);
    jobject handler = g_handler ? (*env)->NewGlobalRef(env, g_handler) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (handler != NULL) {
        jclass c = (*env)->GetObjectClass(env, handler);
        (*env)->CallVoidMethod(env, handler, (*env)->GetMethodID(env, c, "onLeaveRoom", "()V"));
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, c);
        (*env)->DeleteGlobalRef(env, handler);
    }
    return 0;
}

JNIEXPORT jboolean JNICALL NF(pushVideoFrame)(JNIEnv *env, jclass clazz, jobject frame) {
    if (frame == NULL) {
        return JNI_FALSE;
    }
    jobject buf = buffer_field(env, frame, "buffer");
    jobject sei = buffer_field(env, frame, "extentData");
    char seitext[256] = "";
    int seilen = 0;
    if (sei != NULL) {
        jbyteArray arr = remaining_bytes(env, sei);
        seilen = (*env)->GetArrayLength(env, arr);
        jbyte *b = (*env)->GetByteArrayElements(env, arr, NULL);
        int printable = seilen > 0 && seilen < (int) sizeof(seitext) - 3;
        for (int i = 0; printable && i < seilen; i++) {
            printable = b[i] >= 32 && b[i] < 127;
        }
        if (printable) {
            snprintf(seitext, sizeof(seitext), " '%.*s'", seilen, (const char *) b);
        }
        (*env)->ReleaseByteArrayElements(env, arr, b, JNI_ABORT);
        (*env)->DeleteLocalRef(env, arr);
    }
    logi(env, "pushVideoFrame %dx%d format=%d rotation=%d stride=%d cuArray=%s buffer=%d sei=%d%s",
         int_field(env, frame, "width"), int_field(env, frame, "height"), int_field(env, frame, "format"),
         int_field(env, frame, "rotation"), int_field(env, frame, "stride"),
         long_field(env, frame, "cuArray") != 0 ? "set" : "0",
         buf ? call_int(env, buf, "capacity") : 0, seilen, seitext);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NF(pushAudioFrame)(JNIEnv *env, jclass clazz, jobject frame) {
    if (frame == NULL) {
        return JNI_FALSE;
    }
    int samples = int_field(env, frame, "samples");
    int channels = int_field(env, frame, "channels");
    jobject buf = buffer_field(env, frame, "buffer");
    int peak = 0;
    const int16_t *pcm = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (pcm != NULL) {
        long n = (long) samples * channels;
        long cap = (*env)->GetDirectBufferCapacity(env, buf) / 2;
        for (long i = 0; i < n && i < cap; i++) {
            int v = pcm[i] < 0 ? -pcm[i] : pcm[i];
            if (v > peak) {
                peak = v;
            }
        }
    }
    logi(env, "pushAudioFrame %d samples %d Hz %d ch peak=%d", samples, int_field(env, frame, "sampleRate"),
         channels, peak);
    return JNI_TRUE;
}

static long next_id(void) {
    pthread_mutex_lock(&g_lock);
    long id = g_next_msg_id++;
    pthread_mutex_unlock(&g_lock);
    return id;
}

JNIEXPORT jlong JNICALL NF(sendMessage)(JNIEnv *env, jclass clazz, jstring id, jstring msg, jlong timestamp) {
    char *to = dup_str(env, id), *m = dup_str(env, msg);
    long mid = next_id();
    logi(env, "sendMessage #%ld to %s: %s", mid, to, m);
    free(to);
    free(m);
    return mid;
}

JNIEXPORT jint JNICALL NF(sendBinaryMessage)(JNIEnv *env, jclass clazz, jstring id, jbyteArray msg) {
    char *to = dup_str(env, id);
    long mid = next_id();
    logi(env, "sendBinaryMessage #%ld to %s: %d bytes", mid, to, msg ? (*env)->GetArrayLength(env, msg) : 0);
    free(to);
    return (jint) mid;
}

#define MUTE(name) \
    JNIEXPORT jint JNICALL NF(name)(JNIEnv *env, jclass clazz, jboolean muted) { \
        logi(env, #name " %d", muted); \
        return 0; \
    }
MUTE(muteLocalVideoStream)
MUTE(muteLocalAudioStream)
MUTE(muteRemoteVideoStream)
MUTE(muteRemoteAudioStream)

JNIEXPORT jint JNICALL NF(setVideoEncodeConfigure)(JNIEnv *env, jclass clazz, jobject list) {
    char text[1024] = "";
    size_t len = 0;
    if (list != NULL) {
        jclass lc = (*env)->GetObjectClass(env, list);
        jmethodID size = (*env)->GetMethodID(env, lc, "size", "()I");
        jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
        int n = (*env)->CallIntMethod(env, list, size);
        for (int i = 0; i < n && len < sizeof(text) - 64; i++) {
            jobject d = (*env)->CallObjectMethod(env, list, get, i);
            len += snprintf(text + len, sizeof(text) - len, "%s%dx%d %dfps %d-%dkbps", i ? ", " : "",
                            int_field(env, d, "width"), int_field(env, d, "height"), int_field(env, d, "frameRate"),
                            int_field(env, d, "minKbps"), int_field(env, d, "maxKbps"));
            (*env)->DeleteLocalRef(env, d);
        }
        (*env)->DeleteLocalRef(env, lc);
    }
    logi(env, "setVideoEncodeConfigure [%s]", text);
    return 0;
}

JNIEXPORT jint JNICALL NF(renewToken)(JNIEnv *env, jclass clazz, jstring token) {
    char *t = dup_str(env, token);
    logi(env, "renewToken %s", t);
    free(t);
    return 0;
}

JNIEXPORT void JNICALL NF(setMinRenderFps)(JNIEnv *env, jclass clazz, jint fps) {
    logi(env, "setMinRenderFps %d", fps);
}

JNIEXPORT void JNICALL NF(changeRotation)(JNIEnv *env, jclass clazz, jint rotation) {
    logi(env, "changeRotation %d", rotation);
}

JNIEXPORT void JNICALL NF(setRTCAudioEventListener)(JNIEnv *env, jclass clazz, jobject listener, jint channel, jint sample) {
    logi(env, "setRTCAudioEventListener channel=%d sampleRate=%d", channel, sample);
}

JNIEXPORT void JNICALL NF(enableAutoSubscribe)(JNIEnv *env, jclass clazz, jboolean enable) {
    logi(env, "enableAutoSubscribe %d", enable);
}

JNIEXPORT jlong JNICALL NF(callFun)(JNIEnv *env, jclass clazz, jstring funName, jobjectArray params) {
    char *name = dup_str(env, funName);
    char args[512] = "";
    size_t len = 0;
    int n = params ? (*env)->GetArrayLength(env, params) : 0;
    for (int i = 0; i < n && len < sizeof(args) - 64; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, params, i);
        char *s = NULL;
        if (o != NULL) {
            jclass oc = (*env)->GetObjectClass(env, o);
            jmethodID ts = (*env)->GetMethodID(env, oc, "toString", "()Ljava/lang/String;");
            jstring js = (*env)->CallObjectMethod(env, o, ts);
            s = dup_str(env, js);
            (*env)->DeleteLocalRef(env, js);
            (*env)->DeleteLocalRef(env, oc);
            (*env)->DeleteLocalRef(env, o);
        }
        len += snprintf(args + len, sizeof(args) - len, "%s%.48s", i ? "," : "", s ? s : "null");
        free(s);
    }
    logi(env, "callFun %s(%s)", name, args);
    free(name);
    return 0;
}

JNIEXPORT void JNICALL NF(setBusinessId)(JNIEnv *env, jclass clazz, jstring businessId) {
    char *b = dup_str(env, businessId);
    logi(env, "setBusinessId %s", b);
    free(b);
}

JNIEXPORT void JNICALL NF(setRuntimeParameters)(JNIEnv *env, jclass clazz, jstring json) {
    char *j = dup_str(env, json);
    logi(env, "setRuntimeParameters %s", j);
    free(j);
}

/* ---- capture device: FrameCaptureNative ---- */

#define FC(name) Java_com_android_streamingengine_Bytedance_FrameCaptureNative_##name

static struct {
    int open;
    int running;
    int width;
    int height;
    unsigned char *slots[RING];
    long count;
    struct timespec next;
    pthread_cond_t cond;
    int cond_ready;
} g_dev;

static void add_ns(struct timespec *ts, long ns) {
    ts->tv_nsec += ns;
    while (ts->tv_nsec >= 1000000000L) {
        ts->tv_nsec -= 1000000000L;
        ts->tv_sec++;
    }
}

static int before(const struct timespec *a, const struct timespec *b) {
    return a->tv_sec < b->tv_sec || (a->tv_sec == b->tv_sec && a->tv_nsec < b->tv_nsec);
}

/* Called with g_lock held. */
static void dev_init_cond(void) {
    if (!g_dev.cond_ready) {
        pthread_condattr_t attr;
        pthread_condattr_init(&attr);
        pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
        pthread_cond_init(&g_dev.cond, &attr);
        pthread_condattr_destroy(&attr);
        g_dev.cond_ready = 1;
    }
}

JNIEXPORT jlong JNICALL FC(nativeOpen)(JNIEnv *env, jclass clazz, jint width, jint height) {
    pthread_mutex_lock(&g_lock);
    dev_init_cond();
    if (!g_dev.open && width > 0 && height > 0) {
        g_dev.width = width;
        g_dev.height = height;
        for (int i = 0; i < RING; i++) {
            g_dev.slots[i] = calloc((size_t) width * height, 4);
        }
        g_dev.count = 0;
        g_dev.open = 1;
    }
    int open = g_dev.open;
    pthread_mutex_unlock(&g_lock);
    logi(env, "capture open %dx%d", g_dev.width, g_dev.height);
    /* The context handle is the device itself. */
    return open ? (jlong) (intptr_t) &g_dev : 0;
}

JNIEXPORT void JNICALL FC(nativeStart)(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&g_lock);
    dev_init_cond();
    g_dev.running = 1;
    clock_gettime(CLOCK_MONOTONIC, &g_dev.next);
    add_ns(&g_dev.next, FRAME_NS);
    pthread_cond_broadcast(&g_dev.cond);
    pthread_mutex_unlock(&g_lock);
    logi(env, "capture start");
}

JNIEXPORT void JNICALL FC(nativeStop)(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&g_lock);
    dev_init_cond();
    g_dev.running = 0;
    pthread_cond_broadcast(&g_dev.cond);
    pthread_mutex_unlock(&g_lock);
    logi(env, "capture stop");
}

JNIEXPORT jlong JNICALL FC(nativeAcquireFrame)(JNIEnv *env, jclass clazz, jintArray size) {
    jlong handle = 0;
    jint wh[2];
    pthread_mutex_lock(&g_lock);
    dev_init_cond();
    if (!g_dev.open || !g_dev.running) {
        struct timespec limit;
        clock_gettime(CLOCK_MONOTONIC, &limit);
        add_ns(&limit, 100000000L);
        pthread_cond_timedwait(&g_dev.cond, &g_lock, &limit);
    }
    /* Waits for the frame's time; a stop wakes the wait early. */
    while (g_dev.open && g_dev.running) {
        if (pthread_cond_timedwait(&g_dev.cond, &g_lock, &g_dev.next) == ETIMEDOUT) {
            break;
        }
    }
    if (g_dev.open && g_dev.running) {
        handle = (jlong) (intptr_t) g_dev.slots[g_dev.count % RING];
        g_dev.count++;
        add_ns(&g_dev.next, FRAME_NS);
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (before(&g_dev.next, &now)) {
            /* Fell behind: the next frame is one period from now, not a burst. */
            g_dev.next = now;
            add_ns(&g_dev.next, FRAME_NS);
        }
        wh[0] = g_dev.width;
        wh[1] = g_dev.height;
    }
    pthread_mutex_unlock(&g_lock);
    if (handle != 0) {
        (*env)->SetIntArrayRegion(env, size, 0, 2, wh);
    }
    return handle;
}

/* Black when at least 95% of the sampled pixels have R, G and B at or below 16. */
JNIEXPORT jboolean JNICALL FC(nativeIsBlackFrame)(JNIEnv *env, jclass clazz, jlong cuArray) {
    jboolean black = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; g_dev.open && i < RING; i++) {
        if ((jlong) (intptr_t) g_dev.slots[i] != cuArray) {
            continue;
        }
        const unsigned char *px = g_dev.slots[i];
        long total = (long) g_dev.width * g_dev.height, sampled = 0, dark = 0;
        for (long p = 0; p < total; p += 16) {
            const unsigned char *c = px + p * 4;
            sampled++;
            if (c[0] <= 16 && c[1] <= 16 && c[2] <= 16) {
                dark++;
            }
        }
        black = sampled > 0 && dark * 100 >= sampled * 95 ? JNI_TRUE : JNI_FALSE;
    }
    pthread_mutex_unlock(&g_lock);
    return black;
}
