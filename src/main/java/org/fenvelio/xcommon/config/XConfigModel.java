/*
 * Builds one shared map of named configuration sections from the classpath when the single
 * instance is first requested. It reads every conf/production.config.ini resource first. It then
 * parses each file in every xconfig resource directory, on disk or inside a jar, as YAML. Every
 * source goes through put, so a later section with the same name replaces an earlier one. Callers
 * read the result through getMapSection.
 */
package org.fenvelio.xcommon.config;

import java.net.JarURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.jar.JarFile;

import lombok.NonNull;

import org.ini4j.Wini;
import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.file.XFile;
import org.fenvelio.xcommon.logger.XLogger;
import org.fenvelio.xcommon.url.XUrl;
import org.fenvelio.xcommon.yaml.XYaml;

final class XConfigModel {
    private final transient XLogger logger = new XLogger();
    /**
     * Maps each section name to its contents; it is only filled while the constructor runs.
     */
    private final transient XObj mapSection = new XObj();

    static XConfigModel getInst() {
        return Holder.INST;
    }

    // Initialization-on-demand holder idiom
    private static class Holder {
        public static final XConfigModel INST = new XConfigModel();
    }

    /**
     * The inner lambdas wrap errors as RuntimeException. The outer catch only logs them, which
     * stops all remaining loading and leaves whatever sections were read by then.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    private XConfigModel() {
        try {
            // Read ini configs from the classpath
            Collections.list(ClassLoader.getSystemResources("conf/production.config.ini")).forEach(url -> {
                try {
                    this.logger.info("Read ini " + url.getPath());

                    final Wini ini = new Wini(url);
                    ini.entrySet().forEach(entrySection -> {
                        // Each ini section is copied key by key into its own XObj before being
                        // stored under the section name.
                        final XObj section = new XObj();
                        entrySection.getValue().entrySet().forEach(
                                entry -> section.put(entry.getKey(), entry.getValue())
                        );
                        this.put(entrySection.getKey(), section);
                    });
                } catch (final Throwable ex) {
                    throw new RuntimeException(ex);
                }
            });

            // Read yaml configs from the classpath directories
            final String nameDir = "xconfig";
            Collections.list(ClassLoader.getSystemResources(nameDir)).forEach(urlDir -> {
                try {
                    // Decoded, so a folder whose path holds a space is found on disk.
                    final String pathDir = URI.create(urlDir.getPath()).getPath();
                    this.logger.info("At " + pathDir);

                    // A path that exists on disk is listed directly; otherwise the URL is opened
                    // as a JarURLConnection to reach the enclosing jar.
                    if (XFile.exist(pathDir)) {
                        // Read configs file system
                        XFile.ls(pathDir).forEach(name -> this.addConfig(pathDir + "/" + name));
                    } else {
                        // Read configs JAR file
                        try (final JarFile file = ((JarURLConnection) urlDir.openConnection()).getJarFile()) {
                            Collections.list(file.entries()).forEach(ele -> {
                                final String name = ele.getName();
                                // Keeps only entries directly under the jar's top-level xconfig
                                // directory.
                                if (!name.equals(nameDir + "/" + XFile.basename(name))) return;
                                // The entry is read through the directory URL plus its basename,
                                // not through the JarFile opened above.
                                this.addConfig(XUrl.init(urlDir + "/" + XFile.basename(name)));
                            });
                        }
                    }
                } catch (final Throwable ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (final Throwable ex) {
            this.logger.error(ex);
        }
    }

    /**
     * Takes a path string or the XUrl.init result and stores each top-level key of the parsed YAML
     * as a section. A file that fails to read or parse is logged and skipped, so the others still
     * load.
     */
    private void addConfig(@NonNull final Object url) {
        try {
            this.logger.info("Read " + url);

            final XObj obj = XYaml.fromFile(url, XObj.class);
            obj.getMap().entrySet().forEach(
                    entrySection -> this.put(entrySection.getKey(), entrySection.getValue())
            );
        } catch (final Throwable ex) {
            this.logger.error("Read fail " + url);
            this.logger.error(ex);
        }
    }

    /**
     * Last write wins, and the log line records whether an existing name was overwritten or a new
     * one read.
     */
    private void put(@NonNull final Object key, @NonNull final Object section) {
        if (this.mapSection.containsKey(key)) {
            this.logger.info("Overwrite section " + key);
        } else {
            this.logger.info("Read section " + key);
        }
        this.mapSection.put(key, section);
    }

    /**
     * Returns the field itself rather than a copy, so a caller's changes are visible to every
     * other user.
     */
    XObj getMapSection() {
        return this.mapSection;
    }
}
