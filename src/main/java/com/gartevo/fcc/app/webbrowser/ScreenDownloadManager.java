/*
 * Lists the user's transfer records and lets a long press delete one after a confirmation dialog.
 * The list is the one held by the FileTransferManager singleton, loaded from the database for the
 * logged-in user when it is missing, so deletions made through CommonTransferUtils change the same
 * list object this screen holds. The back button and both blank areas all go through
 * onBackPressed.
 */
package com.gartevo.fcc.app.webbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.core.DatabaseControler;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.login.LoginControler;
import com.gartevo.fcc.adapter.webbrowser.DownloadManagerAdapter;
import com.galrazo.library.model.TransferModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件管理
 * 
 */
public class ScreenDownloadManager extends Activity {
	private static final String TAG = ScreenDownloadManager.class
			.getCanonicalName();
	private TextView blank2;
	private TextView blank1;
	private ImageButton back;
	private ListView lvList;
	private DownloadManagerAdapter adapter;
	private List<TransferModel> listData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_download_manager);
		// initView must run first because initData sets the adapter on lvList, and initControl
		// attaches listeners to the views it found.
		initView();
		initData();
		initControl();
	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.back);
		blank1 = (TextView) findViewById(R.id.blank1);
		blank2 = (TextView) findViewById(R.id.blank2);
		lvList = (ListView) findViewById(R.id.lv_list);
	}

	private void initData() {
		getListData();
		adapter = new DownloadManagerAdapter(this);
		adapter.setListData(listData);
		lvList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void initControl() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenDownloadManager.this.onBackPressed();
			}
		});
		blank1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenDownloadManager.this.onBackPressed();
			}
		});
		blank2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenDownloadManager.this.onBackPressed();
			}
		});
		lvList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Guards against a null list and a position past its end.
				if (listData != null && listData.size() > position) {
					TransferModel transferModel = listData.get(position);
					if (transferModel != null) {
						deleteTransferRecord(ScreenDownloadManager.this,transferModel);
					}
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
	}

	/**
	 * 删除下载记录
	 * 
	 * @param context
	 * @param transferModel
	 */
	private void deleteTransferRecord(final Context context,
			final TransferModel transferModel) {
		android.app.AlertDialog.Builder deldialog = new AlertDialog.Builder(
				context);
		deldialog.setTitle("删除信息");
		deldialog.setIcon(android.R.drawable.ic_dialog_info);
		// Only the neutral button deletes; the negative button just dismisses the dialog.
		deldialog.setNeutralButton(R.string.determine,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For a logged-in user, deletion removes the model from the shared list
						// that listData points to, so notifying the adapter afterwards is what
						// refreshes the view.
						CommonTransferUtils.deleteTransferRecord(context,
								transferModel);
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				});
		deldialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		deldialog.show();
	}

	private void getListData() {
		listData = FileTransferManager.getInstance().getTransferList();
		// The database is read only when no list exists yet, so later visits reuse the cached
		// list. Without a login, listData stays null.
		if (listData == null && LoginControler.checkIsElggLogin()) { // 列出已保存的记录
			FileTransferManager.getInstance().setTransferList(
					DatabaseControler.getInstance().getTransferRecordList(MyApp.userInfo.getUid()));
			listData = FileTransferManager.getInstance().getTransferList();
		}
	}

	private void addData(TransferModel transferModel) {
		// A list created here belongs only to this screen; FileTransferManager keeps its own
		// reference.
		if (listData == null) {
			listData = new ArrayList<TransferModel>();
		}
		listData.add(transferModel);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		Log.w(TAG, "destroy");
		super.onDestroy();
	}

}
