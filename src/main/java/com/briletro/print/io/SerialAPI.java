/*
 * Drives a printer over a serial device file, opened with the given baud rate and flag.
 * mSerialPort is non-null exactly while the port is open, and every method checks it first.
 * PrinterAPI.query calls clear, then writeBuffer, then readBuffer one byte at a time, so a reply
 * is read after older input has been discarded. Reads wait with poll before reading; writes go out
 * in 4096-byte chunks.
 */
package com.briletro.print.io;

import com.briletro.print.log.Logger;
import com.talrenia.serial.SerialPort;

import java.io.File;
import java.io.IOException;

/**
 * A printer on a serial port, through SerialPort and its native library serial_icod.
 */
public class SerialAPI implements InterfaceAPI {
    private static final int WRITEBYTEMAX = 4096;
    /** Kernel discard of received but unread data (tcflush TCIFLUSH). */
    private static final int TCIFLUSH = 0;

    private final File mDevice;
    private final int mBaudRate;
    private final int mFlag;
    private SerialPort mSerialPort;
    /**
     * When false, writeBuffer ignores its timeout.
     */
    private boolean isNeedOutTime = true;

    public SerialAPI(File device, int baudRate, int flag) {
        mDevice = device;
        mBaudRate = baudRate;
        mFlag = flag;
    }

    public void setNeedOutTime(boolean needOutTime) {
        isNeedOutTime = needOutTime;
    }

    @Override
    public int openDevice() {
        if (isOpen()) {
            return 0;
        }
        // A new SerialPort is built on each attempt and kept only when open(0) returns true; on
        // false or an exception mSerialPort stays null and -1 is returned.
        SerialPort serialPort = new SerialPort(mDevice, mBaudRate, mFlag);
        try {
            if (serialPort.open(0)) {
                mSerialPort = serialPort;
                return 0;
            }
        } catch (IOException e) {
            Logger.e("serial open fail " + e.getMessage());
        }
        return -1;
    }

    @Override
    public int closeDevice() {
        if (mSerialPort == null) {
            return -1;
        }
        try {
            mSerialPort.close();
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            // Clearing the field in finally makes isOpen false even when close throws, so a later
            // openDevice builds a fresh port.
            mSerialPort = null;
        }
    }

    @Override
    public void clear() {
        if (isOpen()) {
            // Drops bytes received before the next command, so a query's reply is not mixed with
            // older output from the printer.
            mSerialPort.flush(TCIFLUSH);
        }
    }

    @Override
    public Boolean isOpen() {
        return mSerialPort != null;
    }

    @Override
    public int readBuffer(byte[] buffer, int offset, int size, int timeout) {
        // A poll result of zero or below counts as no data within the timeout.
        if (!isOpen() || mSerialPort.poll(timeout) <= 0) {
            return -1;
        }
        // size is an end index, so the temporary array holds size - offset bytes; query asks with
        // offset 0 and size 1, so one byte.
        byte[] data = new byte[size - offset];
        try {
            int count = mSerialPort.read(data);
            if (count > 0) {
                System.arraycopy(data, 0, buffer, offset, count);
            }
            return count;
        } catch (IOException e) {
            Logger.e("serial read fail " + e.getMessage());
            return -1;
        }
    }

    /**
     * Sends buffer[offset, size) in chunks of at most 4096 bytes; returns the count sent, -2 when
     * offset is past size, -1 on an IO error or, with isNeedOutTime, when the timeout (-1: none) has
     * passed between chunks.
     */
    @Override
    public int writeBuffer(byte[] buffer, int offset, int size, int timeout) {
        if (!isOpen()) {
            return -1;
        }
        // offset equal to size sends nothing and returns 0.
        if (offset > size) {
            return -2;
        }
        long start = System.currentTimeMillis();
        try {
            for (int sent = offset; sent < size; sent += WRITEBYTEMAX) {
                // For example, 10000 bytes from offset 0 go out as 4096, 4096 and 1808.
                byte[] chunk = java.util.Arrays.copyOfRange(buffer, sent, Math.min(size, sent + WRITEBYTEMAX));
                if (mSerialPort.write(chunk, chunk.length) != chunk.length) {
                    return -1;
                }
                // The clock runs from the first chunk and is checked only after a chunk is
                // written, so a chunk in progress is never cut short.
                if (isNeedOutTime && timeout >= 0 && System.currentTimeMillis() - start > timeout) {
                    Logger.i("serial write timeout");
                    return -1;
                }
            }
            return size - offset;
        } catch (IOException e) {
            Logger.e("serial write fail " + e.getMessage());
            return -1;
        }
    }
}
