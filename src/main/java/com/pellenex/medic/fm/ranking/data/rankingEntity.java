/*
 * Holds one ranking row for an exam as plain strings: exam type, exam name, score, class rank,
 * school rank and subject, each read and written through its getter and setter with no checks or
 * conversion.
 */
package com.pellenex.medic.fm.ranking.data;

/*
 * 排名
 */
public class rankingEntity {
	//考试类别
	private String exam_type;
    public String getExam_type() {
		return exam_type;
	}
	public void setExam_type(String exam_type) {
		this.exam_type = exam_type;
	}

	public String getExam_name() {
		return exam_name;
	}
	public void setExam_name(String exam_name) {
		this.exam_name = exam_name;
	}

	public String getScore() {
		return score;
	}
	/**
	 * Score and both ranks are kept as text, so ordering them needs parsing first; comparing the
	 * strings directly would put "10" before "9".
	 */
	public void setScore(String score) {
		this.score = score;
	}

	public String getClass_rank() {
		return class_rank;
	}
	public void setClass_rank(String class_rank) {
		this.class_rank = class_rank;
	}

	public String getSchool_rank() {
		return school_rank;
	}
	public void setSchool_rank(String school_rank) {
		this.school_rank = school_rank;
	}

	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}


	//考试名称
	private String exam_name;
	//成绩
	private String score;
	//班级
	private String class_rank;
	//学校
	private String  school_rank;
	//科目
	private String subject;

	private static final long serialVersionUID = -8489082163275742941L;

}
