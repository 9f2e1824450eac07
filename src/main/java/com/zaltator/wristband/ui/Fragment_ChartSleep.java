/*
 * Shows one night of sleep as an hourly bar chart with text totals. After binding its views and
 * setting up the chart, the date widget is seeded from the "frag_time" argument, and each date
 * chosen there runs update. update loads the sleep record for the day before the chosen date,
 * setData turns each hour's value into an empty, deep or light bar and counts the deep hours, and
 * updateTotals fills in the duration, deep hours and start and end times. MyBarDataSet colors each
 * bar by whether its height equals the deep level.
 */
package com.zaltator.wristband.ui;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltator.wristband.BH_Datas;
import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.Constants;
import com.zaltator.wristband.MDateUtils;
import com.zaltator.wristband.R;
import com.zaltator.wristband.function.BH_Commands;
import com.zaltator.wristband.widget.DateSelectWidget;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 睡眠图表界面 fragment
 */
public class Fragment_ChartSleep extends Fragment_Base implements View.OnClickListener, DateSelectWidget.OnTimeSelectedListener {
	/** 图表名称 **/
	protected String chart_name;
	private BH_Datas bh_datas;

	/** 日期选择按钮 该图表显示的日期应为设置的日期的前一天 **/
	protected DateSelectWidget mTimeBtn;
	/** 睡眠 图表 **/
	protected BarChart mChart;
	/** 图表字体 **/
	private Typeface mTf;
	/** 总睡眠时间文本提示 **/
	private TextView tv_sleep;
	/** 总睡眠分钟文本提示 **/
	private TextView tv_sleepm;
	/** 深度文本提示 **/
	private TextView tv_deepsleep;
	/** 睡眠开始时间文本提示 **/
	private TextView tv_starttime;
	/** 睡眠结束时间文本提示 **/
	private TextView tv_endtime;
	
