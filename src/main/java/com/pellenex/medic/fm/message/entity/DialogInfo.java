/*
 * A fastjson bean. Each field is filled through the setter whose name matches a JSON key, so
 * snake_case names such as create_date must stay as the server sends them. Status and date are
 * held as raw strings.
 */
package com.pellenex.medic.fm.message.entity;

/**
 * One teacher-student dialog, filled by fastjson from the DialogList.do rows and the DialogContent.do object.
 */
public class DialogInfo {

	private String stid;
	private String status;
	private String question;
	private String answer;
	private String create_date;

	public String getStid() {
		return stid;
	}

	public void setStid(String stid) {
		this.stid = stid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}
}
