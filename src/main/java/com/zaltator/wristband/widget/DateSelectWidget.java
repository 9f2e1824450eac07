/*
 * A date stepper view: a centred date label sits between left and right arrow buttons. The arrows
 * move the shown date one day back or forward, and tapping the label opens a date picker dialog.
 * All three paths change one shared Calendar and then call updateDateDisplay, which refreshes the
 * public year/month/day fields, the label, the arrow visibility and the listener. One of the
 * initSets overloads must run before any interaction, because it creates the Calendar, the bounds
 * and the dialog. Until then the arrow handlers have no Calendar to work on, and label taps do
 * nothing.
 */
package com.zaltator.wristband.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltator.wristband.MDateUtils;
import com.zaltator.wristband.R;

import java.util.Calendar;

public class DateSelectWidget extends RelativeLayout implements View.OnClickListener {

	private static final String DATE_FORMAT = "yyyy-MM-dd";

	private Context context;

	private Calendar mCalender;

	/**
	 * Set when the label opens the dialog and cleared when a date is applied, so onDateSet acts
	 * only for a dialog this widget's label opened.
	 */
	private boolean pickerOpenedHere = false;
	/**
	 * Last displayed date with a 1-based month (January is 1), rewritten by updateDateDisplay.
	 */
	public int mNowYear;
	public int mNowMonth;
	public int mNowDay;

	/**
	 * Bounds in epoch millis: maxdate is the moment initSets ran and mindate comes from
	 * MDateUtils.getMinDate; the arrow handlers undo any step that crosses them.
	 */
	protected long maxdate;
	protected long mindate;
	private TextView ui_textview_date;
	protected ImageView ui_btn_leftarrow;
	protected ImageView ui_btn_rightarrow;

	Animation alphaAnimation;

