package com.talrenia.libusb;

/**
 * libusb-1.0 for a USB printer-class device; the native methods live in library usb1.0. A device
 * number is the device's index in libusb's device list.
 */
public class UsbNative {
    private int dev_no = -1;

    public void setDevNumber(int devNo) {
        dev_no = devNo;
    }

    public int getDev_no() {
        return dev_no;
    }

    /** The device's node under /dev/bus/usb, "" when there is none. */
    public native String permissionPath(int devNo);

    /** The number of the first printer-class device, or -1. */
    public native int find();

    /** 0 when the device's printer interface is claimed. */
    public native int open(int devNo);

    public native int close();

    /** 0 when open. */
    public native int isOpen();

    public native void setOption(int writeTimeout, int readTimeout);

    public native int read(byte[] buffer, int size);

    public native int write(byte[] buffer, int length);

    /** The port-status byte into status[0]; the count read, or a negative error. */
    public native int getStatus(byte[] status);

    public native String getProductName();
}
