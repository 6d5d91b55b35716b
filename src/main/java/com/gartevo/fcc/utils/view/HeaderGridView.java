/*
 * A GridView that puts each added header on its own full row ahead of the adapter's cells. When
 * headers exist, setAdapter wraps the given adapter in a HeaderAdapter that reserves headers ×
 * columns leading cells. The first cell of each header row returns the header's FullWidthLayout,
 * the other cells in that row return invisible Filler views, and later positions are shifted onto
 * the wrapped adapter. addHeaderView and setNumColumns keep the wrapper in step with the header
 * count and column count.
 */
package com.gartevo.fcc.utils.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可加表头的GridView：每个表头独占一整行，其余格子照常显示适配器的数据。
 * 点击回调的position包含表头所占的格子，用parent.getItemAtPosition(position)取数据（表头处为null）。
 */
public class HeaderGridView extends GridView {
	private final List<View> headers = new ArrayList<View>();
	private ListAdapter innerAdapter;
	/**
	 * Kept at 1 or more so that the header cell count and the division in getView stay defined.
	 */
	private int numColumns = 1;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addHeaderView(View v) {
		// 表头放在一个固定的整行容器里，列表每次取这一格时都返回同一个容器
		FullWidthLayout container = new FullWidthLayout(getContext());
		container.addView(v);
		headers.add(container);
		// Re-setting the last adapter wraps it now; without this, a header added after setAdapter
		// would not be shown.
		if (innerAdapter != null) {
			setAdapter(innerAdapter);
		}
	}

	@Override
	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns > 0 ? numColumns : 1;
		super.setNumColumns(numColumns);
		if (getAdapter() instanceof HeaderAdapter) {
			((HeaderAdapter) getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		innerAdapter = adapter;
		super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
	}

	/** 表头所占的格子数 */
	private int headerCells() {
		return headers.size() * numColumns;
	}

	/** 占满整行宽度的表头容器 */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// If the grid has not been measured yet, the width is 0 or less and the incoming spec
			// is used unchanged.
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
					- HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** 表头行里其余的空格子，与表头同高 */
	private static class Filler extends View {
		View header;

		Filler(Context context, View header) {
			super(context);
			this.header = header;
			setVisibility(INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			// Forwards the wrapped adapter's change events so the grid also refreshes when the
			// inner data changes.
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return headerCells() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : adapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && adapter.isEnabled(position - headerCells());
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// Header cells are left out of view recycling, so the single container for each header
			// is never passed back as a convertView for a data cell.
			return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_IGNORE
					: adapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return adapter.getView(position - headerCells(), convertView, parent);
			}
			// With 2 headers and 3 columns, the first 6 cells are header cells. Position 4 is row
			// 4/3 = 1 and column 4%3 = 1, so it gets a Filler for the second header; position 7
			// maps to adapter position 1.
			View header = headers.get(position / numColumns);
			return position % numColumns == 0 ? header : new Filler(getContext(), header);
		}
	}
}
