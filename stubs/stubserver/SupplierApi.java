// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Supplier endpoints: the Me tab's dashboard (supplier GET), the daily check-in (supplier POST) with its
 * step rewards (sign), and the statistics of the user's own company (stat). Check-ins are rows
 * {uid, day "yyyy-MM-dd"} of "signs", claimed steps rows {uid, month "yyyy-MM", step} of "signsteps";
 * coins are the user row's gcbs.
 */
final class SupplierApi {

    /** Check-in days of the month each step needs, and its coins: the app's R.array.sign_type and sign_coin. */
    private static final int[] STEP_DAYS = {5, 10, 15, 20, 25};
    private static final int[] STEP_COINS = {5, 10, 15, 20, 30};
    /** Coins for one day's check-in. */
    private static final int SIGN_COINS = 1;

    private SupplierApi() {
    }

    static void register(StubServer s) {
        s.route("supplier", true, r -> "POST".equals(r.method) ? checkIn(s, r) : dashboard(s, r));
        s.route("sign", true, r -> sign(s, r));
        s.route("stat", true, r -> stat(s, r));
    }

    /** Counts of the hub: unreplied live inquiries, unread messages, products in review (0) and on sale (1). */
    private static Map<String, Object> dashboard(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> company = ownCompany(s, r, u);
        if (company == null) {
            return StubServer.fail(403, "无权查看该公司的数据");
        }
        long now = System.currentTimeMillis() / 1000;
        int unreplied = 0;
        for (Map<String, Object> rc : s.table("receipts")) {
            Map<String, Object> inq = s.find("inquiries", "eid", rc.get("eid"));
            if (same(rc.get("cid"), company.get("cid")) && num(rc.get("status")) == 1 && inq != null
                    && num(inq.get("endtime")) > now) {
                unreplied++;
            }
        }
        int unread = 0;
        for (Map<String, Object> m : s.table("messages")) {
            if (same(m.get("uid"), u.get("uid")) && num(m.get("isread")) == 0) {
                unread++;
            }
        }
        int[] products = new int[2];
        for (Map<String, Object> p : s.table("products")) {
            long status = num(p.get("status"));
            if (same(p.get("cid"), company.get("cid")) && (status == 0 || status == 1)) {
                products[(int) status]++;
            }
        }
        return StubServer.ok(Json.obj("inquiry_unreply", unreplied, "message_unread", unread,
                "product_in_review", products[0], "product_in_sale", products[1],
                "is_sign", signData(s, u).get("is_sign"), "tmplts", s.table("templates")));
    }

    /** Today's check-in: one a day, SIGN_COINS coins. */
    private static Map<String, Object> checkIn(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        if (num(signData(s, u).get("is_sign")) == 1) {
            return StubServer.ok(Json.obj("status", 0, "message", "今天已经签到过了"));
        }
        s.table("signs").add(Json.obj("uid", u.get("uid"), "day", today()));
        u.put("gcbs", num(u.get("gcbs")) + SIGN_COINS);
        return StubServer.ok(Json.obj("status", 1, "message", "签到成功，工厂币+" + SIGN_COINS,
                "data", signData(s, u)));
    }

    /** The check-in state, or with type "Nstep" the claim of step N once a month when the month's days reach it. */
    private static Map<String, Object> sign(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        String type = r.get("type");
        if (type.isEmpty()) {
            return StubServer.ok(Json.obj("status", 1, "message", "", "data", signData(s, u)));
        }
        if (!type.matches("[1-5]step")) {
            return StubServer.ok(Json.obj("status", 0, "message", "领取类型错误"));
        }
        int step = type.charAt(0) - '0';
        Map<String, Object> data = signData(s, u);
        if (num(data.get("days")) < STEP_DAYS[step - 1]) {
            return StubServer.ok(Json.obj("status", 0, "message",
                    "本月签到满" + STEP_DAYS[step - 1] + "天才能领取"));
        }
        if (num(data.get("is_" + type)) != 0) {
            return StubServer.ok(Json.obj("status", 0, "message", "本月已经领取过了"));
        }
        s.table("signsteps").add(Json.obj("uid", u.get("uid"), "month", today().substring(0, 7), "step", step));
        u.put("gcbs", num(u.get("gcbs")) + STEP_COINS[step - 1]);
        return StubServer.ok(Json.obj("status", 1, "message", "领取成功，工厂币+" + STEP_COINS[step - 1],
                "data", signData(s, u)));
    }

