/*
 * Holds a card-check answer as a plain bean: card, user and school fields plus a list of majors.
 * Its getters and setters let a JSON mapper fill each field by property name.
 */
package com.pellenex.medic.fm.activation;

import java.util.List;

/**
 * Card check answer (phonecheckCardBinding.do), parsed whole by fastjson. The key of getShcool_must is "shcool_must" (sic).
 */
public class CheckCardInfo {

	private String card_id;
	private String user_name;
	/**
	 * The field and its accessors must keep this exact spelling; renamed to match "school", the
	 * field would stay null after parsing.
	 */
	private String shcool_must;
	private String school_id;
	private String school_name;
	private List<MajorInfo> majorlist;

	public String getCard_id() {
		return card_id;
	}

	public void setCard_id(String card_id) {
		this.card_id = card_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getShcool_must() {
		return shcool_must;
	}

	public void setShcool_must(String shcool_must) {
		this.shcool_must = shcool_must;
	}

	public String getSchool_id() {
		return school_id;
	}

	public void setSchool_id(String school_id) {
		this.school_id = school_id;
	}

	public String getSchool_name() {
		return school_name;
	}

	public void setSchool_name(String school_name) {
		this.school_name = school_name;
	}

	public List<MajorInfo> getMajorlist() {
		return majorlist;
	}

	public void setMajorlist(List<MajorInfo> majorlist) {
		this.majorlist = majorlist;
	}
}
