package org.fenvelio.xcommon.system;

/** Puts a live XPrometheus on 127.0.0.1 in place of X's dummy for one test, then restores it. */
public final class LivePrometheus implements AutoCloseable {
    final XPrometheus dummy = X.prometheus;

    public LivePrometheus() {
        X.prometheus = XPrometheusTest.start();
    }

    @Override
    public void close() {
        X.prometheus.close();
        X.prometheus = dummy;
    }
}
