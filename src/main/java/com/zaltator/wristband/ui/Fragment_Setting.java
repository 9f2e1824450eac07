/*
 * Shows and edits the wristband user's profile and app settings, and sends them to the connected
 * band. onActivityCreated builds the rows from resource arrays on a copy of the stored user info,
 * and the pickers and switches write into that copy through onItemValueChanged and
 * onSwitchChanged. Save, unbind and firmware upgrade each set a control point on the copy, turn it
 * into a user-info write packet and pass it to BH_Commands with a Handler. That handler gets the
 * result back and, on success, commits the copy, finishes the unbind or opens the upgrade screen.
 * Notification switches also ask for notification-listener access and start BH_NotifyService, and
 * onDestroy detaches the listener and clears the handlers so no result runs after teardown.
 */
package com.zaltator.wristband.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.wristband.AppUtils;
import com.zaltator.wristband.BH_Datas;
import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.Constants;
import com.zaltator.wristband.ErrorMessages;
import com.zaltator.wristband.R;
import com.zaltator.wristband.function.BH_Commands;
import com.zaltator.wristband.function.BH_NotifyService;
import com.zaltator.wristband.function.CommandQueue;
import com.zaltator.wristband.function.FirmWareUtil;
import com.zaltator.wristband.widget.Dialog_FmUpgrade;
import com.zaltator.wristband.widget.DivideLineImgview;
import com.zaltator.wristband.widget.ItemConfigView;
import com.zaltator.wristband.widget.ItemEditView;
import com.zaltator.wristband.widget.ItemSwitchView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the buttons, the header and the upgrade dialog, and as the
 * value and switch listener for the generated rows. Every event ends up in one of the switch
 * statements below, chosen by view id.
 */
