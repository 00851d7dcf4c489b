/*
 * One message in a customer-service question thread, built either directly from its four fields or
 * from one JSON item.
 */
package com.velrito.efunfunplatformbasesdk.dto;

import org.json.JSONObject;

/**
 * 客服问题详情中的一条：提问或回复
 * type "1" is written by the player, any other type by customer service.
 */
public class VelritoQuestionDetailEntity {

	private String content;
	private String uname;
	private String type;
	private String time;

	public VelritoQuestionDetailEntity(String content, String uname, String type, String time) {
		this.content = content;
		this.uname = uname;
		this.type = type;
		this.time = time;
	}

	/**
	 * 由回复列表(answerList)中的一项构造
	 */
	public VelritoQuestionDetailEntity(JSONObject json) {
		// optString gives "" for a missing key, so no field built this way is null. The JSON key
		// ctime fills time.
		this(json.optString("content"), json.optString("uname"), json.optString("type"), json.optString("ctime"));
	}

	public String getContent() {
		return content;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getType() {
		return type;
	}

	public String getTime() {
		return time;
	}
}
