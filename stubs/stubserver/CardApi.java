// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Business cards, per signed-in user, in table "cards": {id, uid, supcid, name, nick, tel (list),
 * star, remark, alerttime, clienttime, lastdotime}. Company name, logo and sex are read from the
 * supplier's company and its user when a card is sent.
 */
final class CardApi {

    private CardApi() {
    }

    static void register(StubServer s) {
        s.route("cardlist", true, r -> cardlist(s, r));
        s.route("editcard", true, r -> editcard(s, r));
        s.route("findcard", true, r -> findcard(s, r));
        s.route("addcard", true, r -> addcard(s, r));
        s.route("delcard", true, r -> delcard(s, r));
    }

    /** The user's cards changed at or after lastdotime (all when absent); 204 when none. */
    private static Map<String, Object> cardlist(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        long since = num(r, "lastdotime");
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> c : s.table("cards")) {
            if (mine(c, u) && StubServer.num(c.get("lastdotime")) >= since) {
                out.add(reply(s, c));
            }
        }
        return out.isEmpty() ? StubServer.fail(204, "暂无名片") : StubServer.ok(out);
    }

    /** One card of the user by id (the card detail screen). */
    private static Map<String, Object> editcard(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> c = find(s, u, r.get("id"), null, null);
        return c == null ? StubServer.fail(204, "名片不存在") : StubServer.ok(reply(s, c));
    }

    /** The user's card for a supplier company and contact name; 204 when there is none yet. */
    private static Map<String, Object> findcard(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        Map<String, Object> c = find(s, u, null, r.get("supcid"), r.get("name"));
        return c == null ? StubServer.fail(204, "暂无名片") : StubServer.ok(reply(s, c));
    }

    /** Creates or updates the card keyed by (uid, supcid, name); the app sends the remark as " remark". */
    private static Map<String, Object> addcard(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        if (r.get("name").isEmpty() || !r.get("supcid").matches("\\d{1,9}")) {
            return StubServer.fail(400, "缺少联系人或公司");
        }
        Map<String, Object> c = find(s, u, null, r.get("supcid"), r.get("name"));
        if (c == null) {
            c = Json.obj("id", s.nextId("cards", "id"), "uid", u.get("uid"),
                    "supcid", StubServer.num(r.get("supcid")), "name", r.get("name"));
            s.table("cards").add(c);
        }
        List<Object> tels = new ArrayList<Object>();
        for (int i = 1; i <= 5; i++) {
            if (!r.get("tel" + i).isEmpty()) {
                tels.add(r.get("tel" + i));
            }
        }
        c.put("tel", tels);
        c.put("nick", r.get("nick"));
        c.put("star", num(r, "star"));
        c.put("remark", r.get(" remark"));
        c.put("alerttime", num(r, "alerttime"));
        c.put("clienttime", num(r, "clienttime"));
        c.put("lastdotime", System.currentTimeMillis() / 1000);
        return StubServer.ok(Json.obj("status", 1, "contactid", c.get("id"), "message", "保存成功"));
    }

    /** Deletes one of the user's cards; status 0 when the user has no card of that id. */
    private static Map<String, Object> delcard(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        for (Iterator<Map<String, Object>> it = s.table("cards").iterator(); it.hasNext();) {
            Map<String, Object> c = it.next();
            if (mine(c, u) && String.valueOf(c.get("id")).equals(r.get("id"))) {
                it.remove();
                return StubServer.ok(Json.obj("status", 1, "message", "删除成功"));
            }
        }
        return StubServer.ok(Json.obj("status", 0, "message", "名片不存在"));
    }

    private static boolean mine(Map<String, Object> card, Map<String, Object> user) {
        return String.valueOf(card.get("uid")).equals(String.valueOf(user.get("uid")));
    }

    /** The user's card with this id, or (id null) with this supplier company and contact name. */
    private static Map<String, Object> find(StubServer s, Map<String, Object> u, String id, String supcid, String name) {
        for (Map<String, Object> c : s.table("cards")) {
            if (mine(c, u) && (id != null ? String.valueOf(c.get("id")).equals(id)
                    : String.valueOf(c.get("supcid")).equals(supcid) && name.equals(c.get("name")))) {
                return c;
            }
        }
        return null;
    }

    /** The parameter as a number, 0 when absent or not a number. */
    private static long num(Request r, String key) {
        return r.get(key).matches("-?\\d{1,18}") ? Long.parseLong(r.get(key)) : 0;
    }

    /** The card as the app reads it, with the company's name and logo and its contact's sex. */
    private static Map<String, Object> reply(StubServer s, Map<String, Object> c) {
        Map<String, Object> com = s.find("companies", "cid", c.get("supcid"));
        Map<String, Object> contact = com == null ? null : s.users().get(StubServer.num(com.get("uid")));
        Object sex = contact == null || contact.get("sex") == null ? 0 : contact.get("sex");
        return Json.obj("id", c.get("id"), "uid", c.get("uid"), "supcid", c.get("supcid"), "name", c.get("name"),
                "nick", c.get("nick"), "tel", c.get("tel"), "star", c.get("star"), "remark", c.get("remark"),
                "alerttime", c.get("alerttime"), "clienttime", c.get("clienttime"), "lastdotime", c.get("lastdotime"),
                "companyname", com == null ? "" : com.get("companyname"), "logo", com == null ? "" : com.get("logo"),
                "sex", sex);
    }
}
