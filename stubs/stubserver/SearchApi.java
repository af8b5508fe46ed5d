// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Search and browse over the published catalogue: keyword suggestions, product search and category
 * lists, company search, and the home tab's recommended products. Lists page by 20 (recommend by
 * its num), newest first; promoted rows (gold 1) come apart in golddata on page 1 of a search.
 */
final class SearchApi {

    private static final int PAGE_SIZE = 20;
    /** Company business types; the app sends the 1-based index (its Constants.BUSINESS_MODE). */
    private static final String[] BUSINESS_MODE = {"生产加工", "经销批发", "招商代理", "商业服务", "其他"};

    private SearchApi() {
    }

    static void register(StubServer s) {
        s.route("relkwds", true, r -> relkwds(s, r));
        s.route("prosearch", true, r -> products(s, r, true));
        s.route("prolist", true, r -> products(s, r, false));
        s.route("comsearch", true, r -> comsearch(s, r));
        s.route("recommend", true, r -> recommend(s, r));
    }

    /** Up to 10 product names and main products of companies that contain the word. */
    private static Map<String, Object> relkwds(StubServer s, Request r) {
        String word = r.get("keyword").trim();
        Set<String> words = new LinkedHashSet<String>();
        if (!word.isEmpty()) {
            for (Map<String, Object> p : published(s)) {
                if (contains(p.get("proname"), word)) {
                    words.add(String.valueOf(p.get("proname")));
                }
            }
            for (Map<String, Object> c : s.table("companies")) {
                for (String m : mainProducts(c)) {
                    if (contains(m, word)) {
                        words.add(m);
                    }
                }
            }
        }
        return StubServer.ok(new ArrayList<String>(words).subList(0, Math.min(10, words.size())));
    }

    /**
     * prosearch (by keyword) and prolist (by category); both filter by category (itself or a child
     * of it), province and city of the company. cate lists the categories of the keyword's (or the
     * category's) products, for the filter drawer.
     */
    private static Map<String, Object> products(StubServer s, Request r, boolean byWord) {
        String word = r.get("keyword").trim();
        int page = page(r);
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> gold = new ArrayList<Map<String, Object>>();
        Set<Object> cateIds = new LinkedHashSet<Object>();
        for (Map<String, Object> p : published(s)) {
            if (byWord ? !contains(p.get("proname"), word) : !inCategory(s, p, r.get("cateid"))) {
                continue;
            }
            cateIds.add(p.get("cateid"));
            Map<String, Object> c = s.find("companies", "cid", p.get("cid"));
            if (byWord && !inCategory(s, p, r.get("cateid")) || !inArea(c, r)) {
                continue;
            }
            (byWord && StubServer.num(p.get("gold")) == 1 ? gold : found).add(item(p, c));
        }
        List<Map<String, Object>> result = page(found, page, PAGE_SIZE);
        if (result.isEmpty() && (page > 1 || gold.isEmpty())) {
            return StubServer.fail(204, "没有找到相关产品");
        }
        List<Map<String, Object>> cate = new ArrayList<Map<String, Object>>();
        for (Object id : cateIds) {
            Map<String, Object> row = s.find("categories", "id", id);
            if (row != null) {
                cate.add(Json.obj("id", row.get("id"), "name", row.get("name")));
            }
        }
        Map<String, Object> data = Json.obj("result", result, "cate", cate);
        if (byWord && page == 1) {
            data.put("golddata", gold);
        }
        return StubServer.ok(data);
    }

