/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** The labels under the bars. Only the bottom position exists. */
public class XAxis {
	public enum XAxisPosition {
		BOTTOM
	}

	/**
	 * The library starts the x axis at the top; this stub has only the bottom position.
	 */
	private XAxisPosition position = XAxisPosition.BOTTOM;
	private Typeface typeface;
	private boolean drawGridLines = true;
	private int spaceBetweenLabels = 4;
	private int labelsToSkip = -1;
	private int textColor = Color.BLACK;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public void setTypeface(Typeface tf) {
		typeface = tf;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	/** Kept only: the stand-in draws no vertical grid lines. */
	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	/** Room left between labels, in characters, when labels are skipped to fit. */
	public void setSpaceBetweenLabels(int characters) {
		spaceBetweenLabels = characters;
	}

	public int getSpaceBetweenLabels() {
		return spaceBetweenLabels;
	}

	/** Draws every (count + 1)-th label; without this call labels are skipped only to fit. */
	public void setLabelsToSkip(int count) {
		labelsToSkip = count;
	}

	public int getLabelsToSkip() {
		return labelsToSkip;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}
}
