/*
 * A focusable popup that closes on an outside touch and shows a list of text rows with optional
 * left icons. changeData replaces the rows and icons. Clicking a row dismisses the popup and then
 * passes the row position to the registered listener.
 */
package com.gartevo.fcc.utils.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gartevo.fcc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉弹出菜单，点击某项后回调并关闭
 */
public class PopMenu extends PopupWindow {
	private ListView listView;
	private List<String> itemList = new ArrayList<String>();
	private List<Integer> iconList;
	private ArrayAdapter<String> adapter;
	private OnPopupWindowClickListener onPopupWindowClickListener;

	public interface OnPopupWindowClickListener {
		void onPopupWindowItemClick(int position);
	}

	public PopMenu(Context context) {
		super(context);
		listView = (ListView) LayoutInflater.from(context).inflate(R.layout.pop_menu, null);
		// The adapter is backed by itemList itself, which changeData changes in place.
		adapter = new ArrayAdapter<String>(context, R.layout.view_customlistdialog_item, R.id.title, itemList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// An icon id of 0 draws no icon; this covers both a null icon list and an icon
				// list shorter than the items.
				int icon = iconList != null && position < iconList.size() ? iconList.get(position) : 0;
				tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
				return tv;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (onPopupWindowClickListener != null) {
					onPopupWindowClickListener.onPopupWindowItemClick(position);
				}
			}
		});
		setContentView(listView);
		// 160 dp converted to pixels, e.g. 320 px at a density of 2.0.
		setWidth((int) (160 * context.getResources().getDisplayMetrics().density));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background drawable is set so that outside touches dismiss the popup, which
		// PopupWindow needs on older platform versions.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * 更换菜单项及其图标（图标可为null）
	 */
	public void changeData(List<String> items, List<Integer> icons) {
		itemList.clear();
		// items must not be null; icons may be null.
		itemList.addAll(items);
		iconList = icons;
		adapter.notifyDataSetChanged();
	}

	public void setOnPopupWindowClickListener(OnPopupWindowClickListener listener) {
		this.onPopupWindowClickListener = listener;
	}
}