public class Fragment_Setting extends Fragment_Base implements View.OnClickListener, ItemConfigView.OnItemValueChangedListener, ItemSwitchView.OnSwitchChangedListener,
        BH_Commands.OnConnectedStateListener {
    private static final String TAG = "Fragment_Setting";

    //Notification
    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Settings.Secure key whose value lists the enabled notification listeners as flattened
     * component names separated by colons. checkNotificationEnabled parses it.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    /**
     * Request code that onActivityResult matches to recognise the return from the listener
     * settings screen.
     */
    private static final int REQUEST_NOTIFICATION_SETTINGS = 7;
    /**
     * Set when the settings screen has been launched and cleared in onActivityResult. Turning on
     * both notification switches before returning therefore opens the screen only once.
     */
    private boolean hasRequest = false;

    private BH_Commands bh_commands;
    private BH_Datas bh_datas;

    private View topview;
    private TextView tv_top;
    private TextView tv_devicename;

    private ImageView img_bat;
    private Dialog_FmUpgrade fmupgradeDialog;
    private AlertDialog alertUnBondDialog;

    /**
     * Working copy of the user info. Every edit lands here and reaches bh_datas only through
     * updateUserInfos after a successful save.
     */
    private BH_Structs.BH_UserInfos usrInfos = null;
    private ItemEditView usrNameEdit;
    private ItemSwitchView[] itemSwitchViews;
    /**
     * Holds the picker rows in creation order, so index k is the row built for tip k+1. Index 6 is
     * the sitting-time row.
     */
    private List<ItemConfigView> listItemConfigView;
    /**
     * Indexed by tip position minus one: tip 1 gets the sex id and tip 7 the sitting-time id.
     * onItemValueChanged dispatches on these ids.
     */
    protected static final int[] ids_itemconfig = {R.id.ui_fragusr_item_sex,
            R.id.ui_fragusr_item_height, R.id.ui_fragusr_item_weight,
            R.id.ui_fragusr_item_walkstride, R.id.ui_fragusr_item_runstride,
            R.id.ui_fragusr_item_steptarget, R.id.ui_fragusr_item_sitlong};

    /**
     * One id per switch row, in the order of the switch tips array. The third row is the
     * time-format switch.
     */
    protected static final int[] ids_itemswitch = {
            R.id.ui_fragusr_switch_callnotify,
            R.id.ui_fragusr_switch_smsnotify,
            R.id.ui_fragusr_switch_timeformate};


    private ProgressDialog progressDialog;


    /**
     * Works like an accordion: opening one row's picker hides any other visible picker, and
     * clicking a row whose picker is open closes it.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {//滑动选择器相应的显示与隐藏
        @Override
        public void onClick(View v) {
            ItemConfigView item = (ItemConfigView) v;
            // INVISIBLE counts as closed, so such a picker is shown again on click.
            if (item.pickerParentView.getVisibility() == View.GONE || item.pickerParentView.getVisibility() == View.INVISIBLE) {
                item.pickerParentView.setVisibility(View.VISIBLE);
                item.pickerParentView.startAnimation(AnimationUtils.loadAnimation(mFragActivity, R.anim.anim_item_translate_down));
                for (ItemConfigView iv : listItemConfigView) {
                    if (iv != item && iv.pickerParentView.getVisibility() == View.VISIBLE) {
                        iv.pickerParentView.setVisibility(View.GONE);
                    }
                }
            } else {
                item.pickerParentView.setVisibility(View.GONE);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates fragment_setting, and the contentView used in onActivityCreated
        // comes from that inflation.
        return super.onCreateView(inflater, container,
                savedInstanceState, R.layout.fragment_setting);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("Fragment_User", "onActivitycreated");

        // Views are looked up here, after the base class has set contentView, rather than in
        // onCreateView.
        topview = contentView.findViewById(R.id.ui_userconfig_btn_scan);
        tv_top = (TextView) contentView.findViewById(R.id.ui_user_tv_top);
        tv_devicename = (TextView) contentView.findViewById(R.id.frag_setting_tv_devicename);
        img_bat = (ImageView) contentView.findViewById(R.id.ui_user_img_batvolume);

        contentView.findViewById(R.id.ui_frag_user_btn_save).setOnClickListener(this);
        contentView.findViewById(R.id.ui_usrconfig_btn_remove).setOnClickListener(this);
        contentView.findViewById(R.id.ui_usrconfig_btn_upgrade).setOnClickListener(this);
        contentView.findViewById(R.id.setting_btn_about).setOnClickListener(this);

        progressDialog = new ProgressDialog(mFragActivity);
        progressDialog.setCancelable(false);
        // bh_commands and bh_datas must be set before the init methods below, which read the
        // connection state and the stored data.
        bh_commands = getBH_Commands();
        // This fragment registers for connection changes here and unregisters in onDestroy.
        // onConnectedStateChanged currently handles no state.
        bh_commands.addConnectStateListener(this);
        bh_datas = getBh_datas();

        // A copy is edited, so picker and switch changes leave the stored info alone until a save
        // succeeds. With no stored info, a fresh default object is edited instead.
        usrInfos = (bh_datas.g_userinfos != null ? bh_datas.g_userinfos.copy()
                : new BH_Structs.BH_UserInfos());

        // All three init methods read usrInfos or the fields set just above, so they must stay
        // after those assignments.
        initBatVolume();
        initUserConfigView();
        initUserSwitchView();
    }


    /**
     * Fills the header. When connected it shows the device name, firmware version and battery
     * icon; otherwise it shows a scan prompt that opens the scan screen.
     */
    private void initBatVolume() {
        if (bh_commands.isConnectedDevice()) {
            BH_Structs.BH_SportBrief sport_brief = bh_datas.g_sportbrief;

            tv_devicename.setText(bh_commands.recordName);
            if (bh_datas.g_deviceinfo != null) {
                // The version number is appended to the label text. Without device info, only the
                // label is shown.
                tv_top.setText(getStrById(R.string.setting_fm_version_txt) + bh_datas.g_deviceinfo.version);
            } else {
                tv_top.setText(getTextById(R.string.setting_fm_version_txt));
            }
            if (sport_brief != null) {
                // Battery levels 0 to 4 pick the matching icon. Any other value, or a missing
                // sport brief, leaves the image unchanged.
                switch (sport_brief.batvolume) {
                    case 0:
                        img_bat.setImageResource(R.drawable.icon_bat_0);
                        break;
                    case 1:
                        img_bat.setImageResource(R.drawable.icon_bat_1);
                        break;
                    case 2:
                        img_bat.setImageResource(R.drawable.icon_bat_2);
                        break;
                    case 3:
                        img_bat.setImageResource(R.drawable.icon_bat_3);
                        break;
                    case 4:
                        img_bat.setImageResource(R.drawable.icon_bat_4);
                        break;
                }
            }
        } else {//未连接
            tv_devicename.setVisibility(View.GONE);
            img_bat.setVisibility(View.GONE);
            tv_top.setText(R.string.btn_scandevice);


            // The header is clickable only while disconnected. Its click reaches onClick as
            // ui_userconfig_btn_scan and opens Fragment_ScanDevice.
            topview.setOnClickListener(this);
        }
    }

    /**
     * These lifecycle callbacks only log and defer to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("Fragment_User", "onresume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("Fragment_User", "onstart");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("Fragment_User", "onpause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("Fragment_User", "onstop");
    }

    /**
     * Builds the profile rows from the tips array. Tip 0 is the editable name and tips 1 to 7 are
     * picker rows, with a divider placed before every row except the first.
     */
    private void initUserConfigView() {
        LinearLayout lilayout_userconfigview = (LinearLayout) contentView.findViewById(R.id.ui_lilayout_userconfig);
        Resources res = mFragActivity.getResources();
        String[] tips = res.getStringArray(R.array.array_userconfig_tips);
        listItemConfigView = new ArrayList<>();
        for (int i = 0, len = tips.length; i < len; i++) {
            if (i > 0) {
                lilayout_userconfigview.addView(DivideLineImgview.getDivideLine(mFragActivity));
            }
            if (i == 0) {//用户名
                usrNameEdit = new ItemEditView(mFragActivity);
                usrNameEdit.setTipsText(tips[i]);
                usrNameEdit.setEdtDefault(usrInfos.usrname);
                lilayout_userconfigview.addView(usrNameEdit);
            } else {
                ItemConfigView item = null;
                if (i == 1) {
                    item = new ItemConfigView(mFragActivity, 1);
                    item.setValueType(ItemConfigView.ValueType.VALUE_TYPE_STR);
                    item.setInfoName(tips[i]);
                    // Sex row: a single picker of string values, preselected from the stored
                    // gender text.
                    item.setFirstDisplaySrcs(res.getStringArray(R.array.array_values_sex), 0);
                    item.setValueStr(usrInfos.gender);
                } else if (i == 2) {
                    item = new ItemConfigView(mFragActivity, 1);
                    item.setValueType(ItemConfigView.ValueType.VALUE_TYPE_NUM);
                    item.setDeciFormatPattern(ItemConfigView.DECIFAORMAT_STR2);
                    item.setInfoName(tips[i]);
                    item.setUnitTxt(getTextById(R.string.setting_unit_cm));
                    int[] values_high = res.getIntArray(R.array.array_values_high);
                    // The height range comes from the first two entries of the integer array. The
                    // -1 leaves the selection to setValueStr below.
                    item.setFirstDisplaySrcs(values_high[0], values_high[1], -1);
                    item.setValueStr(Integer.toString(usrInfos.height));
                } else if (i == 3) {
                    item = new ItemConfigView(mFragActivity, 2);
                    item.setValueType(ItemConfigView.ValueType.VALUE_TYPE_NUM);
                    item.setInfoName(tips[i]);
                    item.setUnitTxt(getTextById(R.string.setting_unit_Kg));
                    String[] values = res.getStringArray(R.array.array_values_weight);
                    item.setFirstDisplaySrcs(values, -1);
                    item.setSecondDisplaySrcs(0, 9, 0);
                    // Weight is shown as tens plus units, so 72 becomes 70 and 2. Values above 139
                    // are first clamped in the copy, so 150 shows as 130 and 9 and would be saved
                    // as 139.
                    if (usrInfos.weight > 139) usrInfos.weight = 139;
                    int high = usrInfos.weight / 10 * 10;
                    int low = usrInfos.weight - high;
                    item.setValueNum(high, low);
                } else if (i == 4) {
                    item = new ItemConfigView(mFragActivity, 2);
                    item.setValueType(ItemConfigView.ValueType.VALUE_TYPE_NUM);
                    item.setInfoName(tips[i]);
                    item.setUnitTxt(getTextById(R.string.setting_unit_cm));
                    String[] values = res.getStringArray(R.array.array_values_walk);
                    item.setFirstDisplaySrcs(values, -1);
                    item.setSecondDisplaySrcs(0, 9, 0);
                    // Same tens-and-units split as weight: a walking stride of 65 becomes 60 and
                    // 5.
                    int high = usrInfos.walk_stride / 10 * 10;
                    int low = usrInfos.walk_stride - high;
                    item.setValueNum(high, low);
                } else if (i == 5) {
                    item = new ItemConfigView(mFragActivity, 2);
                    item.setValueType(ItemConfigView.ValueType.VALUE_TYPE_NUM);
                    item.setInfoName(tips[i]);
                    item.setUnitTxt(getTextById(R.string.setting_unit_cm));
                    String[] values = res.getStringArray(R.array.array_values_run);
                    item.setFirstDisplaySrcs(values, -1);
                    item.setSecondDisplaySrcs(0, 9, 0);
                    // Running stride uses the same split: 83 becomes 80 and 3.
                    int high = usrInfos.run_stride / 10 * 10;
                    int low = usrInfos.run_stride - high;
                    item.setValueNum(high, low);
                } else if (i == 6) {
                    item = new ItemConfigView(mFragActivity, 2);
                    item.setValueType(ItemConfigView.ValueType.VALUE_TYPE_NUM);
                    item.setInfoName(tips[i]);
                    item.setUnitTxt(getTextById(R.string.setting_unit_Steps));
                    String[] values = res.getStringArray(R.array.array_values_walkdes);
                    item.setFirstDisplaySrcs(values, -1);
                    String[] values2 = res.getStringArray(R.array.array_walkdes_second);
                    item.setSecondDisplaySrcs(values2, 0);
                    // The step target is split into thousands and hundreds: 8350 gives high 8000
                    // and low 300, so anything below a hundred is dropped from the display.
                    int high = usrInfos.steps_target / 1000 * 1000;
                    int low = (usrInfos.steps_target - high) / 100 * 100;
                    item.setValueNum(high, low);
                } else if (i == 7) {
                    item = new ItemConfigView(mFragActivity, 1);
                    item.setValueType(ItemConfigView.ValueType.VALUE_TYPE_NUM);
                    item.setInfoName(tips[i]);
                    item.setUnitTxt(getTextById(R.string.setting_unit_minute));
                    String[] values = res.getStringArray(R.array.array_values_seattime);
                    item.setFirstDisplaySrcs(values, -1);
                    // The sitting alarm is a single picker preselected by its minute value. A
                    // value of 0 adds the close text at the end of the row.
                    item.setValueStr(Integer.toString(usrInfos.sit_long_alarm));
                    if (usrInfos.sit_long_alarm == 0)
                        item.setEndText(getTextById(R.string.setting_close));
                }

                // ids_itemconfig is offset by one because tip 0 is the name field, not a picker.
                item.setId(ids_itemconfig[i - 1]);
                item.setOnClickListener(itemClickListener);// 设置监听器
                lilayout_userconfigview.addView(item);
                listItemConfigView.add(item);
                item.setOnValueChangedListener(this);
            }
        }
    }


    /**
     * Creates one switch row per tip, taking ids from ids_itemswitch. A divider goes only between
     * the first and second rows.
     */
    private void initUserSwitchView() {
        LinearLayout lilayout_userconfigview = (LinearLayout) contentView.findViewById(R.id.ui_lilayout_userswitch);
        String[] tips = mFragActivity.getResources().getStringArray(R.array.array_userswitch_tips);
        int len = tips.length;
        itemSwitchViews = new ItemSwitchView[len];
        for (int i = 0; i < len; i++) {
            if (i == 1) {
                lilayout_userconfigview.addView(DivideLineImgview.getDivideLine(mFragActivity));
            }
            ItemSwitchView item = new ItemSwitchView(mFragActivity);
            itemSwitchViews[i] = item;
            item.setTipsText(tips[i]);
            lilayout_userconfigview.addView(item);
            item.setId(ids_itemswitch[i]);
            item.setOnSwitchChangedListener(this);
            if (i == 0) {
                // Each notify switch mirrors one bit of notifyswitch and is checked only when that
                // bit is set.
                if ((usrInfos.notifyswitch & BH_Commands.BH_NOTIFY_SWITCH_CALL) == BH_Commands.BH_NOTIFY_SWITCH_CALL) {
                    item.ui_btn_switch.setChecked(true);
                } else {
                    item.ui_btn_switch.setChecked(false);
                }
            }
            if (i == 1) {
                if ((usrInfos.notifyswitch & BH_Commands.BH_NOTIFY_SWITCH_SMS) == BH_Commands.BH_NOTIFY_SWITCH_SMS) {
                    item.ui_btn_switch.setChecked(true);
                } else {
                    item.ui_btn_switch.setChecked(false);
                }
            }
            if (i == 2) {
                // The time-format row is built and set from bh_datas.use12Format, but it stays
                // hidden.
                item.setVisibility(View.GONE);
                if (bh_datas.use12Format) {
                    item.ui_btn_switch.setChecked(true);
                } else {
                    item.ui_btn_switch.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onConnectedStateChanged(int state) {
        switch (state) {
            default:
                break;
        }
    }

    //OnItemValueChangedListener
    @Override
    public void onItemValueChanged(int viewId, String valueStr) {
        // Called with the picker's new value text. A null value leaves usrInfos untouched, and
        // numeric rows must deliver decimal text, since Integer.valueOf otherwise throws
        // NumberFormatException.
        if (valueStr == null) {
            Log.e(TAG, ".onItemValueChanged()-->valueStr = null");
            return;
        }
        // Only the working copy changes here. Nothing is sent to the band until Save is pressed.
        switch (viewId) {
            case R.id.ui_fragusr_item_sex:
                usrInfos.gender = valueStr;
                break;
            case R.id.ui_fragusr_item_height:
                usrInfos.height = Integer.valueOf(valueStr);
                break;
            case R.id.ui_fragusr_item_weight:
                usrInfos.weight = Integer.valueOf(valueStr);
                break;
            case R.id.ui_fragusr_item_walkstride:
                usrInfos.walk_stride = Integer.valueOf(valueStr);
                break;
            case R.id.ui_fragusr_item_runstride:
                usrInfos.run_stride = Integer.valueOf(valueStr);
                break;
            case R.id.ui_fragusr_item_steptarget:
                usrInfos.steps_target = Integer.valueOf(valueStr);
                break;
            case R.id.ui_fragusr_item_sitlong:
                usrInfos.sit_long_alarm = Integer.valueOf(valueStr);
                if (usrInfos.sit_long_alarm == 0) {
                    // Index 6 is the sitting-time row, and 0 minutes marks the alarm as closed.
                    listItemConfigView.get(6).setEndText(getTextById(R.string.setting_close));

                }
                break;
        }
    }

    //ItemSwitchView
    @Override
    public void onSwitchChanged(int vid, boolean isChecked) {
        // Notification switches edit the notifyswitch bits in the copy and reach the band only on
        // Save. The time-format switch is stored at once.
        switch (vid) {
            case R.id.ui_fragusr_switch_callnotify://电话通知开关
                if (isChecked) {
                    // Access is checked first, which opens the settings screen if access is
                    // missing. The bit is set and the service started whether or not access has
                    // been granted yet.
                    checkNotificationEnabled();
                    // The OR and AND work on int values, so the result is cast back to byte. All
                    // other bits keep their value.
                    usrInfos.notifyswitch = (byte) (usrInfos.notifyswitch | BH_Commands.BH_NOTIFY_SWITCH_CALL);
                    openNotificationService();
                } else {
                    usrInfos.notifyswitch = (byte) (usrInfos.notifyswitch & (~BH_Commands.BH_NOTIFY_SWITCH_CALL));
                }

                break;
            case R.id.ui_fragusr_switch_smsnotify://信息通知开关
                if (isChecked) {
                    checkNotificationEnabled();
                    usrInfos.notifyswitch = (byte) (usrInfos.notifyswitch | BH_Commands.BH_NOTIFY_SWITCH_SMS);
                    openNotificationService();
                } else {
                    usrInfos.notifyswitch = (byte) (usrInfos.notifyswitch & (~BH_Commands.BH_NOTIFY_SWITCH_SMS));
                }
                break;
            case R.id.ui_fragusr_switch_timeformate://时间格式
                // Stored right away through bh_datas; it is not part of the user-info packet.
                bh_datas.saveTimeFormatConfig(isChecked);// 保存时间格式
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // All buttons, the header and the upgrade dialog share this handler, and the view id picks
        // the action.
        if (v == null) return;
        int id = v.getId();
        switch (id) {
            // These ids are the buttons of Dialog_FmUpgrade, which forwards its clicks here
            // through setOnClickListener(this) in showFmDialog. Confirm closes the dialog and then
            // sends the upgrade request.
            case R.id.firmware_btn_positive:
                if (fmupgradeDialog != null && fmupgradeDialog.isShowing())
                    fmupgradeDialog.dismiss();
                openUpgradeMode();
                break;
            case R.id.firmware_btn_negative:
                if (fmupgradeDialog != null && fmupgradeDialog.isShowing())
                    fmupgradeDialog.dismiss();
                break;
            case R.id.ui_frag_user_btn_save:
                saveUserSetting();
                break;
            case R.id.ui_userconfig_btn_scan:
                replaceWithAddToBack(new Fragment_ScanDevice(), Fragment_ScanDevice.class.getSimpleName());
                break;
            case R.id.ui_usrconfig_btn_remove:
                // Unbind and upgrade both need a live connection; without one, only an error toast
                // is shown.
                if (!bh_commands.isConnectedDevice()) {
                    ErrorMessages.toastMsg(mFragActivity, R.string.err_txt_disconnected);
                    return;
                }
                showUnbondAlertDialog();
                break;
            case R.id.ui_usrconfig_btn_upgrade:
                if (!bh_commands.isConnectedDevice()) {
                    ErrorMessages.toastMsg(mFragActivity, R.string.err_txt_disconnected);
                    return;
                }
                // A busy command queue blocks the upgrade dialog and shows a warning
                // instead.
                if (bh_commands.mUartService.getCommandQueueState() == CommandQueue.BH_CMD_BUSY) {//繁忙状态
                    AppUtils.showDialog(R.string.warning_command_executed, mFragActivity);
                    return;
                }
                showFmDialog();
                break;
            case R.id.setting_btn_about:
                replaceWithAddToBack(new Fragment_About(), Fragment_About.class.getSimpleName());
                break;
        }

    }

    private void saveUserSetting() {
        usrInfos.usrname = usrNameEdit.getEdtValue();
        // A plain save: an unbind (8) or upgrade (1) request that failed left its control point.
        usrInfos.controlPoint = 0;
        // The packet is built after usrname and controlPoint are set, so it carries the current
        // edits.
        byte[] savedBytes = usrInfos.getDataBytes();
        usrInfos.log();
        byte[] cmd = BH_Commands.getWritePacket(BH_Commands.BH_CMD_ID_USER_INFO, savedBytes);
        Constants.printHexString(TAG, cmd);
        // The command layer reports the outcome of this write to saveHandler.
        bh_commands.saveSetting(cmd, saveHandler);
        // The progress dialog cannot be cancelled, so it stays up until saveHandler receives
        // BH_COMMAND_SUCCESS or BH_COMMAND_FAIL.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(getResources().getString(R.string.prompt_saving_setting));
            progressDialog.show();
        }
    }


    /**
     * The dialog is built on first use and then reused, and a tap while it is showing does nothing
     * more.
     */
    private void showUnbondAlertDialog() {
        if (alertUnBondDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragActivity);
            builder.setTitle(R.string.alertdialog_warning);
            builder.setMessage(R.string.alert_txt_removedevice);
            // Continue sends the unbind packet, while Cancel only closes the dialog.
            builder.setPositiveButton(R.string.alertdialog_goon, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDevice();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.alertdialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertUnBondDialog = builder.create();
        }
        if (!alertUnBondDialog.isShowing()) {
            alertUnBondDialog.show();
        }
    }

    private void removeDevice() {
        // control point 8: unbind
        usrInfos.controlPoint = 8;

        // The whole user info is sent with control point 8, and unbondHandler handles the band's
        // reply.
        byte[] unbondBytes = usrInfos.getDataBytes();
        byte[] cmd = BH_Commands.getWritePacket(BH_Commands.BH_CMD_ID_USER_INFO, unbondBytes);
        Constants.printHexString(TAG, cmd);
        bh_commands.unbondDevice(cmd, unbondHandler);
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage(getResources().getString(R.string.prompt_unbonding));
            progressDialog.show();
        }
    }

    /**
     * ****************************************Handlers
     */
    @SuppressLint("HandlerLeak")
    private Handler saveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The spinner is dismissed on both success and failure. Only success with the user-info
            // id in arg1 and arg2 0 counts and commits usrInfos to bh_datas.
            if (msg.what == CommandQueue.BH_COMMAND_SUCCESS) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (msg.arg1 == BH_Commands.BH_CMD_ID_USER_INFO
                        && msg.arg2 == 0) {
                    Toast.makeText(mFragActivity, R.string.prompt_setting_success, Toast.LENGTH_SHORT).show();
                    // The edits reach bh_datas only here, after the band has confirmed the
                    // user-info write.
                    bh_datas.updateUserInfos(usrInfos);
                }
            } else if (msg.what == CommandQueue.BH_COMMAND_FAIL) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // An arg2 of ERR_NONE dismisses quietly without an error toast.
                if (msg.arg2 != CommandQueue.ERR_NONE)
                    ErrorMessages.toastErrMsg(mFragActivity, msg.arg2);
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler unbondHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Unlike saveHandler, this dismisses the spinner for every message, including any that
            // are neither success nor failure.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (msg.what == CommandQueue.BH_COMMAND_SUCCESS) {
                if (msg.arg1 == BH_Commands.BH_CMD_ID_USER_INFO
                        && msg.arg2 == 0) {
                    Toast.makeText(mFragActivity, R.string.prompt_unbind_success, Toast.LENGTH_SHORT).show();
                    // This no-argument overload is called only after the band has accepted the
                    // unbind packet.
                    bh_commands.unbondDevice();
                    // After half a second the fragment is popped from the back stack. onDestroy
                    // removes this runnable if the fragment is destroyed first.
                    this.postDelayed(new Runnable() {
                        public void run() {
                            fragmentManager.popBackStack();
                        }
                    }, 500);
                }
            } else if (msg.what == CommandQueue.BH_COMMAND_FAIL) {
                if (msg.arg2 != CommandQueue.ERR_NONE)
                    ErrorMessages.toastErrMsg(mFragActivity, msg.arg2);
            }
        }
    };


    /**
     * ****打开通知栏权限***********************************************
     */
    private boolean checkNotificationEnabled() {
        boolean isAuthorized = false;
        String pkgName = mFragActivity.getPackageName();
        final String flat = Settings.Secure.getString(mFragActivity.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (TextUtils.isEmpty(flat)) {
            // app 没有被授权
            Log.d(TAG, "---->>checkNotificationEnabled()<<----result 为空，app没有被授权");
        } else {
            // Entries that do not parse as a component name are skipped, and one matching entry is
            // enough.
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        Log.d(TAG, "---->>checkNotificationEnabled()<<----app已经被授权获取通知消息");
                        isAuthorized = true;
                    }
                }
            }
        }
        if (!isAuthorized) {
            if (!hasRequest) {
                Toast.makeText(mFragActivity, R.string.prompt_enable_notify, Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS);
                // The result comes back in onActivityResult with REQUEST_NOTIFICATION_SETTINGS.
                startActivityForResult(intent, REQUEST_NOTIFICATION_SETTINGS);
                hasRequest = true;
            }
        }
        return isAuthorized;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_NOTIFICATION_SETTINGS) {
            // Cleared for any result, so the next switch change may open the settings screen
            // again.
            hasRequest = false;
            // Only RESULT_OK starts the service from here; any other result just logs.
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "授权成功");
                openNotificationService();
            } else {
                Log.d(TAG, "未被授权");
            }
        }
    }

    private void openNotificationService() {
        // Builds the fully qualified class name so the service can be looked up among the running
        // services.
        String servicename = BH_NotifyService.class.getPackage().getName() + "." + BH_NotifyService.class.getSimpleName();
        boolean running = AppUtils.checkServiceRunning(mFragActivity, servicename);
        Intent service = new Intent(mFragActivity, BH_NotifyService.class);
        // startService is called only when the service is not found running, so repeated switch
        // changes do not start it again.
        if (running) {
            Log.w(TAG, "ZaltaTorNotifycation is running!");
        } else {
            mFragActivity.startService(service);
            Log.w(TAG, "ZaltaTorNotifycation is not running!");
        }
    }


    /**
     * True only when the device version is strictly lower than the latest known version; with 12
     * against 13 it returns true, and equal versions count as up to date.
     */
    public boolean checkFMUpdate(int deviceFMVersion) {
        int lastFMVersion = FirmWareUtil.getLastFMVersion(mFragActivity.getApplicationContext());
        return deviceFMVersion < lastFMVersion;
    }

    private void showFmDialog() {
        // Requires g_deviceinfo to be set. The caller in onClick has already checked the
        // connection and the command queue.
        int nowversion = bh_datas.g_deviceinfo.version;
        boolean hasNewVersion = checkFMUpdate(nowversion);
        if (hasNewVersion) {
            // The dialog and its texts are created on the first call only. Later calls show the
            // same dialog with the texts read at that time.
            if (fmupgradeDialog == null) {
                fmupgradeDialog = new Dialog_FmUpgrade(mFragActivity);
                SharedPreferences shp = AppUtils.getSharedPreference(mFragActivity);
                // Missing preferences show as empty text.
                String newversion = shp.getString(FirmWareUtil.BH_SHAREDPRE_NEWFM_VERSION, "");
                String updatetime = shp.getString(FirmWareUtil.BH_SHAREDPRE_NEWFM_UPDATETIME, "");
                String updatecontent = shp.getString(FirmWareUtil.BH_SHAREDPRE_NEWFM_UPDATECONTENT, "");
                fmupgradeDialog.setInfos(Integer.toString(nowversion), newversion, updatetime, updatecontent);
                fmupgradeDialog.setOnClickListener(this);
            }
            if (!fmupgradeDialog.isShowing()) {
                fmupgradeDialog.show();
            }
        } else {
            Toast.makeText(mFragActivity, R.string.prompt_fmware_newest, Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler upgradeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Unlike the other handlers, this one involves no progress dialog. Only a user-info
            // success with arg2 0 opens the upgrade screen.
            if (msg.what == CommandQueue.BH_COMMAND_SUCCESS) {
                if (msg.arg1 == BH_Commands.BH_CMD_ID_USER_INFO
                        && msg.arg2 == 0) {
                    Toast.makeText(mFragActivity, R.string.prompt_open_fmupgrade_success, Toast.LENGTH_SHORT).show();
                    Log.d(TAG, "open dfutarg success");
                    jumptoUpgradeFragment();// 成功后才跳转到升级界面
                }
            } else if (msg.what == CommandQueue.BH_COMMAND_FAIL) {
                Log.w(TAG, "open dfutarg fail");
                if (msg.arg2 != CommandQueue.ERR_NONE)
                    ErrorMessages.toastErrMsg(mFragActivity, msg.arg2);
            }
        }
    };

    /**
     * 打开升级模式
     */
    private void openUpgradeMode() {
        // Checked again because the dialog's confirm button can be pressed some time after the
        // connection check in onClick.
        if (!bh_commands.isConnectedDevice()) {
            Toast.makeText(mFragActivity, R.string.prompt_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }

        // control point 1: firmware upgrade
        usrInfos.controlPoint = 1;
        byte[] unbondBytes = usrInfos.getDataBytes();
        byte[] cmd = BH_Commands.getWritePacket(BH_Commands.BH_CMD_ID_USER_INFO, unbondBytes);
        Constants.printHexString(TAG, cmd);
        // Whether the upgrade screen is opened is decided by upgradeHandler.
        bh_commands.openFirmwareUpgrade(cmd, upgradeHandler);
    }

    private void jumptoUpgradeFragment() {// 跳转到升级界面
        replaceWithAddToBack(new Fragment_Upgrade(), Fragment_Upgrade.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // Connection callbacks are stopped before the fields they might use are cleared.
        super.onDestroy();
        bh_commands.removeConnectStateListener(this);
        usrInfos = null;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
        fmupgradeDialog = null;
        // removeCallbacksAndMessages(null) drops queued results and the delayed back-stack pop, so
        // none of them runs against a destroyed fragment. The handlers are then set to null.
        saveHandler.removeCallbacksAndMessages(null);
        saveHandler = null;
        upgradeHandler.removeCallbacksAndMessages(null);
        upgradeHandler = null;
        unbondHandler.removeCallbacksAndMessages(null);
        unbondHandler = null;

    }
}
