/*
 * Shows one day's step counts as an hourly bar chart, along with that day's total steps and the
 * total as a percentage of a step target. onActivityCreated finds the views, sets up the chart
 * through initChart, reads the target and the starting date from the fragment arguments, and gives
 * that date to the date widget. Each date picked in the widget reaches onTimeSelected, which loads
 * the hourly details and the daily totals from the data store and passes them to setData and
 * updateTotals. initChart must run before any chart update, because setData uses both mChart and
 * mTf.
 */
package com.zaltator.wristband.ui;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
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

public class Fragment_ChartSteps extends Fragment_Base implements View.OnClickListener, DateSelectWidget.OnTimeSelectedListener {
	private static final String TAG = "Fragment_ChartSteps";
	
	protected BarChart mChart;
    protected String chart_name;
	private Typeface mTf;
	private BH_Datas bh_datas;
	
	protected DateSelectWidget mTimeBtn;
	private ProgressBar progressBar;
	private TextView tv_steps;			
	private TextView tv_goal;			
	/**
	 * Step goal taken from the fragment arguments; while it stays 0, the goal text shows 0%
	 * instead of dividing.
	 */
	private int stepsTarget = 0; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_chart_steps);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bh_datas = getBh_datas();
		chart_name = getResources().getString(R.string.tip_steps);
		contentView.findViewById(R.id.frag_chartstep_btn_back).setOnClickListener(this);				
		mTimeBtn = (DateSelectWidget) contentView.findViewById(R.id.ui_fragchart_steps_timebtn);
		mTimeBtn.setTimeSelectedListener(this);
		
		tv_steps = (TextView) contentView.findViewById(R.id.ui_chartsteps_tv_steps);
		tv_goal = (TextView) contentView.findViewById(R.id.ui_chartsteps_tv_goal);
		progressBar = (ProgressBar) contentView.findViewById(R.id.stepschart_progressbar);
		// The chart is set up before the date widget gets its first date, so any redraw that date
		// triggers already has mChart and mTf.
		initChart();
                //get vars from fragment arguments
		Bundle bundle = getArguments();
		// The arguments must be present and hold "frag_time" as an int array of at least three
		// values; Bundle.getInt returns 0 when "steps_target" is absent.
		stepsTarget = bundle.getInt("steps_target");
		int[] date = bundle.getIntArray("frag_time");		
		mTimeBtn.initSets(date[0], date[1], date[2]);
	}
	
        //init chart parameters
	private void initChart(){
		mChart = (BarChart) contentView.findViewById(R.id.ui_barchart_steps);
		mChart.setDrawBarShadow(false);
		mChart.setDrawValueAboveBar(true);
		mChart.setDescription("");
		mChart.setMaxVisibleValueCount(60);
		mChart.setPinchZoom(false);
		mChart.setDrawGridBackground(false);
		mTf = Typeface.createFromAsset(mFragActivity.getAssets(), "OpenSans-Regular.ttf");
	
        //XAxis
		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);							//set typeface of labels
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(2);
		xAxis.setTextColor(mFragActivity.getResources().getColor(R.color.white_titletext));
		
        //Y Axis
		YAxisValueFormatter custom = new MyYAxisValueFormatter();
  		YAxis leftAxis = mChart.getAxisLeft();
  		leftAxis.setTypeface(mTf);
  		leftAxis.setLabelCount(8, false);
  		leftAxis.setValueFormatter(custom);
  		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
  		leftAxis.setSpaceTop(15f);
  		// The axis starts at zero, so a day of all-zero bars still draws from a fixed baseline.
  		leftAxis.setAxisMinValue(0f);
  		leftAxis.setTextColor(mFragActivity.getResources().getColor(R.color.white_titletext));  	
  		// This call replaces the earlier count of 8, so the axis ends up with exactly three evenly
  		// spaced labels.
  		leftAxis.setLabelCount(3, true);
  		
  		YAxis rightAxis = mChart.getAxisRight();				//don't draw Right Axis
  		rightAxis.setEnabled(false);
  		
  		Legend l = mChart.getLegend();							//get Legend(show colors and steps labels)
		  l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
		  l.setForm(Legend.LegendForm.SQUARE);
		  l.setFormSize(9f);
		  l.setTextSize(11f);
		  l.setXEntrySpace(4f);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void updateReadState(int state) {
		// Any positive state shows the spinner; zero or a negative state hides it.
		if(state > 0){
			progressBar.setVisibility(View.VISIBLE);
		}else{
			progressBar.setVisibility(View.GONE);
		}
	}
	
        //redraw chart and animation
	private void setData(BH_Structs.BH_SportDetails sport_details) {
		ArrayList<String> xVals = new ArrayList<String>();
		// Builds one label per hour, so Constants.HOURS needs at least 24 entries.
		for (int i = 0; i < 24; i++)  
			xVals.add(Constants.HOURS[ i % 24]);
		
		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		// With no detail record, 24 zero-height bars are drawn so that the chart still shows every
		// hour.
		if(null == sport_details){
			for (int i = 0, size = 24; i < size; i++) 
				yVals1.add(new BarEntry(0f, i));
		}else{
			// Each element of recordInts becomes one bar at x index i, lined up with hour label i.
			for (int i = 0, size = sport_details.recordInts.length; i < size; i++){
				yVals1.add(new BarEntry(sport_details.recordInts[i], i));
			}
		}
		
		BarDataSet set1 = new BarDataSet(yVals1, chart_name);
		set1.setBarSpacePercent(35f);
		set1.setColor(getResources().getColor(R.color.color_chart_step));
		set1.setDrawValues(false);
		
		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(set1);

		BarData data = new BarData(xVals, dataSets);
		data.setValueTextSize(10f);
		data.setValueTypeface(mTf);
		
		mChart.setData(data);
		// The bars grow upward over 2000 ms each time a date is loaded.
		mChart.animateY(2000);
		mChart.notifyDataSetChanged();
		mChart.invalidate();
	}
	
	@Override
	public void onTimeSelected(int year, int month, int day) {
		update(year, month, day);
	}
	
	@SuppressLint("HandlerLeak")
	private synchronized void update(int year, int month, int day){
		BH_Structs.BH_SportDetails sport_hours = bh_datas.querySportsDetail(BH_Commands.BH_DETAIL_SPORTS_ID_STEP, year, month, day);
		BH_Structs.BH_SportTotals sport_totals = bh_datas.querySportTotals(year, month, day);
		if(null == sport_hours)
			Toast.makeText(mFragActivity, R.string.prompt_norecord_detail, Toast.LENGTH_SHORT).show();
		if(null == sport_totals)
			Toast.makeText(mFragActivity, R.string.prompt_norecord_total, Toast.LENGTH_SHORT).show();	
		
		setData(sport_hours);
		updateTotals(sport_totals);
	}
	
        //Update steps total and proportion of target steps
	private void updateTotals(BH_Structs.BH_SportTotals sport_totals){
		if(null == sport_totals){
			tv_steps.setText(" 0 ");
			tv_goal.setText(" 0% ");
		}else{
			int sum = sport_totals.totalsteps;
			tv_steps.setText(String.format(" %d ", sum));
						
			if(0 != stepsTarget ){
				// Example: 7500 steps against a target of 10000 gives 0.75, shown as " 75% ". %.0f
				// rounds the value, and it can go past 100, as 12345 steps against 10000 shows
				// 123%.
				float percent = sum / (float)stepsTarget;
				tv_goal.setText(String.format(" %.0f", 100 * percent) + "% ");
			}else{
				// A zero target would make the division meaningless, so 0% is shown and a warning
				// is logged.
				tv_goal.setText(" 0% ");
				Log.w(TAG, "global.g_userinfos = null");
			}
		}	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frag_chartstep_btn_back:					//return to activity previous.
			// Pops this fragment off the back stack to return to the previous screen.
			fragmentManager.popBackStack();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
