// Stand-in for the app's server (test double, not the real backend): endpoints of one area.
package stubserver;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Account endpoints: sign-in sessions (randcode), sms codes (table smscodes: {mobile, type, code},
 * one live code a mobile), registration by mobile, password reset and change, profile edits.
 */
final class AccountApi {

    /** Coins given at the first login of a registered account. */
    private static final int FIRST_LOGIN_COINS = 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountApi() {
    }

    static void register(StubServer s) {
        s.route("login", true, r -> login(s, r));
        s.route("clearrandcode", true, r -> clearrandcode(s, r));
        s.route("sendcode", true, r -> sendcode(s, r));
        s.route("reg", true, r -> reg(s, r));
        s.route("resetpwd", true, r -> resetpwd(s, r));
        s.route("modifypwd", true, r -> modifypwd(s, r));
        s.route("edituserinfo", true, r -> edituserinfo(s, r));
    }

    /** Authenticates by username or mobile; opens a randcode session and returns the profile and company. */
    private static Map<String, Object> login(StubServer s, Request r) {
        String name = r.get("username");
        for (Map<String, Object> u : s.users().values()) {
            if (name.equals(u.get("username")) || name.equals(u.get("mobile"))) {
                if (!r.get("passwd").equals(u.get("passwd"))) {
                    break;
                }
                String randcode = session(s, u);
                Map<String, Object> company = s.find("companies", "uid", u.get("uid"));
                Map<String, Object> cominfo = company == null ? null : Json.obj("cid", company.get("cid"),
                        "companyname", company.get("companyname"), "template", company.get("template"),
                        "logo", company.get("logo"), "mobileUrl", "http://m.shop.example/c" + company.get("cid") + "/",
                        "is_vip", 0);
                // A registered account's first login earns coins once.
                boolean first = u.remove("firstlogin") != null;
                if (first) {
                    u.put("gcbs", (u.get("gcbs") == null ? 0 : StubServer.num(u.get("gcbs"))) + FIRST_LOGIN_COINS);
                }
                Map<String, Object> userinfo = new LinkedHashMap<String, Object>(u);
                userinfo.remove("passwd");
                return StubServer.ok(Json.obj("randcode", randcode, "userinfo", userinfo, "cominfo", cominfo,
                        "firstlogin", first ? 1 : 0));
            }
        }
        return StubServer.fail(400, "用户名或密码错误");
    }

    /** Ends the session; the app logs out locally whatever the reply. */
    private static Map<String, Object> clearrandcode(StubServer s, Request r) {
        s.sessions().remove(r.get("randcode"));
        return StubServer.ok(Json.obj("status", 1, "message", "已退出"));
    }

    /** Sends a 6-digit code: type 1 (register) to a new mobile, type 2 (reset) to a registered one. */
    private static Map<String, Object> sendcode(StubServer s, Request r) {
        String mobile = r.get("mobile");
        String type = r.get("type");
        if (!mobile.matches("1[3-9]\\d{9}") || !(type.equals("1") || type.equals("2"))) {
            return StubServer.fail(400, "参数错误");
        }
        boolean known = byMobile(s, mobile) != null;
        if (type.equals("1") && known) {
            return StubServer.fail(400, "该手机号已注册");
        }
        if (type.equals("2") && !known) {
            return StubServer.fail(400, "该手机号未注册");
        }
        s.table("smscodes").removeIf(c -> mobile.equals(c.get("mobile")));
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        s.table("smscodes").add(Json.obj("mobile", mobile, "type", type, "code", code));
        return StubServer.ok(Json.obj("status", 1, "message", "验证码已发送，请注意查收"));
    }

