/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Unlike the library's IBarDataSet, this interface extends no base data-set interface.
 */
public interface IBarDataSet {
	int getEntryCount();

	BarEntry getEntryForIndex(int index);

	int getColor(int index);

	float getBarSpacePercent();
}
