/*
 * Drives a receipt printer through the PrinterAPI singleton to print one fixed sample restaurant
 * bill in three column layouts: padded with spaces, placed with relative positions, or placed with
 * absolute positions. A fourth button prints a test page that mixes asset images, the space-padded
 * bill and a QR code. A radio group writes is58, and every layout reads it while its job runs to
 * pick the narrow or the wide branch. Each click starts a worker thread whose job is wrapped by
 * inTurn, so jobs hold the static PRINT_LOCK and print one at a time. Printer settings such as
 * alignment, character size and character set stay in force between calls, so each is set before
 * the text it governs and reset afterwards.
 */
package com.talrenia.yk_printer_test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.log.Logger;
import com.briletro.print.utils.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * mRunThread and PRINT_LOCK are static, so every instance of this activity shares them, including
 * one that Android recreates after a configuration change.
 */
public class BillActivity extends Activity {

    /**
     * Paper-width selector. Its listener, registered in onCreate, is the only code that writes
     * is58.
     */
    private RadioGroup mRbtype;
    /**
     * Holds the most recently started print thread. Every click replaces it, and nothing joins the
     * thread it held before.
     */
    private static Thread mRunThread;
    /** Held by each print thread while it prints, so that bills from several clicks don't mix. */
    private static final Object PRINT_LOCK = new Object();
    /**
     * The three layout buttons. Each click handler builds its own job, and every job prints the
     * same bill text.
     */
    private Button mBtnPrintWithSpace;
    private Button mBtnPrintWithRe;
    private Button mBtnPrintWithAb;

    /**
     * True only while the cb_print_58 button is checked. Jobs read it while they run, not when
     * they are clicked, so a bill still waiting for PRINT_LOCK prints at whatever width is
     * selected by the time it reaches the width branch.
     */
    private boolean is58;

