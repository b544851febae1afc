package com.talrenia.yk_printer_test.model;

/**
 * One Bluetooth device in the list: its name, address, whether the printer is connected through
 * it, and its major device class.
 */
public class BluetoothInfo {
    private String name;
    private String address;
    private boolean connected;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
