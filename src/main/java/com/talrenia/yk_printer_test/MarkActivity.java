/*
 * Sends mark (label) settings and single test commands to the connected printer. A spinner picks
 * one of two printer types and stores it in the static printerType, which the set button passes to
 * markLengthSet. The set button also passes five numbers parsed from text fields and a flag chosen
 * by the radio buttons. Two more buttons each send a 10-byte command that carries a typed value
 * divided by 4, split into low and high bytes. Most buttons first check isConnect. Some show a
 * toast when the printer is disconnected; the others do nothing.
 */
package com.talrenia.yk_printer_test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.talrenia.yk_printer_test.utils.UIUtils;
import com.briletro.print.escpos.PrinterAPI;

public class MarkActivity extends Activity {

	private Spinner spinnerPrinterType;
	public static final int PRINTER_TYPE_ONE = 1;
	public static final int PRINTER_TYPE_TWO = 2;
	/**
	 * Static, so the choice is kept across instances. It stays 0 until a spinner callback sets it.
	 */
	public static int printerType = 0;

	private ProgressDialog progressDialog;
	private String[] printer_type_string = {"针式打印机", "热敏打印机"};

	private boolean isPrinterType = false;

	private Button buttonMarkTest, buttonSetTest, buttonMarkSet;
	
	private EditText edit_TL;
	private EditText edit_PL;
	private EditText edit_QO;
	private EditText edit_CL;
	private EditText edit_LO;

	// dialog id is 0
	private static int openfileDialogId = 0;

	private RadioButton radioButtonOne, radioButtonTwo;
	private EditText mGsOne, mGsTwo;
	
