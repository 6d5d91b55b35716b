/*
 * Feeds a list of call log entries to a list view, one row per call showing its time, its
 * direction and its length. Rows are inflated from the layout passed in, which must contain
 * call_time, call_direction and call_duration views. Recycled views are reused as they are.
 */
package com.gartevo.fcc.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartevo.fcc.R;
import com.galrazo.library.model.CallLog;

import java.util.ArrayList;

/**
 * 联系人详情中的通话记录：时间、方向、时长。
 */
public class CallHistoryDetailAdapter extends BaseAdapter {

	private Context context;
	private int layoutRes;
	private ArrayList<CallLog> historyEventsList;

	public CallHistoryDetailAdapter(Context context, int layoutRes, ArrayList<CallLog> historyEventsList) {
		this.context = context;
		this.layoutRes = layoutRes;
		this.historyEventsList = historyEventsList;
	}

	public void setHistoryEventsList(ArrayList<CallLog> historyEventsList) {
		// The view is not notified here, so call notifyDataSetChanged afterwards to redraw the
		// list.
		this.historyEventsList = historyEventsList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return historyEventsList == null ? 0 : historyEventsList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getCount, this expects a non-null list and a position in range.
		return historyEventsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but without attaching gives the row the parent's layout
			// parameters.
			convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
		}
		CallLog callLog = historyEventsList.get(position);
		((TextView) convertView.findViewById(R.id.call_time)).setText(
				DateFormat.format("yyyy-MM-dd HH:mm", callLog.getCallTimestamp()));
		((TextView) convertView.findViewById(R.id.call_direction)).setText(
				callLog.getCallDirection() == 1 ? R.string.call_history_out : R.string.call_history_in);
		// The duration is split into quotient and remainder by 60, e.g. 125 gives 02:05. The first
		// part has no cap, so 3700 gives 61:40.
		int d = callLog.getCallDuration();
		((TextView) convertView.findViewById(R.id.call_duration)).setText(
				String.format("%02d:%02d", d / 60, d % 60));
		return convertView;
	}
}
