/* image_icod: packs a bitmap's ARGB pixels into ESC/POS raster rows for PrinterAPI. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Luminance 0..255 of an ARGB pixel, transparent parts counted as white paper. */
static int luma(jint argb)
{
    int a = (argb >> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
    int y = (r * 299 + g * 587 + b * 114) / 1000;
    return 255 - a * (255 - y) / 255;
}

/* One bit a dot, rows of (width + 7) / 8 bytes, most significant bit leftmost, 1 for black.
 * dither spreads each dot's error to its neighbours (Floyd-Steinberg); otherwise dark is below 128. */
JNIEXPORT jbyteArray JNICALL Java_com_briletro_print_escpos_PrinterAPI_packRaster(JNIEnv *env, jclass cls,
        jintArray pixels, jint width, jint height, jboolean dither)
{
    int row_bytes = (width + 7) / 8;
    jbyteArray result = (*env)->NewByteArray(env, row_bytes * height);
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *out = calloc(row_bytes * height, 1);
    int *err = calloc(2 * (width + 2), sizeof(int)); /* this row's and the next row's errors */
    for (int y = 0; y < height; y++) {
        int *cur = err + (y % 2) * (width + 2) + 1, *next = err + ((y + 1) % 2) * (width + 2) + 1;
        memset(next - 1, 0, (width + 2) * sizeof(int));
        for (int x = 0; x < width; x++) {
            int v = luma(px[y * width + x]) + (dither ? cur[x] / 16 : 0);
            int black = v < 128;
            if (black)
                out[y * row_bytes + x / 8] |= 0x80 >> (x % 8);
            if (dither) {
                int e = v - (black ? 0 : 255);
                cur[x + 1] += e * 7;
                next[x - 1] += e * 3;
                next[x] += e * 5;
                next[x + 1] += e;
            }
        }
    }
    (*env)->SetByteArrayRegion(env, result, 0, row_bytes * height, (jbyte *) out);
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    free(out);
    free(err);
    return result;
}
