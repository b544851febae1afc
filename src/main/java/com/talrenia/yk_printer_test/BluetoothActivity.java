/*
 * Shows paired and discovered Bluetooth devices as two groups of an expandable list, lets the user
 * pair with an unpaired device or connect the shared PrinterAPI printer to a paired one, and hands
 * the connected address back when the screen is left. BluetoothAPI callbacks fill and reshape the
 * child map of mBleBluetoothBean, keyed 0 for paired and 1 for available, and then refresh the
 * adapter. Connecting runs on a worker thread that sets intentBack and isNeedInit. Disconnects and
 * Bluetooth turning off clear intentBack and set isNeedInit, so the next search or connect first
 * rebuilds mBluetoothApi through init().
 */
package com.talrenia.yk_printer_test;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrenia.yk_printer_test.adapter.BluetoothAdapter;
import com.talrenia.yk_printer_test.model.BluetoothBean;
import com.talrenia.yk_printer_test.model.BluetoothInfo;
import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.io.BluetoothAPI;
import com.briletro.print.log.Logger;
import com.briletro.print.utils.BluetoothUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * 蓝牙连接界面
 */
public class BluetoothActivity extends Activity implements View.OnClickListener, BluetoothAPI.BluetoothListener {

	private RelativeLayout rlTop;
	private Button btnSearch;
	private Button btnOpen;
	private LinearLayout pbSearchBluetooth;
	private ExpandableListView ebList;
	/**
	 * Holds the group labels and the child map; map keys 0 and 1 are the list's group positions,
	 * and every callback below reads and writes lists through them.
	 */
	private BluetoothBean mBleBluetoothBean;
	private TextView tvStatus;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothAPI mBluetoothApi;
	public static final String EXTRA_ADDRESS = "address";
	/**
	 * Result intent carrying EXTRA_ADDRESS of the connected printer; null whenever no connection
	 * is held, and it is passed to setResult exactly as it is.
	 */
	private Intent intentBack;
	/**
	 * True once the current BluetoothAPI is treated as stale after a disconnect; search and
	 * connect check it and call init() first, which resets it to false.
	 */
	private boolean isNeedInit;

	private boolean isConnected = false;

