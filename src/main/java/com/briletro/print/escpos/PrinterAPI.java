package com.briletro.print.escpos;

import android.graphics.Bitmap;

import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.io.USBAPI;
import com.briletro.print.io.UsbNativeAPI;
import com.briletro.print.log.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

/**
 * The printer SDK's core: holds the connected InterfaceAPI and turns each call into ESC/POS bytes
 * written through it. Writes return 0 when every byte went out and -1 otherwise; queries clear the
 * IO, send, and read the reply with a timeout.
 */
public class PrinterAPI {
    public interface FirmwareListener {
        void onFirmware(int progress, int code);
    }

    private static final byte ESC = 0x1B, GS = 0x1D, DLE = 0x10, FS = 0x1C;
    private static final String DEFAULT_CHARSET = "GBK";
    private static final int TIMEOUT = 2000;
    private static final int BAND_ROWS = 120;
    private static final int FIRMWARE_CHUNK = 1024;
    private static final PrinterAPI instance = new PrinterAPI();

    private volatile InterfaceAPI io;
    private FirmwareListener mFirmwareListener;

    private PrinterAPI() {
    }

    public static PrinterAPI getInstance() {
        return instance;
    }

    /**
     * Opens io and asks the real-time status; 0 only when a status byte comes back.
     */
    public synchronized int connect(InterfaceAPI io) {
        if (io == null || io.openDevice() != 0) {
            return -1;
        }
        this.io = io;
        if (query(new byte[]{DLE, 0x04, 1}, 1, TIMEOUT) == null) {
            disconnect();
            return -1;
        }
        return 0;
    }

    /**
     * Not synchronized, so that it also ends a query that is waiting for its reply.
     */
    public int disconnect() {
        InterfaceAPI old = io;
        io = null;
        return old == null ? -1 : old.closeDevice();
    }

    public boolean isConnect() {
        InterfaceAPI current = io;
        return current != null && current.isOpen();
    }

    public InterfaceAPI getIO() {
        return io;
    }

    public int writeIO(byte[] data, int offset, int size, int timeout) {
        InterfaceAPI current = io;
        if (current == null || !current.isOpen()) {
            return -1;
        }
        return current.writeBuffer(data, offset, size, timeout) == size - offset ? 0 : -1;
    }

    public int sendOrder(byte[] data) {
        return sendOrder(data, TIMEOUT);
    }

    public int sendOrder(byte[] data, int timeout) {
        return writeIO(data, 0, data.length, timeout);
    }

    public void setOutput(boolean output) {
        Logger.setOutput(output);
    }

    /**
     * Sends a text of hex digits as bytes; with filter, anything that is not a hex digit is
     * skipped, otherwise it refuses the text (-2). An odd count reads its first digit alone.
     */
    public int hexMsg(String hex, boolean filter) {
        StringBuilder digits = new StringBuilder();
        for (char c : hex.toCharArray()) {
            if (Character.digit(c, 16) >= 0) {
                digits.append(c);
            } else if (!filter) {
                return -2;
            }
        }
        if (digits.length() == 0) {
            return -2;
        }
        if (digits.length() % 2 != 0) {
            digits.insert(0, '0');
        }
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return sendOrder(data);
    }

    public int printString(String text) throws UnsupportedEncodingException {
        return printString(text, "", false);
    }

    public int printString(String text, String charset, boolean feed) throws UnsupportedEncodingException {
        byte[] data = (feed ? text + "\n" : text).getBytes(charset.isEmpty() ? DEFAULT_CHARSET : charset);
        return sendOrder(data);
    }

    public int printFeed() {
        return sendOrder(new byte[]{0x0A});
    }

    public int printAndFeedLine(int n) {
        return sendOrder(new byte[]{ESC, 'd', (byte) n});
    }

    public int printAndFeedPaper(int n) {
        return sendOrder(new byte[]{ESC, 'J', (byte) n});
    }

    public int printBackFlow(int n) {
        return sendOrder(new byte[]{ESC, 'K', (byte) n});
    }

    public int setAlignMode(int n) {
        return sendOrder(new byte[]{ESC, 'a', (byte) n});
    }

    public int setLineSpace(int n) {
        return sendOrder(new byte[]{ESC, '3', (byte) n});
    }

    public int setDefaultLineSpace() {
        return sendOrder(new byte[]{ESC, '2'});
    }

    public int setCharSize(int width, int height) {
        return sendOrder(new byte[]{GS, '!', (byte) ((width << 4) | height)});
    }