	/**
	 * Made visible by updateReadState when there are records still being read.
	 */
	private ProgressBar progressBar;
	/** 深睡眠 **/
	private final int SLEEP_DEEP = 4;
	/** 浅睡眠  **/
	private final int SLEEP_SHALLOW = 8;
	/** 深浅睡眠 判断参数 **/
	private final int SLEEP_LEVEL_DEEP = 50;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_chart_sleep);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bh_datas = getBh_datas();
		chart_name = getResources().getString(R.string.tip_sleep);
		/** 返回键 **/
		contentView.findViewById(R.id.ui_sleepchart_btn_back).setOnClickListener(this);
		/** 日期选择 **/
		mTimeBtn = (DateSelectWidget) contentView.findViewById(R.id.ui_fragchart_sleep_timebtn);
		mTimeBtn.setTimeSelectedListener(this);

		/*** 睡眠总时间提示 **/
		tv_sleep = (TextView) contentView.findViewById(R.id.ui_chartsleep_tv_time);
		tv_sleepm = (TextView) contentView.findViewById(R.id.ui_chartsleep_tv_minute);
		/*** 深睡眠总时间提示 **/
		tv_deepsleep = (TextView) contentView.findViewById(R.id.ui_chartsleep_tv_deeptime);
		/*** 睡眠开始时间提示 **/
		tv_starttime = (TextView) contentView.findViewById(R.id.ui_chartsleep_tv_starttime);
		/*** 睡眠结束时间提示 **/
		tv_endtime = (TextView) contentView.findViewById(R.id.ui_chartsleep_tv_endtime);
		/** 正在读取...提示 **/
		progressBar = (ProgressBar) contentView.findViewById(R.id.chartsleep_progressbar);
		
		initChart();
		
		//设定初始日期
		int[] date = getArguments().getIntArray("frag_time");
		// The argument must hold at least three ints, read as year, month and day.
		mTimeBtn.initSets(date[0], date[1], date[2]);
	}
	/** 初始化图表形式 **/
	private void initChart() {
		mChart = (BarChart) contentView.findViewById(R.id.ui_barchart_sleep);
		mChart.setDrawBarShadow(false);
		mChart.setDrawValueAboveBar(true);
		mChart.setDescription("");
		mChart.setNoDataText("没有数据");
		// if more than 60 entries are displayed in the chart, no values will be
		// drawn
		mChart.setMaxVisibleValueCount(60);
		// scaling can now only be done on x- and y-axis separately
		mChart.setPinchZoom(false);
		mChart.setDrawGridBackground(false);
		mTf = Typeface.createFromAsset(mFragActivity.getAssets(), "OpenSans-Regular.ttf");

		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTypeface(mTf);
		xAxis.setDrawGridLines(false);
		xAxis.setSpaceBetweenLabels(0);
		// Skipping two labels after each drawn one shows every third hour label.
		xAxis.setLabelsToSkip(2);
		xAxis.setTextColor(getColorById(R.color.white_titletext));

		YAxisValueFormatter custom = new MyYAxisValueFormatter();
		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setTypeface(mTf);
		leftAxis.setLabelCount(0, true);
		leftAxis.setValueFormatter(custom);
		leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		leftAxis.setSpaceTop(10f);
		leftAxis.setAxisMinValue(0f);
		leftAxis.setTextColor(getColorById(R.color.white_titletext));
		leftAxis.setDrawLabels(false);
		leftAxis.setDrawGridLines(false);

		// Both limit lines sit at y = 4, the height of a deep bar, with the deep label below the
		// line and the light label above it, where light bars of height 8 reach.
		LimitLine ll1 = new LimitLine(4, getStrById(R.string.label_deepsleep));
		ll1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
		ll1.setTextColor(getColorById(R.color.white_titletext));
		ll1.setTextSize(10f);
		ll1.setLineColor(getColorById(R.color.line_color));

		LimitLine ll2 = new LimitLine(4, getStrById(R.string.label_lightsleep));
		ll2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
		ll2.setTextColor(getColorById(R.color.white_titletext));
		ll2.setTextSize(10f);
		ll2.setLineColor(getColorById(R.color.line_color));

		leftAxis.removeAllLimitLines();
		leftAxis.addLimitLine(ll1);
		leftAxis.addLimitLine(ll2);
		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setEnabled(false);

		Legend l = mChart.getLegend();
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
	
	/**
	 * 更新界面数据状态
	 * @param count  :  表示保存的数据条数 
	 */
	public void updateReadState(final int count){
		// Any positive count shows the progress bar; zero or a negative count hides it.
		if (count > 0) {
			progressBar.setVisibility(View.VISIBLE);
		}else {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/** 根据睡眠时间 值 判断当前时间的睡眠状态 **/
	private int getFlag(int value) {
		// A raw value of 0 means no data, 1 to 50 counts as deep and anything above 50 as light;
		// for example 30 gives 4 and 75 gives 8. A negative value also falls into the deep branch.
		int v;
		if(value == 0){
			v = 0;
		}else if(value <= SLEEP_LEVEL_DEEP){
			v = SLEEP_DEEP;
		}else{
			v = SLEEP_SHALLOW;
		}
		return v;
	}
	
	
	
	/** 设置显示图表数据，返回深睡眠小时数 **/
	private int setData(BH_Structs.BH_SportDetails sport_details) {
		int deephour = 0;
		
		// One bar per entry of HOURS_SLEEP; the entries double as the x-axis labels.
		int  recordsCount = Constants.HOURS_SLEEP.length;
		ArrayList<String> xVals = new ArrayList<String>();
		for (int i = 0; i < recordsCount; i++) {
			xVals.add(Constants.HOURS_SLEEP[i % recordsCount]);
		}
		
		ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
		// With no record every bar is 0 and the deep-hour count stays 0.
		if (sport_details == null) {
			for (int i = 0; i < recordsCount ; i++) {
				yVals1.add(new BarEntry(0, i));
			}
		} else {
			// If the start or end hour matches no label, the range falls back to the first or last
			// bar. The labels are parsed as integers here, so they must be numeric strings.
			int begin = 0 ,end = recordsCount -1;
			int starthour = sport_details.starthour;
			int endhour = sport_details.endhour;
			for (int i = 0; i < recordsCount; i++) {
				if (Integer.valueOf(Constants.HOURS_SLEEP[i]) == starthour) {
					begin = i;
				}
				if (Integer.valueOf(Constants.HOURS_SLEEP[i]) == endhour) {
					end = i;
				}
			}
			for (int i = 0 ; i < recordsCount ; i ++) {
				int ds = 0;
				// Bar 0 reads record 21, bar 2 reads record 23 and bar 3 wraps to record 0, so
				// recordInts must hold at least 24 values.
				int index = (i + 21) % 24 ;//由于从昨天21点开始计算，索引位置应该后移
				int value = sport_details.recordInts[index];
				ds = getFlag(value);
				// 睡眠时段内无数据的小时按深睡眠计
				if(i >= begin && i <= end && ds == 0){
					ds = SLEEP_DEEP;
				}
				yVals1.add(new BarEntry(ds, i));
				// Deep hours include those that were filled in because they had no data inside the
				// sleep range.
				if(ds == SLEEP_DEEP){
					deephour++;
				}
			}
		}

		MyBarDataSet set1 = new MyBarDataSet(yVals1, chart_name);
		set1.setBarSpacePercent(0f);

		int m = 0;
		// The order matters: MyBarDataSet uses index 0 for deep bars and index 1 for all other
		// bars.
		int[] colors = new int[2];
		colors[m++] = getResources().getColor(R.color.blue_chart_sleep);
		colors[m++] = getResources().getColor(R.color.green_chart_sleep);
		set1.setColors(colors);
		
		// 不显示数值
		set1.setDrawValues(false);
		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		dataSets.add(set1);

		BarData data = new BarData(xVals, dataSets);
		data.setValueTextSize(10f);
		data.setValueTypeface(mTf);

		mChart.setData(data);

		// Animation is started before notify and invalidate so the new data is redrawn with the
		// vertical grow-in.
		mChart.animateY(2000);// 动态显示动画
		mChart.notifyDataSetChanged();
		mChart.invalidate();
		return deephour;
	}
	
	public class MyBarDataSet extends BarDataSet{
		public MyBarDataSet(List<BarEntry> yVals, String label) {
			super(yVals, label);
		}
		
		@Override
		public int getColor(int index) {
			// The color is chosen from the bar's value rather than its position, so empty bars at
			// height 0 get the second color.
			BarEntry b = getEntryForXIndex(index);
			return b.getVal() == SLEEP_DEEP?mColors.get(0):mColors.get(1);
		}
	}
	



	@Override
	public void onTimeSelected(int year, int month, int day) {
		update(year, month, day);
	}
	
	@SuppressLint("HandlerLeak")
	private synchronized void update(int year,int month,int day){
		int[] nd = MDateUtils.afterDateInts(year, month, day, -1);
		BH_Structs.BH_SportDetails sport_hours = bh_datas.querySportsDetail(BH_Commands.BH_DETAIL_SPORTS_ID_SLEEP,nd[0], nd[1], nd[2]);
		int deephour = setData(sport_hours);// 更新图表
		updateTotals(sport_hours,deephour); //更新文本提示
	}
	
	/** 更新睡眠总时间提示，深睡眠时间 ,睡眠开始时间 ,睡眠结束事件文本提示 **/
	private void updateTotals(BH_Structs.BH_SportDetails sleep_detail,int deephour) {
		if (sleep_detail == null) {
			tv_sleep.setText(R.string.sleep_nodata);
			tv_sleepm.setText(R.string.sleep_nodata);
			tv_deepsleep.setText(R.string.sleep_nodata);
			tv_starttime.setText(R.string.sleep_nodata);
			tv_endtime.setText(R.string.sleep_nodata);
		} else {
			// The first two elements of the result fill the hour and minute views.
			int[] times = MDateUtils.calcTimeDiff(sleep_detail.starthour, sleep_detail.startminute, sleep_detail.endhour, sleep_detail.endminute);
			// %02d pads to two digits; for example 7 becomes "07".
			tv_sleep.setText(String.format("%02d", times[0]));
			tv_sleepm.setText(String.format("%02d", times[1]));
			tv_deepsleep.setText(String.format("%02d", deephour));
			tv_starttime.setText(String.format("%02d : %02d", sleep_detail.starthour, sleep_detail.startminute));
			tv_endtime.setText(String.format("%02d : %02d", sleep_detail.endhour, sleep_detail.endminute));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ui_sleepchart_btn_back:
			// Closes this chart by popping the back stack, like the back key in the base class.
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
