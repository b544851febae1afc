/*
 * Drives the app's connection screen through the `steps`, `await` and `awaitToast` helpers of
 * `PrinterCase`, and also calls `PrinterAPI`, `SocketAPI` and `SerialAPI` directly. The wifi test
 * prints, closes, then tries an empty IP. The serial test links a pseudo-terminal to the printer's
 * TCP server with socat and then runs the baud-rate buttons over it. The error test checks the
 * return codes of a refused port, a missing device, an open socket and a listener that never
 * replies.
 */
package com.talrenia.yk_printer_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.io.SerialAPI;
import com.briletro.print.io.SocketAPI;

import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;

/** Wifi, serial and the baud-rate jobs, and the connections' error paths. */
public class ConnectionTest extends PrinterCase {
    @Test
    public void wifi() throws Exception {
        connectWifi();
        steps("type:et_send=over wifi", "click:button_print_text");
        await("text: over wifi");
        steps("click:button_close");
        awaitToast("Done");
        // Closing has already dropped the shared `PrinterAPI` connection before the screen's
        // disconnected text is awaited.
        assertFalse(PrinterAPI.getInstance().isConnect());
        await("disconnected");
        // An empty IP field makes the connect attempt end in the Failed toast.
        steps("type:edittext_ip=", "click:button_connect");
        awaitToast("Failed");
    }

    @Test
    public void serialAndBaudRate() throws Exception {
        // socat joins /dev/ttyS9 to the printer's TCP port, so serial bytes from the app reach the
        // same server that the wifi jobs use.
        Process socat = new ProcessBuilder("socat", "pty,link=/dev/ttyS9,raw,echo=0",
                "tcp:127.0.0.1:" + printer.server.getLocalPort()).inheritIO().start();
        try {
            // Polls up to 100 times at 20 ms, about two seconds, for socat to create the link, and
            // stops early once it exists; the test goes on even if the link never appears.
            for (int i = 0; i < 100 && !new File("/dev/ttyS9").exists(); i++) {
                Thread.sleep(20);
            }
            steps("select:spinner_connect_type=serial", "select:spinner_bt_device_list=/dev/ttyS9",
                    "select:spinner_baud_rate=19200", "select:sp_flowcontrol=XON/XOFF 2", "click:button_connect");
            awaitToast("Done");
            steps("type:et_send=over serial", "click:button_print_text");
            await("text: over serial");
            assertEquals(0, PrinterAPI.getInstance().sendOrder(new byte[]{'\n'}, -1));
            steps("click:button_close", "click:button_print_bb", "wait:1000");
            // The baud-rate read reports 9600 although 19200 was chosen in the spinner for the
            // connection.
            assertEquals("Printer baud rate: 9600", text(R.id.et_receive));
            steps("type:edit_bd_size=115200", "click:button_print_bd");
            awaitToast("Done");
            await("GS ( E serial speed 115200");
            // A baud rate that is not a number gives Bad data.
            steps("type:edit_bd_size=fast", "click:button_print_bd");
            awaitToast("Bad data");
        } finally {
            // The socat process is destroyed in finally, so it does not outlive a failing
            // assertion.
            socat.destroy();
        }
    }

    @Test
    public void errorPaths() throws Exception {
        int closedPort;
        // Binding port 0 and closing at once yields a port number with nothing listening on it, so
        // the connect below is refused and returns -1.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        assertEquals(-1, PrinterAPI.getInstance().connect(new SocketAPI("127.0.0.1", closedPort)));
        assertEquals(-1, new SerialAPI(new File("/dev/no-such-port"), 9600, 0).openDevice());
        SocketAPI io = new SocketAPI("127.0.0.1", printer.server.getLocalPort());
        assertEquals(0, io.openDevice());
        // With nothing sent to it, a one-byte read within 100 ms gives -1; a 2-byte write from
        // offset 3 of a 4-byte array runs past the end and gives -2.
        assertEquals(-1, io.readBuffer(new byte[1], 0, 1, 100));
        assertEquals(-2, io.writeBuffer(new byte[4], 3, 2, 100));
        io.closeDevice();
        // This socket listens but the code never answers on it, so connect takes at least 2000 ms
        // before giving -1, and it leaves the IO closed.
        try (ServerSocket silent = new ServerSocket(0)) {
            long start = System.currentTimeMillis();
            SocketAPI quiet = new SocketAPI("127.0.0.1", silent.getLocalPort());
            assertEquals(-1, PrinterAPI.getInstance().connect(quiet));
            assertTrue(System.currentTimeMillis() - start >= 2000);
            assertFalse(quiet.isOpen());
        }
    }
}
