/*
 * Calls PrinterAPI directly against the StandInPrinter and pins its return codes and the exact
 * bytes on the wire. Each test records a mark in the printer's received buffer, then reads back
 * only what arrived after it. Some tests also show that a rejected call sends nothing. Other tests
 * cover status decoding in StatusDescribe, firmware errors reported through the listener, and
 * write bounds.
 */
package com.talrenia.yk_printer_test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.io.SocketAPI;

import org.junit.Test;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/** The rules the jobs rest on, through PrinterAPI connected to the stand-in printer. */
public class PrinterRulesTest extends PrinterCase {
    /**
     * The same singleton that PrinterCase disconnects after each test.
     */
    private final PrinterAPI api = PrinterAPI.getInstance();

    private void connect() {
        assertEquals(0, api.connect(new SocketAPI("127.0.0.1", printer.server.getLocalPort())));
    }

    /** What the printer received since mark, once it has count bytes of it. */
    private byte[] sent(int mark, int count) throws Exception {
        // Polls for up to 200 × 10 ms until mark + count bytes have arrived. It returns every byte
        // after mark, possibly more than count, so an exact array match also proves nothing extra
        // was sent.
        for (int i = 0; i < 200 && printer.received.size() < mark + count; i++) {
            Thread.sleep(10);
        }
        // The printer thread writes to received while holding the same lock, so the copy never
        // catches a half-written buffer.
        synchronized (printer.received) {
            byte[] all = printer.received.toByteArray();
            return Arrays.copyOfRange(all, mark, all.length);
        }
    }

    @Test
    public void barcodeCodes() throws Exception {
        connect();
        int mark = printer.received.size();
        // Each of the four rejected calls returns its own negative code. The exact 9-byte match
        // below shows that none of them reached the printer.
        assertEquals(-4, api.printBarCode(64, 3, "123"));
        assertEquals(-2, api.printBarCode(67, 3, "123"));
        assertEquals(-2, api.printBarCode(69, 3, "abc"));
        // Builds a string of 256 'A' characters.
        assertEquals(-3, api.printBarCode(72, 256, new String(new char[256]).replace('\0', 'A')));
        assertEquals(0, api.printBarCode(73, 3, "abc"));
        // The length byte 5 counts the two prefix bytes '{' 'B' plus the three data characters.
        assertArrayEquals(new byte[]{0x1D, 'k', 73, 5, '{', 'B', 'a', 'b', 'c'}, sent(mark, 9));
    }

    @Test
    public void textCharsetFeedAndHex() throws Exception {
        connect();
        int mark = printer.received.size();
        // In ISO-8859-1, é is the single byte E9; true appends the 0x0A that follows it.
        assertEquals(0, api.printString("é", "ISO-8859-1", true));
        // With an empty charset name, 中 is expected as its GBK bytes D6 D0.
        assertEquals(0, api.printString("中", "", false));
        assertEquals(0, api.hexMsg("1B 40", true));
        // The hyphen-separated hex and the size 9 are both rejected with -2. The 6-byte total
        // shows that neither sent anything.
        assertEquals(-2, api.hexMsg("1B-40", false));
        assertEquals(-2, api.setPrintColorSize(9));
        assertArrayEquals(new byte[]{(byte) 0xE9, 0x0A, (byte) 0xD6, (byte) 0xD0, 0x1B, 0x40}, sent(mark, 6));
        try {
            api.printString("x", "no-such-charset", false);
            // Reached only if no exception was thrown, which fails the test.
            assertTrue(false);
        } catch (UnsupportedEncodingException expected) {
        }
    }

