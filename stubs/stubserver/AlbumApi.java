// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A supplier's photo albums (album) and products (product). Tables: albums {albumid, uid, albumname, is_custom
 * (0 = the default album), is_public, picurl (cover, "" when none), addtime}, pictures {picid, albumid, picurl,
 * title, addtime} with the uploaded bytes kept as images under /img/, shares {pid, plat, time}; products are
 * listed by status (1 on sale, 0 in review) and carry endtime (pubtime + 90 days until re-published).
 */
final class AlbumApi {

    static final String IMG_URL = "http://api.host.example/img/";
    /** Salt of the share-reward signature, as the app signs it. */
    static final String SHARE_SALT = "AUTH_SALT_PLACEHOLDER";
    static final int PRODUCT_PAGE = 20;
    static final long VALID_SECONDS = 90L * 24 * 3600;
    static final List<String> PLATS = Arrays.asList("sina", "tx", "qq", "wx");

    private AlbumApi() {
    }

    static void register(StubServer s) {
        s.route("album", true, r -> album(s, r));
        s.route("product", true, r -> product(s, r));
    }

    /** One name, told apart by method and by which parameters are present. */
    private static Map<String, Object> album(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        long uid = StubServer.num(u.get("uid"));
        if ("POST".equals(r.method)) {
            return r.files.containsKey("img") ? upload(s, r, uid) : create(s, r, uid);
        }
        if ("PUT".equals(r.method)) {
            return r.get("fromid").isEmpty() ? cover(s, r, uid) : move(s, r, uid);
        }
        if ("DELETE".equals(r.method)) {
            return r.get("picid").isEmpty() ? deleteAlbum(s, r, uid) : deletePictures(s, r, uid);
        }
        return r.get("albumid").isEmpty() ? albums(s, uid) : pictures(s, r, uid);
    }

