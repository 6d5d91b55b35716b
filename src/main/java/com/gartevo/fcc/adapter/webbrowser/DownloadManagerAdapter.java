/*
 * Lists transfer records with their name, a progress bar and status text; getView recycles rows
 * and hands each one to the static bindView, which can also bind a single row view outside the
 * list. Running state comes from the app's upload manager, looked up by transfer id; done state
 * comes from progress compared with size.
 */
package com.gartevo.fcc.adapter.webbrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.MyApp;
import com.galrazo.library.model.TransferModel;

import java.util.List;

/**
 * 传输列表：文件名、进度、状态
 */
public class DownloadManagerAdapter extends BaseAdapter {

	private Context context;
	private List<TransferModel> listData;

	public DownloadManagerAdapter(Context context) {
		this.context = context;
	}

	/** 列表可为null（没有记录） */
	public void setListData(List<TransferModel> listData) {
		this.listData = listData;
	}

	@Override
	public int getCount() {
		// Null data counts as zero rows, so the list does not ask for rows before setListData
		// supplies a list.
		return listData == null ? 0 : listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.download_manager_item, parent, false);
		}
		bindView(convertView, listData.get(position));
		return convertView;
	}

	/** 显示一条传输：文件名、进度（百分比）、状态 */
	public static void bindView(View view, TransferModel model) {
		// The 100L factor makes the multiplication long before the division; for example, progress
		// 512 of size 2048 gives 25. A size of zero or less gives 0.
		int percent = model.getContentSize() > 0 ? (int) (model.getProgress() * 100L / model.getContentSize()) : 0;
		int state;
		// A transfer that the upload manager still holds counts as running even if its progress
		// already reaches the size, because this check comes first.
		if (isRunning(model)) {
			state = R.string.transfer_running;
		} else if (isDone(model)) {
			state = R.string.transfer_done;
		} else {
			state = R.string.transfer_waiting;
		}
		((TextView) view.findViewById(R.id.file_name)).setText(model.getFileName());
		((ProgressBar) view.findViewById(R.id.file_progress)).setProgress(percent);
		((TextView) view.findViewById(R.id.file_state)).setText(view.getContext().getString(state) + " " + percent + "%");
	}

	/** 正在传输 */
	public static boolean isRunning(TransferModel model) {
		return MyApp.fileUploadManager.getHttpTransfer(model.getId()) != null;
	}

	/** 已传输完 */
	public static boolean isDone(TransferModel model) {
		// Zero progress is never done, even for a file whose size is 0.
		return model.getProgress() > 0 && model.getProgress() >= model.getContentSize();
	}
}
