/*
 * Lets the user pick the paper width, 58 or 80, from a single-choice dialog opened by tapping the
 * printer-type row. Choosing an item stores whether it is the first one as the 58 flag in
 * PrintParamManager, then closes the dialog. Cancel closes it without changing anything.
 */
package com.talrenia.yk_printer_test;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.talrenia.yk_printer_test.utils.PrintParamManager;
import com.briletro.print.log.Logger;

public class SetParamActivity extends AppCompatActivity {

    private RelativeLayout rlPrinterType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_param);
        rlPrinterType = (RelativeLayout) findViewById(R.id.rl_printer_type);

        rlPrinterType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SetParamActivity.this)
                        .setTitle(R.string.printer_type)
                        .setSingleChoiceItems(new String[]{"58", "80"}, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.i("item :", which);
                                // which is the item index, so 0 stores true (58) and 1 stores
                                // false (80).
                                PrintParamManager.getInstance().setIs58Printer(which == 0);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        });
    }
}
