/*
 * Reads the printer's two 8-bit switch values, shows each as a number and mirrors its bits onto
 * sixteen on-screen switches. A switch is checked when its bit is 0. The send button turns the
 * switches back into bits, packs them into two bytes on a worker thread and sends them in one
 * 14-byte command. The result goes back through a Handler to the UI thread, which closes the
 * progress dialog and shows a toast. setViews must run before the read and the listeners, because
 * both use the fields it assigns.
 */
package com.talrenia.yk_printer_test;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.log.Logger;

public class DipSetActivity extends ActionBarActivity {
  
	private Switch sw1_8, sw1_7, sw1_6, sw1_5, sw1_4, sw1_3, sw1_2, sw1_1;
	private Switch sw2_8, sw2_7, sw2_6, sw2_5, sw2_4, sw2_3, sw2_2, sw2_1;
	private Runnable runnable;
	private Button buttonSendOrder, buttonZJ;
	
	private TextView tvSwitch1Value, tvSwitch2Value;
	
	/**
	 * One entry per switch, with index 0 holding bit 0x01. An entry is 0 when its switch is
	 * checked. The arrays are static, so every instance shares them, but switchCheck overwrites
	 * all sixteen entries before each send, so these starting values never reach the printer.
	 */
	private static int[] sw1 = {1, 1, 1, 1, 1, 1, 1, 1};
	private static int[] sw2 = {1, 1, 1, 1, 1, 1, 1, 2};
	/**
	 * Reused on every send; run() rewrites all 14 bytes each time.
	 */
	byte[] cmd = new byte[14];
	private ProgressDialog progressDialog;
	
