/*
 * Watchdog that calls X.exit(1) once more than msMax milliseconds have passed since construction,
 * checked by a task scheduled with rate at XTime.MS_SEC until cancel closes its schedule.
 */
package org.fenvelio.xcommon.system;

import lombok.NonNull;

import org.fenvelio.xcommon.concurrent.XSchedule;

public final class XDestruct {
	Boolean isCancel;
	XSchedule schedule;
	
	public XDestruct(@NonNull Long msMax) {
		isCancel = false;
		long timeStart = XTime.ms();
		
		schedule = new XSchedule();
		schedule.rate(XTime.MS_SEC, () -> {
			long timeCur = XTime.ms();
			long msPassed = timeCur - timeStart;
			if (msPassed > msMax) {
				X.log("Process self-destructed");
				X.exit(1);
			}
		});
		X.log("Destructor started");
	}
	
	public void cancel() {
		if (!isCancel) {
			schedule.close();
			isCancel = true;
			X.log("Destructor cancel");
		} else {
			X.log("Destructor has been cancelled");
		}
	}
	
	public Boolean getIsCancel() { return isCancel; }
}
