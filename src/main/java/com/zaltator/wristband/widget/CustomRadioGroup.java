/*
 * Wraps the platform checked-change callback so that listeners receive the group typed as
 * CustomRadioGroup rather than as a plain RadioGroup.
 */
package com.zaltator.wristband.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 底部Bar的RadioGroup. The RadioButtons are its direct children; the listener hears every change,
 * from a click as well as from check(id) in code.
 */
public class CustomRadioGroup extends RadioGroup {

	public CustomRadioGroup(Context context) {
		super(context);
	}

	public CustomRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * This overloads rather than overrides the platform setter, because the parameter is this
	 * class's own listener type. Passing null clears the platform listener. Any other listener is
	 * wrapped in a new platform listener on every call.
	 */
	public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
		if (listener == null) {
			super.setOnCheckedChangeListener((RadioGroup.OnCheckedChangeListener) null);
			return;
		}
		super.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Passes this instead of the platform's group argument, which is the same object
				// but typed as CustomRadioGroup.
				listener.onCheckedChanged(CustomRadioGroup.this, checkedId);
			}
		});
	}

	public interface OnCheckedChangeListener {
		void onCheckedChanged(CustomRadioGroup group, int checkedId);
	}
}
