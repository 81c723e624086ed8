/*
 * Checks that XUrl splits a URL into origin, protocol, host, port, path and query, and that it
 * fills in a default port from the scheme. It also checks how XUrl.get turns its input into a URL
 * or throws XError. The second test looks up classpath resources through XResource.list, which
 * returns every match for a name.
 */
package org.fenvelio.xcommon.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.List;

import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.file.XResource;
import org.fenvelio.xcommon.file.XText;
import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;

class XUrlTest {

    @Test
    void partsAndDefaultPorts() throws Exception {
        XUrl url = new XUrl("https://example.org/a/b?x=1&y=2");
        assertEquals("https://example.org", url.getOrigin());
        assertEquals("https", url.getProtocol());
        assertEquals("example.org", url.getHost());
        // https without an explicit port reports 443 and plain http reports 80, while a scheme
        // such as ftp reports -1.
        assertEquals(443, url.getPort());
        assertEquals("/a/b", url.getPath());
        assertEquals("x=1&y=2", url.getQuery());
        assertEquals(80, XUrl.getPort("http://h/"));
        assertEquals(8080, XUrl.getPort(new URL("http://h:8080/")));
        assertEquals("http://h:8080", XUrl.getOrigin(new XUrl("http://h:8080/p")));
        assertEquals(-1, XUrl.getPort("ftp://h/"));
        // A bare relative path becomes a file: URL on its absolute path.
        assertEquals("file:" + XFile.abspath("data/a.txt"), XUrl.get("data/a.txt").toString());
        // An unknown scheme and a non-string argument both throw XError.
        assertThrows(XError.class, () -> XUrl.get("bad://x"));
        assertThrows(XError.class, () -> XUrl.get(1));
    }

    @Test
    void resourcesByName() {
        List<URL> ls = XResource.list("xconfig/test.yaml");
        // Exactly one resource is expected for this name.
        assertEquals(1, ls.size());
        assertTrue(XText.all(ls.get(0)).contains("xtest_yaml"));
        assertTrue(XFile.isdir(XResource.list("xconfig").get(0).getPath()));
        // A missing resource gives an empty list, not null and not an exception.
        assertEquals(List.of(), XResource.list("no/such/resource"));
    }
}
