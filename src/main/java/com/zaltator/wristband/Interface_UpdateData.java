/*
 * Callbacks that receive device responses, mostly as raw byte frames; the sport totals and details
 * callbacks also carry year, month, day and a finished flag, and readData also carries a command
 * type and an argument.
 */
package com.zaltator.wristband;

public interface Interface_UpdateData {
	public void updateDeviceInfo(byte[] deviceinfos);
	public void updateUserInfos(BH_Structs.BH_UserInfos usrinfos);
	public void updateDeviceTime(byte[] devicetime);
	public void updateAlarms(byte[] alarms, int alarmcount);
	public void updateUserInfo(byte[] userinfos);
	public void updateSportBrief(byte[] sportbrief);
	public void updateSportTotals(int year,int month,int day,byte[] sporttotals,boolean finished);
	
	public void updateSportDetails(int year,int month,int day,int hour,byte[] details,boolean finished);
	public void readData(int cmd_type,int argv1,boolean finished,byte[] result);
}
