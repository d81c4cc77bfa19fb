package com.minedor.susugo.model;

/**
 * follow holds "1" or "0" as a string, so compare it as text, not as a number.
 */
public class OtherUser {
	public String usernickname;// 购买人昵称
	public String userhead;// 头像
	public String attuseridby;// 关注的用户id。
	public String attuserid;// 被关注的用户id。
	public String follow;// 关注标有 1 = 关注； 0 = 取消关注。
	public String attid;
	public String attuseridbynum;// 用户啦啦号。
	public String attuseridnum;// 用户啦啦号。
	public boolean isNowFocusd;
}
