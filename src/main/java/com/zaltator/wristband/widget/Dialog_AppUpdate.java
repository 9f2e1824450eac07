/*
 * A self-update dialog: it shows version details, downloads the package on a background thread,
 * checks it against the installed app and opens the system installer. Both buttons carry integer
 * tags that record what the next tap does (download, cancel, retry or install; ignore or exit),
 * and onClick dispatches on them. The download thread reports progress, success and failure only
 * through messages to the handler, which rewrites the tags, labels and progress on the dialog's
 * thread. A mandatory update makes the dialog non-cancelable and offers exit instead of ignore
 * after a failure.
 */
package com.zaltator.wristband.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaltator.wristband.BH_Structs;
import com.zaltator.wristband.GlobalVariants;
import com.zaltator.wristband.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class Dialog_AppUpdate extends Dialog implements View.OnClickListener {
	/**
	 * Handler message codes, sent by the download thread and by onClick on setup errors.
	 */
	public static final int STATE_DOWNLOAD_SUCCESS = 1;
	public static final int STATE_DOWNLOAD_FAIL = 2;
	public static final int STATE_DOWNLOAD_LOADING = 3;

	/**
	 * Button tag values; the handler and onClick swap them as the download moves between states.
	 */
	public static final int BTN_POSITIVE_TAG_DOWNLOAD = 4;
	public static final int BTN_POSITIVE_TAG_INSTALL = 5;
	public static final int BTN_POSITIVE_TAG_RETRY = 6;
	public static final int BTN_NEGATIVE_TAG_IGNORE = 7;
    public static final int BTN_NEGATIVE_TAG_EXIT = 8;
    public static final int BTN_POSITIVE_TAG_CANCEL = 9;

    private TextView tv_nowversion;
	private TextView tv_newversion;
	private TextView tv_updatetime;
	private TextView tv_message;
	private Button btn_positive;
	private Button btn_negative;
	private TextView tv_download;
	private ProgressBar progressBar;
    private LinearLayout lilayout_message;
    private LinearLayout lilayout_downloading;

    protected Context context;
	private BH_Structs.BH_UpgradeItem upgrade;

	public Dialog_AppUpdate(Context context, BH_Structs.BH_UpgradeItem upgrade) {
		super(context);
		this.context = context;
		this.upgrade = upgrade;
		// upgrade must be non-null, since its fields are read here and in initView.
		isForceUpdate = upgrade.UpdateMandatory;
		initView();
	}

	public Dialog_AppUpdate(Context context, int theme, BH_Structs.BH_UpgradeItem upgrade) {
		super(context, theme);
		this.context = context;
		this.upgrade = upgrade;
		isForceUpdate = upgrade.UpdateMandatory;
		initView();
	}

	boolean isCanceled = false;
	private boolean isForceUpdate = false;

	@SuppressLint("InflateParams")
    private void initView() {
		isForceUpdate = upgrade.UpdateMandatory;
		// A mandatory update cannot be dismissed with back or an outside tap.
		setCancelable(!isForceUpdate);
		setTitle("新版本：    v" + upgrade.Version);
		View contentView = LayoutInflater.from(context).inflate(
                R.layout.dialog_appupdate, null);
		setContentView(contentView);
		tv_nowversion = (TextView) contentView
                .findViewById(R.id.appupdate_tv_nowversion);
		tv_updatetime = (TextView) contentView
                .findViewById(R.id.appupdate_tv_updatetime);
		tv_newversion = (TextView) contentView
                .findViewById(R.id.appupdate_tv_newversion);
		tv_message = (TextView) contentView
                .findViewById(R.id.appupdate_tv_message);
		tv_download = (TextView) contentView
                .findViewById(R.id.dialog_tv_download);
		progressBar = (ProgressBar) contentView
                .findViewById(R.id.dialog_progressbar);
		progressBar.setVisibility(View.GONE);
        lilayout_message = (LinearLayout) contentView
                .findViewById(R.id.lilayout_message);
        lilayout_downloading = (LinearLayout) contentView
                .findViewById(R.id.lilayout_downloading);
        lilayout_message.setVisibility(View.VISIBLE);
        lilayout_downloading.setVisibility(View.GONE);

		tv_nowversion.setText("当前版本：v" + GlobalVariants.appVersionName);
		tv_newversion.setText("最新版本：v" + upgrade.Version);
		tv_updatetime.setText("更新日期：" + upgrade.UpdateDate);
        // Adds a line break after each semicolon, so items separated by ';' show one per line.
        String updatecontent = upgrade.UpdateContent.replace(";", ";\r\n");
		tv_message.setText(updatecontent);

		btn_positive = (Button) contentView.findViewById(R.id.dialog_btn_positive);
        btn_positive.setVisibility(View.VISIBLE);
		btn_positive.setOnClickListener(this);
		btn_positive.setText(R.string.btn_download);
        btn_positive.setTag(BTN_POSITIVE_TAG_DOWNLOAD);
		btn_negative = (Button) contentView.findViewById(R.id.dialog_btn_negative);
		btn_negative.setOnClickListener(this);
		btn_negative.setText(R.string.btn_ignore);
        btn_negative.setTag(BTN_NEGATIVE_TAG_IGNORE);
        if(isForceUpdate) {
            btn_negative.setVisibility(View.GONE);
        } else {
            btn_negative.setVisibility(View.VISIBLE);
        }
    }

	@Override
	public void onClick(View v) {
		// Only the two dialog buttons use this listener, and each always holds an Integer tag, so
		// the unboxing cast holds.
		int tag = (int) v.getTag();
		if (v.getId() == R.id.dialog_btn_positive) {
			if (tag == BTN_POSITIVE_TAG_DOWNLOAD) {
				try {
					progressBar.setVisibility(View.VISIBLE);
					lilayout_message.setVisibility(View.GONE);
					lilayout_downloading.setVisibility(View.VISIBLE);

                    // Only prepares the file and starts the thread. It returns before any bytes
                    // arrive, so the button turns into cancel at once and the outcome comes later
                    // through the handler.
                    downLoadFile(upgrade.FileURL);

					btn_positive.setVisibility(View.VISIBLE);
					btn_positive.setTag(BTN_POSITIVE_TAG_CANCEL);
					btn_positive.setText("取消");
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(STATE_DOWNLOAD_FAIL);
				}
			} else if (tag == BTN_POSITIVE_TAG_INSTALL) {
				// The downloaded package must have this app's package name and the same signatures
				// as the installed copy. Otherwise it is deleted and the failure buttons appear.
				if (!matchesInstalledApp(localfile)) {
					localfile.delete();
					handler.sendEmptyMessage(STATE_DOWNLOAD_FAIL);
					return;
				}
				// Hands the file to the package installer; context must be an Activity for the
				// cast below.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.fromFile(localfile),
                        "application/vnd.android.package-archive");
				((Activity) context).startActivity(intent);
			} else if (tag == BTN_POSITIVE_TAG_RETRY) {
				// Clears the cancel flag so the new thread's loop runs, and resets the bar to 0.
				isCanceled = false;
				progressBar.setProgress(0);
				btn_negative.setVisibility(View.GONE);
				try {
					downLoadFile(upgrade.FileURL);
					// As after the first tap, so the next tap cancels this download.
					btn_positive.setTag(BTN_POSITIVE_TAG_CANCEL);
					btn_positive.setText("取消");
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(STATE_DOWNLOAD_FAIL);
				}
			} else if (tag == BTN_POSITIVE_TAG_CANCEL) {
                // The loop sees the flag at its next check, and an interrupt during the pause
                // throws. Either way the thread posts FAIL, which brings up retry.
                isCanceled = true;
                if(downloadThread != null) {
                    downloadThread.interrupt();
                    downloadThread = null;
                }
            }
		}
		if (v.getId() == R.id.dialog_btn_negative) {
			// Exit finishes the host Activity, the way out of a mandatory update after a failure;
			// ignore only closes the dialog.
			if (tag == BTN_NEGATIVE_TAG_EXIT) {
				((Activity) context).finish();
			} else if (tag == BTN_NEGATIVE_TAG_IGNORE) {
				dismiss();
			}
		}
	}

	/**
	 * Target of the latest download, set before the thread starts and read by the install path.
	 */
	private File localfile;

	/**
	 * Reads the archive's package info with signatures. A missing archive, missing signatures or a
	 * different package name fails at once; otherwise the installed signatures must equal the
	 * archive's element by element, in the same order.
	 */
	private boolean matchesInstalledApp(File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case STATE_DOWNLOAD_SUCCESS:
                {
				// Both branches turn the positive button into install; only an optional update
				// also shows ignore.
				if (isForceUpdate) {
					btn_positive.setTag(BTN_POSITIVE_TAG_INSTALL);
					btn_positive.setText("安装");
					btn_negative.setVisibility(View.GONE);
				} else {
					btn_positive.setTag(BTN_POSITIVE_TAG_INSTALL);
					btn_positive.setText("安装");
                    btn_negative.setTag(BTN_NEGATIVE_TAG_IGNORE);
					btn_negative.setText("忽略");
					btn_negative.setVisibility(View.VISIBLE);
				}
                break;
            }
            case STATE_DOWNLOAD_FAIL:
				if (isForceUpdate) {
					btn_positive.setTag(BTN_POSITIVE_TAG_RETRY);
					btn_positive.setText("重试");
					btn_positive.setVisibility(View.VISIBLE);
                    btn_negative.setTag(BTN_NEGATIVE_TAG_EXIT);
					btn_negative.setText("退出");
					btn_negative.setVisibility(View.VISIBLE);
				} else {
					btn_positive.setTag(BTN_POSITIVE_TAG_RETRY);
					btn_positive.setText("重试");
					btn_positive.setVisibility(View.VISIBLE);
                    btn_negative.setTag(BTN_NEGATIVE_TAG_IGNORE);
					btn_negative.setText("忽略");
					btn_negative.setVisibility(View.VISIBLE);
				}
				break;
			case STATE_DOWNLOAD_LOADING:
				// arg1 is the percentage and obj the kilobyte text, both built by the download
				// loop.
				progressBar.setProgress(msg.arg1);
				tv_download.setText((String) msg.obj);
				break;

			default:
				break;
			}
		}

	};

	private Thread downloadThread;
	/**
	 * Creates the target file synchronously, so only that setup can throw, then starts a thread
	 * that streams the URL into it and returns at once.
	 */
	public void downLoadFile(final String path) throws IOException {
		String filePathCache;
		// External storage when mounted, otherwise the app's private files dir; either way under a
		// ZaltaTor folder.
		String sdcard = Environment.getExternalStorageState();
		if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
			filePathCache = Environment.getExternalStorageDirectory() + "/ZaltaTor/";
		} else {
			filePathCache = context.getFilesDir() + "/ZaltaTor/";
		}
		File file = new File(filePathCache);
		if (!file.exists()) { // 如果文件不存在
			file.mkdirs(); // 创建文件夹
		}
		// The file name is the part after the last '/', e.g. a path ending in /files/app-2.apk
		// gives app-2.apk.
		String filename = path.substring(path.lastIndexOf("/") + 1);
		String localFileName = filePathCache + filename;
		localfile = new File(localFileName);
		// Any earlier file of that name is replaced by an empty new one.
		if (localfile.exists()) {
			localfile.delete();
		}
		localfile.createNewFile();
		downloadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream ins = null;
				OutputStream os = null;
				try {
					URL url = new URL(path);
					URLConnection connection = url.openConnection();
					ins = connection.getInputStream();
					// getContentLength returns -1 when the server sends no length.
					long length = connection.getContentLength();
					byte[] bs = new byte[1024];
					int len;
					int count = 0;
					os = new FileOutputStream(localfile);
					// Reading stops at end of stream, once count reaches a known length (-1 when the
					// server sends none), or on cancel.
					while ((len = ins.read(bs)) != -1 && (length < 0 || count < length) && !isCanceled) {
						os.write(bs, 0, len);
						count += len;
						Message msg = Message.obtain();
						msg.what = STATE_DOWNLOAD_LOADING;
						// Uses 100L so the product cannot overflow int; e.g. 512000 of 1024000
						// bytes gives 50.
						msg.arg1 = (int) (count * 100L / length);
                        msg.obj = "已下载:" + count / 1024 + "k/"
                                + length / 1024 + "k";
						handler.sendMessage(msg);
					}
					// An interrupt from cancel during this pause throws, and the catch below
					// reports FAIL.
					Thread.sleep(500);
					os.close();
					ins.close();
					Message msg = Message.obtain();
					// A cancel, or fewer bytes than the reported length, counts as failure.
					if (isCanceled || count < length) {
						msg.what = STATE_DOWNLOAD_FAIL;
					} else {
						msg.what = STATE_DOWNLOAD_SUCCESS;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = STATE_DOWNLOAD_FAIL;
					handler.sendMessage(msg);
				} finally {
					// Closed again on every path, so a cancel or a failed read or write leaves
					// neither stream open.
					try {
						if (os != null) os.close();
						if (ins != null) ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		downloadThread.start();
	}
}
