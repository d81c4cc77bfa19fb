/*
 * Stand-in replacement of the app's market backend, for running and testing the app; it is not
 * the real server. This part keeps the products (presale orders, presaleorders/*) in memory:
 * publishing presale (00801), grab (00802) and draft (00805) items, editing and converting them,
 * the home feed with its filters and paging, product detail, a seller's products grouped by trip,
 * taking a product off sale (00806), deleting it, and the seller's trips.
 */
package market;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static market.MarketServer.*;

/**
 * Keeps every product as a JsonObject in an insertion-ordered map, keyed by a preorderid taken
 * from a counter, and serves the presaleorders routes over it. Publishing and editing both go
 * through apply, which merges request fields into the stored object, recomputes the remaining
 * quantities and then validates by status. view turns a stored product into what the client reads:
 * seller details from Users, image URLs from the images part and the collect flag from Social. The
 * listing routes filter the map, call view on each row and then page; the seller listing also
 * regroups rows by trip through byTrip and groups.
 */
final class Products {
    /**
     * apply copies these keys as trimmed text; a key missing from the request keeps its stored
     * value, or becomes "" on a new product.
     */
    private static final String[] TEXT = {"commoditytitle", "commoditydes", "commoditytype", "preorderlocation",
            "preorderway", "preordergeo", "paymentway", "buyingenddate"};
    private static final String[] INTS = {"commodityqty", "buyingqty"};
    private static final String[] MONEY = {"preunitprice", "buyingunitprice", "preorderdeposit"};
    /**
     * Names that region maps to 01903; matching is exact, so any other spelling falls through to
     * the default code.
     */
    private static final Set<String> ASIA = Set.of("日本", "韩国", "泰国", "新加坡", "马来西亚", "印度尼西亚", "印尼",
            "菲律宾", "越南", "印度", "香港", "中国香港", "台湾", "中国台湾", "澳门", "中国澳门", "柬埔寨", "尼泊尔",
            "斯里兰卡", "马尔代夫", "阿联酋", "迪拜", "以色列", "土耳其", "缅甸", "老挝", "蒙古", "朝鲜", "中国");
    private static final Set<String> EUROPE = Set.of("法国", "德国", "意大利", "英国", "西班牙", "葡萄牙", "瑞士",
            "荷兰", "比利时", "奥地利", "瑞典", "挪威", "丹麦", "芬兰", "希腊", "捷克", "波兰", "匈牙利", "爱尔兰",
            "俄罗斯", "冰岛", "卢森堡", "摩纳哥", "瑞士联邦");

    private final MarketServer m;
    /**
     * Keyed by preorderid; iteration follows publishing order, and the listing routes walk it
     * through reversed(...).
     */
    final Map<String, JsonObject> products = new LinkedHashMap<>();
    /**
     * Ids are never reused, and a publish that apply rejects still uses one up.
     */
    private int next = 1;

    Products(MarketServer m) { this.m = m; }

    void routes(Map<String, Action> r) {
        r.put("presaleorders/presellpresaleorders", q -> publish(q, null));
        // The grab and draft routes force the status, so any preorderstatus in the request is
        // ignored.
        r.put("presaleorders/panicbuyingpresaleorders", q -> publish(q, "00802"));
        r.put("presaleorders/staypostedpresaleorders", q -> publish(q, "00805"));
        r.put("presaleorders/updatepresaleorders", this::update);
        r.put("presaleorders/querypresaleorderskey", this::feed);
        // userid is optional; without it view sets isattention to 0.
        r.put("presaleorders/querypresaleorderbyid", q ->
                ok("preorderinfo", view(product(need(q, "preorderid")), str(q, "userid"))));
        r.put("presaleorders/querypresaleorderuserid", q -> {
            // Drafts (00805) are listed only when the viewer is the seller; off-sale items (00806)
            // are still listed.
            String seller = need(q, "preordersperson"), viewer = str(q, "usersid", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : reversed(products.values()))
                if (seller.equals(str(p, "preordersperson")) && (seller.equals(viewer) || !"00805".equals(str(p, "preorderstatus"))))
                    rows.add(view(p, viewer));
            JsonObject o = ok();
            // Rows are regrouped by trip before paging and wrapped into trip groups after it, so
            // paging counts products, not trips.
            o.add("list", groups(page(byTrip(rows), q, o), "orderlist"));
            return o;
        });
        r.put("presaleorders/revocationOrder", q -> {
            // Off-sale is only a status change: the product stays in the map, drops out of the
            // feed, and update refuses further edits.
            product(need(q, "preorderid")).addProperty("preorderstatus", "00806");
            return ok();
        });
        r.put("presaleorders/cancelorder", q -> {
            JsonObject p = product(need(q, "preorderid"));
            // Deletion is refused while Orders reports open orders for the product; otherwise the
            // product is removed outright and later lookups fail.
            if (m.orders.hasOpenOrders(str(p, "preorderid"))) throw error("该宝贝还有未完成的订单，不能删除");
            products.remove(str(p, "preorderid"));
            return ok();
        });
    }

