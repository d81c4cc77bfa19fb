/*
 * Login record that pairs the name and password with the session id returned by the server, an
 * update time and a User object.
 */
package com.minedor.susugo.model;

public class DBUser {
	public String username;// 登录名
	public String userpass;// 登录密码
	public String lastsession;// 登录成功以后后台返回的sessionid。
	public String lastupdatetime;// 最后更新时间
	public String is_usernameandpass_match;
	public User user;// 对象
}
