/*
 * Checks XShell: commands joined into one shell run, with the exit code and the separately
 * captured stdout and stderr, check() failures, and line consumers that receive output instead of
 * it being collected.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class XShellTest {

    @Test
    void runCapturesCodeOutputAndError() {
        // exit 3 sets the code, and each stream keeps its trailing newline.
        XShell.Result result = XShell.run("echo out", "echo err >&2", "exit 3");
        assertEquals(3, result.getCode());
        assertEquals("out\n", result.getOutput());
        assertEquals("err\n", result.getError());
        assertEquals("Shell fail. Code 3. Error err\n", assertThrows(XError.class, result::check).getMessage());
        // Commands are joined with &&, so a failure stops the rest.
        assertEquals("a\n", XShell.run("echo a", "false", "echo b").getOutput());
        // An empty command array throws.
        assertThrows(XError.class, () -> XShell.run(new String[0]));
    }

    @Test
    void linesGoToConsumers() {
        List<String> lines = new CopyOnWriteArrayList<>();
        // With a consumer, each line is passed to it without the newline and no output is
        // collected, so getOutput is null.
        XShell.Result result = XShell.run("printf 'x\\ny\\n'", lines::add).check();
        assertEquals(List.of("x", "y"), lines);
        assertNull(result.getOutput());

        List<String> both = new CopyOnWriteArrayList<>();
        // runLine feeds lines from both streams to the consumer. The order between the streams is
        // not fixed, so the lines are sorted before the comparison.
        XShell.runLine("echo o; echo e >&2", both::add).check();
        assertEquals(List.of("e", "o"), both.stream().sorted().toList());
        assertEquals(0, XShell.runConsole("true").getCode());
        assertEquals(0, XShell.runLog("true").getCode());
    }
}
