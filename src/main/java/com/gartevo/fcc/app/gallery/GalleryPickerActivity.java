/*
 * Lists the device's images newest first in a three-column grid and lets the user tick up to
 * max_num of them, returning them as MediaEntity objects. The images list is filled once in
 * onCreate, and selected holds the chosen paths in tap order. The adapter reads both lists, so
 * each change to selected is followed by notifyDataSetChanged or by returnSelected.
 */
package com.gartevo.fcc.app.gallery;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.galrazo.library.model.MediaEntity;

import java.io.File;
import java.util.ArrayList;

/**
 * 从设备图库（MediaStore）选择图片，最多max_num张（缺省1张，选中即返回）；
 * 结果为"dataList"（ArrayList&lt;MediaEntity&gt;）
 */
public class GalleryPickerActivity extends Activity {

	private final ArrayList<String> images = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private int maxNum;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_picker_list);
		// With the default of 1 the screen acts as a single picker and the first tap returns at
		// once. A value of 0 or less lets nothing be selected.
		maxNum = getIntent().getIntExtra("max_num", 1);
		((TextView) findViewById(R.id.title)).setText(R.string.gallery_title);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelected();
			}
		});
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		if (c != null) {
			while (c.moveToNext()) {
				String path = c.getString(0);
				// Rows whose file is no longer on disk are skipped, so each grid entry points to
				// an existing file.
				if (path != null && new File(path).exists()) {
					images.add(path);
				}
			}
			c.close();
		}
		GridView grid = (GridView) findViewById(R.id.lv_list);
		grid.setNumColumns(3);
		adapter = new BaseAdapter() {
			public int getCount() {
				return images.size();
			}

			public Object getItem(int position) {
				return images.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(GalleryPickerActivity.this);
				iv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at 1/8 of each dimension to keep thumbnail bitmaps small.
				opts.inSampleSize = 8;
				iv.setImageBitmap(BitmapFactory.decodeFile(images.get(position), opts));
				iv.setPadding(6, 6, 6, 6);
				// The padding leaves a border of this background showing around the image, which
				// is how selection is marked.
				iv.setBackgroundResource(selected.contains(images.get(position)) ? R.color.title_bar_bg : R.color.transparent);
				return iv;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() < maxNum) {
					selected.add(path);
				}
				if (maxNum == 1 && !selected.isEmpty()) {
					returnSelected();
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void returnSelected() {
		// With nothing chosen the screen closes without setResult, so the caller sees
		// RESULT_CANCELED.
		if (selected.isEmpty()) {
			finish();
			return;
		}
		ArrayList<MediaEntity> dataList = new ArrayList<MediaEntity>();
		for (String path : selected) {
			MediaEntity entity = new MediaEntity();
			entity.originalPath = path;
			// The size is read from disk at return time; a file that has since vanished reports 0.
			entity.size = new File(path).length();
			dataList.add(entity);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("dataList", dataList);
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}
}
