/*
 * Connects over wifi to the StandInPrinter, opens each secondary screen from the main screen, and
 * drives it with steps. It then checks the readable lines the printer logs, the toasts and the
 * widget state. Chained await calls fix the order of printed lines, and each chain starts from the
 * index the previous one returned, so every print job is matched only after the job before it.
 */
package com.talrenia.yk_printer_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.talrenia.yk_printer_test.utils.PrintParamManager;

import org.junit.Test;

/** The other screens, opened from the main screen's buttons. */
public class ScreensTest extends PrinterCase {
    @Test
    public void demoBill() throws Exception {
        connectWifi();
        steps("click:btn_demo_bill", "wait:200", "follow", "click:btn_print_with_space");
        // Toggling cb_print_80 below widens the gap in the bill-number line, so the second match
        // needs the extra spaces.
        int at = await(await(await("text: 客户联"), "text: 账单编号 : 60743   重印"), "cut 66 0");
        steps("click:cb_print_80", "click:btn_print_with_space");
        at = await(await(at, "text: 账单编号 : 60743      重印"), "cut 66 0");
        steps("click:btn_print_with_re");
        at = await(await(at, "relative position"), "cut 66 0");
        steps("click:btn_print_with_ab");
        at = await(await(at, "absolute position"), "cut 66 0");
        steps("click:btn_print_with_test");
        // The printer logs raster width as its byte count × 8.
        at = await(await(at, "text: 收银员演示打印样单"), "raster 320 x 80");
        await(await(await(at, "raster 576 x 288"), "QR code 15555444"), "cut 66 0");
    }

    @Test
    public void barcodeImages() throws Exception {
        connectWifi();
        steps("click:button_zxing", "follow", "select:sp_code_type=EAN_8", "type:et_text=1234567",
                "type:et_width=200", "type:et_height=80", "click:btn_transform", "wait:300");
        // The seven-digit EAN_8 text prints nothing. The last line is a single status query, and
        // 18 is 0x12 with neither paperEnd nor offline set.
        assertEquals(1, printer.lines.size() - printer.lines.indexOf("status 1 -> 18"));
        steps("type:et_text=12345670", "click:btn_transform");
        int at = await("raster");
        steps("click:btn_cut", "click:btn_com");
        await(await(at, "cut 66 0"), "raster 560 x 280");
        // An empty width gives the "Bad data" toast instead of a print.
        steps("type:et_width=", "click:btn_transform");
        awaitToast("Bad data");
    }

    @Test
    public void pageMode() throws Exception {
        connectWifi();
        steps("click:button_set_page_mode", "follow", "type:et_x=x", "click:btn_print", "type:et_x=0",
                "type:et_y=0", "type:et_width=400", "type:et_height=300", "click:btn_print", "click:btn_cut", "back");
        int at = await(await(await("page mode"), "page mode"), "back feed 30");
        // The page area bytes are little-endian words: 144 + 256 = 400 and 44 + 256 = 300,
        // matching the typed width and height. The relative position 20 0 is 20.
        at = await(await(await(await(at, "page area 0 0 0 0 144 1 44 1"), "QR code 11111111"), "relative position 20 0"), "print page");
        // Page mode must already be on when the back feed is sent.
        assertEquals("page mode", printer.lines.get(printer.lines.indexOf("back feed 30") - 1));
        await(await(at, "cut 0"), "standard mode");
    }

    @Test
    public void dipSwitches() throws Exception {
        connectWifi();
        steps("click:button_dip", "follow", "wait:200");
        // The printer's memory switches start at 0xFF, shown as 255.
        assertEquals(" 255", text(R.id.tv_sw1_value));
        assertFalse(((Switch) start.activity().findViewById(R.id.switch1)).isChecked());
        steps("check:switch1", "check:switch2_8", "click:button_send_order");
        awaitToast("操作成功");
        steps("click:button_get_value");
        // Checking a switch clears its bit: switch1 takes 255 to 254 (bit 0), and switch2_8 takes
        // 255 to 127 (bit 7).
        assertEquals(" 254", text(R.id.tv_sw1_value));
        assertEquals(" 127", text(R.id.tv_sw2_value));
        steps("check:switch3", "click:button_get_value");
        // Reading the values back overwrites the unsent check on switch3.
        assertFalse(((Switch) start.activity().findViewById(R.id.switch3)).isChecked());
        steps("click:button_zj");
        await("GS ( A 0 2");
    }

    @Test
    public void printerType() throws Exception {
        connectWifi();
        steps("click:iv_set", "follow", "click:rl_printer_type", "tap:80");
        assertFalse(PrintParamManager.getInstance().isIs58Printer());
        steps("click:rl_printer_type", "tap:58");
        assertTrue(PrintParamManager.getInstance().isIs58Printer());
    }

    @Test
    public void speedTest() throws Exception {
        connectWifi();
        steps("click:btn_speed_test", "follow", "click:btn_print");
        awaitToast("没有生成数据,请先生成数据");
        // Printing before generating data only raises the toast; the 1300 ms wait gives generation
        // time to finish.
        steps("click:btn_test_product", "wait:1300", "click:btn_print");
        int at = await("raster 400 x 144");
        steps("click:rg_test_h", "click:btn_test_product", "wait:1300", "type:et_loop_num=2", "type:et_delay_time=5",
                "click:btn_print_loop");
        // A loop count of 2 must print the 384 × 120 raster twice.
        await(await(at, "raster 384 x 120"), "raster 384 x 120");
    }

    @Test
    public void blackMark() throws Exception {
        connectWifi();
        steps("click:button_set_mark", "follow", "click:button_mark_test", "type:edit_ticket_length=300",
                "type:edit_print_length=280", "type:edit_QO=10", "type:edit_cut_length=20", "type:edit_LO=5",
                "click:radioButton_two", "click:button_mark_set", "click:button_set_test", "click:button_cut",
                "click:button_study", "type:et_gs_1=2000", "click:btn_gs_1_set");
        // The arguments are little-endian words: 10 0 is QO 10, 5 0 is LO 5, 24 1 is 280 (print
        // length), 44 1 is 300 (ticket length) and 20 0 is the cut length 20.
        int at = await(await(await("feed to mark"), "FS ( L 33 1 1 10 0 5 0 24 1 44 1 20 0"), "FS ( L 67 48");
        // The typed 2000 is expected to go out as 244 1, that is 244 + 256 = 500.
        await(await(await(await(at, "cut 66 0"), "mark study 1"), "GS ( F 1 0 244 1"), "line feed");
        steps("type:et_gs_2=", "click:btn_gs_2_set");
        // An empty value and a non-numeric one raise different toasts. An emptied LO field gets
        // the non-numeric toast.
        awaitToast("请输入值");
        steps("type:et_gs_2=x", "click:btn_gs_2_set");
        awaitToast("请输入数字");
        steps("type:edit_LO=", "click:button_mark_set");
        awaitToast("请输入数字");
    }
}
