/*
 * Sets up app-wide helpers when the process starts: the UI and logging utilities receive the
 * application context, printer output is enabled, and log messages are routed to logcat.
 */
package com.talrenia.yk_printer_test;

import android.app.Application;

import com.talrenia.yk_printer_test.utils.UIUtils;
import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.log.AndroidLogCatStrategy;
import com.briletro.print.log.Logger;
import com.briletro.print.log.Utils;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UIUtils.init(this);
        Utils.init(this);
        PrinterAPI.getInstance().setOutput(true);
        Logger.addLogStrategy(new AndroidLogCatStrategy());

    }
}