	/**
	 * Builds the three children in code, then reads the DateSelectWidget attributes: text colour
	 * (black if unset), text size in pixels (10 if unset), initial text and both arrow drawables,
	 * each with a fallback resource.
	 */
	public DateSelectWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		ui_textview_date = new TextView(context);
		ui_btn_leftarrow = new ImageView(context);
		ui_btn_rightarrow = new ImageView(context);
		RelativeLayout.LayoutParams params_tv_date = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_tv_date.alignWithParent = true;
		params_tv_date.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams params_btn_left = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_btn_left.alignWithParent = true;
		params_btn_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params_btn_left.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams params_btn_right = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_btn_right.alignWithParent = true;
		params_btn_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params_btn_right.addRule(RelativeLayout.CENTER_VERTICAL);
		addView(ui_textview_date, params_tv_date);
		addView(ui_btn_leftarrow, params_btn_left);
		addView(ui_btn_rightarrow, params_btn_right);
		TypedArray attrs_TimeButton = context.obtainStyledAttributes(attrs,
				R.styleable.DateSelectWidget);
		ColorStateList textColor = attrs_TimeButton.getColorStateList(R.styleable.DateSelectWidget_dateColor);
		ui_textview_date.setTextColor((textColor != null) ? textColor : ColorStateList.valueOf(Color.BLACK));
		int dateSize = attrs_TimeButton.getDimensionPixelSize(R.styleable.DateSelectWidget_dateSize, 10);
		ui_textview_date.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize);
		int textResId = attrs_TimeButton.getResourceId(
				R.styleable.DateSelectWidget_dateText,
				R.string.default_date);
		ui_textview_date.setText(textResId);
		int leftArrowResId = attrs_TimeButton
                .getResourceId(R.styleable.DateSelectWidget_leftBtn, R.drawable.selector_btn_arrow_left);
		ui_btn_leftarrow.setImageResource(leftArrowResId);
		int rightArrowResId = attrs_TimeButton
                .getResourceId(R.styleable.DateSelectWidget_rightBtn, R.drawable.selector_btn_arrow_right);
		ui_btn_rightarrow.setImageResource(rightArrowResId);
		// Recycled after the last read; the TypedArray must not be touched past this point.
		attrs_TimeButton.recycle();
		ui_textview_date.setOnClickListener(this);
		ui_btn_leftarrow.setOnClickListener(LeftBtnClickListener);
		ui_btn_rightarrow.setOnClickListener(RightBtnClickListener);
		// The right arrow starts hidden; after initSets, updateDateDisplay decides both arrows'
		// visibility.
		ui_btn_rightarrow.setVisibility(View.GONE);
		// Fades out over 100 ms, then repeats once in REVERSE, so the label blinks for about 200
		// ms on each date change.
		alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(100);
		alphaAnimation.setInterpolator(new LinearInterpolator());
		alphaAnimation.setRepeatCount(1);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
	}

	/**
	 * Called at the end of every updateDateDisplay, including the one inside initSets, even when
	 * an arrow step was undone.
	 */
	protected OnTimeSelectedListener timeSelectedListener;

	/**
	 * Receives the shown date with a 1-based month.
	 */
	public interface OnTimeSelectedListener {
		public void onTimeSelected(int startYear, int startMonth, int startDay);
    }

	public void setTimeSelectedListener(
			OnTimeSelectedListener timeSelectedListener) {
		this.timeSelectedListener = timeSelectedListener;
	}

	/**
	 * Shows the given date (month is 1-based), limited to the range from the minimum date to today.
	 */
	public void initSets(int year, int month, int day) {
		mCalender = Calendar.getInstance();
		mindate = MDateUtils.getMinDate();
		// Taken before set() moves the Calendar, so the upper bound is the current moment, not the
		// requested date.
		maxdate = mCalender.getTimeInMillis();
		// Calendar months are 0-based, so month 3 becomes 2; the time of day stays at the current
		// time.
		mCalender.set(year, month - 1, day);
		updateDateDisplay();
		// DatePickerDialog expects a 0-based month
		datePickerDailog = new DatePickerDialog(context, MDateSetListener,
				mNowYear, mNowMonth - 1, mNowDay);
		// Keeps the picker's inner fields from taking focus and keyboard input.
		datePickerDailog.getDatePicker().setDescendantFocusability(
				DatePicker.FOCUS_BLOCK_DESCENDANTS);
		datePickerDailog.getDatePicker().setMinDate(mindate);
		// mCalender now holds the requested date, so the picker's maximum here is that date rather
		// than maxdate.
		datePickerDailog.getDatePicker().setMaxDate(mCalender.getTimeInMillis());
	}

	/**
	 * Shows today; the Calendar is not moved, so the picker's maximum equals maxdate.
	 */
	public void initSets() {
		mCalender = Calendar.getInstance();
		mindate = MDateUtils.getMinDate();
		maxdate = mCalender.getTimeInMillis();

		updateDateDisplay();
		datePickerDailog = new DatePickerDialog(context, MDateSetListener,
				mNowYear, mNowMonth - 1, mNowDay);
		datePickerDailog.getDatePicker().setMinDate(mindate);
		datePickerDailog.getDatePicker().setMaxDate(mCalender.getTimeInMillis());
	}

	/**
	 * Recreated on each initSets call and null before the first one, which onClick checks.
	 */
	private DatePickerDialog datePickerDailog;

	/**
	 * Runs only while the dialog shows and was opened from the label; clearing the flag first
	 * makes a repeated callback do nothing. The picker's month is 0-based like Calendar's, so it
	 * is set unchanged.
	 */
	private DatePickerDialog.OnDateSetListener MDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Log.d("MDateSetListener", "onDateSet");
			if (datePickerDailog.isShowing() && pickerOpenedHere) {
				pickerOpenedHere = false;
				mCalender.set(year, monthOfYear, dayOfMonth);
				updateDateDisplay();
				datePickerDailog.dismiss();
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Opens the dialog only if it exists and is not already showing.
		if (datePickerDailog != null && !datePickerDailog.isShowing()) {
			datePickerDailog.show();
			pickerOpenedHere = true;
        }
	}

	/**
	 * Steps back one day and steps forward again if that lands before mindate. The display still
	 * refreshes, and the listener still fires, when the step was undone.
	 */
	private OnClickListener LeftBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCalender.add(Calendar.DAY_OF_MONTH, -1);
			if (mCalender.getTimeInMillis() < mindate) {
				mCalender.add(Calendar.DAY_OF_MONTH, 1);
			}
			updateDateDisplay();
		}
	};
	/**
	 * Mirror of the left arrow: a step that passes maxdate is undone.
	 */
	private OnClickListener RightBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCalender.add(Calendar.DAY_OF_MONTH, 1);
			if (mCalender.getTimeInMillis() > maxdate) {
				mCalender.add(Calendar.DAY_OF_MONTH, -1);
			}
			updateDateDisplay();
		}
	};

	/**
	 * Shifts the month to 1-based and shows the date as yyyy-MM-dd; e.g. a Calendar month of 0 in
	 * 2024 on day 5 gives 2024-01-05 and mNowMonth 1.
	 */
	private void updateDateDisplay() {
		mNowYear = mCalender.get(Calendar.YEAR);
		mNowMonth = mCalender.get(Calendar.MONTH) + 1;
		mNowDay = mCalender.get(Calendar.DAY_OF_MONTH);

		ui_textview_date.startAnimation(alphaAnimation);
		ui_textview_date
				.setText(DateFormat.format(DATE_FORMAT, mCalender.getTime()));
		// Each arrow shows only while the date lies strictly inside its bound; at or past the
		// bound it is hidden.
		if (mCalender.getTimeInMillis() < maxdate) {
			ui_btn_rightarrow.setVisibility(View.VISIBLE);
		} else {
			ui_btn_rightarrow.setVisibility(View.GONE);
		}
		if (mCalender.getTimeInMillis() > mindate) {
			ui_btn_leftarrow.setVisibility(View.VISIBLE);
		} else {
			ui_btn_leftarrow.setVisibility(View.GONE);
		}
		if (timeSelectedListener != null) {
			timeSelectedListener.onTimeSelected(mNowYear, mNowMonth, mNowDay);
        }
	}

}
