/*
 * Collects the lines from the first one that starts with "main" in double quotes up to the next
 * blank line, or until MAX_LINES lines are kept. If the stream is null, or no such block is found,
 * it returns a fixed "unavailable" message instead of empty text.
 */
package com.weltalix.television;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads the system's freeze (ANR) trace for the exit report, keeping only the main thread's stack. */
final class FreezeTrace {
    static final int MAX_LINES = 80;
    private FreezeTrace() {}

    static String read(InputStream in) throws IOException {
        if (in == null) return "System freeze trace unavailable.\n";
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            boolean main = false;
            int lines = 0;
            // The line cap is checked before each read, so at most MAX_LINES lines are appended,
            // and try-with-resources closes the stream even after the early break.
            for (String line; (line = reader.readLine()) != null && lines < MAX_LINES; ) {
                if (line.startsWith("\"main\"")) main = true;
                else if (main && line.trim().isEmpty()) break;
                if (main) { text.append(line).append('\n'); lines++; }
            }
        }
        return text.length() == 0 ? "System freeze trace unavailable.\n" : text.toString();
    }
}
