/*
 * Drives a USB printer through Android's USB host API. openDevice takes the first attached
 * interface of the printer class and open claims it, finds its bulk endpoints and binds one
 * UsbRequest to the IN endpoint. Without permission it only asks for it and returns -1, so
 * openDevice must be called again once it is granted. Writes use synchronous bulk transfers on
 * mOut, reads queue the request and wait for it, and getStateByControl serves
 * PrinterAPI.getStatusByControl.
 */
package com.briletro.print.io;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.briletro.print.log.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * A USB printer-class device through Android's USB host API: writes go to the bulk OUT endpoint,
 * replies come from the bulk IN endpoint through one UsbRequest kept while the device is open.
 */
public class USBAPI implements InterfaceAPI {
    /**
     * Action of the broadcast Intent handed to requestPermission.
     */
    private static final String ACTION_USB_PERMISSION = "com.briletro.print.USB_PERMISSION";
    /**
     * Largest chunk, 10240 bytes, handed to one bulkTransfer.
     */
    private static final int MAXSIZE = 1024 * 10;

    private final Context mContext;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;
    private UsbRequest mRequest;

    public USBAPI(Context context) {
        mContext = context;
    }

    @Override
    public int openDevice() {
        if (isOpen()) {
            return 0;
        }
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // The return inside the loop means only the first printer-class interface found is tried,
        // even if opening it fails.
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                    return open(manager, device, usbInterface);
                }
            }
        }
        Logger.e("no usb printer");
        return -1;
    }

    private int open(UsbManager manager, UsbDevice device, UsbInterface usbInterface) {
        // The permission request is asynchronous; this call fails now and does not wait for the
        // user's answer.
        if (!manager.hasPermission(device)) {
            manager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
            Logger.e("no usb permission");
            return -1;
        }
        UsbEndpoint in = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // With several bulk endpoints in one direction, the last one listed is kept.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mOut = endpoint;
                } else {
                    in = endpoint;
                }
            }
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        // Needs a connection, both bulk endpoints and the claim; force true lets Android detach a
        // kernel driver holding the interface. The connection is closed again on any failure.
        if (connection == null || mOut == null || in == null || !connection.claimInterface(usbInterface, true)) {
            Logger.e("usb open fail");
            if (connection != null) {
                connection.close();
            }
            return -1;
        }
        // The same request is reused for every read until closeDevice.
        mRequest = new UsbRequest();
        mRequest.initialize(connection, in);
        mInterface = usbInterface;
        mConnection = connection;
        return 0;
    }

    @Override
    public int closeDevice() {
        if (mConnection == null) {
            return -1;
        }
        // The request is closed and the interface released before the connection that owns them is
        // closed.
        mRequest.close();
        mConnection.releaseInterface(mInterface);
        mConnection.close();
        mConnection = null;
        return 0;
    }

    /**
     * Nothing is discarded for USB, so a query's reply can follow bytes left from an earlier
     * command.
     */
    @Override
    public void clear() {
    }

    @Override
    public Boolean isOpen() {
        return mConnection != null;
    }

    @Override
    public int readBuffer(byte[] buffer, int offset, int size, int timeout) {
        if (!isOpen()) {
            return -1;
        }
        // The buffer holds size - offset bytes; after the request completes, its position is the
        // count received.
        ByteBuffer data = ByteBuffer.allocate(size - offset);
        try {
            if (!mRequest.queue(data) || mConnection.requestWait(timeout) != mRequest) {
                return -1;
            }
        } catch (TimeoutException e) {
            // Cancels the pending request so the next read can queue it again.
            mRequest.cancel();
            return -1;
        }
        System.arraycopy(data.array(), 0, buffer, offset, data.position());
        return data.position();
    }

    /**
     * Sends buffer[offset, size) in chunks of at most 10K; -2 when offset is past size, -1 when
     * a chunk fails.
     */
    @Override
    public int writeBuffer(byte[] buffer, int offset, int size, int timeout) {
        if (!isOpen()) {
            return -1;
        }
        if (offset > size) {
            return -2;
        }
        int sent = offset;
        while (sent < size) {
            byte[] chunk = java.util.Arrays.copyOfRange(buffer, sent, Math.min(size, sent + MAXSIZE));
            // A negative timeout such as -1 is passed as 0. A transfer may send fewer bytes than
            // the chunk; the next chunk then starts after what was sent.
            int count = mConnection.bulkTransfer(mOut, chunk, chunk.length, Math.max(timeout, 0));
            if (count < 0) {
                Logger.e("usb write error " + count);
                return -1;
            }
            // For example, 25000 bytes from offset 0 go out as 10240, 10240 and 4520 when each
            // transfer sends its whole chunk.
            sent += count;
        }
        return sent - offset;
    }

    /**
     * The USB printer class GET_PORT_STATUS byte, or -1.
     */
    public int getStateByControl() {
        byte[] status = new byte[1];
        // Request type 0xA1 is device-to-host, class request, interface recipient; request 1 is
        // GET_PORT_STATUS, with the interface number in the high byte of the index and a 1000 ms
        // limit.
        if (!isOpen() || mConnection.controlTransfer(0xA1, 1, 0, mInterface.getId() << 8, status, 1, 1000) < 1) {
            return -1;
        }
        return status[0] & 0xFF;
    }
}
