/*
 * Passes each call straight to a UsbNative instance and returns its result unchanged. open uses
 * the device number that getDev_no reports at the moment of the call, and getUsbIcodDevice builds
 * a new UsbIcodDevice from that number, the permission path for it and the product name.
 */
package com.briletro.print.io;

import com.talrenia.libusb.UsbIcodDevice;
import com.talrenia.libusb.UsbNative;

/**
 * One USB printer through UsbNative: find, open, bulk read and write, port status.
 */
public class UsbConnection {
    private final UsbNative mUsbNative;

    public UsbConnection(UsbNative usbNative) {
        mUsbNative = usbNative;
    }

    public int find() {
        return mUsbNative.find();
    }

    public int open() {
        return mUsbNative.open(mUsbNative.getDev_no());
    }

    public int close() {
        return mUsbNative.close();
    }

    public int isOpen() {
        return mUsbNative.isOpen();
    }

    public void setOption(int writeTimeout, int readTimeout) {
        mUsbNative.setOption(writeTimeout, readTimeout);
    }

    public int read(byte[] buffer, int size) {
        return mUsbNative.read(buffer, size);
    }

    public int write(byte[] buffer, int length) {
        return mUsbNative.write(buffer, length);
    }

    public String getProductName() {
        return mUsbNative.getProductName();
    }

    public UsbIcodDevice getUsbIcodDevice() {
        int devNo = mUsbNative.getDev_no();
        return new UsbIcodDevice(devNo, mUsbNative.permissionPath(devNo), getProductName());
    }

    public int getStatus(byte[] status) {
        return mUsbNative.getStatus(status);
    }
}