    /** Creates the account of a verified mobile (username gc+mobile, password its last 6 digits) and signs it in. */
    private static Map<String, Object> reg(StubServer s, Request r) {
        String mobile = r.get("mobile");
        if (!useCode(s, mobile, "1", r.get("code"))) {
            return StubServer.fail(400, "验证码错误或已失效");
        }
        if (byMobile(s, mobile) != null) {
            return StubServer.fail(400, "该手机号已注册");
        }
        long uid = 1;
        for (long k : s.users().keySet()) {
            uid = Math.max(uid, k + 1);
        }
        Map<String, Object> u = Json.obj("uid", uid, "username", "gc" + mobile, "mobile", mobile, "is_mobile", 1,
                "passwd", mobile.substring(5), "name", "", "usergroup", 1, "gcbs", 0, "firstlogin", 1);
        s.users().put(uid, u);
        return StubServer.ok(Json.obj("userinfo", Json.obj("uid", uid, "randcode", session(s, u), "mobile", mobile,
                "username", u.get("username"))));
    }

    /** Sets a new password after a type-2 code; the account's sessions end. */
    private static Map<String, Object> resetpwd(StubServer s, Request r) {
        Map<String, Object> u = byMobile(s, r.get("mobile"));
        if (u == null || !useCode(s, r.get("mobile"), "2", r.get("code"))) {
            return StubServer.ok(Json.obj("status", 0, "message", "验证码错误或已失效"));
        }
        if (r.get("passwd").isEmpty()) {
            return StubServer.ok(Json.obj("status", 0, "message", "请输入新密码"));
        }
        u.put("passwd", r.get("passwd"));
        endSessions(s, u);
        return StubServer.ok(Json.obj("status", 1, "message", "密码重置成功"));
    }

    /** Changes the signed-in user's password when the old one matches; the account's sessions end. */
    private static Map<String, Object> modifypwd(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        if (!r.get("oldpwd").equals(u.get("passwd"))) {
            return StubServer.ok(Json.obj("status", 0, "message", "旧密码错误"));
        }
        if (r.get("newpwd").isEmpty()) {
            return StubServer.ok(Json.obj("status", 0, "message", "请输入新密码"));
        }
        u.put("passwd", r.get("newpwd"));
        endSessions(s, u);
        return StubServer.ok(Json.obj("status", 1, "message", "密码修改成功"));
    }

    /** Updates the non-empty fields of the signed-in user; username and mobile must stay unique. */
    private static Map<String, Object> edituserinfo(StubServer s, Request r) {
        Map<String, Object> u = s.user(r);
        if (u == null) {
            return StubServer.expired();
        }
        for (Map<String, Object> o : s.users().values()) {
            if (o != u && !r.get("username").isEmpty() && r.get("username").equals(o.get("username"))) {
                return StubServer.ok(Json.obj("status", 0, "message", "该帐号已被使用"));
            }
            if (o != u && !r.get("mobile").isEmpty() && r.get("mobile").equals(o.get("mobile"))) {
                return StubServer.ok(Json.obj("status", 0, "message", "该手机号已被使用"));
            }
        }
        for (String f : new String[] {"username", "name", "email", "mobile"}) {
            if (!r.get(f).isEmpty()) {
                u.put(f, r.get(f));
            }
        }
        return StubServer.ok(Json.obj("status", 1, "message", "修改成功"));
    }

    private static String session(StubServer s, Map<String, Object> u) {
        String randcode = UUID.randomUUID().toString().replace("-", "");
        s.sessions().put(randcode, StubServer.num(u.get("uid")));
        return randcode;
    }

    private static void endSessions(StubServer s, Map<String, Object> u) {
        s.sessions().values().removeIf(uid -> uid == StubServer.num(u.get("uid")));
    }

    private static Map<String, Object> byMobile(StubServer s, String mobile) {
        for (Map<String, Object> u : s.users().values()) {
            if (mobile.equals(u.get("mobile"))) {
                return u;
            }
        }
        return null;
    }

    /** True when the code is the one sent to the mobile for this type; a code serves once. */
    private static boolean useCode(StubServer s, String mobile, String type, String code) {
        return s.table("smscodes").removeIf(c -> mobile.equals(c.get("mobile")) && type.equals(c.get("type"))
                && code.equals(c.get("code")));
    }
}
