package com.pellenex.medic.fm.testonline.data.chaptertest;

import java.util.List;

/**
 * One unit of the chapter practice list (data rows of synch_prac_list.do) with its sections.
 */
public class ChapterTestEntity {

	private String unitID;
	private String unitName;
	private List<SectionData> sectionDataList;

	public String getUnitID() {
		return unitID;
	}

	public void setUnitID(String unitID) {
		this.unitID = unitID;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public List<SectionData> getSectionDataList() {
		return sectionDataList;
	}

	public void setSectionDataList(List<SectionData> sectionDataList) {
		this.sectionDataList = sectionDataList;
	}
}
