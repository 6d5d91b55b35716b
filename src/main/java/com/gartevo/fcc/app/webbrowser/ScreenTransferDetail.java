/*
 * Shows one upload or download, starts it on request, polls its progress and offers cancel and
 * open. The TransferModel shown is the live instance held by FileTransferManager when one exists,
 * because progress is written to that object. refreshTask reads it again every 500 ms while the
 * transfer runs, and resultCallback refreshes once more when the transfer reports back. Type 0
 * takes the upload path, and any other type takes the download path.
 */
package com.gartevo.fcc.app.webbrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.webbrowser.DownloadManagerAdapter;
import com.galrazo.library.model.TransferModel;

/**
 * 一个传输（上传/下载）的详情：isStart时开始传输，显示进度，可取消；完成后可打开文件（isAutoOpen时自动打开）
 */
public class ScreenTransferDetail extends Activity {

	private TransferModel transferModel;
	private View infoView;
	private Handler handler = new Handler();
	private boolean isAutoOpen;

	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refresh();
			if (isRunning()) {
				// Polling stops by itself once the transfer is no longer running, so an idle or
				// finished transfer is drawn only once.
				handler.postDelayed(this, 500);
			}
		}
	};

	private CommonTransferUtils.ResultCallback resultCallback = new CommonTransferUtils.ResultCallback() {
		@Override
		public void onResult() {
			refresh();
			// Opening on completion applies only to type 1 transfers.
			if (isAutoOpen && transferModel.getType() == 1 && isDone()) {
				CommonTransferUtils.openFile(ScreenTransferDetail.this, transferModel);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_transfer_detail);
		Intent intent = getIntent();
		TransferModel model = intent.getParcelableExtra("transferModel");
		// 进度回调只在原对象上，优先使用FileTransferManager中的对象
		TransferModel upload = FileTransferManager.getInstance().getUploadTransfer();
		// model must be non-null here. It is the parcelled copy and is used only when no live
		// instance shares its id.
		TransferModel listed = FileTransferManager.selectTransferModel(FileTransferManager.getInstance().getTransferList(), model.getId());
		if (upload != null && upload.getId().equals(model.getId())) {
			transferModel = upload;
		} else if (listed != null) {
			transferModel = listed;
		} else {
			transferModel = model;
		}
		isAutoOpen = intent.getBooleanExtra("isAutoOpen", false);
		// The root view is passed to bindView so it can reach every field of the layout.
		infoView = findViewById(R.id.file_name).getRootView();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.transfer_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling a transfer that is not running only stops polling and relabels it.
				if (isRunning()) {
					CommonTransferUtils.cancelTransfer(ScreenTransferDetail.this, transferModel);
				}
				handler.removeCallbacks(refreshTask);
				// The canceled label is set after refresh so it is the last text written.
				refresh();
				((TextView) findViewById(R.id.file_state)).setText(R.string.transfer_canceled);
			}
		});
		findViewById(R.id.transfer_open).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonTransferUtils.openFile(ScreenTransferDetail.this, transferModel);
			}
		});
		// isStart is ignored if the transfer is already running; in that case the screen only
		// starts polling.
		if (intent.getBooleanExtra("isStart", false) && !isRunning()) {
			start();
		} else {
			handler.post(refreshTask);
		}
		// If isAutoOpen is set and the transfer is already done when the screen opens, the file is
		// opened straight away, whatever its type.
		if (isAutoOpen && isDone()) {
			CommonTransferUtils.openFile(this, transferModel);
		}
	}

	private void start() {
		if (isRunning()) {
			return;
		}
		if (transferModel.getType() == 0) {
			Intent intent = getIntent();
			CommonTransferUtils.transferFile(this, transferModel, intent.getStringExtra("sendFileFromID"),
					intent.getStringExtra("sendFileToID"), intent.getStringExtra("fileOwner"),
					intent.getIntExtra("fileType", 2),
					new CommonTransferUtils.UploadResultHandler(this, transferModel, resultCallback),
					intent.getIntExtra("uploadFrom", 3));
		} else {
			CommonTransferUtils.transferFile(this, transferModel,
					new CommonTransferUtils.DownloadResultHandler(transferModel, resultCallback));
		}
		handler.post(refreshTask);
	}

	private boolean isRunning() {
		return DownloadManagerAdapter.isRunning(transferModel);
	}

	private boolean isDone() {
		return DownloadManagerAdapter.isDone(transferModel);
	}

	private void refresh() {
		DownloadManagerAdapter.bindView(infoView, transferModel);
		findViewById(R.id.transfer_start).setEnabled(!isRunning() && !isDone());
		findViewById(R.id.cancel).setEnabled(isRunning());
		// Open is enabled for any upload (type 0), not only finished ones.
		findViewById(R.id.transfer_open).setEnabled(isDone() || transferModel.getType() == 0);
	}

	@Override
	protected void onDestroy() {
		// Stops the polling so no refresh runs on a destroyed activity.
		handler.removeCallbacks(refreshTask);
		super.onDestroy();
	}
}