    /** {days (check-ins this month), gcbs, is_sign (today), is_1step..is_5step (claimed this month)}. */
    private static Map<String, Object> signData(StubServer s, Map<String, Object> u) {
        String today = today();
        String month = today.substring(0, 7);
        int days = 0;
        int signed = 0;
        for (Map<String, Object> row : s.table("signs")) {
            if (same(row.get("uid"), u.get("uid")) && String.valueOf(row.get("day")).startsWith(month)) {
                days++;
                signed = today.equals(row.get("day")) ? 1 : signed;
            }
        }
        Map<String, Object> data = Json.obj("days", days, "gcbs", num(u.get("gcbs")), "is_sign", signed);
        for (int step = 1; step <= STEP_DAYS.length; step++) {
            data.put("is_" + step + "step", 0);
        }
        for (Map<String, Object> row : s.table("signsteps")) {
            if (same(row.get("uid"), u.get("uid")) && month.equals(row.get("month"))) {
                data.put("is_" + num(row.get("step")) + "step", 1);
            }
        }
        return data;
    }

    /** Statistics of the user's own company by type: pro (indexing), kw (keyword ranks), show (traffic). */
    private static Map<String, Object> stat(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> company = ownCompany(s, r, u);
        if (company == null) {
            return StubServer.fail(403, "无权查看该公司的数据");
        }
        Object cid = company.get("cid");
        if ("pro".equals(r.get("type"))) {
            int total = 0;
            int indexed = 0;
            for (Map<String, Object> p : s.table("products")) {
                if (same(p.get("cid"), cid)) {
                    total++;
                    indexed += s.find("indexed", "pid", p.get("pid")) != null ? 1 : 0;
                }
            }
            if (total == 0) {
                return StubServer.fail(204, "暂无产品");
            }
            return StubServer.ok(Json.obj("pronum", total, "bdrecords", Json.obj("record", indexed,
                    "failed", total - indexed), "bdpercent", indexed * 100 / total));
        }
        if ("kw".equals(r.get("type"))) {
            List<Map<String, Object>> ranks = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> k : s.table("keywords")) {
                if (same(k.get("cid"), cid)) {
                    ranks.add(Json.obj("keyword", k.get("keyword"), "bdrank", String.valueOf(k.get("bdrank")),
                            "visiturl", k.get("visiturl")));
                }
            }
            ranks.sort((a, b) -> Long.compare(num(a.get("bdrank")), num(b.get("bdrank"))));
            int n = r.get("num").matches("\\d{1,4}") ? Integer.parseInt(r.get("num")) : 20;
            int page = r.get("page").matches("\\d{1,4}") ? Math.max(1, Integer.parseInt(r.get("page"))) : 1;
            int from = (page - 1) * n;
            if (from >= ranks.size()) {
                return StubServer.fail(204, "暂无关键词排名");
            }
            return StubServer.ok(ranks.subList(from, Math.min(ranks.size(), from + n)));
        }
        if ("show".equals(r.get("type"))) {
            Map<String, Object> week = traffic(s, cid, 7);
            Map<String, Object> month = traffic(s, cid, 31);
            if (num(month.get("total_all")) == 0) {
                return StubServer.fail(204, "没有获取到相关数据");
            }
            return StubServer.ok(Json.obj("week", week, "month", month));
        }
        return StubServer.fail(400, "统计类型错误");
    }

    /** The company's visits ("visits" rows {cid, day, pro, com}) of the last n days up to today, oldest first. */
    private static Map<String, Object> traffic(StubServer s, Object cid, int n) {
        StringBuilder day = new StringBuilder();
        StringBuilder total = new StringBuilder();
        StringBuilder pro = new StringBuilder();
        StringBuilder com = new StringBuilder();
        long[] all = new long[2];
        LocalDate now = LocalDate.now();
        for (int k = n - 1; k >= 0; k--) {
            String d = now.minusDays(k).toString();
            long[] v = new long[2];
            for (Map<String, Object> row : s.table("visits")) {
                if (same(row.get("cid"), cid) && d.equals(row.get("day"))) {
                    v[0] += num(row.get("pro"));
                    v[1] += num(row.get("com"));
                }
            }
            String sep = k == n - 1 ? "" : ",";
            day.append(sep).append(d.substring(5));
            total.append(sep).append(v[0] + v[1]);
            pro.append(sep).append(v[0]);
            com.append(sep).append(v[1]);
            all[0] += v[0];
            all[1] += v[1];
        }
        return Json.obj("total_all", all[0] + all[1], "pro_all", all[0], "com_all", all[1], "day", day.toString(),
                "total", total.toString(), "pro", pro.toString(), "com", com.toString());
    }

    /** The user's company when it is the one the request names (cid), else null. */
    private static Map<String, Object> ownCompany(StubServer s, Request r, Map<String, Object> u) {
        Map<String, Object> company = s.find("companies", "uid", u.get("uid"));
        return company != null && String.valueOf(company.get("cid")).equals(r.get("cid")) ? company : null;
    }

    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && num(a) == num(b);
    }

    /** A number field; absent counts as 0. */
    private static long num(Object o) {
        return o == null ? 0 : StubServer.num(o);
    }
}
