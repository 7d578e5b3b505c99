package com.pellenex.medic.fm.testonline.data.chaptertest;

/**
 * One section of a unit in the chapter practice list (sectionData rows of synch_prac_list.do).
 */
public class SectionData {

	private String sectionID;
	private String sectionName;

	public String getSectionID() {
		return sectionID;
	}

	public void setSectionID(String sectionID) {
		this.sectionID = sectionID;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}
}
