/*
 * Builds one process-wide map from section name to section contents, loaded once on first use. It
 * reads every production INI resource on the classpath, then each file in every "xconfig" resource
 * directory, on disk or inside a jar, parsing each as YAML. A later section with the same name
 * replaces an earlier one. A bad YAML file is logged and skipped; any other failure stops loading
 * and is logged, keeping what was already read.
 */
package org.fenvelio.xcommon.config;

import java.net.JarURLConnection;
import java.util.Collections;
import java.util.jar.JarFile;

import org.ini4j.Wini;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.logger.XLogger;
import org.fenvelio.xcommon.tool.XUrl;
import org.fenvelio.xcommon.yaml.XYaml;

final class Model {

    private final transient XLogger logger = new XLogger(XConfig.class);

    private final transient XObj mapSection = new XObj();

    /**
     * The holder class is initialised only on the first call, so the JVM builds the instance
     * lazily and exactly once, even under concurrent calls.
     */
    static Model getInst() {
        return Model.Holder.INST;
    }

    private static class Holder {
        public static final Model INST = new Model();
    }

    private Model() {
        try {
            // Returns every matching resource across classpath entries, so several INI files merge
            // in class-loader order.
            Collections.list(ClassLoader.getSystemResources("conf/production.config.ini")).forEach(url -> {
                try {
                    logger.info("Read ini " + url.getPath());
                    new Wini(url).entrySet().forEach(entrySection -> {
                        XObj section = new XObj();
                        entrySection.getValue().entrySet().forEach(entry ->
                            section.put(entry.getKey(), entry.getValue())
                        );
                        put(entrySection.getKey(), section);
                    });
                } catch (Throwable ex) {
                    throw new RuntimeException(ex);
                }
            });
            String name_dir = "xconfig";
            Collections.list(ClassLoader.getSystemResources(name_dir)).forEach(url_dir -> {
                try {
                    String path_dir = url_dir.getPath();
                    logger.info("At " + path_dir);
                    if (XFile.exist(path_dir)) {
                        XFile.ls(path_dir).forEach(name -> addConfig(path_dir + "/" + name));
                    } else {
                        // Resource directory lives inside a jar: read the entries directly under it
                        try (JarFile file = ((JarURLConnection) url_dir.openConnection()).getJarFile()) {
                            Collections.list(file.entries()).forEach(ele -> {
                                String name = ele.getName();
                                // Keeps only entries whose parent directory is named xconfig:
                                // "a/xconfig/db.yml" passes, while "xconfig/sub/x.yml" and the
                                // directory entry "xconfig/" itself are skipped.
                                if (!XFile.basename(XFile.dirname(name)).equals(name_dir)) return;
                                addConfig(XUrl.init(url_dir + "/" + XFile.basename(name)));
                            });
                        }
                    }
                } catch (Throwable ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (Throwable ex) {
            logger.error(ex);
        }
    }

    private void addConfig(Object url) {
        try {
            logger.info("Read " + url);
            XYaml.fromFile(url, XObj.class).getMap().entrySet().forEach(entrySection ->
                    put(entrySection.getKey(), entrySection.getValue())
            );
        } catch (Throwable ex) {
            logger.error("Read fail " + url);
            logger.error(ex);
        }
    }

    private void put(Object key, Object section) {
        if (mapSection.containsKey(key)) logger.info("Overwrite section " + key);
        else logger.info("Read section " + key);
        mapSection.put(key, section);
    }

    /**
     * Hands out the live map rather than a copy, so callers see and share every change.
     */
    XObj getMapSection() {
        return mapSection;
    }
}
