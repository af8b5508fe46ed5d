// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The inquiry and quote cycle. A buyer's inquiry (addenq: open, cid 0; newenqtosup: to the company
 * whose securitycode is recid) reaches supplier companies as receipts; a supplier answers a receipt
 * with a quote (POST enquiry), which marks it replied and bumps the inquiry's lastdotime, and the
 * buyer reads the quotes with getquote. An open inquiry reaches every company with a product in
 * its category (cate2 or cate1). Times are unix seconds.
 */
final class BuyerApi {

    /** Inquiries a buyer may keep (not deleted) before addenq answers 401. */
    static final int INQUIRY_QUOTA = 30;
    private static final int DAY = 86400;

    private BuyerApi() {
    }

    static void register(StubServer s) {
        s.route("addenq", true, r -> addenq(s, r));
        s.route("newenqtosup", true, r -> newenqtosup(s, r));
        s.route("enqlisttosup", true, r -> enqlisttosup(s, r));
        s.route("enqlist", true, r -> enqlist(s, r));
        s.route("delenq", true, r -> delenq(s, r));
        s.route("getquote", true, r -> getquote(s, r));
        s.route("delquote", true, r -> delquote(s, r));
        s.route("enquiry", true, r -> enquiry(s, r));
    }

    // ---- buyer -------------------------------------------------------------------------------

    /** Posts an open inquiry (auto-approved) and hands it to the companies selling in its category. */
    private static Map<String, Object> addenq(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        int count = 0;
        for (Map<String, Object> e : s.table("inquiries")) {
            if (StubServer.num(e.get("uid")) == StubServer.num(u.get("uid")) && !deleted(e)) {
                count++;
            }
        }
        if (count >= INQUIRY_QUOTA) {
            return StubServer.fail(401, "询价单总数超出了权限");
        }
        String bad = invalid(r, r.get("message"));
        if (bad != null) {
            return StubServer.fail(400, bad);
        }
        long cate1 = num(r.get("cate1"));
        long cate2 = num(r.get("cate2"));
        Map<String, Object> e = newInquiry(s, u, 0, r, r.get("message"), cate1, cate2);
        for (Map<String, Object> c : s.table("companies")) {
            for (Map<String, Object> p : s.table("products")) {
                long cate = StubServer.num(p.get("cateid"));
                if (same(p.get("cid"), c.get("cid")) && cate != 0 && (cate == cate2 || cate == cate1)) {
                    newReceipt(s, e, c.get("cid"));
                    break;
                }
            }
        }
        return StubServer.ok(Json.obj("status", 1, "message", "询价单发布成功", "eid", e.get("eid"),
                "lastdotime", e.get("lastdotime")));
    }

    /** Sends an inquiry to the one company named by recid (its securitycode). */
    private static Map<String, Object> newenqtosup(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> c = r.get("recid").isEmpty() ? null : s.find("companies", "securitycode", r.get("recid"));
        if (c == null) {
            return StubServer.fail(400, "供应商不存在");
        }
        String bad = invalid(r, r.get("buydesc"));
        if (bad != null) {
            return StubServer.fail(400, bad);
        }
        Map<String, Object> e = newInquiry(s, u, StubServer.num(c.get("cid")), r, r.get("buydesc"), 0, 0);
        newReceipt(s, e, c.get("cid"));
        return StubServer.ok(Json.obj("status", 1, "message", "发送成功", "eid", e.get("eid")));
    }

