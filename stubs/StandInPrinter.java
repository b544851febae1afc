/* STAND-IN, not a real printer: plays an ESC/POS receipt printer on 127.0.0.1 for the app's
 * connections. It prints one readable line for each text run and command it receives, skips the
 * data that commands carry, and answers the queries PrinterAPI makes (DLE EOT status from its state,
 * GS I version, GS ( E memory switches, which DipSetActivity's 1D 28 42 02 00 sel value sets).
 * Run: java stubs/StandInPrinter.java [port, 9100 by default] [--paper-end] [--offline] */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInPrinter implements Runnable {
    private static final Charset GBK = Charset.forName("GBK");
    /** Commands with a fixed number of argument bytes, by their prefix. */
    private static final Map<String, Object[]> FIXED = new HashMap<>();

    static {
        Object[][] table = {
                {"\u001B@", "reset", 0}, {"\u001Ba", "align", 1}, {"\u001Bd", "feed lines", 1},
                {"\u001BJ", "feed dots", 1}, {"\u001BK", "back feed", 1}, {"\u001B3", "line space", 1},
                {"\u001B2", "default line space", 0}, {"\u001B!", "font style", 1}, {"\u001BR", "charset", 1},
                {"\u001Bt", "code table", 1}, {"\u001B$", "absolute position", 2}, {"\u001B\\", "relative position", 2},
                {"\u001BL", "page mode", 0}, {"\u001BS", "standard mode", 0}, {"\u001BW", "page area", 8},
                {"\u001BT", "page direction", 1}, {"\u001BA", "mark study", 1}, {"\u001B{", "upside down", 1},
                {"\u001Bp", "cash drawer", 3}, {"\u001D!", "char size", 1}, {"\u001DW", "print width", 2},
                {"\u001Dw", "bar width", 1}, {"\u001Dh", "bar height", 1}, {"\u001D\f", "feed to mark", 0},
                {"\f", "print page", 0}, {"\u001CP", "print NV image", 2},
        };
        for (Object[] row : table) {
            FIXED.put((String) row[0], new Object[]{row[1], row[2]});
        }
    }

    public final ServerSocket server;
    /** Everything received, and the readable lines printed for it. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean paperEnd;
    public volatile boolean offline;
    private final int[] switches = {0xFF, 0xFF};
    private final StringBuilder text = new StringBuilder();
    private final ByteArrayOutputStream textBytes = new ByteArrayOutputStream();

    public StandInPrinter(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        StandInPrinter printer = new StandInPrinter(args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 9100);
        for (String arg : args) {
            printer.paperEnd |= arg.equals("--paper-end");
            printer.offline |= arg.equals("--offline");
        }
        System.out.println("stand-in printer on 127.0.0.1:" + printer.server.getLocalPort());
        printer.run();
    }

    /** Serves one connection after another until the server socket closes. */
    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                print("connected");
                serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (EOFException e) {
                flushText();
                print("disconnected");
            } catch (IOException e) {
                flushText();
            }
        }
    }

    public Thread start() {
        Thread thread = new Thread(this, "stand-in printer");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    private void flushText() {
        if (textBytes.size() > 0) {
            print("text: " + new String(textBytes.toByteArray(), GBK));
            textBytes.reset();
        }
    }

    private int next(DataInputStream in) throws IOException {
        int b = in.readUnsignedByte();
        synchronized (received) {
            received.write(b);
        }
        return b;
    }

    private byte[] bytes(DataInputStream in, int count) throws IOException {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) next(in);
        }
        return data;
    }

    private int word(DataInputStream in) throws IOException {
        return next(in) | next(in) << 8;
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int b = next(in);
            if (b == '\n') {
                if (textBytes.size() == 0) print("line feed");
                flushText();
                continue;
            }
            if (b >= 0x20 || b == '\t') {
                textBytes.write(b);
                continue;
            }
            flushText();
            String prefix = String.valueOf((char) b);
            Object[] fixed = FIXED.get(prefix);
            if (fixed == null && (b == 0x1B || b == 0x1D || b == 0x1C || b == 0x10)) {
                prefix += (char) next(in);
                fixed = FIXED.get(prefix);
            }
            if (fixed != null) {
                StringBuilder line = new StringBuilder((String) fixed[0]);
                for (byte arg : bytes(in, (Integer) fixed[1])) {
                    line.append(' ').append(arg & 0xFF);
                }
                print(line.toString());
            } else {
                command(prefix, in, out);
            }
        }
    }

    private void command(String prefix, DataInputStream in, OutputStream out) throws IOException {
        switch (prefix) {
            case "\u0010\u0004": {
                int n = next(in);
                int status = 0x12;
                if (n == 1 && (offline || paperEnd)) status |= 0x08;
                if (n == 2 && paperEnd) status |= 0x20;
                if (n == 4 && paperEnd) status |= 0x60;
                out.write(status);
                print("status " + n + " -> " + status);
                break;
            }
            case "\u001DV": {
                int m = next(in);
                print("cut " + m + (m >= 65 ? " " + next(in) : ""));
                break;
            }
            case "\u001Dk": {
                int m = next(in);
                byte[] data;
                if (m <= 6) {
                    ByteArrayOutputStream bar = new ByteArrayOutputStream();
                    for (int c = next(in); c != 0; c = next(in)) bar.write(c);
                    data = bar.toByteArray();
                } else {
                    data = bytes(in, next(in));
                }
                print("barcode " + m + " " + new String(data, GBK));
                break;
            }
            case "\u001Dv": {
                next(in);
                next(in);
                int x = word(in), y = word(in);
                bytes(in, x * y);
                print("raster " + x * 8 + " x " + y);
                break;
            }
            case "\u001DI": {
                int n = next(in);
                out.write(0x5F);
                out.write("StandIn 1.0".getBytes(GBK));
                out.write(0);
                print("version " + n);
                break;
            }
            case "\u001C(":
            case "\u001D(":
                block(prefix, in, out);
                break;
            case "\u001Cq": {
                int n = next(in);
                StringBuilder line = new StringBuilder("NV images " + n);
                for (int i = 0; i < n; i++) {
                    int x = word(in), y = word(in);
                    bytes(in, x * y * 8);
                    line.append(", ").append(x * 8).append(" x ").append(y * 8);
                }
                print(line.toString());
                break;
            }
            default:
                StringBuilder hex = new StringBuilder("bytes");
                for (char c : prefix.toCharArray()) hex.append(String.format(" %02X", (int) c));
                print(hex.toString());
        }
    }

    /** GS ( / FS ( x pL pH data: function blocks, the ones PrinterAPI sends by name. */
    private void block(String prefix, DataInputStream in, OutputStream out) throws IOException {
        char kind = (char) next(in);
        byte[] data = bytes(in, word(in));
        String name = (prefix.charAt(0) == 0x1C ? "FS ( " : "GS ( ") + kind;
        int fn = data.length > 0 ? data[0] & 0xFF : -1;
        if (kind == 'k' && fn == 49 && data[1] == 80) {
            print("QR code " + new String(data, 3, data.length - 3, GBK));
            return;
        }
        if (kind == 'k' && fn == 49 && data[1] == 81) {
            print("QR code print");
            return;
        }
        if (kind == 'E' && fn == 4) {
            int value = switches[(data[1] & 0xFF) == 2 ? 1 : 0];
            out.write(new byte[]{0x37, 0x21});
            for (int bit = 0; bit < 8; bit++) out.write((value >> bit & 1) == 1 ? '1' : '0');
            out.write(0);
        } else if (kind == 'B' && data.length == 2) {
            switches[data[0] == 1 ? 1 : 0] = data[1] & 0xFF;
        } else if (kind == 'E' && fn == 11) {
            print(name + " serial speed " + new String(data, 2, data.length - 2, GBK));
            return;
        }
        StringBuilder line = new StringBuilder(name);
        for (byte arg : data) line.append(' ').append(arg & 0xFF);
        print(line.toString());
    }
}
