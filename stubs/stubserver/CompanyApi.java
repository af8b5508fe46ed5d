// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Company and product pages: profile (getcomdata), products by group (getcompro), certificates
 * (getcomcert), product detail (getprodata), favourites (addfav, delfav, favlist; table
 * favourites, type 1 company, 2 product), the shop's location and template (map, shop), and the
 * web pages and images the app loads (product description and shop pages on m.shop.example, the
 * portal's pages from the table pages, images under api.host.example/img/).
 */
final class CompanyApi {

    /** The app's Constants.BUSINESS_MODE: a company's busmode is a 1-based index into it. */
    private static final String[] BUSINESS_MODE = {"生产加工", "经销批发", "招商代理", "商业服务", "其他"};
    /** The app's R.array.amount_unit: a product's unit is an index into it. */
    private static final String[] UNITS = {"个", "件", "台", "套", "只", "箱", "包", "袋", "吨", "千克", "米", "平方米"};
    private static final int MAX_FAVOURITES = 200;

    private CompanyApi() {
    }

    static void register(StubServer s) {
        s.route("getcomdata", true, r -> getcomdata(s, r));
        s.route("getcompro", true, r -> getcompro(s, r));
        s.route("getcomcert", true, r -> getcomcert(s, r));
        s.route("getprodata", true, r -> getprodata(s, r));
        s.route("addfav", true, r -> addfav(s, r));
        s.route("delfav", true, r -> delfav(s, r));
        s.route("favlist", true, r -> favlist(s, r));
        s.route("map", true, r -> map(s, r));
        s.route("shop", true, r -> shop(s, r));
        s.page("m.shop.example/", r -> shopPage(s, r));
        s.page("m.portal.example/", r -> tablePage(s, "http://" + r.host + "/" + r.fun));
    }

    /** Company profile; isfav and collectid (the favourite's id) for the uid sent, if any. */
    private static Map<String, Object> getcomdata(StubServer s, Request r) {
        Map<String, Object> c = s.find("companies", "cid", r.get("cid"));
        if (c == null) {
            return StubServer.fail(204, "该企业不存在");
        }
        Map<String, Object> owner = s.users().get(StubServer.num(c.get("uid")));
        List<Object> format = new ArrayList<Object>();
        format.add(Json.obj("主营产品", c.get("mainpro")));
        format.add(Json.obj("经营模式", BUSINESS_MODE[(int) StubServer.num(c.get("busmode")) - 1]));
        format.add(Json.obj("所在地区", str(c.get("province_c")) + str(c.get("city_c"))));
        Map<String, Object> fav = favourite(s, r.get("uid"), 1, c.get("cid"));
        return StubServer.ok(Json.obj("companyinfo", Json.obj("cid", c.get("cid"), "logo", c.get("logo"),
                "companyname", c.get("companyname"), "username", owner == null ? "" : owner.get("username"),
                "licensestatus", c.get("licensestatus"), "is_mobile", c.get("is_mobile"),
                "province_c", str(c.get("province_c")), "city_c", str(c.get("city_c"))),
                "isfav", fav == null ? 0 : 1, "collectid", fav == null ? 0 : fav.get("favid"),
                "comformat", format, "userinfo", contact(c)));
    }

    /** A company's products on sale, newest first, in the group gid (and its children) or all; 204 when none. */
    private static Map<String, Object> getcompro(StubServer s, Request r) {
        String cid = r.get("cid");
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : onSale(s, cid)) {
            Map<String, Object> g = s.find("progroups", "gid", p.get("gid"));
            if (r.get("gid").isEmpty() || r.get("gid").equals(str(p.get("gid")))
                    || g != null && r.get("gid").equals(str(g.get("parent")))) {
                found.add(p);
            }
        }
        List<Object> proinfo = new ArrayList<Object>();
        for (Map<String, Object> p : page(found, r)) {
            proinfo.add(Json.obj("pid", p.get("pid"), "proname", p.get("proname"), "price", p.get("price"),
                    "mincount", p.get("mincount"), "unit", p.get("unit"), "first_img_url", p.get("first_img_url")));
        }
        if (proinfo.isEmpty()) {
            return StubServer.fail(204, "暂无产品");
        }
        List<Object> cateinfo = new ArrayList<Object>();
        for (Map<String, Object> g : s.table("progroups")) {
            if (str(g.get("cid")).equals(cid) && StubServer.num(g.get("parent")) == 0) {
                Map<String, Object> child = new LinkedHashMap<String, Object>();
                for (Map<String, Object> k : s.table("progroups")) {
                    if (str(k.get("parent")).equals(str(g.get("gid")))) {
                        child.put(str(k.get("gid")), Json.obj("gid", k.get("gid"), "groupname", k.get("groupname"),
                                "pronum", count(s, cid, k.get("gid"))));
                    }
                }
                cateinfo.add(Json.obj("gid", g.get("gid"), "groupname", g.get("groupname"),
                        "pronum", count(s, cid, g.get("gid")), "child", child));
            }
        }
        return StubServer.ok(Json.obj("total", found.size(), "proinfo", proinfo, "cateinfo", cateinfo));
    }

    /** A company's certificates; 204 when it has none. */
    private static Map<String, Object> getcomcert(StubServer s, Request r) {
        List<Object> data = new ArrayList<Object>();
        for (Map<String, Object> c : s.table("certificates")) {
            if (str(c.get("cid")).equals(r.get("cid"))) {
                data.add(Json.obj("id", c.get("id"), "name", c.get("name"), "certauthor", c.get("certauthor"),
                        "effecttime", c.get("effecttime"), "endtime", c.get("endtime"), "picurl", c.get("picurl")));
            }
        }
        return data.isEmpty() ? StubServer.fail(204, "该企业暂无证书") : StubServer.ok(data);
    }

    /**
     * One product on sale with its pictures, description page, attributes, supplier and contact;
     * securitycode (the enquiry's recid) is the supplier company's securitycode.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getprodata(StubServer s, Request r) {
        Map<String, Object> p = s.find("products", "pid", r.get("pid"));
        Map<String, Object> c = p == null ? null : s.find("companies", "cid", p.get("cid"));
        if (c == null || StubServer.num(p.get("status")) != 1) {
            return StubServer.fail(204, "该产品不存在或已下架");
        }
        List<Object> imgs = new ArrayList<Object>();
        imgs.add(p.get("first_img_url") + "-300x300.jpg");
        for (Object u : p.get("imgs") == null ? new ArrayList<Object>() : (List<Object>) p.get("imgs")) {
            imgs.add(u + "-300x300.jpg");
        }
        List<Object> format = new ArrayList<Object>();
        if (p.get("format") != null) {
            format.add(p.get("format"));
        }
        Map<String, Object> fav = favourite(s, r.get("uid"), 2, p.get("pid"));
        return StubServer.ok(Json.obj("productinfo", Json.obj("pid", p.get("pid"), "proname", p.get("proname"),
                "price", p.get("price"), "mincount", p.get("mincount"), "maxcount", p.get("maxcount"),
                "unit", p.get("unit"), "first_img_url", p.get("first_img_url"), "imgurls", imgs,
                "weburl", "http://m.shop.example/p/d" + p.get("pid") + ".html", "securitycode", c.get("securitycode")),
                "isfav", fav == null ? 0 : 1, "collectid", fav == null ? 0 : fav.get("favid"), "proformat", format,
                "companyinfo", Json.obj("cid", c.get("cid"), "companyname", c.get("companyname"), "logo", c.get("logo"),
                        "licensestatus", c.get("licensestatus"), "is_mobile", c.get("is_mobile"),
                        "province_c", str(c.get("province_c")), "city_c", str(c.get("city_c"))),
                "userinfo", contact(c)));
    }

    /** Adds a favourite (status 1 with favid), or finds it there already (status 2); 401 past 200. */
    private static Map<String, Object> addfav(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        String type = r.get("type");
        if (!type.equals("1") && !type.equals("2") || target(s, StubServer.num(type), r.get("collectid")) == null) {
            return StubServer.fail(400, "收藏的对象不存在");
        }
        if (favourite(s, r.get("uid"), StubServer.num(type), r.get("collectid")) != null) {
            return StubServer.ok(Json.obj("status", 2, "message", "您已收藏过了"));
        }
        if (mine(s, r.get("uid"), 0).size() >= MAX_FAVOURITES) {
            return StubServer.fail(401, "收藏超过200条了");
        }
        long favid = s.nextId("favourites", "favid");
        s.table("favourites").add(Json.obj("favid", favid, "uid", u.get("uid"), "type", StubServer.num(type),
                "collectid", StubServer.num(r.get("collectid")), "addtime", System.currentTimeMillis() / 1000));
        return StubServer.ok(Json.obj("status", 1, "favid", favid, "message", "收藏成功"));
    }

    /** Removes one of the user's favourites by its id. */
    private static Map<String, Object> delfav(StubServer s, Request r) {
        if (s.user(r) == null) {
            return StubServer.expired();
        }
        for (Map<String, Object> f : mine(s, r.get("uid"), 0)) {
            if (str(f.get("favid")).equals(r.get("id"))) {
                s.table("favourites").remove(f);
                return StubServer.ok(Json.obj("status", 1, "message", "删除成功"));
            }
        }
        return StubServer.ok(Json.obj("status", 0, "message", "该收藏不存在"));
    }

    /** The user's favourites of one type, newest first, num a page; 204 when the page is empty. */
    private static Map<String, Object> favlist(StubServer s, Request r) {
        if (s.user(r) == null) {
            return StubServer.expired();
        }
        long type = r.get("type").matches("[12]") ? StubServer.num(r.get("type")) : -1;
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> f : mine(s, r.get("uid"), type)) {
            if (target(s, type, f.get("collectid")) != null) {
                found.add(f);
            }
        }
        found.sort(Comparator.comparingLong((Map<String, Object> f) -> StubServer.num(f.get("favid"))).reversed());
        List<Object> data = new ArrayList<Object>();
        for (Map<String, Object> f : page(found, r)) {
            Map<String, Object> t = target(s, type, f.get("collectid"));
            Map<String, Object> item = Json.obj("id", f.get("favid"), "type", type, "collectid", f.get("collectid"),
                    "uid", f.get("uid"));
            if (type == 1) {
                item.putAll(Json.obj("companyname", t.get("companyname"), "province", str(t.get("province_c")),
                        "city", str(t.get("city_c")), "is_mobile", t.get("is_mobile"),
                        "licensestatus", t.get("licensestatus")));
            } else {
                Map<String, Object> c = s.find("companies", "cid", t.get("cid"));
                item.putAll(Json.obj("title", t.get("proname"), "picurl", t.get("first_img_url"), "price", t.get("price"),
                        "contact", c == null ? "" : c.get("contact"), "tel", c == null ? "" : c.get("tel")));
            }
            data.add(item);
        }
        return data.isEmpty() ? StubServer.fail(204, "暂无收藏") : StubServer.ok(data);
    }

    /** The shop's coordinates, for its owner. */
    private static Map<String, Object> map(StubServer s, Request r) {
        Map<String, Object> c = ownCompany(s, r);
        if (c == null) {
            return s.user(r) == null ? StubServer.expired() : StubServer.fail(403, "无权查看该商铺");
        }
        return StubServer.ok(Json.obj("coordinateArr", Json.obj("latitude", c.get("lat"), "longitude", c.get("lng"))));
    }

    /** Applies a known template (tid = its flag) to the owner's shop. */
    private static Map<String, Object> shop(StubServer s, Request r) {
        Map<String, Object> c = ownCompany(s, r);
        if (c == null) {
            return s.user(r) == null ? StubServer.expired() : StubServer.fail(403, "无权修改该商铺");
        }
        if (s.find("templates", "templateFlag", r.get("tid")) == null) {
            return StubServer.ok(Json.obj("status", 0, "message", "该模板不存在"));
        }
        c.put("template", r.get("tid"));
        return StubServer.ok(Json.obj("status", 1, "message", "模板应用成功"));
    }

    /** A product's description page (p/d<pid>.html) or a company's shop (c<cid>/, any ?template=). */
    private static StubServer.Page shopPage(StubServer s, Request r) {
        if (r.fun.matches("p/d\\d+\\.html")) {
            Map<String, Object> p = s.find("products", "pid", r.fun.replaceAll("\\D", ""));
            Map<String, Object> c = p == null ? null : s.find("companies", "cid", p.get("cid"));
            return c == null ? null : html(str(p.get("proname")), c.get("companyname") + "：" + p.get("proname")
                    + "，起订量" + p.get("mincount") + UNITS[(int) StubServer.num(p.get("unit"))]);
        }
        Map<String, Object> c = r.fun.matches("c\\d+") ? s.find("companies", "cid", r.fun.substring(1)) : null;
        if (c == null) {
            return tablePage(s, "http://" + r.host + "/" + r.fun);
        }
        String flag = r.get("template").isEmpty() ? str(c.get("template")) : r.get("template");
        Map<String, Object> t = s.find("templates", "templateFlag", flag);
        return t == null ? null : html(str(c.get("companyname")), "主营：" + c.get("mainpro") + "（" + t.get("templateName") + "）");
    }

    /** A page of the table pages by its url (with or without the trailing slash). */
    private static StubServer.Page tablePage(StubServer s, String url) {
        Map<String, Object> p = s.find("pages", "url", url);
        p = p != null ? p : s.find("pages", "url", url + "/");
        return p == null ? null : html(str(p.get("title")), str(p.get("body")));
    }

    private static StubServer.Page html(String title, String body) {
        String page = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>" + body
                + "</p></body></html>";
        return new StubServer.Page("text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** The company's contact, as the dial button and the card editor read it. */
    private static Map<String, Object> contact(Map<String, Object> c) {
        return Json.obj("name", str(c.get("contact")), "sex", c.get("sex") == null ? 0 : c.get("sex"),
                "tel", str(c.get("tel")), "fax", str(c.get("fax")), "mobile", str(c.get("mobile")));
    }

    /** The signed-in user's own company of the cid sent, or null. */
    private static Map<String, Object> ownCompany(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        Map<String, Object> c = s.find("companies", "cid", r.get("cid"));
        return u == null || c == null || !str(c.get("uid")).equals(str(u.get("uid"))) ? null : c;
    }

    private static List<Map<String, Object>> onSale(StubServer s, String cid) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : s.table("products")) {
            if (str(p.get("cid")).equals(cid) && StubServer.num(p.get("status")) == 1) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingLong((Map<String, Object> p) -> StubServer.num(p.get("pubtime"))).reversed());
        return list;
    }

    /** Products on sale in the group or in its children. */
    private static int count(StubServer s, String cid, Object gid) {
        int n = 0;
        for (Map<String, Object> p : onSale(s, cid)) {
            Map<String, Object> g = s.find("progroups", "gid", p.get("gid"));
            n += str(p.get("gid")).equals(str(gid)) || g != null && str(g.get("parent")).equals(str(gid)) ? 1 : 0;
        }
        return n;
    }

    /** Rows page (1-based) of num (default 20). */
    private static <T> List<T> page(List<T> rows, Request r) {
        int num = r.get("num").matches("\\d{1,4}") ? Integer.parseInt(r.get("num")) : 20;
        int page = r.get("page").matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(r.get("page"))) : 1;
        int from = Math.min(rows.size(), (page - 1) * num);
        return rows.subList(from, Math.min(rows.size(), from + num));
    }

    /** The user's favourites of a type (0 = every type). */
    private static List<Map<String, Object>> mine(StubServer s, String uid, long type) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> f : s.table("favourites")) {
            if (str(f.get("uid")).equals(uid) && (type == 0 || StubServer.num(f.get("type")) == type)) {
                list.add(f);
            }
        }
        return list;
    }

    private static Map<String, Object> favourite(StubServer s, String uid, long type, Object collectid) {
        for (Map<String, Object> f : mine(s, uid, type)) {
            if (str(f.get("collectid")).equals(str(collectid))) {
                return f;
            }
        }
        return null;
    }

    /** The company (type 1) or product (type 2) a favourite points at. */
    private static Map<String, Object> target(StubServer s, long type, Object id) {
        return type == 1 ? s.find("companies", "cid", id) : type == 2 ? s.find("products", "pid", id) : null;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
