/*
 * Base for tests that drive the app against a StandInPrinter listening on loopback. Before each
 * test it starts the printer thread, publishes the port actually bound as the printer.port system
 * property, and then builds Start. After each test it disconnects the shared PrinterAPI singleton
 * and closes the server socket. Helpers run app steps and poll the printer's lines or the latest
 * toast, advancing the app between polls.
 */
package com.talrenia.yk_printer_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.briletro.print.escpos.PrinterAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInPrinter;

/**
 * Each test starts the app the start's way with a stand-in printer of its own on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterCase {
    protected StandInPrinter printer;
    protected Start start;

    @Before
    public void startApp() throws Exception {
        printer = new StandInPrinter(port());
        printer.start();
        // With port() at 0 the OS picks a free port, so only getLocalPort() gives the real number.
        System.setProperty("printer.port", String.valueOf(printer.server.getLocalPort()));
        start = new Start();
    }

    @After
    public void stopPrinter() throws Exception {
        // PrinterAPI is one instance for all tests, so each test has to drop its connection here;
        // closing the server socket then ends the printer's accept loop.
        PrinterAPI.getInstance().disconnect();
        printer.server.close();
    }

    protected int port() {
        return 0;
    }

    protected void steps(String... steps) throws Exception {
        for (String step : steps) {
            // Clearing before each step means awaitToast only matches a toast raised by the steps
            // just run.
            ShadowToast.reset();
            start.step(step);
        }
    }

    protected void connectWifi() throws Exception {
        steps("select:spinner_connect_type=wifi", "type:edittext_ip=127.0.0.1",
                "type:edittext_port=" + printer.server.getLocalPort(), "click:button_connect");
        awaitToast("Done");
    }

    /** Waits, running the app, until the stand-in prints a line starting with prefix after the
     * lines already seen, and returns the index of the line after it. */
    protected int await(int from, String prefix) throws Exception {
        // 500 tries of 20 ms each give the app about 10 seconds to print the line. Nesting calls,
        // await(await(p1), p2), finds p2 only after p1.
        for (int tries = 0; tries < 500; tries++) {
            for (int i = from; i < printer.lines.size(); i++) {
                if (printer.lines.get(i).startsWith(prefix)) {
                    return i + 1;
                }
            }
            start.waitFor(20);
        }
        fail("the printer never printed " + prefix + " in " + printer.lines);
        return -1;
    }

    protected int await(String prefix) throws Exception {
        return await(0, prefix);
    }

    protected void awaitToast(String text) throws Exception {
        // Same budget as await: up to 500 waits of 20 ms until the latest toast equals text.
        for (int tries = 0; tries < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); tries++) {
            start.waitFor(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    protected String text(int id) {
        return ((TextView) start.activity().findViewById(id)).getText().toString();
    }
}
