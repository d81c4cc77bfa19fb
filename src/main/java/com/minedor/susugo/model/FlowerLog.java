/*
 * Holds one page of flower-log entries with paging fields. OneFlowerLog is a non-static inner
 * class, so code that creates it directly needs an enclosing FlowerLog, and every field, even the
 * quantity, is a String.
 */
package com.minedor.susugo.model;

import java.util.List;

public class FlowerLog {
	public List<OneFlowerLog> flowerloglist;
	public int curPage;// 当前第几页。
	public int pageCount;// 总页数。

	public class OneFlowerLog {
		public String flowerlogid; // 主键。
		public String predetailid; // 订单ID。
		public String buyersid; // 买家。
		public String flowerlogdate; // 花朵流水日期。
		public String flowerqty; // 花朵流水数量。
		public String buyernickname; // 买家昵称
	}
}
