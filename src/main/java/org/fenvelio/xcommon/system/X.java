/*
 * Builds process-wide state once, in the static initializer, on first use of the class. It sets up
 * a shutdown queue and a logger, then merges config sections from an ini resource and from xconfig
 * YAML files on disk and on the classpath into one map, where later sources replace earlier ones.
 * It then finds the project directory, reads app name, host and branch, and creates CI, git,
 * Prometheus and REST helpers. Any throwable escaping this sequence is printed to the console, so
 * fields not yet reached stay null.
 */
package org.fenvelio.xcommon.system;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.jar.JarFile;

import lombok.NonNull;

import org.ini4j.Profile;
import org.ini4j.Wini;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.file.XResource;
import org.fenvelio.xcommon.format.XYaml;
import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.function.XRunnable;
import org.fenvelio.xcommon.rest.XRest;
import org.fenvelio.xcommon.rest.XUrl;
import org.fenvelio.xcommon.struct.XClas;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.struct.XStr;

public final class X {
    public static String name;
    public static String host;
    public static String branch;
    static XLog log;
    public static String dirProject;
    public static XCi ci;
    public static XGit git;
    public static XPrometheus prometheus;
    public static XRest rest;

    /**
     * The start timestamp is part of the path, so each run gets its own temporary test directory.
     */
    public static final String dirTmpTest = "tmp/test/" + XTime.TIME_START_HYPHEN_YMDHMS;
    public static final String dirDataTest = "data/test";

    /**
     * Config sections by name, filled only through putSection; re-putting an existing key replaces
     * the value but keeps its first insertion position.
     */
    static Map<String, XObj> mapSection = new LinkedHashMap<>();
    /**
     * onStop pushes to the head and the shutdown hook iterates head to tail, so callbacks run in
     * reverse order of registration.
     */
    static BlockingDeque<XRunnable> queueOnStop;
    static Object lockConsole;