    /** Companies whose name or main products hold the word, by business mode and area. */
    private static Map<String, Object> comsearch(StubServer s, Request r) {
        String word = r.get("keyword").trim();
        String busmode = r.get("busmode");
        int page = page(r);
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> gold = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : s.table("companies")) {
            boolean named = contains(c.get("companyname"), word) || contains(c.get("mainpro"), word);
            if (!named || !inArea(c, r) || !busmode.isEmpty() && !busmode.equals(String.valueOf(c.get("busmode")))) {
                continue;
            }
            int mode = (int) StubServer.num(c.get("busmode"));
            Map<String, Object> user = s.users().get(StubServer.num(c.get("uid")));
            Map<String, Object> row = Json.obj("cid", c.get("cid"), "companyname", c.get("companyname"),
                    "username", user == null ? "" : user.get("username"), "product", mainProducts(c),
                    "busmodestr", mode >= 1 && mode <= BUSINESS_MODE.length ? BUSINESS_MODE[mode - 1] : "",
                    "licensestatus", c.get("licensestatus"), "is_mobile", c.get("is_mobile"),
                    "province_c", areaName(s, c.get("province")), "city_c", areaName(s, c.get("city")));
            (c.get("gold") != null && StubServer.num(c.get("gold")) == 1 ? gold : found).add(row);
        }
        List<Map<String, Object>> result = page(found, page, PAGE_SIZE);
        if (result.isEmpty() && (page > 1 || gold.isEmpty())) {
            return StubServer.fail(204, "没有找到相关公司");
        }
        Map<String, Object> data = Json.obj("result", result);
        if (page == 1) {
            data.put("golddata", gold);
        }
        return StubServer.ok(data);
    }

    /** The home tab's batch: published products, promoted ones first, num a page. */
    private static Map<String, Object> recommend(StubServer s, Request r) {
        int num = r.get("num").matches("\\d{1,4}") ? Math.max(1, Integer.parseInt(r.get("num"))) : 9;
        List<Map<String, Object>> all = published(s);
        all.sort(Comparator.comparing(p -> -StubServer.num(p.get("gold"))));
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : page(all, page(r), num)) {
            data.add(item(p, s.find("companies", "cid", p.get("cid"))));
        }
        return data.isEmpty() ? StubServer.fail(204, "没有更多推荐") : StubServer.ok(data);
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Products on sale (status 1), newest first. */
    private static List<Map<String, Object>> published(StubServer s) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : s.table("products")) {
            if (StubServer.num(p.get("status")) == 1) {
                l.add(p);
            }
        }
        l.sort(Comparator.comparing(p -> -StubServer.num(p.get("pubtime"))));
        return l;
    }

    private static Map<String, Object> item(Map<String, Object> p, Map<String, Object> c) {
        return Json.obj("pid", p.get("pid"), "proname", p.get("proname"), "first_img_url", p.get("first_img_url"),
                "cid", p.get("cid"), "companyname", c == null ? "" : c.get("companyname"), "price", p.get("price"),
                "mincount", p.get("mincount"), "unit", p.get("unit"));
    }

    /** "" matches every product; else the product's category or its parent is the id. */
    private static boolean inCategory(StubServer s, Map<String, Object> p, String cateid) {
        if (cateid.isEmpty() || cateid.equals(String.valueOf(p.get("cateid")))) {
            return true;
        }
        Map<String, Object> cate = s.find("categories", "id", p.get("cateid"));
        return cate != null && cateid.equals(String.valueOf(cate.get("parentid")));
    }

    /** Province and city ids of the company; "" (or the city "全部" row's -1) is no filter. */
    private static boolean inArea(Map<String, Object> c, Request r) {
        String province = r.get("province");
        String city = r.get("city");
        return c != null && (province.isEmpty() || province.equals(String.valueOf(c.get("province"))))
                && (city.isEmpty() || city.equals("-1") || city.equals(String.valueOf(c.get("city"))));
    }

    private static String areaName(StubServer s, Object id) {
        Map<String, Object> a = s.find("areas", "id", id);
        return a == null ? "" : String.valueOf(a.get("name"));
    }

    private static List<String> mainProducts(Map<String, Object> c) {
        List<String> l = new ArrayList<String>();
        for (String m : String.valueOf(c.get("mainpro")).split(",")) {
            if (!m.trim().isEmpty()) {
                l.add(m.trim());
            }
        }
        return l;
    }

    private static boolean contains(Object text, String word) {
        return String.valueOf(text).toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
    }

    private static int page(Request r) {
        return r.get("page").matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(r.get("page"))) : 1;
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }
}
