/*
 * One row of the customer-service question list: id, title, game name, an answer flag, a mark, and
 * the question and answer times. It is a plain bean filled through setters, so the int fields
 * start at 0 and the string fields at null until set.
 */
package com.velrito.efunfunplatformbasesdk.dto;

/**
 * 客服问题列表的一项
 */
public class VelritoQuestionListEntity {

	private int id;
	private String title;
	private String gamename;
	private int isanswer;
	private int mark;
	private String time;
	private String answertime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getGamename() {
		return gamename;
	}

	public void setGamename(String gamename) {
		this.gamename = gamename;
	}

	public int getIsanswer() {
		return isanswer;
	}

	public void setIsanswer(int isanswer) {
		this.isanswer = isanswer;
	}

	public int getMark() {
		return mark;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAnswertime() {
		return answertime;
	}

	public void setAnswertime(String answertime) {
		this.answertime = answertime;
	}
}
