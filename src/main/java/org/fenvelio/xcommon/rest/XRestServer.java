/*
 * Wraps a Spark service as a configurable HTTP server. Construction reads host, thread count,
 * static directory and test flag from an XConfig, starts Spark, and installs CORS headers and
 * empty OPTIONS replies on every path. Verb methods such as get or post pack Spark's registrar for
 * that verb and a handler into a RequestParam, and request registers it on the path both with and
 * without a trailing slash. Each call builds a Request (name, headers, decoded query, attributes,
 * JSON body) and a Response (extra headers, file serving with byte ranges), runs the handler, and
 * picks the body and content type from its result. Failures become Spark halts, and close stops
 * the service once.
 */
package org.fenvelio.xcommon.rest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.format.XJson;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.function.XConsumer2;
import org.fenvelio.xcommon.function.XFunction;
import org.fenvelio.xcommon.function.XFunction2;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.struct.XStr;
import org.fenvelio.xcommon.system.X;
import org.fenvelio.xcommon.system.XConfig;
import org.fenvelio.xcommon.system.XError;
import org.fenvelio.xcommon.system.XPrometheus;

import spark.HaltException;
import spark.Route;
import spark.Service;

/**
 * Lifecycle: a constructor fully starts the server, route methods may be called afterwards, and
 * close stops it; all route registration goes through the single service field.
 */
public final class XRestServer extends XObject implements AutoCloseable {

    /**
     * Name
     */
    @Getter
    String name;

    /**
     * Host in format "ip:port". E.g: "127.0.0.1:80", "0.0.0.0:80"
     */
    @Getter
    String host;

    /**
     * Number of Threads
     */
    @Getter
    Integer numThread;

    /**
     * When set, static resources will be served
     */
    @Getter
    String pathStatic;

    /**
     * Whether run in test mode
     */
    Boolean isTest;

    //////////////////
    // Impure
    //////////////////
    transient Object lockClose;
    /**
     * Read both outside and inside the lock in close, so only the first closer stops the service.
     */
    transient Boolean isClose;

    transient Service service;
    transient XPrometheus.Profile profile;

    public void all(@NonNull String path, @NonNull XConsumer<String> func) {
        XSeq.newArrayList("", "/*").forEach(p -> func.accept(path + p));
    }

    public void all(@NonNull XConsumer<String> func) {
        all("", func);
    }

