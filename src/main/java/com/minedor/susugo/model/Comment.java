/*
 * Serializable record of one buyer comment: the date, the note text, the buyer's nickname and
 * avatar.
 */
package com.minedor.susugo.model;

import java.io.Serializable;

public class Comment implements Serializable {
	public String flowerlogdate;// 日期
	public String flowerlognote;// 评论
	public String buyernickname;// 购买人昵称
	public String userhead;// 购买人头像。
}
