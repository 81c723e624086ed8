/*
 * Tests XFile path helpers and file operations, and the XText reader and XTextWriter writer,
 * inside JUnit temporary folders. Relative paths are resolved against the working folder and
 * normalized to absolute form; folders are created together with missing parents, and creating one
 * again is allowed. rm removes a folder tree, does nothing for a missing path, and removes a link
 * without touching its target. cp accepts paths and streams, and both cp and mv create target
 * folders and overwrite existing files. XTextWriter writes lines and values and opens in overwrite
 * or append mode.
 */
package org.fenvelio.xcommon.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XFileTest {

    @Test
    void pathsAndFolders(@TempDir Path tmp) throws IOException {
        String dir = tmp.toString();
        // The . and b/.. parts drop out, and the result starts with a slash even though the input
        // did not.
        assertEquals("/a/c", XFile.normpath("a/./b/../c"));
        assertEquals(XFile.abspath("."), XFile.pwd());
        assertEquals(XFile.pwd() + "/x", XFile.abspath("x"));
        // dirname of a bare name is the working folder, since the name is resolved first.
        assertEquals(XFile.pwd(), XFile.dirname("f.txt"));
        assertEquals("f.txt", XFile.basename("/a/f.txt"));

        XFile.mkdir(dir + "/a/b");
        // Creating an existing folder again does not fail.
        XFile.mkdir(dir + "/a/b");
        assertTrue(XFile.isdir(dir + "/a/b"));
        assertTrue(XFile.empty(dir + "/a/b"));
        // The second argument sets the size: 3 makes a three-byte file.
        XFile.touch(dir + "/a/b/f.txt", 3);
        assertEquals(3, XFile.size(dir + "/a/b/f.txt"));
        XFile.touch(dir + "/a/g.txt");
        assertTrue(XFile.isfile(dir + "/a/g.txt"));
        // empty is true for a zero-length file and for a folder with no entries, false for a
        // folder with entries, and throws for a missing path.
        assertTrue(XFile.empty(dir + "/a/g.txt"));
        assertFalse(XFile.empty(dir + "/a"));
        assertThrows(XError.class, () -> XFile.empty(dir + "/none"));
        assertThrows(XError.class, () -> XFile.ls(dir + "/none"));
        assertEquals(Set.of("b", "g.txt"), new HashSet<>(XFile.ls(dir + "/a")));
        // walk gives paths relative to the root, each folder before the files inside it.
        List<String> walk = XFile.walk(dir + "/a");
        assertEquals(Set.of("b", "b/f.txt", "g.txt"), new HashSet<>(walk));
        assertTrue(walk.indexOf("b") < walk.indexOf("b/f.txt"));
        assertEquals("text/plain", XFile.mime("x.txt"));
        assertEquals("application/json", XFile.mime("x.json"));
        // mime throws for an argument type it does not handle, here an int.
        assertThrows(XError.class, () -> XFile.mime(1));

        XFile.rm(dir + "/a");
        assertFalse(XFile.exist(dir + "/a"));
        // Removing a missing path is silent.
        XFile.rm(dir + "/none");

        // A link to a folder goes, the folder's files stay.
        XFile.touch(dir + "/kept/f.txt");
        Files.createSymbolicLink(Path.of(dir + "/link"), Path.of(dir + "/kept"));
        XFile.rm(dir + "/link");
        assertFalse(XFile.exist(dir + "/link"));
        assertTrue(XFile.isfile(dir + "/kept/f.txt"));
    }

    @Test
    void copyAndMove(@TempDir Path tmp) {
        String dir = tmp.toString();
        XTextWriter.overwrite(dir + "/src/in/a.txt", "A");
        // Copying a folder copies its whole tree and creates dst.
        XFile.cp(dir + "/src", dir + "/dst");
        assertEquals("A", XText.all(dir + "/dst/in/a.txt"));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        XFile.cp(dir + "/src/in/a.txt", stream);
        assertEquals("A", stream.toString());
        // A stream copied onto an existing file overwrites it.
        XFile.cp(new java.io.ByteArrayInputStream("B".getBytes()), dir + "/dst/in/a.txt");
        assertEquals("B", XText.all(dir + "/dst/in/a.txt"));
        assertThrows(XError.class, () -> XFile.cp(dir + "/src", 1));

        XFile.mv(dir + "/src/in/a.txt", dir + "/dst/in/a.txt");
        assertEquals("A", XText.all(dir + "/dst/in/a.txt"));
        assertFalse(XFile.exist(dir + "/src/in/a.txt"));
        // Moving to a path whose parents do not exist creates them.
        XFile.mv(dir + "/src", dir + "/moved/here");
        assertTrue(XFile.isdir(dir + "/moved/here/in"));
        // Source and target name the same file after normalization, and the content survives the
        // move.
        XFile.mv(dir + "/dst/in/a.txt", dir + "/dst/in/../in/a.txt");
        assertEquals("A", XText.all(dir + "/dst/in/a.txt"));
    }

    @Test
    void textReadAndWrite(@TempDir Path tmp) throws Exception {
        String path = tmp + "/t/lines.txt";
        try (XTextWriter writer = new XTextWriter(path)) {
            // Calls chain; line() with no argument writes an empty line and write(3) writes the
            // number as text, giving one, two, a blank line, then 3.
            writer.line("one").write("two", "\n").line().write(3);
        }
        XTextWriter.append(path, "\nfour");
        assertEquals("one\ntwo\n\n3\nfour", XText.all(path));
        // list with a count reads that many lines; without it, all five.
        assertEquals(List.of("one", "two"), XText.list(path, 2));
        assertEquals(5, XText.list(path).size());
        assertEquals("one\ntwo\n", XText.top(path, 3));
        assertEquals("one", XText.first(new URL("file:" + path)));
        List<String> lines = new ArrayList<>();
        // line feeds lines to the consumer up to the given count, here only one, and returns true.
        assertTrue(XText.line(path, lines::add, 1));
        assertEquals(List.of("one"), lines);
        XTextWriter.overwrite(path, "new");
        assertEquals("new", XText.all(path));
        // Mode a appends to the file; an unknown mode such as x is refused.
        try (XTextWriter writer = new XTextWriter(path, "a")) {
            writer.write("er").flush();
        }
        assertEquals("newer", XText.all(path));
        assertThrows(XError.class, () -> new XTextWriter(path, "x"));
    }
}
