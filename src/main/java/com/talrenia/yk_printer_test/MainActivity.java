/*
 * Serves as a printer test screen. The user picks a connection type (USB, Bluetooth, serial,
 * socket or native USB), connects the shared PrinterAPI singleton, and then each button sends one
 * printer command or a scripted sequence. Many jobs run on a new Thread after isConnect passes and
 * report an integer code to the main-thread handler. The handler shows a toast or fills the
 * receiver box, then dismisses the one shared progress dialog. Checkbox listeners store flags that
 * later jobs read. USB broadcasts connect or disconnect automatically, firmware updates report
 * progress through onFirmware, and onDestroy disconnects and unregisters the receivers.
 */
package com.talrenia.yk_printer_test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.talrenia.serial.SerialPortFinder;
import com.talrenia.yk_printer_test.utils.PrintParamManager;
import com.talrenia.yk_printer_test.utils.UIUtils;
import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.io.BluetoothAPI;
import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.io.SerialAPI;
import com.briletro.print.io.SocketAPI;
import com.briletro.print.io.USBAPI;
import com.briletro.print.io.UsbNativeAPI;
import com.briletro.print.log.Logger;
import com.briletro.print.utils.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements PrinterAPI.FirmwareListener so that firmwareUpdate and sendFile can register the
 * activity and get progress and error callbacks in onFirmware.
 */
public class MainActivity extends Activity implements PrinterAPI.FirmwareListener {
    static {
        // The three native libraries load when the class is first initialised, before onCreate
        // runs, so their native code is in the process before any connection is made; a missing
        // library throws UnsatisfiedLinkError here and the activity never starts.
        System.loadLibrary("usb1.0");
        System.loadLibrary("serial_icod");
        System.loadLibrary("image_icod");
    }

    /**
     * These are handler message codes. STATUS and GETPRINTERVERSION carry a String in msg.obj, and
     * isConnect posts NO_CONNECT. The other handled codes (-4, -3, -2, 0, 1, 2, 256) are literal
     * values, and several of them are printer call results posted unchanged.
     */
    private static final int GETPRINTERVERSION = 101;
    private static final int NO_CONNECT = 10;
    private static final int STATUS = 3;
    /**
     * Holds only the most recently built job. Every click overwrites it, but each Thread is
     * started with the reference it had at that moment, so replacing the field does not affect a
     * job that is already running.
     */
    private static Runnable runnable;

    /**
     * Shared by every job. progressRun and progressUpdate replace it, the handler and onPause
     * dismiss it, and onFirmware writes progress into it.
     */
    private ProgressDialog progressDialog;
    /**
     * Dialog id passed to the deprecated showDialog in update(); onCreateDialog builds the
     * firmware file picker only for this id.
     */
    private static int openfileDialogId = 0;
    /**
     * Both permissions are requested together at startup on API 23 and above when write access is
     * not yet granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static int REQUEST_PERMISSION_CODE = 1;

    private CheckBox cb_cut, cb_log, cbImage, cb_print_bitmap_check,
            cb_print_bitmap_cut;
    private Spinner spinnerConnectType, spinnerBTDeviceList, spinnerBaudRate,
            spflowcontrol;
    private EditText editTextText, editTextBarcode, editTextQRCode,
            editTextColorSizeSet, edittext_ip, edittext_port, et_times, et_time,
            etBarWidth, etReceiver, etQRsize, etResetBd;
    private LinearLayout ll_ip, ll_root;
    private Spinner spBarSystem;
    /**
     * Barcode system number, parsed from the second space-separated token of the selected
     * sp_bar_system entry and passed as the first argument of printBarCode.
     */
    private int barSystem;
    /**
     * connectDevice branches on the selected position 0 to 4, not on the text, so reordering these
     * entries changes which interface is opened. spinnerTypeInit compares the selected item
     * against these exact elements, so the adapter must be built from this same array.
     */
    private String[] connect_type_string = {"USB", "bluetooth", "serial",
            "wifi", "usbNative",};
    /**
     * baud_rate_string and baud_rate_int are read with the same index: the spinner position in
     * connectDevice and the loop index in getBaud. The two resource arrays must therefore have the
     * same length and order.
     */
    private String[] baud_rate_string = UIUtils.getStringArr(R.array.baud_rate_string);
    private int[] baud_rate_int = UIUtils.getIntegerArr(R.array.baud_rate);
    private ImageView imageView;
    private Button buttoncConnect, buttoncDisonnect, button_print_center,
            button_print_right, btnResetBd, button_print_left, buttoncPrintText,
            buttoncPrintPos, buttoncPrintBarcode, buttoncPrintQRCode, button_cc,
            buttoncPrintBitmap, button_cut, button_update, button_clear,
            buttonPrintColorSet, button_page, button_print_58,
            button_print_80, button_print_loop, button_getversion,
            btnTextHex, button_print_opencd, button_print_bb, btn_yaoqiu,
            btnClearReceive, btnAbout;
    private CheckBox cb_barWidth;

    private Button btn_init_print;

    private Button mBtnOpenCash;
    private Spinner mSpPin;
    private Spinner spinnerSpeed;
    private String[] speed = UIUtils.getStringArr(R.array.speed);
    private String[] pinStrings = UIUtils.getStringArr(R.array.pin);

    /**
     * Index into the baud arrays of the rate that getBaud last connected with. A worker thread
     * writes it just before posting message 256, and the handler reads it to show the rate.
     */
    int currentBaudIndex;
    /**
     * Shared singleton used by every button on this screen. onDestroy sets this field to null
     * after disconnecting.
     */
    public PrinterAPI mPrinter = PrinterAPI.getInstance();

    /**
     * The image picker uses request code 1 and the Bluetooth picker in connectDevice uses 0;
     * onActivityResult tells the two replies apart by these values.
     */
    private int REQUEST_CODE_PICK_IMAGE = 1;
    private ArrayList<String> mBTAddrList = new ArrayList<String>();

    /**
     * Serial device paths, filled by spinnerTypeInit when the serial type is chosen. An empty scan
     * is replaced by a single "NONE" entry, so the device spinner always has an item whose
     * position indexes this array.
     */
    private String[] mSerialportList = {"NONE"};
    /**
     * isPrintTextCut and cut_bitmap mirror the cb_cut and cb_print_bitmap_cut checkboxes. They are
     * set on the UI thread and read by worker threads in printText, printBitmap and
     * onActivityResult.
     */
    private boolean isPrintTextCut = false;
    private boolean cut_bitmap = false;
    /**
     * Flow-control value that getBaud passes when it probes rates. This class never assigns it, so
     * it stays 0, whereas connectDevice passes serialFlag from the spinner.
     */
    private int serialFlowControl = 0;

    /**
     * Flow-control value parsed from the second token of the selected sp_flowcontrol entry and
     * passed to SerialAPI by connectDevice.
     */
    private int serialFlag = 0;
    /**
     * Stop flag for the polling loop in StateThread; onDestroy sets it to true.
     */
    private boolean statusFlag = false;

    /**
     * Mirrors the check_connect checkbox and starts as true. When it is false, isConnect returns
     * true without asking the printer, so commands are sent even with no open connection.
     */
    private boolean isCheckConnect = true;
    /**
     * Mirrors cb_barWidth. printBarcode uses the typed width only when this is true and otherwise
     * sets width 2.
     */
    private boolean isSetBarHeight;

    /**
     * Keeps only a weak reference to the activity it is constructed with.
     */
    private static class NoLeakHandler extends Handler {
        WeakReference<MainActivity> activityRef = null;

        private NoLeakHandler(final MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }
    }

