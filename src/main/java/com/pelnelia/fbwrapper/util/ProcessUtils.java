package com.pelnelia.fbwrapper.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProcessUtils {
    /**
     * Returns the id of a running process whose command line starts with the given path, or -1
     * when none runs it.
     */
    public static int findProcessId(String command) {
        File[] processes = new File("/proc").listFiles();
        if (processes == null) {
            return -1;
        }
        for (File process : processes) {
            if (!process.getName().matches("\\d+")) {
                continue;
            }
            try (InputStream in = new FileInputStream(new File(process, "cmdline"))) {
                byte[] buffer = new byte[1024];
                int length = in.read(buffer);
                if (length > 0) {
                    String line = new String(buffer, 0, length, "UTF-8");
                    int end = line.indexOf('\0');
                    if ((end < 0 ? line : line.substring(0, end)).equals(command)) {
                        return Integer.parseInt(process.getName());
                    }
                }
            } catch (IOException e) {
                // the process ended or can't be read
            }
        }
        return -1;
    }
}
