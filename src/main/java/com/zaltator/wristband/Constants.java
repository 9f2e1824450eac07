/*
 * Values shared across the app: the fragment container id, which is set at runtime; the alarm bit
 * masks, with weekFlags putting them in Sunday-to-Saturday order; hour labels for the chart x
 * axes; and hex-dump logging helpers.
 */
package com.zaltator.wristband;

import android.util.Log;

public class Constants {
	private static final String TAG = Constants.class.getSimpleName();

	/** 当前Activity中fragment的容器id **/
	public static int FRAGMENT_CONTENT_LAYOUT;

	/**
	 * Alarm set byte: bit 7 is the switch, bits 0 to 6 are Sunday to Saturday. The switch bit is a
	 * byte, so it compares equal with an alarm byte of 0x80 once both are promoted to int.
	 */
	public static final byte MASK_ALARM_ACTIVITED = (byte) 0x80;
	/**
	 * One bit per day, so a set of days is an OR of masks: Monday plus Friday is 0x02 | 0x20 =
	 * 0x22, or 0xA2 with the switch bit on.
	 */
	public static final byte MASK_WEEK0 = 0x01;// 周日
	public static final byte MASK_WEEK1 = 0x02;// 周一
	public static final byte MASK_WEEK2 = 0x04;// 周二
	public static final byte MASK_WEEK3 = 0x08;// 周三
	public static final byte MASK_WEEK4 = 0x10;// 周四
	public static final byte MASK_WEEK5 = 0x20;// 周五
	public static final byte MASK_WEEK6 = 0x40;// 周六
	/** Same order as array_week and array_week2: Sunday to Saturday **/
	public static final byte[] weekFlags = new byte[] { MASK_WEEK0, MASK_WEEK1, MASK_WEEK2, MASK_WEEK3, MASK_WEEK4, MASK_WEEK5, MASK_WEEK6 };

	/** 图表x轴：0点到23点 **/
	public static final String[] HOURS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
			"17", "18", "19", "20", "21", "22", "23" };
	/** 睡眠图表x轴：从前一天21点开始，共24小时 **/
	public static final String[] HOURS_SLEEP = new String[] { "21", "22", "23", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12",
			"13", "14", "15", "16", "17", "18", "19", "20" };

	/**
	 * Logs bytes as uppercase two-digit hex separated by spaces: {0x0A, (byte) 0xFF} logs "0A FF".
	 * A null array logs "null" and an empty array logs an empty string.
	 */
	public static void printHexString(String tag, byte[] bytes) {
		if (bytes == null) {
			Log.i(tag, "null");
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// The mask turns the byte into its unsigned value from 0 to 255 before formatting, so
			// -1 prints as FF.
			sb.append(String.format("%02X ", b & 0xFF));
		}
		// trim drops the space left after the last byte.
		Log.i(tag, sb.toString().trim());
	}

	public static void printHexString(byte b) {
		// A single byte is logged under this class's own TAG, not under a caller's tag.
		Log.i(TAG, String.format("%02X", b & 0xFF));
	}
}
