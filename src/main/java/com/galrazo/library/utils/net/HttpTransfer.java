/*
 * Runs one file transfer on its own background thread and reports results through an Android
 * Handler and an optional progress callback. Uploads send the file in chunks through
 * HttpManager.openUrlUploadFile; each chunk passes back the checksum returned by the previous one,
 * and the offset advances by up to 32 KB. Downloads stream an HttpURLConnection to disk and resume
 * with a Range header when a partial file exists. stop() raises a volatile flag checked by both
 * worker loops, and send, progress and finish drop their output once it is set. finish posts
 * onComplete for codes 200 and 206 and onError for every other code.
 */
package com.galrazo.library.utils.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galrazo.fccinterface.FcException;
import com.galrazo.fccinterface.net.HttpManager;
import com.galrazo.library.BaseException;
import com.galrazo.library.LibApplication;
import com.galrazo.library.utils.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文件上传（经HttpManager分块上传到ServerApi.UPLOAD）与下载（带进度），结果发给Handler：
 * 上传 200 完成（fileUrl、ImgUrls、progress、checkSum）、201 一块完成（progress、checkSum）、
 * 20702 文件类型被禁止、20703 后缀名为空、其他为失败；下载 1 进度、200/206 完成（progress、filePath）、其他为失败。
 */
public class HttpTransfer {
	/**
	 * 32768 bytes: the step used to advance the upload offset, and the minimum gap between
	 * download progress messages.
	 */
	private static final int BLOCK_SIZE = 1024 * 32;

	/**
	 * start() and stop() treat any value other than 0 as a download.
	 */
	private final int transferType; // 0 上传，1 下载
	/**
	 * For downloads this holds the remote URL. upload() falls back to localPath when it is null.
	 */
	private final String url; // 上传时为本地文件路径
	private String fileName;
	private final Handler handler;
	private String localPath;
	private String sendFileFromID;
	private String sendFileToID;
	private String fileOwner;
	private int fileType;
	private String uploadSuffix;
	private int uploadFrom;
	/** 是否把每块的进度（201）发给Handler；uploadGivenFile的用法只用进度回调 */
	private boolean reportChunks = true;
	/**
	 * volatile so that a write made by stop() on the caller's thread is seen by the worker loop.
	 */
	private volatile boolean stopped;
	/**
	 * The worker clears this in a finally block when it ends, so null means no upload thread is
	 * running.
	 */
	private volatile Thread uploadThread;
	private volatile Thread downloadThread;
	private OnProgressUpdateCallBack onProgressUpdateCallBack;

	public interface OnProgressUpdateCallBack {
		void onProgressUpdate(int progress);

		void onError(int statusCode);

		void onComplete();
	}

	public HttpTransfer(int type, String url, String fileName, Handler handler, String localPath) {
		this.transferType = type;
		this.url = url;
		this.fileName = fileName;
		this.handler = handler;
		this.localPath = localPath;
	}

	public HttpTransfer(int type, String url, String fileName, Handler handler, String localPath,
			String sendFileFromID, String sendFileToID, String fileOwner, int fileType) {
		this(type, url, fileName, handler, localPath);
		this.sendFileFromID = sendFileFromID;
		this.sendFileToID = sendFileToID;
		this.fileOwner = fileOwner;
		this.fileType = fileType;
	}

	/** 上传给定的本地文件 */
	public HttpTransfer(int mediaType, int type, String localPath, String sendFileFromID, String sendFileToID,
			String fileOwner, int fileType, Handler handler) {
		// The local path is passed as both url and localPath, and fileName is its last path
		// element, e.g. /sdcard/a/b.jpg gives b.jpg.
		this(type, localPath, new File(localPath).getName(), handler, localPath, sendFileFromID, sendFileToID,
				fileOwner, fileType);
		this.reportChunks = false;
	}

	/**
	 * Hashes path, size, modification time and the current time, so uploading the same file twice
	 * gives different ids. Throws BaseException 404 if the file does not exist.
	 */
	public static String createSessionID(String filePath) throws BaseException {
		File file = new File(filePath);
		if (!file.exists()) {
			throw new BaseException(404, filePath);
		}
		return MD5Util.getDigest(filePath + "|" + file.length() + "|" + file.lastModified() + "|"
				+ System.currentTimeMillis());
	}

	/**
	 * These go into the allow and upload_from query parameters. The upload thread reads them when
	 * it builds its URL, so set them before start().
	 */
	public void setUploadSuffix(String uploadSuffix, int uploadFrom) {
		this.uploadSuffix = uploadSuffix;
		this.uploadFrom = uploadFrom;
	}

