/*
 * Pairs an Organization (a department) with the match type, start and length stored by
 * SearchResultModel.
 */
package com.gartevo.fcc.model;

import com.galrazo.library.model.Organization;

public class OrganizationSearchItem extends SearchResultModel {
	private Organization organization;

	public OrganizationSearchItem(Organization organization, int matchType, int startIndex, int matchLength) {
		super(matchType, startIndex, matchLength);
		this.organization = organization;
	}

	public Organization getOrganization() {
		return organization;
	}
}