    static {
        try {
            queueOnStop = new LinkedBlockingDeque<>();
            // The hook reads the deque only at shutdown, so callbacks added at any later time
            // still run.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                queueOnStop.forEach(e -> e.run());
            }));
            // Created before any config is read, because reading and putSection report through
            // log.
            log = new XLog("log");
            lockConsole = new Object();

            // Read ini
            XResource.list("conf/production.config.ini").forEach(url -> {
                try {
                    log("Config read ini " + url.getPath());
                    // Each ini section becomes an XObj of its key/value pairs, entered before any
                    // YAML, so a YAML section of the same name replaces it.
                    new Wini(url).entrySet().forEach(entrySection -> {
                        XObj section = new XObj();
                        ((Profile.Section) entrySection.getValue()).entrySet()
                            .forEach(entry -> section.put(entry.getKey(), entry.getValue()));
                        putSection(entrySection.getKey(), section);
                    });
                } catch (IOException e) {
                    throw XError.init(e);
                }
            });

            List<URL> lsUrl = new ArrayList<>();
            String nameDir = "xconfig";
            String nameFile = "xconfig.yaml";
            // Relative names: a file and a directory in the working directory, collected ahead of
            // classpath resources.
            if (XFile.isfile(nameFile)) {
                lsUrl.add(XUrl.get(nameFile));
            }

            if (XFile.isdir(nameDir)) {
                XFile.ls(nameDir).forEach(n -> {
                    lsUrl.add(XUrl.get(nameDir + "/" + n));
                });
            }

            // Read xconfig from resources
            XResource.list(nameFile).forEach(lsUrl::add);
            XResource.list(nameDir).forEach(urlDir -> {
                // Decoded, so a folder whose path holds a space is found on disk.
                String dir = URI.create(urlDir.getPath()).getPath();

                if (XFile.isdir(dir)) {
                    XFile.ls(dir).forEach(name -> {
                        String path = dir + "/" + name;

                        // Nested directories are skipped; only files directly inside the directory
                        // are read.
                        if (XFile.isdir(path)) return;
                        lsUrl.add(XUrl.get(path));
                    });
                } else {
                    // A resource directory that is not on disk is read as a jar. Only files directly
                    // under the jar's top-level xconfig directory are kept.
                    try (JarFile file = ((JarURLConnection)urlDir.openConnection()).getJarFile()) {
                        Collections.list(file.entries()).forEach(ele -> {
                            if (ele.isDirectory()) return;
                            String name = ele.getName();
                            if (!name.equals(nameDir + "/" + XFile.basename(name))) return;

                            // The entry URL is the directory URL plus the base name, e.g. urlDir +
                            // "/app.yaml".
                            lsUrl.add(XUrl.get(urlDir + "/" + XFile.basename(name)));
                        });
                    } catch (IOException e) {
                        throw XError.init(e);
                    }
                }
            });

            // Repeated URLs are dropped so no file is read twice.
            List<URL> lsConfigReverse = XSeq.distinct(lsUrl);
            // Reversal puts classpath files first and the working-directory xconfig.yaml last, so
            // for a section in both, putSection keeps the working-directory one.
            lsConfigReverse = XSeq.reverse(lsConfigReverse);
            lsConfigReverse.forEach(config -> {
                try {
                    log("Config read " + config);
                    XYaml.fromFileToMap(config, XObj.class).entrySet().forEach(e -> {
                        putSection(e.getKey().toString(), e.getValue());
                    });
                } catch (Throwable e) {
                    log("Config read fail " + config);
                    log(e);
                }
            });

            // Searches upward from the working directory; null means no enclosing .git and leaves
            // ci and git unset.
            dirProject = getDirProject(".");
            if (dirProject == null) {
                log("dirProject is null. ci, git off");
            } else {
                log("dirProject " + dirProject);
                ci = new XCi(dirProject);
                git = new XGit(dirProject);
            }

            name = System.getProperty("zappname", "");
            String pathXCiInfo = ".xci/info.yaml";
            XObj info = new XObj();
            try {
                info.putAll(XYaml.fromFile(pathXCiInfo, XObj.class));
            } catch (Throwable e) {
                log("Read fail " + pathXCiInfo);
                log(e);
            }

            // Precedence for name: the name key in .xci/info.yaml, then the zappname system
            // property, then empty.
            name = info.getStr("name", name);
            host = info.getStr("host", "");
            branch = "";
            try {
                // With no project directory git is null, the call throws, and the catch leaves
                // branch as an empty string.
                branch = git.getBranch();
            } catch (Throwable e) {
                log(e);
            }

            // The real Prometheus client is built only when the set parsed from the xrun property
            // contains "prometheus".
            Set<String> setRun = XClas.toSetStr(System.getProperty("xrun", ""));

            try {
                if (setRun.contains("prometheus")) {
                    prometheus = new XPrometheus(branch);
                }
            } catch (Throwable e) {
                log(e);
            }

            // After this point prometheus is non-null whenever construction succeeds or fails, so
            // callers such as XCache can use it without a check.
            if (prometheus == null) {
                log("Prometheus null. Assign dummy");
                prometheus = new XPrometheus(new XConfig()
                    .setName("xprometheus_dummy")
                    .put("host", "")
                    .put("is_dummy", true));
            }

            try {
                // As with git, a null ci throws here and the catch only logs it.
                Long pid = ci.pid();
                if (pid != null) {
                    log("App detected. Ci prometheus starting");
                    ci.prometheusAlert(branch);
                    log("App detected. Ci prometheus started");
                } else {
                    log("Not app. Ci prometheus off");
                }
            } catch (Throwable e) {
                log(e);
            }

            rest = new XRest(new XConfig().setName("xrest_common"));
        } catch (Throwable e) {
            X.console(e);
        }
    }
    
    /**
     * Walks from dir toward the root, returning the first directory holding a .git directory; e.g.
     * from /a/b/c with /a/.git it returns /a. Reaching "/" without a match returns null.
     */
    static String getDirProject(String dir) {
        dir = XFile.abspath(dir);

        if (XFile.isdir(dir + "/.git")) {
            return dir;
        }
        if (dir.equals("/")) return null;

        return getDirProject(dir + "/..");
    }

    /**
     * Last writer wins; the overwrite is logged so a shadowed section can be traced to its file
     * order.
     */
    static void putSection(@NonNull String key, @NonNull XObj section) {
        if (mapSection.containsKey(key)) {
            log("Config overwrite section " + key);
        }
        mapSection.put(key, section);
    }

    /**
     * Produces "<timestamp> <level> [<thread>] [<trace>] - <message>", with the level padded to
     * five characters; a Throwable is logged as ERROR with its stack text as the message.
     */
    public static String buildLog(Object object, @NonNull XTrace trace) {
        String type = "INFO";

        if (object instanceof Throwable) {
            type = "ERROR";
            object = XError.getStack((Throwable) object);
        }

        return XStr.format("%s %-5s [%s] [%s] - %s"
            , XTime.toStrMs(XTime.ms(), "yyyy-MM-dd HH:mm:ss.SSS")
            , type
            , Thread.currentThread().getName()
            , trace
            , object
            ); 
    }

    public static void console(Object object, @NonNull XTrace trace) {
        // One lock for both streams keeps lines from different threads from interleaving.
        synchronized (lockConsole) {
            if (object instanceof Throwable) {
                System.err.println(buildLog(object, trace));
                return;
            }
            System.out.println(buildLog(object, trace));
        }
    }

    public static void console() {
        console("", new XTrace(1));
    }

    public static void console(Object object) {
        console(object, new XTrace(1));
    }

    public static void log(Object object, @NonNull XTrace trace) {
        log.log(object, trace);
    }

    public static void log() {
        log("", new XTrace(1));
    }

    public static void log(Object object) {
        log(object, new XTrace(1));
    }

    public static void repeat(@NonNull Integer numTime, XRunnable func) {
        repeat(numTime, (Object)func);
    }

    public static void repeat(@NonNull Integer numTime, XConsumer<Integer> func) {
        repeat(numTime, (Object)func);
    }

    /**
     * Runs func numTime times; an XConsumer receives idx 0 through numTime-1. Zero or a negative
     * count runs nothing, so an unsupported func type throws only when at least one iteration
     * happens.
     */
    static void repeat(@NonNull Integer numTime, Object func) {
        for (int idx = 0; idx < numTime; idx ++) {
            if (func instanceof XRunnable) {
                ((XRunnable) func).run();
            } else if (func instanceof XConsumer) {
                XConsumer<Integer> cons = (XConsumer<Integer>) XClas.cast(func);
                cons.accept(idx);
            } else {
                throw XError.createClassInvalid(func);
            }
        }
    }

    public static void sleep(@NonNull Number ms) {
        try {
            Thread.sleep(ms.longValue());
        } catch (InterruptedException e) {
            // Thread.sleep clears the interrupt status before throwing; the exception is rethrown
            // wrapped.
            throw XError.init(e);
        }
    }

    public static void exit(@NonNull Integer code) {
        // Flushing first keeps buffered output from being lost; System.exit then runs the shutdown
        // hook and every onStop callback.
        System.out.flush();
        System.err.flush();
        System.exit(code);
    }

    public static void onStop(XRunnable func) {
        queueOnStop.addFirst(func);
    }

    /**
     * Runs func as the program body; any throwable is printed and the process exits with status 1.
     */
    public static void main(@NonNull XRunnable func) {
        try {
            func.run();
        } catch (Throwable e) {
            X.console(e);
            X.exit(1);
        }
    }
}
