/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.data;

/**
 * Unlike the library's BarEntry, this one extends no Entry class and keeps no stacked values.
 */
public class BarEntry {
	private float val;
	private int xIndex;

	public BarEntry(float val, int xIndex) {
		this.val = val;
		this.xIndex = xIndex;
	}

	public float getVal() {
		return val;
	}

	public int getXIndex() {
		return xIndex;
	}
}
