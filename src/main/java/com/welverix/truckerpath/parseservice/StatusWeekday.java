/*
 * Splits one weekday into equal hour slots and tallies weigh station status history into them. The
 * constructor builds the slots from the chosen interval. updateTimePeriodListWithStatuses then
 * runs every status through every slot, and each slot keeps only the ones that fall in its period.
 */
package com.welverix.truckerpath.parseservice;

import java.util.ArrayList;
import java.util.List;

public class StatusWeekday {
	public enum WEEK_DAY_NAMES {
		MONDAY("MONDAY"), TUESDAY("TUESDAY"), WEDNESDAY("WEDNESDAY"), THURSDAY("THURSDAY"), FRIDAY("FRIDAY"), SATURDAY("SATURDAY"), SUNDAY(
				"SUNDAY");

		private final String value;

		private WEEK_DAY_NAMES(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum HOUR_INTERVAL {
		ONE(1), TWO(2), THREE(3), FOUR(4), SIX(6), EIGHT(8), TWELVE(12), TWENTY_FOUR(24);

		private final int value;

		private HOUR_INTERVAL(int v) {
			this.value = v;
		}

		public int getValue() {
			return value;
		}

	}

	public StatusWeekday(WEEK_DAY_NAMES name, HOUR_INTERVAL hourInterval) {
		this.name = name;
		this.hoursInterval = hourInterval;
		fillTimePeriodList();
	}

	public List<StatusTimePeriod> statusTimePeriods;
	public WEEK_DAY_NAMES name;
	public HOUR_INTERVAL hoursInterval;

	private void fillTimePeriodList() {
		statusTimePeriods = new ArrayList<StatusTimePeriod>();

		// Each interval value divides 24 evenly, so the slots cover the whole day. For example,
		// FOUR gives 6 slots from "0:00"–"4:00" to "20:00"–"24:00".
		int timePeriodsCount = 24 / hoursInterval.getValue();
		for (int i = 0; i < timePeriodsCount; i++) {
			TimePeriod timePeriod = new TimePeriod(hoursInterval.getValue() * i + ":00", (i + 1) * hoursInterval.getValue() + ":00");
			StatusTimePeriod statusTimePeriod = new StatusTimePeriod(timePeriod);
			statusTimePeriods.add(statusTimePeriod);

		}
	}

	public void updateTimePeriodListWithStatuses(List<WeightStationStatus> statusHistories) {
		for (StatusTimePeriod statusTimePeriod : statusTimePeriods) {
			for (WeightStationStatus weightStationStatus : statusHistories) {
				statusTimePeriod.checkAndAddStatusDate(weightStationStatus);
				// allCount becomes the size of the whole list, not the number that fell in this
				// slot. With an empty list the inner loop never runs, so allCount stays 0.
				statusTimePeriod.allCount = statusHistories.size();
			}
		}
	}

}
