/*
 * Starts, cancels, deletes and opens file transfers described by a TransferModel, and reports each
 * state change as an in-app broadcast that carries the model and a status word. transferFile
 * builds an HttpTransfer, starts it and registers it in MyApp.fileUploadManager under the model
 * id, so cancel, delete and the result handlers can later unregister it by that same id.
 * UploadResultHandler and DownloadResultHandler handle the Messages posted to them: they read the
 * status from what and progress and paths from the data Bundle, copy these into the shared model,
 * and on a final status unregister the transfer and notify a ResultCallback. Type 1 marks a
 * download throughout, and any other type is treated as an upload.
 */
package com.gartevo.fcc.app.webbrowser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.galrazo.library.model.TransferModel;
import com.galrazo.library.utils.FileUtils;
import com.galrazo.library.utils.net.HttpTransfer;

import java.io.File;

/**
 * 
 * @ClassName: CommonTransferUtils.java
 * @Description:上传、下载
 *
 */
public class CommonTransferUtils {
	
	/**
	 * 传输文件
	 */
	public static void transferFile(Context context, TransferModel transferModel, Handler resultHandler) {
		// Registration follows start(), so the transfer is already running when it becomes
		// reachable by id, and the Transmission broadcast goes out only after both steps.
		HttpTransfer httpTransfer = new HttpTransfer(transferModel.getType(), transferModel.getUrl(), 
				transferModel.getFileName(), resultHandler, transferModel.getLocalPath());
		httpTransfer.start();
		MyApp.fileUploadManager.addHttpTransfer(transferModel.getId(), httpTransfer);
		sendTransferStatusBroadCast(context, transferModel, "Transmission");
	}
	
	
	/**
	 * 传输文件
	 */
	public static void transferFile(Context context, TransferModel transferModel, 
			String sendFileFromID,String sendFileToID,String fileOwner,int fileType,Handler resultHandler, int uploadFrom) {
		Log.e("transferFile_info", "|"+transferModel.getType()+"|"+transferModel.getUrl()+"|"+transferModel.getFileName()+"|"+transferModel.getLocalPath());
		// Follows the same sequence as the short overload, but also passes sender, receiver, owner
		// and file type, and sets the upload suffix before start() is called.
		HttpTransfer httpTransfer = new HttpTransfer(transferModel.getType(), transferModel.getUrl(), 
				transferModel.getFileName(), resultHandler, transferModel.getLocalPath(),
				sendFileFromID,sendFileToID,fileOwner,fileType);
		//设置上传文件的后缀名
		httpTransfer.setUploadSuffix(transferModel.getUploadSuffix(),uploadFrom);
		httpTransfer.start();
		MyApp.fileUploadManager.addHttpTransfer(transferModel.getId(), httpTransfer);
		sendTransferStatusBroadCast(context, transferModel, "Transmission");
	}
	
	/**
	 * 取消传输
	 * @param context
	 * @param transferModel
	 */
	public static void cancelTransfer(Context context, TransferModel transferModel) {
		// Both the model and the registry must exist, otherwise nothing happens, not even the
		// broadcast. The transfer is unregistered by id, the model's current state is written back
		// to the database, and listeners then receive Cancel.
		if (transferModel!=null && MyApp.fileUploadManager!=null) {
			MyApp.fileUploadManager.removeHttpTransfer(transferModel.getId());
			DatabaseControler.getInstance().updateTransferRecord(transferModel);
			sendTransferStatusBroadCast(context, transferModel, "Cancel");
		}
	}
	
	/**
	 * 删除下载记录
	 * @param context
	 * @param transferModel
	 */
	public static void deleteTransferRecord(Context context, TransferModel transferModel) {
		// The two blocks are independent. The first unregisters and broadcasts Cancel whenever the
		// registry exists. The second needs a logged-in user and removes the model from the shared
		// list, removes this user's database row and, for a download (type 1) with a local path,
		// deletes the downloaded file itself; upload sources are left on disk.
		if (transferModel!=null && MyApp.fileUploadManager!=null) {
			MyApp.fileUploadManager.removeHttpTransfer(transferModel.getId());
			sendTransferStatusBroadCast(context, transferModel, "Cancel");
		}
		if (transferModel!=null && LoginControler.checkIsElggLogin()) {
			FileTransferManager.getInstance().deleteTransferModelFromList(transferModel.getId());
			DatabaseControler.getInstance().deleteTransferRecordByTid(transferModel.getId(), MyApp.userInfo.getUid());
			// 下载的文件
			if (transferModel.getType()==1 && transferModel.getLocalPath()!=null) {
				FileUtils.deleteFile(transferModel.getLocalPath());
			}
		}
	}
	
	/**
	 * 打开文件
	 * @param context
	 * @param transferModel
	 */
	public static void openFile(Context context, TransferModel transferModel) {
		if (transferModel!=null) {
			String filePath = null;
			// A download is opened from where it was saved and an upload from its url field; a
			// null path opens nothing.
			if(transferModel.getType()==1) {//下载
				filePath = transferModel.getLocalPath();
			}else {//上传
				filePath = transferModel.getUrl();
			}
			if (filePath!=null) {
				FileUtils.openFile2(new File(filePath), context);
			}
		}
	}
	
	public static void sendTransferStatusBroadCast(Context context, TransferModel transferModel, String transferStatus) {
		// Passes a null url, so listeners receive null for that extra.
		sendTransferStatusBroadCast(context, transferModel, transferStatus, null);
	}
	