    @Test
    public void rasterPacking() throws Exception {
        connect();
        // A 10-dot row needs 2 bytes, so the header carries width 2, 0 and height 2, 0. Row 0 has
        // dot 0 as bit 0x80 of byte 0 and dot 9 as bit 0x40 of byte 1. Row 1 turns dark gray
        // 0x404040 into 0x40 and leaves the fully transparent dot white.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        bitmap.setPixel(0, 0, 0xFF000000);
        bitmap.setPixel(9, 0, 0xFF000000);
        bitmap.setPixel(1, 1, 0xFF404040);
        bitmap.setPixel(2, 1, 0x00000000);
        int mark = printer.received.size();
        assertEquals(0, api.printRasterBitmap(bitmap));
        assertArrayEquals(new byte[]{0x1D, 'v', '0', 0, 2, 0, 2, 0, (byte) 0x80, 0x40, 0x40, 0}, sent(mark, 12));
        // 16 × 16 dots are 2 bytes × 16 rows = 32 data bytes after the 8-byte header, 40 in all.
        Bitmap gray = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        gray.eraseColor(0xFF808080);
        mark = printer.received.size();
        assertEquals(0, api.printRasterBitmap(gray, false, -1, false));
        int black = 0;
        for (byte b : Arrays.copyOfRange(sent(mark, 40), 8, 40)) {
            black += Integer.bitCount(b & 0xFF);
        }
        // With false as the second argument, the mid gray 0x808080 yields no dots at all.
        assertEquals(0, black);
        mark = printer.received.size();
        assertEquals(0, api.printRasterBitmap(gray, true, -1, false));
        for (byte b : Arrays.copyOfRange(sent(mark, 40), 8, 40)) {
            black += Integer.bitCount(b & 0xFF);
        }
        // black was 0 before this loop, so it counts only the true-argument print, which must set
        // roughly half of the 256 dots.
        assertTrue("half of the dots, got " + black, black > 100 && black < 156);
    }

    @Test
    public void statusRules() throws Exception {
        connect();
        // The printer answers DLE EOT n with 0x12 and adds flag bits only when offline or paperEnd
        // is set. The test expects 0 for ready, 2 once offline, and 1 once the paper end is added.
        assertEquals(0, api.getStatusForPrinting(1000));
        assertEquals("Ready", StatusDescribe.getStatusDescribe(api.getStatus()));
        assertTrue(StatusDescribe.isPrinterOk());
        printer.offline = true;
        assertEquals(2, api.getStatusForPrinting(1000));
        printer.paperEnd = true;
        assertEquals(1, api.getStatusForPrinting(1000));
        // With paper end reported, this print (last argument true) is refused with -1.
        assertEquals(-1, api.printRasterBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), false, -1, true));
        assertEquals("Offline, Paper end", StatusDescribe.getStatusDescribe(api.getStatus()));
        assertFalse(StatusDescribe.isPrinterOk());
        // isPrinterOk follows the last status described, so its result depends on call order. It
        // is true after "Paper near end" and false after -1, which is described as "No reply".
        assertEquals("Paper near end", StatusDescribe.getStatusDescribe(0x0C000000));
        assertTrue(StatusDescribe.isPrinterOk());
        assertEquals("Cover open, Cutter error", StatusDescribe.getStatusDescribe(0x080400));
        assertEquals("No reply", StatusDescribe.getStatusDescribe(-1));
        assertFalse(StatusDescribe.isPrinterOk());
        assertEquals("Ready", StatusDescribe.getStatusDescribeWithControl(0x18));
        assertEquals("Paper end, Offline, Error", StatusDescribe.getStatusDescribeWithControl(0x20));
        // Over this socket connection the test expects -1.
        assertEquals(-1, api.getStatusByControl());
    }

    @Test
    public void firmwareThatCannotBeRead() {
        // An array lets the anonymous listener store the last progress and code it was given.
        final int[] told = new int[2];
        api.setmFirmwareListener(new PrinterAPI.FirmwareListener() {
            @Override
            public void onFirmware(int progress, int code) {
                told[0] = progress;
                told[1] = code;
            }
        });
        // A missing file gives -1 from updateFirmware and one listener call with progress 0 and
        // code -1. No connection is needed for this.
        assertEquals(-1, api.updateFirmware(new File("/no/such.bin")));
        assertArrayEquals(new int[]{0, -1}, told);
    }

    @Test
    public void shortWriteFails() {
        connect();
        // Over a 4-byte array, arguments 3 and 2 (3 + 2 = 5) give -1, while 1 and 3 (1 + 3 = 4)
        // give 0.
        assertEquals(-1, api.writeIO(new byte[4], 3, 2, 100));
        assertEquals(0, api.writeIO(new byte[4], 1, 3, 100));
    }
}
