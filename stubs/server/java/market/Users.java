/*
 * Stand-in replacement of the app's market backend, for running and testing the app; it is not
 * the real server. This part keeps accounts in memory: registration with the AES-encrypted
 * password, the userencrypt/loginuser challenge, third-party login, sessions, profile edits,
 * password change and retrieval, pay accounts, receipt addresses, feedback, the customer-service
 * account, the version check and the code lists.
 */
package market;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static market.MarketServer.*;

/**
 * Keeps users, passwords, sessions, challenges, pay accounts and addresses in insertion-ordered
 * maps and serves the user, useraccount, useraddr, feedback, customer-service and version routes.
 * Registration and password change carry an AES-encrypted password, which decryptPassword opens
 * with a key derived from instanceid and the account. Login and the old-password check compare
 * md5(md5(password) + challenge) with a challenge that userencrypt must have issued first. A
 * successful login adds a random session id, which Products can map back to a seller. Each
 * account, including the customer-service one made in the constructor, goes through create, which
 * stores the plain password and calls the onUserCreated hook.
 */
final class Users {
    private final MarketServer m;
    /**
     * Keyed by userid; Social reads this map directly.
     */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /**
     * Plain passwords by userid; Chat.enable replays this map to the account hook.
     */
    final Map<String, String> passwords = new LinkedHashMap<>();
    /**
     * Session id to userid; one user may hold several sessions.
     */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    /**
     * Challenges by client key; once more than 10000 are held the oldest is dropped, so a
     * challenge can expire before it is used.
     */
    private final Map<String, String> challenges = new LinkedHashMap<>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 10000; }
    };
    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> addresses = new LinkedHashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final List<String> retrieveRequests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * New ids count up from 10001; newUserId skips any id already taken, such as the
     * customer-service id when it is set to 10001.
     */
    private int nextUser = 10001, nextAcc = 1, nextAddr = 1;
    private final String serviceId;

    Users(MarketServer m) {
        this.m = m;
        serviceId = m.conf("market.service.id", "10000");
        // Created as a 00502 account, so it can sign in through loginuser with
        // market.service.password.
        create(serviceId, m.conf("market.service.account", "service@market.example"),
                m.conf("market.service.nickname", "客服"), "00502",
                m.conf("market.service.password", "service123"), "");
    }

    void routes(Map<String, Action> r) {
        r.put("user/userencrypt", this::encrypt);
        r.put("user/insertuser", this::register);
        r.put("user/loginuser", this::login);
        r.put("user/loginuserthirdparty", this::loginThirdParty);
        r.put("user/exituserlogin", this::logout);
        r.put("user/queryuserbyid", q -> ok("userinfo", view(user(need(q, "userid")))));
        r.put("user/setusernickname", q -> { user(need(q, "userid")).addProperty("usernickname", need(q, "usernickname")); return ok(); });
        r.put("user/setusernote", q -> { user(need(q, "userid")).addProperty("usernote", str(q, "usernote", "")); return ok(); });
        r.put("user/updatepassword", this::updatePassword);
        r.put("useraccount/queryuseraccountvalid", this::queryAccount);
        r.put("useraccount/insertuseraccount", this::insertAccount);
        r.put("useraccount/updateuseraccount", q -> {
            // Removes the pay account with that usraccid; an unknown id fails.
            if (accounts.remove(need(q, "usraccid")) == null) throw error("账户不存在");
            return ok();
        });
        r.put("useraddr/queryuseraddr", q -> ok("addrlist", array(addressesOf(need(q, "userid")))));
        r.put("useraddr/insertuseraddr", q -> saveAddress(q, null));
        r.put("useraddr/updateuseraddr", q -> saveAddress(q, address(need(q, "addrid"))));
        r.put("useraddr/deleteuseraddr", this::deleteAddress);
        r.put("useraddr/updateuseraddrdefault", q -> { setDefault(address(need(q, "addrid"))); return ok(); });
        r.put("feedback/insertfeedback", q -> {
            // Blank feedback is rejected; the whole request is kept, with a timestamp added.
            if (str(q, "feedbackcontext", "").trim().isEmpty()) throw error("请输入反馈内容");
            JsonObject f = q.deepCopy();
            f.addProperty("feedbackdate", now());
            feedback.add(f);
            return ok();
        });
        r.put("customerservice/querycustomerservice", q -> {
            JsonObject c = new JsonObject();
            c.addProperty("usersid", serviceId);
            c.addProperty("custerphone", m.conf("market.service.phone", "400-000-0000"));
            // Read from the live record, so renaming the service user shows here.
            c.addProperty("usernickname", str(users.get(serviceId), "usernickname"));
            return ok("customerinfo", c);
        });
        r.put("sysinfo/update", q -> {
            // The release settings are read per request, so a new version can be announced while the server runs.
            JsonObject s = new JsonObject();
            s.addProperty("appversion", Integer.parseInt(System.getProperty("market.version", m.conf("market.version", "1")).trim()));
            s.addProperty("appisneed", Boolean.parseBoolean(System.getProperty("market.version.force",
                    m.conf("market.version.force", "false")).trim()) ? "02301" : "02302");
            s.addProperty("appnote", System.getProperty("market.version.note", m.conf("market.version.note", "")));
            // applocation comes only from conf, not from a system property.
            s.addProperty("applocation", m.conf("market.version.url", "http://m.shopapp.example/download.html"));
            return ok("sysinfo", s);
        });
    }

    // ---- accounts ----

    private JsonObject create(String id, String longid, String nick, String registration, String pwd, String head) {
        JsonObject u = new JsonObject();
        u.addProperty("userid", id);
        u.addProperty("userlongid", longid);
        u.addProperty("userhead", head == null ? "" : head);
        u.addProperty("usernickname", nick == null ? "" : nick);
        u.addProperty("usertype", "");
        u.addProperty("userregistration", registration);
        u.addProperty("useridentitystatus", "");
        u.addProperty("userloginstatus", "");
        // usermail is filled only for 00502 accounts, whose long id is their email.
        u.addProperty("usermail", "00502".equals(registration) ? longid : "");
        u.addProperty("userphone", "");
        u.addProperty("userflower", "0");
        u.addProperty("userposition", "");
        u.addProperty("usermsgid", "");
        u.addProperty("usernote", "");
        users.put(id, u);
        passwords.put(id, pwd);
        // Runs after both maps are updated, with whatever hook MarketServer holds at that moment,
        // including during the constructor.
        onUserCreated.accept(id, pwd);
        return u;
    }

    private String newUserId() {
        String id;
        // E.g. with the service id set to 10001, the first registered user gets 10002.
        do id = String.valueOf(nextUser++); while (users.containsKey(id));
        return id;
    }

    JsonObject user(String id) {
        JsonObject u = id == null ? null : users.get(id);
        if (u == null) throw error("用户不存在");
        return u;
    }

    /**
     * Returns null instead of failing; nick and head build on it, so unknown ids show as "".
     */
    JsonObject find(String id) { return id == null ? null : users.get(id); }

    String nick(String id) {
        JsonObject u = find(id);
        return u == null ? "" : str(u, "usernickname", "");
    }

    String head(String id) {
        JsonObject u = find(id);
        return u == null ? "" : str(u, "userhead", "");
    }

    /** The user as the client reads it: counts computed from the follow relation and flowers. */
    JsonObject view(JsonObject u) {
        JsonObject v = u.deepCopy();
        String id = str(u, "userid");
        v.addProperty("attentionnum", String.valueOf(m.social.followingCount(id)));
        v.addProperty("attuseridbynum", String.valueOf(m.social.fansCount(id)));
        return v;
    }

    /**
     * Gives null for an unknown session.
     */
    String sessionUser(String sid) { return sessions.get(sid); }

    private JsonObject encrypt(JsonObject q) {
        String key = need(q, "key");
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        // 16 characters chosen by SecureRandom from a-z and 0-9.
        for (int i = 0; i < 16; i++) sb.append(base.charAt(random.nextInt(base.length())));
        // Replaces any earlier challenge for the same key; it stays stored after use and can
        // answer more than one request.
        challenges.put(key, sb.toString());
        JsonObject r = ok();
        r.addProperty("encrypt", sb.toString());
        return r;
    }

    private JsonObject register(JsonObject q) {
        String email = need(q, "userlongid");
        String nick = need(q, "usernickname");
        // Email accounts must be unique ignoring case; a third-party account with the same long id
        // does not conflict.
        for (JsonObject u : users.values())
            if (email.equalsIgnoreCase(str(u, "userlongid")) && "00502".equals(str(u, "userregistration")))
                throw error("该账号已被注册");
        // The key is derived from the email as sent, so the client must encrypt with that same
        // spelling.
        String pwd = decryptPassword(need(q, "userpass"), need(q, "instanceid"), email);
        if (pwd.isEmpty()) throw error("密码不能为空");
        create(newUserId(), email, nick, "00502", pwd, "");
        return ok();
    }

    private JsonObject login(JsonObject q) {
        String longid = str(q, "userlongid", "").trim();
        String mekey = challenges.get(str(q, "key", ""));
        String pass = str(q, "userpass", "");
        for (JsonObject u : users.values()) {
            // Only 00502 accounts sign in here; a third-party account with the same long id is
            // skipped.
            if (!longid.equalsIgnoreCase(str(u, "userlongid")) || !"00502".equals(str(u, "userregistration"))) continue;
            String pwd = passwords.get(str(u, "userid"));
            // An unknown key leaves mekey null, so every candidate fails.
            if (mekey != null && pass.equals(md5(md5(pwd) + mekey)))
                return loginReply(u);
        }
        // A wrong account, a wrong password and an unknown challenge all give the same code-4
        // reply.
        return fail(4, "用户名或密码错误");
    }

    private JsonObject loginThirdParty(JsonObject q) {
        String uid = need(q, "userlongid");
        String platform = str(q, "userregistration", "");
        JsonObject found = null;
        for (JsonObject u : users.values())
            if (uid.equals(str(u, "userlongid")) && platform.equals(str(u, "userregistration"))) found = u;
        // The first login creates the account with the uid as its password, so the hook receives
        // the uid.
        if (found == null) found = create(newUserId(), uid, str(q, "usernickname", ""), platform, uid, str(q, "userhead", ""));
        return loginReply(found);
    }

    private JsonObject loginReply(JsonObject u) {
        String id = str(u, "userid");
        // A random UUID without dashes, 32 hex characters.
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, id);
        JsonObject r = ok("usersinfo", view(u));
        JsonObject def = defaultAddress(id);
        // addrinfo is an empty object when the user has no default address.
        r.add("addrinfo", def == null ? new JsonObject() : def.deepCopy());
        r.addProperty("userSessionID", sid);
        return r;
    }

    private JsonObject logout(JsonObject q) {
        String sid = str(q, "userSessionID");
        // With a session id only that session ends; otherwise every session of userid ends, and
        // with neither id nothing is removed.
        if (sid != null) sessions.remove(sid);
        else sessions.values().removeIf(v -> v.equals(str(q, "userid")));
        return ok();
    }

    private JsonObject updatePassword(JsonObject q) {
        JsonObject u = user(need(q, "userid"));
        String id = str(u, "userid");
        String mekey = challenges.get(str(q, "key", ""));
        String pwd = passwords.get(id), old = str(q, "oldpwd", "");
        // Uses the same challenge answer as login, so userencrypt must be called first.
        if (mekey == null || !old.equals(md5(md5(pwd) + mekey)))
            throw new Fail(4, "原密码错误");
        // The key account is usermail when set, else the long id, so third-party accounts use
        // their uid.
        String account = str(u, "usermail", "").isEmpty() ? str(u, "userlongid") : str(u, "usermail");
        String np = decryptPassword(need(q, "newpwd"), need(q, "instanceid"), account);
        if (np.isEmpty()) throw error("新密码不能为空");
        // The old sessions stay valid after the change.
        passwords.put(id, np);
        onPasswordChanged.accept(id, np);
        return ok();
    }

    JsonObject retrieve(String account) {
        for (JsonObject u : users.values())
            if (account.trim().equalsIgnoreCase(str(u, "userlongid")) || account.trim().equalsIgnoreCase(str(u, "usermail"))) {
                retrieveRequests.add(str(u, "userid"));
                return ok();
            }
        return fail(1, "该账号不存在");
    }

    static JsonArray codeList(String group) {
        // Only group 010 has entries; any other group gives an empty array.
        String[][] codes = !group.equals("010") ? new String[0][] : new String[][]{{"01001", "服饰鞋包"}, {"01002", "美妆个护"},
                {"01003", "食品保健"}, {"01004", "数码电器"}, {"01005", "母婴用品"}, {"01006", "手表饰品"}, {"01007", "家居生活"}, {"01008", "其他"}};
        JsonArray a = new JsonArray();
        for (String[] c : codes) {
            JsonObject o = new JsonObject();
            o.addProperty("basiccodeno", c[0]);
            o.addProperty("basiccodedes", c[1]);
            a.add(o);
        }
        return a;
    }

    // ---- pay accounts ----

    private JsonObject accountOf(String userid, String type) {
        for (JsonObject a : accounts.values())
            if (userid.equals(str(a, "userid")) && (type == null || type.equals(str(a, "usracctype")))) return a;
        return null;
    }

    private JsonObject queryAccount(JsonObject q) {
        JsonObject a = accountOf(need(q, "userid"), str(q, "usracctype", "02101"));
        return ok("accountuser", a == null ? new JsonObject() : a.deepCopy());
    }

    private JsonObject insertAccount(JsonObject q) {
        String userid = str(user(need(q, "userid")), "userid");
        String type = str(q, "usracctype", "02101");
        // One account per user and type: an existing one is overwritten in place and keeps its
        // usraccid.
        JsonObject a = accountOf(userid, type);
        if (a == null) {
            a = new JsonObject();
            a.addProperty("usraccid", String.valueOf(nextAcc++));
            accounts.put(str(a, "usraccid"), a);
        }
        a.addProperty("userid", userid);
        a.addProperty("usraccno", need(q, "usraccno"));
        a.addProperty("usraccname", need(q, "usraccname"));
        a.addProperty("usracctype", type);
        a.addProperty("usrstatus", "00201");
        return ok("useraccount", a.deepCopy());
    }

    // ---- receipt addresses ----

    List<JsonObject> addressesOf(String userid) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject a : addresses.values()) if (userid.equals(str(a, "userid"))) l.add(a.deepCopy());
        return l;
    }

    JsonObject defaultAddress(String userid) {
        for (JsonObject a : addresses.values())
            if (userid.equals(str(a, "userid")) && "00201".equals(str(a, "adddefault"))) return a;
        return null;
    }

    private JsonObject address(String addrid) {
        JsonObject a = addresses.get(addrid);
        if (a == null) throw error("地址不存在");
        return a;
    }

    private JsonObject saveAddress(JsonObject q, JsonObject a) {
        // On update the owner comes from the stored address, so a userid in the request cannot
        // move it.
        String userid = a == null ? str(user(need(q, "userid")), "userid") : str(a, "userid");
        if (a == null) {
            a = new JsonObject();
            a.addProperty("addrid", String.valueOf(nextAddr++));
            a.addProperty("userid", userid);
            // A user's first address becomes the default (00201); later ones start as 00202.
            a.addProperty("adddefault", defaultAddress(userid) == null ? "00201" : "00202");
            addresses.put(str(a, "addrid"), a);
        }
        a.addProperty("username", need(q, "username"));
        a.addProperty("userphone", need(q, "userphone"));
        for (String k : new String[]{"addrprovince", "addrcity", "addrdistrict", "addr", "addrzipcode"})
            a.addProperty(k, str(q, k, ""));
        return ok("addrinfo", a.deepCopy());
    }

    private JsonObject deleteAddress(JsonObject q) {
        JsonObject a = addresses.remove(need(q, "addrid"));
        if (a == null) throw error("地址不存在");
        String userid = str(a, "userid");
        // When the default is deleted, the user's earliest remaining address in map order becomes
        // the default.
        if ("00201".equals(str(a, "adddefault")))
            for (JsonObject o : addresses.values())
                if (userid.equals(str(o, "userid"))) { o.addProperty("adddefault", "00201"); break; }
        return ok();
    }

    private void setDefault(JsonObject a) {
        for (JsonObject o : addresses.values())
            if (str(a, "userid").equals(str(o, "userid"))) o.addProperty("adddefault", o == a ? "00201" : "00202");
    }

    // ---- crypto ----

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Two lowercase hex digits per byte, 32 characters in all.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/ECB/PKCS5Padding, key = the last 16 hex chars of md5(instanceid + account), Base64 text. */
    static String decryptPassword(String cipherText, String instanceid, String account) {
        // The last 16 hex characters are used as 16 ASCII bytes, so the key is AES-128.
        String k = md5(instanceid + account).substring(16);
        // Spaces are turned back into '+', as URL form decoding turns '+' into a space; the MIME
        // decoder also skips line breaks.
        byte[] data = Base64.getMimeDecoder().decode(cipherText.replace(' ', '+'));
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any cipher failure, such as bad padding from a wrong key, becomes this one Fail.
            throw error("密码解密失败");
        }
    }
}
