package com.talrenia.yk_printer_test;

import android.content.Context;

import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.log.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Prints a settlement receipt on 80 mm paper, in the 48-column layout of BillActivity's bill.
 */
public class PrinterUtil {
    private static final int COLUMNS = 48;

    /**
     * The five amounts (total, discount, received, paid, change), the text below them and the
     * receipt's number, then a cut.
     */
    public static int printString80(Context context, String total, String discount, String received,
                                    String paid, String change, String text, int number) {
        PrinterAPI api = PrinterAPI.getInstance();
        String rule = "------------------------------------------------";
        try {
            api.setAlignMode(1);
            api.setCharSize(1, 1);
            api.printString(context.getString(R.string.receipt_title), "", true);
            api.setCharSize(0, 0);
            api.setAlignMode(0);
            api.printString(line(context.getString(R.string.receipt_number), String.valueOf(number)), "", true);
            api.printString(rule, "", true);
            api.printString(line(context.getString(R.string.receipt_total), total), "", true);
            api.printString(line(context.getString(R.string.receipt_discount), discount), "", true);
            api.printString(line(context.getString(R.string.receipt_received), received), "", true);
            api.printString(line(context.getString(R.string.receipt_paid), paid), "", true);
            api.printString(line(context.getString(R.string.receipt_change), change), "", true);
            api.printString(rule, "", true);
            api.printString(text, "", true);
            api.printAndFeedLine(4);
            return api.cutPaper(0x42, 0x00);
        } catch (UnsupportedEncodingException e) {
            Logger.e(e.getMessage());
            return -1;
        }
    }

    /** The label, then spaces, then the value ending at column 48; a Chinese character takes two. */
    private static String line(String label, String value) throws UnsupportedEncodingException {
        int used = label.getBytes("GBK").length + value.length();
        StringBuilder line = new StringBuilder(label);
        for (int i = used; i < COLUMNS; i++) {
            line.append(' ');
        }
        return line.append(value).toString();
    }
}
