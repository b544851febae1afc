package com.briletro.print.io;

import com.briletro.print.log.Logger;

/**
 * Runs a shell command: mode 1 as root through su, any other mode through sh. Returns the exit
 * code, or -1 when the command could not run.
 */
public class UsbTerminal {
    public static int exec(int mode, String command) {
        try {
            return Runtime.getRuntime().exec(new String[]{mode == 1 ? "su" : "sh", "-c", command}).waitFor();
        } catch (Exception e) {
            Logger.e("exec fail " + e.getMessage());
            return -1;
        }
    }
}
