/*
 * Holds one request from the web page: its name, the isReturn flag, the raw JSON, a params object
 * and an optional Bundle. The getters read named keys from params. String getters return null when
 * a key is missing or JSON null, while numeric getters fall back to defaults. Several call types
 * read the same keys, such as taskID, filePath and fileID, so they share the same values.
 */
package com.gartevo.fcc.model;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * 网页通过JavaScriptInterface.sendToNative发来的一次调用：
 * {"name":"MallCall","isReturn":true,"params":{"call":"IP","callee":"8001"}}
 * name为调用名，isReturn为是否需要回调，params为该调用的参数（键名即下列getter所读）。
 */
public class WebCallJSModel {

	private String name;
	private boolean isReturn;
	private String requestMsg; // 原始JSON
	/**
	 * params is never null, because it starts as an empty object and setParams replaces null with
	 * a new one, so the getters cannot hit a null object.
	 */
	private JSONObject params = new JSONObject();
	private Bundle commonParams;
	private String audioPlay_filePath;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isReturn() {
		return isReturn;
	}

	public void setReturn(boolean isReturn) {
		this.isReturn = isReturn;
	}

	public String getRequestMsg() {
		return requestMsg;
	}

	public void setRequestMsg(String requestMsg) {
		this.requestMsg = requestMsg;
	}

	public void setParams(JSONObject params) {
		this.params = params == null ? new JSONObject() : params;
	}

	/** 参数Bundle，无参数时为null */
	public Bundle getCommonParams() {
		return commonParams;
	}

	public void setCommonParams(Bundle commonParams) {
		this.commonParams = commonParams;
	}

	private String str(String key) {
		// isNull is true for both an absent key and JSON null, giving null; otherwise optString
		// converts the value, so {"tid":123} gives "123".
		return params.isNull(key) ? null : params.optString(key);
	}

	// SendMqttMsg：tid(对方uid)/content
	public String getTid() { return str("tid"); }
	public String getContent() { return str("content"); }

	// MallCall：call(IP/AS)/callee(对方号码)
	public String getCall() { return params.optString("call"); }
	public String getCallee() { return str("callee"); }

	// AutoLogin：userName/passWD/autoLogin(2为自动登录)
	public String getUserName() { return str("userName"); }
	public String getPassWD() { return str("passWD"); }
	/**
	 * Returns 0 when the key is missing or not a number.
	 */
	public int getAutoLogin() { return params.optInt("autoLogin"); }

	// Download：filePath/fileName/fileSize/isFileAutoDownload/isAutoPreView/fileID/taskID
	public String getFilePath() { return str("filePath"); }
	public String getFileName() { return str("fileName"); }
	/**
	 * Returns 0.0 when the key is missing or not a number.
	 */
	public double getFileSize() { return params.optDouble("fileSize", 0); }
	/**
	 * Defaults to 1, so auto-download is on unless the page sends another value.
	 */
	public int getIsFileAutoDownload() { return params.optInt("isFileAutoDownload", 1); }
	public int getIsAutoPreView() { return params.optInt("isAutoPreView"); }
	public String getFileID() { return str("fileID"); }
	/**
	 * Reads the same "taskID" key as the upload, recording, playback and given-file getters.
	 */
	public String getDownloadTaskID() { return str("taskID"); }

	// Upload：taskID/webAppTransferID/uploadSuffix
	public String getUpLoadTaskID() { return str("taskID"); }
	public String getWebAppTransferID() { return str("webAppTransferID"); }
	public String getUploadSuffix() { return str("uploadSuffix"); }

	// 录音：webAppTransferID/taskID/maxRecordTime(毫秒)
	public String getWebAppTransferID_ForAudioRec() { return str("webAppTransferID"); }
	public String getTaskID_ForAudioRec() { return str("taskID"); }
	/**
	 * Returns 0 when the key is missing.
	 */
	public long getMaxRecordTime() { return params.optLong("maxRecordTime"); }

	// 播放：filePath/fileName/fileID/taskID/fileSize
	public String getAudioPlay_filePath() {
		// A value set natively takes precedence over the page's filePath; setting it back to null
		// falls back to params.
		return audioPlay_filePath != null ? audioPlay_filePath : str("filePath");
	}

	public void setAudioPlay_filePath(String audioPlay_filePath) {
		this.audioPlay_filePath = audioPlay_filePath;
	}

	public String getAudioPlay_fileName() { return str("fileName"); }
	public String getAudioPlay_fileID() { return str("fileID"); }
	public String getAudioPlay_taskID() { return str("taskID"); }
	public double getAudioPlay_fileSize() { return params.optDouble("fileSize", 0); }

	// UploadGivenFile：nativePath/uploadUrl/fileID/taskID
	public String getNativePath_forGiven() { return str("nativePath"); }
	public String getUploadUrl_forGiven() { return str("uploadUrl"); }
	public String getFileID_forGiven() { return str("fileID"); }
	public String getTaskID_forGiven() { return str("taskID"); }

	// SelectContacts：maxCount
	public int getSelectContacts_maxCount() { return params.optInt("maxCount", 99); }

	// SendServerFileTo：receiverID(以分号分隔)/filePath/fileName/fileSize/imType
	public String getSendServerFile_receiverID() { return str("receiverID"); }
	public String getSendServerFile_filePath() { return str("filePath"); }
	public String getSendServerFile_fileName() { return str("fileName"); }
	public long getSendServerFile_fileSize() { return params.optLong("fileSize"); }
	public int getSendServerFile_imType() { return params.optInt("imType"); }

	// Share：title/description/thumbImage/data(链接)
	public String getShareTitle() { return str("title"); }
	public String getShareDescription() { return str("description"); }
	public String getShareThumbImage() { return str("thumbImage"); }
	public String getShareData() { return str("data"); }
}
