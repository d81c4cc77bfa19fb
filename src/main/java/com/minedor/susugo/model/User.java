/*
 * Plain data holder for a registered user. Every attribute is a public String field that is read
 * and written directly, and there is one default shipping address object; a flag-driven
 * constructor can fill in fixed sample values, and toString joins the fields into one line.
 */
package com.minedor.susugo.model;

/**
 * 注册用户类
 */
public class User {

	// 用户ID
	public String userid;
	// 微信条码
	public String userlongid;
	// 用户头像路径
	public String userhead;
	// 用户密码
	public String userpass;
	// 用户昵称
	public String usernickname;
	// 用户类型
	public String usertype;
	// 注册方式
	public String userregistration;
	// 用户身份状态
	public String useridentitystatus;
	// 登陆状态
	public String userloginstatus;
	// 注册邮箱
	public String usermail;
	// 注册电话
	public String userphone;
	// 鲜花数
	public String userflower;
	// 所在位置
	public String userposition;
	// 关注人数
	public String attentionnum;
	// 被关注数
	public String attuseridbynum;
	// 用户总消息数
	public String usermsgid;
	public String usernote;// 商家公告

	/**
	 * 收货地址
	 */
	public ReceiptAddress defaultAddr; 
	

	/**
	 * Leaves every field null, including defaultAddr, so callers must fill in whatever they later
	 * read.
	 */
	public User() {

	}

	// 产生测试数据
	public User(boolean istest) {
		// Only a true flag fills the fields; with false the object matches the no-argument one,
		// and attentionnum, attuseridbynum, usermsgid, usernote and defaultAddr stay null either
		// way.
		if (istest) {
			userid = "OnePrimaryKey";
			userlongid = "tester@mail.example";
			userhead = "http://203.0.113.10:8080/tomcat.gif";
			userpass = "someDM5DigestText";
			usernickname = "lovelyTester";
			usertype = "buyer";
			userregistration = "phone";
			useridentitystatus = "common";
			userloginstatus = "online";
			usermail = "tester@mail.example";
			userphone = "13800000000";
			userflower = "123456789";
			userposition = "someWhere";
		}
	}

	@Override
	public String toString() {
		return "User [userid=" + userid + ", userlongid=" + userlongid
				+ ", userhead=" + userhead + ", userpass=" + userpass
				+ ", usernickname=" + usernickname + ", usertype=" + usertype
				+ ", userregistration=" + userregistration
				+ ", useridentitystatus=" + useridentitystatus
				+ ", userloginstatus=" + userloginstatus + ", usermail="
				+ usermail + ", userphone=" + userphone + ", userflower="
				+ userflower + ", userposition=" + userposition
				+ ", attentionnum=" + attentionnum + ", attuseridbynum="
				+ attuseridbynum + ", usermsgid=" + usermsgid + ", defaultAddr="
				+ defaultAddr + "]";
	}

}
