package com.talrenia.yk_printer_test;

import com.talrenia.yk_printer_test.utils.UIUtils;

/**
 * Turns printer status into text and remembers whether the last status described lets the
 * printer print.
 */
public class StatusDescribe {
    private static volatile boolean printerOk;

    /**
     * status is PrinterAPI.getStatus(): the DLE EOT 1 to 4 replies packed low to high; negative
     * when the printer did not answer.
     */
    public static String getStatusDescribe(int status) {
        if (status < 0) {
            printerOk = false;
            return UIUtils.getString(R.string.status_no_reply);
        }
        StringBuilder text = new StringBuilder();
        boolean ok = true;
        ok &= !add(text, (status & 0x08) != 0, R.string.status_offline);
        ok &= !add(text, (status & 0x0400) != 0, R.string.status_cover_open);
        ok &= !add(text, (status & 0x60002000) != 0, R.string.status_paper_end);
        add(text, (status & 0x0C000000) != 0, R.string.status_paper_near_end);
        ok &= !add(text, (status & 0x080000) != 0, R.string.status_cutter_error);
        ok &= !add(text, (status & 0x200000) != 0, R.string.status_unrecoverable);
        printerOk = ok;
        return text.length() == 0 ? UIUtils.getString(R.string.status_ok) : text.toString();
    }

    public static boolean isPrinterOk() {
        return printerOk;
    }

    /**
     * status is the USB printer class port-status byte: paper empty 0x20, selected 0x10, not error
     * 0x08; negative when it could not be read.
     */
    public static String getStatusDescribeWithControl(int status) {
        if (status < 0) {
            printerOk = false;
            return UIUtils.getString(R.string.status_no_reply);
        }
        StringBuilder text = new StringBuilder();
        boolean ok = true;
        ok &= !add(text, (status & 0x20) != 0, R.string.status_paper_end);
        ok &= !add(text, (status & 0x10) == 0, R.string.status_offline);
        ok &= !add(text, (status & 0x08) == 0, R.string.status_error);
        printerOk = ok;
        return text.length() == 0 ? UIUtils.getString(R.string.status_ok) : text.toString();
    }

    private static boolean add(StringBuilder text, boolean flagged, int id) {
        if (flagged) {
            text.append(text.length() == 0 ? "" : ", ").append(UIUtils.getString(id));
        }
        return flagged;
    }
}
