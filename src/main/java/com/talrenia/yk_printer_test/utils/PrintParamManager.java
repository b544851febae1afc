/*
 * Keeps print settings in one shared instance reached through getInstance: a printer-type flag
 * that starts true, three boolean options that start false, and two width constants of 380 and
 * 580. Callers read and change the flags through the getters and setters, and every caller sees
 * the same values.
 */
package com.talrenia.yk_printer_test.utils;

public class PrintParamManager {

    public static final int Print_58_width = 380;
    public static final int Print_80_width = 580;
    private boolean is58Printer = true;
    private boolean isPrintBeforInit = false;

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private PrintParamManager() {

    }

    private boolean isPrintAfterCut = false;

    private static volatile PrintParamManager mPrintParamManager;

    private boolean isPrintBeforeCut = false;

    public boolean isIs58Printer() {
        return is58Printer;
    }

    public void setIs58Printer(boolean is58Printer) {
        this.is58Printer = is58Printer;
    }

    public boolean isPrintAfterCut() {
        return isPrintAfterCut;
    }

    public void setPrintAfterCut(boolean printAfterCut) {
        isPrintAfterCut = printAfterCut;
    }

    public boolean isPrintBeforeCut() {
        return isPrintBeforeCut;
    }

    public void setPrintBeforeCut(boolean printBeforeCut) {
        isPrintBeforeCut = printBeforeCut;
    }

    public boolean isPrintBeforInit() {
        return isPrintBeforInit;
    }

    public void setPrintBeforInit(boolean printBeforInit) {
        isPrintBeforInit = printBeforInit;
    }




    /**
     * Synchronized so that threads racing on the first call still create a single instance, and
     * each later call returns that same object.
     */
    public static synchronized PrintParamManager getInstance()  {
        if (mPrintParamManager == null)
            mPrintParamManager = new PrintParamManager();
        return mPrintParamManager;
    }


}
