/*
 * A plain RelativeLayout subclass: each constructor only calls the matching superclass one and
 * adds no children, state or behavior.
 */
package com.zaltator.wristband.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ItemWeekSelect extends RelativeLayout {

	public ItemWeekSelect(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ItemWeekSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ItemWeekSelect(Context context) {
		super(context);
	}

}
