/*
 * Downloads one firmware image to a firmware folder on external storage and records its build
 * number, version, date and notes in private shared preferences. downLoadFile creates the folder
 * if needed and returns early when the target file already exists and a nonzero build is recorded.
 * Otherwise it empties the folder and streams the file on a new background thread. Only a complete
 * download writes the metadata keys, and getLastFMVersion later reads the build key from them, so
 * a result of 0 means no finished download has been recorded.
 */
package com.zaltator.wristband.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zaltator.wristband.BH_Structs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Util class
 * Have following function: 1)get saved fm version 2)downLoad upgrade file if need
 * 
 */
public class FirmWareUtil 
{
	/**
	 * Appended under the external storage root. It ends with a slash so that a bare file name can
	 * be concatenated straight onto it.
	 */
	public static final String DIR_FIRMWARE_FILE = "/firmware/";
	
	/**
	 * These four keys are written together, and only after a download reaches its full length; the
	 * build key is the only one read back in this class.
	 */
	public static final String BH_SHAREDPRE_NEWFM_VERSION = "newfm_version";
	public static final String BH_SHAREDPRE_NEWFM_BUILD = "newfm_build";
	public static final String BH_SHAREDPRE_NEWFM_UPDATETIME = "newfm_updatetime";
	public static final String BH_SHAREDPRE_NEWFM_UPDATECONTENT = "newfm_updatecontent";
	
	/**
	 * get fm version saved into SharedPreference
	 */
	public static int getLastFMVersion(Context context)
	{
	    SharedPreferences shp = context.getSharedPreferences("ZaltaTor", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing was ever saved, and downLoadFile treats 0 as "no completed
		// download recorded".
		int versionCode = shp.getInt(BH_SHAREDPRE_NEWFM_BUILD, 0);
		return versionCode;
	}
	
	/**
	 * get fm upgrade file from server and save to local  phone
	 */
	public static void downLoadFile(Context context, BH_Structs.BH_UpgradeItem info)
	{
		// Same preferences file name as getLastFMVersion, so the keys written here are the ones
		// read there.
		final SharedPreferences shp = context.getSharedPreferences("ZaltaTor", Context.MODE_PRIVATE);
		
		//first check external storage is mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			final String dir = Environment.getExternalStorageDirectory()+"/ZaltaTor"+DIR_FIRMWARE_FILE;
			File file = new File(dir);
			if (!file.exists())
			{
				file.mkdirs();
			}
			
			final String httpurl = info.FileURL;
			// The local name is the text after the last slash, e.g. a URL ending in "/fw/a.bin"
			// yields "a.bin"; with no slash, lastIndexOf gives -1 and the whole string is used.
			final String fileName = httpurl.substring(httpurl.lastIndexOf("/")+1);
			final String localFileName = dir + fileName;
			final File localfile = new File(localFileName);
			if (localfile.exists()) 
			{
				// An existing file with build 0 recorded is treated as leftover from an unfinished
				// download and deleted instead of reused.
				if (getLastFMVersion(context) != 0) 
				{
					Log.i("FirmWareUtil", "新版本已存在");
					return;
				}
				else 
				{
					localfile.delete();
				}
			}
			
			// Clears every file in the folder so only the new image remains; a null listing
			// (folder not readable or not a directory) aborts before any network work.
			File[] filelist = file.listFiles();
			if (filelist != null) 
			{
				for (File f : filelist) 
				{
					f.delete();
				}
			}
			else 
			{
				Log.w("downLoadFile", "cannot list the file /Zaltator/firware/");
				return;
			}
			
			// Created on the calling thread; failure paths call apply() with no puts, so the
			// stored values stay as they were.
			final SharedPreferences.Editor edit = shp.edit();
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					InputStream ins = null;
					OutputStream os = null;
					try 
					{
					    localfile.createNewFile();
					    URL url = new URL(httpurl);
					    URLConnection conn = url.openConnection();
					    ins = conn.getInputStream();
					    // getContentLength returns -1 when the server sends no length.
					    long length = conn.getContentLength();
					    
					    byte[] buffer = new byte[1024];
						os = new FileOutputStream(localfile);
						int r = 0;
						int total = 0;
						
						// A length of -1 (no Content-Length) reads to the end of the stream.
						while ( (r = ins.read(buffer)) != -1 && (length < 0 || total < length)) 
						{
							os.write(buffer, 0, r);
							total += r;
						}
						
						Thread.sleep(500);
						os.close();
						ins.close();
						// A short count deletes the partial file so the next call downloads again;
						// with length -1 this test is false, so reaching end of stream counts as
						// complete.
						if (total < length) 
						{
							localfile.delete();
							edit.apply();
						}
						else 
						{
							Log.i("FirmWare", "新版本已下载");
							edit.putInt(BH_SHAREDPRE_NEWFM_BUILD, Integer.valueOf(info.Build));
							edit.putString(BH_SHAREDPRE_NEWFM_VERSION, info.Version);
							edit.putString(BH_SHAREDPRE_NEWFM_UPDATETIME, info.UpdateDate);
							edit.putString(BH_SHAREDPRE_NEWFM_UPDATECONTENT, info.UpdateContent);
							edit.apply();
						}
					} 
					catch (Exception e) 
					{
						// Any failure, network or file, removes the partial file so it is not
						// mistaken for a finished image.
						localfile.delete();
						e.printStackTrace();
						edit.apply();
					}
					finally
					{
						// Closes the streams if an exception left them open.
						try { if (os != null) os.close(); } catch (Exception e) { e.printStackTrace(); }
						try { if (ins != null) ins.close(); } catch (Exception e) { e.printStackTrace(); }
					}
				}
			}).start();
		}
	}
}
