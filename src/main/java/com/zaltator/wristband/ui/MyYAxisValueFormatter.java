/*
 * Formats MPAndroidChart y-axis labels as whole numbers with digit grouping, so the axis never
 * shows fractional tick values.
 */
package com.zaltator.wristband.ui;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.DecimalFormat;

/** y轴只显示整数 **/
public class MyYAxisValueFormatter implements YAxisValueFormatter {
	private DecimalFormat mFormat;

	public MyYAxisValueFormatter() {
		// No fraction digits are kept, so 1234.6 prints as 1,235, and 1234567 prints as 1,234,567
		// with the default locale's grouping separator.
		mFormat = new DecimalFormat("###,###,##0");
	}

	@Override
	public String getFormattedValue(float value, YAxis yAxis) {
		return mFormat.format(value);
	}
}
