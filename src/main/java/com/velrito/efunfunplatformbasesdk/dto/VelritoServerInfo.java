/*
 * Describes a game server: its id, name, address and port, plus other string attributes. As a
 * Parcelable it can be passed between Android components. writeToParcel writes all eleven fields
 * in one fixed order, and the private Parcel constructor reads them back in that same order, so
 * the two lists must change together. Several fields have only setters, so outside this class they
 * are visible only through parceling.
 */
package com.velrito.efunfunplatformbasesdk.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 游戏服务器信息
 */
public class VelritoServerInfo implements Parcelable {

	private String serverid;
	private String name;
	private String address;
	private String port;
	private String game;
	private String type;
	private String iswalled;
	private String vers;
	private String md5;
	private String status;
	private String info;

	/**
	 * Used by VelritoFactory.VelritoSaveServerInfo, which fills only the id and name.
	 */
	public VelritoServerInfo() {
	}

	/**
	 * Reads in exactly the order writeToParcel wrote; a field written as null comes back null.
	 */
	private VelritoServerInfo(Parcel in) {
		serverid = in.readString();
		name = in.readString();
		address = in.readString();
		port = in.readString();
		game = in.readString();
		type = in.readString();
		iswalled = in.readString();
		vers = in.readString();
		md5 = in.readString();
		status = in.readString();
		info = in.readString();
	}

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setGame(String game) {
		this.game = game;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setIswalled(String iswalled) {
		this.iswalled = iswalled;
	}

	public void setVers(String vers) {
		this.vers = vers;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(serverid);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(port);
		dest.writeString(game);
		dest.writeString(type);
		dest.writeString(iswalled);
		dest.writeString(vers);
		dest.writeString(md5);
		dest.writeString(status);
		dest.writeString(info);
	}

	/**
	 * Android looks up this static field by the name CREATOR to rebuild the object from a Parcel.
	 */
	public static final Parcelable.Creator<VelritoServerInfo> CREATOR = new Parcelable.Creator<VelritoServerInfo>() {
		@Override
		public VelritoServerInfo createFromParcel(Parcel in) {
			return new VelritoServerInfo(in);
		}

		@Override
		public VelritoServerInfo[] newArray(int size) {
			return new VelritoServerInfo[size];
		}
	};
}
