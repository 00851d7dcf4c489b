/*
 * Holds the user a login answers with, and is Parcelable so it can travel in Intent extras;
 * VelritoBasePlatform puts it under "userinfo" and also copies its five strings into shared
 * preferences. The fields are plain strings with no checks, so any of them may be null.
 */
package com.velrito.efunfunplatformbasesdk.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 平台用户：登录返回的用户信息
 * state "1" is a guest (try-play) account; value is the "ck" the login answers with.
 */
public class VelritoUser implements Parcelable {

	private String loginId;
	private String sessionid;
	private String state;
	private String userType;
	private String value;

	public VelritoUser() {
	}

	/**
	 * Reads the five strings in the order writeToParcel writes them; changing one order without
	 * the other moves values into the wrong fields.
	 */
	private VelritoUser(Parcel in) {
		loginId = in.readString();
		sessionid = in.readString();
		state = in.readString();
		userType = in.readString();
		value = in.readString();
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(loginId);
		dest.writeString(sessionid);
		dest.writeString(state);
		dest.writeString(userType);
		dest.writeString(value);
	}

	/**
	 * Android rebuilds the object through this public static field named CREATOR; newArray only
	 * allocates an empty array.
	 */
	public static final Parcelable.Creator<VelritoUser> CREATOR = new Parcelable.Creator<VelritoUser>() {
		@Override
		public VelritoUser createFromParcel(Parcel in) {
			return new VelritoUser(in);
		}

		@Override
		public VelritoUser[] newArray(int size) {
			return new VelritoUser[size];
		}
	};
}
