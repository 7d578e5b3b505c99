package com.pellenex.medic.fm.main.exampoint;

import java.util.List;

/**
 * One node of the exam point tree (exampoint_list.do), parsed by fastjson: object_type "5"/"6" are headers holding childExamPoint, other types are leaves.
 */
public class ExamPointInfo {

	private String object_type;
	private String mode_id;
	private String mode_name;
	private String is_free;
	private List<ExamPointInfo> childExamPoint;
	/** Shown expanded in the list; kept by the screen, not by the server. */
	boolean expand;

	public String getObject_type() {
		return object_type;
	}

	public void setObject_type(String object_type) {
		this.object_type = object_type;
	}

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

	public String getIs_free() {
		return is_free;
	}

	public void setIs_free(String is_free) {
		this.is_free = is_free;
	}

	public List<ExamPointInfo> getChildExamPoint() {
		return childExamPoint;
	}

	public void setChildExamPoint(List<ExamPointInfo> childExamPoint) {
		this.childExamPoint = childExamPoint;
	}
}
