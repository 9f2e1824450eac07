/*
 * Stand-in for the chart library (MPAndroidChart v2 API), written for this project with only the
 * members the app calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * Draws the bars it is given, one per entry at its x index, heights scaled to the largest value
 * (plus the left axis' space on top), each in its data set's getColor(i); the x labels under the
 * bars, the left axis' labels, grid lines and limit lines; the no-data text when there is no
 * entry. animateY only keeps its duration: the bars are drawn at full height at once.
 */
public class BarChart extends View {
	private static final float TEXT_SIZE_DP = 10f;
	private static final float GAP_DP = 4f;

	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Legend legend = new Legend();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private BarData data;
	private String noDataText = "No chart data available.";
	private String description = "";
	private boolean drawBarShadow;
	private boolean drawValueAboveBar = true;
	private int maxVisibleValueCount = 100;
	private boolean pinchZoom;
	private boolean drawGridBackground = true;
	private int animateYMillis;

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	/** Kept settings only: nothing is drawn on the right. */
	public YAxis getAxisRight() {
		return axisRight;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setData(BarData data) {
		this.data = data;
		invalidate();
	}

	public BarData getData() {
		return data;
	}

	public void setNoDataText(String text) {
		noDataText = text;
	}

	/**
	 * Stored only: this stub draws no description, where the library draws it in the chart's lower
	 * right corner.
	 */
	public void setDescription(String desc) {
		description = desc;
	}

	public void setDrawBarShadow(boolean enabled) {
		drawBarShadow = enabled;
	}

	/**
	 * Stored only, like the value count below: no values are drawn on the bars here, where the
	 * library draws each bar's value above or inside it.
	 */
	public void setDrawValueAboveBar(boolean enabled) {
		drawValueAboveBar = enabled;
	}

	public void setMaxVisibleValueCount(int count) {
		maxVisibleValueCount = count;
	}

	/**
	 * Stored only: this stub handles no touch, where the library's chart can be dragged and
	 * zoomed.
	 */
	public void setPinchZoom(boolean enabled) {
		pinchZoom = enabled;
	}

	/**
	 * Stored only: the library fills the area behind the bars with a light gray when this is on,
	 * and this stub never does.
	 */
	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	public void animateY(int durationMillis) {
		animateYMillis = durationMillis;
	}

	/**
	 * Empty here, since onDraw works everything out from the data on each draw; the library
	 * recalculates its value range and axes in this call.
	 */
	public void notifyDataSetChanged() {
	}

	private boolean hasEntries() {
		if (data == null)
			return false;
		for (IBarDataSet set : data.getDataSets()) {
			if (set.getEntryCount() > 0)
				return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float dp = getResources().getDisplayMetrics().density;
		float gap = GAP_DP * dp;
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(null);
		paint.setTextSize(12f * dp);

		if (!hasEntries()) {
			paint.setColor(Color.GRAY);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(noDataText != null ? noDataText : "", getWidth() / 2f, getHeight() / 2f, paint);
			return;
		}

		List<String> xVals = data.getXVals();
		int slots = xVals.size();
		float max = axisLeft.getAxisMinValue();
		for (IBarDataSet set : data.getDataSets()) {
			for (int i = 0; i < set.getEntryCount(); i++) {
				BarEntry e = set.getEntryForIndex(i);
				slots = Math.max(slots, e.getXIndex() + 1);
				max = Math.max(max, e.getVal());
			}
		}
		float min = axisLeft.getAxisMinValue();
		float top;
		if (max > min)
			top = max + (max - min) * axisLeft.getSpaceTop() / 100f;
		else
			top = min + Math.max(1, axisLeft.getLabelCount() - 1);

		// Left axis label values, evenly spaced from min to top.
		int count = axisLeft.isEnabled() ? Math.max(0, axisLeft.getLabelCount()) : 0;
		float[] yValues = new float[count];
		for (int i = 0; i < count; i++)
			yValues[i] = count == 1 ? min : min + (top - min) * i / (count - 1);
		boolean drawYLabels = count > 0 && axisLeft.isDrawLabelsEnabled();

		paint.setTextSize(TEXT_SIZE_DP * dp);
		float textHeight = paint.descent() - paint.ascent();
		float left = getPaddingLeft();
		String[] yLabels = new String[count];
		if (drawYLabels) {
			paint.setTypeface(axisLeft.getTypeface());
			float widest = 0;
			for (int i = 0; i < count; i++) {
				yLabels[i] = axisLeft.getFormattedLabel(yValues[i]);
				widest = Math.max(widest, paint.measureText(yLabels[i]));
			}
			left += widest + gap;
		}
		float right = getWidth() - getPaddingRight();
		float chartTop = getPaddingTop() + textHeight;
		float bottom = getHeight() - getPaddingBottom() - textHeight - gap;
		if (right <= left || bottom <= chartTop)
			return;
		float slotWidth = (right - left) / slots;
		float scale = (bottom - chartTop) / (top - min);

		if (axisLeft.isDrawGridLinesEnabled()) {
			paint.setColor(Color.LTGRAY);
			paint.setStrokeWidth(dp / 2f);
			for (int i = 0; i < count; i++) {
				float y = bottom - (yValues[i] - min) * scale;
				canvas.drawLine(left, y, right, y, paint);
			}
		}

		for (IBarDataSet set : data.getDataSets()) {
			float space = slotWidth * set.getBarSpacePercent() / 100f;
			for (int i = 0; i < set.getEntryCount(); i++) {
				BarEntry e = set.getEntryForIndex(i);
				float x = left + e.getXIndex() * slotWidth + space / 2f;
				float y = bottom - (Math.min(e.getVal(), top) - min) * scale;
				paint.setColor(set.getColor(i));
				canvas.drawRect(x, Math.min(y, bottom), x + slotWidth - space, Math.max(y, bottom), paint);
			}
		}

		if (axisLeft.isEnabled()) {
			for (LimitLine ll : axisLeft.getLimitLines()) {
				if (ll.getLimit() < min || ll.getLimit() > top)
					continue;
				float y = bottom - (ll.getLimit() - min) * scale;
				paint.setColor(ll.getLineColor());
				paint.setStrokeWidth(dp);
				canvas.drawLine(left, y, right, y, paint);
				if (ll.getLabel() == null)
					continue;
				paint.setTypeface(null);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(ll.getTextSize() * dp);
				paint.setColor(ll.getTextColor());
				float baseline = ll.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
						? y - gap / 2f - paint.descent() : y + gap / 2f - paint.ascent();
				canvas.drawText(ll.getLabel(), left + gap, baseline, paint);
			}
		}

		paint.setTextSize(TEXT_SIZE_DP * dp);
		if (drawYLabels) {
			paint.setTypeface(axisLeft.getTypeface());
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(axisLeft.getTextColor());
			for (int i = 0; i < count; i++) {
				float y = bottom - (yValues[i] - min) * scale;
				canvas.drawText(yLabels[i], left - gap, y + textHeight / 2f - paint.descent(), paint);
			}
		}

		paint.setTypeface(xAxis.getTypeface());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(xAxis.getTextColor());
		int step;
		if (xAxis.getLabelsToSkip() >= 0) {
			step = xAxis.getLabelsToSkip() + 1;
		} else {
			float widest = 0;
			for (String label : xVals)
				widest = Math.max(widest, paint.measureText(label != null ? label : ""));
			float needed = widest + xAxis.getSpaceBetweenLabels() * paint.measureText("h");
			step = Math.max(1, (int) Math.ceil(needed / slotWidth));
		}
		for (int i = 0; i < xVals.size(); i += step) {
			if (xVals.get(i) != null)
				canvas.drawText(xVals.get(i), left + (i + 0.5f) * slotWidth, bottom + gap - paint.ascent(), paint);
		}
	}
}
