/*
 * Stand-in for libtexture_to_yuv, the GPU converter behind com.android.cloudgame.utils.TextureToYUV
 * (an OES texture drawn to NV12 or I420 on the capture's GL thread). There is no GPU here, so the
 * texture's pixels cannot be read: a conversion writes what a texture that nothing has drawn into
 * holds, black (Y 16, U and V 128, BT.601 video range), in the layout InitContext set up.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int height;
    int stride;
} Context;

/* Y rows are padded to 16 bytes, as a GPU read-back would be. */
#define ROW_ALIGN 16

JNIEXPORT jlong JNICALL Java_com_android_cloudgame_utils_TextureToYUV_nativeInit(
        JNIEnv *env, jclass clazz, jlong display, jint width, jint height, jint format) {
    if (width <= 0 || height <= 0 || (width & 1) || (height & 1)) {
        return 0;
    }
    Context *ctx = calloc(1, sizeof(Context));
    if (ctx == NULL) {
        return 0;
    }
    ctx->height = height;
    ctx->stride = (width + ROW_ALIGN - 1) & ~(ROW_ALIGN - 1);
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT jint JNICALL Java_com_android_cloudgame_utils_TextureToYUV_nativeGetStride(
        JNIEnv *env, jclass clazz, jlong context) {
    return ((Context *) (intptr_t) context)->stride;
}

JNIEXPORT jboolean JNICALL Java_com_android_cloudgame_utils_TextureToYUV_nativeConvert(
        JNIEnv *env, jclass clazz, jlong context, jint texture, jobject dst, jfloat sharpness) {
    Context *ctx = (Context *) (intptr_t) context;
    uint8_t *out = dst != NULL ? (*env)->GetDirectBufferAddress(env, dst) : NULL;
    size_t luma = (size_t) ctx->stride * ctx->height;
    if (out == NULL || texture <= 0 || (*env)->GetDirectBufferCapacity(env, dst) < (jlong) (luma * 3 / 2)) {
        return JNI_FALSE;
    }
    memset(out, 16, luma);
    /* NV12's interleaved U/V rows and I420's U and V planes take the same bytes. */
    memset(out + luma, 128, luma / 2);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_android_cloudgame_utils_TextureToYUV_nativeRelease(
        JNIEnv *env, jclass clazz, jlong context) {
    free((Context *) (intptr_t) context);
}
