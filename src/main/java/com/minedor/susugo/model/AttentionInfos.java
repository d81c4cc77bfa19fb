/*
 * Holds one page of followed Product2 items, with the current page number and the total page
 * count.
 */
package com.minedor.susugo.model;

import java.util.List;

public class AttentionInfos {
    public List<Product2> attentlist;
    public int curPage;// 当前第几页。
    public int pageCount;// 总页数。
}
