/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A horizontal line at a value of the left axis, with its label; text size in dp. */
public class LimitLine {
	public enum LimitLabelPosition {
		LEFT_TOP, LEFT_BOTTOM
	}

	private float limit;
	private String label;
	private LimitLabelPosition labelPosition = LimitLabelPosition.LEFT_TOP;
	private int textColor = Color.BLACK;
	private float textSize = 10f;
	private int lineColor = Color.RED;

	public LimitLine(float limit, String label) {
		this.limit = limit;
		this.label = label;
	}

	public float getLimit() {
		return limit;
	}

	public String getLabel() {
		return label;
	}

	public void setLabelPosition(LimitLabelPosition position) {
		labelPosition = position;
	}

	public LimitLabelPosition getLabelPosition() {
		return labelPosition;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextSize(float size) {
		// Kept in dp as given, where the library clamps it to 6 to 24 and keeps it in pixels.
		textSize = size;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setLineColor(int color) {
		lineColor = color;
	}

	public int getLineColor() {
		return lineColor;
	}
}
