/*
 * Carries the answer to a game version check as plain fields filled through setters: the version,
 * the update texts, the force flag, a message and the game package.
 */
package com.velrito.efunfunplatformbasesdk.dto;

/**
 * 游戏版本信息; isForce is the server's "ischeck": "2" current, "1" forced update
 */
public class VelritoVersionInfo {

	/**
	 * code, updateTime and realVersion have setters but no getters, so callers can store them here
	 * but cannot read them back through this class.
	 */
	private String code;
	private String updateContent;
	private String addContent;
	/**
	 * updateTime is the only field that is not a string; it reads 0 until it is set.
	 */
	private long updateTime;
	private String version;
	private String isForce;
	private String message;
	private String realVersion;
	private String gameParkage;

	public void setCode(String code) {
		this.code = code;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public void setUpdateContent(String updateContent) {
		this.updateContent = updateContent;
	}

	public String getAddContent() {
		return addContent;
	}

	public void setAddContent(String addContent) {
		this.addContent = addContent;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIsForce() {
		return isForce;
	}

	public void setIsForce(String isForce) {
		this.isForce = isForce;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRealVersion(String realVersion) {
		this.realVersion = realVersion;
	}

	public String getGameParkage() {
		return gameParkage;
	}

	public void setGameParkage(String gameParkage) {
		this.gameParkage = gameParkage;
	}
}
