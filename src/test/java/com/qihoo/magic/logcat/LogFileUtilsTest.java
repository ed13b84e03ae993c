/*
 * Writes lines through LogFileUtils.logToFile to the IM module's log file and polls the file,
 * since the writes land asynchronously. It checks the line layout, that a message with no
 * arguments is written without formatting, and that once the file is over 3 MB the next line
 * starts a fresh file.
 */
package com.qihoo.magic.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFileUtilsTest {

    private static List<String> awaitLines(File f, int count) throws Exception {
        for (int i = 0; i < 500; i++) {
            // The size check skips the padded file from before the rollover; polling stops after
            // 500 × 10 ms.
            if (f.exists() && f.length() < 1024) {
                List<String> lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                if (lines.size() >= count) {
                    return lines;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no log line in " + f);
    }

    @Test
    public void writesToTheModuleLogKeepsPercentTextAndStartsANewFilePast3MB() throws Exception {
        File log = new File(LogFileUtils.getLogFileDir(), LogFileUtils.MODULE_IM + ".log");
        LogFileUtils.logToFile(LogFileUtils.MODULE_IM, "chat", "sent %d of %s", 2, "3");
        // No arguments are passed, so the % is written as it stands rather than treated as a
        // format specifier.
        LogFileUtils.logToFile(LogFileUtils.MODULE_IM, "chat", "done 100%");
        List<String> lines = awaitLines(log, 2);
        assertEquals(2, lines.size());
        // Each line holds a timestamp with milliseconds, a fixed build string, the package, the
        // process id in parentheses, then tag/message.
        assertTrue(lines.get(0), lines.get(0).matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} 2\\.0\\.51007 com\\.qihoo\\.magic\\.saferide\\(\\d+\\)chat/sent 2 of 3"));
        assertTrue(lines.get(1), lines.get(1).endsWith("chat/done 100%"));

        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            // One byte over 3 MB makes the next write start a new file.
            big.setLength(3 * 1024 * 1024 + 1);
        }
        LogFileUtils.logToFile(LogFileUtils.MODULE_IM, "push", "after %s", "rollover");
        lines = awaitLines(log, 1);
        // Only the new line is there, so the old content was not carried into the new file.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith("push/after rollover"));
    }
}
