/*
 * Creates a divider ImageView styled by wrapping the context in the image_divideline theme; null
 * attributes and style 0 leave all styling to that theme.
 */
package com.zaltator.wristband.widget;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.zaltator.wristband.R;

public class DivideLineImgview {
    public static ImageView getDivideLine(Context context) {
        ImageView img = new ImageView(new ContextThemeWrapper(context,
                R.style.image_divideline), null, 0);
        return img;
    }
}
