package com.minedor.susugo.model;

import android.util.Log;

/**
 * Every field holds the raw string as received, unlike the typed fields of Product.
 */
public class Product2 { 
    private static final String TAG = "Product2";
    public boolean showRouteCard = false; //是否根据一样的路线和日期，呈现卡片式布局。
    public String preorderid;// 主键。
    public String commoditytitle;// 标题
    public String commoditydes;// 花详情
    public String commoditytype;// 类型 ID
    public String commodityqty;// 数量
    public String paymentway;// 支付方式ID
    public String preunitprice;// 预报单单价
    public String preorderdeposit;// 预报定金
    public String preorderstartdate;// 预报开始时间
    public String preorderenddate;// 预报结束日期
    public String preorderstatus;// 预报状态ID
    public String preordersperson;// 销售人
    public String preorderdate;// 预报定单时间
    public String preorderlocation;// 预报定单位置文字描述。
    public String buyingunitprice;// 购买单单价
    public String buyingenddate;// 过期日期
    public String buyingqty;// 购买数量。
    public String buyinghqty;// 处理中数量
    public String buyingrqty;// 剩余数量
    public String commodityhqty;// 处理中数量
    public String commodityqtyrqty;// 剩余数量
    public String preimgposition;
    public String preordergeo;//路线坐标
    public String preorderway;// 预报方式 01801 代购 01802 寄送入库 01803 本地
    public String userhead;// 购买人头像
    public String usernickname;// 购买人昵称
    public String userflower;// 已有花朵数量
    public String[] imglist;// 图片链接列表
    
    public String attentionid;//收藏主键（收藏表）
    
    //逻辑： 两条路线之间相等的情况：1日期相同，2路线相同。
    public boolean routeEquals(Product2 product2) {
        Log.e(TAG, this.preorderstartdate);

        boolean b = false;

        // Only the text before the first space is compared, so two different times on the same day
        // still match. If either start date has no space, the result is false.
        if(this.preorderstartdate.indexOf(" ")>=0 &&
                product2.preorderstartdate.indexOf(" ")>=0){
            String myTime1 = this.preorderstartdate.substring(0,this.preorderstartdate.indexOf(" "));
            String youTime1 = product2.preorderstartdate.substring(0,product2.preorderstartdate.indexOf(" "));

            if(myTime1.equals(youTime1)){
                // Reached only when the start dates match. The end dates are compared by the text
                // before the first space, or whole when they have no time part.
                String myTime2 = this.preorderenddate.split(" ")[0];
                String youTime2 = product2.preorderenddate.split(" ")[0];
                if(myTime2.equals(youTime2)){
                    // this.preorderlocation must not be null. A null location on product2 simply
                    // gives false.
                    b = this.preorderlocation.equals(product2.preorderlocation);
                }
            }
        }

        return b;
    }
    
    @Override
    public String toString() {
        return "Product2 ["
                + "主键=" + preorderid
                + ", 标题=" + commoditytitle
                + ", 开始时间=" + preorderstartdate
                + ", 结束时间=" + preorderenddate
                + ", 待发布状态=" + preorderstatus
                + "]";
    }
    
    public String getYear() {
        // The year is taken from the end date: the text before its first '-'.
        String result = this.preorderenddate.split("-")[0];
        System.out.println(result);
        return result;
    }
    
    public String getDate() {
        // The start part is the text between the first '-' and the first space, so "yyyy-MM-dd
        // hh:mm" gives "MM-dd".
        String start = preorderstartdate.substring(
                preorderstartdate.indexOf("-") + 1,
                preorderstartdate.indexOf(" "));

        String end = preorderenddate.substring(
                preorderenddate.indexOf("-") + 1,
                preorderstartdate.indexOf(" "));

        // Every '-' in the joined range becomes '.', so "MM-dd~MM-dd" turns into "MM.dd~MM.dd".
        String result = (start+"~"+end).replaceAll("-", ".");
        System.out.println(result);
        return result;
    }
}
