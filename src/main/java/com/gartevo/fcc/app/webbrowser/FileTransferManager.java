/*
 * Holds app-wide transfer state: a map from transfer id to HttpTransfer, the list of
 * TransferModels shown to the user, and one upload model. getInstance creates the single instance
 * lazily on the first call. A transfer is registered once per id, and removing it stops it before
 * dropping it from the map.
 */
package com.gartevo.fcc.app.webbrowser;

import com.galrazo.library.model.TransferModel;
import com.galrazo.library.utils.net.HttpTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 管理文件上传下载
 * 
 */
public class FileTransferManager {
	
	/**
	 * Holds at most one entry per id. A second add with the same id is ignored, so the first
	 * transfer stays the one that removeHttpTransfer stops.
	 */
	private HashMap<String, HttpTransfer> data = new HashMap<String, HttpTransfer>();
	
	/**
	 * Stays null until setTransferList is called; selectTransferModel returns null for a null
	 * list, so deleteTransferModelFromList then does nothing.
	 */
	private ArrayList<TransferModel> transferList = null;
	
	private TransferModel uploadTransfer;
	
	private static FileTransferManager transferManager;
	
	public static FileTransferManager getInstance() {
		if (transferManager == null) {
			transferManager = new FileTransferManager();
		}
		return transferManager;
	}

	public void addHttpTransfer(String id, HttpTransfer httpTransfer) {
		if (!data.containsKey(id)) {
			data.put(id, httpTransfer);
		}
	}

	public HttpTransfer getHttpTransfer(String id) {
		HttpTransfer httpTransfer = null;
		if (data.containsKey(id)) {
			httpTransfer = data.get(id);
		}
		return httpTransfer;
	}

	public void removeHttpTransfer(String id) {
		HttpTransfer httpTransfer = getHttpTransfer(id);
		if (httpTransfer != null) {
			// Stops the transfer before its entry is removed; an unknown id does nothing.
			httpTransfer.stop();
		}
		if (data.containsKey(id)) {
			data.remove(id);
		}
	}

	public ArrayList<TransferModel> getTransferList() {
		return transferList;
	}

	public void setTransferList(ArrayList<TransferModel> transferList) {
		this.transferList = transferList;
	}

	/**
	 * 查询下载的任务
	 * @param list
	 * @param tid
	 * @return
	 */
	public static TransferModel selectTransferModel(List<TransferModel> list, String tid) {
		// Scans the list linearly and returns the first model whose id equals tid; a null list, a
		// null tid or no match gives null.
		TransferModel transfer = null;
		if(list!=null && tid!=null) {
			for(TransferModel t : list) {
				if(t != null && tid.equals(t.getId())) {
					transfer = t;
					break;
				}
			}
		}
		return transfer;
	}
	
	/**
	 * 移除集合中的transfer
	 * @param tid
	 */
	public void deleteTransferModelFromList(String tid) {
		TransferModel transferModel = selectTransferModel(transferList, tid);
		if(transferModel!=null) {
			transferList.remove(transferModel);
		}
	}

	public TransferModel getUploadTransfer() {
		return uploadTransfer;
	}

	public void setUploadTransfer(TransferModel uploadTransfer) {
		this.uploadTransfer = uploadTransfer;
	}

}