	public void setOnProgressUpdateCallBack(OnProgressUpdateCallBack callBack) {
		this.onProgressUpdateCallBack = callBack;
	}

	public int getTransferType() {
		return transferType;
	}

	public Thread getUploadThread() {
		return uploadThread;
	}

	public Thread getDownloadThread() {
		return downloadThread;
	}

	public void start() {
		if (transferType == 0) {
			startUpload();
		} else {
			startDownload();
		}
	}

	/**
	 * The flag is set before the interrupt. The worker loops poll it between chunks or reads, and
	 * the interrupt only wakes a thread that is blocked in an interruptible call.
	 */
	public void stop() {
		stopped = true;
		Thread t = transferType == 0 ? uploadThread : downloadThread;
		if (t != null) {
			t.interrupt();
		}
	}

	public void startUpload() {
		// Resetting the flag lets a transfer that was stopped earlier be started again.
		stopped = false;
		uploadThread = new Thread("HttpTransfer-upload") {
			public void run() {
				try {
					upload();
				} finally {
					uploadThread = null;
				}
			}
		};
		uploadThread.start();
	}

	private void startDownload() {
		stopped = false;
		downloadThread = new Thread("HttpTransfer-download") {
			public void run() {
				try {
					download();
				} finally {
					downloadThread = null;
				}
			}
		};
		downloadThread.start();
	}

	/**
	 * Reports 404 when no file exists at the path.
	 */
	private void upload() {
		String path = url != null ? url : localPath;
		File file = path == null ? null : new File(path);
		if (file == null || !file.exists()) {
			finish(404, null);
			return;
		}
		String name = fileName != null ? fileName : file.getName();
		int dot = name.lastIndexOf('.');
		// The suffix is the text after the last dot, e.g. report.tar.gz gives gz. A name without a
		// dot gives an empty suffix.
		String suffix = dot >= 0 ? name.substring(dot + 1) : "";
		String sessionId;
		try {
			sessionId = createSessionID(path);
			// Every string value goes through enc, which maps null to an empty string and
			// URL-encodes everything else as UTF-8. type and upload_from are numbers and are
			// appended as they are.
			String uploadUrl = ServerApi.url(ServerApi.UPLOAD) + "?auth_token=" + enc(token()) + "&name="
					+ enc(name) + "&suffix=" + enc(suffix) + "&allow=" + enc(uploadSuffix) + "&from="
					+ enc(sendFileFromID) + "&to=" + enc(sendFileToID) + "&owner=" + enc(fileOwner) + "&type="
					+ fileType + "&upload_from=" + uploadFrom;
			long total = file.length();
			int offset = 0;
			String checkSum = null;
			// Each pass uploads one chunk. The loop ends on stop, on an error code in the reply,
			// or at the final chunk.
			while (!stopped) {
				Bundle b = HttpManager.openUrlUploadFile(uploadUrl, path, sessionId, checkSum, offset);
				// The checksum returned for this chunk is sent with the next one.
				checkSum = b.getString("checkSum");
				JSONObject reply = new JSONObject(b.getString("result"));
				// A non-null error_code in the JSON reply ends the upload and becomes the Handler
				// message code, e.g. 20702 or 20703.
				if (!reply.isNull("error_code")) {
					finish(reply.getInt("error_code"), null);
					return;
				}
				// The offset is advanced locally, not read from the reply. A 70000-byte file gives
				// 32768, then 65536, then 70000 after adding the remaining 4464.
				offset += (int) Math.min(BLOCK_SIZE, total - offset);
				Bundle data = new Bundle();
				data.putInt("progress", offset);
				data.putString("checkSum", checkSum);
				// The upload completes on a 200 status from HttpManager or when the offset reaches
				// the file length, whichever comes first. In both cases the url and img_urls from
				// the reply's result object are reported.
				if (b.getInt("statusCode") == 200 || offset >= total) {
					JSONObject result = reply.optJSONObject("result");
					String fileUrl = result == null ? null : result.optString("url");
					JSONArray imgs = result == null ? null : result.optJSONArray("img_urls");
					if (imgs != null) {
						String[] urls = new String[imgs.length()];
						for (int i = 0; i < urls.length; i++) {
							urls[i] = imgs.optString(i);
						}
						data.putStringArray("ImgUrls", urls);
					}
					data.putString("fileUrl", fileUrl);
					progress(offset);
					finish(200, data);
					return;
				}
				// 201 messages go out only when reportChunks is true, but the progress callback
				// fires for every chunk.
				if (reportChunks) {
					send(201, data);
				}
				progress(offset);
			}
		} catch (FcException e) {
			// An FcException carries its own status code. Any other failure, including a JSON
			// parse error, reports -1.
			finish(e.getStatusCode(), null);
		} catch (Exception e) {
			finish(-1, null);
		}
	}

