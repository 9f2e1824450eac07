/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet implements IBarDataSet {
	protected List<Integer> mColors = new ArrayList<Integer>();
	private List<BarEntry> yVals;
	private String label;
	private float barSpacePercent = 15f;
	private boolean drawValues = true;

	public BarDataSet(List<BarEntry> yVals, String label) {
		this.yVals = yVals != null ? yVals : new ArrayList<BarEntry>();
		this.label = label;
		// The library's default colour is a light blue; this stub starts with gray.
		mColors.add(Color.GRAY);
	}

	public void setBarSpacePercent(float percent) {
		barSpacePercent = percent;
	}

	@Override
	public float getBarSpacePercent() {
		return barSpacePercent;
	}

	public void setColor(int color) {
		mColors.clear();
		mColors.add(color);
	}

	public void setColors(int[] colors) {
		mColors.clear();
		for (int c : colors)
			mColors.add(c);
	}

	/** Colour of the entry at index; the colours repeat when there are fewer than entries. */
	@Override
	public int getColor(int index) {
		return mColors.get(index % mColors.size());
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	@Override
	public int getEntryCount() {
		return yVals.size();
	}

	@Override
	public BarEntry getEntryForIndex(int index) {
		return yVals.get(index);
	}

	/** The first entry at x position xIndex, or null when there is none. */
	public BarEntry getEntryForXIndex(int xIndex) {
		for (BarEntry e : yVals) {
			if (e.getXIndex() == xIndex)
				return e;
		}
		return null;
	}
}
