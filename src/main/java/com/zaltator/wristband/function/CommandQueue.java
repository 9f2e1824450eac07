/*
 * Serializes commands to the wristband over UartService. Each CmdHolder's packets are written back
 * to back, and the queue then stays busy until a final reply arrives, the timeout fires or, for
 * COMMANDRESPONSE_NONE, a short fixed delay passes. Results go to the holder's handler as
 * BH_COMMAND_SUCCESS or BH_COMMAND_FAIL, with the first byte of the first packet in arg1.
 * Unsolicited brief-sports replies go to notifyHandler as BH_NOTIFY. Replies enter through
 * dealReply, which hands read payloads to the registered Interface_UpdateData before settling the
 * current command. nowQueueState and currentCmdHolder are shared by every path and are reset
 * before the next command starts.
 */
package com.zaltator.wristband.function;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zaltator.wristband.Interface_UpdateData;
import com.zaltator.wristband.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CommandQueue {
	private final String TAG = CommandQueue.class.getSimpleName();
	/**
	 * Milliseconds slept between packets of one command; this blocks the thread that called
	 * handleCmdQueue.
	 */
	private final int PACKET_INTERVAL = 100;
	/**
	 * Pause in milliseconds after a success before the next command is sent.
	 */
	private final int CMD_HANDLE_DELAYED = 100;
	/**
	 * Milliseconds a COMMANDRESPONSE_NORMAL command waits for its final reply before failing with
	 * err_id_command_timeout.
	 */
	private final int BH_COMMAND_TIMEOUT = 20000;
	private final int CMD_NORESPONSE_DELAYED = 200;
	//commands结果
	public static final int BH_CMD_BUSY                   = 2;
	public static final int BH_CMD_IDLE                   = 3;
	public static final int BH_COMMAND_FAIL               = 0x1001;
	public static final int BH_COMMAND_SUCCESS            = 0x1002;
	public static final int BH_NOTIFY                     = 0x1007;

	public static final int BH_Cmd_Response               = -1;
	public static final int ERR_NONE                      = -1;
	
	public static final int COMMANDRESPONSE_NONE          = 0x1101;
	public static final int COMMANDRESPONSE_NORMAL        = 0x1102;
	
	private CmdHolder currentCmdHolder;

	/**
	 * Stays BUSY from the moment a command's packets are written until its result is handled.
	 * addcmd starts sending only while the state is IDLE; otherwise it just queues.
	 */
	public int nowQueueState = BH_CMD_IDLE;
	private UartService mUartService;
	/**
	 * Bound to the thread that builds this object; timeouts and delayed restarts of the queue run
	 * there.
	 */
	private Handler queueHandler = new Handler();
	private Runnable timeoutRun = null;
	private Handler notifyHandler;
	private Interface_UpdateData dataParseInterface;
	
	private  Queue<CmdHolder> queue_read = new LinkedList<CmdHolder>();


	public CommandQueue(int state, UartService uartService) {
		mUartService = uartService;
	}
	
	public void setNotifyHandler(Handler notifyHandler){
		this.notifyHandler = notifyHandler;
	}
	
	public void registerDataParseInterface(Interface_UpdateData interface_){
		dataParseInterface = interface_;
	}
	
	public void unRegisterDataParseInterface(){
		dataParseInterface = null;
	}
	
	/**
	 * Cancels pending timeouts and delayed restarts; holders still in the queue get no callback.
	 */
	public void destroy() {
		queueHandler.removeCallbacksAndMessages(null);
	}

	public static class CmdHolder {
		public List<byte[]> packets;
		public Handler handler;
		public Runnable timeoutRun;
		public int type = COMMANDRESPONSE_NORMAL;
	}

	public static CmdHolder create(byte[] cmd, Handler res) {
		CmdHolder cmdHolder = new CmdHolder();
		cmdHolder.packets = new ArrayList<byte[]>();
		cmdHolder.packets.add(cmd);
		cmdHolder.handler = res;
		return cmdHolder;
	}
	
	/**
	 * The caller's list is stored, not copied, so changing it after queuing changes what gets
	 * sent.
	 */
	public static CmdHolder create(List<byte[]> cmds, Handler res) {
		CmdHolder cmdHolder = new CmdHolder();
		cmdHolder.packets = cmds;
		cmdHolder.handler = res;
		return cmdHolder;
	}

	public void addcmd(CmdHolder cmdHolder) {
		if(cmdHolder == null) {
			Log.w(TAG,"the cmdHolder is null");
			return;
		}
		// While disconnected, the holder is failed at once with arg2 ERR_NONE and is never queued.
		if(!mUartService.isGattConnected()) {
			cmdFail(cmdHolder, ERR_NONE);
			return;
		}
		queue_read.add(cmdHolder);
		
		if (nowQueueState == BH_CMD_IDLE) {
			handleCmdQueue();
		}
	}

	private Runnable createTimeOutRun() {
		return new Runnable() {
			@Override
			public void run() {
				cmdTimeOut();
			}
		};
	}

	/**
	 * All packets are written inside this synchronized method, so the lock is held for about
	 * PACKET_INTERVAL per packet. Example: three packets take about 300 ms before the timeout is
	 * armed.
	 */
	private synchronized void handleCmdQueue() {
		if (nowQueueState == BH_CMD_BUSY)
			return;
		if (queue_read.size() > 0) {
			//队列不为空，取第一个
			currentCmdHolder = queue_read.remove();

			if(mUartService.isGattConnected())
			{
				//  发送数据
				for(byte[] cmd:currentCmdHolder.packets) {
					mUartService.writeRXCharacteristic(cmd);
					try {
						Thread.sleep(PACKET_INTERVAL);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 状态改为busy
				//case COMMANDRESPONSE_NORMAL: wait for the response until timeout
				if(currentCmdHolder.type == COMMANDRESPONSE_NORMAL) {
					nowQueueState = BH_CMD_BUSY;
					// The runnable is kept in timeoutRun so that cmdSuccess and cmdFail can cancel
					// it.
					queueHandler.postDelayed(timeoutRun = createTimeOutRun(), BH_COMMAND_TIMEOUT);
				}
				//case COMMANDRESPONSE_NONE: no response expected, report success after a short delay
				else if(currentCmdHolder.type == COMMANDRESPONSE_NONE) {
					nowQueueState = BH_CMD_BUSY;
					queueHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							cmdSuccessNoResponse(BH_COMMAND_SUCCESS);
						}
					}, CMD_NORESPONSE_DELAYED);
				}
			}
			else
			{
				// If the link dropped after queuing, cmdFail reports err_id_disconnected and calls
				// back into this method, so each remaining holder fails the same way until the
				// queue is empty.
				cmdFail(currentCmdHolder, R.id.err_id_disconnected);
				currentCmdHolder = null;
			}
			
		}else {
			// An empty queue returns the state to IDLE, so the next addcmd sends straight away.
			queue_read.clear();
			currentCmdHolder = null;
			nowQueueState = BH_CMD_IDLE;
		}
	}

	public void dealReply(String action, BluetoothGattCharacteristic characteristic) {
		// Only notifications from TX_CHAR_UUID are parsed; other characteristics are ignored.
		if (UartService.TX_CHAR_UUID.equals(characteristic.getUuid())) {
			byte[] data = characteristic.getValue();
			parseData(data);
		}
	}

	/**
	 * The waiting holders are copied and the queue cleared first, so the handleCmdQueue call
	 * inside each cmdFail finds nothing to send. The command in flight gets
	 * err_id_connection_break, and each waiting one gets ERR_NONE.
	 */
	public void cancelAllCmd() {
		List<CmdHolder> waiting = new ArrayList<CmdHolder>(queue_read);
		queue_read.clear();
		cmdFail(currentCmdHolder, R.id.err_id_connection_break);
		for(CmdHolder cmdholder:waiting) {
			cmdFail(cmdholder, ERR_NONE);
		}
	}
	
	/**
	 * Reports the result, cancels the timeout, then sets IDLE and starts the next command after
	 * CMD_HANDLE_DELAYED. The state stays BUSY in the meantime, so new commands only queue.
	 */
	private void cmdSuccess(int cmd_state,int p_id,int c_rw) {
	
		if (currentCmdHolder.handler != null) {
			Message msg = currentCmdHolder.handler.obtainMessage();
			msg.what = cmd_state;
			msg.arg1 = p_id;
			msg.arg2 = c_rw;
			currentCmdHolder.handler.sendMessage(msg);
		}

		if(timeoutRun != null) {
			queueHandler.removeCallbacks(timeoutRun);
			timeoutRun = null;
		}

		currentCmdHolder = null;

		queueHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				nowQueueState = BH_CMD_IDLE;
				handleCmdQueue();
			}
		}, CMD_HANDLE_DELAYED);

	}

	// case for write cmd with non-response:(COMMANDRESPONSE_NONE)
	private void cmdSuccessNoResponse(int cmd_state) {
		if(currentCmdHolder == null) return;
		if (currentCmdHolder != null && currentCmdHolder.handler != null) {
			Message msg = currentCmdHolder.handler.obtainMessage();
			msg.what = cmd_state;
			// arg1 is the first byte of the first packet, sign-extended to int; arg2 is left unset
			// on this path.
			int p_id = currentCmdHolder.packets.get(0)[0];
			msg.arg1 = p_id;
			currentCmdHolder.handler.sendMessage(msg);
			currentCmdHolder = null;
		}

		queueHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				nowQueueState = BH_CMD_IDLE;
				handleCmdQueue();
			}
		}, CMD_HANDLE_DELAYED);
	}

	/**
	 * Unlike the success paths, this restarts the queue immediately, with no delay, and accepts a
	 * null holder.
	 */
	private void cmdFail(CmdHolder cmdholder, int err_id) {
		if(cmdholder != null) {
			if (cmdholder.handler != null) {
				Message msg = cmdholder.handler.obtainMessage();
				msg.what = BH_COMMAND_FAIL;
				msg.arg1 = cmdholder.packets.get(0)[0];
				msg.arg2 = err_id;
				cmdholder.handler.sendMessage(msg);
			}
			
			if (timeoutRun != null) {
				queueHandler.removeCallbacks(timeoutRun);
				timeoutRun = null;
			}
		}
		nowQueueState = BH_CMD_IDLE;
		handleCmdQueue();
	}
	//超时的时候，处理队列
	private void cmdTimeOut() {
		Log.w(TAG,"cmdTimeOut(): id = ");
		// Runs BH_COMMAND_TIMEOUT after a COMMANDRESPONSE_NORMAL command was sent without its last
		// reply packet arriving.
		if (currentCmdHolder != null) {
			
			if (currentCmdHolder.handler != null) {
				Message msg = currentCmdHolder.handler.obtainMessage();
				msg.what = BH_COMMAND_FAIL;
				msg.arg1 = currentCmdHolder.packets.get(0)[0];
				msg.arg2 = R.id.err_id_command_timeout;
				currentCmdHolder.handler.sendMessage(msg);
			}
			currentCmdHolder = null;
		}
		nowQueueState = BH_CMD_IDLE;
		handleCmdQueue();
	}

	//处理返回数据包
	protected synchronized void parseData(byte[] data) {
		// A reply shorter than the three header bytes fails the current command with
		// err_id_response_error.
		if (data.length < 3){
			cmdFail(currentCmdHolder, R.id.err_id_response_error);
			return;
		}
		byte p_id = data[0];
		byte p_cmd = data[1];
		byte p_len = data[2];

		// The second header byte is split by the BH_Commands masks into a read/write bit, a
		// last-packet flag and a packet sequence number.
		byte c_rw = (byte) (p_cmd & BH_Commands.BH_CMD_MASK_RW);
		boolean c_last = (p_cmd & BH_Commands.BH_CMD_MASK_PACKET_LAST) == BH_Commands.BH_CMD_MASK_PACKET_LAST;
		int c_no = (p_cmd & BH_Commands.BH_CMD_MASK_PACKET_SEQ);

		//读写数据命令返回
		int cmd_state = BH_COMMAND_SUCCESS;
		// c_rw of 0 is a write acknowledgement, which succeeds only when the length byte is 0. A
		// read reply passes every packet, with its sequence number and last flag, to the parse
		// interface.
		if (c_rw == 0) {
			if (p_len == 0)
				cmd_state = BH_COMMAND_SUCCESS;
			else
				cmd_state = BH_COMMAND_FAIL;
		} else {
			if(dataParseInterface != null)
				dataParseInterface.readData(p_id, c_no, c_last, data);
			cmd_state = BH_COMMAND_SUCCESS;
		}
		

		// Only the last packet of a reply settles a command; earlier packets only feed the parse
		// interface.
		if (c_last) {
			//case: notify command
			if(p_id == BH_Commands.BH_CMD_ID_BRIEF_SPORTS) {
				// A brief-sports reply completes the current command only if that command's id
				// matches; otherwise it is treated as a notification that the device started
				// itself.
				if (currentCmdHolder != null && currentCmdHolder.packets.get(0)[0] == p_id) {
					cmdSuccess(cmd_state, p_id, c_rw);
				} else {
					if (notifyHandler != null) {
						Message msg = notifyHandler.obtainMessage();
						msg.what = BH_NOTIFY;
						msg.arg1 = p_id;
						msg.arg2 = c_rw;
						notifyHandler.sendMessage(msg);
					}
				}
			} else {
				//case:写命令有返回
				if(currentCmdHolder != null) cmdSuccess(cmd_state, p_id, c_rw);
			}
		}
	}
}