    /** The buyer's earlier inquiries that can be sent again to recid; data.enqlist on every code. */
    private static Map<String, Object> enqlisttosup(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return withList(StubServer.expired());
        }
        if (r.get("recid").isEmpty() || s.find("companies", "securitycode", r.get("recid")) == null) {
            return withList(StubServer.fail(400, "供应商不存在"));
        }
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> e : newestFirst(mine(s, u), "eid")) {
            list.add(Json.obj("eid", e.get("eid"), "proname", e.get("proname"), "buycount", e.get("buycount"),
                    "unit", e.get("unit"), "period", e.get("period"), "contact", e.get("contact"),
                    "tel", e.get("tel"), "buydesc", e.get("message"), "pubtime", e.get("pubtime"),
                    "repubtime", e.get("lastdotime"), "endtime", e.get("endtime")));
        }
        if (list.isEmpty()) {
            return withList(StubServer.fail(204, "没有已发送的询价单"));
        }
        return StubServer.ok(Json.obj("enqlist", list));
    }

    /** The buyer's inquiries, newest first, num a page. */
    private static Map<String, Object> enqlist(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> e : page(newestFirst(mine(s, u), "eid"), r)) {
            list.add(Json.obj("eid", e.get("eid"), "proname", e.get("proname"), "endtime", e.get("endtime"),
                    "status", e.get("status"), "pubtime", e.get("pubtime"), "lastdotime", e.get("lastdotime")));
        }
        return list.isEmpty() ? StubServer.fail(204, "您还没有发布询价单") : StubServer.ok(list);
    }

    /** Deletes one of the buyer's inquiries; the companies that received it see it as deleted. */
    private static Map<String, Object> delenq(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> e = ownInquiry(s, u, r.get("eid"));
        if (e == null) {
            return StubServer.ok(Json.obj("status", 0, "message", "询价单不存在"));
        }
        e.put("deleted", 1);
        return StubServer.ok(Json.obj("status", 1, "message", "删除成功"));
    }

    /** The quotes for one of the buyer's inquiries, newest first, with the supplier's contact. */
    private static Map<String, Object> getquote(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> e = ownInquiry(s, u, r.get("eid"));
        if (e == null) {
            return StubServer.fail(400, "询价单不存在");
        }
        List<Map<String, Object>> quotes = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> q : s.table("quotes")) {
            if (same(q.get("eid"), e.get("eid")) && StubServer.num(def(q.get("hidden"))) == 0) {
                quotes.add(q);
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> q : page(newestFirst(quotes, "oid"), r)) {
            Map<String, Object> c = s.find("companies", "cid", q.get("cid"));
            Map<String, Object> su = s.users().get(StubServer.num(q.get("uid")));
            list.add(Json.obj("oid", q.get("oid"), "eid", q.get("eid"), "uid", q.get("uid"), "cid", e.get("cid"),
                    "fid", q.get("rid"), "companyname", c.get("companyname"), "price", q.get("price"),
                    "pubtime", q.get("pubtime"), "contact", c.get("contact") != null ? c.get("contact") : su.get("name"),
                    "tel", c.get("tel") != null ? c.get("tel") : su.get("mobile"), "scid", q.get("cid")));
        }
        return list.isEmpty() ? StubServer.fail(204, "暂时还没有供应商报价") : StubServer.ok(Json.obj("quoteinfo", list));
    }

    /** Hides a quote from the buyer's list; the supplier still has it. */
    private static Map<String, Object> delquote(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> e = ownInquiry(s, u, r.get("eid"));
        Map<String, Object> q = s.find("quotes", "oid", r.get("oid"));
        if (e == null || q == null || !same(q.get("eid"), e.get("eid"))) {
            return StubServer.ok(Json.obj("status", 0, "message", "报价不存在"));
        }
        q.put("hidden", 1);
        return StubServer.ok(Json.obj("status", 1, "message", "删除成功"));
    }

    // ---- supplier ----------------------------------------------------------------------------

    /**
     * The supplier's side, told apart by method and parameters: GET with type lists the receipts,
     * GET with eid the company's quotes for it, GET with oid one quote; DELETE with rid or oid
     * removes a receipt or a quote; POST sends a quote.
     */
    private static Map<String, Object> enquiry(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> c = s.find("companies", "uid", u.get("uid"));
        if (c == null) {
            return StubServer.fail(400, "您还未开通企业商铺");
        }
        Object cid = c.get("cid");
        if (r.method.equals("POST")) {
            return quote(s, r, u, cid);
        }
        if (r.method.equals("DELETE")) {
            boolean receipt = r.params.containsKey("rid");
            String table = receipt ? "receipts" : "quotes";
            Map<String, Object> row = receipt ? s.find(table, "rid", r.get("rid")) : s.find(table, "oid", r.get("oid"));
            if (row == null || !same(row.get("cid"), cid)) {
                return StubServer.ok(Json.obj("status", 0, "message", receipt ? "询价单不存在" : "报价不存在"));
            }
            s.table(table).remove(row);
            return StubServer.ok(Json.obj("status", 1, "message", "删除成功"));
        }
        if (r.params.containsKey("type")) {
            return received(s, r, cid);
        }
        if (r.params.containsKey("oid")) {
            Map<String, Object> q = s.find("quotes", "oid", r.get("oid"));
            if (q == null || !same(q.get("cid"), cid)) {
                return StubServer.fail(400, "报价不存在");
            }
            Map<String, Object> e = s.find("inquiries", "eid", q.get("eid"));
            return StubServer.ok(Json.obj("proname", e.get("proname"), "eid", e.get("eid"), "buycount", e.get("buycount"),
                    "unit", e.get("unit"), "price", q.get("price"), "remark", q.get("remark"), "status", open(e) ? 1 : 0));
        }
        List<Map<String, Object>> quotes = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> q : s.table("quotes")) {
            if (same(q.get("cid"), cid) && same(q.get("eid"), r.get("eid"))) {
                quotes.add(q);
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> q : newestFirst(quotes, "oid")) {
            Map<String, Object> e = s.find("inquiries", "eid", q.get("eid"));
            list.add(Json.obj("oid", q.get("oid"), "price", q.get("price"), "pubtime", q.get("pubtime"),
                    "status", open(e) ? 1 : 0));
        }
        return list.isEmpty() ? StubServer.fail(204, "您还没有发出报价") : StubServer.ok(list);
    }

    /**
     * The company's receipts, newest first. Status: -2 deleted by the buyer, -3 expired unreplied,
     * else the receipt's (1 unreplied, 2 replied). Types: re replied, unre unreplied and open, fail
     * expired, unfail not expired, anything else all.
     */
    private static Map<String, Object> received(StubServer s, Request r, Object cid) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        String type = r.get("type");
        for (Map<String, Object> rc : s.table("receipts")) {
            Map<String, Object> e = s.find("inquiries", "eid", rc.get("eid"));
            long st = status(rc, e);
            boolean expired = StubServer.num(e.get("endtime")) <= now();
            if (same(rc.get("cid"), cid) && (type.equals("re") ? st == 2 : type.equals("unre") ? st == 1
                    : type.equals("fail") ? expired : type.equals("unfail") ? !expired : true)) {
                rows.add(rc);
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> rc : page(newestFirst(rows, "rid"), r)) {
            Map<String, Object> e = s.find("inquiries", "eid", rc.get("eid"));
            list.add(Json.obj("eid", e.get("eid"), "rid", rc.get("rid"), "proname", e.get("proname"),
                    "endtime", e.get("endtime"), "status", status(rc, e), "buycount", e.get("buycount"),
                    "unit", e.get("unit")));
        }
        return list.isEmpty() ? StubServer.fail(204, "暂无收到的询价单") : StubServer.ok(list);
    }

    /** A quote for an open receipt: the receipt becomes replied and the buyer's inquiry is bumped. */
    private static Map<String, Object> quote(StubServer s, Request r, Map<String, Object> u, Object cid) {
        Map<String, Object> rc = s.find("receipts", "rid", r.get("rid"));
        if (rc == null || !same(rc.get("cid"), cid) || !same(rc.get("eid"), r.get("eid"))) {
            return StubServer.ok(Json.obj("status", 0, "message", "询价单不存在"));
        }
        Map<String, Object> e = s.find("inquiries", "eid", rc.get("eid"));
        if (!open(e)) {
            return StubServer.ok(Json.obj("status", 0, "message", "询价单已失效"));
        }
        if (!r.get("price").matches("\\d{1,9}(\\.\\d{1,2})?") || Double.parseDouble(r.get("price")) <= 0) {
            return StubServer.ok(Json.obj("status", 0, "message", "单价格式不正确"));
        }
        if (r.get("remark").trim().isEmpty()) {
            return StubServer.ok(Json.obj("status", 0, "message", "请输入备注"));
        }
        double price = Double.parseDouble(r.get("price"));
        long oid = s.nextId("quotes", "oid");
        s.table("quotes").add(Json.obj("oid", oid, "eid", e.get("eid"), "rid", rc.get("rid"), "cid", cid,
                "uid", u.get("uid"), "price", price, "total", price * StubServer.num(e.get("buycount")),
                "remark", r.get("remark"), "pubtime", now()));
        rc.put("status", 2);
        e.put("lastdotime", Math.max(now(), StubServer.num(e.get("lastdotime")) + 1));
        return StubServer.ok(Json.obj("status", 1, "message", "发送成功", "oid", oid));
    }

    // ---- plumbing ----------------------------------------------------------------------------

    /** The first field rule the inquiry breaks, or null. */
    private static String invalid(Request r, String message) {
        if (r.get("proname").trim().isEmpty() || r.get("proname").length() > 30) {
            return "产品名称不能为空且不能超过30个字";
        }
        if (!r.get("buycount").matches("\\d{1,9}")) {
            return "采购量只能填写数字";
        }
        if (r.get("unit").isEmpty() || r.get("contact").trim().isEmpty() || r.get("tel").trim().isEmpty()) {
            return "询价单信息不完整";
        }
        if (message.trim().isEmpty() || message.length() > 250) {
            return "采购说明不能为空且不能超过250个字";
        }
        return null;
    }

    private static Map<String, Object> newInquiry(StubServer s, Map<String, Object> u, long cid, Request r,
            String message, long cate1, long cate2) {
        long now = now();
        Map<String, Object> e = Json.obj("eid", s.nextId("inquiries", "eid"), "uid", u.get("uid"), "cid", cid,
                "proname", r.get("proname"), "buycount", num(r.get("buycount")), "unit", r.get("unit"),
                "period", num(r.get("period")), "contact", r.get("contact"), "tel", r.get("tel"), "cate1", cate1,
                "cate2", cate2, "message", message, "pubtime", now, "endtime", now + num(r.get("period")) * DAY,
                "lastdotime", now, "status", 1);
        s.table("inquiries").add(e);
        return e;
    }

    private static void newReceipt(StubServer s, Map<String, Object> e, Object cid) {
        s.table("receipts").add(Json.obj("rid", s.nextId("receipts", "rid"), "eid", e.get("eid"), "cid", cid,
                "status", 1, "pubtime", e.get("pubtime")));
    }

    /** The user's inquiries that are not deleted. */
    private static List<Map<String, Object>> mine(StubServer s, Map<String, Object> u) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> e : s.table("inquiries")) {
            if (same(e.get("uid"), u.get("uid")) && !deleted(e)) {
                rows.add(e);
            }
        }
        return rows;
    }

    private static Map<String, Object> ownInquiry(StubServer s, Map<String, Object> u, String eid) {
        Map<String, Object> e = s.find("inquiries", "eid", eid);
        return e != null && same(e.get("uid"), u.get("uid")) && !deleted(e) ? e : null;
    }

    private static long status(Map<String, Object> rc, Map<String, Object> e) {
        long st = StubServer.num(rc.get("status"));
        if (deleted(e)) {
            return -2;
        }
        return st == 1 && StubServer.num(e.get("endtime")) <= now() ? -3 : st;
    }

    /** Still taking quotes: approved, not deleted, not expired. */
    private static boolean open(Map<String, Object> e) {
        return StubServer.num(e.get("status")) == 1 && !deleted(e) && StubServer.num(e.get("endtime")) > now();
    }

    private static boolean deleted(Map<String, Object> e) {
        return StubServer.num(def(e.get("deleted"))) == 1;
    }

    /** Newest first by pubtime, the larger id first within one second. */
    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows, String id) {
        List<Map<String, Object>> sorted = new ArrayList<Map<String, Object>>(rows);
        sorted.sort(Comparator.<Map<String, Object>>comparingLong(m -> StubServer.num(m.get("pubtime")))
                .thenComparingLong(m -> StubServer.num(m.get(id))).reversed());
        return sorted;
    }

    /** Page "page" (from 1) of "num" rows (20 when absent). */
    private static List<Map<String, Object>> page(List<Map<String, Object>> rows, Request r) {
        long num = r.get("num").matches("\\d{1,4}") && num(r.get("num")) > 0 ? num(r.get("num")) : 20;
        long page = r.get("page").matches("\\d{1,6}") && num(r.get("page")) > 0 ? num(r.get("page")) : 1;
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Iterator<Map<String, Object>> it = rows.listIterator((int) Math.min(rows.size(), (page - 1) * num));
                it.hasNext() && out.size() < num;) {
            out.add(it.next());
        }
        return out;
    }

    private static Map<String, Object> withList(Map<String, Object> reply) {
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) reply.get("data");
        data.put("enqlist", new ArrayList<Object>());
        return reply;
    }

    /** The same id, compared as text as StubServer.find does. */
    private static boolean same(Object a, Object b) {
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static Object def(Object o) {
        return o == null ? 0 : o;
    }

    /** A whole number from a parameter, 0 when it is not one. */
    private static long num(String v) {
        return v.matches("-?\\d{1,18}") ? Long.parseLong(v) : 0;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
