/*
 * Carries one shipping address as plain mutable fields with a getter and setter for each.
 * Implementing Serializable lets a whole address travel through Java serialization, for example as
 * an Intent extra. toString prints every field for logging.
 */
package com.minedor.susugo.model;

import java.io.Serializable;

/**
 * 收货地址。字段名即服务器 JSON 的键（Gson 直接解析）。
 * adddefault 为 "00201" 表示默认地址；userid 为空表示没有地址。
 */
public class ReceiptAddress implements Serializable {

	/**
	 * Fixed stream version. Changing it makes previously serialized instances fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String addrid;// 地址id
	private String addrprovince;// 省
	private String addrcity;// 市
	private String addrdistrict;// 区
	private String addr;// 详细地址
	private String addrzipcode;// 邮编
	private String adddefault;// 是否默认地址
	private String userid;// 用户id
	private String username;// 收货人
	private String userphone;// 收货人电话

	public String getAddrid() {
		return addrid;
	}

	public void setAddrid(String addrid) {
		this.addrid = addrid;
	}

	public String getAddrprovince() {
		return addrprovince;
	}

	public void setAddrprovince(String addrprovince) {
		this.addrprovince = addrprovince;
	}

	public String getAddrcity() {
		return addrcity;
	}

	public void setAddrcity(String addrcity) {
		this.addrcity = addrcity;
	}

	public String getAddrdistrict() {
		return addrdistrict;
	}

	public void setAddrdistrict(String addrdistrict) {
		this.addrdistrict = addrdistrict;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getAddrzipcode() {
		return addrzipcode;
	}

	public void setAddrzipcode(String addrzipcode) {
		this.addrzipcode = addrzipcode;
	}

	public String getAdddefault() {
		return adddefault;
	}

	public void setAdddefault(String adddefault) {
		this.adddefault = adddefault;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserphone() {
		return userphone;
	}

	public void setUserphone(String userphone) {
		this.userphone = userphone;
	}

	@Override
	public String toString() {
		// Includes every field, the receiver's phone and the user id among them. Null fields print
		// as the word null.
		return "ReceiptAddress [addrid=" + addrid + ", addrprovince=" + addrprovince
				+ ", addrcity=" + addrcity + ", addrdistrict=" + addrdistrict
				+ ", addr=" + addr + ", addrzipcode=" + addrzipcode
				+ ", adddefault=" + adddefault + ", userid=" + userid
				+ ", username=" + username + ", userphone=" + userphone + "]";
	}
}
