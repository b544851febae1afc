package com.talrenia.yk_printer_test.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Resources and toasts through the application context that App hands to init.
 */
public class UIUtils {
    private static Context sContext;
    private static Handler sHandler;

    public static void init(Context context) {
        sContext = context;
        sHandler = new Handler(Looper.getMainLooper());
    }

    public static String[] getStringArr(int id) {
        return sContext.getResources().getStringArray(id);
    }

    public static int[] getIntegerArr(int id) {
        return sContext.getResources().getIntArray(id);
    }

    public static String getString(int id) {
        return sContext.getString(id);
    }

    /** Shows the text in a short toast, on the main thread whichever thread calls. */
    public static void showToast(final String text) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
