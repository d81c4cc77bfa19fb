/*
 * Holds one page of a followed-user list, with the current page number and the total page count.
 */
package com.minedor.susugo.model;

import java.util.List;

public class AttUserInfos {
	public List<OtherUser> followlist;
	public int curPage;// 当前第几页。
	public int pageCount;// 总页数。
}