    JsonObject product(String id) {
        // A null id and an unknown id give the same Fail.
        JsonObject p = id == null ? null : products.get(id);
        if (p == null) throw error("宝贝不存在");
        return p;
    }

    /** The product as the client reads it: seller info, image URLs and the viewer's collect flag. */
    JsonObject view(JsonObject p, String viewer) {
        // Works on a deep copy, so the added display fields never reach the stored product; the
        // stored key list is replaced by imglist URLs.
        JsonObject v = p.deepCopy();
        v.remove("images");
        String seller = str(p, "preordersperson");
        // find gives null for an unknown seller, so the seller fields fall back to "" and "0"
        // instead of failing.
        JsonObject u = m.users.find(seller);
        v.addProperty("usernickname", u == null ? "" : str(u, "usernickname", ""));
        v.addProperty("userhead", u == null ? "" : str(u, "userhead", ""));
        v.addProperty("userflower", u == null ? "0" : str(u, "userflower", "0"));
        JsonArray imgs = new JsonArray();
        p.getAsJsonArray("images").forEach(e -> imgs.add(m.images.url(e.getAsString())));
        v.add("imglist", imgs);
        // The first image URL doubles as the cover; with no images the cover is "".
        v.addProperty("preimgposition", imgs.isEmpty() ? "" : imgs.get(0).getAsString());
        // The feed passes a null viewer, so feed rows always carry isattention 0.
        v.addProperty("isattention", viewer != null && m.social.collected(viewer, str(p, "preorderid")) ? 1 : 0);
        return v;
    }

    private JsonObject publish(JsonObject q, String forced) {
        String seller = str(q, "preordersperson");
        // Without preordersperson the seller comes from the session; an unknown session gives
        // null, which user() below rejects.
        if (seller == null || seller.isEmpty()) seller = m.users.sessionUser(str(q, "userSessionID", ""));
        seller = str(m.users.user(seller), "userid");
        String status = forced != null ? forced : str(q, "preorderstatus", "00801");
        // The plain publish route accepts only 00801 or 00805, so 00802 is reached only through
        // its own route or through update.
        if (forced == null && !status.equals("00801") && !status.equals("00805")) throw error("宝贝状态无效: " + status);
        JsonObject p = new JsonObject();
        p.addProperty("preorderid", String.valueOf(next++));
        p.addProperty("preordersperson", seller);
        p.addProperty("preorderdate", now());
        // These counters start at 0, so the first apply sets the remaining quantities equal to the
        // totals.
        p.addProperty("commodityhqty", 0);
        p.addProperty("buyinghqty", 0);
        p.add("images", new JsonArray());
        // apply may throw a Fail; the product goes into the map only after it returns, so a
        // rejected publish stores nothing.
        apply(p, q, status);
        products.put(str(p, "preorderid"), p);
        JsonObject o = ok();
        o.addProperty("preorderid", str(p, "preorderid"));
        return o;
    }

