package com.gartevo.fcc.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gartevo.fcc.R;
import com.gartevo.fcc.adapter.LappGridHeaderAdapter;
import com.gartevo.fcc.adapter.TableGridAdapter;
import com.gartevo.fcc.adapter.TableListAdapter;
import com.gartevo.fcc.core.MyApp;
import com.gartevo.fcc.utils.view.HeaderGridView;
import com.galrazo.fccinterface.model.PersonInfo;
import com.galrazo.library.model.LAppModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用布局，根据列数以列表或表格样式展示
 */
public class TableViewLayout {
	/**
	 * list 显示样式
	 */
	private static final int TYPE_LIST = 0;
	/**
	 * Grid显示样式
	 */
	private static final int TYPE_GRID = 1;
	private Context context;
	/**
	 * 列表显示样式
	 */
	private ListView lvList;
	/**
	 * 表格显示样式
	 */
	private HeaderGridView gvGrid;
	private List<LAppModel> dataList;
	private int columnsNum;
	private ViewPager vpHeader;
	private LappGridHeaderAdapter adapter;
	private PersonInfo mp, cp;
	private TableListAdapter listAdapter;
	private TableGridAdapter gridAdapter;
	private AdapterView.OnItemClickListener onItemClickListener;

	/**
	 * Keeps the grid's parent from intercepting touch events, so gestures inside the grid reach
	 * it.
	 */
	public TableViewLayout(Context context, LinearLayout llTableLayout) {
		this.context = context;
		lvList = (ListView) llTableLayout.findViewById(R.id.lv_list);
		gvGrid = (HeaderGridView) llTableLayout.findViewById(R.id.gv_grid);
		gvGrid.getParent().requestDisallowInterceptTouchEvent(true);
	}

	public void setDataList(List<LAppModel> dataList) {
		this.dataList = dataList;
	}

	public void setColumnsNum(int columnsNum) {
		this.columnsNum = columnsNum;
	}

	/**
	 * vpHeader exists only after showGrid has added the header. Calling this before the grid is
	 * shown throws.
	 */
	public void setPersonInfo(PersonInfo pi) {
		mp = pi;
		adapter = new LappGridHeaderAdapter(context, mp);
		if (adapter == null) {
			MyApp.currentChildId = "";
		} else {
			vpHeader.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// Only for DuType 1 with children does the selected page choose MyApp.currentChildId,
			// starting with the first child. Otherwise it is cleared.
			if (mp.getDutype() == 1 && mp.getDecount() > 0) {
	
				MyApp.currentChildId =mp.getChildreninfo().get(0).getChildid();
				vpHeader.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// The page position indexes getChildreninfo(), so the pages must line up
						// with the children.
						MyApp.currentChildId = mp.getChildreninfo()
                                .get(position).getChildid();
					}

					@Override
					public void onPageScrolled(int currentpage, float offset, int pixel) {
					}

					@Override
					public void onPageScrollStateChanged(int status) {
					}
				});
			} else {
				MyApp.currentChildId = "";

			}
		}

	}

	/**
	 * 检查显示的类型
	 */
	public int getShowType() {
		// Zero or one column gives the list style. For example, 3 gives a grid with three columns.
		return columnsNum <= 1 ? TYPE_LIST : TYPE_GRID;
	}

	public void show() {
		//获取显示列数,若显示样式为列表，显示样式为列表；若为格子形式，显示格子形式
		if (getShowType() == TYPE_LIST) {
			gvGrid.setVisibility(View.GONE);
			lvList.setVisibility(View.VISIBLE);
			showList(dataList);
		} else {
			lvList.setVisibility(View.GONE);
			gvGrid.setVisibility(View.VISIBLE);
			showGrid(dataList);
		}
	}

	/**
	 * 显示列表样式
	 */
	private void showList(List<LAppModel> dataList) {
		if (listAdapter == null) {
			listAdapter = new TableListAdapter(context);
			listAdapter.setDataList(dataList);
			lvList.setAdapter(listAdapter);
			// The click listener is attached only when the adapter is first created, so
			// setOnItemClickListener must be called before the first show().
			lvList.setOnItemClickListener(onItemClickListener);
		} else {
			listAdapter.setDataList(dataList);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 显示表格样式
	 */
	private void showGrid(List<LAppModel> dataList) {
		if (gridAdapter == null) {
			// The header is added once, before the grid adapter is set. Later calls only update
			// the data and column count.
			addHeader();
			gridAdapter = new TableGridAdapter(context, dataList);
			gvGrid.setNumColumns(columnsNum);
			gvGrid.setAdapter(gridAdapter);
			gvGrid.setOnItemClickListener(onItemClickListener);
		} else {
			gvGrid.setNumColumns(columnsNum);
			gridAdapter.setDataList(dataList);
			gridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 为表格添加头部
	 */
	private void addHeader() {
        List<String> user = new ArrayList<String>();
       // The header shows the current user's name, or an empty string when there is no user.
       if (MyApp.userInfo.getUser() ==null){

    	   user.add("");
       } 
       else 
       {
    	   user.add(MyApp.userInfo.getUser().getName());
    	   
       }

		LappGridHeaderAdapter pagerAdapter = new LappGridHeaderAdapter(context,
				 user);

		View v =  LayoutInflater.from(context).inflate(
				R.layout.gridview_pager_header, null);
		vpHeader = (ViewPager) v.findViewById(R.id.vp_child);
		
		vpHeader.setAdapter(pagerAdapter);
		gvGrid.addHeaderView(v);

	}

	/**
	 * 设置应用-单个布局Item点击事件监听器
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * 数据集变化，刷新统一适配器
	 */
	public void notifyDataSetChanged(List<LAppModel> dataList) {
		if (getShowType() == TYPE_LIST) {
			showList(dataList);
		} else {
			showGrid(dataList);
		}
	}
	public void refreshHeader() {
        List<String> user = new ArrayList<String>();
       if (MyApp.userInfo.getUser() ==null){

    	   user.add("");
       } 
       else 
       {
    	   user.add(MyApp.userInfo.getUser().getName());
    	   
       }

				// Requires vpHeader, which exists only once the grid has been shown.
				adapter = new LappGridHeaderAdapter(context, user);

				vpHeader.setAdapter(adapter);
				adapter.notifyDataSetChanged();
	}

}
