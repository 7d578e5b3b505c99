/*
 * Holds one question-and-answer post as string fields filled by property name. A list row fills
 * only the id, title, date and status description. The detail view also fills the chapter, unit,
 * question text, reply, status, stem, options, answer and analysis, so any field may be null
 * depending on which request produced the object.
 */
package com.pellenex.medic.fm.disabuse;

/**
 * One Q&A post, parsed by fastjson: a list row of list.do (qa_id, qa_title, op_date, statusDesc) or the data object of toDetail.do.
 */
public class QuestionInfo {

	/**
	 * These four come with every list row, so an adapter showing a list may rely on them and
	 * nothing else.
	 */
	private String qa_id;
	private String qa_title;
	private String op_date;
	private String statusDesc;
	/**
	 * Filled only from the detail answer; for a list row these stay null.
	 */
	private String chapterName;
	private String unitsName;
	private String contents;
	private String reply_contents;
	/**
	 * The raw status is kept as a string next to statusDesc, so comparisons must be string
	 * comparisons.
	 */
	private String status;
	private String com_stem;
	private String stem;
	/**
	 * Options a to e of the attached question; a question with fewer options leaves the later ones
	 * null.
	 */
	private String a;
	private String b;
	private String c;
	private String d;
	private String e;
	/**
	 * Holds the correct choice for the options above, with analysis giving the explanation.
	 */
	private String answer;
	private String analysis;

	public String getQa_id() {
		return qa_id;
	}

	public void setQa_id(String qa_id) {
		this.qa_id = qa_id;
	}

	public String getQa_title() {
		return qa_title;
	}

	public void setQa_title(String qa_title) {
		this.qa_title = qa_title;
	}

	public String getOp_date() {
		return op_date;
	}

	public void setOp_date(String op_date) {
		this.op_date = op_date;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getUnitsName() {
		return unitsName;
	}

	public void setUnitsName(String unitsName) {
		this.unitsName = unitsName;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getReply_contents() {
		return reply_contents;
	}

	public void setReply_contents(String reply_contents) {
		this.reply_contents = reply_contents;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCom_stem() {
		return com_stem;
	}

	public void setCom_stem(String com_stem) {
		this.com_stem = com_stem;
	}

	public String getStem() {
		return stem;
	}

	public void setStem(String stem) {
		this.stem = stem;
	}

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}

	public String getB() {
		return b;
	}

	public void setB(String b) {
		this.b = b;
	}

	public String getC() {
		return c;
	}

	public void setC(String c) {
		this.c = c;
	}

	public String getD() {
		return d;
	}

	public void setD(String d) {
		this.d = d;
	}

	public String getE() {
		return e;
	}

	public void setE(String e) {
		this.e = e;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getAnalysis() {
		return analysis;
	}

	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}
}
