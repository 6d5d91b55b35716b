/*
 * Holds a conference id and name, both set once in the constructor and then only read.
 */
package com.gartevo.fcc.model;

/**
 * 正在进行的会议（MyApp.globalmeet）：会议id（mid）与会议名
 */
public class ConferenceInfo {

	private String id;
	private String confName;

	public ConferenceInfo(String id, String confName) {
		this.id = id;
		this.confName = confName;
	}

	public String getId() {
		return id;
	}

	public String getConfName() {
		return confName;
	}
}
