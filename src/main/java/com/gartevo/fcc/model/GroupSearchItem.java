/*
 * Pairs a Group with the match data stored by SearchResultModel.
 */
package com.gartevo.fcc.model;

import com.galrazo.library.model.Group;

public class GroupSearchItem extends SearchResultModel {
	private Group group;

	public GroupSearchItem(Group group, int matchType, int startIndex, int matchLength) {
		super(matchType, startIndex, matchLength);
		this.group = group;
	}

	public Group getGroup() {
		return group;
	}
}
