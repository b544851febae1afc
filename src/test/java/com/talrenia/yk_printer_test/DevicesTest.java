/*
 * Runs the Bluetooth and USB connections against devices simulated with Robolectric shadows and
 * system broadcasts, checking the bonded and unbonded lists, connects, status reads and printed
 * text. `portStatusFollowsThePrinter` is shared by both USB tests and leaves `printer.paperEnd`
 * set, and the later native reads in `usbNative` depend on that. Each device test ends by
 * confirming that text typed in the app shows up in the printer's log.
 */
package com.talrenia.yk_printer_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.io.USBAPI;
import com.briletro.print.io.UsbNativeAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Bluetooth and USB, with the host playing the devices; the stand-in printer listens on the
 * port that the stand-in libusb is given in pom.xml. */
public class DevicesTest extends PrinterCase {
    /**
     * The port is pinned to 19100 because the native USB path reaches the printer there; closing
     * that server is what makes the native connect fail at the end of `usbNative`.
     */
    @Override
    protected int port() {
        return 19100;
    }

    /**
     * Counts the rows under one group of the device list; the pairing steps show group 0 holding
     * bonded devices and group 1 the others.
     */
    private int children(int group) {
        return ((ExpandableListView) start.activity().findViewById(R.id.eb_list)).getExpandableListAdapter().getChildrenCount(group);
    }

    /** The USB printer class port status, from the stand-in printer's state. */
    private void portStatusFollowsThePrinter() throws Exception {
        // The control-request status is read 300 ms after each click; setting paperEnd changes the
        // reply to paper end and offline, and the flag stays set for the rest of the calling test.
        steps("click:button_getPrintStatusByCtrl", "wait:300");
        assertEquals("Printer status: Ready", text(R.id.et_receive));
        printer.paperEnd = true;
        steps("click:button_getPrintStatusByCtrl", "wait:300");
        assertEquals("Printer status: Paper end, Offline", text(R.id.et_receive));
    }

    @Test
    public void bluetooth() throws Exception {
        // One bonded and one unbonded device are registered, and the device screen is opened from
        // connect; after the search each group holds exactly one device.
        steps("bt:Printer1,00:11:22:33:44:55,bonded", "bt:Printer2,00:11:22:33:44:66,unbonded",
                "select:spinner_connect_type=bluetooth", "click:button_connect", "wait:200", "follow",
                "click:btn_search", "wait:800");
        assertEquals(1, children(0));
        assertEquals(1, children(1));
        BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // A pairing request is broadcast for the unbonded device, and the app answers it without
        // setting a PIN.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device), null);
        steps("wait:100");
        assertNull(shadowOf(device).getPin());
        // Tapping the unbonded device and confirming moves it into the bonded group, giving two
        // and zero.
        steps("tap:00:11:22:33:44:66", "tap:确定");
        assertEquals(2, children(0));
        assertEquals(0, children(1));
        // Tapping the bonded device and confirming must connect within a second.
        steps("tap:00:11:22:33:44:55", "tap:确定", "wait:1000");
        assertTrue(PrinterAPI.getInstance().isConnect());
        // A bond change from bonded to none for the second device moves it back, which restores
        // one device per group.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        steps("wait:100");
        assertEquals(1, children(0));
        assertEquals(1, children(1));
        steps("click:iv_back");
        // After leaving the screen, the connected device's address is the first entry of the
        // connect spinner.
        assertEquals("00:11:22:33:44:55", ((Spinner) start.activity().findViewById(R.id.spinner_bt_device_list)).getItemAtPosition(0));
        // Status is read twice, clearing the receive box each time, so a second read over the same
        // connection must also answer Ready.
        for (int read = 0; read < 2; read++) {
            steps("click:btn_clear_receive", "click:button_getPrintStatus", "wait:2000");
            assertEquals("Printer status: Ready", text(R.id.et_receive));
        }
        steps("type:et_send=over bluetooth", "click:button_print_text");
        await("text: over bluetooth");
    }

    @Test
    public void usbHostApi() throws Exception {
        // Before any device is attached, opening the USB host IO fails with -1.
        assertEquals(-1, new USBAPI(start.activity()).openDevice());
        // Attaching alone does not connect; the connect click succeeds only after the device is
        // added to the UsbManager shadow with permission granted.
        UsbDevice device = start.attachUsbPrinter(false);
        steps("wait:300");
        assertFalse(PrinterAPI.getInstance().isConnect());
        shadowOf((UsbManager) start.activity().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        steps("select:spinner_connect_type=USB", "click:button_connect");
        awaitToast("Done");
        steps("type:et_send=over usb", "click:button_print_text");
        // The value `await` returns is passed to the next `await`, so the later expected lines are
        // chained after this one.
        int at = await("text: over usb");
        steps("click:button_getPrintStatus", "wait:1000");
        assertEquals("Printer status: Ready", text(R.id.et_receive));
        steps("click:btn_getPrinterVersion", "wait:1500");
        assertEquals("StandIn 1.0", text(R.id.et_receive));
        // A 2.5 s idle wait before the next print checks that the connection still works after a
        // pause.
        steps("wait:2500", "type:et_send=after a pause", "click:button_print_text");
        at = await(at, "text: after a pause");
        portStatusFollowsThePrinter();
        // Detaching drops the connection; after attaching again the print goes through with no
        // connect click in between.
        steps("usb-detach");
        assertFalse(PrinterAPI.getInstance().isConnect());
        steps("usb-attach", "wait:500", "type:et_send=after attach", "click:button_print_text");
        await(at, "text: after attach");
    }

    @Test
    public void usbNative() throws Exception {
        // Connects with the native USB IO, then reads the product name from the IO that the shared
        // `PrinterAPI` holds.
        steps("select:spinner_connect_type=usbNative", "click:button_connect");
        awaitToast("Done");
        UsbNativeAPI io = (UsbNativeAPI) PrinterAPI.getInstance().getIO();
        assertEquals("Stand-in USB printer", io.getProductName());
        steps("type:et_send=over libusb", "click:button_print_text");
        await("text: over libusb");
        portStatusFollowsThePrinter();
        steps("click:button_close");
        // Closing from the screen closes this same IO object, and it can then be reopened
        // directly.
        assertFalse(io.isOpen());
        assertEquals(0, io.openDevice());
        // An IO that was never opened rejects both the write and the read with -1.
        UsbNativeAPI unopened = new UsbNativeAPI();
        byte[] reply = {7, 7};
        assertEquals(-1, unopened.writeBuffer(new byte[]{0x10, 0x04, 1}, 0, 3, 1000));
        assertEquals(-1, unopened.readBuffer(reply, 0, 1, 100));
        // The opened IO writes all 3 bytes and reads one byte into index 1 of reply, so index 0
        // keeps its starting 7.
        assertEquals(3, io.writeBuffer(new byte[]{0x10, 0x04, 1}, 0, 3, 1000));
        assertEquals(1, io.readBuffer(reply, 1, 1, 1000));
        assertEquals(7, reply[0]);
        assertEquals(0x1A, reply[1]); // ready but offline: paper end is still set
        io.closeDevice();
        // With the printer's server closed, the screen's connect fails, and a fresh native IO
        // fails to open on each of two tries.
        printer.server.close();
        steps("click:button_connect");
        awaitToast("Failed");
        UsbNativeAPI failed = new UsbNativeAPI();
        assertEquals(-1, failed.openDevice());
        assertEquals(-1, failed.openDevice());
    }
}
