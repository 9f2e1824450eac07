/*
 * A dialog for firmware version details. Construction inflates the layout and finds the text views
 * and two buttons; setInfos fills the texts. setOnClickListener sends both buttons to one
 * caller-supplied listener, which must tell them apart by view id. The dialog adds no click
 * handling of its own, so the buttons do nothing until that call.
 */
package com.zaltator.wristband.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltator.wristband.R;

public class Dialog_FmUpgrade extends Dialog {

    private TextView tv_nowversion;
    private TextView tv_newversion;
    private TextView tv_updatetime;
    private TextView tv_updatecontent;
    private Button btn_positive;
    private Button btn_negative;

    private Context context;

    public Dialog_FmUpgrade(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        setTitle(R.string.dialog_firmware_title);
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_firmware, null);
        setContentView(contentView);
        tv_nowversion = (TextView) contentView.findViewById(R.id.firmware_tv_nowversion);
        tv_newversion = (TextView) contentView.findViewById(R.id.firmware_tv_newversion);
        tv_updatetime = (TextView) contentView.findViewById(R.id.firmware_tv_updatetime);
        tv_updatecontent = (TextView) contentView.findViewById(R.id.firmware_tv_updatecontent);
        btn_positive = (Button) contentView.findViewById(R.id.firmware_btn_positive);
        btn_negative = (Button) contentView.findViewById(R.id.firmware_btn_negative);
    }

    public void setInfos(String nowversion, String newversion, String updatetime, String updatecontent) {
        tv_nowversion.setText("当前固件版本： v" + nowversion);
        tv_newversion.setText("最新固件版本： v" + newversion);
        tv_updatetime.setText("发布时间：" + updatetime);
        // Each semicolon becomes a line break, so "a;b" shows as two lines; updatecontent must not
        // be null.
        tv_updatecontent.setText(updatecontent.replace(";", "\r\n"));
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        btn_positive.setOnClickListener(clickListener);
        btn_negative.setOnClickListener(clickListener);
    }

}
