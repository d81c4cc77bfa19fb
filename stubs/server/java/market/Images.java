/*
 * Stand-in replacement of the app's market backend, for running and testing the app; it is not
 * the real server. This part is the image store: store/getWay.do hands out an upload URL on this
 * server, a multipart/form-data POST there keeps the bytes in memory and answers {ret:[0..],
 * id:[..]}, and GET .../store/image.do?id=<id> serves them back. It also links an uploaded image
 * to a user's head or to a product.
 */
package market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static market.MarketServer.*;

/**
 * Holds uploaded images in memory for the life of the server, keyed by sequential string ids.
 * Nothing is ever removed. The map has no lock of its own: every call from MarketServer.handle
 * runs inside synchronized(server), whether a route, upload or bytes.
 */
final class Images {
    private final MarketServer m;
    private final Map<String, byte[]> store = new LinkedHashMap<>();
    /**
     * Ids begin at "1" and only advance for a stored, non-empty part, so an empty part uses up no
     * id.
     */
    private int next = 1;

    Images(MarketServer m) { this.m = m; }

    void routes(Map<String, Action> r) {
        // The upload URL comes from publicBase, so the client posts back to the host name it
        // reached this server with.
        r.put("store/getWay", q -> {
            JsonObject o = ok();
            o.addProperty("url", m.publicBase() + "/market/store/upload.do");
            return o;
        });
        r.put("user/linkUserAndImage", q -> {
            JsonObject u = m.users.user(need(q, "user"));
            String img = need(q, "image");
            // The id must name an upload already stored. The user's userhead holds the full image
            // URL, not the bare id.
            if (!store.containsKey(img)) throw error("图片不存在");
            u.addProperty("userhead", url(img));
            JsonObject o = ok();
            o.addProperty("userhead", url(img));
            return o;
        });
        r.put("presaleorders/linkCommodityAndImages", q -> {
            // The product's images array is changed in place, so the product itself changes.
            JsonArray imgs = m.products.product(need(q, "commodity")).getAsJsonArray("images");
            JsonElement list = q.get("images");
            // A missing or non-array images field leaves the product untouched and still answers
            // flag 0.
            if (list != null && list.isJsonArray())
                for (JsonElement e : list.getAsJsonArray()) {
                    // getAsString turns a numeric id 3 into "3", so it matches the string ids this
                    // store hands out.
                    JsonPrimitive id = new JsonPrimitive(e.getAsString());
                    // Each id is first removed and then added again unless flag is "unlink".
                    // Linking ["2"] to ["2","3"] gives ["3","2"], with no duplicate. Unlinking
                    // removes the id.
                    imgs.remove(id);
                    if (!"unlink".equals(str(q, "flag"))) imgs.add(id);
                }
            return ok();
        });
    }

    String url(String id) { return m.publicBase() + "/market/store/image.do?id=" + id; }

    byte[] bytes(String id) { return id == null ? null : store.get(id); }

    /**
     * Chooses the type from the first bytes: the PNG signature begins 0x89 'P' and JPEG begins
     * 0xFF 0xD8. Anything else is served as octet-stream.
     */
    static String type(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        return "application/octet-stream";
    }

    /** Multipart parts; a part without its header block is refused, as a strict server refuses it. */
    JsonObject upload(String ctype, byte[] body) {
        // The boundary parameter is matched case-insensitively and its quotes are stripped, so
        // boundary="xyz" gives xyz. Without one, the upload fails with flag 1.
        String boundary = null;
        if (ctype != null)
            for (String p : ctype.split(";")) {
                p = p.trim();
                if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
            }
        if (boundary == null) return fail(1, "not multipart/form-data");
        // ISO-8859-1 maps each char to one byte, so the delimiter can be matched against the raw
        // body bytes.
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        JsonArray ret = new JsonArray(), ids = new JsonArray();
        int pos = indexOf(body, delim, 0);
        // Each span between two delimiters is one part. The closing "--xyz--" has no delimiter
        // after it, so the end < 0 check stops the loop there.
        while (pos >= 0) {
            int start = pos + delim.length;
            int end = indexOf(body, delim, start);
            if (end < 0) break;
            byte[] seg = Arrays.copyOfRange(body, start, end);
            pos = end;
            int s = 0;
            while (s < seg.length && (seg[s] == '\r' || seg[s] == '\n')) s++;
            int h = indexOf(seg, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
            // One part without the blank line after its headers fails the whole request with flag
            // 1.
            if (h < 0) return fail(1, "malformed part");
            String headers = new String(seg, s, h - s, StandardCharsets.ISO_8859_1).toLowerCase();
            // A part with no Content-Disposition header is skipped and adds no entry to ret or id.
            if (!headers.contains("content-disposition")) continue;
            int e = seg.length;
            // Drops the CRLF that comes before the next delimiter. The e >= h + 6 test keeps the
            // cut from reaching back into the header terminator at h..h+3.
            if (e >= h + 6 && seg[e - 2] == '\r' && seg[e - 1] == '\n') e -= 2;
            byte[] data = Arrays.copyOfRange(seg, h + 4, Math.max(h + 4, e));
            // An empty part still adds ret 1 and id "", so ret and id stay aligned by position
            // with the parts that have headers.
            if (data.length == 0) {
                ret.add(1);
                ids.add("");
                continue;
            }
            String id = String.valueOf(next++);
            store.put(id, data);
            ret.add(0);
            ids.add(id);
        }
        JsonObject o = ok();
        o.add("ret", ret);
        o.add("id", ids);
        return o;
    }

    /**
     * Naive byte search that returns the first match at or after from, or -1 when p is longer than
     * what remains.
     */
    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
