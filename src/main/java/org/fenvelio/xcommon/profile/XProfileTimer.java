package org.fenvelio.xcommon.profile;

import io.prometheus.client.Summary;

import lombok.NonNull;

/**
 * The class <code>{@link XProfileTimer}</code> Wrapper for summary
 */
public final class XProfileTimer implements AutoCloseable
{

    /**
     * Timer of pro-file timer
     */
    Summary.Timer timer;

    /**
     * Constructs this class
     *
     * @param timer timer is required
     * @see #timer
     */
    XProfileTimer(@NonNull Summary.Timer timer)
    {
        this.timer = timer;
    }

    /**
     * Close this class is ending timer
     */
    @Override
    public void close()
    {
        // Each close records the time elapsed since the timer started, so closing twice adds two
        // observations.
        timer.observeDuration();
    }
}
