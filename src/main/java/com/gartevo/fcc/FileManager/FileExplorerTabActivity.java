/*
 * Lets the user walk the external storage directory in a one-column list and returns the tapped
 * file as the activity result. show() rebuilds two parallel lists together, the File list and the
 * adapter's labels, so a row position indexes both. Tapping a folder opens it, and tapping a file
 * finishes with RESULT_OK. Back moves up one folder until root is reached, then leaves the
 * activity.
 */
package com.gartevo.fcc.FileManager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.gartevo.fcc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 浏览外部存储选择一个文件，结果Intent的data为该文件的Uri
 */
public class FileExplorerTabActivity extends Activity {

	/**
	 * Navigation stops here: neither the up row nor Back goes above this folder.
	 */
	private File root;
	private File current;
	/**
	 * Kept in the same order as the adapter rows, including the up entry at index 0 when it is
	 * shown.
	 */
	private final List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_picker_list);
		((TextView) findViewById(R.id.title)).setText(R.string.file_explorer_title);
		findViewById(R.id.confirm).setVisibility(View.GONE);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		GridView list = (GridView) findViewById(R.id.lv_list);
		list.setNumColumns(1);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File f = files.get(position);
				if (f.isDirectory()) {
					show(f);
				} else {
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
					finish();
				}
			}
		});
		root = Environment.getExternalStorageDirectory();
		show(root);
	}

	/** 显示一个目录：上一级、子目录、文件 */
	private void show(File dir) {
		current = dir;
		files.clear();
		adapter.clear();
		if (!dir.equals(root) && dir.getParentFile() != null) {
			// The up row holds the parent folder itself, so tapping it shows that folder through
			// the same click path.
			files.add(dir.getParentFile());
			adapter.add(getString(R.string.file_explorer_up));
		}
		// listFiles returns null when the folder cannot be read, which leaves only the up row.
		File[] children = dir.listFiles();
		if (children != null) {
			List<File> sorted = new ArrayList<File>(Arrays.asList(children));
			// Folders sort before files, and each group sorts by name ignoring case, e.g. Docs/,
			// music/, a.txt, B.pdf.
			Collections.sort(sorted, new Comparator<File>() {
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File f : sorted) {
				files.add(f);
				// The trailing slash marks folders in the label only. The File entry is unchanged.
				adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		// Back goes to the parent while below root. At root the activity closes without setting a
		// result, so the caller gets RESULT_CANCELED.
		if (current != null && !current.equals(root) && current.getParentFile() != null) {
			show(current.getParentFile());
		} else {
			super.onBackPressed();
		}
	}
}
