/*
 * Holds the wristband's data records and the little-endian byte helpers that convert between them
 * and raw frames. Most records decode a single received frame whose fields start at index 3.
 * BH_SportTotals and BH_SportDetails instead collect bytes one at a time through append, and
 * decode them only when commitParse sees the exact length it expects. BH_UserInfos can also be
 * written back with getDataBytes, which uses intToByte2 and intToByte4. The two upgrade classes
 * are plain holders.
 */
package com.zaltator.wristband;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BH_Structs {

	/**
	 * User settings exchanged with the device. Weight through reachgoalday travel in frames, while
	 * usrname, gender and height exist only in the app and are never read or written by the byte
	 * methods.
	 */
	public static class BH_UserInfos{

		public int 		weight;
		public int 		walk_stride;
		public int 		run_stride;
		public int 		sit_long_alarm;
		public int 		steps_target;//4BYTE
		public byte 	notifyswitch;
		public byte     controlPoint;
		public int      reachgoalday;
		
		public String usrname;
		public String gender;
		public int height;
		
		/**
		 * Defaults are zero for every device setting, an empty name, a fixed default gender string
		 * and a height of 170.
		 */
		public BH_UserInfos(){
			weight = 0;
			walk_stride = 0;
			run_stride = 0;
			sit_long_alarm = 0;
			steps_target = 0;
			notifyswitch = 0;
			controlPoint = 0;
			reachgoalday = 0;
			usrname = "";
			gender = "男";
			height = 170;
		}
		
		/**
		 * Reads a frame whose fields start at index 3, so the array needs at least 14 bytes.
		 * Weight (up to 139 kg) is read unsigned; the other single-byte fields are sign-extended.
		 */
		public BH_UserInfos(byte[] userinfos){
			// Only the device fields are set here, so usrname and gender stay null and height
			// stays 0, unlike with the no-argument constructor.
			weight = userinfos[3] & 0xFF;
			walk_stride = userinfos[4];
			run_stride = userinfos[5];
			sit_long_alarm = userinfos[6];
			// Bytes 7 to 10 hold the step target low byte first; for example 10 27 00 00 decode to
			// 0x2710 = 10000.
			byte[] len = new byte[4];
			len[0] = userinfos[7];
			len[1] = userinfos[8];
			len[2] = userinfos[9];
			len[3] = userinfos[10];
			ByteBuffer bb = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN);    
			steps_target = bb.getInt();
			notifyswitch = userinfos[11];
			controlPoint = userinfos[12];
			reachgoalday = userinfos[13];
		}
		
		/**
		 * Re-parses a frame into this existing object with the same offsets as the byte-array
		 * constructor, leaving usrname, gender and height as they were.
		 */
		public void init(byte[] userinfos){
			weight = userinfos[3] & 0xFF;
			walk_stride = userinfos[4];
			run_stride = userinfos[5];
			sit_long_alarm = userinfos[6];
			byte[] len = new byte[4];
			len[0] = userinfos[7];
			len[1] = userinfos[8];
			len[2] = userinfos[9];
			len[3] = userinfos[10];
			ByteBuffer bb = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN);    
			steps_target = bb.getInt();
			notifyswitch = userinfos[11];
			controlPoint = userinfos[12];
			reachgoalday = userinfos[13];
		}
		
		/**
		 * Builds a 12-byte payload in the same field order as a received frame but without its
		 * first three bytes. Weight, the two strides and the sit alarm take one byte each, the
		 * step target takes bytes 4 to 7 and reachgoalday takes bytes 10 to 11, both low byte
		 * first. Each int is cut to its low bytes, so a weight of 300 would be sent as 44.
		 */
		public byte[] getDataBytes(){
			byte[] userinfos = new byte[12];
			userinfos[0] = (byte) weight;
			userinfos[1] = (byte) walk_stride;
			userinfos[2] = (byte) run_stride;
			userinfos[3] = (byte) sit_long_alarm;
			
			byte[] steps = BH_Structs.intToByte4(steps_target);
			userinfos[4] = steps[0];
			userinfos[5] = steps[1];
			userinfos[6] = steps[2];
			userinfos[7] = steps[3];
			
			userinfos[8] = notifyswitch;
			userinfos[9] = controlPoint;
			
			// reachgoalday takes two bytes here; for example 300 becomes 2C 01.
			byte[] reachs = BH_Structs.intToByte2(reachgoalday);
			userinfos[10] = reachs[0];
			userinfos[11] = reachs[1];
			return userinfos;
		}
		
		/**
		 * Copies field by field; the String fields point to the same objects as the source.
		 */
		public BH_UserInfos copy() {
			BH_UserInfos usrinfos = new BH_UserInfos();
			usrinfos.weight = this.weight; 
			usrinfos.walk_stride = this.walk_stride;
			usrinfos.run_stride = this.run_stride;
			usrinfos.steps_target = this.steps_target;
			usrinfos.sit_long_alarm = this.sit_long_alarm;
			usrinfos.notifyswitch = this.notifyswitch;
			usrinfos.controlPoint = this.controlPoint;
			usrinfos.reachgoalday = this.reachgoalday;
			usrinfos.usrname = this.usrname;
			usrinfos.gender = this.gender;
			usrinfos.height = this.height;
			return usrinfos;
		}
		
		/**
		 * Overwrites every field of this object from usrinfos, the reverse of copy(); a null
		 * argument throws NullPointerException.
		 */
		public void reset(BH_UserInfos usrinfos) {
			this.weight = usrinfos.weight; 
			this.walk_stride = usrinfos.walk_stride;
			this.run_stride = usrinfos.run_stride;
			this.steps_target = usrinfos.steps_target;
			this.sit_long_alarm = usrinfos.sit_long_alarm;
			this.notifyswitch = usrinfos.notifyswitch;
			this.controlPoint = usrinfos.controlPoint;
			this.reachgoalday = usrinfos.reachgoalday;
			this.usrname = usrinfos.usrname;
			this.gender = usrinfos.gender;
			this.height = usrinfos.height;
		}

		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		protected void finalize() throws Throwable {
			super.finalize();
		}
		
		/**
		 * Logs the device fields only; name, gender and height are left out.
		 */
		public void log() {
			Log.i("BH_UserInfos","userinfo is "
					+ " weight = " + weight 
					+ " walk_stride = " + walk_stride 
					+ " run_stride = " + run_stride 
					+ " sit_long_alarm = "+ sit_long_alarm 
					+ " steps_target = " + steps_target 
					+ " notifyswitch = " + notifyswitch 
					+ " controlPoint = " + controlPoint 
					+ " reachgoalday = " + reachgoalday);

		}
	}

	/**
	 * Decoded from one frame of at least 19 bytes: the MAC at indices 3 to 8, the name at 9 to 17
	 * and the version at 18.
	 */
	public static class BH_DeviceInfo{
		
		public String macaddress;
		private byte[] macaddr = new byte[6];
		private byte[] devicename = new byte[9];

		public String deviceName;
		public byte version;
		
		public BH_DeviceInfo(byte[] deviceinfos){
			init(deviceinfos);
		}
		
		public void init(byte[] deviceinfos){
			int i;
			StringBuffer sb = new StringBuffer();
			for(i = 0;i < macaddr.length;i++){
				// The MAC arrives reversed: macaddr[0] takes byte 8 and macaddr[5] takes byte 3,
				// so frame bytes 66 55 44 33 22 11 give "11:22:33:44:55:66".
				macaddr[i] = deviceinfos[macaddr.length - 1 - i + 3];
				// Masking with 0xFF keeps bytes above 0x7F positive, and the zero pad keeps two
				// digits, so 0x0A prints as "0a".
				String s4 = Integer.toHexString(macaddr[i] & 0xFF);
				  if (s4.length() == 1) {
					  s4 = "0" + s4;

				  } 
				  if(i > 0){
					  sb.append(":");
				  }
				  sb.append(s4);
			}
			macaddress = sb.toString();
			sb.delete(0, sb.length());
			
			
			// Copies frame bytes 9 to 17 into the 9-byte name buffer.
			for (i = devicename.length - 1; i > -1; i--) {
				devicename[i] = deviceinfos[i + 9];
			}
			try {
				// trim() drops leading and trailing characters at or below U+0020, which strips
				// NUL padding as well as spaces; if decoding throws, deviceName keeps its previous
				// value.
				deviceName = new String(devicename,"UTF-8").trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The version is kept as a signed byte.
			version = deviceinfos[18];
		}
	}
	
	public static class BH_DeviceTime{
		
		public int deviceYear;
		public byte deviceMonth;
		public byte deviceDay;
		public byte deviceHour;
		public byte deviceMinute;
		public byte deviceSecond;
		public byte deviceWeek;
		
		public BH_DeviceTime(byte[] devicetimes){
			parseFromByte(devicetimes);
		}
		
		public void parseFromByte(byte[] devicetimes){
			// Needs at least 11 bytes. The year is two bytes, low byte first and read unsigned, so
			// 0x34 0x12 gives 0x1234; month through week are kept as raw bytes from indices 5 to
			// 10.
			deviceYear = BH_Structs.byteToInt2(devicetimes[3],devicetimes[4]);
			deviceMonth = devicetimes[5];
			deviceDay   = devicetimes[6];
			deviceHour  = devicetimes[7];
			deviceMinute= devicetimes[8];
			deviceSecond = devicetimes[9];
			deviceWeek = devicetimes[10];
		}
		
		@SuppressLint("DefaultLocale")
		public String getDateStr(){
			String result = String.format("%d-%02d-%02d %02d:%02d:%02d",
					deviceYear,deviceMonth,deviceDay,deviceHour,deviceMinute,
					deviceSecond);
			return result;
		}
	}
	
	public static class BH_Alarm{
		public BH_AlarmItem[] alarmInfos;
	}
	
	/**
	 * One alarm built from a 3-byte record of flag byte, hour and minute; the flag byte carries
	 * the activation bit and the weekday bits that parseWeek decodes.
	 */
	public static class BH_AlarmItem{
		public byte alarmset;
		public int alarmhour;
		public int alarmminute;
		public int weekStates[];
		public boolean isActivated = false;
		
		public BH_AlarmItem() {
			alarmset = 0x00;
			alarmhour = 0;
			alarmminute = 0;
			weekStates = new int[7]; 
			for(int i = 0;i < 7;i++){
				weekStates[i] = 0;
			}
		}
		
		/**
		 * Reads indices 0 to 2 only; hour and minute pass through byteToInt1, so they come out
		 * unsigned in the range 0 to 255.
		 */
		public BH_AlarmItem(byte[] alarminfos){
			weekStates = new int[7];
			alarmset = alarminfos[0];
			alarmhour = BH_Structs.byteToInt1(alarminfos[1]); 
			alarmminute = BH_Structs.byteToInt1(alarminfos[2]); 
			parseWeek();
		}
		
		/**
		 * Re-runs parseWeek so that isActivated and weekStates stay in step with the new alarmset.
		 */
		public void setAlarm(byte set, byte hour, byte minute) {
			alarmset = set;
			alarmhour = BH_Structs.byteToInt1(hour); 
			alarmminute = BH_Structs.byteToInt1(minute); 
			parseWeek();
		}
		
		/**
		 * Each weekStates entry holds the masked bits rather than 0 or 1, so test it for nonzero.
		 */
		public void parseWeek(){
			if((alarmset & Constants.MASK_ALARM_ACTIVITED) == 0){
				this.isActivated = false;
			}else{
				this.isActivated = true;
			}
			weekStates[0] = (alarmset & Constants.MASK_WEEK0);
			weekStates[1] = (alarmset & Constants.MASK_WEEK1);
			weekStates[2] = (alarmset & Constants.MASK_WEEK2);
			weekStates[3] = (alarmset & Constants.MASK_WEEK3);
			weekStates[4] = (alarmset & Constants.MASK_WEEK4);
			weekStates[5] = (alarmset & Constants.MASK_WEEK5);
			weekStates[6] = (alarmset & Constants.MASK_WEEK6);
		}
	}
	
	/**
	 * Today's summary, decoded from one frame of at least 19 bytes.
	 */
	public static class BH_SportBrief{
		public int todaysteps;
		public int todaycalories;
		public int todaydistance;
		public int todaywalktimes;
		public int todayrunsteps;
		public int todayruntimes;
		
		protected int todaysteps24H;
		protected int todayrunsteps24H;
		
		public int year;
		public int month;
		public int day;
		
		public int batvolume;
		public int recordcount;
		
		public BH_SportBrief(){
			
		}
		
		public BH_SportBrief(byte[] data){
			init(data);
		}
		
		/**
		 * Copies only the six daily counts; year, month, day, batvolume and recordcount stay 0.
		 */
		public BH_SportBrief(BH_SportTotals todaytotals){
			todaysteps = todaytotals.totalsteps;
			todaycalories = todaytotals.totalcalories;
			todaydistance = todaytotals.totaldistance;
			todaywalktimes = todaytotals.totalwalktimes;
			todayrunsteps = todaytotals.totalrunsteps;
			todayruntimes = todaytotals.totalruntimes;
		}
		
		private void init(byte[] data){
			// Step counts are three bytes whose high byte sits after the others, with low and
			// middle at 3 and 4 and high at 15; for example 10 27 01 decode to 0x012710 = 75536.
			// Run steps use indices 11, 12 and 16 in the same way.
			todaysteps = BH_Structs.byteToInt3(data[3],data[4],data[15]);
			todaycalories = BH_Structs.byteToInt2(data[5], data[6]);
			todaydistance = BH_Structs.byteToInt2(data[7], data[8]);
			todaywalktimes = BH_Structs.byteToInt2(data[9], data[10]);
			todayrunsteps = BH_Structs.byteToInt3(data[11], data[12], data[16]);
			todayruntimes = BH_Structs.byteToInt2(data[13], data[14]);
			
			// Battery and record count are taken as signed bytes, so values above 127 come out
			// negative.
			batvolume = data[17];
			recordcount = data[18];
			
			// The date is the phone's current date, not a value from the frame; Calendar.MONTH
			// counts from 0, which is why 1 is added.
			Calendar cal = Calendar.getInstance();     
	        year = cal.get(Calendar.YEAR); 
	        month = cal.get(Calendar.MONTH) + 1;
	        day = cal.get(Calendar.DAY_OF_MONTH);  
		}
		
		/**
		 * Re-parses a new frame into this object, which also resets the date to today.
		 */
		public void update(byte[] data){
			init(data);
		}
	}

	/**
	 * Daily totals assembled from bytes passed in one at a time through append, then decoded by
	 * commitParse once exactly 20 have been collected.
	 */
	public static class BH_SportTotals{

		public int day;
		public int month;
		public int year;
		public int totalsteps;
		public int totalrunsteps;
		public int totalcalories;
		public int totaldistance;
		public int totalwalktimes;
		public int totalruntimes;
		
		/**
		 * Call clear() to empty this buffer before the next record, because commitParse rejects
		 * any size other than 20.
		 */
		protected List<Byte> results;
		
		public BH_SportTotals(){
			day = 0;
			month = 0;
			year = 0;
			totalsteps = 0;
			totalrunsteps = 0;
			totalcalories = 0;
			totaldistance = 0;
			totalwalktimes = 0;
			totalruntimes = 0;
			results = new ArrayList<Byte>();
		}
		
		public void append(byte c) {
			results.add(c);
		}

		public void clear() {
			if (results != null) {
				results.clear();
			}
		}
		
		/**
		 * Layout, all low byte first: year at 0 to 1, month at 2, day at 3, total steps at 4 to 7,
		 * run steps at 8 to 11, then calories, distance, walk times and run times as two-byte
		 * values at 12 to 19. Any other size returns false and leaves the fields unchanged; the
		 * buffered bytes are kept in both cases.
		 */
		public boolean commitParse(){
			int length = results.size();
			
			if(length  == 20){
				year = BH_Structs.byteToInt2(results.get(0), results.get(1));
				// Month and day are unboxed as signed bytes.
				month = results.get(2);
				day = results.get(3);
				Log.i("BH_SportTotals","the date is "+year+"-"+month+"-"+day);
				
				// Four-byte values use every byte, so a top byte of 0x80 or more gives a negative
				// count.
				totalsteps = BH_Structs.byteToInt4(results.get(4), results.get(5),results.get(6), results.get(7));
				int test = BH_Structs.byteToInt4(results.get(7), results.get(6),results.get(5), results.get(4));
				Log.i("BH_SportTotals","totalsteps1 = "+totalsteps+" totalsteps2 = "+test);
				totalrunsteps = BH_Structs.byteToInt4(results.get(8), results.get(9), results.get(10), results.get(11));
				
				totalcalories = BH_Structs.byteToInt2(results.get(12),results.get(13));
				totaldistance = BH_Structs.byteToInt2(results.get(14),results.get(15));
				totalwalktimes = BH_Structs.byteToInt2(results.get(16), results.get(17));
				totalruntimes = BH_Structs.byteToInt2(results.get(18),results.get(19));
				return true;
			}
			return false;
		}
	}

	/**
	 * One day's hourly record, gathered like BH_SportTotals but decoded from exactly 56 bytes: 4
	 * date bytes, 48 bytes holding 24 two-byte hourly values, then the start and end hour and
	 * minute.
	 */
	public static class BH_SportDetails{

		public int day;
		public int month;
		public int year;
		
		/**
		 * recordInts[h] is built from recordBytes[2h] as the low byte and recordBytes[2h+1] as the
		 * high byte.
		 */
		public int[] recordInts;
		public byte[] recordBytes;		
		public int startminute;
		public int starthour;
		public int endminute;
		public int endhour;
		
		private List<Byte> results;
		
		public BH_SportDetails(){
			recordInts = new int[24];
			recordBytes = new byte[48];
			
			day = 0;
			month = 0;
			year = 0;
			
			startminute = 0;
			starthour = 0;
			endminute = 0;
			endhour = 0;
			results = new ArrayList<Byte>();
			
			for(int i = 0;i < recordInts.length;i++){
				recordInts[i] = 0;
			}
			for(int i = 0;i < recordBytes.length;i++){
				recordBytes[i] = 0;
			}
		}	
		
		/**
		 * Rebuilds recordInts from recordBytes; for example bytes 0x10 0x27 at indices 6 and 7
		 * give recordInts[3] = 10000. Nothing happens if recordBytes has been replaced by an array
		 * of another length.
		 */
		public void setRecordsInt(){
			if (recordBytes.length != 48) {
				return;
			}
			for (int i = 0; i < 24; i++) {
				recordInts[i] = BH_Structs.byteToInt2(recordBytes[2 * i],recordBytes[2 * i + 1]);
			}
		}
		
		public void appendBytes(byte[] data){
			for(byte b : data){
				results.add(b);
			}
		}
		
		/**
		 * Resets the date, the buffer, the hourly values and the times; recordBytes keeps its last
		 * contents.
		 */
		public void clear(){
			year = 0;
			month = 0;
			day = 0;
			
			if(results != null){
				results.clear();
			}
			
			for(int i = 0;i < recordInts.length;i++){
				recordInts[i] = 0;
			}
			
			starthour = 0;
			startminute = 0;
			endhour = 0;
			endminute = 0;
		}
		
		public void append(byte c){
			results.add(c);
		}
		
		/**
		 * Runs only after the 56-byte check, so indices 0 and 1 exist; a year of 0x0000 or 0xFFFF
		 * marks a day with no record.
		 */
		private boolean isNoData(){
			if((results.get(0) == 0x00 && results.get(1) == 0x00)||
					(results.get(0) == (byte) 0xFF && results.get(1) == (byte) 0xFF)){
				return true;
			}else{
				return false;
			}
		}
		
		public boolean commitParse(){
			int length = results.size();

			// A wrong size or an empty-day record returns false and leaves the fields unchanged.
			if(length == 56){
				if(!isNoData()){
					year = BH_Structs.byteToInt2(results.get(0), results.get(1));
					month = results.get(2);
					day = results.get(3);
					Log.i("BH_SportHours","the date is "+year+"-"+month+"-"+day);
					for(int i = 0;i < recordBytes.length;i++){
						recordBytes[i] = results.get(4 + i);
					}
					
					// Hour i reads results[4 + 2i] and results[5 + 2i], so hour 23 ends at index
					// 51, just before the four time bytes at 52 to 55.
					for(int i = 0;i < 24;i++){
						recordInts[i] = BH_Structs.byteToInt2(results.get(4 + 2 * i),results.get(4 + 2 * i  + 1));
					}
					
					// The last four bytes are read as signed values.
					starthour = results.get(length - 4);
					startminute = results.get(length - 3);
					endhour = results.get(length - 2);
					endminute = results.get(length - 1);
					return true;
				}else{
					Log.e("BH_SportDetails","no record!");
				}
			}
			return false;
		}

	}
	
	public static class BH_Upgrade
	{
		public List<BH_UpgradeItem> UpgradeTable;
	}
	
	/**
	 * Every field except UpdateMandatory is a String, FileSize included, so callers must parse
	 * numbers themselves.
	 */
	public static class BH_UpgradeItem{
		public String Build;
		public String DeviceType;
		public String DeviceSubType;
		public String FileName;
		public String FileSize;
		public String FileURL;
		public String UpdateContent;
		public String UpdateDate;
		public boolean UpdateMandatory;
		public String Version;
	}
	
	/**
	 * Places b1 in the lowest byte of a zeroed little-endian int, so the result is unsigned:
	 * (byte) 0xC8 gives 200, not -56.
	 */
	public static int byteToInt1(byte b1){ 
		byte[] len = new byte[4];
		len[0] = b1;
		ByteBuffer bb = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN);    
		return bb.getInt();
	}
	
	/**
	 * Two bytes, low byte first, read unsigned in the range 0 to 65535; for example 0x10 0x27 give
	 * 0x2710 = 10000.
	 */
	public static int byteToInt2(byte b1,byte b2){ 
		byte[] len = new byte[4];
		len[0] = b1;
		len[1] = b2;
		ByteBuffer bb = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN);    
		return bb.getInt();
	}
	
	/**
	 * Three bytes, low byte first, read unsigned in the range 0 to 16777215.
	 */
	public static int byteToInt3(byte b1,byte b2,byte b3){ 
		byte[] len = new byte[4];
		len[0] = b1;
		len[1] = b2;
		len[2] = b3;
		ByteBuffer bb = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN);    
		return bb.getInt();
	}
	
	/**
	 * Uses all four bytes, so a b4 of 0x80 or more gives a negative int; 0x10 0x27 0x00 0x00 gives
	 * 10000.
	 */
	public static int byteToInt4(byte b1,byte b2,byte b3,byte b4){ 
		byte[] len = new byte[4];
		len[0] = b1;
		len[1] = b2;
		len[2] = b3;
		len[3] = b4;
		ByteBuffer bb = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN);    
		return bb.getInt();
	}
	
	// Low byte first, high byte last
	public static byte[] intToByte2(int intime) {
		// Keeps only the low 16 bits: 300 (0x012C) becomes {0x2C, 0x01}, and 70000 (0x11170) wraps
		// to 0x1170 = 4464.
		byte b[] = new byte[2];
		int temp = intime;  
		for (int i = 0; i < 2; i++) {  
		    b[i] = (byte) (temp & 0xff);  
		    temp = temp >> 8; // 向右移8位  
		}
		return b;
	}
	
	/**
	 * The reverse of byteToInt4: 10000 becomes {0x10, 0x27, 0x00, 0x00}, and because >> keeps the
	 * sign, -1 becomes four 0xFF bytes.
	 */
	public static byte[] intToByte4(int intime) {
		byte b[] = new byte[4];
		int temp = intime;  
		for (int i = 0; i < 4; i++) {  
		    b[i] = (byte) (temp & 0xff);  
		    temp = temp >> 8; // 向右移8位  
		}
		return b;
	}
	

}
