/*
 * JNI library "Filters" of com.t4l.raster.filters.jni.Filters: a drop shadow drawn in place.
 */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jint JNICALL Java_com_t4l_raster_filters_jni_Filters_shadow(JNIEnv *env, jclass cls,
        jintArray rgbs, jint width, jint height, jint size, jint brightness);

/*
 * Box blur of the w*h values of src along one axis into dst: each value becomes the mean of the
 * 2r+1 values around it, the ones outside the image counting as 0. step is 1 for rows and w for
 * columns; lines and len are the number and length of the lines along that axis.
 */
static void box_blur(const int *src, int *dst, int lines, int len, int line_step, int step, int r)
{
    int l, i;
    int n = 2 * r + 1;
    for (l = 0; l < lines; l++) {
        const int *s = src + (size_t)l * line_step;
        int *d = dst + (size_t)l * line_step;
        int sum = 0;
        for (i = 0; i <= r && i < len; i++)
            sum += s[(size_t)i * step];
        for (i = 0; i < len; i++) {
            d[(size_t)i * step] = sum / n;
            if (i + r + 1 < len)
                sum += s[(size_t)(i + r + 1) * step];
            if (i - r >= 0)
                sum -= s[(size_t)(i - r) * step];
        }
    }
}

/*
 * Draws a black drop shadow under the w*h packed, non-premultiplied ARGB pixels of rgbs (row
 * by row; the array may be longer): the alpha of the image, blurred with a box of radius size/2
 * and moved (size+1)/2 pixels right and down, at brightness percent opacity, with the image
 * drawn over it. size is 1..39. Returns 0, or -1 for bad arguments or no memory.
 */
JNIEXPORT jint JNICALL Java_com_t4l_raster_filters_jni_Filters_shadow(JNIEnv *env, jclass cls,
        jintArray rgbs, jint width, jint height, jint size, jint brightness)
{
    jint *px;
    int *alpha, *blur;
    int x, y, r, off;
    size_t n;

    if (rgbs == NULL || width <= 0 || height <= 0)
        return -1;
    n = (size_t)width * height;
    if ((size_t)(*env)->GetArrayLength(env, rgbs) < n)
        return -1;
    if (size < 1)
        size = 1;
    if (size > 39)
        size = 39;
    if (brightness < 0)
        brightness = 0;
    r = size / 2;
    off = (size + 1) / 2;

    alpha = malloc(n * sizeof(int));
    blur = malloc(n * sizeof(int));
    if (alpha == NULL || blur == NULL) {
        free(alpha);
        free(blur);
        return -1;
    }
    px = (*env)->GetIntArrayElements(env, rgbs, NULL);
    if (px == NULL) {
        free(alpha);
        free(blur);
        return -1;
    }

    for (x = 0; x < (int)n; x++)
        alpha[x] = ((unsigned int)px[x] >> 24) & 0xff;
    box_blur(alpha, blur, height, width, width, 1, r);   /* rows */
    box_blur(blur, alpha, width, height, 1, width, r);   /* columns */

    for (y = 0; y < height; y++) {
        for (x = 0; x < width; x++) {
            unsigned int p = (unsigned int)px[(size_t)y * width + x];
            int sx = x - off, sy = y - off;
            int sa, a, oa;
            if (sx < 0 || sy < 0)
                continue;
            sa = alpha[(size_t)sy * width + sx] * brightness / 100;
            if (sa > 255)
                sa = 255;
            if (sa == 0)
                continue;
            a = (p >> 24) & 0xff;
            /* the pixel over the black shadow: alpha a + sa(1-a), colour c*a/alpha */
            oa = a + (sa * (255 - a) + 127) / 255;
            if (oa == 0)
                continue;
            {
                unsigned int rr = (((p >> 16) & 0xff) * a + oa / 2) / oa;
                unsigned int gg = (((p >> 8) & 0xff) * a + oa / 2) / oa;
                unsigned int bb = ((p & 0xff) * a + oa / 2) / oa;
                px[(size_t)y * width + x] = (jint)(((unsigned int)oa << 24) | (rr << 16) | (gg << 8) | bb);
            }
        }
    }

    (*env)->ReleaseIntArrayElements(env, rgbs, px, 0);
    free(alpha);
    free(blur);
    return 0;
}