	private int serialFlowControl = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mark);
		
		edit_TL = (EditText) findViewById(R.id.edit_ticket_length);
		edit_PL = (EditText) findViewById(R.id.edit_print_length);
		edit_QO = (EditText) findViewById(R.id.edit_QO);
		edit_CL = (EditText) findViewById(R.id.edit_cut_length);
		edit_LO = (EditText) findViewById(R.id.edit_LO);
		radioButtonOne = (RadioButton) findViewById(R.id.radioButton_one);
		radioButtonTwo = (RadioButton) findViewById(R.id.radioButton_two);
		radioButtonOne = (RadioButton) findViewById(R.id.radioButton_one);
		radioButtonTwo = (RadioButton) findViewById(R.id.radioButton_two);
		spinnerPrinterType = (Spinner) findViewById(R.id.spinner_printer_type);
		mGsOne = (EditText) findViewById(R.id.et_gs_1);
		mGsTwo = (EditText) findViewById(R.id.et_gs_2);
		
		ArrayAdapter<String> adapterTemp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				printer_type_string);
		adapterTemp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPrinterType.setAdapter(adapterTemp);
		spinnerPrinterType.setVisibility(View.VISIBLE);
		// The adapter is built from printer_type_string, so comparing the selected text with that
		// array maps the first entry to PRINTER_TYPE_ONE and the second to PRINTER_TYPE_TWO.
		spinnerPrinterType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String sInfo = parent.getItemAtPosition(position).toString();
				if (sInfo.equals(printer_type_string[0])) {
					printerType = PRINTER_TYPE_ONE;
				} else if (sInfo.equals(printer_type_string[1])) {
					printerType = PRINTER_TYPE_TWO;
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Falls back to the first type when the selection is cleared.
				printerType = PRINTER_TYPE_ONE;
			}
		});
		buttonMarkTest = (Button) findViewById(R.id.button_mark_test);
		buttonMarkTest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (PrinterAPI.getInstance().isConnect()) {
					PrinterAPI.getInstance().markDefalut();
				}
			}
		});

		buttonMarkSet = (Button) findViewById(R.id.button_mark_set);
		buttonMarkSet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These values are parsed before the connection check runs. A field that is empty
				// or not a number sends nothing.
				Integer editTL, editPL, editQO, editCL, editLO;
				try {
					editTL = Integer.parseInt(edit_TL.getText().toString().trim());
					editPL = Integer.parseInt(edit_PL.getText().toString().trim());
					editQO = Integer.parseInt(edit_QO.getText().toString().trim());
					editCL = Integer.parseInt(edit_CL.getText().toString().trim());
					editLO = Integer.parseInt(edit_LO.getText().toString().trim());
				} catch (NumberFormatException e) {
					Toast.makeText(MarkActivity.this, "请输入数字", Toast.LENGTH_LONG).show();
					return;
				}
				if (!PrinterAPI.getInstance().isConnect()) {
					Toast.makeText(MarkActivity.this, UIUtils.getString(R.string.no_connect), Toast.LENGTH_LONG).show();
					return;
				}
				// The fields are passed in the order QO, LO, PL, TL, CL, which is not the order
				// they are parsed in. If neither radio button is checked, nothing is sent.
				if (radioButtonOne.isChecked()) {
					// 单标
					PrinterAPI.getInstance().markLengthSet(printerType, 0x00, editQO, editLO, editPL, editTL, editCL);
				} else if (radioButtonTwo.isChecked()) {
					// 双标
					PrinterAPI.getInstance().markLengthSet(printerType, 0x01, editQO, editLO, editPL, editTL, editCL);
				}

			}
		});
		
		buttonSetTest = (Button) findViewById(R.id.button_set_test);
		buttonSetTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PrinterAPI.getInstance().isConnect()){
					PrinterAPI.getInstance().pointTest();
				}
			}
		});
		
		findViewById(R.id.button_cut).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(PrinterAPI.getInstance().isConnect()){
					// Unlike the mark test and point test buttons, this one tells the user when
					// the printer is disconnected.
					PrinterAPI.getInstance().cutPaper(0x42, 0);
				}else{
					Toast.makeText(MarkActivity.this, UIUtils.getString(R.string.no_connect), Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.button_study).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (PrinterAPI.getInstance().isConnect()) {
					PrinterAPI.getInstance().sendOrder(new byte[]{0x1b, 0x41, 0x01});
				}
			}
		});
		findViewById(R.id.btn_gs_1_set).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PrinterAPI.getInstance().isConnect()){
					// Bytes 7 and 8 are placeholders that are overwritten below with the typed
					// value. This array differs from the one in the second button only at byte 5
					// (1 here, 2 there).
					byte[] data = new byte[]{29, 40, 70, 4, 00, 1, 00, 00, 00, 0x0A};
					String string = mGsOne.getText().toString();
					if (string.length() <= 0) {
						Toast.makeText(MarkActivity.this, "请输入值", Toast.LENGTH_LONG).show();
						return;
					}
					try {
						// Unlike the mark set fields, this text is not trimmed, so surrounding
						// spaces make the parse fail and show the number toast.
						int value = Integer.parseInt(string);
						// The value is divided by 4 with truncation, then split into a low and a
						// high byte. Example: 2000 gives 500, so tl = 244 and th = 1, while 1002
						// gives 250, so tl = 250 and th = 0. Above 262143 the high byte keeps only
						// its low 8 bits.
						byte tl = (byte) ((value / 4) % 256);
						byte th = (byte) ((value / 4) / 256);
						data[7] = tl;
						data[8] = th;
						PrinterAPI.getInstance().sendOrder(data);
					} catch (NumberFormatException e) {
						Toast.makeText(MarkActivity.this, "请输入数字", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(MarkActivity.this, UIUtils.getString(R.string.no_connect), Toast.LENGTH_LONG).show();
				}
			}
		});
		findViewById(R.id.btn_gs_2_set).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(PrinterAPI.getInstance().isConnect()){
					// Same encoding as the first button, but selects 2 at byte 5 and reads the
					// second field.
					byte[] data = new byte[]{29, 40, 70, 4, 00, 2, 00, 00, 00, 0x0A};
					String string = mGsTwo.getText().toString();
					if(string.length() <= 0){
						Toast.makeText(MarkActivity.this, "请输入值", Toast.LENGTH_LONG).show();
						return;
					}
					try{
						int value = Integer.parseInt(string);
						byte tl = (byte) ((value / 4) % 256);
						byte th = (byte) ((value / 4) / 256);
						data[7] = tl;
						data[8] = th;
						PrinterAPI.getInstance().sendOrder(data);
					}catch(NumberFormatException e){
						Toast.makeText(MarkActivity.this, "请输入数字", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(MarkActivity.this, UIUtils.getString(R.string.no_connect), Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
