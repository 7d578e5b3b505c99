/*
 * Serializable holder for one major's id and name, filled by fastjson in MajorSelectActivity and
 * shown there as one selectable row.
 */
package com.pellenex.medic.fm.activation;

import java.io.Serializable;

public class MajorInfo implements Serializable {

	
	private String MajorId;
	private String MajorName;
	
	public String getMajorId() {
		return MajorId;
	}
	public void setMajorId(String majorId) {
		MajorId = majorId;
	}
	public String getMajorName() {
		return MajorName;
	}
	public void setMajorName(String majorName) {
		MajorName = majorName;
	}
	
	
	
	
}