	/**
	 * 发送上传下载状态广播
	 * @param context
	 * @param transferModel
	 */
	public static void sendTransferStatusBroadCast(Context context, TransferModel transferModel, String transferStatus, String url) {
		// setPackage limits delivery to receivers in this app. Within this class the status is
		// Transmission, Cancel, Failure or Success, and only upload success fills url.
		Intent intent = new Intent(MyApp.ACTION_TRANSFER_RESULT_STATUS);
		intent.setPackage(context.getPackageName());
		intent.putExtra("transferModel", transferModel);
		intent.putExtra("status", transferStatus);
		intent.putExtra("url", url);
		context.sendBroadcast(intent);
	}

	/**
	 * 文件上传handler
	 *
	 */
	public static class UploadResultHandler extends Handler{
		/**
		 * The model is shared with the caller and changed in place on every message, so anything
		 * holding the same object sees the new progress.
		 */
		private TransferModel transferModel;
		private ResultCallback callback;
		private Context context;
		
		public UploadResultHandler(Context context, TransferModel transferModel, ResultCallback callback) {
			super();
			this.transferModel = transferModel;
			this.callback = callback;
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Progress and checksum are copied before the status is checked, so even status 201,
			// which the switch otherwise ignores, updates the model; a missing key yields 0 or
			// null.
			int statusCode = msg.what;
			String fileUrl = null;
			Bundle bundle = msg.getData();
			if (bundle!=null) {
				int progress = bundle.getInt("progress");
				String checkSum = bundle.getString("checkSum");
				fileUrl = bundle.getString("fileUrl");
				if (transferModel!=null) {
					transferModel.setProgress(progress);
					transferModel.setCheckSum(checkSum);
				}
			}
			// 200 finishes with the server's fileUrl, 20702 and 20703 show a short toast before
			// failing, and any other code except 201 fails without a message.
			switch (statusCode) {
			case 200:
				onUploadSuccess(fileUrl, transferModel);
				break;
			case 201:
				break;
			case 20702:
				Toast.makeText(context, "此文件类型被禁止发送", Toast.LENGTH_SHORT).show();
				onUploadFailed(transferModel);
				break;
			case 20703:
				Toast.makeText(context,"文件后缀名不能为空",  Toast.LENGTH_SHORT).show();
				onUploadFailed(transferModel);
				break;
			default:
				onUploadFailed(transferModel);
				break;
			}
		}
		
		/**
		 * Unregisters before calling back and broadcasts Failure last, so listeners see the
		 * transfer already gone.
		 */
		private void onUploadFailed(TransferModel transferModel) {
			MyApp.fileUploadManager.removeHttpTransfer(transferModel.getId());
			if (callback!=null) {
				callback.onResult();
			}
			sendTransferStatusBroadCast(context, transferModel, "Failure");
		}
		
		private void onUploadSuccess(String fileUrl, TransferModel transferModel) {
			if (transferModel != null) {
				// Forces progress to the full size, so the item reads complete even if the last
				// progress message reported less; for example, a contentSize of 5000 gives a
				// progress of 5000.
				transferModel.setProgress((int)transferModel.getContentSize());
			}
			MyApp.fileUploadManager.removeHttpTransfer(transferModel.getId());
			if (callback !=null) {
				callback.onResult();
			}
			sendTransferStatusBroadCast(context, transferModel, "Success", fileUrl);
		}
		
	}


	/**
	 * 
	 * @ClassName: DownloadResultHandler.java
	 * @Description:下载结果handler
	 *
	 */
	public static class DownloadResultHandler extends Handler{
		/**
		 * Unlike the upload handler it has no Context, so it shows no toasts and sends no
		 * broadcasts; results reach only the database and the callback.
		 */
		private TransferModel transferModel;
		private ResultCallback callback;

		public DownloadResultHandler(TransferModel transferModel, ResultCallback callback) {
			super();
			this.transferModel = transferModel;
			this.callback = callback;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// Progress defaults to 0 when there is no Bundle.
			int statusCode = msg.what;
			int progress = 0;
			if (bundle!=null) {
				progress = bundle.getInt("progress");
			}
			switch (statusCode) {
			// Statuses 206 and 200 are both handled as a finished download: progress and saved
			// path are stored, the record is persisted, the transfer is unregistered and the
			// callback fires.
			case 206:
			case 200:
				String filePath = bundle.getString("filePath");
				if (transferModel!=null) {
					transferModel.setProgress(progress);
					transferModel.setLocalPath(filePath);
					DatabaseControler.getInstance().updateTransferRecord(transferModel);
				}
				MyApp.fileUploadManager.removeHttpTransfer(transferModel.getId());
				callback.onResult();
				break;
			// Status 1 is an intermediate update: the record is saved with the new progress and
			// path, but the transfer stays registered and no callback runs.
			case 1:
				if (transferModel!=null) {
					transferModel.setProgress(progress);
					String file=bundle.getString("filePath");
					transferModel.setLocalPath(file);
					DatabaseControler.getInstance().updateTransferRecord(transferModel);
				}
				break;
			default:
				// Any other status ends the transfer and saves the model as it stands, without
				// reading the new Bundle values.
				DatabaseControler.getInstance().updateTransferRecord(transferModel);
				MyApp.fileUploadManager.removeHttpTransfer(transferModel.getId());
				callback.onResult();
				break;
			}
		}
	}


	/**
	 * 上传下载结果回调接口
	 *
	 */
	public interface ResultCallback{
		/**
		 * Carries no data; the outcome lives in the TransferModel that the handler updated.
		 */
		void onResult();
	}
}