    private JsonObject update(JsonObject q) {
        JsonObject p = product(need(q, "preorderid"));
        // A request without preorderstatus keeps the current status.
        String old = str(p, "preorderstatus"), status = str(q, "preorderstatus", old);
        // An off-sale item cannot be edited, and a 00802 item must stay 00802; other items may
        // move among 00801, 00802 and 00805, e.g. a 00805 draft can be published as 00801.
        if (old.equals("00806")) throw error("宝贝已下架，不能修改");
        if (!Set.of("00801", "00802", "00805").contains(status)) throw error("宝贝状态无效: " + status);
        if (old.equals("00802") && !status.equals("00802")) throw error("抢订宝贝不能改回预订");
        // apply changes p field by field before it validates, so the deep copy is put back under
        // the same id when an edit is rejected.
        JsonObject backup = p.deepCopy();
        try {
            apply(p, q, status);
        } catch (Fail f) {
            products.put(str(p, "preorderid"), backup);
            throw f;
        }
        JsonObject o = ok();
        o.addProperty("preorderid", str(p, "preorderid"));
        return o;
    }

    /** Copies the seller-editable fields, recomputes what is left, then validates. */
    private void apply(JsonObject p, JsonObject q, String status) {
        for (String k : TEXT) {
            String s = str(q, k);
            if (s != null) p.addProperty(k, s.trim());
            else if (!p.has(k)) p.addProperty(k, "");
        }
        // Defaults are applied after trimming, so a blank value counts as not given.
        if (str(p, "paymentway").isEmpty()) p.addProperty("paymentway", "01201");
        if (str(p, "preorderway").isEmpty()) p.addProperty("preorderway", "01801");
        // A number is overwritten only when the request carries its key, so a partial update keeps
        // the other numbers.
        for (String k : INTS) if (q.has(k) || !p.has(k)) p.addProperty(k, integer(q, k));
        for (String k : MONEY) if (q.has(k) || !p.has(k)) p.addProperty(k, money(num(q, k)));
        // The day part of preorderdate gives the default start and end date, at midnight.
        String day = str(p, "preorderdate").substring(0, 10);
        for (String k : new String[]{"preorderstartdate", "preorderenddate"}) {
            String s = str(q, k);
            // A value counts only when it starts with year-month-day digits; anything else keeps
            // the stored or default date without an error.
            if (s != null && s.trim().matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) p.addProperty(k, date(s.trim()));
            else if (!p.has(k)) p.addProperty(k, day + " 00:00:00.0");
        }
        String keys = str(q, "imgkeys");
        // Only a non-blank imgkeys replaces the images; keys are split on '_' and blank pieces
        // dropped, e.g. "a__b_" gives [a, b].
        if (keys != null && !keys.trim().isEmpty()) {
            JsonArray imgs = new JsonArray();
            for (String k : keys.split("_")) if (!k.trim().isEmpty()) imgs.add(k.trim());
            p.add("images", imgs);
        }
        p.addProperty("preorderstatus", status);
        // Remaining counts are clamped at 0, e.g. commodityqty 5 with commodityhqty 7 gives 0, not
        // -2.
        p.addProperty("commodityqtyrqty", Math.max(0, integer(p, "commodityqty") - integer(p, "commodityhqty")));
        p.addProperty("buyingrqty", Math.max(0, integer(p, "buyingqty") - integer(p, "buyinghqty")));
        // Drafts skip every check, so they may be saved without a title, quantity or price.
        if (status.equals("00805")) return;
        if (str(p, "commoditytitle").isEmpty()) throw error("请填写宝贝标题");
        if (status.equals("00801") && (integer(p, "commodityqty") <= 0 || num(p, "preunitprice") <= 0))
            throw error("请填写预订数量和价格");
        if (status.equals("00802")) {
            if (integer(p, "buyingqty") <= 0 || num(p, "buyingunitprice") <= 0) throw error("请填写抢订数量和价格");
            String way = str(p, "paymentway");
            if (!way.equals("01201") && !way.equals("01202")) throw error("支付方式无效");
            // With buyingunitprice 100, a deposit of 30 passes, while 0 or 100 is rejected.
            if (way.equals("01202") && (num(p, "preorderdeposit") <= 0 || num(p, "preorderdeposit") >= num(p, "buyingunitprice")))
                throw error("定金必须大于0且小于全款");
        }
    }

