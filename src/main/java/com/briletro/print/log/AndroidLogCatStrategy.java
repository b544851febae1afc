package com.briletro.print.log;

import android.util.Log;

/**
 * Sends Logger output to logcat, tagged with the package name that Utils.init recorded.
 */
public class AndroidLogCatStrategy implements Logger.LogStrategy {
    @Override
    public void log(int priority, String message) {
        Log.println(priority, Utils.getTag(), message);
    }
}