	private void download() {
		HttpURLConnection conn = null;
		try {
			File file = localPath != null ? new File(localPath) : new File(downloadDir(), fileName != null
					&& fileName.length() > 0 ? fileName : new File(new URL(url).getPath()).getName());
			long have = file.exists() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// A non-empty existing file triggers a range request from its length, e.g. 1000 bytes
			// on disk sends bytes=1000-.
			if (have > 0) {
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int status = conn.getResponseCode();
			// Only 200 and 206 go on. Any other HTTP status becomes the finish code.
			if (status != 200 && status != 206) {
				finish(status, null);
				return;
			}
			// Only a 206 means the range was honoured, so the file is appended to and counting
			// starts at the existing length. A 200 rewrites the file from the start.
			boolean append = status == 206;
			long done = append ? have : 0;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file, append);
			try {
				byte[] buf = new byte[8192];
				int n;
				long lastReport = 0;
				while ((n = in.read(buf)) > 0) {
					// The flag is checked after each read. A stopped download returns without a
					// final message and leaves the partial file, and the finally block still
					// closes both streams.
					if (stopped) {
						return;
					}
					out.write(buf, 0, n);
					done += n;
					// A code-1 progress message is sent once at least 32768 more bytes have
					// arrived since the last one.
					if (done - lastReport >= BLOCK_SIZE) {
						lastReport = done;
						Bundle data = new Bundle();
						data.putInt("progress", (int) done);
						data.putString("filePath", file.getAbsolutePath());
						send(1, data);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			Bundle data = new Bundle();
			data.putInt("progress", (int) done);
			data.putString("filePath", file.getAbsolutePath());
			progress((int) done);
			// The HTTP status, 200 or 206, is passed on as the completion code, and finish treats
			// both as complete.
			finish(status, data);
		} catch (IOException e) {
			// IO errors are reported as -1 only if the transfer was not stopped.
			if (!stopped) {
				finish(-1, null);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static File downloadDir() {
		// Prefers the app's external download folder and uses internal files/download when
		// external storage returns null.
		File dir = LibApplication.getContext().getExternalFilesDir("download");
		if (dir == null) {
			dir = new File(LibApplication.getContext().getFilesDir(), "download");
		}
		dir.mkdirs();
		return dir;
	}

	private static String token() {
		// With no signed-in user the token parameter is sent empty.
		return LibApplication.userInfo == null ? "" : LibApplication.userInfo.getAuthToken();
	}

	private static String enc(String s) throws IOException {
		return s == null ? "" : URLEncoder.encode(s, "UTF-8");
	}

	private void send(int what, Bundle data) {
		if (handler != null && !stopped) {
			Message msg = handler.obtainMessage(what);
			// Every message carries a Bundle, an empty one when no data is given.
			msg.setData(data != null ? data : new Bundle());
			handler.sendMessage(msg);
		}
	}

	/** 进度回调在Handler的线程（主线程）执行 */
	private void progress(final int progress) {
		// The callback is read into a local once, so the posted Runnable uses the callback that
		// was set at the time of posting.
		final OnProgressUpdateCallBack cb = onProgressUpdateCallBack;
		if (cb != null && handler != null && !stopped) {
			handler.post(new Runnable() {
				public void run() {
					cb.onProgressUpdate(progress);
				}
			});
		}
	}

	/**
	 * Does nothing after stop(). Otherwise it sends the Handler message, then posts onComplete for
	 * 200 or 206 and onError with the code for anything else. The callback is posted only when a
	 * Handler exists.
	 */
	private void finish(final int what, Bundle data) {
		if (stopped) {
			return;
		}
		send(what, data);
		final OnProgressUpdateCallBack cb = onProgressUpdateCallBack;
		if (cb != null && handler != null) {
			handler.post(new Runnable() {
				public void run() {
					if (what == 200 || what == 206) {
						cb.onComplete();
					} else {
						cb.onError(what);
					}
				}
			});
		}
	}
}
