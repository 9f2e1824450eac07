/*
 * Runs the whole flow of Fragment_ChartCalorie unchanged and swaps only the layout, view ids, bar
 * color and detail record, plus the format of the total.
 */
package com.zaltator.wristband.ui;

import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.R;
import com.zaltator.wristband.function.BH_Commands;

/**
 * Hourly distance (detail 7, in tens of metres) of the date in the "frag_time" argument, and that
 * day's total in km with two decimals, as on home.
 */
public class Fragment_ChartDistance extends Fragment_ChartCalorie {

	public Fragment_ChartDistance() {
		// These run after the parent's field initializers and before onCreateView, so the parent
		// builds this layout and finds these views.
		layoutId = R.layout.fragment_chart_distance;
		nameId = R.string.tip_distance;
		backId = R.id.frag_chartdistance_btn_back;
		timeBtnId = R.id.ui_fragchart_distance_timebtn;
		totalId = R.id.ui_chartdistance_tv_dis;
		progressId = R.id.chartdistance_progressbar;
		chartId = R.id.ui_barchart_distance;
		colorId = R.color.green_chart_distance;
		detailType = BH_Commands.BH_DETAIL_SPORTS_ID_DISTANCE;
	}

	@Override
	protected void updateTotals(BH_Structs.BH_SportTotals sport_totals) {
		// Hundredths of a km, as on home: 1234 shows " 12.34 ".
		tv_total.setText(String.format(" %.2f ", sport_totals == null ? 0 : sport_totals.totaldistance * 0.01f));
	}
}
