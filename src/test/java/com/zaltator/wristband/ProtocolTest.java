/*
 * Exercises the band protocol without a device. BH_Structs classes are built straight from frames,
 * and BH_Datas receives payloads through feed, which splits them the way the band does. feed,
 * totals and detail build payloads with the layouts the parsers expect. The command-id arithmetic
 * in the comments below decides which table each record lands in, and the query methods read those
 * records back by kind and date.
 */
package com.zaltator.wristband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaltator.wristband.function.BH_Commands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;

/** BH_Structs' frames and BH_Datas' dispatch by command id, fed as the band sends them. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Read-flagged frames as the band sends a payload: one packet, or packets 1..n with the last flagged. */
	static void feed(Interface_UpdateData datas, int id, byte[] p) {
		// The number of 17-byte packets, rounded up. A 12-byte payload gives n = 1, a 20-byte
		// payload gives n = 2, and an empty payload gives 0, so nothing is fed.
		int n = (p.length + 16) / 17;
		for (int i = 0; i < n; i++) {
			// Each frame is a 3-byte header plus up to 17 bytes of payload. For 20 bytes, the
			// frames are 20 and 6 bytes long.
			byte[] f = new byte[3 + Math.min(17, p.length - 17 * i)];
			f[0] = (byte) id;
			// The read flag is 0x80. A multi-packet payload adds packet numbers starting at 1, and
			// the last packet adds 0x40. A single packet gives 0xC0, and the second of two gives
			// 0x80 | 2 | 0x40 = 0xC2.
			f[1] = (byte) (0x80 | (n > 1 ? i + 1 : 0) | (i == n - 1 ? 0x40 : 0));
			f[2] = (byte) (f.length - 3);
			System.arraycopy(p, 17 * i, f, 3, f.length - 3);
			// The low six bits of the flag byte are passed as the packet index: 0 for a single
			// packet, 1..n otherwise.
			datas.readData(id, f[1] & 0x3f, i == n - 1, f);
		}
	}

	static byte[] totals(int y, int m, int d, int steps, int calories, int distance) {
		// The layout is year, month, day, four bytes of steps, four zero bytes, calories and
		// distance, which fills 16 of the 20 bytes. The rest stays zero.
		return le(20).putShort((short) y).put((byte) m).put((byte) d).putInt(steps).putInt(0)
				.putShort((short) calories).putShort((short) distance).array();
	}

	/** A detail record with one value at the given hour, and start/end times. */
	static byte[] detail(int y, int m, int d, int hour, int value, int... times) {
		// Year, month and day come first, followed by 24 two-byte hourly slots at offsets 4 to 50.
		ByteBuffer b = le(56).putShort((short) y).put((byte) m).put((byte) d);
		// hour 8 writes offset 20. The optional start and end time bytes go from offset 52, and
		// more than four of them would overflow the 56-byte buffer.
		b.putShort(4 + 2 * hour, (short) value).position(52);
		for (int t : times) b.put((byte) t);
		return b.array();
	}

	@Test
	public void singleFramesParseAndBuild() {
		// time: year low byte first; the write carries the weekday, 0 = Sunday
		BH_Structs.BH_DeviceTime t = new BH_Structs.BH_DeviceTime(bytes(0, 0xC0, 8, 0xE0, 0x07, 12, 31, 23, 59, 58, 6));
		assertEquals("2016-12-31 23:59:58", t.getDateStr());
		Calendar c = Calendar.getInstance();
		c.set(2016, Calendar.DECEMBER, 31, 23, 59, 58);
		// Compared in whole seconds, because Calendar.set keeps the current milliseconds.
		assertEquals(c.getTimeInMillis() / 1000, MDateUtils.deviceTimeToLong(t) / 1000);
		assertArrayEquals(bytes(0, 0x41, 8, 0xE0, 0x07, 1, 1, 0, 0, 5, 0),
				BH_Commands.getWritePacket((byte) 0, MDateUtils.getDateBytes(2016, 1, 1, 0, 0, 5, 0)));
		// user: steps target in four bytes, reach-goal days written in two and read in one
		BH_Structs.BH_UserInfos u = new BH_Structs.BH_UserInfos();
		u.weight = 130; // the profile offers up to 139 kg
		u.walk_stride = 70;
		u.run_stride = 90;
		u.sit_long_alarm = 1;
		// 75536 is above 65535, so this value only survives a field wider than two bytes.
		u.steps_target = 75536;
		u.notifyswitch = 3;
		u.reachgoalday = 300;
		byte[] w = u.getDataBytes();
		assertArrayEquals(bytes(130, 70, 90, 1, 0x10, 0x27, 1, 0, 3, 0, 0x2C, 1), w);
		byte[] frame = new byte[15];
		System.arraycopy(w, 0, frame, 3, 12);
		// The frame puts 3 header bytes ahead of the 12 written bytes. reachgoalday is left out of
		// the check because its read width differs from its write width.
		BH_Structs.BH_UserInfos back = new BH_Structs.BH_UserInfos(frame);
		assertEquals("130 70 90 1 75536 3", back.weight + " " + back.walk_stride + " " + back.run_stride + " "
				+ back.sit_long_alarm + " " + back.steps_target + " " + back.notifyswitch);
		// device info: MAC reversed, name NUL padded, firmware version
		BH_Structs.BH_DeviceInfo info = new BH_Structs.BH_DeviceInfo(bytes(3, 0xC0, 16,
				0x7E, 0x4C, 0x21, 0xB8, 0x5F, 0xD0, 'Z', '2', '-', '4', 'C', '7', 'E', 0, 0, 12));
		assertEquals("d0:5f:b8:21:4c:7e Z2-4C7E 12", info.macaddress + " " + info.deviceName + " " + info.version);
		// brief: steps and run steps are three bytes with the high byte further on
		BH_Structs.BH_SportBrief b = new BH_Structs.BH_SportBrief(bytes(4, 0xC0, 16,
				0x10, 0x27, 0x2C, 0x01, 0xE8, 0x03, 30, 0, 0x20, 0x4E, 10, 0, 1, 2, 3, 5));
		assertEquals("75536 300 1000 30 151072 10 3 5", b.todaysteps + " " + b.todaycalories + " " + b.todaydistance
				+ " " + b.todaywalktimes + " " + b.todayrunsteps + " " + b.todayruntimes + " " + b.batvolume + " "
				+ b.recordcount);
	}

	@Test
	public void readDataDispatchesByCommandId() {
		// Parsed records are stored through the application context, which the query methods later
		// read.
		BH_Datas datas = new BH_Datas(RuntimeEnvironment.getApplication());
		feed(datas, 0, bytes(0xE0, 0x07, 3, 5, 7, 8, 9, 6));
		feed(datas, 1, bytes(130, 70, 90, 0, 0x10, 0x27, 0, 0, 1, 0, 2, 0));
		feed(datas, 2, bytes(0x83, 7, 30, 0, 0, 0, 0, 0, 0, 0x40, 22, 15)); // alarm 4: off, Saturday only
		feed(datas, 3, bytes(0x7E, 0x4C, 0x21, 0xB8, 0x5F, 0xD0, 'Z', '2', 0, 0, 0, 0, 0, 0, 0, 10));
		feed(datas, 4, bytes(0x10, 0x27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 7));
		assertEquals("2016-03-05 07:08:09 10000 true 7:30 false true 22:15 Z2 10000",
				datas.g_devicetime.getDateStr() + " " + datas.g_userinfos.steps_target + " "
						+ datas.g_alarms[0].isActivated + " " + datas.g_alarms[0].alarmhour + ":"
						+ datas.g_alarms[0].alarmminute + " " + datas.g_alarms[3].isActivated + " "
						+ (datas.g_alarms[3].weekStates[6] != 0) + " "
						+ datas.g_alarms[3].alarmhour + ":" + datas.g_alarms[3].alarmminute + " "
						+ datas.g_deviceinfo.deviceName + " " + datas.g_sportbrief.todaysteps);
		// queryUserInfos reads back the profile that was fed under command 1.
		assertEquals(130, datas.queryUserInfos().weight);
		// 10 + 6d: totals of d days ago
		feed(datas, 10, totals(2016, 3, 5, 70000, 200, 300));
		// 40 = 10 + 6 × 5, so this is the totals of five days earlier. The record's own date,
		// 2016-02-29, is the date it is stored and queried under.
		feed(datas, 40, totals(2016, 2, 29, 5000, 100, 150));
		assertEquals(70000, datas.querySportTotals(2016, 3, 5).totalsteps);
		assertEquals(150, datas.querySportTotals(2016, 2, 29).totaldistance);
		// 5/6/7/9 + 6d: steps, calories, distance and sleep of d days ago, each to its own table
		feed(datas, 6, detail(2016, 3, 5, 8, 40000));
		// 13 = 5 + 6 + 2: distance of one day earlier, queried as kind 7.
		feed(datas, 13, detail(2016, 3, 4, 9, 77));
		// 45 = 5 + 36 + 4: sleep of six days earlier, with start and end times set.
		feed(datas, 45, detail(2016, 2, 28, 2, 3, 23, 10, 7, 0));
		feed(datas, 8, detail(2016, 3, 5, 8, 999)); // remainder 3 is no record kind: ignored
		assertEquals(40000, datas.querySportsDetail(6, 2016, 3, 5).recordInts[8]);
		// The calories record filled only its own table, so steps for the same date are absent.
		assertNull(datas.querySportsDetail(5, 2016, 3, 5));
		assertNull(datas.querySportsDetail(8, 2016, 3, 5));
		assertEquals(77, datas.querySportsDetail(7, 2016, 3, 4).recordInts[9]);
		BH_Structs.BH_SportDetails sleep = datas.querySportsDetail(9, 2016, 2, 28);
		assertEquals("3 23:10-7:0", sleep.recordInts[2] + " " + sleep.starthour + ":" + sleep.startminute + "-"
				+ sleep.endhour + ":" + sleep.endminute);
		// year 0000 or FFFF: the band has no record for that day
		for (int year : new int[] { 0, 0xFFFF }) {
			feed(datas, 17, detail(year, 3, 5, 9, 100));
			// A record with an empty year leaves the in-memory slot untouched, so its month stays
			// 0.
			assertEquals(0, datas.g_sportDetails[0][2].month);
		}
		// a transfer cut off after its first packet leaves nothing behind for the next one
		datas.readData(11, 1, false, Arrays.copyOf(bytes(11, 0x81, 17), 20));
		feed(datas, 11, detail(2016, 3, 3, 1, 55));
		// The complete transfer that follows parses only its own bytes, so hour 1 holds 55.
		assertEquals(55, datas.querySportsDetail(5, 2016, 3, 3).recordInts[1]);
	}
}
