/*
 * Fetches an upgrade description over HTTP, parses its JSON body with Gson into BH_Upgrade, and
 * reports the result to a Handler supplied by the caller. checkAppUpdate does blocking network
 * I/O, so Android requires it to run off the main thread. readStream collects the body text and
 * parseJson turns it into the bean. On success the handler receives HTTP_GET_SUCCESS with arg1 set
 * to requestType and obj holding the bean; on failure it receives HTTP_GET_FAIL with the same arg1
 * and no obj. The method is synchronized, so one instance handles one request at a time.
 */
package com.zaltator.wristband.function;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zaltator.wristband.BH_Structs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 
 * Help to load http json string and parse as a bean instance
 */
public class NetUrlConnection 
 {
	public static final int HTTP_GET_SUCCESS = 1;
	public static final int HTTP_GET_FAIL = 2;
    
    /**
     * Callers pass one of these as url and choose a requestType that tells their handler which
     * result arrived.
     */
    public static final String HTTP_URL_APPUPDATE = "https://app.vendor.example/upgrade/bh_android_upgrade.json";
    public static final String HTTP_URL_FIRMWARE_UPGRADE = "https://app.vendor.example/upgrade/bh_firmware_upgrade.json";
	
	public static final int CONNECTION_TIME_OUT = 20000; //20s
	/**
	 * A read timeout of 0 means no limit, so a server that stalls mid-body blocks this call
	 * indefinitely.
	 */
	public static final int SO_TIME_OUT = 0;//infinite
	protected static final String TAG = NetUrlConnection.class.getSimpleName();

	/**
	 * get specific HTTP info from url
	 * @param url
	 */
	public synchronized void checkAppUpdate(int requestType, String url, Handler returnHandler)
	{
		HttpURLConnection conn = null;
		BH_Structs.BH_Upgrade result = null;
		
		try 
		{
			URL httpurl = new URL(url);
			conn = (HttpURLConnection) httpurl.openConnection();
			//SET time out
			conn.setConnectTimeout(CONNECTION_TIME_OUT);
			conn.setReadTimeout(SO_TIME_OUT);
			
			// Any status of 300 or above reports failure at once; the finally block still
			// disconnects, because the return happens inside try.
			if (conn.getResponseCode() >= 300) 
			{
				Log.w("NetServer", "HTTP Request is FAIL, Response code is " + conn.getResponseCode());
				returnHandler.obtainMessage(HTTP_GET_FAIL, requestType, 0).sendToTarget();
				return ;
			}
			
			InputStream inputStream = new BufferedInputStream(conn.getInputStream());
			final String jsonInfo = readStream(inputStream);
			// An exception from connecting, reading or parsing is caught below and leaves result
			// null.
			result = parseJson(jsonInfo);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally 
		{
			if (conn != null) 
			{
				conn.disconnect();
			}
		}
		
		// Null covers both a caught exception and JSON that parses to null.
		if (result == null) 
		{
			returnHandler.obtainMessage(HTTP_GET_FAIL, requestType, 0).sendToTarget();
		}
		else 
		{
			Message msg = returnHandler.obtainMessage();
			msg.what = HTTP_GET_SUCCESS;
			msg.obj = result;
			msg.arg1 = requestType;
			returnHandler.sendMessage(msg);
		}
	}
	
	//从inputstream中读取数据  
    private String readStream(InputStream inputStream) throws Exception {  
        InputStreamReader isr = null;  
        BufferedReader br = null;  
        StringBuffer sb = new StringBuffer();  
        String readLine = null;  
        try {  
            isr = new InputStreamReader(inputStream);  
            br = new BufferedReader(isr);  
            // readLine strips line breaks, so lines are joined with no separator; this is harmless
            // for JSON, where line breaks are only whitespace between tokens.
            while ((readLine = br.readLine()) != null) {  
                sb.append(readLine);
            }
        } catch (Exception e) {  
            // A read error is printed and swallowed, so whatever text arrived before it is still
            // returned.
            e.printStackTrace();
        } finally {  
            // Closing the reader also closes the wrapped streams; the later close calls repeat
            // that.
            if(br != null){  
                br.close();  
            }  
            if(isr != null){  
                isr.close();  
            }  
            if(inputStream != null){  
                inputStream.close();  
            }  
        }  
          
        return sb.toString();  
    }  

	/**
	 * Parse jsonStr to into BH_Upgrade
	 */
	public BH_Structs.BH_Upgrade parseJson(String jsonStr)
	{
		BH_Structs.BH_Upgrade beans = null;
		
		Gson gson = new Gson();
		beans = gson.fromJson(jsonStr, new TypeToken<BH_Structs.BH_Upgrade>(){}.getType());
		// Any exception here, including one from this size log, propagates to checkAppUpdate,
		// whose catch turns it into a failure message.
		Log.i(TAG, "size = "+beans.UpgradeTable.size());
		return beans;
	}
}
