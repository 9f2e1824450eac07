/*
 * Reads one day's hourly sport detail and daily totals from BH_Datas and shows them as a 24-bar
 * chart plus a total text. onActivityCreated finds views through the protected id fields and
 * builds the chart. It then gives the "frag_time" date to DateSelectWidget, whose onTimeSelected
 * callback calls update for that and every later date. Subclasses switch layout, views, color and
 * detail type by assigning the protected fields in their constructor, before onCreateView reads
 * layoutId, and may override updateTotals.
 */
package com.zaltator.wristband.ui;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.wristband.BH_Datas;
import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.Constants;
import com.zaltator.wristband.R;
import com.zaltator.wristband.function.BH_Commands;
import com.zaltator.wristband.widget.DateSelectWidget;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;

/**
 * Hourly calories (detail 6) of the date in the "frag_time" argument, and that day's total.
 * Fragment_ChartDistance shows distance on the same screen with its own layout.
 */
public class Fragment_ChartCalorie extends Fragment_Base implements View.OnClickListener, DateSelectWidget.OnTimeSelectedListener {
	
	protected BarChart mChart;
	protected String chart_name;
	private Typeface mTf;
	private BH_Datas bh_datas;
	
	protected DateSelectWidget mTimeBtn;
	private ProgressBar progressBar;
	protected TextView tv_total;

	/**
	 * Calorie defaults. Field initializers run before a subclass constructor body, so a subclass's
	 * assignments replace them.
	 */
	protected int layoutId = R.layout.fragment_chart_calorie;
	protected int nameId = R.string.tip_calories;
	protected int backId = R.id.frag_chartcalorie_btn_back;
	protected int timeBtnId = R.id.ui_fragchart_calorie_timebtn;
	protected int totalId = R.id.ui_chart_tv_calorie;
	protected int progressId = R.id.chartcalorie_progressbar;
	protected int chartId = R.id.ui_barchart_calorie;
	protected int colorId = R.color.color_text_calorie;
	protected int detailType = BH_Commands.BH_DETAIL_SPORTS_ID_CALORIE;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, layoutId);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fetched once; every date change queries through it.
		bh_datas = getBh_datas();
		chart_name = getResources().getString(nameId);
		contentView.findViewById(backId).setOnClickListener(this);
		mTimeBtn = (DateSelectWidget) contentView.findViewById(timeBtnId);
		mTimeBtn.setTimeSelectedListener(this);
		
		tv_total = (TextView) contentView.findViewById(totalId);
		progressBar = (ProgressBar) contentView.findViewById(progressId);
		// The chart must exist before initSets below draws the first date.
		initChart();
		// The arguments must hold "frag_time" with at least year, month and day at indexes 0 to 2.
		int[] date = getArguments().getIntArray("frag_time");
		mTimeBtn.initSets(date[0], date[1], date[2]);
	}
	
	private void initChart(){
		mChart = (BarChart) contentView.findViewById(chartId);
		mChart.setDrawBarShadow(false);
		mChart.setDrawValueAboveBar(true);
		mChart.setDescription("");
		mChart.setMaxVisibleValueCount(60);
		mChart.setPinchZoom(false);
		mChart.setDrawGridBackground(false);
		// Loaded from assets each time the view is built; the axes and bar values use it.
		mTf = Typeface.createFromAsset(mFragActivity.getAssets(), "OpenSans-Regular.ttf");
	
		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(2);
		xAxis.setTextColor(mFragActivity.getResources().getColor(R.color.white_titletext));
		
		YAxisValueFormatter custom = new MyYAxisValueFormatter();
		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setTypeface(mTf);
		// Forces exactly 3 evenly spaced labels, from 0 (the axis minimum) up to the top of the
		// range.
		leftAxis.setLabelCount(3, true);
		leftAxis.setValueFormatter(custom);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		// Leaves 15% of the range free above the tallest bar.
		leftAxis.setSpaceTop(15f);
		leftAxis.setAxisMinValue(0f);
		leftAxis.setTextColor(mFragActivity.getResources().getColor(R.color.white_titletext));
		
		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setEnabled(false);
		
		Legend l = mChart.getLegend();
		l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
		l.setForm(Legend.LegendForm.SQUARE);
		l.setFormSize(9f);
		l.setTextSize(11f);
		l.setXEntrySpace(4f);
	}

	/**
	 * Any positive state shows the progress bar; zero or negative hides it.
	 */
	public void updateReadState(int state) {
		if(state > 0){
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.GONE);
		}
	}
	
	private void setData(BH_Structs.BH_SportDetails sport_details) {
		ArrayList<String> xVals = new ArrayList<String>();
		// i stays below 24, so the modulo never wraps and the labels run from "0" to "23".
		for (int i = 0; i < 24; i++)  
			xVals.add(Constants.HOURS[ i % 24]);
		
		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		// No record: 24 zero bars keep the hour axis.
		if(null == sport_details){
			for (int i = 0; i < 24; i++) 
				yVals1.add(new BarEntry(0f, i));
		}else{
			// Bar i takes recordInts[i]. The x labels assume one value per hour, so 24 values fill
			// the axis.
			for (int i = 0, size = sport_details.recordInts.length; i < size; i++)
				yVals1.add(new BarEntry(sport_details.recordInts[i], i));
		}
		
		BarDataSet set1 = new BarDataSet(yVals1, chart_name);
		// 35% of each bar's slot is left as gap.
		set1.setBarSpacePercent(35f);
		set1.setColor(getResources().getColor(colorId));
		set1.setDrawValues(false);
		
		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(set1);

		BarData data = new BarData(xVals, dataSets);
		data.setValueTextSize(10f);
		data.setValueTypeface(mTf);
		
		mChart.setData(data);
		// The bars grow over 2000 ms on every date change.
		mChart.animateY(2000);
		// Called after setData so the chart measures the new data before it redraws.
		mChart.notifyDataSetChanged();
		mChart.invalidate();
	}
	
	@Override
	public void onTimeSelected(int year, int month, int day) {
		update(year, month, day);
	}
	
	@SuppressLint("HandlerLeak")
	private synchronized void update(int year, int month, int day){
		// detailType picks the record: calories here, distance in Fragment_ChartDistance.
		BH_Structs.BH_SportDetails detail_hours = bh_datas.querySportsDetail(detailType, year, month, day);
		BH_Structs.BH_SportTotals sport_totals = bh_datas.querySportTotals(year, month, day);
		// Missing records only raise a toast; the chart and total still show zeros.
		if(null == detail_hours)
			Toast.makeText(mFragActivity, R.string.prompt_norecord_detail, Toast.LENGTH_SHORT).show();
		if(null == sport_totals)
			Toast.makeText(mFragActivity, R.string.prompt_norecord_total, Toast.LENGTH_SHORT).show();	
		
		// setData and updateTotals take null, so a missing record draws zeros instead of failing.
		setData(detail_hours);
		updateTotals(sport_totals);
	}
	
	protected void updateTotals(BH_Structs.BH_SportTotals sport_totals){
		if(null == sport_totals){
			// The padding spaces match the formatted value, so zero shows as " 0 ".
			tv_total.setText(" 0 ");
		}else{
			tv_total.setText(String.format(" %d ", sport_totals.totalcalories));
		}	
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; it pops this fragment off the back stack.
		if (v.getId() == backId) {
			fragmentManager.popBackStack();
		}
	}
}
