/*
 * Drives a printer over one TCP connection, made with a 3-second connect limit. mSocket is null
 * while closed; openDevice creates it and closeDevice drops it. Reads set the socket read timeout
 * on each call, writes go to the output stream in 4096-byte chunks, and clear skips input already
 * buffered before PrinterAPI.query sends a command.
 */
package com.briletro.print.io;

import com.briletro.print.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A printer on the network: one TCP connection to host:port.
 */
public class SocketAPI implements InterfaceAPI {
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int WRITEBYTEMAX = 4096;

    private final String mHost;
    private final int mPort;
    private Socket mSocket;

    public SocketAPI(String host, int port) {
        mHost = host;
        mPort = port;
    }

    @Override
    public int openDevice() {
        if (isOpen()) {
            return 0;
        }
        try {
            // A new Socket per attempt; on failure the field is reset to null so isOpen stays
            // false.
            mSocket = new Socket();
            mSocket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            Logger.e("socket connect fail " + e.getMessage());
            mSocket = null;
            return -1;
        }
    }

    @Override
    public int closeDevice() {
        if (mSocket == null) {
            return -1;
        }
        try {
            mSocket.close();
            return 0;
        } catch (IOException e) {
            return -1;
        } finally {
            mSocket = null;
        }
    }

    @Override
    public void clear() {
        try {
            InputStream in = mSocket.getInputStream();
            // Only bytes already available are skipped; bytes that arrive later are still read.
            in.skip(in.available());
        } catch (IOException | NullPointerException e) {
            Logger.e(e.getMessage());
        }
    }

    @Override
    public Boolean isOpen() {
        Socket socket = mSocket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public int readBuffer(byte[] buffer, int offset, int size, int timeout) {
        try {
            // A socket timeout of 0 would block without limit, so 0 or a negative timeout becomes
            // 1 ms.
            mSocket.setSoTimeout(Math.max(timeout, 1));
            // Returns up to size - offset bytes; end of stream gives -1, the same value as a
            // failure.
            return mSocket.getInputStream().read(buffer, offset, size - offset);
        } catch (SocketTimeoutException e) {
            Logger.i("read timeout");
        } catch (IOException | NullPointerException e) {
            Logger.e("socket read fail " + e.getMessage());
        }
        return -1;
    }

    /**
     * Sends buffer[offset, size) in chunks of at most 4096 bytes; returns the count sent, -2 when
     * offset is past size, -1 on an IO error.
     */
    @Override
    public int writeBuffer(byte[] buffer, int offset, int size, int timeout) {
        if (offset > size) {
            return -2;
        }
        try {
            for (int sent = offset; sent < size; sent += WRITEBYTEMAX) {
                // The timeout argument is not used here; each chunk is a blocking stream write.
                mSocket.getOutputStream().write(buffer, sent, Math.min(WRITEBYTEMAX, size - sent));
            }
            return size - offset;
        } catch (IOException | NullPointerException e) {
            Logger.e("socket write fail " + e.getMessage());
            return -1;
        }
    }
}
