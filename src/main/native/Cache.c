/*
 * JNI library "Cache" of com.t4l.io.jni.Cache: w*h pixels written to a file and read back.
 * File format: the 4 bytes "T4LC", the width and the height as 32-bit ints, then the w*h pixels
 * as 32-bit ints, all in the byte order of the machine (the cache is read where it was written).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_t4l_io_jni_Cache_cache(JNIEnv *env, jclass cls, jstring file,
        jintArray data, jint w, jint h);
JNIEXPORT jint JNICALL Java_com_t4l_io_jni_Cache_uncache(JNIEnv *env, jclass cls, jstring file,
        jintArray data, jint w, jint h);

static const char MAGIC[4] = { 'T', '4', 'L', 'C' };

/* Opens the named file; NULL on failure. */
static FILE *open_file(JNIEnv *env, jstring file, const char *mode)
{
    const char *path;
    FILE *f;
    if (file == NULL)
        return NULL;
    path = (*env)->GetStringUTFChars(env, file, NULL);
    if (path == NULL)
        return NULL;
    f = fopen(path, mode);
    (*env)->ReleaseStringUTFChars(env, file, path);
    return f;
}

static int check(JNIEnv *env, jintArray data, jint w, jint h)
{
    return data != NULL && w >= 0 && h >= 0
        && (size_t)(*env)->GetArrayLength(env, data) >= (size_t)w * h;
}

/*
 * Writes the first w*h ints of data to file (replacing it). Returns 0, or -1 for bad arguments
 * or a failed write.
 */
JNIEXPORT jint JNICALL Java_com_t4l_io_jni_Cache_cache(JNIEnv *env, jclass cls, jstring file,
        jintArray data, jint w, jint h)
{
    jint *px;
    jint size[2];
    size_t n = (size_t)w * h;
    FILE *f;
    int ok;

    if (!check(env, data, w, h))
        return -1;
    f = open_file(env, file, "wb");
    if (f == NULL)
        return -1;
    px = (*env)->GetIntArrayElements(env, data, NULL);
    if (px == NULL) {
        fclose(f);
        return -1;
    }
    size[0] = w;
    size[1] = h;
    ok = fwrite(MAGIC, 1, 4, f) == 4 && fwrite(size, sizeof(jint), 2, f) == 2
        && fwrite(px, sizeof(jint), n, f) == n;
    (*env)->ReleaseIntArrayElements(env, data, px, JNI_ABORT);
    if (fclose(f) != 0)
        ok = 0;
    return ok ? 0 : -1;
}

/*
 * Reads a w*h image written by cache into the first w*h ints of data. Returns 0; -1 for bad
 * arguments or an unreadable file, -2 if the file is no cache or holds another size (data is
 * then left as it was).
 */
JNIEXPORT jint JNICALL Java_com_t4l_io_jni_Cache_uncache(JNIEnv *env, jclass cls, jstring file,
        jintArray data, jint w, jint h)
{
    jint *px;
    jint size[2];
    char magic[4];
    size_t n = (size_t)w * h;
    FILE *f;
    int ok;

    if (!check(env, data, w, h))
        return -1;
    f = open_file(env, file, "rb");
    if (f == NULL)
        return -1;
    if (fread(magic, 1, 4, f) != 4 || memcmp(magic, MAGIC, 4) != 0
            || fread(size, sizeof(jint), 2, f) != 2 || size[0] != w || size[1] != h) {
        fclose(f);
        return -2;
    }
    px = (*env)->GetIntArrayElements(env, data, NULL);
    if (px == NULL) {
        fclose(f);
        return -1;
    }
    ok = fread(px, sizeof(jint), n, f) == n;
    /* a short read leaves data as it was */
    (*env)->ReleaseIntArrayElements(env, data, px, ok ? 0 : JNI_ABORT);
    fclose(f);
    return ok ? 0 : -1;
}