    public int setFontStyle(int n) {
        return sendOrder(new byte[]{ESC, '!', (byte) n});
    }

    public int setInterCharSet(int n) {
        return sendOrder(new byte[]{ESC, 'R', (byte) n});
    }

    public int setCharCodeTable(int n) {
        return sendOrder(new byte[]{ESC, 't', (byte) n});
    }

    public int setAbsolutePosition(int nL, int nH) {
        return sendOrder(new byte[]{ESC, '$', (byte) nL, (byte) nH});
    }

    public int setRelativePosition(int nL, int nH) {
        return sendOrder(new byte[]{ESC, '\\', (byte) nL, (byte) nH});
    }

    public int set58mm() {
        return sendOrder(new byte[]{GS, 'W', (byte) 384, (byte) (384 >> 8)});
    }

    public int set80mm() {
        return sendOrder(new byte[]{GS, 'W', (byte) 576, (byte) (576 >> 8)});
    }

    public int resetPrinter() {
        return sendOrder(new byte[]{ESC, '@'});
    }

    public int cutPaper(int m, int n) {
        return sendOrder(new byte[]{GS, 'V', (byte) m, (byte) n});
    }

    public int fullCut() {
        return sendOrder(new byte[]{GS, 'V', 0});
    }

    public int halfCut() {
        return sendOrder(new byte[]{GS, 'V', 1});
    }

    public int pageMode() {
        return sendOrder(new byte[]{ESC, 'L'});
    }

    public int standardMode() {
        return sendOrder(new byte[]{ESC, 'S'});
    }

    public int pageModeArea(int x, int y, int width, int height) {
        return sendOrder(new byte[]{ESC, 'W', (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8)});
    }

    public int pageSelectDirection(int n) {
        return sendOrder(new byte[]{ESC, 'T', (byte) n});
    }

    public int printAndBackToStd() {
        return sendOrder(new byte[]{0x0C});
    }

    public int setBarCodeWidth(int n) {
        return sendOrder(new byte[]{GS, 'w', (byte) n});
    }

    /**
     * GS k m n data for m 65 to 73: -4 for another m, -2 for data the symbology refuses, -3 for
     * more than 255 bytes. Code 128 data without a code set gets code set B.
     */
    public int printBarCode(int m, int n, String data) throws UnsupportedEncodingException {
        String digits = "[0-9]";
        String rule;
        switch (m) {
            case 65: rule = digits + "{11,12}"; break;
            case 66: rule = digits + "{6,8}|" + digits + "{11,12}"; break;
            case 67: rule = digits + "{12,13}"; break;
            case 68: rule = digits + "{7,8}"; break;
            case 69: rule = "[0-9A-Z $%*+\\-./]+"; break;
            case 70: rule = "(" + digits + "{2})+"; break;
            case 71: rule = "[A-D][0-9$+\\-./:]*[A-D]"; break;
            case 72: rule = "[\\x00-\\x7F]+"; break;
            case 73:
                rule = "[\\x00-\\x7F]+";
                if (!data.startsWith("{")) {
                    data = "{B" + data;
                }
                break;
            default:
                return -4;
        }
        if (!data.matches(rule)) {
            return -2;
        }
        byte[] bytes = data.getBytes(DEFAULT_CHARSET);
        if (bytes.length > 255) {
            return -3;
        }
        return sendOrder(concat(new byte[]{GS, 'k', (byte) m, (byte) bytes.length}, bytes));
    }