    private static Map<String, Object> albums(StubServer s, long uid) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> a : s.table("albums")) {
            if (StubServer.num(a.get("uid")) == uid) {
                list.add(Json.obj("albumid", a.get("albumid"), "uid", uid, "is_custom", a.get("is_custom"),
                        "is_public", a.get("is_public"), "albumname", a.get("albumname"), "picurl", a.get("picurl"),
                        "piccount", pictures(s, a).size(), "addtime", a.get("addtime")));
            }
        }
        return list.isEmpty() ? StubServer.fail(204, "暂无相册") : StubServer.ok(Json.obj("data", list));
    }

    /** A page of the album's pictures, newest first. */
    private static Map<String, Object> pictures(StubServer s, Request r, long uid) {
        Map<String, Object> a = album(s, r.get("albumid"), uid);
        if (a == null) {
            return StubServer.fail(400, "相册不存在");
        }
        List<Map<String, Object>> all = pictures(s, a);
        long num = r.get("num").isEmpty() ? 20 : StubServer.num(r.get("num"));
        long from = (Math.max(1, r.get("page").isEmpty() ? 1 : StubServer.num(r.get("page"))) - 1) * num;
        List<Object> page = new ArrayList<Object>();
        for (long k = from; k < Math.min(all.size(), from + num); k++) {
            Map<String, Object> p = all.get((int) k);
            page.add(Json.obj("picid", p.get("picid"), "albumid", p.get("albumid"), "picurl", p.get("picurl"),
                    "title", p.get("title")));
        }
        return page.isEmpty() ? StubServer.fail(204, "暂无图片") : StubServer.ok(page);
    }

    private static Map<String, Object> create(StubServer s, Request r, long uid) {
        String name = r.get("albumname").trim();
        if (name.isEmpty()) {
            return StubServer.ok(Json.obj("status", 0, "message", "请输入相册名"));
        }
        if (name.length() > 30) {
            return StubServer.ok(Json.obj("status", 0, "message", "相册名不能超过30个字符"));
        }
        long id = s.nextId("albums", "albumid");
        s.table("albums").add(Json.obj("albumid", id, "uid", uid, "albumname", name, "is_custom", 1, "is_public", 1,
                "picurl", "", "addtime", now()));
        return StubServer.ok(Json.obj("status", 1, "message", "相册创建成功",
                "data", Json.obj("id", id, "title", name, "count", 0)));
    }

    /** Keeps one image; the first one of an empty album becomes its cover. */
    private static Map<String, Object> upload(StubServer s, Request r, long uid) {
        Map<String, Object> a = album(s, r.get("albumid"), uid);
        Request.Part img = r.files.get("img");
        if (a == null || img.bytes.length == 0) {
            return StubServer.ok(Json.obj("status", 0, "message", a == null ? "相册不存在" : "图片为空"));
        }
        long id = s.nextId("pictures", "picid");
        String url = IMG_URL + "pic" + id;
        s.images().put("pic" + id, img.bytes);
        s.table("pictures").add(Json.obj("picid", id, "albumid", a.get("albumid"), "picurl", url,
                "title", img.filename, "addtime", now()));
        if ("".equals(a.get("picurl"))) {
            a.put("picurl", url);
        }
        return StubServer.ok(Json.obj("status", 1, "message", "上传成功",
                "newpicArr", Arrays.asList(Json.obj("picid", id, "picurl", url)), "picurl", a.get("picurl")));
    }

    private static Map<String, Object> move(StubServer s, Request r, long uid) {
        Map<String, Object> from = album(s, r.get("fromid"), uid);
        Map<String, Object> to = album(s, r.get("toid"), uid);
        List<Map<String, Object>> picked = picked(s, from, r.get("picid"));
        if (from == null || to == null || from == to || picked == null) {
            return StubServer.ok(Json.obj("status", 0, "message", "移动失败,相册或图片不存在"));
        }
        for (Map<String, Object> p : picked) {
            p.put("albumid", to.get("albumid"));
        }
        resetCover(s, from);
        if ("".equals(to.get("picurl"))) {
            to.put("picurl", picked.get(0).get("picurl"));
        }
        return StubServer.ok(Json.obj("status", 1, "message", "成功移动" + picked.size() + "张图片"));
    }

    private static Map<String, Object> cover(StubServer s, Request r, long uid) {
        Map<String, Object> a = album(s, r.get("albumid"), uid);
        List<Map<String, Object>> picked = picked(s, a, r.get("picid"));
        if (a == null || picked == null || picked.size() != 1) {
            return StubServer.ok(Json.obj("status", 0, "message", "设置失败,相册或图片不存在"));
        }
        a.put("picurl", picked.get(0).get("picurl"));
        return StubServer.ok(Json.obj("status", 1, "message", "封面设置成功", "albumid", a.get("albumid"),
                "url", a.get("picurl")));
    }

    private static Map<String, Object> deletePictures(StubServer s, Request r, long uid) {
        Map<String, Object> a = album(s, r.get("albumid"), uid);
        List<Map<String, Object>> picked = picked(s, a, r.get("picid"));
        if (a == null || picked == null) {
            return StubServer.ok(Json.obj("status", 0, "message", "删除失败,相册或图片不存在"));
        }
        for (Map<String, Object> p : picked) {
            s.table("pictures").remove(p);
            s.images().remove("pic" + p.get("picid"));
        }
        resetCover(s, a);
        return StubServer.ok(Json.obj("status", 1, "message", "成功删除" + picked.size() + "张图片"));
    }

    /** Only an empty album that the user made may go. */
    private static Map<String, Object> deleteAlbum(StubServer s, Request r, long uid) {
        Map<String, Object> a = album(s, r.get("albumid"), uid);
        String refused = a == null ? "相册不存在" : !pictures(s, a).isEmpty() ? "相册不为空,不能删除"
                : StubServer.num(a.get("is_custom")) == 0 ? "默认相册不能删除" : null;
        if (refused != null) {
            return StubServer.ok(Json.obj("status", 0, "message", refused));
        }
        s.table("albums").remove(a);
        return StubServer.ok(Json.obj("status", 1, "message", "相册已删除"));
    }

    /** The user's album of that id, or null. */
    private static Map<String, Object> album(StubServer s, String albumid, long uid) {
        Map<String, Object> a = s.find("albums", "albumid", albumid);
        return a != null && StubServer.num(a.get("uid")) == uid ? a : null;
    }

    /** The album's pictures, newest first. */
    private static List<Map<String, Object>> pictures(StubServer s, Map<String, Object> a) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : s.table("pictures")) {
            if (same(p.get("albumid"), a.get("albumid"))) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingLong((Map<String, Object> p) -> StubServer.num(p.get("picid"))).reversed());
        return list;
    }

    /** The pictures of a comma list of ids, all in the album; null if any is not there. */
    private static List<Map<String, Object>> picked(StubServer s, Map<String, Object> a, String csv) {
        if (a == null || csv.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> in = pictures(s, a);
        List<Map<String, Object>> picked = new ArrayList<Map<String, Object>>();
        for (String id : csv.split(",")) {
            Map<String, Object> p = s.find("pictures", "picid", id.trim());
            if (p == null || !in.contains(p)) {
                return null;
            }
            picked.add(p);
        }
        return picked;
    }

    /** A cover that left the album gives way to its newest picture ("" when empty). */
    private static void resetCover(StubServer s, Map<String, Object> a) {
        List<Map<String, Object>> left = pictures(s, a);
        for (Map<String, Object> p : left) {
            if (p.get("picurl").equals(a.get("picurl"))) {
                return;
            }
        }
        a.put("picurl", left.isEmpty() ? "" : left.get(0).get("picurl"));
    }

    // ---- product ------------------------------------------------------------------------------

    private static Map<String, Object> product(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        if ("POST".equals(r.method)) {
            return shareReward(s, r, u);
        }
        Map<String, Object> company = s.find("companies", "uid", u.get("uid"));
        if (company == null || !r.get("cid").equals(String.valueOf(company.get("cid")))) {
            return StubServer.fail(400, "没有该公司的权限");
        }
        if ("PUT".equals(r.method)) {
            return republish(s, company);
        }
        return products(s, r, company);
    }

    /** type 0: on sale (status 1) with the last share time per platform; type 1: in review (status 0). */
    private static Map<String, Object> products(StubServer s, Request r, Map<String, Object> company) {
        boolean onSale = "0".equals(r.get("type"));
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : s.table("products")) {
            if (same(p.get("cid"), company.get("cid")) && StubServer.num(p.get("status")) == (onSale ? 1 : 0)) {
                rows.add(p);
            }
        }
        rows.sort(Comparator.comparingLong((Map<String, Object> p) -> StubServer.num(p.get("pubtime"))).reversed());
        long from = (Math.max(1, r.get("page").isEmpty() ? 1 : StubServer.num(r.get("page"))) - 1) * PRODUCT_PAGE;
        List<Object> page = new ArrayList<Object>();
        for (long k = from; k < Math.min(rows.size(), from + PRODUCT_PAGE); k++) {
            Map<String, Object> p = rows.get((int) k);
            Map<String, Object> item = Json.obj("pid", p.get("pid"), "proname", p.get("proname"),
                    "price", BigDecimal.valueOf(((Number) p.get("price")).doubleValue()).stripTrailingZeros()
                            .toPlainString(),
                    "imgurl", p.get("first_img_url"), "unit", String.valueOf(p.get("unit")), "endtime", endtime(p));
            if (onSale) {
                item.put("share", Json.obj("qq", shared(s, p, "qq"), "sina", shared(s, p, "sina"),
                        "tx", shared(s, p, "tx"), "wx", shared(s, p, "wx")));
            }
            page.add(item);
        }
        return page.isEmpty() ? StubServer.fail(204, "暂无产品") : StubServer.ok(page);
    }

    /** Publishes the company's products on sale again from now. */
    private static Map<String, Object> republish(StubServer s, Map<String, Object> company) {
        int n = 0;
        for (Map<String, Object> p : s.table("products")) {
            if (same(p.get("cid"), company.get("cid")) && StubServer.num(p.get("status")) == 1) {
                p.put("pubtime", now());
                p.put("endtime", now() + VALID_SECONDS);
                n++;
            }
        }
        return StubServer.ok(n == 0 ? Json.obj("status", 0, "message", "没有在售的产品")
                : Json.obj("status", 1, "message", "成功重发" + n + "个产品"));
    }

    /** One coin for a product of the user's company shared on a platform, once in 24 hours, if signed right. */
    private static Map<String, Object> shareReward(StubServer s, Request r, Map<String, Object> u) {
        Map<String, Object> p = s.find("products", "pid", r.get("pid"));
        Map<String, Object> company = s.find("companies", "uid", u.get("uid"));
        String plat = r.get("plat");
        String refused = !md5(SHARE_SALT + r.get("pid") + r.get("time") + plat).equals(r.get("auth")) ? "校验失败"
                : !PLATS.contains(plat) ? "分享平台不存在"
                : p == null || company == null || !same(p.get("cid"), company.get("cid")) ? "产品不存在"
                : now() - shared(s, p, plat) < 86400 ? "亲,此产品在此平台今天已分享" : null;
        if (refused != null) {
            return StubServer.ok(Json.obj("status", 0, "message", refused));
        }
        s.table("shares").add(Json.obj("pid", p.get("pid"), "plat", plat, "time", now()));
        long coins = (u.get("gcbs") == null ? 0 : StubServer.num(u.get("gcbs"))) + 1;
        u.put("gcbs", coins);
        return StubServer.ok(Json.obj("status", 1, "message", "分享成功,工厂币+1", "gcbs", coins));
    }

    /** The last time the product was shared on the platform (0 if never). */
    private static long shared(StubServer s, Map<String, Object> p, String plat) {
        long last = 0;
        for (Map<String, Object> sh : s.table("shares")) {
            if (same(sh.get("pid"), p.get("pid")) && plat.equals(sh.get("plat"))) {
                last = Math.max(last, StubServer.num(sh.get("time")));
            }
        }
        return last;
    }

    private static long endtime(Map<String, Object> p) {
        return p.get("endtime") != null ? StubServer.num(p.get("endtime"))
                : StubServer.num(p.get("pubtime")) + VALID_SECONDS;
    }

    private static boolean same(Object a, Object b) {
        return StubServer.num(a) == StubServer.num(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
