/*
 * Pairs a ContactBean with the match type, start index and match length stored by
 * SearchResultModel.
 */
package com.gartevo.fcc.model;

import com.gartevo.fcc.utils.ContactBean;

public class ContactBeanSearchItem extends SearchResultModel {
	private ContactBean contactBean;

	public ContactBeanSearchItem(ContactBean contactBean, int matchType, int startIndex, int matchLength) {
		super(matchType, startIndex, matchLength);
		this.contactBean = contactBean;
	}

	public ContactBean getContactBean() {
		return contactBean;
	}
}
