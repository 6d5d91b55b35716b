package com.galrazo.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.galrazo.library.utils.MD5Util;

/**
 * 一次文件传输（type 0 上传：url为本地文件路径；type 1 下载：url为远程地址）。
 * progress以字节计；setProgress会通知OnProgressUpdateCallBack（回调不随Parcel传递）。
 */
public class TransferModel implements Parcelable {
	private String id;
	private int type;
	private String fileName;
	private String url;
	private String localPath;
	private long contentSize;
	private int progress;
	private String checkSum;
	private String loginUid;
	private String sessionId;
	private String requestMsg;
	private String uploadSuffix;
	private transient OnProgressUpdateCallBack onProgressUpdateCallBack;

	public interface OnProgressUpdateCallBack {
		void onProgressUpdate(int progress);

		void onError(int statusCode);

		void onComplete();
	}

	public TransferModel(int type, String fileName, String url, String localPath, long contentSize) {
		this.id = createId(url);
		this.type = type;
		this.fileName = fileName;
		this.url = url;
		this.localPath = localPath;
		this.contentSize = contentSize;
	}

	/** 由地址生成的传输id，同一地址的传输id相同 */
	public static String createId(String url) {
		return MD5Util.getDigest(url == null ? "" : url);
	}

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public int getType() { return type; }
	public String getFileName() { return fileName; }
	public String getUrl() { return url; }
	public String getLocalPath() { return localPath; }
	public void setLocalPath(String localPath) { this.localPath = localPath; }
	public long getContentSize() { return contentSize; }
	public int getProgress() { return progress; }
	public String getCheckSum() { return checkSum; }
	public void setCheckSum(String checkSum) { this.checkSum = checkSum; }
	public String getLoginUid() { return loginUid; }
	public void setLoginUid(String loginUid) { this.loginUid = loginUid; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public String getRequestMsg() { return requestMsg; }
	public void setRequestMsg(String requestMsg) { this.requestMsg = requestMsg; }
	public String getUploadSuffix() { return uploadSuffix; }
	public void setUploadSuffix(String uploadSuffix) { this.uploadSuffix = uploadSuffix; }

	public void setOnProgressUpdateCallBack(OnProgressUpdateCallBack callBack) {
		this.onProgressUpdateCallBack = callBack;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		if (onProgressUpdateCallBack != null) {
			onProgressUpdateCallBack.onProgressUpdate(progress);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeInt(type);
		dest.writeString(fileName);
		dest.writeString(url);
		dest.writeString(localPath);
		dest.writeLong(contentSize);
		dest.writeInt(progress);
		dest.writeString(checkSum);
		dest.writeString(loginUid);
		dest.writeString(sessionId);
		dest.writeString(requestMsg);
		dest.writeString(uploadSuffix);
	}

	private TransferModel(Parcel in) {
		id = in.readString();
		type = in.readInt();
		fileName = in.readString();
		url = in.readString();
		localPath = in.readString();
		contentSize = in.readLong();
		progress = in.readInt();
		checkSum = in.readString();
		loginUid = in.readString();
		sessionId = in.readString();
		requestMsg = in.readString();
		uploadSuffix = in.readString();
	}

	public static final Parcelable.Creator<TransferModel> CREATOR = new Parcelable.Creator<TransferModel>() {
		public TransferModel createFromParcel(Parcel in) {
			return new TransferModel(in);
		}

		public TransferModel[] newArray(int size) {
			return new TransferModel[size];
		}
	};
}