	private int serialFlowControl = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dip_set);
		setViews();
		getPrinterSwitchValue();
		setListeners();
	}
	
	/**
	 * Does nothing when the printer is not connected, so the switches keep whatever state they
	 * had. A negative value is logged but still shown and applied; for -1 every bit is set, so all
	 * sixteen switches end up unchecked.
	 */
	private void getPrinterSwitchValue(){
		if(PrinterAPI.getInstance().isConnect()){
			int value1 = PrinterAPI.getInstance().getSwitch1Value();
			if(value1 < 0){
				Logger.i("值获取错误");
			}
			tvSwitch1Value.setText(" " + value1);
			
			int value2 = PrinterAPI.getInstance().getSwitch2Value();
			if(value2 < 0){
				Logger.i("值获取错误");
			}
			tvSwitch2Value.setText(" " + value2);
			
			// Example: value1 = 0x05 leaves sw1_1 and sw1_3 unchecked and the other six checked.
			setValue(value1, 0x01, sw1_1);
			setValue(value1, 0x02, sw1_2);
			setValue(value1, 0x04, sw1_3);
			setValue(value1, 0x08, sw1_4);
			setValue(value1, 0x10, sw1_5);
			setValue(value1, 0x20, sw1_6);
			setValue(value1, 0x40, sw1_7);
			setValue(value1, 0x80, sw1_8);
			
			setValue(value2, 0x01, sw2_1);
			setValue(value2, 0x02, sw2_2);
			setValue(value2, 0x04, sw2_3);
			setValue(value2, 0x08, sw2_4);
			setValue(value2, 0x10, sw2_5);
			setValue(value2, 0x20, sw2_6);
			setValue(value2, 0x40, sw2_7);
			setValue(value2, 0x80, sw2_8);
		}
	}
	/**
	 * Checks the switch when the masked bit is 0 and unchecks it when the bit is set.
	 */
	private void setValue(int value, int binary, Switch ss){
		if((value & binary) == 0){
			ss.setChecked(true);
		}else{
			ss.setChecked(false);
		}
	}
	

	private void progressRun(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("提示:");
		progressDialog.setMessage("Please waiting...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void setViews(){
		tvSwitch1Value = (TextView) findViewById(R.id.tv_sw1_value);
		tvSwitch2Value = (TextView) findViewById(R.id.tv_sw2_value);
		
		// Lets the user read the values from the printer again and redraw the switches.
		findViewById(R.id.button_get_value).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getPrinterSwitchValue();
			}
		});
		
		sw1_1 = (Switch) findViewById(R.id.switch1);
		sw1_2 = (Switch) findViewById(R.id.switch2);
		sw1_3 = (Switch) findViewById(R.id.switch3);
		sw1_4 = (Switch) findViewById(R.id.switch4);
		sw1_5 = (Switch) findViewById(R.id.switch5);
		sw1_6 = (Switch) findViewById(R.id.switch6);
		sw1_7 = (Switch) findViewById(R.id.switch7);
		sw1_8 = (Switch) findViewById(R.id.switch8);

		sw2_1 = (Switch) findViewById(R.id.switch2_1);
		sw2_2 = (Switch) findViewById(R.id.switch2_2);
		sw2_3 = (Switch) findViewById(R.id.switch2_3);
		sw2_4 = (Switch) findViewById(R.id.switch2_4);
		sw2_5 = (Switch) findViewById(R.id.switch2_5);
		sw2_6 = (Switch) findViewById(R.id.switch2_6);
		sw2_7 = (Switch) findViewById(R.id.switch2_7);
		sw2_8 = (Switch) findViewById(R.id.switch2_8);
		
		buttonSendOrder = (Button) findViewById(R.id.button_send_order);
		buttonZJ = (Button) findViewById(R.id.button_zj);
	}
	
	private void setListeners(){
		buttonSendOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchCheck();
			}
		});
		
		buttonZJ.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(PrinterAPI.getInstance().isConnect()){
					PrinterAPI.getInstance().selfTestPage();
				}
			}
		});
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper. Messages
	 * sent from the worker thread are handled there, which is why the dialog and toasts are
	 * handled here and not in the Runnable. Any what other than 0 or 1 is ignored.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// progressRun assigns progressDialog before the worker thread starts, so it is set
				// when this message arrives.
				progressDialog.dismiss();
				Toast.makeText(DipSetActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				progressDialog.dismiss();
				Toast.makeText(DipSetActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * the switch check
	 */
	protected void switchCheck(){
		// When the printer is disconnected, no dialog is shown and nothing is sent.
		if (PrinterAPI.getInstance().isConnect()) {
			progressRun();
			// A checked switch becomes 0, the reverse of setValue, so reading the values and
			// sending them straight back leaves them unchanged.
			if (sw1_1.isChecked()) {
				sw1[0] = 0;
			} else {
				sw1[0] = 1;
			}
			if (sw1_2.isChecked()) {
				sw1[1] = 0;
			} else {
				sw1[1] = 1;
			}
			if (sw1_3.isChecked()) {
				sw1[2] = 0;
			} else {
				sw1[2] = 1;
			}
			if (sw1_4.isChecked()) {
				sw1[3] = 0;
			} else {
				sw1[3] = 1;
			}
			if (sw1_5.isChecked()) {
				sw1[4] = 0;
			} else {
				sw1[4] = 1;
			}
			if (sw1_6.isChecked()) {
				sw1[5] = 0;
			} else {
				sw1[5] = 1;
			}
			if (sw1_7.isChecked()) {
				sw1[6] = 0;
			} else {
				sw1[6] = 1;
			}
			if (sw1_8.isChecked()) {
				sw1[7] = 0;
			} else {
				sw1[7] = 1;
			}
			if (sw2_1.isChecked()) {
				sw2[0] = 0;
			} else {
				sw2[0] = 1;
			}
			if (sw2_2.isChecked()) {
				sw2[1] = 0;
			} else {
				sw2[1] = 1;
			}
			if (sw2_3.isChecked()) {
				sw2[2] = 0;
			} else {
				sw2[2] = 1;
			}
			if (sw2_4.isChecked()) {
				sw2[3] = 0;
			} else {
				sw2[3] = 1;
			}
			if (sw2_5.isChecked()) {
				sw2[4] = 0;
			} else {
				sw2[4] = 1;
			}
			if (sw2_6.isChecked()) {
				sw2[5] = 0;
			} else {
				sw2[5] = 1;
			}
			if (sw2_7.isChecked()) {
				sw2[6] = 0;
			} else {
				sw2[6] = 1;
			}
			if (sw2_8.isChecked()) {
				sw2[7] = 0;
			} else {
				sw2[7] = 1;
			}
			runnable = new Runnable() {
				
				@Override
				public void run() {
					// Example: only sw1_1 checked gives {0,1,1,1,1,1,1,1}, which sums to 254; the
					// byte cast turns it into -2, and that is what the log shows.
					byte swt1 = (byte) ((sw1[7] * 128) + (sw1[6] * 64) + (sw1[5] * 32) + (sw1[4] * 16) + (sw1[3] * 8)
							+ (sw1[2] * 4) + (sw1[1] * 2) + (sw1[0] * 1));
					byte swt2 = (byte) ((sw2[7] * 128) + (sw2[6] * 64) + (sw2[5] * 32) + (sw2[4] * 16) + (sw2[3] * 8)
							+ (sw2[2] * 4) + (sw2[1] * 2) + (sw2[0] * 1));
					// The two 7-byte groups are the same except for byte 5 (0x00 in the first,
					// 0x01 in the second) and the payload in bytes 6 and 13.
					cmd[0] = 0x1D;
					cmd[1] = 0x28;
					cmd[2] = 0x42;
					cmd[3] = 0x02;
					cmd[4] = 0x00;
					cmd[5] = 0x00;
					cmd[6] = swt1;
					cmd[7] = 0x1D;
					cmd[8] = 0x28;
					cmd[9] = 0x42;
					cmd[10] = 0x02;
					cmd[11] = 0x00;
					cmd[12] = 0x01;
					cmd[13] = swt2;
					Log.i("info", "cmd[6]" + cmd[6]);
					Log.i("info", "cmd[13]" + cmd[13]);
					// A return of 0 posts message 0 (success); any other value posts message 1.
					// Either way the handler dismisses the non-cancelable dialog.
					if(PrinterAPI.getInstance().sendOrder(cmd) == 0){
						handler.sendEmptyMessage(0);
					}
					else{
						handler.sendEmptyMessage(1);
					}
				}
			};
			new Thread(runnable).start();
		}
	}

}
