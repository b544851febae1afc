/*
 * Scales bitmaps to a given size or to a width, and makes a grey copy over white. reSizeByWidth
 * works out the height and passes it to reSize, which filters while scaling.
 */
package com.briletro.print.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class BitmapUtils {
    public static Bitmap reSize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Scales to the width, keeping the aspect ratio. */
    public static Bitmap reSizeByWidth(Bitmap bitmap, int width) {
        // The height follows the aspect ratio, rounded, and is never below 1. A 600 x 400 image at
        // width 384 gives 256; a 1000 x 1 strip at width 384 rounds to 0 and is raised to 1.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return reSize(bitmap, width, height);
    }

    /** A grey copy on white: colour drained, transparency laid on paper. */
    public static Bitmap toGrays(Bitmap bitmap) {
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        // Drawn white first, so transparent source pixels come out white rather than clear.
        canvas.drawColor(0xFFFFFFFF);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each colour into its luminance and leaves alpha as it is.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }
}
