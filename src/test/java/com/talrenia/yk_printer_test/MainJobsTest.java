/*
 * Drives each group of buttons on the main screen over a wifi connection, then checks what reaches
 * the printer as log lines such as text, cut, raster and barcode entries. Each test feeds the
 * value that `await` returns into the next `await`, so the expected lines are chained in the order
 * the jobs run. Bad input is checked through toasts, and status replies through the text of the
 * receive box.
 */
package com.talrenia.yk_printer_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The print, settings and status jobs of the main screen, through its buttons. */
public class MainJobsTest extends PrinterCase {
    @Test
    public void textJobs() throws Exception {
        connectWifi();
        // Two typed lines with cut checked print as two text lines followed by one cut.
        steps("type:et_send=line one\nline two", "check:cb_cut", "click:button_print_text");
        int at = await(await(await("text: line one"), "text: line two"), "cut 66 0");
        // The hex button logs status 4 before the text again, and the loop button then adds a line
        // feed.
        steps("click:btn_text_hex");
        at = await(await(at, "status 4"), "text: line one");
        steps("click:btn_state_loop");
        await(at, "line feed");
        steps("click:button_clear");
        assertEquals("", text(R.id.et_send));
    }

    @Test
    public void hexAndLoopJobs() throws Exception {
        connectWifi();
        // Looping with the send field still empty gives Bad data.
        steps("click:button_print_loop");
        awaitToast("Bad data");
        // The typed hex is sent as bytes, which the printer logs as a reset and then the text Hi.
        steps("type:et_send=1B 40 48 69 0A", "click:button_print_pos");
        int at = await(await("reset"), "text: Hi");
        // With times at 2 and cut checked, the loop prints the text and a cut twice.
        steps("type:et_send=again", "type:et_times=2", "type:et_time=10", "check:cb_cut", "click:button_print_loop");
        at = await(await(await(await(at, "text: again"), "cut 66 0"), "text: again"), "cut 66 0");
        // With cb_image checked, the same loop gives two rasters.
        steps("check:cb_image", "click:button_print_loop");
        await(await(at, "raster"), "raster");
    }

    @Test
    public void imageJobs() throws Exception {
        connectWifi();
        // Unchecked, the bitmap goes as one 464 x 544 raster and a cut; with cb_print_bitmap_cut
        // it is split into four 120-row bands and one 64-row band, 4 x 120 + 64 = 544 rows, and
        // then one cut.
        steps("click:button_print_bitmap");
        int at = await(await("raster 464 x 544"), "cut 66 0");
        steps("check:cb_print_bitmap_cut", "click:button_print_bitmap");
        for (int band = 0; band < 4; band++) {
            at = await(at, "raster 464 x 120");
        }
        await(await(at, "raster 464 x 64"), "cut 66 0");
    }

    @Test
    public void barcodeJobs() throws Exception {
        connectWifi();
        // The number after the spinner's system name appears in the barcode line, and the CODE128
        // data carries {B ahead of the digits.
        steps("type:edittext_barcode=12345678", "select:sp_bar_system=CODE128 73", "click:button_print_barcode");
        awaitToast("Done");
        int at = await("barcode 73 {B12345678");
        // Checking cb_barWidth sends a bar width of 3 before the EAN8 barcode of the same digits.
        steps("select:sp_bar_system=EAN8 68", "check:cb_barWidth", "type:et_barWidth=3", "click:button_print_barcode");
        await(await(at, "bar width 3"), "barcode 68 12345678");
        // The eight digits are rejected for EAN13 with Bad data, and the 300 sevens built next are
        // rejected for CODE39 as too long.
        steps("select:sp_bar_system=EAN13 67", "click:button_print_barcode");
        awaitToast("Bad data");
        steps("type:edittext_barcode=" + new String(new char[300]).replace('\0', '7'), "select:sp_bar_system=CODE39 69",
                "click:button_print_barcode");
        awaitToast("Data too long");
    }

    @Test
    public void ticketJobs() throws Exception {
        connectWifi();
        // The receipt logs its title, a padded total line and a cut.
        steps("click:button_print_qrcode");
        int at = await(await(await("text: Receipt"), "text: Total                                       15.0"), "cut 66 0");
        // The text typed in the QR size field, hello, is what the QR code carries.
        steps("type:et_qr_size=hello", "click:btn_yaoqiu");
        at = await(await(await(at, "QR code hello"), "text: 1111111111"), "cut 66 0");
        steps("click:btn_power");
        await(await(at, "text: 上下午分开区号,过号请重新取号!"), "cut 66 0");
    }