    public int printCode128(String data) {
        try {
            return printBarCode(73, data.length() + 2, "{B" + data);
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
    }

    /**
     * GS ( k: model 2, module size, error level M, store the data, print; LF after when feed.
     */
    public int printQRCode(String data, int size, boolean feed) {
        byte[] bytes;
        try {
            bytes = data.getBytes(DEFAULT_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return -1;
        }
        int store = bytes.length + 3;
        byte[] cmd = concat(new byte[]{
                GS, '(', 'k', 4, 0, 49, 65, 50, 0,
                GS, '(', 'k', 3, 0, 49, 67, (byte) size,
                GS, '(', 'k', 3, 0, 49, 69, 49,
                GS, '(', 'k', (byte) store, (byte) (store >> 8), 49, 80, 48}, bytes);
        cmd = concat(cmd, new byte[]{GS, '(', 'k', 3, 0, 49, 81, 48});
        return sendOrder(feed ? concat(cmd, new byte[]{0x0A}) : cmd);
    }

    public int printRasterBitmap(Bitmap bitmap) throws IOException {
        return printRasterBitmap(bitmap, false, -1, false, false);
    }

    public int printRasterBitmap(Bitmap bitmap, boolean dither, int timeout, boolean check) throws IOException {
        return printRasterBitmap(bitmap, dither, timeout, false, check);
    }

    /**
     * GS v 0 raster of the bitmap, black where dark. split sends bands of at most 120 rows; check
     * asks the status first and prints nothing unless the printer is ready.
     */
    public int printRasterBitmap(Bitmap bitmap, boolean dither, int timeout, boolean split, boolean check) throws IOException {
        if (bitmap == null) {
            throw new IOException("no bitmap");
        }
        if (check && getStatusForPrinting(timeout < 0 ? TIMEOUT : timeout) != 0) {
            return -1;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight(), rowBytes = (width + 7) / 8;
        byte[] raster = raster(bitmap, dither);
        int band = split ? BAND_ROWS : height;
        for (int row = 0; row < height; row += band) {
            int rows = Math.min(band, height - row);
            byte[] cmd = new byte[8 + rows * rowBytes];
            System.arraycopy(new byte[]{GS, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8),
                    (byte) rows, (byte) (rows >> 8)}, 0, cmd, 0, 8);
            System.arraycopy(raster, row * rowBytes, cmd, 8, rows * rowBytes);
            if (writeIO(cmd, 0, cmd.length, timeout) != 0) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * FS q: defines the bitmaps as NV images 1..n, each in columns of vertical bytes.
     */
    public int downLoadNvBitmap(Bitmap[] bitmaps) {
        byte[] cmd = {FS, 'q', (byte) bitmaps.length};
        for (Bitmap bitmap : bitmaps) {
            int rowBytes = (bitmap.getWidth() + 7) / 8, x = rowBytes, y = (bitmap.getHeight() + 7) / 8;
            byte[] raster = raster(bitmap, false);
            byte[] image = new byte[4 + x * 8 * y];
            System.arraycopy(new byte[]{(byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8)}, 0, image, 0, 4);
            for (int col = 0; col < x * 8; col++) {
                for (int row = 0; row < bitmap.getHeight(); row++) {
                    if ((raster[row * rowBytes + col / 8] & (0x80 >> (col % 8))) != 0) {
                        image[4 + col * y + row / 8] |= (byte) (0x80 >> (row % 8));
                    }
                }
            }
            cmd = concat(cmd, image);
        }
        return sendOrder(cmd);
    }

    /**
     * DLE EOT 1 to 4, the four reply bytes packed low to high; -1 when one does not come.
     */
    public int getStatus() {
        return getStatus(TIMEOUT);
    }

    private int getStatus(int timeout) {
        int status = 0;
        for (int n = 1; n <= 4; n++) {
            byte[] reply = query(new byte[]{DLE, 0x04, (byte) n}, 1, timeout);
            if (reply == null) {
                return -1;
            }
            status |= (reply[0] & 0xFF) << (8 * (n - 1));
        }
        return status;
    }

    /**
     * 0 ready, 1 paper end, 2 another error (offline, cover open, cutter or other error), -1 no
     * reply.
     */
    public int getStatusForPrinting(int timeout) {
        int status = getStatus(timeout);
        if (status < 0) {
            return -1;
        }
        if ((status & 0x60002000) != 0) {
            return 1;
        }
        return (status & 0x00680408) != 0 ? 2 : 0;
    }

    /**
     * The USB printer class port-status byte, for USB connections only.
     */
    public int getStatusByControl() {
        InterfaceAPI current = io;
        if (current instanceof UsbNativeAPI) {
            return ((UsbNativeAPI) current).getStateByControl();
        }
        if (current instanceof USBAPI) {
            return ((USBAPI) current).getStateByControl();
        }
        return -1;
    }

    /**
     * GS I 65: the text between the header byte and NUL, or "-1".
     */
    public String getPrinterVersion() {
        byte[] reply = query(new byte[]{GS, 'I', 65}, 0, TIMEOUT);
        return reply == null || reply.length < 1 ? "-1" : new String(reply, 1, reply.length - 1);
    }

    /**
     * DLE EOT 3, the autocutter-error bit: 1 error, 0 none, -1 no reply.
     */
    public int getPrinterCutStatus() {
        byte[] reply = query(new byte[]{DLE, 0x04, 3}, 1, TIMEOUT);
        return reply == null ? -1 : (reply[0] & 0x08) != 0 ? 1 : 0;
    }

    public int getSwitch1Value() {
        return getSwitchValue(1);
    }

    public int getSwitch2Value() {
        return getSwitchValue(2);
    }

    /**
     * GS ( E function 4: the reply's eight ASCII bits, bit 1 first, after a two-byte header.
     */
    private int getSwitchValue(int n) {
        byte[] reply = query(new byte[]{GS, '(', 'E', 2, 0, 4, (byte) n}, 0, TIMEOUT);
        if (reply == null || reply.length < 10) {
            return -1;
        }
        int value = 0;
        for (int bit = 0; bit < 8; bit++) {
            if (reply[2 + bit] == '1') {
                value |= 1 << bit;
            }
        }
        return value;
    }

    /**
     * GS ( E: user setting mode, serial speed (function 11, ASCII digits), end of the mode.
     */
    public int changeBd(int baud) {
        byte[] digits = String.valueOf(baud).getBytes();
        byte[] cmd = concat(new byte[]{GS, '(', 'E', 3, 0, 1, 73, 78,
                GS, '(', 'E', (byte) (digits.length + 2), 0, 11, 1}, digits);
        return sendOrder(concat(cmd, new byte[]{GS, '(', 'E', 4, 0, 2, 79, 85, 84}));
    }

    /**
     * GS ( E function 5, print density n from -6 to 8; another n is refused with -2.
     */
    public int setPrintColorSize(int n) {
        if (n < -6 || n > 8) {
            return -2;
        }
        return sendOrder(new byte[]{GS, '(', 'E', 4, 0, 5, 5, (byte) n, (byte) (n >> 8)});
    }

    public int selfTestPage() {
        return sendOrder(new byte[]{GS, '(', 'A', 2, 0, 0, 2});
    }

    public int comeInHex() {
        return sendOrder(new byte[]{GS, '(', 'A', 2, 0, 0, 1});
    }

    public int markDefalut() {
        return sendOrder(new byte[]{GS, 0x0C});
    }

    /** Positioning test: FS ( L 2 0 67 48, feed to the print starting position. */
    public int pointTest() {
        return sendOrder(new byte[]{FS, '(', 'L', 2, 0, 67, 48});
    }

    /** FS ( L 13 0 33 type mode, then qo lo pl tl cl, each low byte first. */
    public int markLengthSet(int type, int mode, int qo, int lo, int pl, int tl, int cl) {
        return sendOrder(new byte[]{FS, '(', 'L', 13, 0, 33, (byte) type, (byte) mode, (byte) qo, (byte) (qo >> 8),
                (byte) lo, (byte) (lo >> 8), (byte) pl, (byte) (pl >> 8), (byte) tl, (byte) (tl >> 8),
                (byte) cl, (byte) (cl >> 8)});
    }

    public void setmFirmwareListener(FirmwareListener listener) {
        mFirmwareListener = listener;
    }

    /**
     * Sends the file in chunks, telling the listener the percent sent after each.
     */
    public int updateFirmware(File file) {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Logger.e(e.getMessage());
            mFirmwareListener.onFirmware(0, -1);
            return -1;
        }
        for (int sent = 0; sent < data.length; ) {
            int end = Math.min(sent + FIRMWARE_CHUNK, data.length);
            if (writeIO(data, sent, end, TIMEOUT) != 0) {
                return -1;
            }
            sent = end;
            mFirmwareListener.onFirmware(sent * 100 / data.length, 0);
        }
        return 0;
    }

    /**
     * Sends cmd and reads length reply bytes, or with length 0 up to a NUL; null when the reply
     * does not come in time.
     */
    private synchronized byte[] query(byte[] cmd, int length, int timeout) {
        InterfaceAPI current = io;
        if (current == null) {
            return null;
        }
        current.clear();
        if (sendOrder(cmd) != 0) {
            return null;
        }
        byte[] reply = new byte[length > 0 ? length : 256];
        byte[] one = new byte[1];
        int count = 0;
        long end = System.currentTimeMillis() + timeout;
        while (count < reply.length) {
            int left = (int) (end - System.currentTimeMillis());
            if (left <= 0 || current.readBuffer(one, 0, 1, left) != 1) {
                return null;
            }
            if (length == 0 && one[0] == 0) {
                break;
            }
            reply[count++] = one[0];
        }
        return java.util.Arrays.copyOf(reply, count);
    }

    private static byte[] raster(Bitmap bitmap, boolean dither) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return packRaster(pixels, width, height, dither);
    }

    /** Packs ARGB pixels into raster rows, one bit a dot, black where dark (library image_icod). */
    private static native byte[] packRaster(int[] pixels, int width, int height, boolean dither);

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
