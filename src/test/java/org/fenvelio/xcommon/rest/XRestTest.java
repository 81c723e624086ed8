/*
 * Tests the XRest client against an XRestServer on a free local port. start registers one route or
 * filter per feature: a before filter that halts or sets a request attribute, a JSON echo,
 * handlers for each body method, a required parameter, a thrown exception, a path prefix, file
 * serving with ranges, upload storage and a static folder. The tests then check status codes,
 * headers and bodies, halting and error reports, ranged reads, uploads and downloads, and client
 * failover across several hosts. The server and the shared client are made once before all tests
 * and closed after them.
 */
package org.fenvelio.xcommon.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.fenvelio.xcommon.Port;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.file.XText;
import org.fenvelio.xcommon.file.XTextWriter;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XRestTest {

    /**
     * JUnit makes one temporary folder for the class; it holds the served file, the uploads and
     * the downloads.
     */
    @TempDir
    static Path dir;
    static String host;
    static XRestServer server;
    static XRest rest;

    /**
     * Each client gets a 3 second timeout; the host string may list several hosts separated by
     * commas, or be empty.
     */
    static XRest client(String hostConfig) {
        return new XRest(new XConfig().setName("xrest_test").put("host", hostConfig).put("ms_timeout", 3000));
    }

    @BeforeAll
    static void start() {
        int port = Port.free();
        host = "http://127.0.0.1:" + port;
        // path_static names the folder whose files the server answers at the root, as the
        // /hello.txt request shows.
        server = new XRestServer(new XConfig().setName("xrestserver_test").put("host", "127.0.0.1:" + port)
                .put("path_static", "/static"));
        // Runs before the /secure handler: without Authorization it stops the request with 401,
        // otherwise it passes the header value on as the user attribute.
        server.before("/secure", req -> {
            if (req.getHeader().getStr("Authorization") == null) {
                throw server.halt(401, "no token");
            }
            req.setAttribute("user", req.getHeader().getStr("Authorization"));
        });
        server.get("/secure", req -> "inside " + req.getAttribute().getStr("user"));
        server.get("/echo", req -> new XObj()
                .put("a", req.getQuery().getStr("a"))
                .put("token", req.getHeader().getStr("X-Token"))
                .put("path", req.getPath()));
        server.post("/items", req -> req.getBody().put("method", "post"));
        // The two-argument form also gets the response, so the handler can add headers.
        server.put("/items", (req, resp) -> {
            resp.getHeader().put("X-Put", "yes");
            return req.getBody().put("method", "put");
        });
        server.delete("/items", req -> "deleted " + req.getQuery().getStr("id"));
        server.head("/items", req -> "");
        // checkNotNull halts with 400 and the message 'id' null when the query lacks id.
        server.get("/need", req -> server.checkNotNull(req.getQuery(), "id"));
        server.get("/boom", req -> {
            throw new IllegalStateException("exploded");
        });
        // Routes registered inside path get the /api prefix, so /v answers at /api/v.
        server.path("/api", () -> server.get("/v", req -> "v1"));
        XTextWriter.overwrite(dir + "/data.txt", "0123456789");
        // serve sends the whole file or, for a Range header, only the asked bytes.
        server.get("/file", (req, resp) -> resp.serve(dir + "/data.txt"));
        // store saves uploaded files under the folder and returns their names.
        server.post("/upload", req -> req.store(dir + "/store"));
        rest = client(host);
    }

    @AfterAll
    static void stop() {
        rest.close();
        server.close();
    }

    @Test
    void getWithQueryAndHeaderAnswersJson() {
        XRest.Result result = rest.get(XRest.Param.builder().path("echo")
                .query(new XObj().put("a", 1)).header(new XObj().put("X-Token", "t")).build());
        assertEquals(200, result.getCode());
        assertEquals(host, result.getHost());
        // An XObj result is sent as JSON, and answers allow any origin.
        assertEquals("application/json", result.getHeader().getStr("Content-Type"));
        assertEquals("*", result.getHeader().getStr("Access-Control-Allow-Origin"));
        XObj body = XObj.fromObject(result.getBody());
        // Query values arrive as strings, so the int 1 reads back as "1".
        assertEquals("1", body.getStr("a"));
        assertEquals("t", body.getStr("token"));
        assertEquals("/echo", body.getStr("path"));
        // Reserved characters in a query value reach the handler as they were sent.
        assertEquals("x&y=1 #z", XObj.fromObject(rest.get("/echo", new XObj().put("a", "x&y=1 #z")).getBody()).getStr("a"));
        // An unknown path gives a 404 result rather than an exception.
        assertEquals(404, rest.get("/none").getCode());
        assertEquals("static text", rest.get("/hello.txt").getBody());
    }

    @Test
    void closeStopsServing() {
        int port = Port.free();
        XRestServer other = new XRestServer(new XConfig().setName("xrestserver_other").put("host", "127.0.0.1:" + port));
        other.get("/", req -> "up");
        try (XRest client = client("http://127.0.0.1:" + port)) {
            assertEquals("up", client.get().getBody());
            other.close();
            // Closing the server twice is allowed.
            other.close();
            // With the server gone, the client throws instead of returning a code.
            assertThrows(XError.class, client::get);
        }
    }

    @Test
    void postPutDeleteWithJsonBody() {
        XObj body = new XObj().put("name", "n");
        assertEquals(new XObj().put("name", "n").put("method", "post"),
                XObj.fromObject(rest.post("/items", body).getBody()));
        XRest.Result put = rest.put("/items", body);
        assertEquals("put", XObj.fromObject(put.getBody()).getStr("method"));
        // The header set by the put handler reaches the client.
        assertEquals("yes", put.getHeader().getStr("X-Put"));
        XRest.Result deleted = rest.delete("/items", new XObj().put("id", 4));
        assertEquals("deleted 4", deleted.getBody());
        // A string result is sent as plain text.
        assertTrue(deleted.getHeader().getStr("Content-Type").startsWith("text/plain"));
        assertEquals("v1", rest.get("/api/v").getBody());
        // A post Param with no body is refused with XError.
        assertThrows(XError.class, () -> rest.post(XRest.Param.builder().path("/items").build()));
    }

    @Test
    void errorsHaltAndFilters() {
        XRest.Result missing = rest.get("/need");
        assertEquals(400, missing.getCode());
        // A halt sends its message as the plain body.
        assertEquals("'id' null", missing.getBody());
        assertEquals(200, rest.get("/need", new XObj().put("id", 1)).getCode());

        XRest.Result boom = rest.get("/boom");
        assertEquals(500, boom.getCode());
        // A handler exception gives 500 with the exception and its stack trace in the body.
        assertTrue(boom.getBody().contains("java.lang.IllegalStateException: exploded"));
        assertTrue(boom.getBody().contains("\tat "));

        XRest.Result denied = rest.get("/secure");
        assertEquals(401, denied.getCode());
        assertEquals("no token", denied.getBody());
        // With the header the filter passes, and the handler reads the attribute the filter set.
        assertEquals("inside x", rest.get(XRest.Param.builder().path("/secure")
                .header(new XObj().put("Authorization", "x")).build()).getBody());
    }

    @Test
    void serveFileWithRange() {
        XRest.Result whole = rest.get("/file");
        assertEquals(200, whole.getCode());
        assertEquals("0123456789", whole.getBody());
        // Whole-file answers advertise range support.
        assertEquals("bytes", whole.getHeader().getStr("Accept-Ranges"));

        XRest.Result part = rest.get(XRest.Param.builder().path("/file").header(new XObj().put("Range", "bytes=2-4")).build());
        assertEquals(206, part.getCode());
        // bytes=2-4 is inclusive at both ends, so bytes 2, 3 and 4 come back with 206.
        assertEquals("234", part.getBody());
        assertEquals("bytes 2-4/10", part.getHeader().getStr("Content-Range"));
        XRest.Result open = rest.get(XRest.Param.builder().path("/file").header(new XObj().put("Range", "bytes=7-")).build());
        assertEquals("789", open.getBody());
        // An end past the last byte is cut to the file end at index 9.
        assertEquals("23456789", rest.get(XRest.Param.builder().path("/file").header(new XObj().put("Range", "bytes=2-10")).build()).getBody());
        // A start at or past the size 10, or an end below the start as in the next line, gives
        // 416.
        assertEquals(416, rest.get(XRest.Param.builder().path("/file").header(new XObj().put("Range", "bytes=10-12")).build()).getCode());
        assertEquals(416, rest.get(XRest.Param.builder().path("/file").header(new XObj().put("Range", "bytes=5-3")).build()).getCode());
    }

    @Test
    void uploadStoresAndDownloadWritesFile() throws IOException {
        XTextWriter.overwrite(dir + "/up.txt", "payload");
        XRest.Result up = rest.post(XRest.Param.builder().path("/upload").pathUpload(dir + "/up.txt").build());
        assertEquals(200, up.getCode());
        // The body lists the stored names.
        assertEquals("[up.txt]", up.getBody());
        assertEquals("payload", XText.all(dir + "/store/up.txt"));
        // A name that leaves the folder is refused.
        RequestBody evil = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "../evil.txt", RequestBody.create("x", MediaType.parse("text/plain"))).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(host + "/upload").post(evil).build()).execute()) {
            assertEquals(500, response.code());
            // The refusal comes back as 500 with the error text in the body.
            assertTrue(response.body().string().contains("Name file invalid: ../evil.txt"));
        }
        // Nothing was written one level up from the store folder.
        assertFalse(XFile.exist(dir + "/evil.txt"));

        XRest.Result down = rest.get(XRest.Param.builder().path("/file").pathDownload(dir + "/down/d.txt").build());
        // With pathDownload the body goes to the file, and the result body is null.
        assertNull(down.getBody());
        assertEquals("0123456789", XText.all(dir + "/down/d.txt"));
    }

    @Test
    void failsOverFromClosedPortAndTakesFullUrlsWithoutHost() {
        String closed = "http://127.0.0.1:" + Port.free();
        // The first host refuses connections; each call still succeeds through the second, and the
        // result reports which host answered.
        try (XRest balanced = client(closed + "," + host)) {
            for (int i = 0; i < 3; i++) {
                XRest.Result result = balanced.get("/api/v");
                assertEquals("v1", result.getBody());
                assertEquals(host, result.getHost());
            }
        }
        try (XRest down = client(closed)) {
            // With only the closed host, the call throws.
            assertThrows(XError.class, () -> down.get("/api/v"));
        }
        try (XRest noHost = client("")) {
            // With an empty host list the path must be a full URL, and the result's host is taken
            // from it.
            XRest.Result result = noHost.get(host + "/api/v");
            assertEquals("v1", result.getBody());
            assertEquals(host, result.getHost());
            // A bare path has no host to go with and throws.
            assertThrows(XError.class, () -> noHost.get("/api/v"));
        }
    }
}
