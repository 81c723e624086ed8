/*
 * Wraps a Prometheus summary timer so that closing it, for example at the end of
 * try-with-resources, records the elapsed duration.
 */
package org.fenvelio.xcommon.profiler;

import io.prometheus.client.Summary;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;

/**
 * X-profiler timer.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class XProfilerTimer implements AutoCloseable {
    @NonNull
    Summary.Timer timer;

    @Override
    public void close() {
        timer.observeDuration();
    }
}
