/*
 * Builds barcode images with ZXing from user text and size, shows each in an image view, and sends
 * it to a printer through the PrinterAPI singleton on a background thread. The transform button
 * parses the width and height, calls encode, and prints the bitmap only when one is returned. The
 * cut button cuts paper only while connected. The third button forces the QR entry, encodes two
 * fixed strings, joins them side by side with combineBitmap and prints the joined image.
 */
package com.talrenia.yk_printer_test;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.talrenia.yk_printer_test.utils.UIUtils;
import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.log.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ZxingActivity extends ActionBarActivity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private Spinner sp_code_type;
	private int width=0;
	private int height=0;
	ImageView ivShow;
	/**
	 * Spinner entries; their order must match the case numbers in encode's switch, because encode
	 * maps the selected position, not the text.
	 */
	private String[] codeStrings=UIUtils.getStringArr(R.array.codeType);
	private int codeType=1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing);
		sp_code_type=(Spinner) findViewById( R.id.sp_code_type );
		ArrayAdapter<String> codeTypeAdapter=new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item,android.R.id.text1,codeStrings );
		 sp_code_type.setAdapter(codeTypeAdapter);
		 final EditText etText=(EditText) findViewById(R.id.et_text);
		 Button btnTransform=(Button) findViewById( R.id.btn_transform );
		 ivShow=(ImageView)findViewById(R.id.iv_show );
		 final EditText etWidth=(EditText)findViewById(R.id.et_width );
		 final EditText etHeight=(EditText)findViewById(R.id.et_height );
		 btnTransform.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				// An empty or non-numeric width or height field only shows a toast. encode returns
				// null when the content length does not suit the chosen format or ZXing rejects
				// the input.
				final Bitmap bitmap;
				try {
					bitmap = encode( etText.getText().toString(), Integer.parseInt(etWidth.getText().toString()),Integer.parseInt(etHeight.getText().toString()));
				} catch (NumberFormatException e) {
					UIUtils.showToast(UIUtils.getString(R.string.error_param));
					return;
				}
				if(bitmap==null){
					Log.i(TAG, "图片生成异常");
				}else{
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						int bytes=0;
						try {
							bytes = PrinterAPI.getInstance().printRasterBitmap( bitmap, false, 2000, false, false );
						} catch (IOException e) {
							e.printStackTrace();
							// Setting -1 marks the I/O failure so the non-zero check below reports
							// it with the failure toast.
							bytes = -1;
						}
						Log.i(TAG, " "+bytes);
						if (bytes != 0) {
							UIUtils.showToast(UIUtils.getString(R.string.func_failed));
						}
					}
				}).start();
				}
			}
		} );
		 findViewById( R.id.btn_cut ).setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick( View v ) {
					// When not connected the click does nothing.
					if(PrinterAPI.getInstance().isConnect()){
						PrinterAPI.getInstance().cutPaper(66,0);
					}
				}
			} );
		 findViewById( R.id.btn_com ).setOnClickListener( new View.OnClickListener() {
			 @Override
			 public void onClick( View v ) {
			 	// Position 4 is QR_CODE in encode's switch; selecting it first makes both encode
			 	// calls below produce QR codes.
			 	sp_code_type.setSelection( 4 );
			 	Bitmap bit1=encode( "HF86385845107",280, 280);
			 	Bitmap bit2=encode( "HF86385845107102538400000006d000000720000000080030723FChQDHUTrFhS9iJcor9DmQ==:**********:1:4:0:義大利Bonomi小麥千層餅:1:59.0義大利Bonomi小麥千層餅:1:59.0", 280, 280);
			 	// If each code comes back 280 by 280, the joined image is 560 by 280, under the
			 	// 640 cap.
			 	final Bitmap bigBitmap=combineBitmap(bit1, bit2);
			 	// The printer calls run on a new thread, as the transform's do.
			 	new Thread(new Runnable() {
			 		@Override
			 		public void run() {
			 			try {
			 				PrinterAPI.getInstance().setAlignMode(1);
			 				// The elapsed milliseconds of the raster print are logged after it
			 				// returns.
			 				long startTime=System.currentTimeMillis();
			 				PrinterAPI.getInstance().printRasterBitmap( bigBitmap );
			 				Logger.i("时间差"+(System.currentTimeMillis()-startTime));
			 				
			 			} catch (IOException e) {
			 				e.printStackTrace();
			 			}
			 		}
			 	}).start();
			 }
		 } );
	}
	
	/**
	 * Picks a ZXing format from the spinner position, returning null for lengths that format
	 * cannot take, then renders the BitMatrix as black set modules and white unset ones. For
	 * example, position 2 (EAN-13) with 12 characters returns null without calling ZXing.
	 */
	public Bitmap encode(String contentsToEncode,int width,int height) {
		MultiFormatWriter writer= new MultiFormatWriter();
		Bitmap bitmap=null;
		int contentsLength=contentsToEncode.length();
		// Kept as the format for any position outside 0 to 12, including no selection.
		BarcodeFormat barcodeFormat=BarcodeFormat.CODABAR;
		switch(sp_code_type.getSelectedItemPosition()){
			case 0:
				if(contentsLength!=8){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.EAN_8;
				break;
			case 1:
				if(contentsLength!=8){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.UPC_E;
				break;
			case 2:
				if(contentsLength!=13){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.EAN_13;
				break;
			case 3:
				// UPC-A accepts 11 or 12 characters here.
				if(!(contentsLength==11||contentsLength==12)){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.UPC_A;
				break;
			case 4: 
				barcodeFormat=BarcodeFormat.QR_CODE;
				break;
			case 5:
				if(contentsLength>80){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.CODE_39;
				break;
			case 6:
				if(contentsLength>80){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.CODE_93;
				break;
			case 7:
				// CODE_128 also rejects empty text.
				if(contentsLength>80||contentsLength<1){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.CODE_128;
				break;
			case 8:
				if(contentsLength>80){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.ITF;
				break;
			case 9:
				barcodeFormat=BarcodeFormat.PDF_417;
				break;
			case 10:
				barcodeFormat=BarcodeFormat.CODABAR;
				break;
			case 11:
				if(contentsLength >1675){
					Log.e(TAG, "长度不支持");
					return null;
				}else
				barcodeFormat=BarcodeFormat.DATA_MATRIX;
				break;
			case 12:
				barcodeFormat=BarcodeFormat.AZTEC;
				break;
		}
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.MARGIN, 0);//去除白边
			// Lets formats that read this hint encode non-ASCII text as UTF-8.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix result = writer.encode(contentsToEncode, barcodeFormat, width, height,hints);// 参数顺次为（编码内容，编码类型，生成图片宽度，生成图片高度）
			// ZXing can return a matrix larger than requested when the code does not fit, so the
			// bitmap size comes from the result, not the arguments.
			int bitmapWidth = result.getWidth();
			this.width=bitmapWidth;
			int bitmapHeight = result.getHeight();
			this.height=bitmapHeight;
			int[] pixels = new int[bitmapWidth * bitmapHeight];// 图像数据
			Logger.i("width :"+bitmapWidth);
			Logger.i("height :"+bitmapHeight);
			for (int y = 0; y < bitmapHeight; y++) {
				for (int x = 0; x < bitmapWidth; x++) {
					if (result.get(x, y)) {
						// Row-major index: in a 280-wide matrix, module (3, 2) lands at 2 * 280 +
						// 3 = 563.
						pixels[y * bitmapWidth + x] = 0xff000000;
					} else {
						pixels[y * bitmapWidth + x] = 0xffffffff;
					}
				}
			}
			bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight,Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
			// encode is called from click handlers on the UI thread, so the view can be updated
			// here.
			ivShow.setImageBitmap(bitmap);
		} catch (IllegalArgumentException iae) {
			// Contents a format rejects end here with null; a WriterException falls through with
			// bitmap still null, so it also returns null.
			Log.e(TAG, iae.getMessage());
			return null;
		} catch (WriterException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	/* 两张图左右拼接，总宽度不超过640 */public Bitmap combineBitmap(Bitmap bitmap1, Bitmap bitmap2) {    
		   Bitmap bitmap;
		   final int resultWidth = 640;
		   // Width is capped at 640 while bitmap2 is still drawn at x = bitmap1's width, so 400 +
		   // 300 gives 640 and drops bitmap2's last 60 columns.
		   int TotalWidth = bitmap1.getWidth()+bitmap2.getWidth();
		   if(TotalWidth>resultWidth){
			   TotalWidth=resultWidth;
		   }
		      
		   // The taller image sets the height; the area below the shorter one is left unpainted.
		   int resultHeight = bitmap1.getHeight() > bitmap2.getHeight() ? bitmap1.getHeight()    
		         : bitmap2.getHeight();
		    
		   bitmap = Bitmap.createBitmap(TotalWidth,    
		         resultHeight, Bitmap.Config.RGB_565);    
		       
		   Canvas canvas = new Canvas(bitmap);    
		   canvas.drawBitmap(bitmap1, 0, 0, null);
		   canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);
		    
		   return bitmap;   
		  }    
}
