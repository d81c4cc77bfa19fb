/*
 * Stand-in replacement of the app's market backend, for running and testing the app; it is not
 * the real server. This part keeps the social state in memory: users following users (attention/*,
 * with the "1"/"0" relation flags the app reads), the flowers buyers give sellers for finished
 * orders (user/giveuserflower, flowerlog/*) and products collected by users (attentionorder/*).
 */
package market;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static market.MarketServer.*;

/**
 * Keeps three in-memory lists (follow records, flower logs and collected products), each record a
 * JsonObject with an id from its own counter, and serves the attention, flower and collect routes
 * over them. Lookups are linear scans, and relation flags are computed from the follow list on
 * each request rather than stored. The listing routes walk a list through reversed(...), add
 * nicknames and heads from Users, then page. Giving flowers ties Orders, Products and Users
 * together: it reads the order and its product, raises the seller's flower total and marks the
 * order as rated.
 */
final class Social {
    private final MarketServer m;
    private final List<JsonObject> follows = new ArrayList<>();
    private final List<JsonObject> flowers = new ArrayList<>();
    private final List<JsonObject> collects = new ArrayList<>();
    private int nextAtt = 1, nextFlower = 1, nextCollect = 1;

    Social(MarketServer m) { this.m = m; }

    void routes(Map<String, Action> r) {
        r.put("attention/queryattentionuserbyid", q -> {
            String me = need(q, "attuserid"), other = need(q, "attuseridby");
            JsonObject i = new JsonObject();
            // attuseridnum tells whether attuserid follows attuseridby, and attuseridbynum the
            // reverse; the ids are not checked, so unknown ids give "0".
            i.addProperty("attuseridnum", follows(me, other) ? "1" : "0");
            i.addProperty("attuseridbynum", follows(other, me) ? "1" : "0");
            return ok("attentioninfo", i);
        });
        r.put("attention/insertattention", q -> {
            // Both users must exist, and the ids stored are those of the user records.
            String me = str(m.users.user(need(q, "attuserid")), "userid");
            String other = str(m.users.user(need(q, "attuseridby")), "userid");
            if (me.equals(other)) throw error("不能关注自己");
            // Following a user twice still returns ok but stores no second record.
            if (!follows(me, other)) {
                JsonObject f = new JsonObject();
                f.addProperty("attid", String.valueOf(nextAtt++));
                f.addProperty("attuserid", me);
                f.addProperty("attuseridby", other);
                follows.add(f);
            }
            return ok();
        });
        r.put("attention/removeattention", q -> {
            String me = need(q, "attuserid"), other = need(q, "attuseridby");
            // Nothing is checked here; removing a follow that does not exist still succeeds.
            follows.removeIf(f -> me.equals(str(f, "attuserid")) && other.equals(str(f, "attuseridby")));
            return ok();
        });
        r.put("attention/queryusersfollow", q -> {
            // meuserid sets whose view the flags reflect; it defaults to the listed user.
            String uid = need(q, "userid"), me = str(q, "meuserid", uid);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : reversed(follows))
                if (uid.equals(str(f, "attuserid"))) rows.add(row(f, str(f, "attuseridby"), me));
            JsonObject o = ok();
            o.add("followlist", array(page(rows, q, o)));
            return o;
        });
        r.put("attention/queryusersfins", q -> {
            String uid = need(q, "userid");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : reversed(follows))
                if (uid.equals(str(f, "attuseridby"))) rows.add(row(f, str(f, "attuserid"), uid));
            JsonObject o = ok();
            o.add("followlist", array(page(rows, q, o)));
            return o;
        });
        r.put("attention/searchattention", q -> {
            // The match is a case-insensitive substring of the nickname; an empty key matches
            // every user except the searcher.
            String me = str(q, "userid", ""), key = str(q, "usernickname", "").trim().toLowerCase();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject u : m.users.users.values()) {
                String id = str(u, "userid");
                if (id.equals(me) || !str(u, "usernickname", "").toLowerCase().contains(key)) continue;
                JsonObject s = new JsonObject();
                s.addProperty("userid", id);
                s.addProperty("userhead", str(u, "userhead", ""));
                s.addProperty("usernickname", str(u, "usernickname", ""));
                s.addProperty("attuseridnum", follows(me, id) ? "1" : "0");
                s.addProperty("attuseridbynum", follows(id, me) ? "1" : "0");
                rows.add(s);
            }
            JsonObject o = ok();
            o.add("list", array(page(rows, q, o)));
            return o;
        });
        r.put("user/giveuserflower", this::giveFlower);
        r.put("flowerlog/queryflowerlogpage", q -> {
            String uid = need(q, "userid");
            List<JsonObject> rows = new ArrayList<>();
            // userid in a flower record is the seller who received the flowers.
            for (JsonObject f : reversed(flowers)) if (uid.equals(str(f, "userid"))) rows.add(flowerView(f));
            JsonObject o = ok();
            o.add("flowerloglist", array(page(rows, q, o)));
            return o;
        });
        r.put("flowerlog/queryflowerlogOrderID", q -> {
            String pid = need(q, "preorderid");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject f : reversed(flowers)) if (pid.equals(str(f, "preorderid"))) rows.add(flowerView(f));
            JsonObject o = ok();
            // rowCoun is the count before paging.
            o.addProperty("rowCoun", rows.size());
            o.add("flowerloglist", array(page(rows, q, o)));
            return o;
        });
        r.put("attentionorder/insertattentionorder", q -> {
            // The user and the product must both exist; a product already collected is not stored
            // twice.
            String uid = str(m.users.user(need(q, "userid")), "userid");
            String pid = str(m.products.product(need(q, "preorderid")), "preorderid");
            if (!collected(uid, pid)) {
                JsonObject c = new JsonObject();
                c.addProperty("attentionid", String.valueOf(nextCollect++));
                c.addProperty("userid", uid);
                c.addProperty("preorderid", pid);
                collects.add(c);
            }
            return ok();
        });
        r.put("attentionorder/removeattentionorder", q -> {
            String uid = need(q, "userid"), pid = need(q, "preorderid");
            // Removal is unchecked, as in removeattention.
            collects.removeIf(c -> uid.equals(str(c, "userid")) && pid.equals(str(c, "preorderid")));
            return ok();
        });
    }

    boolean follows(String a, String b) {
        for (JsonObject f : follows) if (str(f, "attuserid").equals(a) && str(f, "attuseridby").equals(b)) return true;
        return false;
    }

    /**
     * Following and fan counts for Users.view, counted from the records that have the id on either
     * side.
     */
    int followingCount(String id) { return (int) follows.stream().filter(f -> id.equals(str(f, "attuserid"))).count(); }

    int fansCount(String id) { return (int) follows.stream().filter(f -> id.equals(str(f, "attuseridby"))).count(); }

    boolean collected(String uid, String pid) {
        for (JsonObject c : collects) if (str(c, "userid").equals(uid) && str(c, "preorderid").equals(pid)) return true;
        return false;
    }

    /** One follow row: "other" is the listed user, relation flags relative to "viewer". */
    private JsonObject row(JsonObject f, String other, String viewer) {
        // Copying keeps attid and both ids in the row while the stored record stays unchanged;
        // follow then repeats attuseridnum.
        JsonObject o = f.deepCopy();
        o.addProperty("usernickname", m.users.nick(other));
        o.addProperty("userhead", m.users.head(other));
        o.addProperty("attuseridnum", follows(viewer, other) ? "1" : "0");
        o.addProperty("attuseridbynum", follows(other, viewer) ? "1" : "0");
        o.addProperty("follow", str(o, "attuseridnum"));
        return o;
    }

    private JsonObject giveFlower(JsonObject q) {
        JsonObject order = m.orders.order(need(q, "predetailid"));
        int n = integer(q, "userflower");
        // 0 to 5 flowers are allowed; 0 still marks the order as rated.
        if (n < 0 || n > 5) throw error("花朵数量无效");
        // Only orders in processingstate 00907 can be rated, and isevaluation 00201 marks them as
        // done, so each order is rated at most once.
        if (!"00907".equals(str(order, "processingstate"))) throw error("订单未完成，不能评价");
        if ("00201".equals(str(order, "isevaluation"))) throw error("该订单已评价");
        // The seller is found through the order's product, so rating fails once that product has
        // been deleted.
        String seller = str(m.products.product(str(order, "preorderid")), "preordersperson");
        JsonObject u = m.users.user(seller);
        // userflower is text, so it is parsed, increased and written back, e.g. "3" plus 2 gives
        // "5".
        u.addProperty("userflower", String.valueOf(integer(u, "userflower") + n));
        JsonObject f = new JsonObject();
        f.addProperty("flowerlogid", String.valueOf(nextFlower++));
        f.addProperty("predetailid", str(order, "predetailid"));
        f.addProperty("preorderid", str(order, "preorderid"));
        f.addProperty("buyersid", str(order, "usersid"));
        f.addProperty("userid", seller);
        f.addProperty("flowerqty", String.valueOf(n));
        f.addProperty("flowerlognote", str(q, "flowerlognote", ""));
        f.addProperty("flowerlogdate", now());
        flowers.add(f);
        // Any Fail above comes before these writes, so a rejected rating changes neither the
        // seller nor the order.
        order.addProperty("isevaluation", "00201");
        order.addProperty("flowerqty", String.valueOf(n));
        return ok();
    }

    private JsonObject flowerView(JsonObject f) {
        JsonObject o = f.deepCopy();
        // The display fields describe the buyer; userid still names the seller.
        o.addProperty("buyernickname", m.users.nick(str(f, "buyersid")));
        o.addProperty("userhead", m.users.head(str(f, "buyersid")));
        return o;
    }
}
