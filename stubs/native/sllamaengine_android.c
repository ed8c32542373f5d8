/*
 * Stand-in for the llama engine's JNI library (libsllamaengine_android.so), which LMEngineImpl loads.
 * It keeps, per engine handle, the event handler it is given and answers as the engine would: create
 * returns a handle (0 only when out of memory), joinRoom calls the handler's
 * onJoinRoomResult(room, user, 0, 0, elapsed), pushes and other calls succeed, sent messages return
 * increasing ids. There are no remote users, so the frame observers are never called. No network and
 * no media processing; it logs what it is given to stderr.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define LOG(...) do { fprintf(stderr, "sllamaengine stand-in: " __VA_ARGS__); fputc('\n', stderr); } while (0)
#define FN(name) Java_com_bytedance_cloudgame_sllamaengine_engine_LMEngineImpl_##name
#define PKG "com/bytedance/cloudgame/sllamaengine/engine/"

typedef struct {
    jobject handler;
    long video_frames;
    long audio_frames;
    jint next_message_id;
} Engine;

static Engine *engine_of(jlong thiz) { return (Engine *) (intptr_t) thiz; }

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Reads a String field of obj; the caller releases the returned local reference. */
static jstring string_field(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID id = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    return (jstring) (*env)->GetObjectField(env, obj, id);
}

static void log_string(JNIEnv *env, const char *what, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    LOG("%s %s", what, c ? c : "(null)");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jlong JNICALL FN(NativeCreateEngine)(JNIEnv *env, jclass cls, jobject context, jobject config,
                                               jobject handler, jstring parameters) {
    Engine *e = calloc(1, sizeof(Engine));
    if (!e) return 0;
    e->handler = (*env)->NewGlobalRef(env, handler);
    jstring dir = string_field(env, config, "fileDir");
    log_string(env, "create, fileDir", dir);
    if (dir) (*env)->DeleteLocalRef(env, dir);
    log_string(env, "create, parameters", parameters);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL FN(NativeDestroyEngine)(JNIEnv *env, jclass cls, jlong thiz) {
    Engine *e = engine_of(thiz);
    LOG("destroy, %ld video and %ld audio frames pushed", e->video_frames, e->audio_frames);
    (*env)->DeleteGlobalRef(env, e->handler);
    free(e);
}

JNIEXPORT jstring JNICALL FN(NativeGetSDKVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jint JNICALL FN(NativeSetRuntimeParameters)(JNIEnv *env, jobject self, jlong thiz, jstring json) {
    log_string(env, "setRuntimeParameters", json);
    return 0;
}

JNIEXPORT jint JNICALL FN(NativeRegisterVideoFrameObserver)(JNIEnv *env, jobject self, jlong thiz, jobject observer) { return 0; }
JNIEXPORT jint JNICALL FN(NativeRegisterAudioFrameObserver)(JNIEnv *env, jobject self, jlong thiz, jobject observer) { return 0; }

JNIEXPORT jint JNICALL FN(NativeSetVideoRenderType)(JNIEnv *env, jobject self, jlong thiz, jint type) { return 0; }
JNIEXPORT jint JNICALL FN(NativeSetAudioRenderType)(JNIEnv *env, jobject self, jlong thiz, jint type) { return 0; }
JNIEXPORT jint JNICALL FN(NativeSetVideoSourceType)(JNIEnv *env, jobject self, jlong thiz, jint type) { return 0; }
JNIEXPORT jint JNICALL FN(NativeSetAudioSourceType)(JNIEnv *env, jobject self, jlong thiz, jint type) { return 0; }

JNIEXPORT jint JNICALL FN(NativeJoinRoom)(JNIEnv *env, jobject self, jlong thiz, jobject key, jobject roomConfig,
                                          jobject serverConfig) {
    Engine *e = engine_of(thiz);
    long start = now_ms();
    jstring room = string_field(env, key, "roomId");
    jstring user = string_field(env, key, "userId");
    log_string(env, "joinRoom, room", room);
    jclass cls = (*env)->FindClass(env, PKG "ILMEngineEventHandler");
    jmethodID on_join = (*env)->GetMethodID(env, cls, "onJoinRoomResult", "(Ljava/lang/String;Ljava/lang/String;III)V");
    (*env)->CallVoidMethod(env, e->handler, on_join, room, user, 0, 0, (jint) (now_ms() - start));
    (*env)->DeleteLocalRef(env, cls);
    return 0;
}

JNIEXPORT jint JNICALL FN(NativeLeaveRoom)(JNIEnv *env, jobject self, jlong thiz, jobject key) {
    jstring room = string_field(env, key, "roomId");
    log_string(env, "leaveRoom, room", room);
    return 0;
}

JNIEXPORT jint JNICALL FN(NativeSendUserMessage)(JNIEnv *env, jobject self, jlong thiz, jobject key, jstring message,
                                                 jint mode) {
    log_string(env, "sendUserMessage", message);
    return ++engine_of(thiz)->next_message_id;
}

JNIEXPORT jint JNICALL FN(NativeSendUserBinaryMessage)(JNIEnv *env, jobject self, jlong thiz, jobject key,
                                                       jbyteArray message, jint mode) {
    LOG("sendUserBinaryMessage, %d bytes", (int) (*env)->GetArrayLength(env, message));
    return ++engine_of(thiz)->next_message_id;
}

JNIEXPORT jint JNICALL FN(NativePushExternalAudioFrame)(JNIEnv *env, jobject self, jlong thiz, jbyteArray frame,
                                                        jlong timestamp) {
    engine_of(thiz)->audio_frames++;
    return 0;
}

JNIEXPORT jint JNICALL FN(NativePushExternalVideoFrame)(JNIEnv *env, jobject self, jlong thiz, jobject frame) {
    engine_of(thiz)->video_frames++;
    return 0;
}

JNIEXPORT jint JNICALL FN(NativeSetVideoEncoderConfig)(JNIEnv *env, jobject self, jlong thiz, jobject config) { return 0; }
JNIEXPORT jint JNICALL FN(NativeSetAudioEncoderConfig)(JNIEnv *env, jobject self, jlong thiz, jobject config) { return 0; }
JNIEXPORT jint JNICALL FN(NativePublishStream)(JNIEnv *env, jobject self, jlong thiz, jint type) { return 0; }
JNIEXPORT jint JNICALL FN(NativeUnpublishStream)(JNIEnv *env, jobject self, jlong thiz, jint type) { return 0; }

JNIEXPORT jint JNICALL FN(NativeSubscribeStream)(JNIEnv *env, jobject self, jlong thiz, jobject key, jint type) { return 0; }
JNIEXPORT jint JNICALL FN(NativeUnsubscribeStream)(JNIEnv *env, jobject self, jlong thiz, jobject key, jint type) { return 0; }

JNIEXPORT jint JNICALL FN(NativePauseAllSubscribedStream)(JNIEnv *env, jobject self, jlong thiz, jstring room, jint type) { return 0; }
JNIEXPORT jint JNICALL FN(NativeResumeAllSubscribedStream)(JNIEnv *env, jobject self, jlong thiz, jstring room, jint type) { return 0; }
