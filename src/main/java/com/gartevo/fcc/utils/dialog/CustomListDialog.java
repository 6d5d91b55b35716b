/*
 * Builds a Dialog whose content is an inflated custom_list_dialog layout holding a title and a
 * ListView. Builder collects the title, adapter and click listener, and create(themeId) inflates
 * the layout and wires them in. onCreateDialog chains the builder and shows the result.
 */
package com.gartevo.fcc.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartevo.fcc.R;

/**
 * 带标题的列表对话框
 */
public class CustomListDialog extends Dialog {

	public CustomListDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 创建并显示列表对话框
	 */
	public static Dialog onCreateDialog(Context context, ListAdapter adapter,
			AdapterView.OnItemClickListener listener, int themeId, String title) {
		// Shown before returning, so callers get a visible dialog they can keep and dismiss.
		Dialog dialog = new Builder(context).setTitle(title).setAdapter(adapter, listener).create(themeId);
		dialog.show();
		return dialog;
	}

	public static class Builder {
		private Context context;
		private String title;
		private ListAdapter adapter;
		private AdapterView.OnItemClickListener listener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setAdapter(ListAdapter adapter, AdapterView.OnItemClickListener listener) {
			this.adapter = adapter;
			this.listener = listener;
			return this;
		}

		public CustomListDialog create(int themeId) {
			CustomListDialog dialog = new CustomListDialog(context, themeId);
			View layout = LayoutInflater.from(context).inflate(R.layout.custom_list_dialog, null);
			TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
			// A null title hides the title view entirely instead of leaving an empty line.
			if (title == null) {
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setText(title);
			}
			ListView listView = (ListView) layout.findViewById(R.id.dialog_list);
			listView.setAdapter(adapter);
			// The listener is only attached here; nothing in this class closes the dialog on an
			// item click.
			listView.setOnItemClickListener(listener);
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
