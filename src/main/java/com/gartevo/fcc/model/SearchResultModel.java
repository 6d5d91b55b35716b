/*
 * Base of the search result items: a SearchType match code plus the start and length of the
 * matched text, fixed at construction with no setters.
 */
package com.gartevo.fcc.model;

/**
 * 一条搜索结果：匹配类型（见SearchType）及匹配文字的起点和长度。
 */
public class SearchResultModel {
	private int matchType;
	private int startIndex;
	private int matchLength;

	public SearchResultModel(int matchType, int startIndex, int matchLength) {
		this.matchType = matchType;
		this.startIndex = startIndex;
		this.matchLength = matchLength;
	}

	public int getMatchType() {
		return matchType;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getMatchLength() {
		return matchLength;
	}
}
