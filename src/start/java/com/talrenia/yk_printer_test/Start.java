package com.talrenia.yk_printer_test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric plays Android here. It starts the app as Android does (App, then the
 * launcher activity), takes the steps given to it, prints the latest toast after each, and writes
 * a PNG of the screen at the end. It also plays the host's part for the devices: a Bluetooth
 * printer that a scan finds and a USB printer that can be attached, both carrying their bytes to
 * and from the stand-in printer on 127.0.0.1 (port: system property printer.port, 9100).
 *
 * Steps, separated by ";": type:ID=TEXT, click:ID, select:ID=ITEM, check:ID, tap:TEXT (a dialog's
 * button or a list row with that text), follow, pick:FILE (pick: alone cancels), back, wait:MS,
 * shot:FILE.png, bt:NAME,ADDRESS,bonded|unbonded, usb-attach, usb-detach.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.steps", String.join(";", args));
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            Start start = new Start();
            for (String step : System.getProperty("start.steps", "").split(";")) {
                if (!step.trim().isEmpty()) {
                    start.step(step.trim());
                    System.out.println("> " + step.trim() + "  [toast: " + ShadowToast.getTextOfLatestToast() + "]");
                }
            }
            start.shot(System.getProperty("start.png", "target/screen.png"));
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Set<BluetoothDevice> hostDevices = new HashSet<>();
    private UsbDevice usbPrinter;
    private volatile Socket usbBridge;
    private volatile boolean askingPortStatus;
    private final BlockingQueue<Integer> portStatusReplies = new LinkedBlockingQueue<>();
    private static volatile Start host;

    public Start() throws Exception {
        host = this;
        realSleep();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        push(launch, -1);
    }

    /** SystemClock.sleep on the app's own threads waits for real, as on a device; Robolectric
     * only moves its clock. */
    private static void realSleep() throws ReflectiveOperationException {
        Class<?> clock = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock");
        Class<?> listener = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock$Listener");
        java.lang.reflect.Method add = clock.getDeclaredMethod("addListener", listener);
        add.setAccessible(true);
        add.invoke(null, java.lang.reflect.Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onClockAdvanced":
                            if (Looper.myLooper() != Looper.getMainLooper()) {
                                Thread.sleep(((java.time.Duration) args[0]).toMillis());
                            }
                            return null;
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        default: return "real sleep";
                    }
                }));
    }

    public static int port() {
        return Integer.getInteger("printer.port", 9100);
    }

    public Activity activity() {
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
        requestCodes.add(0, requestCode);
        idle();
    }

    public void step(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.substring(name.length()).replaceFirst("^=", "");
        switch (verb) {
            case "type": ((TextView) view(name)).setText(value); break;
            case "click": case "check": view(name).performClick(); break;
            case "select": select((Spinner) view(name), value); break;
            case "tap": tap(value.isEmpty() ? name : arg); break;
            case "follow": follow(); break;
            case "pick": pick(arg); break;
            case "back": activity().onBackPressed(); break;
            case "wait": waitFor(Long.parseLong(name)); break;
            case "shot": shot(name); break;
            case "bt": String[] p = name.split(","); bluetoothPrinter(p[0], p[1], p[2].equals("bonded")); break;
            case "usb-attach": attachUsbPrinter(true); break;
            case "usb-detach": detachUsbPrinter(); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
        idle();
    }

    private View view(String idName) {
        Activity activity = activity();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        return view;
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new IllegalArgumentException("no item " + item);
    }

    /** Clicks the view showing text: in the dialog on top if one shows, else on the screen. */
    public void tap(String text) {
        View root = top();
        View found = find(root, text);
        if (found == null) {
            layout(root);
            found = find(root, text);
        }
        if (found == null && tapItem(root, text)) {
            return;
        }
        if (found == null) {
            throw new IllegalArgumentException("nothing shows " + text + "; shown: " + texts(root, new ArrayList<String>()));
        }
        for (View row = found; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        found.performClick();
    }

    /** The window on top: the current activity's latest dialog while it shows, else the activity. */
    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof android.content.ContextWrapper && owner != activity()) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return owner == activity() && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    /** Clicks a list's item with that text, shown or scrolled away. */
    private static boolean tapItem(View view, String text) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapItem(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the activity that the last action started. */
    public void follow() throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = started();
        push(started.intent, started.requestCode);
    }

    /** Answers the activity that the last action started for a result, as the system's picker
     * does: with the file's Uri, or canceled when file is empty. */
    public void pick(String file) {
        int requestCode = started().requestCode;
        if (file.isEmpty()) {
            shadowOf(activity()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
        }
    }

    private ShadowActivity.IntentForResult started() {
        ShadowActivity.IntentForResult started = shadowOf(activity()).getNextStartedActivityForResult();
        if (started == null) {
            throw new IllegalStateException("no activity was started");
        }
        return started;
    }

    /** A picked image is the picture that its Uri's stream holds, as on a device
     * (robolectric.properties names this shadow). */
    @Implements(MediaStore.Images.Media.class)
    public static class PickedImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Runs the main looper while the app's threads work, for ms milliseconds. */
    public void waitFor(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Runs what is posted to the main looper, plays the host's broadcasts, and hands a finished
     * activity's result back to its starter. */
    public void idle() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        bluetoothHost();
        while (stack.size() > 1 && activity().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            int requestCode = requestCodes.remove(0);
            ShadowActivity shadow = shadowOf(done.get());
            done.pause().stop().destroy();
            if (requestCode >= 0) {
                shadowOf(activity()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            stack.peek().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void shot(String file) throws IOException {
        View root = top();
        layout(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    /** Lays the view tree out now, at least 320 x 480, as the next frame would. */
    private static void layout(View root) {
        int width = Math.max(root.getWidth(), 320), height = Math.max(root.getHeight(), 480);
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    /** A Bluetooth printer (major class imaging) that a scan finds; its RFCOMM bytes reach the
     * stand-in printer. */
    public BluetoothDevice bluetoothPrinter(String name, String address, boolean bonded) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING | 0x80));
        shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadow.setCreatedBond(true);
        if (hostDevices.isEmpty()) {
            // The host's RFCOMM socket is one for all devices: it is carried once.
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
            Socket printer = new Socket(InetAddress.getLoopbackAddress(), port());
            pump(shadowOf(socket).getOutputStreamSink(), printer.getOutputStream());
            pump(printer.getInputStream(), shadowOf(socket).getInputStreamFeeder());
        }
        hostDevices.add(device);
        return device;
    }

    /** A scan the app started finds the host's devices; a bond the app made is announced. */
    private void bluetoothHost() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Context context = RuntimeEnvironment.getApplication();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        for (BluetoothDevice device : hostDevices) {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED && bonded.add(device)) {
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            }
        }
        shadowOf(adapter).setBondedDevices(bonded);
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (BluetoothDevice device : hostDevices) {
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Attaches a USB printer-class device (bulk OUT 0x01, IN 0x81) and sends ACTION_USB_DEVICE_ATTACHED;
     * its bulk bytes reach the stand-in printer once the app opens it. */
    public UsbDevice attachUsbPrinter(boolean permission) throws IOException {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{printer});
        usbPrinter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0,
                "maker", "Stand-in USB printer", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        Context context = RuntimeEnvironment.getApplication();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(usbPrinter, permission);
        bridgeUsb();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbPrinter));
        return usbPrinter;
    }

    /** Carries the printer's replies to the app's USB connection, in through its UsbRequest; what
     * each connection sends goes out from the time it claims the printer's interface. */
    private void bridgeUsb() {
        final Socket socket;
        try {
            socket = new Socket(InetAddress.getLoopbackAddress(), port());
        } catch (IOException e) {
            System.out.println("usb bridge: " + e);
            return;
        }
        usbBridge = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket printer = socket) {
                    InputStream replies = printer.getInputStream();
                    for (int b = replies.read(); b >= 0; b = replies.read()) {
                        if (askingPortStatus) {
                            askingPortStatus = false;
                            portStatusReplies.add(b);
                            continue;
                        }
                        // The app's UsbRequest pipe, written as pump writes: the flush wakes its reader.
                        java.io.PipedOutputStream request = (java.io.PipedOutputStream) field(ShadowUsbRequest.class,
                                Shadow.extract(usbApiField("mRequest")), "incomingDataPipedOutputStream");
                        forgetReader(request);
                        request.write(b);
                        request.flush();
                    }
                } catch (Exception e) {
                    System.out.println("usb bridge: " + e);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** A field of the app's open USBAPI, or null. */
    private static Object usbApiField(String name) throws ReflectiveOperationException {
        Object io = com.briletro.print.escpos.PrinterAPI.getInstance().getIO();
        return io instanceof com.briletro.print.io.USBAPI ? field(io.getClass(), io, name) : null;
    }

    private static Object field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The printer class GET_PORT_STATUS byte, made from the printer's DLE EOT 2 reply by the rule
     * of stubs/libusb_printer.c, or -1. */
    private synchronized int portStatus(int timeout) throws IOException, InterruptedException {
        Socket printer = usbBridge;
        if (printer == null || printer.isClosed()) {
            return -1;
        }
        portStatusReplies.clear();
        askingPortStatus = true;
        printer.getOutputStream().write(new byte[]{0x10, 0x04, 2});
        Integer cause = portStatusReplies.poll(timeout, TimeUnit.MILLISECONDS);
        askingPortStatus = false;
        if (cause == null) {
            return -1;
        }
        return (cause & 0x20) | ((cause & 0x6C) != 0 ? 0 : 0x10) | ((cause & 0x44) != 0 ? 0 : 0x08);
    }

    /** The attached USB printer's control requests (robolectric.properties names this shadow):
     * only the printer class GET_PORT_STATUS (request 1), answered by the stand-in printer. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbPrinterConnection extends ShadowUsbDeviceConnection {
        /** Every connection the app opens on the attached printer writes to it, as on a device. */
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            Socket printer = host != null ? host.usbBridge : null;
            try {
                boolean claimed = super.claimInterface(usbInterface, force);
                if (claimed && printer != null) {
                    pump((InputStream) field(ShadowUsbDeviceConnection.class, this, "outgoingDataPipedInputStream"),
                            printer.getOutputStream());
                }
                return claimed;
            } catch (IOException | ReflectiveOperationException e) {
                return false;
            }
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            try {
                int status = request == 1 && length >= 1 && host != null ? host.portStatus(timeout) : -1;
                if (status < 0) {
                    return -1;
                }
                buffer[0] = (byte) status;
                return 1;
            } catch (IOException | InterruptedException e) {
                return -1;
            }
        }
    }

    public void detachUsbPrinter() throws IOException {
        if (usbBridge != null) {
            usbBridge.close();
        }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbPrinter);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbPrinter));
    }

    /** Copies in to out on a thread of its own, for as long as both last: the app reads and writes
     * a pipe from a new thread each time. */
    private static void pump(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                while (true) {
                    try {
                        if (in instanceof java.io.PipedInputStream && in.available() == 0) {
                            // A pipe wakes neither a blocked reader on a write nor a writer waiting for
                            // room on a read, but only a second later: the host polls and wakes the writer.
                            synchronized (in) {
                                in.notifyAll();
                            }
                            Thread.sleep(10);
                            continue;
                        }
                        int n = in.read(buffer);
                        if (n < 0) {
                            return;
                        }
                        if (out instanceof java.io.PipedOutputStream) {
                            forgetReader((java.io.PipedOutputStream) out);
                        }
                        out.write(buffer, 0, n);
                        out.flush();
                    } catch (IOException | InterruptedException e) {
                        return;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** A java.io pipe refuses writes once the thread that last read it has ended ("Read end dead"). */
    private static void forgetReader(java.io.PipedOutputStream out) throws IOException {
        try {
            Object pipe = field(java.io.PipedOutputStream.class, out, "sink");
            java.lang.reflect.Field readSide = java.io.PipedInputStream.class.getDeclaredField("readSide");
            readSide.setAccessible(true);
            synchronized (pipe) {
                readSide.set(pipe, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
