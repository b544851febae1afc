/*
 * Prints files chosen through the app's pickers over a wifi connection: an image for the image
 * job, and a firmware file reached by walking a folder browser. The `pick:` and `tap:` steps feed
 * the choices, and the results are checked in the printer's log and in toasts.
 */
package com.talrenia.yk_printer_test;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The jobs that print a file: a picked image and a firmware update. */
public class FilesTest extends PrinterCase {
    @Test
    public void pickedImagePrintsTimes() throws Exception {
        connectWifi();
        File picture = File.createTempFile("picked", ".png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With only et_time set the job gives Bad data; once et_times is 2, the same picked image
        // is rastered twice at its own 200 x 60 size.
        steps("type:et_time=10", "click:imageview_bitmap", "pick:" + picture);
        awaitToast("Bad data");
        steps("type:et_times=2", "click:imageview_bitmap", "pick:" + picture);
        await(await("raster 200 x 60"), "raster 200 x 60");
        awaitToast("Done");
        File text = File.createTempFile("picked", ".txt");
        Files.write(text.toPath(), "no picture".getBytes());
        // A picked file that is not an image gives the picker's error toast and no print.
        steps("click:imageview_bitmap", "pick:" + text);
        assertEquals("无法获取图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareUpdateSendsThePickedFile() throws Exception {
        connectWifi();
        // The folder sits under /tmp so the browser can reach it from its start by tapping .. and
        // then tmp; notes.txt is a second entry beside printer.bin, and the tapped .bin's contents
        // reach the printer.
        File folder = Files.createTempDirectory(new File("/tmp").toPath(), "firmware").toFile();
        Files.write(new File(folder, "printer.bin").toPath(), "FIRMWARE\n".getBytes());
        Files.write(new File(folder, "notes.txt").toPath(), "no".getBytes());
        steps("click:button_update", "tap:..", "tap:tmp", "tap:" + folder.getName(), "tap:printer.bin");
        await("text: FIRMWARE");
        awaitToast("Done");
    }
}