    /**
     * Order matters: config keys are validated before reading, and ip, port and thread pool must
     * be set on the fresh Service before any route or filter is mapped.
     */
    void init(@NonNull XConfig config) {
        // The name must start with "xrestserver_", which is also the prefix the String constructor
        // adds.
        name = config.checkNamePrefix("xrestserver_");

        config.checkKeyValid(
                "host",
                "num_thread",
                "path_static",
                "is_test"
        );
        host = config.getStr("host");
        // Defaults: 8 threads, no static directory, test mode off; host has no default.
        numThread = config.getInt("num_thread", 8);
        pathStatic = config.getStr("path_static", null);
        isTest = config.getBool("is_test", false);

        lockClose = new Object();
        isClose = false;

        service = Service.ignite();

        // Ip and port
        var arrPartHost = host.split(":");
        var ip = arrPartHost[0];
        // Host must have the form "ip:port"; without a colon arrPartHost[1] is out of bounds and
        // construction fails.
        var port = XClas.toInt(arrPartHost[1]);
        X.log(name + " starting at " + host);
        service.ipAddress(ip);
        service.port(port);

        // Thread
        service.threadPool(numThread);

        // Static files
        if (pathStatic != null) {
            var dirStatic = service.staticFiles;
            dirStatic.location(pathStatic);
            // Cache
            dirStatic.expireTime(Integer.MAX_VALUE);
        }

        // Options
        all(path -> {
            // Runs before every route, adding permissive CORS headers (any origin, the four listed
            // verbs, and Range so byte-range requests can be sent from browsers).
            service.before(path, (req, resp) -> {
                resp.header("Access-Control-Allow-Origin", "*");
                resp.header("Access-Control-Allow-Headers", "Content-Type, Authorization, Range");
                resp.header("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
                resp.header("Connection", "keep-alive");
            });
            // Answers every OPTIONS preflight with a null result, giving an empty body with the
            // CORS headers from the filter above.
            service.options(path, (req, resp) -> null);
        });

        // Start
        service.awaitInitialization();
        X.log(name + " started at " + host);
    }

    public XRestServer(@NonNull XConfig config) {
        init(config);
    }

    public XRestServer(@NonNull String name) {
        init(new XConfig("xrestserver_" + name));
    }

    /**
     * Empty or null gives "" and a normalized "/" also gives "", so the root maps to "" and match
     * then registers "" and "/".
     */
    static String processPath(String path) {
        if (XStr.isEmpty(path))
            return "";

        path = XFile.normpath(path);
        if (path.equals("/"))
            return "";

        return path;
    }

    /**
     * The header map starts empty; the handler fills it and request copies its entries onto the
     * HTTP response.
     */
    Response buildResponse(
            @NonNull spark.Request req,
            @NonNull spark.Response resp
    ) {
        return Response.builder()
                .service(service)
                .req(req)
                .resp(resp)
                .header(new XObj())
                .build();
    }

    /**
     * Builds a snapshot of the Spark request; each part is filled in its own try so a failure in
     * one leaves that map empty or partial without losing the others.
     */
    Request buildRequest(@NonNull spark.Request req) {
        // Basic
        var method = req.requestMethod();
        var pathMatch = processPath(req.matchedPath());
        var builder = Request.builder()
                .req(req)
                .name(String.format("%s_%s%s", name, method, pathMatch).replace("/*", "").replace("-", "_").replace("/", ":"))
                .path(req.pathInfo())
                .origin(req.scheme() + "://" + req.host());

        // Header
        var header = new XObj();
        builder.header(header);

        try {
            req.headers().forEach(key -> {
                var value = req.headers(key);
                header.put(key, value);
            });
        } catch (Throwable e) {
        }

        // Query
        var query = new XObj();
        builder.query(query);

        try {
            // With no query string the servlet returns null, the split throws and is swallowed,
            // leaving query empty; "a=1&b=x%20y&flag" gives a="1", b="x y", flag="", and the limit
            // of 2 keeps "k=a=b" as value "a=b".
            XSeq.forEach(req.queryString().split("&"), e -> {
                // Keys and values are URL-decoded; a key without "=" gets "".
                var arrKeyValue = e.split("=", 2);
                query.put(URLDecoder.decode(arrKeyValue[0], StandardCharsets.UTF_8),
                        arrKeyValue.length == 2 ? URLDecoder.decode(arrKeyValue[1], StandardCharsets.UTF_8) : "");
            });
        } catch (Throwable e) {
        }

        // Attribute
        var attribute = new XObj();
        builder.attribute(attribute);

        try {
            // Copies attributes already set on the Spark request, such as those added by
            // setAttribute in an earlier before filter.
            req.attributes().forEach(key -> {
                var value = req.attribute(key);
                attribute.put(key, value);
            });
        } catch (Throwable e) {
        }

        // Body
        Boolean isUpload = ServletFileUpload.isMultipartContent(req.raw());
        // Multipart bodies are left unread here so store can still stream the uploaded parts from
        // the raw request.
        if (!isUpload) {
            try {
                var jobj = req.body();
                // A body that is not valid for XObj.fromObject is swallowed and body stays unset.
                builder.body(XObj.fromObject(jobj));
            } catch (Throwable e) {
            }
        }

        return builder.build();
    }

    /**
     * Returns what XError.checkFieldNull returns; when a listed key is missing the request is
     * ended with 400 and the check's message as body.
     */
    public Object checkNotNull(@NonNull Object obj, @NonNull String... arrKey) {
        try {
            return XError.checkFieldNull(obj, arrKey);
        } catch (XError e) {
            throw halt(XStatus.BAD_REQUEST, e.getMessage());
        }
    }

    public XError halt(@NonNull Integer codeStatus) {
        return halt(codeStatus, "");
    }

    /**
     * Spark's halt throws HaltException, so the XError return lets callers write "throw halt(...)"
     * where the compiler needs a throw.
     */
    public XError halt(@NonNull Integer codeStatus, @NonNull Object body) {
        var bodyStr = body.toString();
        service.halt(codeStatus, bodyStr);

        return XError.init("halt " + codeStatus + " " + bodyStr);
    }

    /**
     * Registers the processed path with and without a trailing slash, e.g. "users" as "users" and
     * "users/", so both URL forms reach the same handler.
     */
    void match(
            String path,
            @NonNull XConsumer<String> func
    ) {
        path = processPath(path);
        XSeq.newArrayList(path, path + "/").forEach(func::accept);
    }

    public void path(
            @NonNull String path,
            @NonNull Runnable func
    ) {
        // Spark path groups prefix the routes registered inside func; the group is entered once
        // for each of the two path forms.
        match(path, p -> service.path(p, func::run));
    }

    public void before(
            @NonNull String path,
            @NonNull XConsumer<Request> func
    ) {
        // The filter gets only a Request; it may end the call by halting, and any other error is
        // rethrown as an XError.
        match(path, p ->
                service.before(p, (req, resp) -> {
                    // Matched paths
                    try {
                        func.accept(buildRequest(req));
                    } catch (HaltException e) {
                        // Re-halts with the same status and body, which throws again so Spark
                        // still sends the filter's halt.
                        halt(e.statusCode(), e.body());
                    } catch (Throwable e) {
                        throw XError.init(e);
                    }
                }));
    }

    public void before(@NonNull XConsumer<Request> func) {
        before("", func);
    }

    /**
     * Central route wrapper: builds Response and Request, runs the handler, turns the result into
     * a body, and maps errors to halts.
     */
    void request(@NonNull RequestParam param) {
        match(param.path, path -> param.method.accept(path, (req, resp) -> {
            try {
                var response = buildResponse(req, resp);
                var request = buildRequest(req);
                var name = request.name;
                Object returnedObj = null;

                // In test mode the request name is printed for each call.
                if (isTest)
                    X.console(name);
                if (param.processReq != null) {
                    // Request
                    returnedObj = param.processReq.apply(request);
                }

                // If both handler kinds were set, this one runs second and its result replaces the
                // first.
                if (param.processReqResp != null) {
                    // Request and Response
                    returnedObj = param.processReqResp.apply(request, response);
                }

                // A null result sends an empty body, and the handler's header map is not applied.
                if (returnedObj == null) {
                    return "";
                }

                // Serve returns the raw servlet response after writing the file itself, so it is
                // handed back unchanged with no extra headers or content type.
                if (returnedObj instanceof HttpServletResponse) {
                    return (HttpServletResponse) returnedObj;
                }

                var contentReturned = returnedObj.toString();

                // Headers set by the handler
                var header = response.header;
                // Handler headers are applied before the content-type check, so a Content-Type set
                // by the handler wins.
                header.entrySet()
                        .forEach(entry ->
                                resp.header(entry.getKey().toString(), entry.getValue().toString()));

                // Content Type
                var type = resp.raw().getHeader("Content-Type");
                if (type != null) {
                    // Do nothing
                    return contentReturned;
                }

                // If the text parses as a JSON object it is sent as application/json, e.g.
                // "{\"a\":1}"; text such as "hello" fails the parse and falls through to
                // text/plain.
                try {
                    // Assume it's a json
                    XJson.fromStr(contentReturned, XObj.class);
                    resp.header("Content-Type", "application/json");
                    return contentReturned;
                } catch (XError e) {
                    // Do nothing
                }

                // Finally text/plain
                resp.header("Content-Type", "text/plain");
                return contentReturned;
            } catch (HaltException e) {
                // Do nothing
                throw e;
            } catch (Throwable e) {
                // Get stack and response with error
                X.log(e);
                // Any other failure is logged and answered with 500 and the stack trace as body.
                throw halt(XStatus.INTERNAL_SERVER_ERROR, XError.getStack(e));
            }
        }));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Method overloads
    ///////////////////////////////////////////////////////////////////////////
    public void head(
            @NonNull XFunction<Request, Object> processReq
    ) {
        // Each verb has four overloads: with or without a path (none means the root via
        // processPath) and with a Request-only or Request-and-Response handler.
        request(RequestParam
                .builder()
                .method(service::head)
                .processReq(processReq)
                .build());
    }

    public void head(
            @NonNull String path,
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::head)
                .path(path)
                .processReq(processReq)
                .build());
    }