    /**
     * Anonymous subclass of NoLeakHandler. It is created during field initialisation on the main
     * thread, so it binds to the main looper and handleMessage runs there.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new NoLeakHandler(this) {
        // Worker threads report results here instead of touching views. Several workers post a
        // printer call's return code directly as what, which is why raw codes such as -4, -3 and
        // -2 appear as cases.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STATUS:
                    // The box is cleared and then rewritten, so it shows only the latest status
                    // and never appends.
                    etReceiver.setText("");
                    etReceiver.setText(UIUtils.getString(R.string.printerStatus)
                            + msg.obj);
                    break;
                case GETPRINTERVERSION:
                    etReceiver.setText("");
                    etReceiver.setText(msg.obj.toString());
                    break;
                case NO_CONNECT:
                    etReceiver.setText("");
                    etReceiver.setText(R.string.no_connect);
                    Toast.makeText(MainActivity.this, R.string.no_connect,
                            Toast.LENGTH_SHORT).show();
                    break;
                case -4:
                    Toast.makeText(MainActivity.this, R.string.no_support,
                            Toast.LENGTH_SHORT).show();
                    break;
                case -3:
                    Toast.makeText(MainActivity.this, R.string.string_to_long, Toast.LENGTH_SHORT).show();
                    break;
                case -2:
                    Toast.makeText(MainActivity.this, R.string.error_param, Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    Toast.makeText(MainActivity.this, R.string.func_success, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(MainActivity.this, R.string.func_failed, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(MainActivity.this,
                            "socket connect fail", Toast.LENGTH_SHORT).show();
                    break;
                // Posted by getBaud after a successful probe; it shows the rate name at
                // currentBaudIndex.
                case 256:
                    etReceiver.setText("");
                    etReceiver.setText(UIUtils.getString(R.string.currentPrintBaud)
                            + baud_rate_string[currentBaudIndex]);
                    break;
                default:
                    break;
            }

            // Runs after every message, including codes that have no case such as -1 and
            // NO_CONNECT. Posting any code therefore ends the dialog shown by progressRun or
            // progressUpdate, so each job that shows a dialog must post a message to close it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Registers mUsbBroadCastReceiver1 for USB attach and detach at most once. The null check
     * stops a second registration, and onDestroy unregisters it.
     */
    private void registUsbBroadCast() {
        if (mUsbBroadCastReceiver1 == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);// 接上
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);// 拨下
            mUsbBroadCastReceiver1 = new UsbBroadCastReceiver();
            registerReceiver(mUsbBroadCastReceiver1, intentFilter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered before the views are bound. The receiver uses only the printer singleton,
        // toasts and threads, not the view fields.
        registUsbBroadCast();
        // findView must run before setListener below, because the listeners attach to the button
        // and checkbox fields it assigns. Listeners set directly in onCreate, such as the one on
        // button_cc, depend on it too.
        findView();
        // Runtime permission checks apply from API 23, hence the greater-than-22 test. Only write
        // access is checked, but both storage permissions are requested together.
        if (Build.VERSION.SDK_INT > 22) {
            int permission = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,
                        REQUEST_PERMISSION_CODE);
            }
        }


        final String[] stringArr = UIUtils.getStringArr(R.array.barsystem);

        ArrayAdapter barArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, stringArr);
        spBarSystem = findViewById(R.id.sp_bar_system);
        spBarSystem.setAdapter(barArrayAdapter);

        spBarSystem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each entry must have an integer as its second space-separated token; for example
                // "name 5" sets barSystem to 5. A missing token throws
                // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException,
                // both on the UI thread.
                String[] split = stringArr[position].split(" ");
                barSystem = Integer.parseInt(split[1]);
                Log.i("ContentValues", "onItemSelected:barSystem " + barSystem);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ArrayAdapter barArrayAdapterSpeed = new ArrayAdapter(this, android.R.layout.simple_list_item_1, speed);

        CheckBox checkConnect = findViewById(R.id.check_connect);
        checkConnect.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isCheckConnect = isChecked;
            }
        });

        spinnerSpeed = findViewById(R.id.sp_sp_speed);
        spinnerSpeed.setAdapter(barArrayAdapterSpeed);

        findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen speed string is parsed to an int and sent through hexMsg with "##"
                // appended, so 3 becomes "3##". The connection is checked on the worker thread,
                // and the result is not reported.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        int i = spinnerSpeed.getSelectedItemPosition();
                        int speed = Integer.parseInt(MainActivity.this.speed[i]);

                        mPrinter.hexMsg(speed + "##", true);
                    }
                };
                new Thread(runnable).start();

            }
        });


        btnResetBd = findViewById(R.id.button_print_bd);
        etResetBd = findViewById(R.id.edit_bd_size);
        btnResetBd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is checked on the UI thread before progressRun, so an unconnected
                // printer gets only the NO_CONNECT toast and no spinner. The number is parsed
                // after the dialog is shown; bad input posts -2, which shows the parameter error
                // and dismisses that dialog.
                if (!isConnect()) {
                    return;
                }

                progressRun();
                int anInt;
                try {
                    anInt = Integer.parseInt(etResetBd.getText().toString());
                } catch (Exception e) {
                    handler.sendEmptyMessage(-2);
                    return;
                }

                final int finalAnInt = anInt;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A nonzero result posts -1. The handler has no case for -1, so the only
                        // visible effect is the dialog closing.
                        int printer2 = mPrinter.changeBd(finalAnInt);
                        if (printer2 == 0) {
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(-1);
                        }
                    }
                };
                new Thread(runnable).start();
            }
        });

        findViewById(R.id.button_print_symbol).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        // Switches the international character set to 8 for one command and then
                        // back to 0, so later text is not printed with set 8.
                        mPrinter.setInterCharSet(8);
                        mPrinter.sendOrder(new byte[]{});
                        mPrinter.setInterCharSet(0);
                    }
                };
                new Thread(runnable).start();
            }
        });

        findViewById(R.id.btn_demo_bill).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        startActivity(new Intent(MainActivity.this, BillActivity.class));
                    }
                };
                new Thread(runnable).start();
            }
        });

        // Both cut buttons check the connection on the worker thread and ignore the cut result, so
        // no toast or dialog follows.
        findViewById(R.id.btn_fullCut).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        mPrinter.fullCut();
                    }
                };
                new Thread(runnable).start();
            }
        });

        findViewById(R.id.btn_halfCut).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        mPrinter.halfCut();
                    }
                };
                new Thread(runnable).start();
            }
        });

        button_cc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is shown before the connection check. If isConnect fails it posts
                // NO_CONNECT, and handling that message dismisses the dialog.
                progressRun();
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        int printer2 = mPrinter.resetPrinter();
                        if (printer2 == 0) {
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }
                };
                new Thread(runnable).start();
            }
        });

        findViewById(R.id.btn_nv).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Bitmap logo = null;
                        try {
                            // Two asset bitmaps go to downLoadNvBitmap in this order. The
                            // one-second sleep separates the download from the following hexMsg.
                            // An asset read failure is only printed, and nothing reaches the
                            // handler.
                            logo = BitmapFactory.decodeStream(getAssets().open("logo.bmp"));
                            Bitmap qrcode = BitmapFactory.decodeStream(getAssets().open("qrcode.bmp"));
                            Bitmap[] bit = {logo, qrcode};
                            mPrinter.downLoadNvBitmap(bit);
                            SystemClock.sleep(1000);
                            mPrinter.hexMsg("", true);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(runnable).start();
            }
        });

        // Flow-control entries use the same "label number" format as the bar system list, and the
        // parsed number becomes serialFlag.
        final String[] strFlow = UIUtils.getStringArr(R.array.serialFlow);
        ArrayAdapter serialAdater = new ArrayAdapter(this, android.R.layout.simple_spinner_item, strFlow);
        spflowcontrol = findViewById(R.id.sp_flowcontrol);
        spflowcontrol.setAdapter(serialAdater);

        spflowcontrol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] split = strFlow[position].split(" ");
                serialFlag = Integer.parseInt(split[1]);
                Log.i("ContentValues", "onItemSelected:serialFlag " + serialFlag);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Wires the remaining buttons and checkboxes. spinnerTypeInit, called inside it, fills the
        // spinners that connectDevice later reads by position.
        setListener();

        findViewById(R.id.button_zxing).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                startActivity(new Intent(MainActivity.this, ZxingActivity.class));
            }
        });
        // Runs on the UI thread. It selects code table 19, sends each byte value from 80 through
        // 254 as its own one-byte command (175 writes in all), and finally restores table 0.
        findViewById(R.id.btn_point).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                mPrinter.setCharCodeTable(19);
                mPrinter.sendOrder(new byte[]{});
                for (int i = 80; i < 255; i++) {
                    mPrinter.sendOrder(new byte[]{(byte) i});
                }
                mPrinter.setCharCodeTable(0);
                mPrinter.sendOrder(new byte[]{});
            }
        });

        findViewById(R.id.btn_state_loop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                String m = "\n";
                try {
                    // Prints one newline per click through the singleton; an encoding failure is
                    // only printed.
                    PrinterAPI.getInstance().printString(m);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // This screen and the dip, parameter, speed and mark screens open only when isConnect
        // passes, so with the connection check on they need a live printer.
        findViewById(R.id.button_set_page_mode).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                startActivity(new Intent(MainActivity.this, PageModeActivity.class));
            }
        });

        findViewById(R.id.button_dip).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                startActivity(new Intent(MainActivity.this, DipSetActivity.class));
            }
        });

        findViewById(R.id.iv_set).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                startActivity(new Intent(MainActivity.this, SetParamActivity.class));
            }
        });
        findViewById(R.id.btn_speed_test).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                startActivity(new Intent(MainActivity.this, SpeedActivity.class));
            }
        });


        button_page.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                mPrinter.selfTestPage();
            }
        });

        findViewById(R.id.button_comeInHex).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                // Runs on the UI thread, and its result is not reported.
                mPrinter.comeInHex();
            }
        });

        findViewById(R.id.btn_print_6text).setOnClickListener(new OnClickListener() {
            @SuppressWarnings("StringBufferMayBeStringBuilder")
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        String tempData = "曾经也会有许多种想法，想要学习李白，想要成为张小娴，想着也许会阳光明媚的过这一生，可惜，那时候年轻到连想法都天马行空，这一辈子太久了，久到80集的电视连续剧都播放不完，又怎么做到像李白一样满腹经纶，又怎么成为张小娴一样看透所有的爱情。所以，这20多年以来，还是依然在车水马龙人潮拥挤的城市里浮沉。";
                        StringBuffer stringBuffer = new StringBuffer();
                        // Repeats tempData 8000 / length times, which keeps the total at or below
                        // 8000 characters. For a 160-character sample that is 50 copies and
                        // exactly 8000 characters. Integer division drops any remainder, so a
                        // sample longer than 8000 characters gives zero copies.
                        int length = tempData.length();
                        int num = 8000 / length;
                        for (int i = 0; i < num; i++) {
                            stringBuffer.append(tempData);
                        }
                        try {
                            mPrinter.sendOrder((stringBuffer.toString()).getBytes(""), 6000);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                };
                new Thread(runnable).start();

            }
        });

        findViewById(R.id.button_set_mark).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                startActivity(new Intent(MainActivity.this, MarkActivity.class));
            }
        });

        findViewById(R.id.btn_print_japan).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                mPrinter.sendOrder(new byte[]{});
                try {
                    // Text is encoded with the Shift_JIS charset by name. If encoding throws
                    // UnsupportedEncodingException, the feed and the cut are skipped.
                    mPrinter.printString("", "Shift_JIS", false);
                    mPrinter.printAndFeedLine(10);
                    mPrinter.fullCut();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs even when encoding throws, so the international
                    // character set is set back to 0 either way.
                    mPrinter.setInterCharSet(0);
                    mPrinter.sendOrder(new byte[]{});
                }
            }

        });


        mSpPin = findViewById(R.id.sp_pin);
        ArrayAdapter<String> pinAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, pinStrings);
        // Only the pin spinner's adapter is set here; openCashBox reads the selected position when
        // its button is pressed.
        mSpPin.setAdapter(pinAdapter);


        findViewById(R.id.btn_file).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                // sendFile does not check the connection itself, so the check is made here before
                // it is called.
                sendFile();
            }
        });

    }

    private void setListener() {
        cbSelect();
        spinnerTypeInit();
        connectDevice();
        disconnectDevice();
        printText();
        printTextLoop();
        printBitmap();
        printBarcode();
        printQRcode();
        sendHex();
        setAlignType();
        setColor();
        cutPage();
        getPrinterVersion();
        update();
        selectPageSize();
        clearText();
        openCashBox();
        getBaud();
        selectImagePrint();
        printTextAndHex();
        custom();
        about();
        btnClearReceive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empties the receiver box; nothing is sent to the printer.
                etReceiver.setText("");
            }
        });
    }

    /**
     * Builds a new cancelable dialog from dialog_about on each click; the dialog is not cached
     * between clicks.
     */
    private void about() {
        btnAbout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(MainActivity.this);
                dialog.setTitle(UIUtils.getString(R.string.version));
                View inflate = View.inflate(MainActivity.this, R.layout.dialog_about, null);
                dialog.setContentView(inflate);
                dialog.setCancelable(true);
                dialog.show();

            }
        });
    }


    /**
     * Prints a QR code from the et_qr_size field, centred, with line spacing 10 and size argument
     * 8, then a fixed run of text, feeds and a cut. Each stage continues only when the previous
     * call returned 0. An empty field skips everything, and no result is posted to the handler.
     */
    private void custom() {
        btn_yaoqiu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;

                        String mess = etQRsize.getText().toString();
                        if (!"".equals(mess) && mess != null) {
                            mPrinter.setAlignMode(1);
                            mPrinter.setLineSpace(10);
                            int res = mPrinter.printQRCode(mess, 8, false);

                            if (res == 0) {
                                mPrinter.printFeed();
                                try {
                                    int i1 = mPrinter.printString("", "", true);
                                    if (i1 == 0) {
                                        mPrinter.printAndFeedLine(8);
                                        mPrinter.printString("", "", true);
                                        mPrinter.printString("1111111111", "", true);

                                        SystemClock.sleep(500);
                                        mPrinter.printAndFeedLine(6);
                                        mPrinter.setCharSize(1, 0);
                                        mPrinter.printString("中国好青年是我，我是中国好青年", "", false);
                                        mPrinter.cutPaper(0x42, 0);
                                        // After the cut, line spacing and character size go back
                                        // to their defaults so the settings from this sequence do
                                        // not carry into later prints.
                                        mPrinter.setDefaultLineSpace();
                                        mPrinter.setCharSize(0, 0);
                                    }


                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }
                };
                new Thread(runnable).start();

            }
        });
    }

    /**
     * Prints the main text field as plain text only after a status check passes. Outcomes go to
     * standard output and the log, not to the handler, so no toast appears.
     */
    private void printTextAndHex() {
        btnTextHex.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;

                        int printStatus = 0;
                        try {
                            // getStatus's value is passed only to getStatusDescribe, and
                            // isPrinterOk takes no argument, so these two calls must stay in this
                            // order.
                            printStatus = mPrinter.getStatus();
                            StatusDescribe.getStatusDescribe(printStatus);
                            if (false == StatusDescribe.isPrinterOk()) {
                                System.out.println("");
                                return;
                            }
                            String content = editTextText.getText().toString();

                            int pres = mPrinter.printString(content, "", true);
                            if (pres == 0) {
                                System.out.println("");
                            } else {
                                System.out.println("");
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            Log.i("log", "run: " + e.toString());
                        }
                    }
                }).start();
            }
        });
    }

    private void selectImagePrint() {
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                // Tapping the image opens the system picker, and the chosen picture is printed
                // from onActivityResult.
                getImageFromAlbum();
            }
        });
    }

    /**
     * Probes the selected serial port at each configured rate in array order and keeps the first
     * that connects. For example, if the second rate succeeds, currentBaudIndex becomes 1 and
     * message 256 shows baud_rate_string[1]. If no rate connects, nothing is posted and no dialog
     * is involved.
     */
    private void getBaud() {
        button_print_bb.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < baud_rate_int.length; i++) {
                            InterfaceAPI io = new SerialAPI(
                                    new File(
                                            mSerialportList[spinnerBTDeviceList
                                                    .getSelectedItemPosition()]),
                                    baud_rate_int[i], serialFlowControl);
                            // Each attempt builds a fresh SerialAPI. After a failure, connect is
                            // called for the next rate with no explicit disconnect in between.
                            int con = mPrinter.connect(io);
                            if (con == 0) {// 连接成功且打印正常
                                currentBaudIndex = i;
                                handler.sendEmptyMessage(256);
                                break;
                            }

                        }
                    }
                };
                new Thread(runnable).start();
            }
        });

    }

    private void openCashBox() {
        findViewById(R.id.btn_open_cash).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected pin position is read on the UI thread, and the command is then sent
                // from a worker thread without the isConnect check that other buttons make.
                int m = mSpPin.getSelectedItemPosition();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mPrinter.sendOrder(new byte[]{});
                    }
                }).start();


            }
        });
    }

    private void clearText() {
        button_clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextText.setText("");
            }
        });
    }

    private void selectPageSize() {
        // Both paper-width buttons run on the UI thread and ignore the call's result.
        button_print_58.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                mPrinter.set58mm();
            }
        });

        button_print_80.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                mPrinter.set80mm();
            }
        });
    }

    /**
     * Opens the firmware file picker through the deprecated dialog mechanism. showDialog calls
     * onCreateDialog the first time for this id and reuses the same dialog afterwards.
     */
    private void update() {
        button_update.setOnClickListener(new OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                showDialog(openfileDialogId);
            }
        });

    }

    /**
     * Both buttons wired here read printer status, not a version. One uses getStatus and the other
     * getStatusByControl; each result is described by the matching StatusDescribe method and sent
     * as a STATUS message.
     */
    private void getPrinterVersion() {
        button_getversion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        int status = mPrinter.getStatus();
                        String s = StatusDescribe.getStatusDescribe(status);
                        // Message.obtain(handler) already sets the target, but the message is
                        // still sent with handler.sendMessage. STATUS makes the handler prefix the
                        // text with the printerStatus string.
                        Message message = Message.obtain(handler);
                        message.obj = s;
                        message.what = STATUS;
                        handler.sendMessage(message);
                        Logger.i("status" + s);
                    }
                };
                new Thread(runnable).start();
            }
        });

        findViewById(R.id.button_getPrintStatusByCtrl).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (!isConnect())
                                    return;
                                int status = mPrinter.getStatusByControl();
                                String s = StatusDescribe.getStatusDescribeWithControl(status);
                                Message message = Message.obtain(handler);
                                message.obj = s;
                                message.what = STATUS;
                                handler.sendMessage(message);
                                Logger.i("status" + s);
                            }
                        };
                        new Thread(runnable).start();
                    }
                });
    }

    private void cutPage() {
        button_cut.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                progressRun();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        // Cuts with 0x42 and 0, the same pair used by the other cut calls on this
                        // screen, and maps 0 to success and any other value to failure.
                        int cutPaper = mPrinter.cutPaper(0x42, 0);
                        if (cutPaper == 0) {
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }
                };
                new Thread(runnable).start();
            }
        });
    }

    /**
     * Prints whatever the image view currently shows. The picture comes from the view's drawing
     * cache scaled to 464 by 544, and Bluetooth output is scaled again to width 380.
     */
    private void printBitmap() {
        buttoncPrintBitmap.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns early while a dialog is showing, so a second tap cannot start an
                // overlapping print; the dialog of the earlier job is left alone.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                progressRun();
                runnable = new Runnable() {
                    private Resources resources = getResources();

                    @Override
                    public void run() {
                        imageView.setDrawingCacheEnabled(true);
                        Bitmap drawingCache = BitmapUtils.reSize(imageView.getDrawingCache(), 464, 544);
                        Logger.i("width :", drawingCache.getWidth());
                        Logger.i("height :", drawingCache.getHeight());

                        if (mPrinter.getIO() instanceof BluetoothAPI) {
                            drawingCache = BitmapUtils.reSizeByWidth(drawingCache, 380);
                            Logger.i("width :", drawingCache.getWidth());
                            Logger.i("height :", drawingCache.getHeight());
                        }

                        // With slicing on, the image is converted to grayscale and printed in
                        // 120-row strips by cut; otherwise it goes out in a single raster call.
                        if (cut_bitmap) {
                            // 分批打印位图
                            int cut = cut(BitmapUtils.toGrays(drawingCache));
                            if (cut == 0) {
                                handler.sendEmptyMessage(0);
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        } else {
                            try {
                                // The serial timeout is turned off before the raster write.
                                if (mPrinter.getIO() instanceof SerialAPI) {
                                    ((SerialAPI) mPrinter.getIO())
                                            .setNeedOutTime(false);
                                }

                                // 直接打印位图
                                long start = System.currentTimeMillis();
                                // The -1 argument and the checkbox value are passed through
                                // unchanged. On success the status is fetched only for the log.
                                // Failure posts -1, which only dismisses the dialog.
                                int printRaster = mPrinter.printRasterBitmap(drawingCache, false, -1, cb_print_bitmap_check.isChecked());
                                if (printRaster == 0) {
                                    long end = System.currentTimeMillis();
                                    Log.i("ContentValues", (end - start) + "");
                                    int status = mPrinter.getStatus();
                                    String s = StatusDescribe.getStatusDescribe(status);
                                    Logger.i(s);
                                    handler.sendEmptyMessage(0);
                                } else {
                                    long end = System.currentTimeMillis();
                                    Log.i("ContentValues", (end - start) + "");
                                    imageView.setDrawingCacheEnabled(false);
                                    handler.sendEmptyMessage(-1);
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // The paper is cut after either path, whether or not the print succeeded.
                        mPrinter.cutPaper(0x42, 0);
                    }
                };
                new Thread(runnable).start();
            }
        });
    }

    private void setColor() {
        buttonPrintColorSet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                progressRun();
                runnable = new Runnable() {

                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        // An empty field posts failure without contacting the printer. A
                        // non-numeric entry falls back to 2, so typing "x" sets colour size 2 and
                        // still reports success if the printer returns 0.
                        if (TextUtils.isEmpty(editTextColorSizeSet.getText())) {
                            handler.sendEmptyMessage(1);
                        } else {
                            int value = 2;
                            try {
                                value = Integer.parseInt(editTextColorSizeSet.getText().toString());
                            } catch (Exception e) {
                            }
                            int setPrintColorSize = mPrinter.setPrintColorSize(value);
                            if (setPrintColorSize == 0) {
                                handler.sendEmptyMessage(0);
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }
                };
                new Thread(runnable).start();
            }
        });


    }

    private void setAlignType() {
        // The left, center and right buttons send align modes 0, 1 and 2, each on the UI thread
        // with the result ignored.
        button_print_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                mPrinter.setAlignMode(0);
            }
        });

        button_print_center.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                mPrinter.setAlignMode(1);
            }
        });

        button_print_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                mPrinter.setAlignMode(2);
            }
        });
    }

    private void printQRcode() {
        buttoncPrintQRCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The QR button calls PrinterUtil.printString80 with fixed arguments. This
                        // method itself reads no input field and does not call isConnect.
                        PrinterUtil.printString80(MainActivity.this, "15.0", "0.0",
                                "0.0", "0.0", "0.0", "", 0);
                    }
                };
                new Thread(runnable).start();
            }
        });
    }

    private void printBarcode() {
        buttoncPrintBarcode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                progressRun();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        // The typed width is used only when cb_barWidth is ticked and the field is
                        // not blank. A non-number posts -2 and stops before printing; otherwise
                        // width 2 is set.
                        String size = etBarWidth.getText().toString().trim();
                        if (!"".equals(size) && isSetBarHeight) {
                            try {
                                int i = Integer.parseInt(size);
                                mPrinter.setBarCodeWidth(i);
                            } catch (Exception e) {
                                handler.sendEmptyMessage(-2);
                                return;
                            }
                        } else {
                            mPrinter.setBarCodeWidth(2);
                        }
                        String mess = editTextBarcode.getText().toString();
                        try {
                            // printBarCode's return value is posted as the message code. Any code
                            // the handler knows, such as -3 or -4, shows its toast, and other
                            // values only close the dialog. The length passed is the Java string
                            // length.
                            handler.sendEmptyMessage(mPrinter.printBarCode(barSystem, mess.length(), mess));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                    }
                };
                new Thread(runnable).start();
            }
        });
    }

    private void printTextLoop() {
        button_print_loop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both numbers are parsed on the UI thread before any dialog is shown, so bad
                // input posts -2 and no worker starts.
                final int times;
                final int time;
                try {
                    times = Integer.valueOf(et_times.getText().toString());
                    time = Integer.valueOf(et_time.getText().toString());
                } catch (NumberFormatException e) {
                    handler.sendEmptyMessage(-2);
                    return;
                }
                progressRun();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        Bitmap srcBitmap = null;
                        Bitmap destBitmap = null;
                        try {
                            // The asset is loaded and, when wider than the selected paper width,
                            // scaled into destBitmap. srcBitmap is recycled only when a scaled
                            // copy exists. The loop below prints the image view's drawing cache or
                            // the text field.
                            InputStream open = getAssets().open("maoyan.jpg");
                            srcBitmap = BitmapFactory.decodeStream(open);
                            Logger.i("width:", srcBitmap.getWidth());
                            if (PrintParamManager.getInstance().isIs58Printer()) {
                                if (srcBitmap.getWidth() > PrintParamManager.Print_58_width) {
                                    destBitmap = BitmapUtils.reSizeByWidth(srcBitmap, PrintParamManager.Print_58_width);
                                    Logger.i("");
                                }
                            } else {
                                if (srcBitmap.getWidth() > PrintParamManager.Print_80_width) {
                                    destBitmap = BitmapUtils.reSizeByWidth(srcBitmap, PrintParamManager.Print_80_width);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(-1);
                            return;
                        }


                        if (destBitmap != null && !srcBitmap.isRecycled()) {
                            srcBitmap.recycle();
                        }
                        try {
                            imageView.setDrawingCacheEnabled(true);
                            // Runs times iterations, so times 3 sends three copies. The cut and
                            // the pause of time milliseconds happen only when cb_cut is ticked;
                            // otherwise copies are sent back to back. Any nonzero result posts
                            // failure and ends the loop, and times 0 posts success without
                            // printing.
                            for (int i = 0; i < times; i++) {
                                int printRasterBitmap = cbImage.isChecked() ? mPrinter.printRasterBitmap(imageView.getDrawingCache())
                                        : mPrinter.printString(editTextText.getText().toString(), "", true);
                                if (printRasterBitmap == 0) {
                                    if (cb_cut.isChecked()) {
                                        mPrinter.cutPaper(0x42, 0);
                                        Thread.sleep(time);
                                    }
                                } else {
                                    handler.sendEmptyMessage(1);
                                    return;
                                }
                            }
                            handler.sendEmptyMessage(0);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(1);
                        }
                    }

                };
                new Thread(runnable).start();

            }
        });
    }

    private void sendHex() {
        buttoncPrintPos.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        String strValue = editTextText.getText().toString();
                        // Sends the text field through hexMsg on a worker thread; the result is
                        // not reported.
                        mPrinter.hexMsg(strValue, true);

                    }
                };
                new Thread(runnable).start();

            }
        });
    }

    private void printText() {
        buttoncPrintText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap while a dialog is showing, then checks the connection on the UI
                // thread before showing a new dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    return;
                }
                if (!isConnect()) {
                    return;
                }
                progressRun();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The font style is reset to 0 before each print, so a style left by
                            // another command does not apply to this text.
                            mPrinter.setFontStyle(0);
                            int printString = mPrinter.printString(
                                    editTextText.getText().toString(), "",
                                    true);
                            if (printString == 0) {
                                if (isPrintTextCut) {
                                    try {
                                        // A 100 ms pause separates the text from the cut. The
                                        // cut's result is not checked, and success is posted
                                        // either way.
                                        Thread.sleep(100);
                                        mPrinter.cutPaper(0x42, 0);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                handler.sendEmptyMessage(0);
                            } else {
                                handler.sendEmptyMessage(1);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                };
                new Thread(runnable).start();

            }
        });
    }

    private void disconnectDevice() {
        buttoncDisonnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect()) {
                    return;
                }
                // Runs on the UI thread and reports the disconnect result as success (0) or
                // failure (any other value).
                int disconnect = mPrinter.disconnect();
                if (disconnect == 0) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    private void connectDevice() {
        buttoncConnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An existing connection is closed first, so the new connect starts from a closed
                // state even when the same type is chosen again.
                if (mPrinter.isConnect()) {
                    mPrinter.disconnect();
                }
                progressRun();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        int con = 0;
                        InterfaceAPI io = null;
                        // Branches on spinner position to match connect_type_string: 0 USB, 1
                        // Bluetooth, 2 serial, 3 socket, 4 native USB.
                        if (spinnerConnectType.getSelectedItemPosition() == 0) {
                            // onCreate has already registered mUsbBroadCastReceiver1, so this
                            // second registration happens only when that one is absent.
                            if (mUsbBroadCastReceiver == null && mUsbBroadCastReceiver1 == null) {
                                IntentFilter intentFilter = new IntentFilter();
                                intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                                intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                                mUsbBroadCastReceiver = new UsbBroadCastReceiver();
                                registerReceiver(mUsbBroadCastReceiver, intentFilter);
                            }
                            io = new USBAPI(MainActivity.this);
                        } else {
                            // Bluetooth does not connect here. It launches BluetoothActivity with
                            // request code 0 and returns, and onActivityResult only puts the
                            // returned address into the device spinner.
                            if (1 == spinnerConnectType.getSelectedItemPosition()) {
                                Intent intent = new Intent(MainActivity.this, BluetoothActivity.class);
                                startActivityForResult(intent, 0);
                                return;
                            } else if (2 == spinnerConnectType.getSelectedItemPosition()) {

                                // The port is taken from mSerialportList at the device spinner's
                                // position and the rate from baud_rate_int at the baud spinner's
                                // position. For example, position 2 on both opens the third listed
                                // path at the third rate.
                                io = new SerialAPI(
                                        new File(
                                                mSerialportList[spinnerBTDeviceList.getSelectedItemPosition()]),
                                        baud_rate_int[spinnerBaudRate.getSelectedItemPosition()],
                                        serialFlag);
                            } else if (3 == spinnerConnectType.getSelectedItemPosition()) {
                                String site = "";
                                int port = 0;
                                // A SocketAPI is built only when both fields are filled; if either
                                // is empty, io is still null when it is passed to connect.
                                if (!edittext_ip.getText().toString().isEmpty()
                                        && !edittext_port.getText().toString()
                                        .isEmpty()) {
                                    site = edittext_ip.getText().toString();
                                    port = Integer.valueOf(edittext_port.getText()
                                            .toString());
                                    io = new SocketAPI(site, port);
                                }
                            } else if (4 == spinnerConnectType.getSelectedItemPosition()) {
                                io = new UsbNativeAPI();
                            }
                        }

                        con = mPrinter.connect(io);
                        // A connect result of 0 posts success and anything else posts failure; the
                        // handler then closes the dialog.
                        if (con == 0) {// 连接成功且打印正常
                            handler.sendEmptyMessage(0);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    }
                };
                new Thread(runnable).start();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses a showing dialog when the activity leaves the foreground. A worker that
        // finishes later still posts to the handler, which then skips dismiss because the dialog
        // is no longer showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void spinnerTypeInit() {

        spinnerBTDeviceList.setVisibility(View.INVISIBLE);

        /*
         * 添加列表选项
         */
        ArrayAdapter<String> adapterTemp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, connect_type_string);

        adapterTemp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerConnectType.setAdapter(adapterTemp);
        spinnerConnectType.setVisibility(View.VISIBLE);
        spinnerConnectType
                .setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter,
                                               View view, int position, long id) {
                        // Each selection first hides the flow-control, baud and device spinners.
                        // The matching branch then reveals only what that type needs: serial shows
                        // all three, and socket shows the IP row.
                        spflowcontrol.setVisibility(View.GONE);
                        String sInfo = adapter.getItemAtPosition(position)
                                .toString();

                        spinnerBaudRate.setVisibility(View.INVISIBLE);
                        spinnerBTDeviceList.setVisibility(View.INVISIBLE);

                        // The selected item is compared with == against the array elements. This
                        // matches because the adapter is built from connect_type_string itself.
                        if (sInfo == connect_type_string[1]) {
                            ll_ip.setVisibility(View.GONE);
                            spflowcontrol.setVisibility(View.GONE);
                        } else if (sInfo == connect_type_string[0]) {
                            ll_ip.setVisibility(View.GONE);
                        } else if (sInfo == connect_type_string[2]) {
                            ll_ip.setVisibility(View.GONE);
                            spflowcontrol.setVisibility(View.VISIBLE);

                            // Serial devices are rescanned each time serial is selected, so ports
                            // added since the last selection appear in the list.
                            SerialPortFinder serialPortFinder = new SerialPortFinder();
                            mSerialportList = serialPortFinder
                                    .getAllDevicesPath();
                            if (mSerialportList.length <= 0) {
                                mSerialportList = new String[]{"NONE"};
                            }

                            ArrayAdapter<String> adapterTemp = new ArrayAdapter<String>(
                                    MainActivity.this,
                                    android.R.layout.simple_spinner_item,
                                    mSerialportList);
                            adapterTemp
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerBTDeviceList.setAdapter(adapterTemp);
                            spinnerBTDeviceList.setVisibility(View.VISIBLE);

                            adapterTemp = new ArrayAdapter<String>(
                                    MainActivity.this,
                                    android.R.layout.simple_spinner_item,
                                    baud_rate_string);
                            adapterTemp
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerBaudRate.setAdapter(adapterTemp);
                            spinnerBaudRate.setVisibility(View.VISIBLE);
                        } else if (sInfo == connect_type_string[3]) {
                            ll_ip.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
    }

    private void cbSelect() {
        cb_log.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setOutput is called only when isConnect passes; otherwise the toggle is not sent
                // to the printer.
                if (!isConnect())
                    return;
                mPrinter.setOutput(isChecked);
            }
        });

        cb_barWidth.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSetBarHeight = isChecked;
            }
        });

        cb_cut.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored before the connection check, so it takes effect even when
                // disconnected; the check after it only posts NO_CONNECT.
                isPrintTextCut = isChecked;
                if (!isConnect())
                    return;
            }
        });

        cb_print_bitmap_cut
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        cut_bitmap = isChecked;
                        if (!isConnect())
                            return;
                    }
                });

        findViewById(R.id.btn_haixin_test).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isConnect())
                    return;
                // Runs ten rounds on the UI thread; each round sends a command and then a Code128
                // barcode of the 20-character string.
                for (int i = 0; i < 10; i++) {
                    PrinterAPI.getInstance().sendOrder(new byte[]{});

                    PrinterAPI.getInstance()
                            .printCode128("ABCD0123456789012345");
                }
            }
        });
    }

    private void findView() {
        // Binds view fields by id, and also wires three buttons directly because their listeners
        // use only these fields and the printer.
        ll_ip = (LinearLayout) this.findViewById(R.id.ll_ip);
        cb_cut = (CheckBox) this.findViewById(R.id.cb_cut);
        cb_log = (CheckBox) this.findViewById(R.id.cb_log);
        cbImage = (CheckBox) this.findViewById(R.id.cb_image);
        cb_print_bitmap_check = (CheckBox) this.findViewById(R.id.cb_print_bitmap_check);
        cb_print_bitmap_cut = (CheckBox) this
                .findViewById(R.id.cb_print_bitmap_cut);
        editTextText = (EditText) this.findViewById(R.id.et_send);
        editTextBarcode = (EditText) this.findViewById(R.id.edittext_barcode);
        editTextQRCode = (EditText) this.findViewById(R.id.edittext_qrcode);
        editTextColorSizeSet = (EditText) this
                .findViewById(R.id.edittext_color_size);
        edittext_ip = (EditText) this.findViewById(R.id.edittext_ip);
        edittext_port = (EditText) this.findViewById(R.id.edittext_port);
        et_times = (EditText) this.findViewById(R.id.et_times);
        et_time = (EditText) this.findViewById(R.id.et_time);
        imageView = (ImageView) this.findViewById(R.id.imageview_bitmap);
        spinnerConnectType = (Spinner) this
                .findViewById(R.id.spinner_connect_type);
        spinnerBTDeviceList = (Spinner) this
                .findViewById(R.id.spinner_bt_device_list);
        spinnerBaudRate = (Spinner) this.findViewById(R.id.spinner_baud_rate);
        buttoncConnect = (Button) this.findViewById(R.id.button_connect);
        buttoncDisonnect = (Button) this.findViewById(R.id.button_close);
        buttoncPrintText = (Button) this.findViewById(R.id.button_print_text);
        buttoncPrintPos = (Button) this.findViewById(R.id.button_print_pos);
        button_print_loop = (Button) this.findViewById(R.id.button_print_loop);
        buttoncPrintBarcode = (Button) this
                .findViewById(R.id.button_print_barcode);
        buttoncPrintQRCode = (Button) this
                .findViewById(R.id.button_print_qrcode);
        buttonPrintColorSet = (Button) this
                .findViewById(R.id.button_print_color);
        buttoncPrintBitmap = (Button) this
                .findViewById(R.id.button_print_bitmap);
        button_cut = (Button) this.findViewById(R.id.button_cut);
        button_getversion = (Button) this.findViewById(R.id.button_getPrintStatus);
        button_cc = (Button) this.findViewById(R.id.button_print_cc);
        button_update = (Button) this.findViewById(R.id.button_update);
        button_page = (Button) this.findViewById(R.id.button_page);
        button_print_58 = (Button) this.findViewById(R.id.button_print_58);
        button_print_80 = (Button) this.findViewById(R.id.button_print_80);
        button_print_left = (Button) this
                .findViewById(R.id.button_print_left);
        button_clear = (Button) this.findViewById(R.id.button_clear);
        button_print_center = (Button) this
                .findViewById(R.id.button_print_center);
        button_print_right = (Button) this
                .findViewById(R.id.button_print_right);
        button_print_bb = (Button) this.findViewById(R.id.button_print_bb);
        btnTextHex = (Button) this.findViewById(R.id.btn_text_hex);

        btn_yaoqiu = (Button) this.findViewById(R.id.btn_yaoqiu);
        btnClearReceive = (Button) this.findViewById(R.id.btn_clear_receive);
        btnAbout = (Button) this.findViewById(R.id.btn_about);

        etBarWidth = (EditText) this.findViewById(R.id.et_barWidth);
        etReceiver = (EditText) this.findViewById(R.id.et_receive);

        cb_barWidth = (CheckBox) this.findViewById(R.id.cb_barWidth);

        etQRsize = this.findViewById(R.id.et_qr_size);

        findViewById(R.id.btn_getPrinterVersion).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        String printerVersion = mPrinter.getPrinterVersion();
                        Logger.i(printerVersion + "");
                        // A return of the string "-1" is treated as failure and nothing is posted.
                        // Any other text replaces the receiver box through GETPRINTERVERSION.
                        if ("-1".equals(printerVersion)) {
                            return;
                        }
                        Message obtain = Message.obtain();
                        obtain.what = GETPRINTERVERSION;
                        obtain.obj = printerVersion;
                        handler.sendMessage(obtain);
                    }
                };
                new Thread(runnable).start();
            }
        });

        findViewById(R.id.button_cut_status).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        // The cut status is only written to the log, not shown on screen.
                        Logger.i(mPrinter
                                .getPrinterCutStatus() + "");
                    }
                };
                new Thread(runnable).start();
            }
        });

        findViewById(R.id.btn_power).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Prints a fixed ticket: a hex command, five lines at character size (1, 1),
                // normal-size text, a centred hex command, then a cut with 66, which equals the
                // 0x42 used elsewhere. Alignment is set back to 0 at the end.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isConnect())
                            return;
                        mPrinter.hexMsg("", true);
                        mPrinter.printFeed();
                        try {
                            mPrinter.setCharSize(1, 1);
                            mPrinter.printString("");
                            mPrinter.printFeed();
                            mPrinter.printString("");
                            mPrinter.printFeed();
                            mPrinter.printString("");
                            mPrinter.printFeed();
                            mPrinter.printString("");
                            mPrinter.printFeed();
                            mPrinter.printString("");
                            mPrinter.printFeed();
                            mPrinter.setCharSize(0, 0);
                            mPrinter.printString("上下午分开区号,过号请重新取号!");
                            mPrinter.printFeed();
                            mPrinter.printString("微信扫一扫二维码,即可关注示例公司,空中排队,预约省时省力,还可以查缴电费,更方便!");
                            mPrinter.printFeed();
                            mPrinter.setAlignMode(1);
                            mPrinter.hexMsg("", true);
                            mPrinter.cutPaper(66, 0);
                            mPrinter.setAlignMode(0);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The root layout takes focus on every resume, so no text field holds focus when the
        // screen returns.
        ll_root = (LinearLayout) findViewById(R.id.ll_root);
        ll_root.setFocusable(true);
        ll_root.setFocusableInTouchMode(true);
        ll_root.requestFocus();

    }

    // 从相册中获取图片
    @SuppressLint("InlinedApi")
    protected void getImageFromAlbum() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content URI that can be opened as
        // a stream, which getBitmap reads in onActivityResult.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");// 相片类型
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        // Any reply that is not a successful image pick enters this block. RESULT_CANCELED is 0,
        // and a reply from the Bluetooth picker (request code 0) is used only with that result
        // code and an "address" extra, which replaces the single entry in the device spinner.
        if (resultCode == 0 || requestCode != REQUEST_CODE_PICK_IMAGE
                || data == null) {
            if (resultCode == 0 && requestCode == 0 && data != null) {
                String stringExtra = data.getStringExtra("address");
                if (stringExtra != null) {
                    spinnerBTDeviceList.setVisibility(View.VISIBLE);
                    mBTAddrList.clear();
                    mBTAddrList.add(stringExtra);
                    ArrayAdapter<String> adapterTemp = new ArrayAdapter<String>(
                            this, android.R.layout.simple_spinner_item,
                            mBTAddrList);
                    adapterTemp
                            .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerBTDeviceList.setAdapter(adapterTemp);
                    spinnerBTDeviceList.setVisibility(View.VISIBLE);
                }
            }
            return;
        }

        Bitmap photoBmp = null;

        try {
            // The picture is decoded once here on the main thread, so an unreadable pick is
            // rejected before the dialog appears. The worker decodes the URI again and prints its
            // own copy.
            Uri uri = data.getData();
            if (null == uri) {
                UIUtils.showToast("");
                return;
            }
            photoBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        if (photoBmp == null) {
            UIUtils.showToast("无法获取图片");
            return;
        }

        photoBmp = BitmapUtils.toGrays(photoBmp);
        progressRun();

        runnable = new Runnable() {
            @Override
            public void run() {
                Uri uri = data.getData();
                if (uri.getPath() != "") {
                    int result = 0;
                    try {
                        Bitmap photoBmp = MediaStore.Images.Media.getBitmap(
                                getContentResolver(), uri);
                        // times and time are parsed inside the worker. A non-number is caught as
                        // NumberFormatException and reported as -2 through the finally block.
                        int times = Integer
                                .valueOf(et_times.getText().toString());
                        int time = Integer
                                .valueOf(et_time.getText().toString());

                        photoBmp = BitmapUtils.toGrays(photoBmp);

                        // Prints times copies and sleeps time milliseconds after each one,
                        // including the last. A failed copy sets result to 1 and returns, and the
                        // finally block still posts it, so the handler gets exactly one code per
                        // job: 0, 1 or -2.
                        for (int i = 0; i < times; i++) {
                            if (photoBmp != null) {
                                if (cut_bitmap) {
                                    int i1 = cut(photoBmp);
                                    if (i1 != 0) {
                                        result = 1;
                                        return;
                                    }
                                } else {

                                    try {
                                        if (mPrinter.getIO() instanceof SerialAPI) {
                                            ((SerialAPI) mPrinter.getIO())
                                                    .setNeedOutTime(false);
                                        }

                                        // 4000 / 2 evaluates to 2000 and is passed as the third
                                        // argument. An IOException from this call is only printed,
                                        // and the loop goes on.
                                        int i1 = mPrinter.printRasterBitmap(
                                                photoBmp, false,
                                                4000 / 2, false, cb_print_bitmap_check.isChecked());

                                        if (i1 != 0) {
                                            result = 1;
                                            return;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                            SystemClock.sleep(time);
                        }
                    } catch (NumberFormatException e) {
                        result = -2;
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = 1;
                    } finally {
                        handler.sendEmptyMessage(result);
                    }
                }

            }
        };
        new Thread(runnable).start();
    }

    /**
     * Prints bmp in horizontal strips of 120 rows. A 300-row image gives 300 / 120 = 2 full strips
     * plus one for the 60-row remainder: rows 0-119, 120-239 and 240-299. Returns -1 if a strip
     * throws IOException, stopping there, and 0 otherwise.
     */
    public int cut(Bitmap bmp) {
        int startRow = 0;
        int blockHeight = 120;
        int ret = 0;
        int part = bmp.getHeight() / blockHeight;
        if (bmp.getHeight() % blockHeight != 0) {
            part++;
        }

        for (int i = 0; i < part; i++) {
            // Only the final strip can be shorter, and shrinking blockHeight keeps createBitmap
            // inside the source height.
            if (startRow + blockHeight > bmp.getHeight()) {
                blockHeight = bmp.getHeight() - startRow;
            }
            Bitmap cutBitmap = Bitmap.createBitmap(bmp, 0, startRow,
                    bmp.getWidth(), blockHeight);
            startRow += blockHeight;
            try {
                mPrinter.printRasterBitmap(cutBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                ret = -1;
                break;
            }
        }
        return ret;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == openfileDialogId) {
            // Icon map for the file dialog, keyed by entry. The dialog is limited to the ".bin;"
            // suffix list and passes the chosen path to firmwareUpdate.
            Map<String, Integer> images = new HashMap<String, Integer>();
            images.put("/sdcard/", R.drawable.filedialog_root);
            images.put("..", R.drawable.filedialog_folder_up);
            images.put(".", R.drawable.filedialog_folder);
            images.put("bin", R.drawable.ic_launcher);
            images.put("", R.drawable.filedialog_root);
            dialog = OpenFileDialog.createDialog(id, this, "open",
                    new OpenFileDialog.CallbackBundle() {
                        @Override
                        public void callback(Bundle bundle) {
                            String filepath = bundle.getString("path");
                            firmwareUpdate(filepath);
                        }
                    }, ".bin;", images);
        }
        return dialog;
    }

    private void progressRun() {
        // Each call creates a new non-cancelable spinner and replaces the field, so the handler
        // dismisses only the latest one. printText and printBitmap check isShowing first so
        // dialogs do not stack.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.print_posing);
        progressDialog.setMessage("Please waiting...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void progressUpdate() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.print_posing);
        progressDialog.setMessage("updating...");
        // Uses the horizontal style with the default maximum of 100, which matches onFirmware
        // closing the dialog when progress reaches 100.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void firmwareUpdate(final String filepath) {
        // The listener is registered and the dialog created before the worker starts, because
        // onFirmware writes progress into progressDialog as soon as updateFirmware reports it.
        mPrinter.setmFirmwareListener(this);
        progressUpdate();
        runnable = new Runnable() {
            @Override
            public void run() {
                File file = new File(filepath);
                int updateFirmware = mPrinter.updateFirmware(file);
                if (updateFirmware == 0) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        };
        new Thread(runnable).start();
    }

    private byte[] fileGetBytes() {
        InputStream fis = null;
        byte[] b = null;
        try {
            // Reads an asset into an array sized by available() before reading, copying in
            // 1000-byte chunks at offset j. Returns null if opening or reading throws, and an
            // empty array if closing throws; sendFile skips both.
            fis = getAssets().open("");
            int length = fis.available();
            b = new byte[length];
            int j = 0;
            byte[] c = new byte[1000];
            int count;
            while ((count = fis.read(c)) != -1) {
                System.arraycopy(c, 0, b, j, count);
                j += count;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(e.getMessage());
                b = new byte[0];
            }
        }
        return b;
    }

    private void sendFile() {
        mPrinter.setmFirmwareListener(this);
        runnable = new Runnable() {
            @Override
            public void run() {
                byte[] bytes = fileGetBytes();
                if (bytes != null && bytes.length > 0) {
                    // The serial timeout is turned off before the raw write, and an empty or
                    // unreadable file posts nothing to the handler.
                    if (mPrinter.getIO() instanceof SerialAPI) {
                        SerialAPI io = (SerialAPI) mPrinter.getIO();
                        io.setNeedOutTime(false);
                    }
                    // Passes -1 as the last writeIO argument. A result of 0 is reported as success
                    // and any other value as failure.
                    int writeIO = mPrinter.writeIO(bytes, 0, bytes.length, -1);
                    if (writeIO == 0) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Splits the trimmed input at the start offsets of pattern matches and sends alternate pieces
     * as plain text and as hex, with 500 ms pauses between pieces. Zero or one match prints the
     * whole string as text. More matches need at least four characters, and exactly two or four
     * offsets pick a split, with each hex piece ending two characters past its last offset.
     */
    public boolean textHex(String data) throws UnsupportedEncodingException {
        if (data == null || "".equals(data)) {
            return false;
        }
        data = data.trim();
        int length = data.length();
        String regex = "";
        //   创建 Pattern 对象
        Pattern r = Pattern.compile(regex);
        //   现在创建 matcher 对象
        Matcher m = r.matcher(data);
        int count = 0;
        ArrayList list = new ArrayList();
        // Each match's start index is stored in order as a boxed Integer, which the casts below
        // read back.
        while (m.find()) {
            count++;
            Log.i("log", "textHex1: start" + m.start());
            list.add(m.start());
        }
        if (count <= 1 && !"".equals(data)) {
            boolean s = mPrinter.printString(data, "", false) == 0;
            return s;
        } else {
            if (length < 4) {
                return false;
            }

            if (list.size() == 2) {
                Integer s = (Integer) list.get(0);
                Integer e = (Integer) list.get(1);
                // With two offsets s and e, the branch depends on whether there is text before s
                // (s > 0) and whether e + 1 is the last index. For a 10-character input with s = 3
                // and e = 7, e + 1 = 8 is below 9, so the three-piece branch sends characters 0-2
                // as text, 3-8 as hex and 9 as text.
                if (s > 0 && data.length() - 1 == e + 1) {
                    String data1 = data.substring(0, s);
                    Log.i("log", "textHex1: " + data1);
                    String data2 = data.substring(s, data.length());
                    Log.i("log", "textHex1: " + data2);
                    int ret1 = mPrinter.printString(data1, "", false);
                    if (ret1 == 0) {
                        SystemClock.sleep(500);
                        mPrinter.hexMsg(data2, true);
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }

                }
                // When the first match is at 0 and the second ends the string, the whole input
                // goes out as hex.
                if (s == 0 && data.length() - 1 == e + 1) {
                    mPrinter.hexMsg(data, true);
                    return true;
                }

                // Hex prefix followed by text: the hex piece ends two characters after e, and the
                // rest is printed as text.
                if (s == 0 && e + 1 < data.length() - 1) {
                    String hex = data.substring(0, e + 2);
                    Log.i("log", "textHex1: " + hex);
                    String data3 = data.substring(e + 2);
                    int ret1;
                    ret1 = mPrinter.hexMsg(hex, true);
                    if (ret1 == 0) {
                        SystemClock.sleep(500);
                        ret1 = mPrinter.printString(data3, "", false);
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }

                    Log.i("log", "textHex1: " + data3);
                    return true;
                }

                if (s > 0 && e + 1 < data.length() - 1) {
                    String data1 = data.substring(0, s);
                    Log.i("log", "textHex1: " + data1);
                    String data2 = data.substring(s, e + 2);
                    String data3 = data.substring(e + 2);
                    Log.i("log", "textHex1: " + data2);
                    Log.i("log", "textHex1: " + data3);

                    int ret1 = mPrinter.printString(data1, "", false);
                    if (ret1 == 0) {
                        SystemClock.sleep(500);
                        mPrinter.hexMsg(data2, true);
                        if (!"".equals(data3)) {
                            SystemClock.sleep(500);
                            mPrinter.printString(data3, "", false);
                        }
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                    return true;

                }


            }

            if (list.size() == 4) {
                int ret1;
                String data1 = "";
                String data2 = "";
                String data3 = "";
                String data4 = "";
                // With four offsets, the first hex piece runs to list[1] + 2 and the second starts
                // at list[2]. When list[3] + 1 is the last index, the second hex piece runs to the
                // end; otherwise it ends at list[3] + 2 and a trailing text piece follows.
                if ((Integer) list.get(3) + 1 == data.length() - 1) {
                    data1 = data.substring(0, (Integer) list.get(1) + 2);
                    data2 = data.substring((Integer) list.get(1) + 2, (Integer) list.get(2));
                    data3 = data.substring((Integer) list.get(2));
                } else if ((Integer) list.get(3) + 1 < data.length() - 1) {
                    data1 = data.substring(0, (Integer) list.get(1) + 2);
                    data2 = data.substring((Integer) list.get(1) + 2, (Integer) list.get(2));
                    data3 = data.substring((Integer) list.get(2), (Integer) list.get(3) + 2);
                    data4 = data.substring((Integer) list.get(3) + 2);
                }

                ret1 = mPrinter.hexMsg(data1, true);
                if (ret1 == 0) {
                    SystemClock.sleep(500);
                    ret1 = mPrinter.printString(data2, "", false);
                    // A text piece that returns -1 stops the sequence and returns false without
                    // posting to the handler.
                    if (ret1 == -1) {
                        return false;
                    }
                    if (!"".equals(data3)) {
                        SystemClock.sleep(500);
                        mPrinter.hexMsg(data3, true);
                    }

                    if (!"".equals(data4)) {
                        SystemClock.sleep(500);
                        ret1 = mPrinter.printString(data4, "", false);
                        if (ret1 == -1) {
                            return false;
                        }
                    }
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }

                return true;
            }

        }


        // Input that the branches above do not return for is printed as plain text.
        int printString = mPrinter.printString(data, "", false);
        return printString == 0;
    }

    /**
     * 连接状态显示，若连接不存在，则提示未连接
     */
    public boolean isConnect() {
        // With the check disabled, this returns true without posting anything. Otherwise a
        // disconnected printer posts NO_CONNECT, so callers only need to return; the handler shows
        // the message and closes any open dialog.
        if (!isCheckConnect) {
            return true;
        }
        boolean bConncetion = mPrinter.isConnect();
        if (!bConncetion) {
            handler.sendEmptyMessage(NO_CONNECT);
        }

        return bConncetion;
    }

    @Override
    public void onFirmware(final int progress, final int code) {
        // Code 0 carries progress, and the dialog closes at 100; codes -1 and -2 close it and show
        // a toast. The toasts go through runOnUiThread, while the dialog calls are made directly
        // on the calling thread.
        if (code == 0) {
            progressDialog.setProgress(progress);
            if (progress == 100 && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else if (code == -1) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "未能读取到数据", Toast.LENGTH_LONG)
                            .show();
                }
            });


        } else if (code == -2) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "",
                            Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    private UsbBroadCastReceiver mUsbBroadCastReceiver;
    private UsbBroadCastReceiver mUsbBroadCastReceiver1;

    /**
     * Handles only attach and detach. On detach with a device extra, the printer is disconnected
     * only when its current interface is USB or native USB.
     */
    private class UsbBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.i("action", action);
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice usbDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (usbDevice != null) {
                    InterfaceAPI io = PrinterAPI.getInstance().getIO();
                    if (io instanceof USBAPI || io instanceof UsbNativeAPI) {
                        PrinterAPI.getInstance().disconnect();
                        Toast.makeText(MainActivity.this, "", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // Attaching a device while disconnected starts a USB connect on a worker thread,
                // because onReceive runs on the main thread. The result toast is posted back with
                // runOnUiThread.
                if (!PrinterAPI.getInstance().isConnect()) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            USBAPI usbapi = new USBAPI(MainActivity.this);
                            String mess = "";
                            if (PrinterAPI.getInstance().connect(usbapi) == 0) {
                                mess = "";
                            } else {
                                mess = "";
                            }

                            final String finalMess = mess;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, finalMess, Toast.LENGTH_LONG).show();
                                }
                            });


                        }
                    };
                    new Thread(runnable).start();
                }
            }
        }

    }

    /**
     * Starts a poller that, every 500 ms until onDestroy sets statusFlag, asks for the printing
     * status with argument 5 while connected and logs one branch for each of 0, 1, 2 and any other
     * value.
     */
    public void startState() {
        Thread thread = new Thread(new StateThread());
        thread.start();
    }

    class StateThread implements Runnable {

        @Override
        public void run() {
            while (!statusFlag) {
                if (mPrinter.isConnect()) {
                    int status = mPrinter.getStatusForPrinting(5);
                    if (status == 1) {
                        Logger.i("");
                    } else if (status == 2) {
                        Logger.i("");
                    } else if (status == 0) {
                        Logger.i("");
                    } else {
                        Logger.i("");
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending handler messages are removed first, so no queued result reaches the views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (mPrinter != null) {
            mPrinter.disconnect();
            // The printer is disconnected and the field set to null, so later code here must not
            // expect mPrinter to be present.
            mPrinter = null;
            Logger.i("资源已经关闭");
        }

        if (mUsbBroadCastReceiver != null) {
            unregisterReceiver(mUsbBroadCastReceiver);
        }

        if (mUsbBroadCastReceiver1 != null) {
            unregisterReceiver(mUsbBroadCastReceiver1);
        }

        // Setting statusFlag ends the StateThread loop once its current 500 ms sleep finishes.
        statusFlag = true;

    }


}