    /**
     * Inflates the layout and then wires the width selector and the four print buttons. The
     * findViewById calls must come after setContentView, because the views don't exist before the
     * layout is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_activity);

        mRbtype = ((RadioGroup) this.findViewById(R.id.rg_type));
        // Test page: a title, a barcode image, the whole space-padded bill, three more images and
        // a QR code, with a single cut at the end.
        findViewById(R.id.btn_print_with_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing runs on a new worker thread, so the click handler returns at once. Each
                // click starts another thread, which prints in its turn (see inTurn).
                new Thread(inTurn(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Align mode 1 governs the title and the barcode that follow.
                            // printBillWithTab changes the mode again, which is why the later
                            // images print under other modes.
                            PrinterAPI.getInstance().setAlignMode(1);
                            // Each asset stream is closed right after it is decoded. An
                            // IOException from any open or close skips everything after it in this
                            // job, including the recycling at the end.
                            InputStream is = getAssets().open("2barcode.gif");
                            Bitmap barcode = BitmapFactory.decodeStream(is);
                            is.close();

                            // Asset names are passed as they stand, spaces and brackets included,
                            // so they must match the file names in the assets folder exactly.
                            InputStream is1 = getAssets().open("支付宝 (1).bmp");
                            Bitmap alipay1 = BitmapFactory.decodeStream(is1);
                            is1.close();

                            InputStream is2 = getAssets().open("支付宝 (2).bmp");
                            Bitmap alipay2 = BitmapFactory.decodeStream(is2);
                            is2.close();


                            InputStream is3 = getAssets().open("3fresh_test.png");
                            Bitmap freshTest = BitmapFactory.decodeStream(is3);
                            is3.close();
                            // Only this image goes through BitmapUtils.reSizeByWidth, with width
                            // 576. The other three are passed to the printer as decoded. The
                            // variable now refers to the resized bitmap, and that is the bitmap
                            // recycled at the end.
                            freshTest = BitmapUtils.reSizeByWidth(freshTest, 576);

                            PrinterAPI.getInstance().printString("收银员演示打印样单\n");
                            PrinterAPI.getInstance().printRasterBitmap(barcode, true, 10000, false, false);

                            // printBillWithTab ends in align mode 0, so alipay2 prints under mode
                            // 0, not the mode 1 set at the start.
                            printBillWithTab();

                            PrinterAPI.getInstance().printRasterBitmap(alipay2, true, 10000, false, false);

                            PrinterAPI.getInstance().printFeed();
                            // From here on, each image, feed and the QR code prints under align
                            // mode 0.
                            PrinterAPI.getInstance().setAlignMode(0);
                            PrinterAPI.getInstance().printRasterBitmap(alipay1, true, 10000, false, false);
                            PrinterAPI.getInstance().printFeed();
                            PrinterAPI.getInstance().printRasterBitmap(freshTest, true, 10000, false, false);
                            PrinterAPI.getInstance().printFeed();
                            PrinterAPI.getInstance().printQRCode("15555444", 6, false);
                            // This is the job's only cut, placed after every image and the QR
                            // code. printBillWithTab never cuts, so the bill and the images come
                            // out on one piece.
                            PrinterAPI.getInstance().cutPaper(0x42, 0x00);
                            // Bitmaps are freed only after the last print call that reads them,
                            // because a recycled bitmap can no longer be drawn.
                            if (!barcode.isRecycled()) {
                                barcode.recycle();
                            }
                            if (!alipay1.isRecycled()) {
                                alipay1.recycle();
                            }
                            if (!alipay2.isRecycled()) {
                                alipay2.recycle();
                            }
                            if (!freshTest.isRecycled()) {
                                freshTest.recycle();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                })).start();
            }
        });
        mBtnPrintWithSpace = findViewById(R.id.btn_print_with_space);

        mBtnPrintWithRe = findViewById(R.id.btn_print_with_re);


        mBtnPrintWithAb = findViewById(R.id.btn_print_with_ab);

        // Runs on the UI thread each time the checked button changes.
        mRbtype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id counts as the wide layout, including -1, which RadioGroup passes
                // when the group is cleared.
                if (checkedId == R.id.cb_print_58) {
                    is58 = true;
                } else {
                    is58 = false;
                }
                Logger.i("纸宽58", is58);
            }
        });

        // This call comes after the listener is attached, so the listener fires and sets is58 to
        // true. Checking first would leave is58 at its default false while the 58 button shows as
        // checked.
        mRbtype.check(R.id.cb_print_58);
        // Space-padded layout: printBillWithTab followed by the cut that printBillWithTab leaves
        // to its caller.
        mBtnPrintWithSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click overwrites mRunThread with the new thread. The earlier thread keeps
                // running, or keeps waiting for PRINT_LOCK, on its own.
                mRunThread = new Thread(inTurn(new Runnable() {
                    @Override
                    public void run() {

                        printBillWithTab();
                        PrinterAPI.getInstance().cutPaper(0x42, 0x00);
                    }
                }));

                // Once started, the thread blocks on PRINT_LOCK if another bill is still printing.
                mRunThread.start();
            }
        });

        // Relative-position layout. Each column is placed by an offset from where the previous
        // text ended, so every offset depends on the length of the text printed just before it.
        mBtnPrintWithRe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRunThread = new Thread(inTurn(new Runnable() {
                    @Override
                    public void run() {
                        PrinterAPI api = PrinterAPI.getInstance();

                        PrinterAPI.getInstance().setAlignMode(1);

                        // Alignment and size are set outside the try because they throw no checked
                        // exception. printString can throw UnsupportedEncodingException, so every
                        // printString call sits inside the try.
                        PrinterAPI.getInstance().setCharSize(1, 1);
                        try {
                            api.printString("客户联");


                            api.printFeed();

                            // Only the title uses size (1,1). The size drops back to (0,0) before
                            // the invoice note, so the rest of the header prints at the base size.
                            api.setCharSize(0, 0);
                            api.printString("如需发票,请当日凭客户联开具");
                            api.printFeed();
                            api.printString("示例餐饮店");
                            api.printFeed();
                            api.printString("电话:00000000000");
                            api.printFeed();

                            // Width branch. Both branches print the same text and differ only in
                            // their offsets, their second position arguments and the lengths of
                            // their rule lines.
                            if (is58) {
                                api.setAlignMode(0);
                                api.printString("账单编号 : 60743");
                                api.setRelativePosition(36, 0);
                                api.printString("重印");
                                api.printFeed();

                                api.setAlignMode(0);
                                api.printString("日期 : 2018-11-11");
                                api.setRelativePosition(12, 0);
                                api.printString("18:28");
                                api.printFeed();

                                api.printString("收银员 : 五五开");
                                api.setRelativePosition(12, 0);
                                api.printString("台号:32");
                                api.printFeed();
                                api.printString("--------------------------------");

                                api.printAndFeedPaper(10);
                                api.printString("菜品名称");
                                api.setRelativePosition(144, 0);
                                api.printString("数量");
                                api.setRelativePosition(48, 0);
                                api.printString("金额");
                                api.printAndFeedPaper(10);

                                api.printString("--------------------------------");
                                api.printFeed();


                                // The offset before the quantity shrinks by 24 for each character
                                // of dish name: 132 after six characters, 156 after five, and 228
                                // after two (132 + 4 × 24), so each 1 lands in the same column.
                                // The amount offset is 60 before a three-character price and 48
                                // before a four-character one, which keeps the right edges of the
                                // prices together.
                                api.printString("稻小厨免茶芥");
                                api.setRelativePosition(132, 0);
                                api.printString("1");
                                api.setRelativePosition(60, 0);
                                api.printString("0.0");

                                api.printString("原只鲍鱼烧卖");
                                api.setRelativePosition(132, 0);
                                api.printString("1");
                                api.setRelativePosition(48, 0);
                                api.printString("13.0");

                                api.printString("黑丸");
                                api.setRelativePosition(228, 0);
                                api.printString("1");
                                api.setRelativePosition(60, 0);
                                api.printString("8.0");

                                api.printString("红米脆虾肠");
                                api.setRelativePosition(156, 0);
                                api.printString("1");
                                api.setRelativePosition(48, 0);
                                api.printString("23.0");

                                api.printString("猫王榴莲酥");
                                api.setRelativePosition(156, 0);
                                api.printString("1");
                                api.setRelativePosition(48, 0);
                                api.printString("21.0");

                                api.printString("干笋流沙包");
                                api.setRelativePosition(156, 0);
                                api.printString("1");
                                api.setRelativePosition(48, 0);
                                api.printString("16.0");
                                // Align mode 2 applies only to the '=' rule. Mode 0 is restored
                                // right after it for the discount line.
                                api.setAlignMode(2);
                                api.printString("============");
                                api.printFeed();
                                api.setAlignMode(0);
                                api.printString("(3)点心优惠5折");
                                api.setRelativePosition(168, 0);
                                api.printString("40.0");
                                api.printFeed();
                                api.printFeed();


                                // The labels have the same length, and the amounts differ by one
                                // character: 228 before '81.5' and 216 before '-40.0', the same
                                // 12-per-character step as the item prices.
                                api.printString("点菜总额:");
                                api.setRelativePosition(228, 0);
                                api.printString("81.5");

                                api.printString("折扣总计:");
                                api.setRelativePosition(216, 0);
                                api.printString("-40.0");

                                api.printString("-------------");
                                api.printFeed();

                                // Only the total line prints at size (1,1). The size returns to
                                // (0,0) after its feed, before the next rule.
                                PrinterAPI.getInstance().setCharSize(1, 1);

                                api.printString("总收额:RMB:");
                                api.setInterCharSet(8);

                                // 0x5C is printed with international character set 8, then the set is reset to 0
                                byte[] cmd = new byte[]{0x5c};
                                PrinterAPI.getInstance().sendOrder(cmd);

                                api.setInterCharSet(0);
                                api.printString("41.5");
                                api.printFeed();

                                PrinterAPI.getInstance().setCharSize(0, 0);

                                api.printString("--------------");
                                api.printFeed();

                                api.printFeed();
                                api.printString("支付宝");
                                api.setRelativePosition(60, 0);
                                api.printString("41.5");
                                api.setRelativePosition(66, 0);
                                api.printString("00");
                                api.setRelativePosition(66, 0);
                                api.printString("41.5");
                                api.printString("找零");
                                api.setRelativePosition(56, 0x1);
                                api.printString("00");
                                api.printFeed();
                                api.printString("-------------------------------");
                                api.printFeed();
                                api.printString("地址:中国深圳");
                                api.printFeed();


                                // Each branch ends with its own cut after the address line. If an
                                // exception leaves the try, no cut is sent.
                                api.cutPaper(0x42, 0);
                            } else {
                                // Same bill for the wider paper, with larger offsets and longer
                                // rule lines than the narrow branch.
                                api.setAlignMode(0);
                                api.printString("账单编号 : 60743");
                                api.setRelativePosition(72, 0);
                                api.printString("重印");
                                api.printFeed();

                                api.setAlignMode(0);
                                api.printString("日期 : 2018-11-11");
                                api.setRelativePosition(24, 0);
                                api.printString("18:28");
                                api.printFeed();

                                api.printString("收银员 : 五五开");
                                api.setRelativePosition(24, 0);
                                api.printString("台号:32");
                                api.printFeed();
                                api.printString("------------------------------------------------");

                                api.printAndFeedPaper(10);
                                api.printString("菜品名称");
                                api.setRelativePosition(56, 0x1);
                                api.printString("数量");
                                api.setRelativePosition(72, 0);
                                api.printString("金额");

                                api.printAndFeedPaper(10);
                                api.printString("------------------------------------------------");
                                api.printFeed();


                                // Quantity offsets again step by 24 per character of name, each
                                // paired with 0x1: 44 after six characters, 68 after five, 140
                                // after two. Amount offsets step by 12: 84 before a
                                // three-character price and 72 before a four-character one.
                                api.printString("稻小厨免茶芥");
                                api.setRelativePosition(44, 0x1);
                                api.printString("1");
                                api.setRelativePosition(84, 0);
                                api.printString("0.0");

                                api.printString("原只鲍鱼烧卖");
                                api.setRelativePosition(44, 0x1);
                                api.printString("1");
                                api.setRelativePosition(72, 0);
                                api.printString("13.0");

                                api.printString("黑丸");
                                api.setRelativePosition(140, 0x1);
                                api.printString("1");
                                api.setRelativePosition(84, 0);
                                api.printString("8.0");

                                api.printString("红米脆虾肠");
                                api.setRelativePosition(68, 0x1);
                                api.printString("1");
                                api.setRelativePosition(72, 0);
                                api.printString("23.0");

                                api.printString("猫王榴莲酥");
                                api.setRelativePosition(68, 0x1);
                                api.printString("1");
                                api.setRelativePosition(72, 0);
                                api.printString("21.0");

                                api.printString("干笋流沙包");
                                api.setRelativePosition(68, 0x1);
                                api.printString("1");
                                api.setRelativePosition(72, 0);
                                api.printString("16.0");
                                api.setAlignMode(2);
                                api.printString("========================");
                                api.printFeed();
                                api.setAlignMode(0);
                                api.printString("(3)点心优惠5折");
                                api.setRelativePosition(104, 0x1);
                                api.printString("40.0");
                                api.printFeed();
                                api.printFeed();


                                // 164 before '81.5' and 152 before '-40.0', both with 0x1, which
                                // is again 12 less for the extra character.
                                api.printString("点菜总额:");
                                api.setRelativePosition(164, 0x1);
                                api.printString("81.5");

                                api.printString("折扣总计:");
                                api.setRelativePosition(152, 0x1);
                                api.printString("-40.0");

                                api.printString("--------------------------");
                                api.printFeed();

                                PrinterAPI.getInstance().setCharSize(1, 1);

                                api.printString("总收额: RMB: ");
                                api.setInterCharSet(8);

                                // 0x5C is printed with international character set 8, then the set is reset to 0
                                byte[] cmd = new byte[]{0x5c};
                                PrinterAPI.getInstance().sendOrder(cmd);

                                api.setInterCharSet(0);
                                api.printString("41.5");
                                api.printFeed();
                                PrinterAPI.getInstance().setCharSize(0, 0);
                                api.printString("--------------------------");

                                api.printFeed();

                                api.printFeed();
                                api.printString("支付宝");
                                // These payment-row offsets match those used by the wide branch of
                                // the absolute layout.
                                api.setRelativePosition(120, 0);
                                api.printString("41.5");
                                api.setRelativePosition(132, 0);
                                api.printString("00");
                                api.setRelativePosition(132, 0);
                                api.printString("41.5");
                                api.printString("找零");
                                api.setRelativePosition(248, 0x1);
                                api.printString("00");
                                api.printFeed();
                                api.printString("------------------------------------------------");
                                api.printFeed();
                                api.printString("地址:中国深圳");
                                api.printFeed();

                                api.cutPaper(0x42, 0);
                            }


                        } catch (UnsupportedEncodingException e) {
                            // An encoding failure in any printString ends this job at that point.
                            // The exception is only logged, and the rest of the bill and the cut
                            // are never sent.
                            e.printStackTrace();
                        }
                    }
                }));

                mRunThread.start();
            }
        });

        // Absolute-position layout. Columns are set from the start of the line rather than from
        // the end of the previous text, so the quantity position does not depend on the length of
        // the dish name.
        mBtnPrintWithAb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mRunThread = new Thread(inTurn(new Runnable() {
                    @Override
                    public void run() {
                        PrinterAPI api = PrinterAPI.getInstance();

                        // The header matches the relative layout exactly: mode 1, size (1,1) for
                        // the title, then size (0,0).
                        PrinterAPI.getInstance().setAlignMode(1);

                        PrinterAPI.getInstance().setCharSize(1, 1);
                        try {
                            api.printString("客户联");


                            api.printFeed();
                            api.setCharSize(0, 0);
                            api.printString("如需发票,请当日凭客户联开具");
                            api.printFeed();
                            api.printString("示例餐饮店");
                            api.printFeed();
                            api.printString("电话:00000000000");
                            api.printFeed();

                            if (is58) {
                                api.setAlignMode(0);
                                api.printString("账单编号 : 60743");
                                // Assume a Chinese character takes 24 and an ASCII one 12, the
                                // steps seen in the item rows. Then 228 + 2 × 24, 216 + 5 × 12 and
                                // 192 + 2 × 24 + 3 × 12 all give 276, so the three trailing items
                                // end at the same point.
                                api.setAbsolutePosition(228, 0);
                                api.printString("重印");
                                api.printFeed();

                                api.setAlignMode(0);
                                api.printString("日期 : 2018-11-11");
                                api.setAbsolutePosition(216, 0);
                                api.printString("18:28");
                                api.printFeed();

                                api.printString("收银员 : 五五开");
                                api.setAbsolutePosition(192, 0);
                                api.printString("台号:32");
                                api.printFeed();
                                api.printString("--------------------------------");

                                api.printAndFeedPaper(10);
                                api.printString("菜品名称");
                                api.setAbsolutePosition(252, 0);
                                api.printString("数量");
                                api.setAbsolutePosition(78, 0x1);
                                api.printString("金额");
                                api.printAndFeedPaper(10);

                                api.printString("--------------------------------");
                                api.printFeed();


                                // Every quantity uses the same position (20, 0x1), whatever the
                                // name length. Amounts still step by 12 per character, 90 before a
                                // three-character price and 78 before a four-character one, with
                                // 0x1 each time.
                                api.printString("稻小厨免茶芥");
                                api.setAbsolutePosition(20, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(90, 0x1);
                                api.printString("0.0");

                                api.printString("原只鲍鱼烧卖");
                                api.setAbsolutePosition(20, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(78, 0x1);
                                api.printString("13.0");

                                api.printString("黑丸");
                                api.setAbsolutePosition(20, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(90, 0x1);
                                api.printString("8.0");

                                api.printString("红米脆虾肠");
                                api.setAbsolutePosition(20, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(78, 0x1);
                                api.printString("23.0");

                                api.printString("猫王榴莲酥");
                                api.setAbsolutePosition(20, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(78, 0x1);
                                api.printString("21.0");

                                api.printString("干笋流沙包");
                                api.setAbsolutePosition(20, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(78, 0x1);
                                api.printString("16.0");
                                api.setAlignMode(2);
                                api.printString("============");
                                api.printFeed();
                                api.setAlignMode(0);
                                api.printString("(3)点心优惠5折");
                                api.setAbsolutePosition(78, 0x1);
                                api.printString("40.0");
                                api.printFeed();
                                api.printFeed();


                                // Totals follow the same rule: 78 before '81.5' and 66 before
                                // '-40.0', both with 0x1.
                                api.printString("点菜总额:");
                                api.setAbsolutePosition(78, 0x1);
                                api.printString("81.5");

                                api.printString("折扣总计:");
                                api.setAbsolutePosition(66, 0x1);
                                api.printString("-40.0");

                                api.printString("--------------");
                                api.printFeed();

                                PrinterAPI.getInstance().setCharSize(1, 1);

                                api.printString("总收额:RMB:");
                                api.setInterCharSet(8);

                                // 0x5C is printed with international character set 8, then the set is reset to 0
                                byte[] cmd = new byte[]{0x5c};
                                PrinterAPI.getInstance().sendOrder(cmd);

                                api.setInterCharSet(0);
                                api.printString("41.5");
                                api.printFeed();

                                PrinterAPI.getInstance().setCharSize(0, 0);
                                api.printString("---------------");

                                api.printFeed();

                                api.printFeed();
                                // The payment row keeps relative offsets even in this layout. Only
                                // the change amount after '找零' is placed absolutely.
                                api.printString("支付宝");
                                api.setRelativePosition(60, 0);
                                api.printString("41.5");
                                api.setRelativePosition(72, 0);
                                api.printString("00");
                                api.setRelativePosition(60, 0);
                                api.printString("41.5");
                                api.printString("找零");
                                api.setAbsolutePosition(102, 0x1);
                                api.printString("00");
                                api.printFeed();
                                api.printString("-------------------------------");
                                api.printFeed();
                                api.printString("地址:中国深圳");
                                api.printFeed();


                                // As in the relative layout, the cut belongs to this branch, so an
                                // exception raised earlier in the job leaves the paper uncut.
                                api.cutPaper(0x42, 0);
                            } else {
                                // Wide branch: every quantity sits at (190, 0x1), and the amounts
                                // switch to second argument 0x2.
                                api.setAlignMode(0);
                                api.printString("账单编号 : 60743");
                                api.setAbsolutePosition(8, 0x1);
                                api.printString("重印");
                                api.printFeed();

                                api.setAlignMode(0);
                                api.printString("日期 : 2018-11-11");
                                api.setAbsolutePosition(228, 0);
                                api.printString("18:28");
                                api.printFeed();

                                api.printString("收银员 : 五五开");
                                api.setAbsolutePosition(214, 0);
                                api.printString("台号:32");
                                api.printFeed();
                                api.printString("------------------------------------------------");

                                api.printAndFeedPaper(10);
                                api.printString("菜品名称");
                                api.setAbsolutePosition(156, 0x1);
                                api.printString("数量");
                                // The amount heading uses (12, 0x2), the same position as the
                                // four-character prices below it.
                                api.setAbsolutePosition(12, 0x2);
                                api.printString("金额");

                                api.printAndFeedPaper(10);
                                api.printString("------------------------------------------------");
                                api.printFeed();


                                // Amounts use 0x2 with 24 before a three-character price and 12
                                // before a four-character one, the same 12-per-character step as
                                // the narrow branch.
                                api.printString("稻小厨免茶芥");
                                api.setAbsolutePosition(190, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(24, 0x2);
                                api.printString("0.0");

                                api.printString("原只鲍鱼烧卖");
                                api.setAbsolutePosition(190, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(12, 0x2);
                                api.printString("13.0");

                                api.printString("黑丸");
                                api.setAbsolutePosition(190, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(24, 0x2);
                                api.printString("8.0");

                                api.printString("红米脆虾肠");
                                api.setAbsolutePosition(190, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(12, 0x2);
                                api.printString("23.0");

                                api.printString("猫王榴莲酥");
                                api.setAbsolutePosition(190, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(12, 0x2);
                                api.printString("21.0");

                                api.printString("干笋流沙包");
                                api.setAbsolutePosition(190, 0x1);
                                api.printString("1");
                                api.setAbsolutePosition(12, 0x2);
                                api.printString("16.0");
                                api.setAlignMode(2);
                                api.printString("========================");
                                api.printFeed();
                                api.setAlignMode(0);
                                api.printString("(3)点心优惠5折");
                                api.setAbsolutePosition(12, 0x2);
                                api.printString("40.0");
                                api.printFeed();
                                api.printFeed();


                                api.printString("点菜总额:");
                                api.setAbsolutePosition(12, 0x2);
                                api.printString("81.5");

                                api.printString("折扣总计:");
                                // '-40.0' is one character longer than '81.5', so it gets 0
                                // instead of 12, still with 0x2.
                                api.setAbsolutePosition(0, 0x2);
                                api.printString("-40.0");

                                api.printString("--------------------------");
                                api.printFeed();

                                PrinterAPI.getInstance().setCharSize(1, 1);

                                api.printString("总收额: RMB: ");
                                api.setInterCharSet(8);

                                // 0x5C is printed with international character set 8, then the set is reset to 0
                                byte[] cmd = new byte[]{0x5c};
                                PrinterAPI.getInstance().sendOrder(cmd);

                                api.setInterCharSet(0);
                                api.printString("41.5");
                                api.printFeed();
                                PrinterAPI.getInstance().setCharSize(0, 0);
                                api.printString("--------------------------");

                                api.printFeed();

                                api.printFeed();
                                // The payment row reuses the wide relative offsets unchanged: 120,
                                // 132, 132, and 248 with 0x1.
                                api.printString("支付宝");
                                api.setRelativePosition(120, 0);
                                api.printString("41.5");
                                api.setRelativePosition(132, 0);
                                api.printString("00");
                                api.setRelativePosition(132, 0);
                                api.printString("41.5");
                                api.printString("找零");
                                api.setRelativePosition(248, 0x1);
                                api.printString("00");
                                api.printFeed();
                                api.printString("------------------------------------------------");
                                api.printFeed();
                                api.printString("地址:中国深圳");
                                api.printFeed();

                                api.cutPaper(0x42, 0);
                            }


                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }));

                // All three layout handlers store their thread in mRunThread in the same way. The
                // test handler keeps no reference to its thread.
                mRunThread.start();

            }
        });
    }

    /** Wraps a print job so that it runs while holding PRINT_LOCK, one bill after another. */
    private static Runnable inTurn(final Runnable job) {
        // A new wrapper is built on each click, but the lock is static, so jobs from every button
        // and every instance of the activity wait on the same monitor. Java monitors make no
        // fairness promise, so waiting jobs may print in a different order from their clicks.
        return new Runnable() {
            @Override
            public void run() {
                // Holding the lock for the whole job stops one job's alignment, size and
                // character-set changes from applying to another job's text. If job throws, the
                // lock is still released as control leaves the block.
                synchronized (PRINT_LOCK) {
                    job.run();
                }
            }
        };
    }

