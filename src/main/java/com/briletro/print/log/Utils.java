package com.briletro.print.log;

import android.content.Context;

/**
 * Keeps the application's package name as the logcat tag.
 */
public class Utils {
    private static String tag = "printer";

    public static void init(Context context) {
        tag = context.getPackageName();
    }

    static String getTag() {
        return tag;
    }
}
