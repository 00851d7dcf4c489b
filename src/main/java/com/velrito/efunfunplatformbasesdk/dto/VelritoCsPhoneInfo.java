/*
 * Holds one customer-service phone number and its area. The field keeps the spelling phoneNumner,
 * and its accessor names follow it.
 */
package com.velrito.efunfunplatformbasesdk.dto;

/**
 * 客服电话
 */
public class VelritoCsPhoneInfo {

	private String area;
	private String phoneNumner;

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getPhoneNumner() {
		return phoneNumner;
	}

	public void setPhoneNumner(String phoneNumner) {
		this.phoneNumner = phoneNumner;
	}
}
