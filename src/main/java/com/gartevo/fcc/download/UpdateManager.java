/*
 * Checks the server for a newer app version and installs it. checkAppUpdate fetches version info
 * asynchronously, saves the raw response through ConfigControler, and shows a dialog if the server
 * version is above the installed versionCode. Accepting creates an UpdateManager whose
 * openUpdateSerive downloads the apk into the cache directory on a new thread. Progress and the
 * result are posted to a main-thread handler, and the file goes to the system installer through
 * FileProvider.
 */
package com.gartevo.fcc.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.ConfigControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.utils.view.CustomDialog;
import com.galrazo.library.BaseException;
import com.galrazo.library.model.AppVersion;
import com.galrazo.library.utils.net.RequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：检查服务器上的版本信息（保存供VersionActivity读取），有新版本时提示；
 * 下载新版apk并显示进度，完成后交给系统安装程序。
 */
public class UpdateManager {
	public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	private String apkUrl;
	private int version;
	private String description;
	private Activity activity;
	private DialogInterface.OnKeyListener onKeyListener;
	private ProgressDialog progressDialog;
	/**
	 * The download runs on a plain thread, so every dialog and toast update is posted here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(String apkUrl, int version, String description, Activity activity,
			DialogInterface.OnKeyListener onKeyListener) {
		this.apkUrl = apkUrl;
		this.version = version;
		this.description = description;
		this.activity = activity;
		this.onKeyListener = onKeyListener;
	}

	/** 当前安装的版本号 */
	private static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives 0, so any positive server version counts as newer.
			return 0;
		}
	}

	/** 服务器版本比当前安装的版本新 */
	public static boolean isUpdate(int version, Context context) {
		// Server 12 against installed 11 gives true; equal versions give false.
		return version > getVersionCode(context);
	}

	/** 获取服务器版本信息，保存，有新版本时提示更新 */
	public static void checkAppUpdate(final Activity activity) {
		MyApp.getIelggControler().asyncGetAppVersion(MyApp.updateService, new RequestListener() {
			@Override
			public void onComplete(String response) {
				AppVersion appVersion = null;
				try {
					appVersion = MyApp.getIelggResultHandle().analysisGetAppVersion(response);
				} catch (BaseException e) {
					e.printStackTrace();
				}
				// A parse failure and an empty result both end silently, and only a parsed
				// response is saved.
				if (appVersion == null) {
					return;
				}
				ConfigControler.saveShareInfo(response);
				// The reply arrives later, so an activity that is already finishing gets no
				// dialog.
				if (isUpdate(appVersion.getVersion(), activity) && !activity.isFinishing()) {
					showUpdateDialog(activity, appVersion);
				}
			}

			@Override
			public void onError(BaseException e) {
			}
		});
	}

	private static void showUpdateDialog(final Activity activity, final AppVersion appVersion) {
		CustomDialog.Builder builder = new CustomDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.update_found, appVersion.getVersion()));
		builder.setMessage(appVersion.getDescription());
		builder.setPositiveButton(activity.getString(R.string.update_now), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The apk path from the server is appended to the update service address.
				new UpdateManager(MyApp.updateService + appVersion.getApkUrl(), appVersion.getVersion(),
						appVersion.getDescription(), activity, null).openUpdateSerive();
			}
		});
		// 低于强制更新版本时不能跳过
		boolean enforced = getVersionCode(activity) < appVersion.getEnforcedVersion();
		if (!enforced) {
			builder.setNegativeButton(activity.getString(R.string.update_later), null);
		}
		CustomDialog dialog = builder.create();
		dialog.setCancelable(!enforced);
		dialog.show();
	}

	/** 下载新版apk，显示进度，完成后打开安装界面 */
	public void openUpdateSerive() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(activity.getString(R.string.update_downloading));
		progressDialog.setMessage(description);
		// Back cannot dismiss the dialog; a supplied onKeyListener still receives key events.
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		if (onKeyListener != null) {
			progressDialog.setOnKeyListener(onKeyListener);
		}
		progressDialog.show();
		// Named by version, e.g. version 12 writes fcc_12.apk, and a repeat download overwrites
		// it.
		final File apkFile = new File(activity.getCacheDir(), "fcc_" + version + ".apk");
		new Thread() {
			@Override
			public void run() {
				final boolean ok = download(apkFile);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (ok) {
							install(apkFile);
						} else {
							Toast.makeText(activity, activity.getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}

	private boolean download(File apkFile) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// Any status other than 200 counts as failure before a file is opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apkFile);
			try {
				byte[] buf = new byte[8192];
				int count = 0;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					count += n;
					// getContentLength() returns -1 when the length is unknown, and then the bar
					// stays still. Long math keeps count*100 from overflowing past about 21 MB;
					// 4096 of 8192 bytes gives 50.
					if (length > 0) {
						final int progress = (int) (count * 100L / length);
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.setProgress(progress);
							}
						});
					}
				}
			} finally {
				// Both streams are closed even when a read fails; the exception then makes the
				// result false.
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void install(File apkFile) {
		// The authority must match a FileProvider declared under package name plus
		// ".fileprovider".
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, APK_MIME_TYPE);
		// The read grant lets the installer open the content URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
}