    /**
     * Keeps the text before the first space or 'T', splits it on '-', pads month and day to two
     * digits (3 becomes 03) and sets the time to midnight.
     */
    private static String date(String s) {
        String[] d = s.split("[ T]")[0].split("-");
        return String.format("%s-%02d-%02d 00:00:00.0", d[0], Integer.parseInt(d[1]), Integer.parseInt(d[2]));
    }

    /**
     * An exact set lookup; any other name, including "", gets 01904.
     */
    static String region(String country) {
        if (ASIA.contains(country)) return "01903";
        if (EUROPE.contains(country)) return "01902";
        return "01904";
    }

    private JsonObject feed(JsonObject q) {
        String follower = str(q, "attuserid", ""), country = str(q, "preorderlocation", ""),
                type = str(q, "commoditytype", ""), region = str(q, "regionclassify", ""), way = str(q, "preorderway", "");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : reversed(products.values())) {
            String st = str(p, "preorderstatus");
            // Only 00801 and 00802 products appear in the feed.
            if (!st.equals("00801") && !st.equals("00802")) continue;
            // When attuserid is set, only products of sellers that user follows are kept.
            if (!follower.isEmpty() && !m.social.follows(follower, str(p, "preordersperson"))) continue;
            if (!country.isEmpty() && !country.equals(str(p, "preorderlocation"))) continue;
            if (!type.isEmpty() && !type.equals(str(p, "commoditytype"))) continue;
            // Both an empty region and 01901 turn the region filter off; otherwise the product's
            // country is mapped through region and compared.
            if (!region.isEmpty() && !region.equals("01901") && !region.equals(region(str(p, "preorderlocation")))) continue;
            if (!way.isEmpty() && !way.equals(str(p, "preorderway"))) continue;
            rows.add(view(p, null));
        }
        JsonObject o = ok();
        o.add("preList", array(page(rows, q, o)));
        return o;
    }

    /**
     * Products share a trip only when location, start date and end date all match exactly.
     */
    static String trip(JsonObject r) {
        return str(r, "preorderlocation", "") + "|" + str(r, "preorderstartdate", "") + "|" + str(r, "preorderenddate", "");
    }

    /** Stable regrouping so rows of one trip are adjacent, groups ordered by their newest row. */
    static List<JsonObject> byTrip(List<JsonObject> rows) {
        // The LinkedHashMap orders groups by each trip's first row and keeps row order within a
        // group, e.g. rows A(X), B(Y), C(X) become A, C, B.
        Map<String, List<JsonObject>> g = new LinkedHashMap<>();
        for (JsonObject r : rows) g.computeIfAbsent(trip(r), k -> new ArrayList<>()).add(r);
        List<JsonObject> out = new ArrayList<>();
        g.values().forEach(out::addAll);
        return out;
    }

    /** Consecutive rows of one trip become {preorderlocation, preorderstartdate, preorderenddate, listKey:[..]}. */
    static JsonArray groups(List<JsonObject> rows, String listKey) {
        JsonArray out = new JsonArray();
        String last = null;
        JsonArray cur = null;
        for (JsonObject r : rows) {
            // A new group starts whenever the trip key differs from the previous row's, so rows
            // must already be adjacent, as byTrip makes them.
            if (!trip(r).equals(last)) {
                last = trip(r);
                JsonObject g = new JsonObject();
                for (String k : new String[]{"preorderlocation", "preorderstartdate", "preorderenddate"})
                    g.addProperty(k, str(r, k, ""));
                // cur is set here before the first cur.add, because the first row never matches
                // the null last key.
                g.add(listKey, cur = new JsonArray());
                out.add(g);
            }
            cur.add(r);
        }
        return out;
    }
}
