/*
 * Holds one page of OneRoute groups, with the current page and the total page count.
 */
package com.minedor.susugo.model;

import java.util.List;

public class MyProductInfos {
	public List<OneRoute> list;
	public int curPage;// 当前第几页。
	public int pageCount;// 总页数。
}
