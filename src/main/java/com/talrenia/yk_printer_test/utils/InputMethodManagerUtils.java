/*
 * A single static helper over the system input method service, called with any view in the window
 * whose keyboard should close.
 */
package com.talrenia.yk_printer_test.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodManagerUtils {
    /** Hides the soft keyboard that the view's window shows. */
    public static void HideKeyBoardForView(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard even when the user opened it explicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