    @Test
    public void settingsJobs() throws Exception {
        connectWifi();
        // The alignments log as 0, 1 and 2 in click order, and the 58 and 80 buttons each log
        // their print width.
        steps("click:button_print_left", "click:button_print_center", "click:button_print_right",
                "click:button_print_58", "click:button_print_80");
        int at = await(await(await(await(await("align 0"), "align 1"), "align 2"), "print width 128 1"), "print width 64 2");
        steps("type:edittext_color_size=3", "click:button_print_color");
        awaitToast("Done");
        at = await(at, "GS ( E 5 5 3 0");
        // An empty color size gives Failed.
        steps("type:edittext_color_size=", "click:button_print_color");
        awaitToast("Failed");
        steps("click:button_print_cc");
        awaitToast("Done");
        // Each cut button sends from a thread of its own: one at a time, so that the order is known.
        steps("click:button_cut");
        // The plain cut button logs a reset before its cut.
        at = await(await(at, "reset"), "cut 66 0");
        steps("click:btn_fullCut");
        at = await(at, "cut 0");
        steps("click:btn_halfCut");
        at = await(at, "cut 1");
        steps("click:btn_sure");
        await(at, "bytes 01");
    }

    @Test
    public void testPrints() throws Exception {
        connectWifi();
        // The page, hex and point tests log in click order, with the code table switched to 19 for
        // the sample text and then back to 0.
        steps("click:button_page", "click:button_comeInHex", "click:btn_point");
        int at = await(await(await(await(await("GS ( A 0 2"), "GS ( A 0 1"), "code table 19"), "text: PQRSTUVWXYZ"), "code table 0");
        steps("click:button_print_symbol");
        at = await(await(at, "charset 8"), "charset 0");
        steps("click:btn_print_japan");
        at = await(await(await(at, "feed lines 10"), "cut 0"), "charset 0");
        // The same CODE128 barcode must be logged ten times, each wait starting after the last
        // match.
        steps("click:btn_haixin_test");
        for (int i = 0; i < 10; i++) {
            at = await(at, "barcode 73 {BABCD0123456789012345");
        }
        // Their payloads are hidden in the first commit: they run and send nothing.
        steps("click:btn_print_6text", "click:btn_open_cash", "click:btn_file", "click:btn_nv", "wait:300");
        // After these four clicks the NV image line must still appear and the connect button must
        // be enabled.
        await(at, "NV images 2, 200 x 96, 160 x 160");
        assertTrue(start.activity().findViewById(R.id.button_connect).isEnabled());
    }

    @Test
    public void statusJobs() throws Exception {
        connectWifi();
        steps("click:button_getPrintStatus");
        // Status 4 reaches the printer, and 200 ms later the box shows Ready; with paperEnd set
        // the same button shows Offline, Paper end.
        await("status 4");
        start.waitFor(200);
        assertEquals("Printer status: Ready", text(R.id.et_receive));
        printer.paperEnd = true;
        steps("click:button_getPrintStatus", "wait:500");
        assertEquals("Printer status: Offline, Paper end", text(R.id.et_receive));
        // Over wifi the control-request status gets No reply.
        steps("click:button_getPrintStatusByCtrl", "wait:200");
        assertEquals("Printer status: No reply", text(R.id.et_receive));
        steps("click:btn_getPrinterVersion", "wait:300");
        assertEquals("StandIn 1.0", text(R.id.et_receive));
        steps("click:button_cut_status");
        await("status 3");
        steps("click:btn_clear_receive");
        assertEquals("", text(R.id.et_receive));
    }

    @Test
    public void smallControls() throws Exception {
        // Before connecting, a settings button gives Not connected; with check_connect checked,
        // the same click leaves no toast to read.
        steps("click:button_print_58");
        awaitToast("Not connected");
        steps("check:check_connect", "click:button_print_58");
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        steps("click:btn_about");
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // check_connect is unchecked again before the real wifi connect.
        steps("check:check_connect");
        connectWifi();
        final java.util.List<String> logged = new java.util.ArrayList<>();
        // Records each message passed to the logger, so the test can see which calls were let
        // through.
        com.briletro.print.log.Logger.addLogStrategy(new com.briletro.print.log.Logger.LogStrategy() {
            @Override
            public void log(int priority, String message) {
                logged.add(message);
            }
        });
        // Checking cb_log twice returns it to its first state, where hidden is not logged; a third
        // check turns logging on, so shown is recorded.
        steps("check:cb_log", "check:cb_log");
        com.briletro.print.log.Logger.i("hidden");
        steps("check:cb_log");
        com.briletro.print.log.Logger.i("shown");
        assertFalse(logged.contains("hidden"));
        assertTrue(logged.contains("shown"));
    }
}
