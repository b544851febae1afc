package com.briletro.print.io;

/**
 * One connection to a printer. writeBuffer and readBuffer take size as an end index into the
 * buffer, so the bytes handled are size - offset.
 */
public interface InterfaceAPI {
    int openDevice();

    int closeDevice();

    void clear();

    Boolean isOpen();

    int readBuffer(byte[] buffer, int offset, int size, int timeout);

    int writeBuffer(byte[] buffer, int offset, int size, int timeout);
}
