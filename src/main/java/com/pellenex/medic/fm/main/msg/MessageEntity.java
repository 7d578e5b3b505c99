/*
 * A plain holder of five strings. title and content have both getters and setters, while id, type
 * and sendDate have setters only. Every value, the send date included, is kept as the string
 * given, with no parsing.
 */
package com.pellenex.medic.fm.main.msg;

/**
 * One inbox message of /phoneMsg/list.do, filled by MsgCF from the "data" rows.
 */
public class MessageEntity {

	private String id;
	private String type;
	private String title;
	private String sendDate;
	private String content;

	public void setId(String id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
