/*
 * Stand-in replacement of the app's market backend, for running and testing the app; it is not
 * the real server. This part keeps the order details (predetail/*) in memory: booking (00901),
 * grabbing (00902), cancelling with the quantity given back (a revoked booking, 00906, leaves the
 * buyer's list, which has no row state for it), price changes, reminders (passed to
 * MarketServer.onOrderMessage), shipping, receipt, the buyer and seller lists and statistics,
 * and payment: payment/sign.do returns the Alipay order string, and payment/notify.do (the hook
 * the payment stand-in calls once a payment is made) moves 00902 -> 00903/00904 and 00904 -> 00903.
 */
package market;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static market.MarketServer.*;

final class Orders {
    private static final Set<String> OPEN = Set.of("00901", "00902", "00903", "00904", "00905");
    private final MarketServer m;
    final Map<String, JsonObject> orders = new LinkedHashMap<>();
    final List<JsonObject> messages = new ArrayList<>();
    private int next = 1, nextMsg = 1;

    Orders(MarketServer m) { this.m = m; }

    void routes(Map<String, Action> r) {
        r.put("predetail/makeorder", this::book);
        r.put("predetail/rushorder", this::grab);
        r.put("predetail/querypredetailpredetailid", q -> ok("detailinfo", view(order(need(q, "predetailid")))));
        r.put("predetail/cancelorderdetail", this::cancel);
        r.put("predetail/updatepredetailprice", q -> {
            JsonObject o = order(need(q, "predetailid"));
            double price = money(num(q, "predetailprice"));
            if (!"00902".equals(str(o, "processingstate"))) throw error("只有待付款订单可以改价");
            if (price <= 0 || ("01202".equals(str(o, "paymentway")) && price <= num(o, "preorderdeposit")))
                throw error("价格不合法");
            o.addProperty("predetailprice", price);
            return ok();
        });
        r.put("predetail/reminddelivery", this::remind);
        r.put("predetail/sendoutgoods", q -> {
            JsonObject o = order(need(q, "predetailid"));
            step(o, "00903", "00905");
            o.addProperty("predetailexpressno", need(q, "predetailexpressno"));
            o.addProperty("predetaillogistics", need(q, "predetaillogistics"));
            return ok();
        });
        r.put("predetail/confirmreceipt", q -> {
            JsonObject o = order(need(q, "predetailid"));
            String buyer = str(q, "usersid");
            if (buyer != null && !buyer.equals(str(o, "usersid"))) throw error("只有买家可以确认收货");
            step(o, "00905", "00907");
            o.addProperty("isevaluation", "00202");
            return ok();
        });
        r.put("predetail/querypredetailbuyerskey", q -> {
            String uid = need(q, "userid"), done = str(q, "completionstatus", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : reversed(orders.values()))
                if (uid.equals(str(o, "usersid")) && !"00906".equals(str(o, "processingstate"))
                        && (done.isEmpty() || done.equals(str(o, "completionstatus"))))
                    rows.add(view(o));
            JsonObject res = ok();
            res.add("list", array(page(rows, q, res)));
            return res;
        });
        r.put("predetail/querypredetailsorderkey", q -> {
            String uid = need(q, "userid");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : reversed(m.products.products.values()))
                if (uid.equals(str(p, "preordersperson")) && !"00805".equals(str(p, "preorderstatus")))
                    rows.add(m.products.view(p, null));
            JsonObject res = ok();
            res.add("list", Products.groups(page(Products.byTrip(rows), q, res), "predetaillist"));
            return res;
        });
        r.put("predetail/querypredetailsellerkey", q -> {
            String uid = need(q, "userid"), st = str(q, "processingstate", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : reversed(orders.values()))
                if (uid.equals(seller(o)) && (st.isEmpty() || st.equals(str(o, "processingstate")))) rows.add(view(o));
            JsonObject res = ok();
            res.add("list", Products.groups(page(Products.byTrip(rows), q, res), "predetaillist"));
            return res;
        });
        r.put("predetail/querypresaleordersusers", q -> {
            JsonObject p = m.products.product(need(q, "preorderid"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : orders.values()) {
                if (!str(p, "preorderid").equals(str(o, "preorderid"))) continue;
                JsonObject d = new JsonObject();
                d.addProperty("userhead", m.users.head(str(o, "usersid")));
                d.addProperty("usernickname", m.users.nick(str(o, "usersid")));
                d.addProperty("predetailqty", str(o, "predetailqty"));
                d.addProperty("predetailid", str(o, "predetailid"));
                d.addProperty("processingstate", str(o, "processingstate"));
                rows.add(d);
            }
            JsonObject res = ok("orderinfo", m.products.view(p, null));
            res.add("detailList", array(rows));
            return res;
        });
        r.put("predetail/querypresaleordersdetails", q -> {
            JsonObject p = m.products.product(need(q, "preorderid"));
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JsonObject o : orders.values())
                if (str(p, "preorderid").equals(str(o, "preorderid")) && !"00901".equals(str(o, "processingstate")))
                    counts.merge(str(o, "processingstate"), 1, Integer::sum);
            List<JsonObject> rows = new ArrayList<>();
            counts.forEach((st, n) -> {
                JsonObject d = new JsonObject();
                d.addProperty("processingstate", st);
                d.addProperty("orderdetailsum", String.valueOf(n));
                d.addProperty("preorderid", str(p, "preorderid"));
                rows.add(d);
            });
            JsonObject res = ok("orderinfo", m.products.view(p, null));
            res.add("detailList", array(rows));
            return res;
        });
        r.put("predetail/querypredetailbyorderid", q -> {
            String pid = need(q, "preorderid"), st = str(q, "processingstate", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject o : reversed(orders.values()))
                if (pid.equals(str(o, "preorderid")) && (st.isEmpty() || st.equals(str(o, "processingstate")))) rows.add(view(o));
            JsonObject res = ok();
            res.add("list", array(page(rows, q, res)));
            return res;
        });
        r.put("payment/sign", this::sign);
        r.put("payment/notify", q -> paid(order(need(q, "out_trade_no")), str(q, "total_fee")));
    }

    JsonObject order(String id) {
        JsonObject o = id == null ? null : orders.get(id);
        if (o == null) throw error("订单不存在");
        return o;
    }

    boolean hasOpenOrders(String pid) {
        for (JsonObject o : orders.values())
            if (pid.equals(str(o, "preorderid")) && OPEN.contains(str(o, "processingstate"))) return true;
        return false;
    }

    private String seller(JsonObject o) {
        JsonObject p = m.products.products.get(str(o, "preorderid"));
        return p == null ? "" : str(p, "preordersperson");
    }

    /** Product fields overlaid with the order's own; usernickname/userhead are the buyer's. */
    JsonObject view(JsonObject o) {
        JsonObject p = m.products.products.get(str(o, "preorderid"));
        JsonObject v = p == null ? new JsonObject() : m.products.view(p, null);
        o.entrySet().forEach(e -> v.add(e.getKey(), e.getValue().deepCopy()));
        v.addProperty("usernickname", m.users.nick(str(o, "usersid")));
        v.addProperty("userhead", m.users.head(str(o, "usersid")));
        if (p != null) v.addProperty("sellersnickname", m.users.nick(str(p, "preordersperson")));
        return v;
    }

    private JsonObject newOrder(JsonObject p, String buyer, int qty) {
        JsonObject o = new JsonObject();
        o.addProperty("predetailid", String.valueOf(next++));
        o.addProperty("preorderid", str(p, "preorderid"));
        o.addProperty("usersid", buyer);
        o.addProperty("predetailqty", qty);
        o.addProperty("predetaildata", now());
        o.addProperty("predetailtype", str(p, "preorderstatus"));
        o.addProperty("completionstatus", "01102");
        o.addProperty("isevaluation", "00202");
        o.addProperty("flowerqty", "0");
        o.addProperty("commoditytitle", str(p, "commoditytitle"));
        for (String k : new String[]{"predetailaddress", "userphone", "username", "postcode", "predetailnote",
                "predetaillogistics", "predetailexpressno"}) o.addProperty(k, "");
        orders.put(str(o, "predetailid"), o);
        return o;
    }

    private String buyer(JsonObject q, JsonObject p) {
        String buyer = str(m.users.user(need(q, "usersid")), "userid");
        if (buyer.equals(str(p, "preordersperson"))) throw error("不能购买自己的宝贝");
        return buyer;
    }

    private static void add(JsonObject p, String k, int d) { p.addProperty(k, integer(p, k) + d); }

    private JsonObject book(JsonObject q) {
        JsonObject p = m.products.product(need(q, "preorderid"));
        String buyer = buyer(q, p);
        int qty = integer(q, "predetailqty");
        if (!"00801".equals(str(p, "preorderstatus"))) throw error("该宝贝当前不可预订");
        if (qty <= 0) throw error("数量不正确");
        if (qty > integer(p, "commodityqtyrqty")) throw error("库存不足，剩余" + integer(p, "commodityqtyrqty"));
        JsonObject o = newOrder(p, buyer, qty);
        o.addProperty("processingstate", "00901");
        o.addProperty("predetailprice", num(p, "preunitprice"));
        o.addProperty("paymentway", str(p, "paymentway"));
        o.addProperty("preorderdeposit", num(p, "preorderdeposit"));
        add(p, "commodityhqty", qty);
        add(p, "commodityqtyrqty", -qty);
        JsonObject res = ok();
        res.addProperty("predetailid", str(o, "predetailid"));
        return res;
    }

    private JsonObject grab(JsonObject q) {
        JsonObject p = m.products.product(need(q, "preorderid"));
        String buyer = buyer(q, p);
        int qty = integer(q, "predetailqty");
        if (!"00802".equals(str(p, "preorderstatus"))) throw error("该宝贝当前不可抢订");
        if (qty <= 0) throw error("数量不正确");
        if (qty > integer(p, "buyingrqty")) throw error("库存不足，剩余" + integer(p, "buyingrqty"));
        JsonObject o = null;
        for (JsonObject b : orders.values())
            if (buyer.equals(str(b, "usersid")) && str(p, "preorderid").equals(str(b, "preorderid"))
                    && "00901".equals(str(b, "processingstate"))) { o = b; break; }
        if (o == null) o = newOrder(p, buyer, qty);
        o.addProperty("predetailqty", qty);
        o.addProperty("predetailtype", "00802");
        o.addProperty("processingstate", "00902");
        o.addProperty("predetailprice", num(p, "buyingunitprice"));
        o.addProperty("paymentway", str(p, "paymentway"));
        o.addProperty("preorderdeposit", "01202".equals(str(p, "paymentway")) ? num(p, "preorderdeposit") : 0);
        for (String k : new String[]{"predetailaddress", "userphone", "username", "postcode", "predetailnote"})
            o.addProperty(k, str(q, k, ""));
        add(p, "buyinghqty", qty);
        add(p, "buyingrqty", -qty);
        return ok("predetail", view(o));
    }

    private JsonObject cancel(JsonObject q) {
        JsonObject o = order(need(q, "predetailid"));
        JsonObject p = m.products.products.get(str(o, "preorderid"));
        int qty = integer(o, "predetailqty");
        String st = str(o, "processingstate");
        if (st.equals("00901")) {
            o.addProperty("processingstate", "00906");
            if (p != null) { add(p, "commodityhqty", -qty); add(p, "commodityqtyrqty", qty); }
        } else if (st.equals("00902")) {
            o.addProperty("processingstate", "00908");
            if (p != null) {
                add(p, "buyinghqty", -qty);
                add(p, "buyingrqty", qty);
            }
        } else throw error("订单当前状态不能取消");
        if (str(q, "predetailnote") != null) o.addProperty("predetailnote", str(q, "predetailnote"));
        o.addProperty("completionstatus", "01101");
        return ok();
    }

    private void step(JsonObject o, String from, String to) {
        if (!from.equals(str(o, "processingstate"))) throw error("订单状态不正确");
        o.addProperty("processingstate", to);
        if (to.equals("00907")) o.addProperty("completionstatus", "01101");
    }

    private JsonObject remind(JsonObject q) {
        JsonObject o = order(need(q, "predetailid"));
        String from = str(m.users.user(need(q, "sendUserid")), "userid");
        String to = str(m.users.user(need(q, "toUserid")), "userid");
        String type = str(q, "msgtype", "");
        String text = switch (type) {
            case "02201" -> "卖家提醒您支付定金";
            case "02202" -> "卖家提醒您付款";
            case "02203" -> "卖家提醒您支付尾款";
            case "02204" -> "买家提醒您发货";
            default -> "订单提醒";
        };
        JsonObject v = view(o);
        JsonObject msg = new JsonObject();
        msg.addProperty("instancemsgid", String.valueOf(nextMsg++));
        msg.addProperty("instancemsgfrom", from);
        msg.addProperty("instancemsgfromnickname", str(q, "sellersnickname", m.users.nick(from)));
        msg.addProperty("instancemsgto", to);
        msg.addProperty("instancemsgtonickname", str(q, "usernickname", m.users.nick(to)));
        msg.addProperty("instancemsgtype", str(q, "instancemsgtype", ""));
        msg.addProperty("instancemsgobj", str(q, "instancemsgobj", "01702"));
        msg.addProperty("instancemsgop", str(o, "predetailid"));
        msg.addProperty("instancemsgmessage", text + "：" + str(v, "commoditytitle", ""));
        msg.addProperty("instancemsgimg", str(v, "preimgposition", ""));
        msg.addProperty("instancemsgdate", now());
        msg.addProperty("instancemsgstatus", "0");
        messages.add(msg);
        onOrderMessage.accept(to, msg.deepCopy());
        return ok();
    }

    /** Amount due now, or -1 when the order is not waiting for a payment. */
    private static double due(JsonObject o) {
        double price = num(o, "predetailprice"), dep = num(o, "preorderdeposit");
        int qty = integer(o, "predetailqty");
        String st = str(o, "processingstate"), way = str(o, "paymentway");
        if (st.equals("00902")) return money((way.equals("01202") ? dep : price) * qty);
        if (st.equals("00904")) return money((price - dep) * qty);
        return -1;
    }

    private static double checkAmount(JsonObject o, String fee) {
        double due = due(o);
        if (due < 0) throw error("订单当前不需要付款");
        if (fee != null && !fee.trim().isEmpty() && Math.abs(Double.parseDouble(fee.trim()) - due) > 0.011)
            throw error("金额不符，应付" + String.format("%.2f", due));
        return due;
    }

    private JsonObject sign(JsonObject q) throws Exception {
        JsonObject o = order(need(q, "out_trade_no"));
        double due = checkAmount(o, str(q, "total_fee"));
        String content = "partner=\"" + m.conf("market.alipay.partner", "2088000000000000") + "\""
                + "&seller_id=\"" + m.conf("market.alipay.seller", "pay@market.example") + "\""
                + "&out_trade_no=\"" + str(o, "predetailid") + "\""
                + "&subject=\"" + str(q, "subject", "market") + "\""
                + "&body=\"" + str(q, "body", "market") + "\""
                + "&total_fee=\"" + String.format("%.2f", due) + "\""
                + "&notify_url=\"" + m.publicBase() + "/market/business/payment/notify.do\""
                + "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\"&return_url=\"m.alipay.com\"";
        // The sign here is a plain SHA-256 digest of the order string, Base64-encoded and then
        // URL-encoded, made with no key, whereas Alipay's sign_type "RSA" means an RSA signature
        // of that string made with the merchant's private key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
        String sign = URLEncoder.encode(Base64.getEncoder().encodeToString(digest), StandardCharsets.UTF_8);
        JsonObject res = ok();
        res.addProperty("msg", content + "&sign=\"" + sign + "\"&sign_type=\"RSA\"");
        return res;
    }

    private JsonObject paid(JsonObject o, String fee) {
        checkAmount(o, fee);
        boolean deposit = "00902".equals(str(o, "processingstate")) && "01202".equals(str(o, "paymentway"));
        o.addProperty("processingstate", deposit ? "00904" : "00903");
        JsonObject res = ok();
        res.addProperty("processingstate", str(o, "processingstate"));
        return res;
    }
}
