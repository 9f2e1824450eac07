/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** A value axis: evenly spaced labels left of the bars, grid lines and limit lines. */
public class YAxis {
	public enum YAxisLabelPosition {
		OUTSIDE_CHART
	}

	private boolean enabled = true;
	private Typeface typeface;
	private int labelCount = 6;
	private boolean forceLabels = false;
	private YAxisValueFormatter valueFormatter;
	private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
	private float spaceTop = 10f;
	/**
	 * The library takes the minimum from the data unless one is set; this stub starts every axis
	 * at 0.
	 */
	private float axisMinValue = 0f;
	private int textColor = Color.BLACK;
	private boolean drawLabels = true;
	private boolean drawGridLines = true;
	private List<LimitLine> limitLines = new ArrayList<LimitLine>();

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setTypeface(Typeface tf) {
		typeface = tf;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	/** count labels from the axis minimum to its maximum, evenly spaced (force is kept only). */
	public void setLabelCount(int count, boolean force) {
		// Kept as given, where the library clamps the count to 2 to 25.
		labelCount = count;
		forceLabels = force;
	}

	public int getLabelCount() {
		return labelCount;
	}

	public void setValueFormatter(YAxisValueFormatter formatter) {
		valueFormatter = formatter;
	}

	public String getFormattedLabel(float value) {
		return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
	}

	public void setPosition(YAxisLabelPosition position) {
		this.position = position;
	}

	/** Room above the largest value, in percent of the axis range. */
	public void setSpaceTop(float percent) {
		spaceTop = percent;
	}

	public float getSpaceTop() {
		return spaceTop;
	}

	public void setAxisMinValue(float min) {
		axisMinValue = min;
	}

	public float getAxisMinValue() {
		return axisMinValue;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setDrawLabels(boolean enabled) {
		drawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return drawLabels;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void addLimitLine(LimitLine line) {
		limitLines.add(line);
	}

	public void removeAllLimitLines() {
		limitLines.clear();
	}

	public List<LimitLine> getLimitLines() {
		return limitLines;
	}
}
