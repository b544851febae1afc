/*
 * Builds one of three monochrome test patterns as an ESC/POS GS v 0 raster image command and sends
 * it to a connected printer once or repeatedly. The paper-width radio group sets is58, which each
 * pattern builder reads when it runs, so a pattern keeps the width in force at the time it was
 * generated. Generation runs on a worker thread behind a modal progress dialog and stores the
 * bytes in data. Both print buttons need that field set first, and each sends a snapshot of it
 * from its own thread.
 */
package com.talrenia.yk_printer_test;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talrenia.yk_printer_test.utils.InputMethodManagerUtils;
import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class SpeedActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True only while the 58 button is checked; the builders read it when they run, so changing
     * the width later leaves an already generated pattern unchanged.
     */
    private boolean is58;
    /**
     * Null until the first generation finishes; written by the worker thread in onClick and read
     * on the UI thread by the print buttons.
     */
    private byte[] data;
    private RadioGroup rgImageType;
    private RadioButton rgLine;
    private RadioButton rgTestG;
    private RadioButton rgTestH;
    private Button btnTestProduct;
    private Button btnPrint;
    private Button btnPrintLoop;
    private EditText etLoopNum;
    private EditText etDelayTime;
    private RadioGroup mRbtype;

    /**
     * Must run after setContentView, since every lookup searches the inflated layout.
     */
    private void findViews() {
        rgImageType = (RadioGroup) findViewById(R.id.rg_image_type);
        rgLine = (RadioButton) findViewById(R.id.rg_line);
        rgTestG = (RadioButton) findViewById(R.id.rg_test_g);
        rgTestH = (RadioButton) findViewById(R.id.rg_test_h);
        btnTestProduct = (Button) findViewById(R.id.btn_test_product);
        btnPrint = (Button) findViewById(R.id.btn_print);
        btnPrintLoop = (Button) findViewById(R.id.btn_print_loop);
        etLoopNum = (EditText) findViewById(R.id.et_loop_num);
        etDelayTime = (EditText) findViewById(R.id.et_delay_time);

        mRbtype = (RadioGroup) findViewById(R.id.rg_type);
        mRbtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the 58 button selects the wider widths in all three
                // builders.
                is58 = checkedId == R.id.cb_print_58;
                Logger.i("纸宽58", is58);
            }
        });
        // The listener is attached before this call, so the check fires it and is58 starts out
        // true.
        mRbtype.check(R.id.cb_print_58);

        rgLine.setOnClickListener(this);
        rgTestG.setOnClickListener(this);
        rgTestH.setOnClickListener(this);
        btnTestProduct.setOnClickListener(this);
        btnPrint.setOnClickListener(this);
        btnPrintLoop.setOnClickListener(this);

        // Tapping the root background hides the soft keyboard for whichever of the two number
        // fields currently has focus.
        findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i("掩藏");
                if (etDelayTime.isFocused()) {
                    InputMethodManagerUtils.HideKeyBoardForView(etDelayTime);
                }
                if (etLoopNum.isFocused()) {
                    InputMethodManagerUtils.HideKeyBoardForView(etLoopNum);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == btnTestProduct) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the dialog stays until the worker thread dismisses it.
            builder.setCancelable(false);
            builder.setTitle(R.string.product_image_data);
            final ProgressBar progressBar = new ProgressBar(this);
            builder.setView(progressBar);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The checked pattern is read on the worker thread; any id other than the line
                    // or G buttons, including none checked, falls through to the H pattern.
                    if (rgImageType.getCheckedRadioButtonId() == R.id.rg_line) {
                        data = makeData();
                    } else if (rgImageType.getCheckedRadioButtonId() == R.id.rg_test_g) {
                        data = makeDataForG();
                    } else {
                        data = makeDataForH();
                    }
                    // Keeps the dialog up at least one second even when building is fast.
                    SystemClock.sleep(1000);
                    // Dialogs may only be touched on the UI thread, so the dismissal is posted
                    // back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            alertDialog.dismiss();
                        }
                    });
                }
            }).start();
        } else if (v == btnPrint) {
            if (data == null) {
                Toast.makeText(this, "没有生成数据,请先生成数据", Toast.LENGTH_LONG).show();
            } else {
                // The thread sends the pattern made so far, even if a new one is made meanwhile.
                final byte[] order = data;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // When the printer is not connected nothing is sent and no message is
                        // shown.
                        if (PrinterAPI.getInstance().isConnect()) {
                            PrinterAPI.getInstance().sendOrder(order, order.length);
                        }
                    }
                }).start();
            }
        } else if (v == btnPrintLoop) {
            if (data == null) {
                Toast.makeText(this, "没有生成数据,请先生成数据", Toast.LENGTH_LONG).show();
                return;
            }
            // These defaults stay if parsing fails; the first failure skips the delay parse too.
            // With "5" and an empty delay field, num is 5 and delayTime stays 1, so five sends 1
            // ms apart.
            int num = 1; //1次
            int delayTime = 1; //1毫秒
            try {
                num = Integer.parseInt(etLoopNum.getText().toString().trim());
                delayTime = Integer.parseInt(etDelayTime.getText().toString().trim());
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            final int finalNum = num;
            final int finalDelayTime = delayTime;
            final byte[] order = data;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (PrinterAPI.getInstance().isConnect()) {
                        // A count of zero or below sends nothing.
                        for (int i = 0 ; i < finalNum ; i++) {
                            PrinterAPI.getInstance().sendOrder(order,order.length);
                            // The pause also follows the last send, so the thread ends one delay
                            // after it.
                            SystemClock.sleep(finalDelayTime);
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed);
        findViews();

        rgImageType.setFocusable(true);
        rgImageType.setFocusableInTouchMode(true);//先把RadioGroup的focusable和focusablefortouchmode属性都设置成true
        // Preselects the line pattern so generating without choosing uses makeData.
        rgImageType.check(R.id.rg_line);


    }

    /**
     * Frame pattern, 120 rows high. Every row sets the rightmost dot of the first byte and the
     * leftmost dot of the last byte, giving two vertical lines; row 60 also fills every byte
     * between them.
     */
    private byte[] makeDataForH() {
        int heigth = 120;
        int width = is58 ? 384 : 576;

        // Rounds up to whole bytes, at 8 dots per byte: 384 dots give 48 bytes, 576 give 72.
        int dotWidth = (width + 7) / 8;
        // Rows times bytes per row, plus the 8-byte header: 48 * 120 + 8 = 5768 for 58 mm.
        int total = dotWidth * heigth + 8;
        byte[] result = new byte[total];
        // GS v 0 header: mode 0, then bytes per row and number of rows, each as a low byte and a
        // high byte.
        result[0] = 0x1D;
        result[1] = 0x76;
        result[2] = 0x30;
        result[3] = 0x00;
        result[4] = (byte) (dotWidth % 256);
        result[5] = (byte) (dotWidth / 256);
        // The byte cast keeps the low 8 bits: 120 fits, and 120 / 256 gives 0 for the high byte.
        result[6] = (byte) (heigth);
        result[7] = (byte) (heigth / 256);
        int c = 8;
        for (int h = 0 ; h < heigth; h++) {
            for (int w = 0 ; w < dotWidth ; w ++) {
                // The edge columns are tested before the row, so row 60 keeps 0x01 and 0x80 at its
                // ends and 0xff only between them.
                if (w == 0) {
                    result[c++] = (byte) 0x01;
                } else if (w == dotWidth - 1) {
                    result[c++] = (byte) 0x80;
                } else if (60 == h) {
                    result[c++] = (byte) 0xff;
                } else {
                    result[c++] = 0x00;
                }
            }
        }
        return result;
    }

    /**
     * Tall box pattern, 1548 rows high. The first and last rows are solid, and every other row has
     * one byte 0x08 at the middle column, giving a single-dot vertical line.
     */
    private byte[] makeDataForG() {
        int heigth = 1548;
        int width = is58 ? 400 : 600;

        // No rounding: 400 and 600 divide evenly into 50 and 75 bytes.
        int dotWidth = (width) / 8;
        int total = dotWidth * heigth + 8;
        byte[] result = new byte[total];
        result[0] = 0x1D;
        result[1] = 0x76;
        result[2] = 0x30;
        result[3] = 0x00;
        result[4] = (byte) (dotWidth % 256);
        result[5] = (byte) (dotWidth / 256);
        // The cast keeps the low byte: 1548 = 6 * 256 + 12, so yL is 12 and yH is 6.
        result[6] = (byte) (heigth);
        result[7] = (byte) (heigth / 256);
        int c = 8;
        for (int h = 0 ; h < heigth; h++) {
            for (int w = 0 ; w < dotWidth ; w ++) {
                if (h == 0 || h == heigth - 1) {
                    result[c++] = (byte) 0xff;
                } else if (dotWidth / 2 == w) {
                    result[c++] = (byte) 0x08;
                } else {
                    result[c++] = 0x00;
                }
            }
        }
        return result;
    }

    /**
     * The header declares 144 rows. Twenty-four come from sparse copies of a dotted template, and
     * the rest from ten rounds of 12 rows each that shift the template's bits.
     */
    private byte[] makeData() {
        int heigth = 120;
        int width = is58 ? 400 : 584;
        // 400 dots give 50 bytes and 584 give 73 bytes.
        int dotWidth = width / 8; //1个字节放8个点

        int line = heigth / 10;
        int column = width / 8;


        // Twelve template rows, all alike, each with one dot every 10 dots.
        byte[][] temp = new byte[line][column];

        for (int h = 0; h < line; h++) {
            // Counts dots since the last set bit and restarts at each row. Trace: dot 0 sets 0x80
            // in byte 0, dot 10 sets 0x20 in byte 1, and dot 20 sets 0x08 in byte 2.
            int ten = 0;
            for (int w = 0; w < dotWidth; w++) {
                byte bit = 0;
                boolean isComed = false;
                for (int bitPoition = 0; bitPoition < 8; bitPoition++) {
                    //对10的模为0,且没返回数据,则取该位值,返回.
                    if (!isComed && ten % 10 == 0) {
                        // Bit 0 of the loop is the byte's most significant bit, the leftmost dot.
                        bit = (byte) (1 << (7 - bitPoition));
                        isComed = true;
                        ten = 0;
                    }
                    ten++;
                }
                temp[h][w] = bit;
            }
        }
        //这时到了一个line*column矩阵.
        line = temp.length; //12行
        // 144 rows times bytes per row, plus the header: 50 * 144 + 8 = 7208 for 58 mm.
        int total = dotWidth * line * 12 + 8;
        byte[] result = new byte[total];
        result[0] = 0x1D;
        result[1] = 0x76;
        result[2] = 0x30;
        result[3] = 0x00;
        result[4] = (byte) (dotWidth % 256);
        result[5] = (byte) (dotWidth / 256);
        result[6] = (byte) (line * 12);
        result[7] = (byte) (line * 12 / 256);
        int c = 8;
        // Writes 24 rows in which only the listed columns keep their template byte; listed columns
        // at or past dotWidth never occur, so they have no effect.
        for (int i = 0; i < 2; i++) {
            for (int h = 0; h < line; h++) {
                for (int w = 0; w < dotWidth; w++) {
                    if (w != 0 && w != 12 && w != 25 && w != 37 && w != 50 && w != 62 && w != 75) {
                        result[c++] = 0;
                    } else {
                        result[c++] = temp[h][w];
                    }
                }
            }
        }

        HashMap<String, Byte> map = new HashMap<>(); //用于记录待移动的位
        // Each round k writes 12 rows. The 24 rows above plus 10 * 12 rows reach exactly the 144
        // declared.
        for (int bitPoition0 = 0; bitPoition0 < 10; bitPoition0++) {
            // 还原上一轮被移走的字节
            for (Map.Entry<String, Byte> temp2 : map.entrySet()) {
                String key = temp2.getKey();
                String[] sh = key.split(",");
                int h0 = Integer.parseInt(sh[0]);
                int w0 = Integer.parseInt(sh[1]);
                temp[h0][w0] = temp2.getValue();
            }
            map.clear();
            for (int h = 0; h < line; h++) {
                int next = -1; //数据偏移值
                boolean isOffsetOk = false; //标志位,是否已处理右移或左移
                for (int w0 = 0; w0 < dotWidth; w0++) {
                    // Every inner pass writes exactly one byte, whichever branch it takes, so the
                    // buffer fills exactly at the end of the last round.
                    if (c > total - 1) return result;
                    // next marks the column whose byte a previous step has already replaced, so
                    // that byte is written as it stands.
                    if (w0 * h == next) {
                        //判断是否处理过了
                        result[c++] = temp[h][w0];
                        next = -1;
                        isOffsetOk = true;
                    } else {
                        //找排在第几位
                        byte bit0 = temp[h][w0]; //数组中的值
                        // getPoition gives 0 for an empty byte, so from round 1 on, empty bytes
                        // also pass the test below.
                        int bitPoition = getPoition(bit0);
                        // Round 0 never enters this branch, so its 12 rows copy the template
                        // unshifted.
                        if (bitPoition0 > 0 && bitPoition <= bitPoition0) {
                            //原位置点清空
                            temp[h][w0] = 0;
                            // The original byte is saved under the key "h,w" before any change, so
                            // the next round can put it back.
                            map.put(h + "," + w0, bit0);
                            if (w0 + 1 < dotWidth) {
                                int w1, w2; //解析出来的离散位置,离散值

                                Byte neighbor = map.get(h + "+" + (w0 - 1));
                                if (neighbor == null) {
                                    if (w0 - 1 < 0) {
                                        bitPoition = getPoition(bit0); //当前的位置
                                        // Negative only when k is 8 or 9. In that case 322 gives 0
                                        // or 1, so the next column gets 0x80 or 0x40 while this
                                        // column prints empty.
                                        w2 = 7 - bitPoition0;
                                        if (w2 < 0) {
                                            temp[h][w0] = 0;
                                            result[c++] = 0;
                                            w2 = Math.abs(w2) - 1;
                                            byte moved = (byte) (1 << (7 - w2));
                                            //取反,小于0的值为正
                                            if (moved < 0) {
                                                moved = (byte) -moved;
                                            }
                                            isOffsetOk = true; //表名已经处理过偏移了,
                                            //记录移过位的这个字节的2个值
                                            map.put(h + "," + (w0 + 1), temp[h][w0 + 1]);
                                            //右移w2
                                            temp[h][w0 + 1] = moved;
                                            //保存当前的位置
                                            next = h * (w0 + 1);
                                            continue;
                                        }
                                        // In the first column with k below 8, the absolute value
                                        // is shifted right by k; for example, 0x80 with k = 2
                                        // gives 0x20.
                                        temp[h][w0] = (byte) (Math.abs(bit0) >> bitPoition0);
                                        result[c++] = temp[h][w0];
                                        isOffsetOk = true;
                                        continue;
                                    }
                                    neighbor = temp[h][w0 - 1];
                                }
                                // w1 is the 1-based position of the neighbour's lowest set bit, or
                                // 0 when the neighbour is empty.
                                w1 = getPoition(neighbor);
                                if (bitPoition0 > w1) {
                                    // This gives |k - w1| + 8, so the test below holds when k and
                                    // w1 differ by more than 2.
                                    w2 = (bitPoition0 - w1) + 8;
                                } else {
                                    w2 = (w1 - bitPoition0) + 8;
                                }

                                //记录本次移位是否大于1个字节
                                boolean isOverByte = false;

                                if (w2 > 10) {
                                    isOverByte = true;
                                    //求w1为基准,w2的值
                                    w2 = 10 - (w1 - bitPoition0) - 1;
                                    if (bitPoition0 > 7) {
                                        w2 = 7 - ((w1 + bitPoition0) - 10);
                                    }
                                } else {
                                    // For a difference of 0 to 2, this gives 2, 1 or 0.
                                    w2 = 2 - Math.abs(w1 - bitPoition0);
                                }

                                if (isOffsetOk) {
                                    // After an offset in the previous byte, w2 becomes 3 - w1 and
                                    // is lowered by one when positive; for example, w1 = 0 gives
                                    // 2.
                                    w2 = 10 - (w1) - 8 + 1;
                                    if (w2 > 0) {
                                        isOverByte = false;
                                        w2 = w2 - 1;
                                    }

                                }

                                if (w2 < 0 || isOverByte) {
                                    // 在当前字节内移位
                                    temp[h][w0] = (byte) (1 << Math.abs(w2));
                                    isOffsetOk = true;
                                    byte moved = temp[h][w0];
                                    //取反,小于0的值为正
                                    if (moved < 0) {
                                        moved = (byte) -moved;
                                    }
                                    result[c++] = moved;
                                    continue;
                                }
                                int temp3 = Math.abs(w2);
                                // The dot goes to the next column at bit 7 - |w2|: w2 = 2 gives
                                // 0x20, and w2 = 0 gives 0x80, which the negation below leaves as
                                // is.
                                byte moved = (byte) (1 << (7 - temp3));
                                //取反,小于0的值为正
                                if (moved < 0) {
                                    moved = (byte) -moved;
                                }
                                //记录移过位的这个字节的2个值
                                map.put(h + "," + (w0 + 1), temp[h][w0 + 1]);
                                //移到下一个字节
                                temp[h][w0 + 1] = moved;
                                //保存当前的位置
                                next = h * (w0 + 1);
                            }

                        }
                        // The byte widens to a signed int before the shift, so 0x80 (-128) shifted
                        // by 1 gives -64, which is 0xC0 with two bits set.
                        byte bit = (byte) (temp[h][w0] >> bitPoition0);

                        //取反,小于0的值为正
                        bit = (byte) (bit < 0 ? -bit : bit);
                        result[c++] = bit;
                        isOffsetOk = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the 1-based position of the lowest set bit, testing from 0x01 upward: 0x28 gives 4,
     * because 0x08 is tested before 0x20, and 0 gives 0.
     */
    private int getPoition(byte b) {
        return (b & 0x01) > 0 ? 1 : (b & 0x02) > 0 ? 2 : (b & 0x04) > 0 ? 3 : (b & 0x08) > 0 ? 4 : (b & 0x10) > 0 ? 5 : (b & 0x20) > 0 ? 6 : (b & 0x40) > 0 ? 7 : (b & 0x80) > 0 ? 8 : 0;
    }

    private int getValueWithPoition(byte b) {
        return b == 1 ? 0x01 : b == 2 ? 0x02 : b == 3 ? 0x08 : b == 4 ? 0x10 : b == 5 ? 0x20 : b == 6 ? 0x20 : b == 7 ? 0x40 : b == 8 ? 0x80 : 0x00;
    }
}
