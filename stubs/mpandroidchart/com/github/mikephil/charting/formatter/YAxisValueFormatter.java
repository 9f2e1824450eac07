/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {
	String getFormattedValue(float value, YAxis yAxis);
}
