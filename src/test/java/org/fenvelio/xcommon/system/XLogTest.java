/*
 * Checks XLog's line format on the console and in files, the daily rollover under a date header,
 * the cleanup of dated logs older than two weeks, and a flush after the writer has been closed.
 * The file tests use a temporary folder, and the rollover test moves the clock with XTime rather
 * than waiting.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.file.XText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLogTest {

    /**
     * The pattern is a timestamp with milliseconds, the level padded to five characters, the
     * thread, the file and line of the caller, and then the message. String.format fills in the
     * level and the message.
     */
    static final String LINE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} %s \\[main\\] \\[XLogTest.java:\\d+\\] - %s";

    @Test
    void consoleLinesAndThrowableOnStderr() {
        // The streams are restored in finally, so a failure cannot leave later tests writing into
        // the buffers.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
        ByteArrayOutputStream bufErr = new ByteArrayOutputStream();
        try {
            // Autoflush pushes each println into the buffer before the buffer is read.
            System.setOut(new PrintStream(bufOut, true));
            System.setErr(new PrintStream(bufErr, true));
            X.console("hello");
            X.console(new IllegalStateException("broken"));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(bufOut.toString().trim().matches(String.format(LINE, "INFO ", "hello")), bufOut.toString());
        String stack = bufErr.toString();
        // A throwable is written to stderr: an ERROR line carrying the exception text, followed by
        // its stack frames.
        assertTrue(stack.split("\n")[0].matches(String.format(LINE, "ERROR", "java.lang.IllegalStateException: broken")), stack);
        assertTrue(stack.contains("\tat org.fenvelio.xcommon.system.XLogTest"));
    }

    @Test
    void writesUnderDateHeaderAndRollsOverOnNewDate(@TempDir Path dir) {
        // The date is taken before the log opens, because log.log starts with a header line
        // holding the current date.
        String today = XTime.date();
        try (XLog log = new XLog(dir.toString())) {
            log.log("first");
            log.flush();
            List<String> lines = XText.list(dir + "/log.log");
            assertEquals(today, lines.get(0));
            assertTrue(lines.get(lines.size() - 1).matches(String.format(LINE, "INFO ", "first")));

            // Moving the clock a day ahead makes the next write roll over. log.log gets a new date
            // header, and the earlier lines move to a file named after the old date.
            try (XTime time = new XTime()) {
                time.add(XTime.MS_DAY);
                log.log("second");
                log.flush();
                assertEquals(XTime.date(), XText.first(dir + "/log.log"));
                assertTrue(XText.all(dir + "/log.log").contains("- second"));
            }
            assertTrue(XText.all(dir + "/" + today + ".log").contains("- first"));
        }
    }

    @Test
    void cleanRemovesDateLogsOlderThanTwoWeeks(@TempDir Path dir) {
        // Fifteen days and thirteen days sit on either side of the two-week cutoff, and notes.log
        // has no date name, so it is kept.
        String old = XTime.toStrMs(XTime.ms() - 15 * XTime.MS_DAY, XTime.FM_HYPHEN_YMD);
        String recent = XTime.toStrMs(XTime.ms() - 13 * XTime.MS_DAY, XTime.FM_HYPHEN_YMD);
        XFile.touch(dir + "/" + old + ".log");
        XFile.touch(dir + "/" + recent + ".log");
        XFile.touch(dir + "/notes.log");
        // The checks run straight after construction, so the cleanup happens when XLog is built
        // with this Param.
        try (XLog log = new XLog(XLog.Param.builder().dir(dir.toString()).isTest(true).build())) {
            assertFalse(XFile.exist(dir + "/" + old + ".log"));
            assertTrue(XFile.exist(dir + "/" + recent + ".log"));
            assertTrue(XFile.exist(dir + "/notes.log"));
        }
    }

    @Test
    void flushMeetingClosedWriterDuringRolloverIsQuiet(@TempDir Path dir) {
        try (XLog log = new XLog(dir.toString())) {
            // Closing the writer directly reproduces a flush that meets a writer already closed by
            // a rollover, and flush must then not throw.
            log.writer.close();
            assertDoesNotThrow(log::flush);
        }
    }
}
