// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Push settings (pushmanage), feedback and the site-message inbox (message), each on the state of
 * the signed-in user: table "pushsettings" {uid, card, nodisturb, starttime, endtime, msg, enq,
 * sign} (flags 1 = off, msg and enq as bitmasks of the kinds that are off), "feedbacks" and
 * "messages".
 */
final class MessageApi {

    /** Messages per page of the inbox; the app pages until 204. */
    static final int PAGE_SIZE = 10;

    private MessageApi() {
    }

    static void register(StubServer s) {
        s.route("pushmanage", true, r -> pushmanage(s, r));
        s.route("feedback", true, r -> feedback(s, r));
        s.route("message", true, r -> message(s, r));
    }

    /** Without op: reads the user's settings (a row of defaults on first use); with op: changes one. */
    private static Map<String, Object> pushmanage(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> p = s.find("pushsettings", "uid", u.get("uid"));
        if (p == null) {
            p = Json.obj("uid", u.get("uid"), "card", 0, "nodisturb", 0, "starttime", "0", "endtime", "0",
                    "msg", 0, "enq", 0, "sign", 0);
            s.table("pushsettings").add(p);
        }
        String op = r.get("op");
        if (op.isEmpty()) {
            long msg = StubServer.num(p.get("msg"));
            long enq = StubServer.num(p.get("enq"));
            return StubServer.ok(Json.obj("status", 1, "data", Json.obj("is_pushcard", p.get("card"),
                    "is_nodisturb", p.get("nodisturb"), "starttime", p.get("starttime"), "endtime", p.get("endtime"),
                    "is_pushmsg", Json.obj("all", msg == 7 ? 1 : 0, "system", msg & 1, "service", (msg >> 1) & 1,
                            "msg", (msg >> 2) & 1),
                    "is_pushenq", Json.obj("all", enq == 3 ? 1 : 0, "newenq", enq & 1, "renewenq", (enq >> 1) & 1),
                    "is_pushsign", p.get("sign"))));
        }
        if (!r.get("val").matches("\\d") || !op.equals("on") && !op.equals("off")) {
            return StubServer.fail(400, "参数错误");
        }
        int val = Integer.parseInt(r.get("val"));
        int off = op.equals("off") ? 1 : 0;
        String type = r.get("type");
        if (type.equals("card") || type.equals("sign")) {
            p.put(type, off);
        } else if (type.equals("msg") || type.equals("enq")) {
            long bits = StubServer.num(p.get(type));
            p.put(type, off == 1 ? bits | val : val == 0 ? 0 : bits & ~val);
        } else if (type.equals("disturb")) {
            p.put("nodisturb", val == 1 ? 1 : 0);
            for (String t : new String[] {"starttime", "endtime"}) {
                if (r.get(t).matches("\\d{3,4}")) {
                    p.put(t, r.get(t));
                }
            }
        } else {
            return StubServer.fail(400, "参数错误");
        }
        return StubServer.ok(Json.obj("status", 1, "message", "设置成功"));
    }

    /** Keeps the advice with the contact details given; no user is sent. */
    private static Map<String, Object> feedback(StubServer s, Request r) {
        if (r.get("advice").trim().isEmpty()) {
            return StubServer.fail(400, "请输入您的意见");
        }
        long fid = s.nextId("feedbacks", "fid");
        s.table("feedbacks").add(Json.obj("fid", fid, "advice", r.get("advice"), "tel", r.get("tel"),
                "email", r.get("email"), "qq", r.get("qq"), "pubtime", System.currentTimeMillis() / 1000));
        return StubServer.ok(Json.obj("status", 1, "message", "反馈已提交(编号" + fid + ")，感谢您的意见"));
    }

    /** GET a page (type 0 all, 1 unread, 2 read) or, with mid, one message (read from then on); PUT isread; DELETE. */
    private static Map<String, Object> message(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : s.table("messages")) {
            if (String.valueOf(m.get("uid")).equals(String.valueOf(u.get("uid")))) {
                mine.add(m);
            }
        }
        if (r.method.equals("GET") && r.get("mid").isEmpty()) {
            String type = r.get("type");
            int page = r.get("page").matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(r.get("page"))) : 1;
            List<Object> lists = new ArrayList<Object>();
            mine.sort(Comparator.comparingLong((Map<String, Object> m) -> StubServer.num(m.get("pubtime")))
                    .thenComparingLong(m -> StubServer.num(m.get("mid"))).reversed());
            int skip = (page - 1) * PAGE_SIZE;
            for (Map<String, Object> m : mine) {
                long read = StubServer.num(m.get("isread"));
                if ((type.equals("1") && read != 0 || type.equals("2") && read != 1) || skip-- > 0) {
                    continue;
                }
                if (lists.size() < PAGE_SIZE) {
                    lists.add(Json.obj("mid", m.get("mid"), "title", m.get("title"), "is_read", read));
                }
            }
            return lists.isEmpty() ? StubServer.fail(204, "暂无消息") : StubServer.ok(Json.obj("lists", lists));
        }
        List<Map<String, Object>> chosen = new ArrayList<Map<String, Object>>();
        List<String> ids = Arrays.asList(r.get("mid").split(","));
        for (Map<String, Object> m : mine) {
            if (ids.contains(String.valueOf(m.get("mid")))) {
                chosen.add(m);
            }
        }
        if (r.method.equals("GET")) {
            if (chosen.isEmpty()) {
                return StubServer.fail(404, "消息不存在");
            }
            Map<String, Object> m = chosen.get(0);
            m.put("isread", 1);
            return StubServer.ok(Arrays.asList(m.get("title"), m.get("content"), m.get("pubtime")));
        }
        if (r.method.equals("PUT")) {
            if (chosen.isEmpty() || !r.get("isread").matches("[01]")) {
                return StubServer.ok(Json.obj("status", 0, "message", "操作失败"));
            }
            for (Map<String, Object> m : chosen) {
                m.put("isread", Integer.parseInt(r.get("isread")));
            }
            return StubServer.ok(Json.obj("status", 1, "message", "操作成功"));
        }
        if (r.method.equals("DELETE")) {
            if (chosen.isEmpty()) {
                return StubServer.ok(Json.obj("status", 0, "message", "消息不存在"));
            }
            s.table("messages").removeAll(chosen);
            return StubServer.ok(Json.obj("status", 1, "message", "已删除" + chosen.size() + "条消息"));
        }
        return StubServer.fail(405, "不支持的操作");
    }
}
