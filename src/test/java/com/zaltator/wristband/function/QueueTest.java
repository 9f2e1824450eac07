/*
 * Drives CommandQueue through UartService connected over GATT to host.band. send builds a frame
 * from ints, wraps it with the handler through CommandQueue.create and queues it on the service;
 * the handler writes down every reply as text through r. In a reply, what is success or failure,
 * arg1 is the command id and arg2 gives detail. The tests cover a refused command, a timeout, a
 * dropped link, a cancel on a live link, and a read that arrives in several numbered packets.
 */
package com.zaltator.wristband.function;

import static com.zaltator.wristband.function.CommandQueue.BH_COMMAND_FAIL;
import static com.zaltator.wristband.function.CommandQueue.BH_COMMAND_SUCCESS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaltator.wristband.AppHost;
import com.zaltator.wristband.BH_Datas;
import com.zaltator.wristband.MDateUtils;
import com.zaltator.wristband.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** CommandQueue as UartService runs it, over a link to the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
	private final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
	private final List<String> replies = new ArrayList<String>();
	/**
	 * Replies arrive on the main looper, so the list is only ever touched there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			replies.add(r(m.what, m.arg1, m.arg2));
		}
	};
	private UartService uart;

	private static String r(int what, int id, int arg2) {
		// For example, r(BH_COMMAND_SUCCESS, 0, -128) gives "ok 0 -128", and any other what is
		// written as its number.
		return (what == BH_COMMAND_FAIL ? "fail " : what == BH_COMMAND_SUCCESS ? "ok " : what + " ") + id + " " + arg2;
	}

	private void send(int... frame) {
		byte[] b = new byte[frame.length];
		// The cast keeps the low 8 bits, so 0xC0 becomes the byte -64.
		for (int i = 0; i < b.length; i++) b[i] = (byte) frame[i];
		uart.addCommandHolder(CommandQueue.create(b, handler));
	}

	@Before
	public void connect() {
		host.bluetooth(true);
		host.band.setHourly(0, 9, 1234, 50, 60);
		host.band.powerOn();
		// initialize must succeed before connect; the 1 s idle lets the GATT callbacks finish
		// connecting.
		uart = Robolectric.buildService(UartService.class).create().get();
		assertTrue(uart.initialize());
		assertTrue(uart.connect(host.band.getAddress()));
		host.idle(1000);
		assertTrue(uart.isGattConnected());
	}

	@Test
	public void refusedWriteFailsAndSilenceTimesOutThenTheQueueGoesOn() {
		send(0x30, 0x41, 1, 0); // an id the band refuses: its ack carries length 1
		send(0x3e, 0x01, 1, 'a'); // first packet of a write the band waits to complete: no reply
		send(0, 0xC0, 0); // read the time
		// Commands run one at a time: after 19 s only the refused one has failed; the silent
		// write's timeout falls between 19 and 21 s, and only after it does the time read run and
		// succeed.
		host.idle(19000);
		assertEquals(asList(r(BH_COMMAND_FAIL, 0x30, 0)), replies);
		host.idle(2000);
		assertEquals(asList(r(BH_COMMAND_FAIL, 0x30, 0), r(BH_COMMAND_FAIL, 0x3e, R.id.err_id_command_timeout),
				r(BH_COMMAND_SUCCESS, 0, -128)), replies);
	}

	@Test
	public void droppedLinkFailsEveryWaitingCommand() {
		send(0x3e, 0x01, 1, 'a');
		send(0, 0xC0, 0);
		send(1, 0xC0, 0);
		host.idle(500);
		host.band.setInRange(false);
		host.idle(500);
		// Sent after the link dropped, this one never waits for a timeout.
		send(2, 0xC0, 0); // while disconnected: fails at once
		host.idle(21000); // and no late timeout
		// The command in flight fails as a broken connection, the waiting ones with -1.
		assertEquals(asList(r(BH_COMMAND_FAIL, 0x3e, R.id.err_id_connection_break),
				r(BH_COMMAND_FAIL, 0, -1), r(BH_COMMAND_FAIL, 1, -1), r(BH_COMMAND_FAIL, 2, -1)), replies);
		assertEquals(CommandQueue.BH_CMD_IDLE, uart.getCommandQueueState());
	}

	@Test
	public void cancelOnALiveLinkFailsEveryCommandAndSendsNone() {
		// A separate queue on the same service, cancelled before the looper runs, so none of its
		// commands is sent.
		CommandQueue queue = new CommandQueue(CommandQueue.BH_CMD_IDLE, uart);
		for (int id = 0; id < 3; id++) queue.addcmd(CommandQueue.create(new byte[] {(byte) id, (byte) 0xC0, 0}, handler));
		queue.cancelAllCmd();
		host.idle(21000);
		assertEquals(asList(r(BH_COMMAND_FAIL, 0, R.id.err_id_connection_break), r(BH_COMMAND_FAIL, 1, -1),
				r(BH_COMMAND_FAIL, 2, -1)), replies);
		assertEquals(CommandQueue.BH_CMD_IDLE, queue.nowQueueState);
	}

	@Test
	public void numberedPacketsReachTheParserEachAndCompleteOnce() {
		final List<String> packets = new ArrayList<String>();
		BH_Datas datas = new BH_Datas(host.app) {
			@Override
			public void readData(int id, int no, boolean last, byte[] data) {
				packets.add(id + "/" + no + (last ? " last" : ""));
				super.readData(id, no, last, data);
			}
		};
		uart.registerDataParseInterface(datas);
		send(5, 0xC0, 0); // today's hourly steps: 56 bytes in four packets
		host.idle(1000);
		// Numbered from 1, with the last flag only on the fourth packet; one success reply follows
		// for the whole read.
		assertEquals(asList("5/1", "5/2", "5/3", "5/4 last"), packets);
		assertEquals(asList(r(BH_COMMAND_SUCCESS, 5, -128)), replies);
		int[] today = MDateUtils.getTodayDateInts();
		// Index 9 is hour 9, which connect loaded with 1234 steps.
		assertEquals(1234, datas.querySportsDetail(5, today[0], today[1], today[2]).recordInts[9]);
	}
}
