/*
 * Groups the Product2 entries listed under one location and date span.
 */
package com.minedor.susugo.model;

import java.util.List;

public class OneRoute  {
    public String preorderlocation;
    public String preorderstartdate;
    public String preorderenddate;
    public List<Product2> orderlist;
}
