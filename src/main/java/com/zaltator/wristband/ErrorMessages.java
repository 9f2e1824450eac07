/*
 * Turns error ids into string resources and shows messages as Android toasts, short except through
 * toastMsgLong; toastErrMsg looks up the id through getErrMsgTxt before it shows the text.
 */
package com.zaltator.wristband;

import android.content.Context;
import android.widget.Toast;

public class ErrorMessages {
	public ErrorMessages()
	{}

	/**
	 * Uses an if/else chain over R.id values, and any id not listed falls back to the generic
	 * failure text.
	 */
	public static int getErrMsgTxt(int err_id) {
		if (err_id == R.id.err_id_disconnected)
			return R.string.err_txt_disconnected;
		else if (err_id == R.id.err_id_connection_break)
			return R.string.err_txt_connection_break;
		else if (err_id == R.id.err_id_response_error)
			return R.string.err_txt_response_error;
		else if (err_id == R.id.err_id_command_timeout)
			return R.string.err_txt_command_timeout;
		else
			return R.string.err_txt_optfail;
	}

	public static void toastErrMsg(Context context, int err_id) {
		// -1 means there is no error, so nothing is shown.
		if (err_id == -1)
			return;

		int msg_txt = getErrMsgTxt(err_id);
		Toast.makeText(context, msg_txt, Toast.LENGTH_SHORT).show();
	}

	public static void toastMsg(Context context, CharSequence msg)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void toastMsg(Context context, int resId)
	{
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}


	public static void toastMsgLong(Context context, int resId)
	{
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}    
}