    public void head(
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam.builder()
                .method(service::head)
                .processReqResp(processReqResp)
                .build());
    }

    public void head(
            @NonNull String path,
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::head)
                .path(path)
                .processReqResp(processReqResp)
                .build());
    }

    /**
     * Routes registered this way share the paths of the OPTIONS routes set up in init, so both are
     * registered for the same path.
     */
    public void option(
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::options)
                .processReq(processReq)
                .build());
    }

    public void option(
            @NonNull String path,
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::options)
                .path(path)
                .processReq(processReq)
                .build());
    }

    public void option(
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::options)
                .processReqResp(processReqResp)
                .build());
    }

    public void option(
            @NonNull String path,
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::options)
                .path(path)
                .processReqResp(processReqResp)
                .build());
    }

    public void get(
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::get)
                .processReq(processReq)
                .build());
    }

    public void get(
            @NonNull String path,
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::get)
                .path(path)
                .processReq(processReq)
                .build());
    }

    public void get(
            @NonNull XFunction2<Request, @NonNull Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::get)
                .processReqResp(processReqResp)
                .build());
    }

    public void get(
            @NonNull String path,
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::get)
                .path(path)
                .processReqResp(processReqResp)
                .build());
    }

    public void post(
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::post)
                .processReq(processReq)
                .build());
    }

    public void post(
            @NonNull String path,
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::post)
                .path(path)
                .processReq(processReq)
                .build());
    }

    public void post(
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::post)
                .processReqResp(processReqResp)
                .build());
    }

    public void post(
            @NonNull String path,
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::post)
                .path(path)
                .processReqResp(processReqResp)
                .build());
    }

    public void put(
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::put)
                .processReq(processReq)
                .build());
    }

    public void put(
            @NonNull String path,
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::put)
                .path(path)
                .processReq(processReq)
                .build());
    }

    public void put(
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::put)
                .processReqResp(processReqResp)
                .build());
    }

    public void put(
            @NonNull String path,
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::put)
                .path(path)
                .processReqResp(processReqResp)
                .build());
    }

    public void delete(
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::delete)
                .processReq(processReq)
                .build());
    }

    public void delete(
            @NonNull String path,
            @NonNull XFunction<Request, Object> processReq
    ) {
        request(RequestParam
                .builder()
                .method(service::delete)
                .path(path)
                .processReq(processReq)
                .build());
    }

    public void delete(
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::delete)
                .processReqResp(processReqResp)
                .build());
    }

    public void delete(
            @NonNull String path,
            @NonNull XFunction2<Request, Response, Object> processReqResp
    ) {
        request(RequestParam
                .builder()
                .method(service::delete)
                .path(path)
                .processReqResp(processReqResp)
                .build());
    }

    /**
     * Idempotent: later or concurrent calls return without touching the stopped service.
     */
    @Override
    public void close() {
        if (isClose)
            return;

        synchronized (lockClose) {
            if (isClose)
                return;

            // Stop
            service.stop();
            // Waits for Spark to stop fully before marking the server closed.
            service.awaitStop();
            isClose = true;

            // Close profile
            if (profile != null)
                profile.close();
        }
    }

    /**
     * Carries one route: the Spark registrar for its verb (e.g. service::get), an optional path,
     * and the handler, of which request runs whichever are set.
     */
    @Getter
    static class RequestParam {
        transient XConsumer2<String, Route> method;
        String path;
        transient XFunction<Request, Object> processReq;
        transient XFunction2<Request, Response, Object> processReqResp;

        @Builder
        RequestParam(
                XConsumer2<String, Route> method,
                String path,
                XFunction<Request, Object> processReq,
                XFunction2<Request, Response, Object> processReqResp
        ) {
            this.method = method;
            this.path = path;

            this.processReq = processReq;
            this.processReqResp = processReqResp;
        }
    }

    /**
     * Built only by buildResponse; lets a handler add headers or stream a file with byte-range
     * support.
     */
    @Builder(access = AccessLevel.PACKAGE)
    public static final class Response {
        transient Service service;
        transient spark.Request req;
        transient spark.Response resp;

        /**
         * Extra headers the handler wants; request copies each entry to the HTTP response as
         * strings.
         */
        @Getter
        XObj header;

        /**
         * Sends the file and returns the raw response for request to pass through; a missing file
         * ends the call with 404.
         */
        public HttpServletResponse serve(@NonNull String pathFile) {
            try {
                // No file response 404
                if (!XFile.isfile(pathFile))
                    service.halt(404, "No file " + pathFile);

                var range = req.headers("Range");
                var file = new File(pathFile);
                var total = file.length();

                resp.header("Accept-Ranges", "bytes");
                resp.header("Content-Type", XFile.mime(pathFile));

                var raw = resp.raw();
                // Without a Range header the whole file is sent with its full length and status
                // 200.
                if (XStr.isEmpty(range)) {
                    resp.header("Content-Length", XClas.toStr(total));

                    XFile.cp(pathFile, raw.getOutputStream());
                } else {
                    // Only the part after "=" is read, e.g. "bytes=0-99" gives "0-99".
                    var spec = range.split("=")[1];
                    // A suffix range "-N" asks for the last N bytes.
                    if (spec.startsWith("-"))
                        spec = Math.max(0, total - XClas.toLong(spec.substring(1))) + "-" + (total - 1);
                    // "500-" splits to ["500"] because Java drops the trailing empty part, so it
                    // takes the open-range branch below.
                    var arrPartRange = spec.split("-");
                    var start = XClas.toInt(arrPartRange[0]);
                    var end = -1;

                    if (arrPartRange.length == 2) {
                        try {
                            end = XClas.toInt(arrPartRange[1]);
                        } catch (Throwable e) {
                            service.halt(416, "Get end fail " + e);
                        }

                        // An end past the file is cut to its last byte.
                        if (end >= total)
                            end = XClas.toInt(total - 1);
                    } else {
                        // Open range: serve at most 1 MB
                        end = start + 1048575;
                        if (end >= total)
                            end = XClas.toInt(total - 1);
                    }

                    // e.g. total 1000 and "1200-1300" cut end to 999, start is past end, so 416 is
                    // sent.
                    if (start > end)
                        service.halt(416, String.format("Start > end: %s > %s", start, end));
                    if (start >= total)
                        service.halt(416, String.format("Start >= total: %s > %s", start, total));
                    // Inclusive range, so "0-99" gives 100 bytes and Content-Range "bytes
                    // 0-99/1000".
                    var length = end - start + 1;

                    resp.status(206);
                    resp.header("Content-Range", String.format("bytes %s-%s/%s", start, end, total));
                    resp.header("Content-Length", XClas.toStr(length));

                    try (var fileSlice = new RandomAccessFile(file, "r")) {
                        fileSlice.seek(start);

                        // The FileInputStream shares the descriptor and so its position, so
                        // reading begins at start.
                        try (var streamInput = new BufferedInputStream(new FileInputStream(fileSlice.getFD()));
                             var streamOutput = new BufferedOutputStream(raw.getOutputStream())) {
                            var b = -1;
                            int count = 0;
                            // Copies byte by byte, stopping after length bytes or at end of file.
                            while ((b = streamInput.read()) > -1) {
                                streamOutput.write(b);
                                if (++count == length)
                                    break;
                            }
                            streamOutput.flush();
                        }
                    }
                }

                return raw;
            } catch (HaltException e) {
                // Halts pass through so Spark sends their status; I/O errors become XError, which
                // request turns into a 500.
                throw e;
            } catch (IOException e) {
                throw XError.init(e);
            }
        }
    }

    /**
     * Built only by buildRequest; the maps are copies taken when the call began, while req is the
     * live Spark request.
     */
    @Builder(access = AccessLevel.PACKAGE)
    public static final class Request {
        ///////////////////////////////////////////////////////////////////
        // Basic
        ///////////////////////////////////////////////////////////////////
        transient spark.Request req;
        /**
         * Route identity derived from server name, verb and matched path, e.g. "s_GET:files".
         */
        @Getter
        String name;
        @Getter
        String origin;
        @Getter
        String path;

        ///////////////////////////////////////////////////////////////////
        // Param
        ///////////////////////////////////////////////////////////////////
        @Getter
        XObj query;
        @Getter
        XObj header;
        @Getter
        XObj body;
        @Getter
        XObj attribute;

        /**
         * Updates both the local map and the Spark request, so later filters and the route, which
         * copy Spark attributes in buildRequest, see the value.
         */
        public void setAttribute(@NonNull String key, Object value) {
            attribute.put(key, value);
            req.attribute(key, value);
        }

        /**
         * Streams each multipart part into pathDir under its client file name and returns the
         * names in order; a failure midway leaves files already written in place.
         */
        public List<String> store(@NonNull String pathDir) {
            try {
                var upload = new ServletFileUpload();
                var iter = upload.getItemIterator(req.raw());

                XFile.mkdir(pathDir);
                var lsName = new ArrayList<String>();
                var base = Paths.get(pathDir).toAbsolutePath().normalize();

                while (iter.hasNext()) {
                    var item = iter.next();
                    var name = item.getName();
                    if (XStr.isEmpty(name))
                        throw XError.init("Name file empty");

                    // Rejects names that resolve outside the directory or to the directory itself,
                    // e.g. "../x" or ".".
                    var target = base.resolve(name).normalize();
                    if (!target.startsWith(base) || target.equals(base))
                        throw XError.init("Name file invalid: " + name);

                    var stream = item.openStream();

                    var pathFile = XStr.join("/", pathDir, name);

                    // The stream is read directly from the request, so each part must be written
                    // before moving to the next.
                    XFile.cp(stream, pathFile);

                    lsName.add(name);
                }

                return lsName;
            } catch (FileUploadException e) {
                throw XError.init(e);
            } catch (IOException e) {
                throw XError.init(e);
            }
        }
    }
}
