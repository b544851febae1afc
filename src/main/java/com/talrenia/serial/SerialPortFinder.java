/*
 * Reads the kernel's tty driver table one line at a time and keeps the drivers whose last field is
 * serial. For each of these, it lists the files beside the driver's device root whose paths start
 * with that root, then returns all of them sorted.
 */
package com.talrenia.serial;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device files of the serial drivers that /proc/tty/drivers lists.
 */
public class SerialPortFinder {
    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // name, device root, major, minor range, type
                String[] fields = line.trim().split(" +");
                // Lines with fewer than five fields are skipped. A driver whose root is /dev/ttyS
                // collects /dev/ttyS0, /dev/ttyS1 and so on from /dev.
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) {
                    continue;
                }
                File root = new File(fields[1]);
                // listFiles is null when the folder can't be read, and then that driver adds
                // nothing.
                File[] files = root.getParentFile().listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getAbsolutePath().startsWith(fields[1])) {
                        paths.add(files[i].getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            // On a read failure, the paths found so far are still sorted and returned.
            e.printStackTrace();
        }
        java.util.Collections.sort(paths);
        return paths.toArray(new String[0]);
    }
}
