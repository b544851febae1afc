package com.briletro.print.utils;

import android.bluetooth.BluetoothDevice;

import com.briletro.print.log.Logger;

/**
 * Bonding and link calls on a BluetoothDevice; each answers false where the platform refuses.
 */
public class BluetoothUtils {
    /** Whether the device has a link up now (the platform's hidden isConnected). */
    public static boolean isConnected(BluetoothDevice device) {
        try {
            return (Boolean) BluetoothDevice.class.getMethod("isConnected").invoke(device);
        } catch (Exception e) {
            Logger.e("isConnected " + e);
            return false;
        }
    }

    public static boolean createBond(BluetoothDevice device) {
        try {
            return device.createBond();
        } catch (SecurityException e) {
            Logger.e("createBond " + e.getMessage());
            return false;
        }
    }

    public static boolean setPin(BluetoothDevice device, String pin) {
        try {
            return device.setPin(pin.getBytes());
        } catch (SecurityException e) {
            Logger.e("setPin " + e.getMessage());
            return false;
        }
    }
}
