/*
 * Forwards posted status-bar notifications and ringing incoming calls to the rest of the app as
 * local broadcasts, each carrying one text string in EXTRA_TOSEND. Notification text comes from
 * the ticker text and is sent under ACTION_NOTIFYCATION_SMS. For a ringing call, the
 * PhoneStateListener passes the number to callHandler, which looks up a contact name and sends the
 * text under ACTION_NOTIFYCATION_CALL. Two flags gate the two paths, and local broadcasts received
 * by notifyStatusReceive switch them. onCreate registers the phone listener and the receiver, and
 * onDestroy removes both, so the two methods must stay paired.
 */
package com.zaltator.wristband.function;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zaltator.wristband.R;

public class BH_NotifyService extends NotificationListenerService{

    private final String TAG = BH_NotifyService.class.getSimpleName();

    public static final String ACTION_NOTIFICATION           = "com.android.zaltator.notification";
    public static final String ACTION_NOTIFYCATION_CALL      = "com.zaltator.action.CALLNOTIFY";
    public static final String ACTION_NOTIFYCATION_SMS       = "com.zaltator.action.SMSNOTIFY";

    public static final String ACTION_NOTIFY_STATUS_CHANGE_CALL    = "com.zaltator.action.ACTION_NOTIFY_STATUS_CALL";
    public static final String ACTION_NOTIFY_STATUS_CHANGE_SMS     = "com.zaltator.action.ACTION_NOTIFY_STATUS_SMS";

    private final String PACKNAME_WEIXIN	   = "com.tencent.mm";
    private final String PACKNAME_QQ           = "com.tencent.mobileqq";

    public static final String EXTRA_TOSEND                = "zaltatorToSend";
    public static final String EXTRA_NOTIFY_STATUS         = "com.zaltator.extra.EXTRA_NOTIFY_STATUS";

    /**
     * Both flags start true, so forwarding is on until a status-change broadcast arrives.
     * notifyMsgEnable gates notifications from every app, not only text messages.
     */
    private boolean notifyCallEnable           = true;
    private boolean notifyMsgEnable            = true;

    /**
     * Registered only with the LocalBroadcastManager in onCreate, so only broadcasts sent inside
     * this app reach it. If EXTRA_NOTIFY_STATUS is missing, the matching flag is turned off,
     * because false is the default read.
     */
    private BroadcastReceiver notifyStatusReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == ACTION_NOTIFY_STATUS_CHANGE_CALL)
            {
                notifyCallEnable = intent.getBooleanExtra(EXTRA_NOTIFY_STATUS, false);
            }

            if(action == ACTION_NOTIFY_STATUS_CHANGE_SMS)
            {
                notifyMsgEnable = intent.getBooleanExtra(EXTRA_NOTIFY_STATUS, false);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"<<-----onCreate()---->>");

        TelephonyManager tm = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // From here on, call-state changes are delivered to listener; onDestroy passes LISTEN_NONE
        // to stop them.
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NOTIFY_STATUS_CHANGE_CALL);
        filter.addAction(ACTION_NOTIFY_STATUS_CHANGE_SMS);
        LocalBroadcastManager.getInstance(this.getBaseContext()).registerReceiver(notifyStatusReceive,filter);

    }

    /**
     * Only reads and logs the default SMS app's package; nothing is stored.
     */
    protected void initMsgPacks(){
        String defaultSmsPackName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        Log.w(TAG,"default sms " + defaultSmsPackName);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand()!");
        super.onStartCommand(intent, flags, startId);
        initMsgPacks();
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
    @SuppressLint("NewApi")
    @Override
    public StatusBarNotification[] getActiveNotifications() {
        return super.getActiveNotifications();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"onBind（）");
        initMsgPacks();
        return super.onBind(intent);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.w(TAG,"onNotificationPosted()");
        // While the flag is off, posted notifications are dropped outright, not held for later.
        if(notifyMsgEnable)
        {
            String pack = sbn.getPackageName();
            Log.i(TAG,"pack = " + pack);

            Bundle extras = sbn.getNotification().extras;
            Log.i(TAG,"extras = " + extras.toString());



            // A notification without ticker text is logged and produces no broadcast, even if its
            // extras carry a title or body.
            if(sbn.getNotification().tickerText == null)
            {
                Log.w(TAG,"ticker text is " + sbn.getNotification().tickerText);
            }
            else
            {
                String tosend   = sbn.getNotification().tickerText.toString();
                // Every forwarded notification gets the SMS action, whichever app posted it.
                String action = ACTION_NOTIFYCATION_SMS;
                if(tosend != null && action != null)
                {
                    broadcast(action,tosend);
                }
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
    }


    public void openCallListener()
    {
    }


    /**
     * For example, a ringing call from a saved contact ends here with action
     * ACTION_NOTIFYCATION_CALL and EXTRA_TOSEND set to the contact name followed by the
     * notifyservice_call string; only receivers registered on the local manager for that action
     * get it.
     */
    private void broadcast(String action,String tosend)
    {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_TOSEND, tosend);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.w(TAG,"onDestroy()!");
        ((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(notifyStatusReceive);
    }

    @SuppressLint("HandlerLeak")
    private Handler callHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String num = (String)msg.obj;
            String tosend = null;
            Log.d(TAG, "handler num = " + num);
            // Only what == -1 is handled, which is the value the listener always sets.
            if (msg.what == -1) {
                // The raw number is used as the default text, and it is kept when the query
                // returns a null cursor.
                tosend = num + getText(R.string.notifyservice_call);

                String action = ACTION_NOTIFYCATION_CALL;
                // PhoneLookup matches by phone number, so the provider resolves formatting
                // differences; only the first matching row is read.
                Cursor cursor = getApplicationContext().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num)),new String[]{"_id", "number", "display_name", "type" ,"label"}, null, null, null);
                if(cursor != null)
                {
                    if (cursor.moveToFirst()) {
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        Log.d(TAG,"phone name is "+ name);
                        tosend = name + getText(R.string.notifyservice_call);
                    } else {
                        Log.d(TAG,"no record ");
                        tosend = num + getText(R.string.notifyservice_call);
                    }
                    // The cursor is closed whether or not a row matched.
                    cursor.close();
                }
                else
                {
                    Log.d(TAG,"the cursor is null ");
                }
                broadcast(action,tosend);
            }
        }
    };

    private PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.w(TAG,"onCallStateChanged() state = " + state);
            // The flag is read when the call state changes, so a call that starts ringing after
            // forwarding is switched off produces nothing.
            if(notifyCallEnable)
            {
                if (state == TelephonyManager.CALL_STATE_RINGING) {   //电话响铃马上执行下面的代码
                    Log.i(TAG, "incomingNumber = " + incomingNumber);
                    // A null or empty incoming number is skipped, so no call text is broadcast for
                    // it.
                    if (incomingNumber != null && !incomingNumber.isEmpty()) {
                        Message msg = callHandler.obtainMessage();   //获取消息对象
                        msg.obj = incomingNumber;
                        msg.what = -1;  //将msg.what置于-1
                        callHandler.sendMessage(msg);   //把消息发送回handler中
                    }
                }
            }
        }
    };
}
