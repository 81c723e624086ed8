/*
 * Checks X's repeat helper and process-level behaviour: stop hooks, the handling of an exception
 * thrown out of main, destruct and its cancel. It also checks how the application name, host,
 * branch, root folder and config are found from the working folder, a jar or a class path. The
 * process tests go through Child.run in a fresh working folder; index 0 of its result is read as
 * the exit status and indexes 1 and 2 as stdout and stderr.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.fenvelio.xcommon.Port;
import org.fenvelio.xcommon.file.XText;
import org.fenvelio.xcommon.file.XTextWriter;
import org.fenvelio.xcommon.function.XRunnable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XTest {

    @Test
    void repeatGivesIndexes() {
        List<Integer> ls = new ArrayList<>();
        // A consumer receives the indexes 0 to n-1; an XRunnable is called n times, and a count of
        // 0 calls it not at all.
        X.repeat(3, ls::add);
        assertEquals(List.of(0, 1, 2), ls);
        int[] count = { 0 };
        X.repeat(2, (XRunnable) () -> count[0]++);
        X.repeat(0, (XRunnable) () -> count[0]++);
        assertEquals(2, count[0]);
        // An argument that is neither kind of function throws XError.
        assertThrows(XError.class, () -> X.repeat(1, (Object) "not a function"));
    }

    @Test
    void stopHooksRunLastRegisteredFirst(@TempDir Path dir) {
        String[] result = Child.run(dir.toFile(), "stop");
        assertEquals("0", result[0]);
        // Stop hooks run in reverse order of registration.
        assertTrue(result[1].indexOf("stop registered last") < result[1].indexOf("stop registered first"));
        assertTrue(result[1].contains("stop registered first"));
    }

    @Test
    void mainPrintsThrowAndExitsOne(@TempDir Path dir) {
        String[] result = Child.run(dir.toFile(), "main");
        assertEquals("1", result[0]);
        // An exception escaping main is logged as an ERROR line on stderr, and the process exits
        // with 1.
        assertTrue(result[2].contains(" ERROR [main] ["));
        assertTrue(result[2].contains("boom"));
    }

    @Test
    void destructExitsOneUnlessCancelled(@TempDir Path dir) {
        // Destruct must end the process with 1 within 5 s, before "alive" is printed; cancelling
        // it lets the run reach "alive" and exit 0.
        long start = System.currentTimeMillis();
        String[] destructed = Child.run(dir.toFile(), "destruct");
        assertEquals("1", destructed[0]);
        assertFalse(destructed[1].contains("alive"));
        assertTrue(System.currentTimeMillis() - start < 5000);

        String[] cancelled = Child.run(dir.toFile(), "cancel");
        assertEquals("0", cancelled[0]);
        assertTrue(cancelled[1].contains("alive"));
    }

    @Test
    void nameHostBranchAndLocalConfigFromWorkingFolder(@TempDir Path dir) {
        // An empty commit on branch trunk gives the repository a branch that the info output can
        // report.
        XShell.run("cd " + dir, "git init -q -b trunk",
                "git -c user.name=t -c user.email=t@t commit -q --allow-empty -m first").check();
        File sub = new File(dir.toFile(), "sub");
        // The child runs in sub, which has its own info file (name and host) and a local
        // xconfig.yaml. That file overrides xtest_shadow and defines the prometheus section named
        // after the branch, on a free port.
        XTextWriter.overwrite(sub + "/.xci/info.yaml", "name: app\nhost: box\n");
        XTextWriter.overwrite(sub + "/xconfig.yaml", "xtest_shadow:\n  from: local\n"
                + "xprometheus_trunk:\n  host: 127.0.0.1:" + Port.free() + "\n");
        String[] result = Child.run(sub, "info");
        // The fields are name, host, branch, repository root (dir, above the working folder sub),
        // the xtest_shadow value, and a flag.
        assertEquals("app|box|trunk|" + dir + "|local|true", result[1].trim());

        // From dir there is no info file, so the host is empty; -Dzappname supplies the name, and
        // xtest_shadow keeps its YAML value.
        String[] property = Child.run(dir.toFile(), "info", "-Dzappname=prop");
        assertEquals("prop||trunk|" + dir + "|yaml|true", property[1].trim());

        // -Dxrun=prometheus starts the section named after the branch.
        String[] prometheus = Child.run(sub, "info", "-Dxrun=prometheus");
        // Only the last field changes to false once the branch's prometheus section is started.
        assertEquals("app|box|trunk|" + dir + "|local|false", prometheus[1].trim());
    }

    @Test
    void configInsideJarIsReadAndBrokenFileSkipped(@TempDir Path dir) throws IOException {
        File jar = new File(dir.toFile(), "conf.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The jar holds an xconfig folder with one valid YAML file and one that cannot be
            // parsed.
            out.putNextEntry(new JarEntry("xconfig/"));
            out.putNextEntry(new JarEntry("xconfig/a.yaml"));
            out.write("xtest_shadow:\n  from: jar\n".getBytes());
            out.putNextEntry(new JarEntry("xconfig/b.yaml"));
            out.write("xtest_broken: [\n".getBytes());
        }
        String[] result = Child.run(dir.toFile(), "info", "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"));
        // The jar's value wins, and the broken file does not stop start-up; it is logged to
        // log/log.log under the working folder.
        assertTrue(result[1].endsWith("|jar|true\n"), result[1] + result[2]);
        assertTrue(XText.all(dir + "/log/log.log").contains("Config read fail jar:file:" + jar + "!/xconfig/b.yaml"));
    }

    @Test
    void configFolderUnderPathWithSpaceIsRead(@TempDir Path dir) {
        // The space in the folder name checks that a class path entry containing a space still has
        // its xconfig files read.
        File folder = new File(dir.toFile(), "my conf");
        XTextWriter.overwrite(folder + "/xconfig/a.yaml", "xtest_shadow:\n  from: spaced\n");
        String[] result = Child.run(dir.toFile(), "info", "-cp", folder + File.pathSeparator + System.getProperty("java.class.path"));
        assertTrue(result[1].endsWith("|spaced|true\n"), result[1] + result[2]);
    }
}
