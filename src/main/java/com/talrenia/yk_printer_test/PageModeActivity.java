/*
 * Prints a test layout in the printer's page mode. The print button enters page mode, reads an
 * area (x, y, width, height) from four fields and sets that area. It then prints the same QR code
 * twice, with a relative shift of 20 between them, prints the page, returns to standard mode and
 * resets direction and alignment. onDestroy also switches the printer to standard mode, so leaving
 * the screen ends page mode even if printing stopped part way.
 */
package com.talrenia.yk_printer_test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.briletro.print.escpos.PrinterAPI;

public class PageModeActivity extends Activity {

	private EditText tvHeight, tvWidth, tvX, tvY;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_mode);
		
		tvHeight = (EditText) findViewById(R.id.et_height);
		tvX = (EditText) findViewById(R.id.et_x);
		tvY = (EditText) findViewById(R.id.et_y);
		tvWidth = (EditText) findViewById(R.id.et_width);
		
		findViewById(R.id.btn_cut).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sends a full cut on each tap, with no connection check.
				PrinterAPI.getInstance().fullCut();
			}
		});
		
		findViewById(R.id.btn_print).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Page mode is entered before the fields are parsed. When parsing fails, a toast
				// says so and the method returns with the printer still in page mode, and
				// onDestroy switches it back.
				PrinterAPI.getInstance().pageMode();
				// Fixed data encoded into both QR codes.
				String barcode = "11111111";
				int x = 0, y = 0, width = 0, height = 0;
				try {
					x = Integer.parseInt(tvX.getText().toString().trim());
					y = Integer.parseInt(tvY.getText().toString().trim());
					width = Integer.parseInt(tvWidth.getText().toString().trim());
					height = Integer.parseInt(tvHeight.getText().toString().trim());
				} catch (Exception e) {
					Toast.makeText(PageModeActivity.this, R.string.error_param, Toast.LENGTH_SHORT).show();
					return;
				}
				// The area and both QR codes are sent only after all four numbers parse.
				PrinterAPI.getInstance().printBackFlow(30);
				PrinterAPI.getInstance().pageModeArea(x, y, width, height);
				PrinterAPI.getInstance().printQRCode(barcode, 0x0B, false);
				PrinterAPI.getInstance().setRelativePosition( 20, 0);
				PrinterAPI.getInstance().printQRCode(barcode, 0x0B, false);
				PrinterAPI.getInstance().printAndBackToStd();
				PrinterAPI.getInstance().pageSelectDirection(0);
				PrinterAPI.getInstance().setAlignMode(0);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PrinterAPI.getInstance().standardMode();
	}
}
