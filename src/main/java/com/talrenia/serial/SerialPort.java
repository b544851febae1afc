/*
 * Drives a serial device whose real work is done in native methods. The constructor records the
 * device path, baud rate and flag, and tries to make the device readable and writable through a
 * root shell when it is not. open passes these values to native_open, keeps the returned
 * descriptor in fd and wraps it in a FileInputStream. Every later read, write, break, flush,
 * read-flag, poll and close call checks isOpen first, so before a successful open they log and
 * return -1 or do nothing.
 */
package com.talrenia.serial;

import android.util.Log;

import com.briletro.print.log.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/**
 * Serial Port class
 */
public class SerialPort {
    private static final String TAG = "SerialPort";

    /**
     * 文件描述符
     */
    private int fd = -1;

    /**
     * Cleared only when the root-shell attempt throws; open then refuses to call native code.
     */
    private boolean isPermission = true;

    public int getFd() {
        return fd;
    }

    private final String mName;
    private int mBaudRate;
    private int mFlag;
    private FileInputStream mFileInputStream;

    /**
     * The root-shell step runs only when read or write access is missing; the path, baud rate and
     * flag are stored either way.
     */
    public SerialPort(File device, int baudrate, int mFlag) {
        /* Check access permission */
        if (!device.canRead() || !device.canWrite()) {
            try {
                /* Missing read/write permission, trying to chmod the file */
                Process suProcess = Runtime.getRuntime().exec("su");
                // The command goes to the su shell's stdin, flushed, and "exit" ends that shell so
                // waitFor can return.
                String cmd = "chmod 777 " + device.getAbsolutePath() + "\n" + "exit\n";
                suProcess.getOutputStream().write(cmd.getBytes());
                suProcess.getOutputStream().flush();
                if ((suProcess.waitFor() != 0) || !device.canRead() || !device.canWrite()) {
                }
                // Ending the process also closes its streams.
                suProcess.destroy();
            } catch (Exception e) {
                e.printStackTrace();
                isPermission = false;
            }
        }
        this.mName = device.getAbsolutePath();
        this.mBaudRate = baudrate;
        this.mFlag = mFlag;
    }

    public FileInputStream getFileInputStream() {
        return mFileInputStream;
    }

    /**
     * Returns false when permission was lost, when buff_size is negative (zero is accepted), or
     * when native_open yields a negative descriptor.
     */
    public boolean open(int buff_size) throws IOException {
        boolean result = false;
        if (!isPermission) {
            Log.i(TAG, "open: 没有权限读取");
        } else if (buff_size < 0) {
            Logger.e("open 参数不对 readSize", buff_size);
        } else {
            // The result is stored even when negative, so after a failed open isOpen keeps
            // reporting the port as closed.
            fd = native_open(mName, mBaudRate, mFlag, buff_size);
            if (fd < 0) {
                Log.i(TAG, "open: 打开失败");
            } else {
                try {
                    FileDescriptor fileDescriptor = new FileDescriptor();
                    Class<? extends FileDescriptor> fdClass = fileDescriptor.getClass();
                    // The native descriptor is written into FileDescriptor's private "descriptor"
                    // field ("fd" on the JVM) so the Java stream reads the same handle that
                    // native_open returned.
                    Field filed;
                    try {
                        filed = fdClass.getDeclaredField("descriptor");
                    } catch (NoSuchFieldException e) {
                        filed = fdClass.getDeclaredField("fd");
                    }
                    filed.setAccessible(true);
                    filed.setInt(fileDescriptor, fd);
                    // This stream and the native read methods share the same descriptor.
                    mFileInputStream = new FileInputStream(fileDescriptor);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    Logger.i("创建 fileInputStream 失败");
                    return result;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                result = true;
            }
        }
        return result;
    }

    // JNI
    private native int native_open(String absolutePath, int baudrate, int mFlag, int buff_size) throws IOException;

    public void close() throws IOException {
        if (isOpen()) {
            native_close();
        }
    }

    /**
     * Every guarded method shares this check, so its "close" log message appears for reads and
     * writes too.
     */
    private boolean isOpen() {
        if (fd < 0) {
            Log.i(TAG, "close: 串口未打开");
            return false;
        }
        return true;
    }

    /**
     * @return 串口名字
     */
    public String getName() {
        return mName;
    }

    public int read(ByteBuffer buf) throws IOException {
        if (isOpen()) {
            // The count is the buffer's remaining bytes, e.g. limit 64 and position 10 request up
            // to 54 bytes.
            return native_read_direct(buf, buf.remaining());
        }
        return -1;
    }

    /**
     * length is passed to native code unchecked against buf.length, so callers must keep it within
     * the array.
     */
    public int read(byte[] buf, int length) throws IOException {
        if (isOpen()) {
            return native_read_array(buf, length);
        }
        return -1;
    }

    /**
     * read 串口数据
     *
     * @param buf to write the read data. (reference)
     * @return the number of bytes of the data successfully read.
     * @throws IOException
     */
    public int read(byte[] buf) throws IOException {
        // Requests up to the whole array, e.g. a 32-byte array asks for at most 32 bytes.
        return read(buf, buf.length);
    }

    // JNI
    private native int native_read_direct(ByteBuffer buf, int index) throws IOException;

    // JNI
    private native int native_read_array(byte[] buf, int bufLen) throws IOException;

    /**
     * index is handed to native code unchanged; this method does not compare it with the buffer's
     * limit.
     */
    public int write(ByteBuffer buf, int index) throws IOException {
            if (isOpen()) {
                return native_write_direct(buf, index);
            }
        return -1;
    }

    // JNI
    private native int native_write_direct(ByteBuffer buf, int index) throws IOException;

    public int write(byte[] buf, int length) throws IOException {
        if (isOpen()) {
            return native_write_array(buf, length);
        }
        return -1;
    }

    // JNI
    private native int native_write_array(byte[] buf, int bufLen) throws IOException;

    // JNI
    private native void native_close();

   public void sendBreak() {
        if (isOpen()) {
            native_send_break();
        }
    }

    // JNI
    private native void native_send_break();

    /**
     * The native return value is dropped, so callers cannot tell whether the flush succeeded.
     */
    public void flush(int cmd) {
        if (isOpen()) {
            native_flush(cmd);
        }
    }

    private native int native_flush(int cmd);

    public void setReadFlag(int flag) {
        if (isOpen()) {
            native_readFlag(flag);
        }
    }

    private native void native_readFlag(int flag);

    /**
     * A closed port gives -1 without calling native code; an open one returns whatever native_poll
     * reports for this timeout.
     */
    public int poll(int timeout) {
        if (isOpen()) {
            return native_poll(timeout);
        }
        return -1;
    }

    // JNI
    private native int native_poll(int timeout);
}
