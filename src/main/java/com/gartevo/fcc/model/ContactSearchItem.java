/*
 * Pairs an organization Contacts entry with the match data stored by SearchResultModel.
 */
package com.gartevo.fcc.model;

import com.galrazo.library.model.Contacts;

public class ContactSearchItem extends SearchResultModel {
	private Contacts contact;

	public ContactSearchItem(Contacts contact, int matchType, int startIndex, int matchLength) {
		super(matchType, startIndex, matchLength);
		this.contact = contact;
	}

	public Contacts getContact() {
		return contact;
	}
}
