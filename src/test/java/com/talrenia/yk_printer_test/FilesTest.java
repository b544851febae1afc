package com.talrenia.yk_printer_test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** The jobs that print a file: a picked image and a firmware update. */
public class FilesTest extends PrinterCase {
    @Test
    public void pickedImagePrintsTimes() throws Exception {
        connectWifi();
        steps("type:et_times=2", "type:et_time=10", "click:imageview_bitmap");
        ShadowActivity main = shadowOf(start.activity());
        Intent picker = main.getNextStartedActivityForResult().intent;
        main.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The host's picker hands over a 100 x 100 picture.
        await(await("raster 104 x 100"), "raster 104 x 100");
        awaitToast("Done");
    }

    @Test
    public void firmwareUpdateSendsThePickedFile() throws Exception {
        connectWifi();
        File folder = Files.createTempDirectory(new File("/tmp").toPath(), "firmware").toFile();
        Files.write(new File(folder, "printer.bin").toPath(), "FIRMWARE\n".getBytes());
        Files.write(new File(folder, "notes.txt").toPath(), "no".getBytes());
        steps("click:button_update", "tap:..", "tap:tmp", "tap:" + folder.getName(), "tap:printer.bin");
        await("text: FIRMWARE");
        awaitToast("Done");
    }
}
