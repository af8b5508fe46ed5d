// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Account endpoints: sign-in sessions (randcode) for the users of the seed. */
final class AccountApi {

    private AccountApi() {
    }

    static void register(StubServer s) {
        s.route("login", true, r -> login(s, r));
        s.route("clearrandcode", true, r -> clearrandcode(s, r));
    }

    /** Authenticates by username or mobile; opens a randcode session and returns the profile and company. */
    private static Map<String, Object> login(StubServer s, Request r) {
        String name = r.get("username");
        for (Map<String, Object> u : s.users().values()) {
            if (name.equals(u.get("username")) || name.equals(u.get("mobile"))) {
                if (!r.get("passwd").equals(u.get("passwd"))) {
                    break;
                }
                String randcode = UUID.randomUUID().toString().replace("-", "");
                s.sessions().put(randcode, StubServer.num(u.get("uid")));
                Map<String, Object> company = s.find("companies", "uid", u.get("uid"));
                Map<String, Object> cominfo = company == null ? null : Json.obj("cid", company.get("cid"),
                        "companyname", company.get("companyname"), "template", company.get("template"),
                        "logo", company.get("logo"), "mobileUrl", "http://m.shop.example/c" + company.get("cid") + "/",
                        "is_vip", 0);
                Map<String, Object> userinfo = new LinkedHashMap<String, Object>(u);
                userinfo.remove("passwd");
                return StubServer.ok(Json.obj("randcode", randcode, "userinfo", userinfo, "cominfo", cominfo,
                        "firstlogin", 0));
            }
        }
        return StubServer.fail(400, "用户名或密码错误");
    }

    /** Ends the session; the app logs out locally whatever the reply. */
    private static Map<String, Object> clearrandcode(StubServer s, Request r) {
        s.sessions().remove(r.get("randcode"));
        return StubServer.ok(Json.obj("status", 1, "message", "已退出"));
    }
}