    /**
     * Prints the same sample bill as the positioned layouts, but lines up columns with runs of
     * spaces inside each string, using no position commands. It leaves align mode 0 and size (0,0)
     * in force and never cuts, so callers must cut. It runs on the calling worker thread, inside
     * that thread's hold of PRINT_LOCK.
     */
    private void printBillWithTab() {
        PrinterAPI api = PrinterAPI.getInstance();

        PrinterAPI.getInstance().setAlignMode(1);

        PrinterAPI.getInstance().setCharSize(1, 1);
        try {
            api.printString("客户联");


            api.printFeed();
            api.setCharSize(0, 0);
            api.printString("如需发票,请当日凭客户联开具");
            api.printFeed();
            api.printString("示例餐饮店");
            api.printFeed();
            api.printString("电话:00000000000");
            api.printFeed();

            // Narrow branch: shorter space runs and rule lines than the wide branch below, with
            // the same text in each.
            if (is58) {
                api.setAlignMode(0);
                // Trailing spaces on the bill number take the place of the relative offset used
                // before '重印' in the other layouts.
                api.printString("账单编号 : 60743" + "   ");
                api.printString("重印");
                api.printFeed();

                api.setAlignMode(0);
                api.printString("日期 : 2018-11-11" + " " + "18:28");
                api.printFeed();

                api.printString("收银员 : 五五开" + " " + "台号:32");
                api.printFeed();
                api.printString("--------------------------------");

                api.printAndFeedPaper(10);
                // The heading is padded the same way as the item rows, so its labels sit over the
                // quantity and amount columns.
                api.printString("菜品名称" + "             " + "数量" + "   " + "金额");
                api.printAndFeedPaper(10);

                api.printString("--------------------------------");
                api.printFeed();

                // Shorter dish names get longer runs of spaces so the quantity stays in one
                // column. A four-character amount gets one fewer leading space than a
                // three-character one, which keeps prices right-aligned.
                api.printString("稻小厨免茶芥" + "            " + "1" + "    " + "0.0");
                api.printString("原只鲍鱼烧卖" + "            " + "1" + "   " + "13.0");
                api.printString("黑丸" + "                    " + "1" + "    " + "8.0");
                api.printString("红米脆虾肠" + "              " + "1" + "   " + "23.0");
                api.printString("猫王榴莲酥" + "              " + "1" + "   " + "21.0");
                api.printString("干笋流沙包" + "              " + "1" + "   " + "16.0");
                api.setAlignMode(2);
                api.printString("============");
                api.printFeed();
                api.setAlignMode(0);
                api.printString("(3)点心优惠5折" + "              " + "40.0");
                api.printFeed();
                api.printFeed();


                api.printString("点菜总额:" + "                   " + "81.5");
                api.printString("折扣总计:" + "                  " + "-40.0");

                api.printString("-------------");
                api.printFeed();

                // Same enlarged-total step as in the positioned layouts: size (1,1) only for the
                // total line, then (0,0) again.
                PrinterAPI.getInstance().setCharSize(1, 1);
                api.printString("总收额:RMB:");
                api.setInterCharSet(8);

                // 0x5C is printed with international character set 8, then the set is reset to 0
                byte[] cmd = new byte[]{0x5c};
                PrinterAPI.getInstance().sendOrder(cmd);

                api.setInterCharSet(0);
                api.printString("41.5");
                api.printFeed();

                PrinterAPI.getInstance().setCharSize(0, 0);
                api.printString("--------------------------");

                api.printFeed();

                api.printFeed();
                // Payment and change rows are padded inline as well. As in the other layouts, no
                // printFeed separates them.
                api.printString("支付宝" + "     " + "41.5" + "     " + "00" + "      " + "41.5");
                api.printString("找零" + "                          " + "00");
                api.printFeed();
                api.printString("--------------------------------");
                api.printFeed();
                api.printString("地址:中国深圳");
                api.printFeed();
            } else {
                api.setAlignMode(0);
                // Wide branch: the same text with longer space runs for the wider line.
                api.printString("账单编号 : 60743" + "      ");
                api.printString("重印");
                api.printFeed();

                api.setAlignMode(0);
                api.printString("日期 : 2018-11-11" + "  " + "18:28");
                api.printFeed();

                api.printString("收银员 : 五五开" + "  " + "台号:32");
                api.printFeed();
                api.printString("------------------------------------------------");

                api.printAndFeedPaper(10);
                api.printString("菜品名称" + "                          " + "数量" + "      " + "金额");
                api.printAndFeedPaper(10);

                api.printString("------------------------------------------------");
                api.printFeed();

                // The item rows use the same spacing rule as the narrow branch, with each run
                // longer: a shorter dish name gets a longer gap before the quantity.
                api.printString("稻小厨免茶芥" + "                         " + "1" + "       " + "0.0");
                api.printString("原只鲍鱼烧卖" + "                         " + "1" + "      " + "13.0");
                api.printString("黑丸" + "                                 " + "1" + "       " + "8.0");
                api.printString("红米脆虾肠" + "                           " + "1" + "      " + "23.0");
                api.printString("猫王榴莲酥" + "                           " + "1" + "      " + "21.0");
                api.printString("干笋流沙包" + "                           " + "1" + "      " + "16.0");
                api.setAlignMode(2);
                api.printString("========================");
                api.printFeed();
                api.setAlignMode(0);
                api.printString("(3)点心优惠5折" + "                              " + "40.0");
                api.printFeed();
                api.printFeed();


                api.printString("点菜总额:" + "                                   " + "81.5");
                api.printString("折扣总计:" + "                                  " + "-40.0");

                api.printString("--------------------------");
                api.printFeed();

                PrinterAPI.getInstance().setCharSize(1, 1);

                api.printString("总收额: RMB: ");
                api.setInterCharSet(8);

                // 0x5C is printed with international character set 8, then the set is reset to 0
                byte[] cmd = new byte[]{0x5c};
                PrinterAPI.getInstance().sendOrder(cmd);

                api.setInterCharSet(0);
                api.printString("41.5");
                api.printFeed();
                PrinterAPI.getInstance().setCharSize(0, 0);
                api.printString("--------------------------");

                api.printFeed();

                api.printFeed();
                api.printString("支付宝" + "          " + "41.5" + "           " + "00" + "           " + "41.5");
                api.printString("找零" + "                                          " + "00");
                api.printFeed();
                api.printString("------------------------------------------------");
                api.printFeed();
                api.printString("地址:中国深圳");
                api.printFeed();
            }


        } catch (UnsupportedEncodingException e) {
            // An encoding failure is caught here and only logged, so the exception never reaches
            // the caller. The calling job carries on with its next print call, such as the cut or
            // the next image, after a partly printed bill.
            e.printStackTrace();
        }
    }
}
