/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarData {
	private List<String> xVals;
	private List<IBarDataSet> dataSets;
	private float valueTextSize;
	private Typeface valueTypeface;

	public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
		this.xVals = xVals != null ? xVals : new ArrayList<String>();
		this.dataSets = dataSets != null ? dataSets : new ArrayList<IBarDataSet>();
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<IBarDataSet> getDataSets() {
		return dataSets;
	}

	/**
	 * Stored only, where the library passes this size on to every data set.
	 */
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public void setValueTypeface(Typeface tf) {
		valueTypeface = tf;
	}
}
