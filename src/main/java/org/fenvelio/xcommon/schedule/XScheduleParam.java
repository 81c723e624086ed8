/*
 * A single builder carries the options for every XSchedule method, and each method reads only the
 * fields it needs.
 */
package org.fenvelio.xcommon.schedule;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public final class XScheduleParam {
    //=========================================================================

    final Runnable func;
    final Number hour, minute, second, msPeriod, msDelay, msDelayInit;

    //=========================================================================
}
