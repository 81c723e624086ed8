/*
 * Reads four JVM system properties once, when the single shared instance is first requested, and
 * hands them out through package-private getters, so later changes to those properties are never
 * seen.
 */
package org.fenvelio.xcommon.app;

import lombok.NonNull;

final class Model {
    private String name = getKwArg("zappname");
    private String prof = getKwArg("zappprof");
    private String zconfdir = getKwArg("zconfdir");
    private String zconffiles = getKwArg("zconffiles");

    static Model getInst() {
        return Holder.INST;
    }

    private Model() {
    }

    /**
     * Any failure while reading, such as a security manager refusing access, yields null, the same
     * value an unset property gives.
     */
    private static String getKwArg(@NonNull final String key) {
        try {
            return System.getProperty(key);
        } catch (final Throwable e) {
            return null;
        }
    }

    String getName() {
        return this.name;
    }

    String getProf() {
        return this.prof;
    }

    String getZconfdir() {
        return this.zconfdir;
    }

    String getZconffiles() {
        return this.zconffiles;
    }

    private static class Holder {
        public static final Model INST = new Model();
    }
}
