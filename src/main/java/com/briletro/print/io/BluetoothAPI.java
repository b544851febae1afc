/*
 * Drives a phone's Bluetooth adapter for printing over a serial RFCOMM link: it turns the adapter
 * on or off, runs discovery, picks a remote device by MAC address, opens a socket to it and moves
 * bytes through that socket's streams. The usual order is openBluetooth, then checkDevice with an
 * address, then openDevice, then writeBuffer and readBuffer, and finally closeDevice.
 * openBluetooth registers an inner receiver that passes adapter, discovery, bond and link events
 * to an optional listener, bonds with devices whose names match pairStrings and answers their
 * pairing requests with pin. The receiver also closes the link when the adapter turns off, the
 * bond is removed or the link drops, so btDevice, btSocket and both streams are shared between the
 * calls and the receiver.
 */
package com.briletro.print.io;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.briletro.print.log.Logger;
import com.briletro.print.utils.BluetoothUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BluetoothAPI implements InterfaceAPI {
    /** 匹配码 */
    private String pin = "0000"; // 初始化pin为0000

    /**
     * Device names that the receiver bonds with automatically and answers with the pin; matching
     * ignores case, so a device named btprinter also matches.
     */
    private String[] pairStrings = {"BTPrinter"}; //想要配对的设备的名字

    private BluetoothAdapter btAdapter;

    private BluetoothDevice btDevice;
    private BluetoothSocket btSocket;
    /**
     * Well-known Serial Port Profile UUID, so openDevice connects to the remote device's serial
     * service.
     */
    private static final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private OutputStream os = null;
    private InputStream is = null;
    /**
     * Largest chunk handed to the output stream in one write by blockSizeCustom.
     */
    private final static int WRITEBYTEMAX = 4096;
    private final static int READBYTEMAX = 1024;
    private Context context;

    private BluetoothReceiver mBluetoothReceiver;

    /**
     * Tracks whether mBluetoothReceiver is registered so unRegister never unregisters it twice,
     * which Context.unregisterReceiver would reject with an IllegalArgumentException.
     */
    private boolean isRegisterReveiver = false;

    private BluetoothListener mBluetoothListener;

    /**
     * When true, blockSizeCustom stops after a chunk once the time since the write began exceeds
     * the waitTime given to writeBuffer; false by default, so writes run until done or until a
     * write fails.
     */
    private boolean isNeedOutTime = false;

    public void setPairStrings(String[] pairStrings) {
        this.pairStrings = pairStrings;
    }
    /**
     * 写入数据时是否启用超时
     * @param needOutTime
     */
    public void setNeedOutTime(boolean needOutTime) {
        this.isNeedOutTime = needOutTime;
    }

    public BluetoothAPI(Context context) {
        mContext = context;
        // getDefaultAdapter returns null on hardware without Bluetooth, and the btAdapter null
        // checks in the methods below cover that case.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private Context mContext;

    public boolean isBTSupport() {
        boolean res = false;
        if(btAdapter != null){
            res = true;
            Logger.i("支持蓝牙");
        }
        return res;
    }

    @SuppressLint("HardwareIds")
    public String getAddress() {
        // Null when there is no adapter, whereas getName falls back to an empty string.
        return btAdapter != null ? btAdapter.getAddress() : null ;
    }

    public String getName() {
        return btAdapter != null ?  btAdapter.getName() : "" ;
    }

    public int getState() {
        // Reports STATE_OFF when there is no adapter, so callers can compare the result without a
        // null check.
        return btAdapter != null ? btAdapter.getState() : BluetoothAdapter.STATE_OFF;
    }

    @SuppressLint("NewApi")
    public Boolean isConnected() {
        Boolean result = false;
        if (btSocket == null) {
            return result;
        }
        // BluetoothSocket.isConnected exists only from API level 14, so older systems always
        // report not connected.
        if (Build.VERSION.SDK_INT >= 14) {
            result = btSocket.isConnected();
            if (result)
                Logger.i("bluetooth 已经连接");
            else {
                Logger.i("bluetooth 没有连接");
            }
            return result;
        } else {
            return false;
        }
    }

    @Override
    public Boolean isOpen() {
        Boolean result = false;
        // True only when checkDevice has chosen a device and its socket is connected; after
        // closeDevice clears btDevice this is false even though btSocket still holds the closed
        // socket.
        if (btDevice != null) {
            if (isConnected()) {
                Logger.i("bluetooth 已经开启");
                result = true;
            }
        }
        return result;
    }

    public boolean openBluetooth(){
        boolean res = false;
        if(btAdapter != null){
            // Drops any receiver left from an earlier call so that only one is registered.
            unRegister();
            // 注册打开蓝牙监听广播
            IntentFilter filterState = new IntentFilter();
            filterState.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filterState.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filterState.addAction(BluetoothDevice.ACTION_FOUND);
            filterState.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filterState.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filterState.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filterState.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The high priority puts this receiver early in ordered broadcasts such as the pairing
            // request, so it can abort that broadcast before the system dialog sees it.
            filterState.setPriority(1000);
            mBluetoothReceiver = new BluetoothReceiver();
            // Registered before enable so that the receiver sees the STATE_CHANGED broadcasts the
            // adapter sends while it turns on.
            mContext.registerReceiver(mBluetoothReceiver, filterState);
            res = btAdapter.enable(); // res 为开启蓝牙的结果
            isRegisterReveiver = true ;
            // enable returns false when the request cannot start, and then the receiver is removed
            // again so that no listener events arrive.
            if(!res){
                isRegisterReveiver  = false;
                mContext.unregisterReceiver(mBluetoothReceiver);
                mBluetoothReceiver = null;
            }
        }
        return res;
    }

    // 打开蓝牙
    public boolean isEnabledBluetooth(){
        // enable only starts turning the adapter on, so isEnabled read right after it may still be
        // false while the adapter is starting.
        btAdapter.enable();
        return btAdapter.isEnabled();
    }


    /**
     * 关闭蓝牙
     * */
    public boolean closeBluetooth(){
        try {
            // Disabling is requested only when the adapter is on; true comes back whenever nothing
            // throws, not once the adapter has actually turned off.
            if (btAdapter != null && btAdapter.isEnabled()) {
                btAdapter.disable();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public boolean startDiscovery() {
        boolean result = false;
        if ((btAdapter != null) && (btAdapter.getState() == BluetoothAdapter.STATE_ON)) {
            // A scan that is already running is cancelled first so that a fresh one starts; the
            // result is false when the adapter is not on or startDiscovery refuses.
            if (btAdapter.isDiscovering()) {
                btAdapter.cancelDiscovery();
            }
            result = btAdapter.startDiscovery();
        }
        return result;
    }

    public boolean isDiscovery(){
        return btAdapter.isDiscovering();
    }

    public boolean cancelDiscovery(){
        boolean result = false ;
        // Returns false both when no scan is running and when cancelling fails.
        if(btAdapter.isDiscovering()){
            result = btAdapter.cancelDiscovery();
        }
        return result;
    }

    public  Set<BluetoothDevice> getBondedDevices() {
        return (btAdapter != null) ? btAdapter.getBondedDevices() : null;
    }

    /**
     * 检查mac地址是否创建了BluetoothDevice
     * */
    public int checkDevice(String macAddress) {
        // The result is 0 even for an invalid address; btDevice then keeps what it held before,
        // possibly null, and openDevice returns -1 when it is null.
        int result = 0;
        if (btAdapter == null) {
            result = -1;
        } else if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            btDevice = btAdapter.getRemoteDevice(macAddress);
        }
        return result;
    }

    /**
     * 如果有直接获得BluetoothDevice
     * */
    public BluetoothDevice getDevice(String macAddress){
        return btAdapter.getRemoteDevice(macAddress);
    }

    /**
     * 打开设备
     * */
    @Override
    public int openDevice() {
        int result = 0;
        // An already connected socket is kept and 0 is returned without reconnecting.
        if (isOpen()) {
            return result;
        }
        if (btDevice == null) {
            return -1;
        }
        try {
            btSocket = btDevice.createRfcommSocketToServiceRecord(uuid);
            // connect blocks until the link is made or fails, so this call should not run on the
            // main thread.
            btSocket.connect();
            os = btSocket.getOutputStream();
            is = btSocket.getInputStream();
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the half-made socket is closed; btSocket still refers to it, so
            // isConnected then reads false.
            if (btSocket != null) {
                try {
                    btSocket.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            result = -1;
        }
        return result;
    }

    @Override
    public int closeDevice() {
        // Stays -1 when there was no socket or when closing it throws.
        int result = -1;
        try {
            if (btSocket != null) {
                btSocket.close();
                result = 0;
            }
            // With btDevice cleared, checkDevice must be called again before openDevice can
            // reconnect.
            btDevice = null;
            is = null;
            os = null;
        } catch (IOException e) {
            result = -1;
            e.printStackTrace();
        }finally {
            // Runs whether or not the close succeeded, so closing the device also stops the
            // broadcast receiver.
            unRegister();
        }
        return result;
    }

    @Override
    public int writeBuffer(byte[] writeBuffer, int offsetSize, int writeSize, int waitTime) {
        // writeSize is used as an end position, not a count: the bytes from offsetSize up to index
        // writeSize minus one are sent.
        return blockSizeCustom(writeBuffer, offsetSize, writeSize, waitTime);
    }

    @Override
    public void clear() {
        // Throws away the bytes already waiting on the input stream so that a following readBuffer
        // sees only new replies; available counts only bytes readable without blocking.
        if (btSocket != null && btAdapter.getState() == BluetoothAdapter.STATE_ON) {
            try {
                if (is != null) {
                    byte[] data = new byte[is.available()];
                    if (data.length > 0) {
                        is.read(data);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Writes data from offestSize up to index len minus one in chunks of at most WRITEBYTEMAX
     * bytes and returns the count written, -1 on a write error or a time-out, or -2 when
     * offestSize is past len. For example, offestSize 0 and len 10000 sends chunks of 4096, 4096
     * and 1808 bytes and returns 10000.
     */
    private int blockSizeCustom(byte[] data, int offestSize, int len, int timeout) {
        int i = 0;
        byte[] bytes = null;
        int len2;
        long old = System.currentTimeMillis();
        long cur;
        if (offestSize <= len) {
            while (len - offestSize - i > 0) {
                if (len - offestSize - i < WRITEBYTEMAX) {
                    len2 = len - offestSize - i;
                    bytes = new byte[len2];
                } else {
                    len2 = WRITEBYTEMAX;
                    // Every full chunk reuses the first 4096-byte array; only a shorter final
                    // chunk gets a new array of its exact size.
                    if(bytes == null){
                        bytes = new byte[len2];
                    }
                }
                System.arraycopy(data, i + offestSize, bytes, 0, len2);
                i += len2;
                try {
                    os.write(bytes, 0, bytes.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    return  -1;
                }
                cur = System.currentTimeMillis();
                // Checked after each chunk is written, so the current chunk still goes out; the
                // result is then -1 even though some bytes were already sent.
                if (isNeedOutTime && ((cur - old) > timeout)) {
                    Logger.i("已经超时");
                    return -1;
                }
            }
            if (i == len - offestSize) {
                Logger.i("已经全部传输完成 " + i);
            }
            else{
                Logger.i("blue 数据传输缺失 已经传输"+i+" 传输总数"+(len-offestSize));
            }
            return i;
        } else {
            return -2;
        }
    }

    @Override
    public int readBuffer(byte[] buffer, int offsetSize,int readSize,int ReadTimeOut) {
        // Stays -1 when no stream is open, when nothing arrives in time or when reading throws.
        int ret = -1;
        if (is != null) {
            try {
                boolean canDoRead = false;
                // Polls available every 100 ms instead of blocking in read, so the wait can end
                // after ReadTimeOut.
                int counter = is.available();
                int sum = 0;
                while (true) {
                    if (counter > 0) {
                        canDoRead = true;
                        break;
                    }
                    SystemClock.sleep(100);
                    sum += 100;
                    counter = is.available();
                    // Only the counted sleep time is compared: with ReadTimeOut 300, checks come
                    // after 100, 200, 300 and 400 ms, and the loop stops at 400 if nothing has
                    // arrived.
                    if (counter <= 0 && sum > ReadTimeOut) {
                        canDoRead = false;
                        Logger.i("时间超时");
                        break;
                    }
                }
                if (canDoRead) {
                    // Returns how many bytes arrived, which may be fewer than readSize because
                    // only the data present so far is read.
                    ret = is.read(buffer, offsetSize, readSize);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(e.getMessage());
            }
        }
        return ret;
    }

    public void setPin(String pin){
        this.pin = pin;
    }

    public void setBluetoothListener(BluetoothListener mBluetoothListener) {
        this.mBluetoothListener = mBluetoothListener;
    }

    public void unRegister(){
        // Only unregisters what openBluetooth registered; the receiver object stays, and the next
        // openBluetooth replaces it.
        if(isRegisterReveiver && mBluetoothReceiver != null &&mContext != null){
            mContext.unregisterReceiver(mBluetoothReceiver);
            isRegisterReveiver = false;
        }
    }
    /**
     *  接收蓝牙状态改变的广播
     */
    private class BluetoothReceiver extends  BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                String action = intent.getAction();
                Logger.i("action :",action);
                if(!TextUtils.isEmpty(action)){
                    if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                        Logger.i("蓝牙开始搜索");
                        if(mBluetoothListener != null){
                            mBluetoothListener.onDiscoveryStart();
                        }
                    }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                        Logger.i("蓝牙搜索结束");
                        if(mBluetoothListener != null){
                            mBluetoothListener.onDiscoveryFinished();
                        }
                    }else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)){
                        Logger.i("蓝牙状态");
                        int BlueToothStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                        // The link is closed only when the adapter has gone off while
                        // BluetoothUtils.isConnected still reports btDevice as connected.
                        if (BlueToothStatus == BluetoothAdapter.STATE_OFF && btDevice!= null && BluetoothUtils.isConnected(btDevice)) {
                            cancelDiscovery();
                            closeDevice();
                        }
                        if(mBluetoothListener != null){
                            mBluetoothListener.onStateChanged(intent);
                        }
                    }else if(BluetoothDevice.ACTION_FOUND.equals(action)){
                        Logger.i("找到蓝牙");
                        synchronized (this){
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            if(device == null){
                                return;
                            }
                            Logger.i("name :",device.getName()," address  :",device.getAddress());
                            if(mBluetoothListener != null){
                                mBluetoothListener.onFound(device);
                            }
                            // Devices that are already bonded or bonding are reported to the
                            // listener but not bonded again.
                            if(device.getBondState() != BluetoothDevice.BOND_NONE){
                                return;
                            }
                            for(String item : pairStrings){
                                // The name comparison ignores case, and a device whose name is
                                // null never matches, since equalsIgnoreCase returns false for
                                // null.
                                if(item.equalsIgnoreCase(device.getName())){
                                    BluetoothUtils.createBond(device);
                                }
                            }
                        }
                    }else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                        Logger.i("配对状态");
                        int bondstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                        BluetoothDevice iDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Closes only when the unpaired device is the one chosen by checkDevice
                        // and it is still connected.
                        if (bondstate == BluetoothDevice.BOND_NONE && iDevice.equals(btDevice)  && BluetoothUtils.isConnected(btDevice)) {
                            Logger.i("关闭连接");
                            cancelDiscovery();
                            closeDevice();
                        }
                        if(mBluetoothListener != null){
                            mBluetoothListener.onBondStateChanged(intent);
                        }
                    }else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)){
                        BluetoothDevice resetDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        for(String item : pairStrings){
                            // Only a device whose name matches gets the pin, and its request stops
                            // here (abortBroadcast only works when the broadcast is ordered). Any
                            // other device's request goes on to the system's pairing dialog.
                            if(item.equalsIgnoreCase(resetDevice.getName())){
                                abortBroadcast();
                                boolean setPin = BluetoothUtils.setPin(resetDevice, pin);
                                if(setPin && mBluetoothListener != null){
                                    mBluetoothListener.onParingSuccess(resetDevice);
                                }
                            }
                        }
                    } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                        BluetoothDevice afDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Compares addresses, so a link drop from any other device is ignored and
                        // not reported to the listener.
                        if(btDevice != null && btDevice.getAddress().equals(afDevice.getAddress())){
                            cancelDiscovery();
                            closeDevice();
                            if(mBluetoothListener != null){
                                mBluetoothListener.onDisconnected(afDevice);
                            }
                        }
                    }
                }
            }
        }
    }

    public interface BluetoothListener{
        /**
         * 状态改变回调
         * @param intent
         */
        void onStateChanged(Intent intent);

        /**
         * 找到蓝牙设备
         */
        void onFound(BluetoothDevice device);

        /**
         * 结束搜索
         */
        void onDiscoveryFinished();

        /**
         * 开始搜索
         */
        void onDiscoveryStart();

        /**
         * 配对状态回调
         */
        void onBondStateChanged(Intent intent);

        /**
         * 配对设备
         * @param device
         */
        void onParingSuccess(BluetoothDevice device);

        /**
         * Socket 断开
         * @param device
         */
        void onDisconnected(BluetoothDevice device);
    }
}