	/**
	 * Besides binding views, this builds the data model and adapter that onCreate attaches, drops
	 * any printer connection that is still open, and creates the first BluetoothAPI, so it must
	 * run before the adapter is set.
	 */
	private void findViews() {
		rlTop = (RelativeLayout) findViewById(R.id.rl_top);
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnOpen = (Button) findViewById(R.id.btn_open);
		btnOpen.setVisibility(View.GONE);
		btnOpen.setOnClickListener(this);
		pbSearchBluetooth = (LinearLayout) findViewById(R.id.pb_search_bluetooth);
		ebList = (ExpandableListView) findViewById(R.id.eb_list);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// MainActivity reads the address for request 0 with result 0.
				setResult(0, intentBack);
				finish();
			}
		});
		btnSearch.setOnClickListener(this);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		mBleBluetoothBean = new BluetoothBean();
		mBleBluetoothBean.setGroup(new String[]{"已配对", "可用的"});
		mBluetoothAdapter = new BluetoothAdapter(this, mBleBluetoothBean);
		if (PrinterAPI.getInstance().isConnect()) {
			PrinterAPI.getInstance().disconnect();
		}
		init();
	}

	/**
	 * Replaces mBluetoothApi with a fresh instance on the application context, gives it the PIN
	 * and pair names, registers this activity for its callbacks and asks it to open Bluetooth;
	 * later callbacks come from whichever instance was made last.
	 */
	private void init() {
		mBluetoothApi = new BluetoothAPI(this.getApplicationContext());
		mBluetoothApi.setPin("0000");
		mBluetoothApi.setPairStrings(new String[]{"BTPrinter"});
		mBluetoothApi.setBluetoothListener(this);
		mBluetoothApi.openBluetooth();
		isNeedInit = false;
	}

	/**
	 * Static and shared by search and connect; each start only overwrites the reference, so an
	 * earlier worker may still be running.
	 */
	private static Thread runThread;

	@Override
	public void onClick(View v) {
		if (v == btnSearch) {
			if (isNeedInit) {
				init();
			}
			// Discovery starts off the UI thread after a 500 ms wait; results come back through
			// onDiscoveryStart, onFound and onDiscoveryFinished.
			runThread = new Thread(new Runnable() {
				@Override
				public void run() {
					SystemClock.sleep(500);
					mBluetoothApi.startDiscovery();
				}
			});
			runThread.start();
		} else if (v == btnOpen) {

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		findViews();
		ebList.setAdapter(mBluetoothAdapter);
		ebList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
										int groupPosition, int childPosition, long id) {
				// step 1. 连接还是配对
				// step 2. 是否已经连接
				// step 3. 是否在配对的列表中没有连接上
				// step 4. 是否在配对的列表都没有连接成功 重新连接
				// step 5. 是否在其他的列表的设备
				final LinkedList<BluetoothInfo> bluetoothInfos = mBleBluetoothBean.getChild()
						.get(groupPosition);
				// Group 0 (paired) means connect, any other group means pair.
				if (groupPosition == 0) {// 连接
					final BluetoothInfo info = bluetoothInfos.get(childPosition);
					AlertDialog dialog = new AlertDialog.Builder(BluetoothActivity.this)
							.setTitle("连接打印机")
							.setMessage("你确定要连接 :" + info.getAddress() + "?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// The worker goes through a copy, as discovery changes the list on this thread.
									final LinkedList<BluetoothInfo> infos = new LinkedList<>(bluetoothInfos);
									runThread = new Thread(new Runnable() {
										@Override
										public void run() {
											Logger.i("我要去 连接");
											// 如果当连接的时候发现已经有连接上的将删除
											for (BluetoothInfo child : infos) {
												if (!child.isConnected()) {
													continue;
												}
												if (child.getAddress().equalsIgnoreCase(info.getAddress())) {
													break;
												}
												// 将这个连接置空
												PrinterAPI.getInstance().disconnect();
												intentBack = null;
												child.setConnected(false);
												isNeedInit = true;
											}
											// The entries in infos are the same objects as in the
											// list, so flags set on them show in the adapter.
											if (!info.isConnected()) {// 如果没有连接上
												if (isNeedInit) {
													init();
												}
												String address = info.getAddress();
												// Only a checkDevice result of 0 goes on to connect;
												// discovery is cancelled first, and any other result
												// disconnects the printer and marks the API for
												// re-init.
												int ret = mBluetoothApi.checkDevice(address);
												if (ret == 0) {
													mBluetoothApi.cancelDiscovery();
													ret = PrinterAPI.getInstance().connect(mBluetoothApi);
													if (ret == 0) {
														info.setConnected(true);
														intentBack = new Intent();
														intentBack.putExtra(EXTRA_ADDRESS, address);
														// The refresh is posted to the UI thread because
														// this code runs on the worker.
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																mBluetoothAdapter.notifyDataSetInvalidated();
															}
														});
													}
												} else {
													PrinterAPI.getInstance().disconnect();
													isNeedInit = true;
												}

											} else {
												// Already connected: instead of reconnecting, the
												// user is offered the chance to close the
												// connection.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(BluetoothActivity.this, "已经连接", Toast.LENGTH_LONG).show();
														AlertDialog dialog = new AlertDialog.Builder(BluetoothActivity.this)
																.setTitle("关闭连接吗")
																.setMessage("你确定要关闭连接 :" + info.getAddress() + "?")
																.setPositiveButton("确定", new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																		// Closing mirrors a lost connection: the printer is
																		// released, no address is returned, the API is
																		// rebuilt next time and the entry shows as not
																		// connected.
																		PrinterAPI.getInstance().disconnect();
																		intentBack = null;
																		isNeedInit = true;
																		info.setConnected(false);
																		mBluetoothAdapter.notifyDataSetChanged();
																	}
																}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		dialog.dismiss();
																	}
																}).create();
														dialog.show();
													}
												});
											}
										}
									});// runnable
									runThread.start();
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					dialog.show();
				} else {
					Logger.i("我要去 配对");
					final BluetoothInfo info = bluetoothInfos.get(childPosition);
					AlertDialog dialog = new AlertDialog.Builder(BluetoothActivity.this)
							.setTitle("配对")
							.setMessage("你确定配对吗 :" + info.getAddress() + "?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Only the bond request is made here; moving the entry between
									// groups happens later in onBondStateChanged.
									BluetoothDevice bluetoothDevice = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(info.getAddress());
									boolean result = BluetoothUtils.createBond(bluetoothDevice);
									if (result) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mBluetoothAdapter.notifyDataSetInvalidated();
											}
										});
									} else {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(BluetoothActivity.this, "配对失败", Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
					dialog.show();
				}
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
	}

	/**
	 * Shows the progress view, hides the list and empties both groups, so each search rebuilds
	 * them from fresh callbacks.
	 */
	@Override
	public void onDiscoveryStart() {
		// 开始搜索
		Logger.i("开始扫瞄");
		tvStatus.setText("开始搜索");
		pbSearchBluetooth.setVisibility(View.VISIBLE);
		ebList.setVisibility(View.GONE);
		Map<Integer, LinkedList<BluetoothInfo>> child = mBleBluetoothBean.getChild();
		if (child != null) {
			LinkedList<BluetoothInfo> bluetoothInfos = child.get(0);
			LinkedList<BluetoothInfo> availableInfos = child.get(1);
			if (bluetoothInfos != null) {
				bluetoothInfos.clear();
			}
			if (availableInfos != null) {
				availableInfos.clear();
			}
		}

	}

	/**
	 * Merges the system's bonded set into group 0 by case-insensitive address. Known entries only
	 * get their name refreshed, and new ones are appended as not connected. Group 1 is left as
	 * discovery built it.
	 */
	@Override
	public void onDiscoveryFinished() {
		tvStatus.setText("完成搜索");
		pbSearchBluetooth.setVisibility(View.GONE);
		ebList.setVisibility(View.VISIBLE);
		Set<BluetoothDevice> bondeds = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		Logger.i(Arrays.toString(bondeds.toArray()));

		// Both groups are expanded so results show without a tap.
		ebList.expandGroup(0);
		ebList.expandGroup(1);
		Map<Integer, LinkedList<BluetoothInfo>> child = mBleBluetoothBean.getChild();
		if (child == null) {
			child = new HashMap<>();
			mBleBluetoothBean.setChild(child);
		}
		LinkedList<BluetoothInfo> bluetoothInfos = child.get(0);// 已经配对的
		if (bluetoothInfos == null) {
			bluetoothInfos = new LinkedList<>();
			child.put(0, bluetoothInfos);
		}
		HashSet<BluetoothInfo> tempBluetoothInfos = new HashSet<>();

		boolean isExist = false;
		for (BluetoothDevice tempInfo : bondeds) {
			isExist = false;
			// 暂时性列表为空
			for (BluetoothInfo info1 : bluetoothInfos) {
				if (tempInfo.getAddress().equalsIgnoreCase(info1.getAddress())) {
					Logger.i("是否相等过");
					String name = tempInfo.getName();
					// The literal "null" is skipped because onFound turns a missing name into that
					// string, and it should not overwrite a real name.
					if (!"null".equalsIgnoreCase(name)) {
						info1.setName(name);
					}
					isExist = true;
				}

			}
			if (!isExist) {
				isExist = false;
				BluetoothInfo info = new BluetoothInfo();
				info.setAddress(tempInfo.getAddress());
				info.setName(tempInfo.getName());
				info.setConnected(false);
				bluetoothInfos.add(info);
			}
		}
		for (BluetoothInfo info : tempBluetoothInfos) {
			bluetoothInfos.add(info);
		}

		mBluetoothAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStateChanged(Intent intent) {
		// 蓝牙状态 变更
		Logger.i("状态");
		// Only STATE_OFF is acted on; a missing extra reads as 0 and changes nothing.
		int state = intent.getIntExtra(android.bluetooth.BluetoothAdapter.EXTRA_STATE, 0x0);
		if (state == android.bluetooth.BluetoothAdapter.STATE_OFF) {
			ebList.setVisibility(View.GONE);

			Map<Integer, LinkedList<BluetoothInfo>> child = mBleBluetoothBean.getChild();
			if (child != null) {
				LinkedList<BluetoothInfo> bluetoothInfos = child.get(0);
				LinkedList<BluetoothInfo> availableInfos = child.get(1);
				if (bluetoothInfos != null) {
					bluetoothInfos.clear();
				}
				if (availableInfos != null) {
					availableInfos.clear();
				}

			}

			mBluetoothAdapter.notifyDataSetChanged();

			// With Bluetooth off the connection is gone, so the result is cleared and the API is
			// marked for re-init.
			PrinterAPI.getInstance().disconnect();
			intentBack = null;
			isNeedInit = true;
			Toast.makeText(this, "蓝牙已经关闭", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onFound(BluetoothDevice device) {
		// 扫瞄到设备
		// 是否配对到过
		Logger.i("设备类型:" + device.getAddress() + "    :", device.getBluetoothClass()
				.getMajorDeviceClass() + "");
		// Bonded devices go to group 0 and all others to group 1.
		int groupPosition = 0;
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			groupPosition = 1;
		}
		Map<Integer, LinkedList<BluetoothInfo>> child = mBleBluetoothBean.getChild();
		if (child == null) {
			child = new HashMap<>();
			mBleBluetoothBean.setChild(child);
		}
		LinkedList<BluetoothInfo> bluetoothInfos = child.get(groupPosition);
		if (bluetoothInfos == null) {
			bluetoothInfos = new LinkedList<>();
			child.put(groupPosition, bluetoothInfos);
		}
		BluetoothInfo targetInfo = new BluetoothInfo();
		targetInfo.setConnected(BluetoothUtils.isConnected(device));
		targetInfo.setAddress(device.getAddress());
		// Appending "" turns a null name into the string "null", which the checks below look for.
		targetInfo.setName(device.getName() + "");
		// 是否 存在这个地址
		boolean isExist = false;
		// An address already in the group only updates the name; in the same pass, any entry still
		// named "null" is looked up again through mBluetoothApi to fetch its name.
		for (BluetoothInfo info : bluetoothInfos) {
			if (info.getAddress().equalsIgnoreCase(targetInfo.getAddress())) {
				Logger.i("是否相等过");
				String name = targetInfo.getName();
				if (!"null".equalsIgnoreCase(name)) {
					info.setName(name);
				}
				isExist = true;
			}
			if ("null".equals(info.getName())) {
				Logger.i("有null");
				BluetoothDevice tempDevice = mBluetoothApi.getDevice(info.getAddress());
				Logger.i("null:  ", tempDevice.getName());
				info.setName(tempDevice.getName());
			}
		}
		// The major device class is recorded only for newly added entries.
		if (!isExist) {
			targetInfo.setType(device.getBluetoothClass().getMajorDeviceClass());
			bluetoothInfos.add(targetInfo);
		}
		mBluetoothAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBondStateChanged(Intent intent) {
		// 配对状态 的变更
		BluetoothDevice device = intent
				.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		int status = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
		int pStatus = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
		// BONDED to NONE moves an entry from group 0 to 1, and BONDING to BONDED moves it from 1
		// to 0. Every other transition leaves both positions or toPosition at -1, so nothing
		// moves.
		int fromPosition = -1;
		int toPosition = -1;
		if (pStatus == BluetoothDevice.BOND_BONDED) {
			fromPosition = 0;
			if (status == BluetoothDevice.BOND_NONE) {
				toPosition = 1; // 转换到可配对
			}
		} else if (pStatus == BluetoothDevice.BOND_BONDING) {
			fromPosition = 1;
			if (status == BluetoothDevice.BOND_BONDED) {
				toPosition = 0;
			}
		}
		if (fromPosition >= 0 && toPosition >= 0) {
			// 从原来的列表移到新的列表
			Map<Integer, LinkedList<BluetoothInfo>> child = mBleBluetoothBean.getChild();
			if (child != null) {
				LinkedList<BluetoothInfo> bluetoothInfos = child.get(fromPosition);
				if (bluetoothInfos != null) {
					for (BluetoothInfo info : bluetoothInfos) {
						if (info.getAddress().equalsIgnoreCase(device.getAddress())) {
							// Breaking right after the remove keeps the for-each iterator from
							// advancing over the changed list.
							bluetoothInfos.remove(info);
							break;
						}
					}
				}
				LinkedList<BluetoothInfo> bluetoothInfos2 = child.get(toPosition);
				if (bluetoothInfos2 == null) {
					bluetoothInfos2 = new LinkedList<>();
					child.put(toPosition, bluetoothInfos2);
				}
				BluetoothInfo bleBluetoothInfo = new BluetoothInfo();
				boolean targetIsConnected;
				// A device that has just become bonded is added as not connected; a device that
				// lost its bond has its connection state read from the device.
				if(fromPosition == 1 && toPosition ==0){
					targetIsConnected = false;
				}else{
					targetIsConnected = BluetoothUtils.isConnected(device);
				}
				bleBluetoothInfo.setConnected(targetIsConnected);
				bleBluetoothInfo.setName(device.getName());
				bleBluetoothInfo.setAddress(device.getAddress());
				bluetoothInfos2.add(bleBluetoothInfo);
			}
		} else if (pStatus == BluetoothDevice.BOND_BONDING) {
			// Here the previous state was BONDING but the new one is not BONDED, so bonding did
			// not complete.
			if (toPosition < 0) {
				Toast.makeText(this, "配对失败", Toast.LENGTH_LONG).show();
			}
		}
		mBluetoothAdapter.notifyDataSetChanged();
	}

	/**
	 * Only refreshes the list; the group move comes from onBondStateChanged.
	 */
	@Override
	public void onParingSuccess(BluetoothDevice device) {
		// 如果是调用配对成功的话就会走这里
		mBluetoothAdapter.notifyDataSetChanged();
		Logger.i(" 配对成功 ", device.getAddress());
	}
	/**
	 * Treats the connection as lost: no address is returned, the API is rebuilt before the next
	 * use, and matching paired entries show as not connected.
	 */
	@Override
	public void onDisconnected(BluetoothDevice device) {
		// 设备连接已断开
		Logger.i("已经关闭", device.getAddress());
		isNeedInit = true;
		intentBack = null;
		LinkedList<BluetoothInfo> bluetoothInfos = mBleBluetoothBean.getChild().get(0);
		if (bluetoothInfos != null) {
			for (BluetoothInfo info : bluetoothInfos) {
				if (info.getAddress().equals(device.getAddress())) {
					info.setConnected(false);
				}
			}
		}
		mBluetoothAdapter.notifyDataSetChanged();
	}
}
