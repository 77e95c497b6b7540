/*
 * Runs an external command and turns the first line of its standard output into a value. Blank or
 * missing output, an IOException or an interrupt all give null; otherwise the result is the
 * trimmed line.
 */
package com.zenvarel.jcas.vendor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Utils {
    /** Runs the command line and returns the trimmed first line it prints, or null. */
    public static String getPropString(String commandLine) {
        try {
            Process process = Runtime.getRuntime().exec(commandLine);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                // Only the first line is read before waiting for the process to end.
                process.waitFor();
                if (line == null || line.trim().isEmpty()) {
                    return null;
                }
                return line.trim();
            }
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
