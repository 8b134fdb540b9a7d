/*
 * Counts open and closed weigh station statuses that fall inside one time period.
 */
package com.welverix.truckerpath.parseservice;

public class StatusTimePeriod {
	public int openCount;
	public int closedCount;
	public TimePeriod timePeriod;
	public int allCount;

	public StatusTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}

	/**
	 * Status values other than 1 and 0 are ignored, and statuses outside the period change
	 * nothing.
	 */
	public void checkAndAddStatusDate(WeightStationStatus status) {
		if (timePeriod.isInPeriod(status.getUpdatedAt())) {
			switch (status.getStatus()) {
			case 1: // OPEN CASE
				openCount++;
				break;

			case 0:// CLOSE CASE
				closedCount++;
				break;
			}
		}
	}
}
