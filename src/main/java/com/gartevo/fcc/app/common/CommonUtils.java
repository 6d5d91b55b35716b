/*
 * Shared helpers for contact-picker screens: keeping a list of selected uids, deciding what a tap
 * on a member does, and drawing a round avatar. handleItemClick keeps no state of its own. It
 * drives the screen through the IHandleItem callbacks and then refreshes the optional adapter.
 */
package com.gartevo.fcc.app.common;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import com.gartevo.fcc.adapter.EnterpriseMemberPickerAdapter;
import com.gartevo.fcc.utils.view.CircleView;
import com.galrazo.library.model.Contacts;

import java.util.ArrayList;
import java.util.Map;

/**
 * 选择联系人的公共逻辑：已选列表的增删查、点击成员时的选择/取消及人数上限、圆形头像。
 */
public class CommonUtils {

	/** 部门没有成员被选中 */
	public static final int NONE = 0;

	private static final int[] CIRCLE_COLORS = { Color.parseColor("#2ba0fb"), Color.parseColor("#f5a623"),
			Color.parseColor("#7ed321"), Color.parseColor("#d0021b"), Color.parseColor("#9013fe") };

	/**
	 * Implemented by a picker screen so handleItemClick can read and change its selection and the
	 * views that show it.
	 */
	public interface IHandleItem {
		int setNumber();

		void remove(String uid, String oid);

		void removeImageView(String uid);

		void handleGenerateImageView(Contacts contacts);

		boolean isSelected(String uid);

		void add();

		void setOkButton();

		void removeAll();
	}

	public static void addSelected(String uid, ArrayList<String> selectedList, Map<String, String> selectedOrgMap) {
		// Null uids and duplicates are ignored, so the list holds each uid at most once.
		if (uid != null && !selectedList.contains(uid)) {
			selectedList.add(uid);
		}
	}

	public static void removeSelected(String uid, ArrayList<String> selectedList, Map<String, String> selectedOrgMap) {
		selectedList.remove(uid);
		selectedOrgMap.remove(uid);
	}

	public static boolean checkIsSelected(String uid, ArrayList<String> selectedList) {
		return uid != null && selectedList.contains(uid);
	}

	/**
	 * 点击成员：已选则取消，未选则在未达上限时选中。
	 */
	public static void handleItemClick(Contacts contacts, IHandleItem handleItem, int currentCount, int maxPickNum,
			EnterpriseMemberPickerAdapter adapter) {
		String uid = contacts.getUid();
		if (handleItem.isSelected(uid)) {
			handleItem.remove(uid, contacts.getOid());
			handleItem.removeImageView(uid);
		} else if (maxPickNum > 0 && currentCount >= maxPickNum) {
			if (adapter != null) {
				Toast.makeText(adapter.getContext(), "最多只能选择" + maxPickNum + "人", Toast.LENGTH_SHORT).show();
			}
		} else {
			handleItem.add();
			handleItem.handleGenerateImageView(contacts);
		}
		// Runs after every branch, including the refused one, so the OK button and the list are
		// refreshed on each tap.
		handleItem.setOkButton();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 用名字的最后一个字和由uid决定的底色生成圆形头像。
	 */
	public static void generateCircleView(String name, String uid, Context context, CircleView circleView) {
		if (circleView == null) {
			return;
		}
		// Uses the last character of the name, e.g. "张三" gives "三". A null or empty name gives
		// blank text.
		String text = (name == null || name.length() == 0) ? "" : name.substring(name.length() - 1);
		circleView.setText(text);
		// Masking the sign bit keeps the index non-negative even when the hash code is negative.
		// The same uid maps to the same colour each time, and a null uid uses the first colour.
		int index = uid == null ? 0 : (uid.hashCode() & 0x7fffffff) % CIRCLE_COLORS.length;
		circleView.setCircleColor(CIRCLE_COLORS[index]);
	}
}
