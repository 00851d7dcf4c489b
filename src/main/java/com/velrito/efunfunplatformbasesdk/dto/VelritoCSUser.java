/*
 * Describes the customer-service user a question is filed under: the account id plus the game,
 * server and role, each as a code and name where both exist. It is a plain bean, so every field
 * stays null until its setter is called.
 */
package com.velrito.efunfunplatformbasesdk.dto;

/**
 * 客服用户：提问时带上的游戏、服务器和角色
 */
public class VelritoCSUser {

	private String userId;
	private String gameCode;
	private String gameName;
	private String serverCode;
	private String serverName;
	private String roleName;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGameCode() {
		return gameCode;
	}

	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getServerCode() {
		return serverCode;
	}

	public void setServerCode(String serverCode) {
		this.serverCode = serverCode;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
