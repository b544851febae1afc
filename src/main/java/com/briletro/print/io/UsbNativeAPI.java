/*
 * Drives a USB device through a native library: openDevice locates it, stores its device number,
 * runs a chmod on its permission path and opens the connection. readBuffer and writeBuffer set
 * timeouts and move bytes through that connection, with writes split into chunks of at most 10 KB.
 * The device number held in mUsbNative is the shared state: -1 means not open, and isOpen checks
 * it before any transfer. So openDevice must succeed first, or reads and writes return -1.
 */
package com.briletro.print.io;

import android.annotation.SuppressLint;

import com.talrenia.libusb.UsbIcodDevice;
import com.talrenia.libusb.UsbNative;
import com.briletro.print.log.Logger;

public class UsbNativeAPI implements InterfaceAPI {

    private UsbNative mUsbNative = new UsbNative();
    private UsbConnection mUsbConnection = new UsbConnection(mUsbNative);
    /**
     * Largest chunk passed to one write call: 10240 bytes.
     */
    private static final int MAXSIZE = 1024 * 10;

    @Override
    public int openDevice() {

        // Stays 0 when the device was already open or opened now, and becomes -1 on either
        // failure.
        int isSuccess = 0;
        if (!isOpen()) {
            int devNumber = mUsbConnection.find();
            if (devNumber == -1) {
                Logger.e(" usb find fail");
                // Clearing the device number makes isOpen report false afterwards, and a later
                // openDevice finds the device again.
                mUsbNative.setDevNumber(-1);
                isSuccess = -1;
            } else {
                // set dev_no
                mUsbNative.setDevNumber(devNumber);
                // The permission path comes from the stored device number, so setDevNumber must
                // run before this lookup.
                String path = mUsbNative.permissionPath(mUsbNative.getDev_no());
                String command = "chmod -R 777 " + path;
                UsbTerminal.exec(1, command);

                // open connection
                int i = mUsbConnection.open();
                Logger.i(" usb open  " + i);
                if (i != 0) {
                    Logger.e(" UsbNativeAPI open fail " + i);
                    mUsbNative.setDevNumber(-1);
                    isSuccess = -1;
                }
            }
        }
        return isSuccess;
    }

    @Override
    public int closeDevice() {
        int isSuccess = 0;
        // The device number is cleared only when close returns 0; otherwise it is kept, and isOpen
        // may still report true.
        if (mUsbConnection.close() == 0) {
            mUsbNative.setDevNumber(-1);
        } else {
            isSuccess = -1;
        }
        return isSuccess;
    }

    @Override
    public void clear() {
    }

    @Override
    public Boolean isOpen() {
        Boolean isSuccess = true;
        // Open means all three hold: the native object exists, the device number is not negative
        // and the connection's isOpen returns 0.
        if (mUsbNative == null || mUsbNative.getDev_no() < 0 || mUsbConnection.isOpen() != 0) {
            isSuccess = false;
        }
        return isSuccess;
    }

    @SuppressLint("NewApi")
    @Override
    public int readBuffer(byte[] readBuffer, int offset, int size, int wait) {
        int readCount = 0;
        if (!isOpen()) {
            Logger.i("device not connect");
            return -1;
        }
        // Here wait is the second argument, the read timeout, while writeBuffer passes it as the
        // first.
        mUsbConnection.setOption(1000, wait);// 设置读超时
        // The read fills a buffer of its own, copied in at offset.
        byte[] buffer = new byte[size];
        readCount = mUsbConnection.read(buffer, size);
        // Only a positive count is copied, so readBuffer needs room for offset plus readCount
        // bytes; a zero or negative count is returned unchanged.
        if (readCount > 0) {
            System.arraycopy(buffer, 0, readBuffer, offset, readCount);
        }
        if (readCount == size) {
            Logger.i("usb read data" + readCount);
        }
        return readCount;
    }

    @SuppressLint("NewApi")
    @Override
    public int writeBuffer(byte[] writeData, int offset, int size, int wait) {
        int writeCount = 0;
        int sendNum = 0;
        int i = 0;
        if (!isOpen()) {
            Logger.i("device not connect");
            return -1;
        }
        mUsbConnection.setOption(wait, 1000);// 设置写超时
        // size is treated as an end index, and size minus offset bytes are sent. For example,
        // offset 2 and size 25602 send 25600 bytes as chunks of 10240, 10240 and 5120. An offset
        // past size returns -2.
        if (offset <= size) {
            byte[] buffer = null;
            // 需要以10K为单位写数据
            while (size - sendNum - offset > 0) {
                int num = size - sendNum - offset;
                int writeLen = 0;
                if (num < MAXSIZE) {
                    writeLen = num;
                    buffer = new byte[writeLen];
                } else {
                    writeLen = MAXSIZE;
                    if (buffer == null) {
                        buffer = new byte[writeLen];
                    }
                }

                System.arraycopy(writeData, offset + sendNum, buffer, 0, writeLen);
                sendNum += writeLen;
                writeCount = mUsbConnection.write(buffer, buffer.length);
                Logger.i("write size " + writeCount);

                // A negative result stops the transfer and returns -1, even if earlier chunks were
                // sent.
                if (writeCount < 0) {
                    Logger.e("error code: " + writeCount);
                    return -1;
                }
                i += writeCount;
            }
            // Both branches return the total written; a mismatch is only logged.
            if (i == size - offset) {
                Logger.i("transfered size " + i);
                writeCount = i;
            } else {
                Logger.e("transfered size" + i + " all size" + (size - offset));
                writeCount = i;
            }
        } else {
            writeCount = -2;
        }
        return writeCount;
    }

    public String getProductName() {
        return mUsbConnection.getProductName();
    }

    public UsbIcodDevice getUsbIcodDevice() {
        return mUsbConnection.getUsbIcodDevice();
    }

    public int getStateByControl() {
        byte[] status = new byte[1];
        int state = mUsbConnection.getStatus(status);
        // A positive result means the status byte was filled, and that byte is returned as a
        // signed value. Otherwise the call's own code is returned.
        if (state > 0) {
            state = status[0];
        }
        return state;
    }
}
