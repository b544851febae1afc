/*
 * An immutable record of one found device, holding its number, node path and product name.
 */
package com.talrenia.libusb;

/**
 * The USB printer that UsbConnection found.
 */
public class UsbIcodDevice {
    public final int devNo;
    public final String path;
    public final String productName;

    public UsbIcodDevice(int devNo, String path, String productName) {
        this.devNo = devNo;
        this.path = path;
        this.productName = productName;
    }
}
