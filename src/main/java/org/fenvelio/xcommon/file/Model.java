/*
 * Holds one Apache Tika instance, created when the shared Model is first requested and returned by
 * every later getTika call.
 */
package org.fenvelio.xcommon.file;

import org.apache.tika.Tika;

class Model {
    private transient Tika tika = null;

    static Model getInst() {
        return Holder.INST;
    }

    // Initialization-on-demand holder idiom
    private static class Holder {
        public static final Model INST = new Model();
    }

    private Model() {
        this.tika = new Tika();
    }

    Tika getTika() {
        return this.tika;
    }
}
