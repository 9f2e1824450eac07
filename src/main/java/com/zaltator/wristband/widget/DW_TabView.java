/*
 * Builds one tab indicator view from the tab item layout and fills in its icon and label. The
 * caller gets back a detached view and attaches it wherever the tab belongs.
 */
package com.zaltator.wristband.widget;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltator.wristband.R;

public class DW_TabView {

    @SuppressLint("InflateParams")
    public static View createTabView(LayoutInflater inflat, int iconId, String tabname) {
        // Inflated with a null parent, so no container layout params are applied and the view
        // comes back unattached; the lint warning above is suppressed for this.
        View tabview = inflat.inflate(R.layout.view_item_tab, null);
        ImageView img_icon = (ImageView) tabview.findViewById(R.id.tab_img_icon);
        TextView tv_name = (TextView) tabview.findViewById(R.id.tab_tv_name);
        img_icon.setImageResource(iconId);
        tv_name.setText(tabname);
        return tabview;
    }
}
