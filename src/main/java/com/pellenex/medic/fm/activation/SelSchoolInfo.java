package com.pellenex.medic.fm.activation;

import java.util.List;

/**
 * One region, school or class row, parsed by fastjson from SelSchool2.do / SelClass.do; a region holds its schools in "list".
 */
public class SelSchoolInfo {

	private String unit_id;
	private String unit_name;
	private List<SelSchoolInfo> list;

	public String getUnit_id() {
		return unit_id;
	}

	public void setUnit_id(String unit_id) {
		this.unit_id = unit_id;
	}

	public String getUnit_name() {
		return unit_name;
	}

	public void setUnit_name(String unit_name) {
		this.unit_name = unit_name;
	}

	public List<SelSchoolInfo> getList() {
		return list;
	}

	public void setList(List<SelSchoolInfo> list) {
		this.list = list;
	}
}
