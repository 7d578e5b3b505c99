package com.pellenex.medic.fm.disabuse;

/**
 * One chapter or unit of getTreeInfo.do, parsed by fastjson.
 */
public class TreeInfo {

	private String mode_id;
	private String mode_name;

	public String getMode_id() {
		return mode_id;
	}

	public void setMode_id(String mode_id) {
		this.mode_id = mode_id;
	}

	public String getMode_name() {
		return mode_name;
	}

	public void setMode_name(String mode_name) {
		this.mode_name = mode_name;
	}
}
