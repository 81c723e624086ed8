package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XLogTest {

    @Test
    void flushMeetingClosedWriterDuringRolloverIsQuiet(@TempDir Path dir) {
        try (XLog log = new XLog(dir.toString())) {
            log.writer.close();
            assertDoesNotThrow(log::flush);
        }
    }
}
