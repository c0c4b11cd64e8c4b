/*
 * Stand-in for the SDK's backend: the passport, platform, pay and event hosts (SDK_HOST, API_HOST and
 * EVENT_HOST all point here). A plain HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps
 * accounts, codes and orders in memory and answers from the request and that state. SMS/mail codes are
 * kept (lastCode) rather than sent; an order becomes paid only through markPaid. Test/example use only.
 */
package com.belsano.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

public class BackendServer {

    private static final String MOBILE = "1\\d{10}";
    private static final String PAY_RESULT = "/pf/result/belsano_e9jGvY8C_";
    private static final String BONUS_MARK = "/bonusmission/belsano_e9jGvY8C_";

    private static class Account {
        String username, password, uid, token, fp, udid, mobile = "", email = "", nbToken;
        boolean guest, verified;
    }

    private static class Order {
        String uid, cpOrderId, goodsId;
        long amount;
        boolean paid;
    }

    private final int port;
    private final String gameKey;
    private final Random random = new Random();
    private HttpServer server;
    private int boundPort;
    private long orderSeq;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();      // codetype + ":" + mobile/email -> code
    private final Map<String, String> lastCodes = new HashMap<>();  // mobile/email -> last code issued
    private final Map<String, String> authCodes = new HashMap<>();  // mobile/email -> auth_code from verify
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private final TreeSet<Integer> redItems = new TreeSet<>();
    private boolean popRed;
    private long[] guestTimes;
    private final List<String> paths = new ArrayList<>();
    private final Map<String, Map<String, String>> lastParams = new HashMap<>();

    public BackendServer(int port, String gameKey) {
        this.port = port;
        this.boundPort = port;
        this.gameKey = gameKey;
        reset();
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        boundPort = server.getAddress().getPort();
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {   // not held while stopping: stop waits for a request that may wait for this lock
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    public synchronized String base() {
        return "http://127.0.0.1:" + boundPort;
    }

    public synchronized void set(String key, String value) {
        settings.put(key, value);
    }

    public synchronized String lastCode(String mobileOrEmail) {
        return lastCodes.get(mobileOrEmail);
    }

    public synchronized void markPaid(String sdkOrderId) {
        Order o = orders.get(sdkOrderId);
        if (o == null) throw new IllegalArgumentException("no order " + sdkOrderId);
        o.paid = true;
    }

    public synchronized List<String> paths() {
        return new ArrayList<>(paths);
    }

    public synchronized Map<String, String> lastParams(String path) {
        Map<String, String> p = lastParams.get(path);
        return p == null ? null : new HashMap<>(p);
    }

    public synchronized void setRedPoint(int item, boolean on) {
        if (on) redItems.add(item); else redItems.remove(item);
    }

    public synchronized void setPopRed(boolean on) {
        popRed = on;
    }

    public synchronized void setGuestTimes(long... seconds) {
        guestTimes = seconds.clone();
    }

    public synchronized void reset() {
        accounts.clear();
        codes.clear();
        lastCodes.clear();
        authCodes.clear();
        orders.clear();
        redItems.clear();
        popRed = false;
        guestTimes = new long[] {3600, 1800, 3300};
        paths.clear();
        lastParams.clear();
        settings.clear();
        String[] defaults = {"agreement", "0", "login_mode", "account", "phone_login", "0", "parent_url", "",
                "real_auth_tips", "请完成实名认证", "pop_img", "", "pop_gf_img", "", "menu_default", "0",
                "kefu_i", "1", "pfid", "", "mobile_bind", "0", "real_auth", "0", "pay_type", "wx",
                "kefu_appkey", "", "kefu_robot_id", "", "kefu_session_opt", "", "kefu_session_id", "",
                "game_check_msg", "", "game_check_logout", "0", "sys_fail", "0"};
        for (int i = 0; i < defaults.length; i += 2) settings.put(defaults[i], defaults[i + 1]);
        // "menu" and "kefu_url" default to URLs on base(), which is known only once the port is bound.
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = "GET".equalsIgnoreCase(ex.getRequestMethod());
            Map<String, String> p = parseForm(get ? ex.getRequestURI().getRawQuery() : readBody(ex.getRequestBody()));
            paths.add(path);
            lastParams.put(path, p);
            String page = get ? page(path, p) : null;
            if (page != null) {
                send(ex, "text/html; charset=utf-8", page);
            } else {
                send(ex, "application/json; charset=utf-8", (get ? reply(404, "接口不存在", null) : api(path, p)).toString());
            }
        } catch (Exception e) {
            send(ex, "application/json; charset=utf-8", reply(500, "server error: " + e, null).toString());
        } finally {
            ex.close();
        }
    }

    private JSONObject api(String path, Map<String, String> p) throws Exception {
        if (!signOk(p)) return reply(403, "sign error", null);
        switch (path) {
            case "/passport/user/udid-users": return udidUsers(p);
            case "/passport/user/login": return login(p);
            case "/passport/user/register-quick": return registerQuick(p);
            case "/passport/user/register": return register(p);
            case "/passport/user/register-guest": return registerGuest(p);
            case "/passport/user/edit-password": return editPassword(p);
            case "/passport/mobile/sendcode": return sendMobileCode(p);
            case "/passport/email/sendcode": return sendEmailCode(p);
            case "/passport/mobile/smslogin": return smsLogin(p);
            case "/passport/user/is-bind": return isBind(p);
            case "/passport/mobile/verify": return verify(p, "mobile");
            case "/passport/email/verify": return verify(p, "email");
            case "/passport/mobile/reset-pass": return resetPass(p, "mobile");
            case "/passport/email/reset-pass": return resetPass(p, "email");
            case "/passport/mobile/bind": return mobileBind(p);
            case "/platform/game/kefu": return kefu();
            case "/platform/game/sys-param": return sysParam();
            case "/user/login": return userLogin(p);
            case "/user/real-auth": return realAuth(p);
            case "/game/check": return gameCheck(p);
            case "/pay/order": return payOrder(p);
            case "/pf/weixin/order-info": return weixinOrderInfo(p);
            case "/bonusmission/get-auth-code": return bonusCode(p);
            case "/bonusmission/bind-mobile": return bonusBind(p);
            case "/bonusmission/check": return bonusCheck(p);
            case "/redpoint/check": return redPointCheck();
            case "/redpoint/ack": return redPointAck(p);
            case "/belsano/device-start":
            case "/belsano/user-login":
            case "/belsano/user-logout":
            case "/belsano/game-online":
            case "/belsano/server-role":
                return reply(200, "ok", null);
            default: return reply(404, "接口不存在", null);
        }
    }

    private String page(String path, Map<String, String> p) {
        // Pay pages take no payment here: they redirect at once to the result page, which says
        // success only for an order already passed to markPaid.
        if (path.equals("/pf/weixin/pay") || path.equals("/pf/alipay-new/")) {
            Order o = orders.get(p.get("sdk_order_id"));
            String next = base() + PAY_RESULT + (o != null && o.paid ? "success" : "fail");
            return html("<a id=\"next\" href=\"" + next + "\">继续</a><script>location.href=\"" + next + "\";</script>");
        }
        if (path.equals("/bonusmission/index")) {
            Account a = nbLoggedIn(p);
            String close = "<a id=\"close\" href=\"" + base() + BONUS_MARK + "close\">关闭</a>";
            if (a == null) return html("<p>登录已失效</p>" + close);
            if (a.mobile.isEmpty()) return html("<p>未绑定手机号</p>" + close);
            return html("<p>已绑定手机号 " + a.mobile + "</p><a id=\"success\" href=\"" + base() + BONUS_MARK
                    + "success\">完成</a>" + close);
        }
        if (path.startsWith("/page/")) {
            return html("<p>" + path.substring(6).replace("&", "&amp;").replace("<", "&lt;") + "</p>");
        }
        return null;
    }

    // ---------------------------------------------------------------- passport

    private JSONObject udidUsers(Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (Account a : accounts) {
            if (!a.username.isEmpty() && a.udid.equals(p.get("udid"))) {
                list.put(obj("username", a.username, "fp", a.fp));
            }
        }
        return reply(200, "ok", list);
    }

    private JSONObject login(Map<String, String> p) throws Exception {
        String name = p.get("username");
        Account a = byName(name);
        if (a == null) a = byMobile(name);   // phone accounts are saved on the device under their number
        if (a == null) return reply(404, "用户不存在", null);
        String pw = p.get("password");
        if (empty(pw) || !(pw.equals(a.password) || pw.equals(a.token) || pw.equals(a.fp))) {
            return reply(406, "密码错误", null);
        }
        JSONObject data = obj("uid", a.uid, "token", a.token, "mobile_bind", mobileBind(a), "is_g", a.guest ? "1" : "0");
        if (a.guest) data.put("g_ra", guestTimes());
        return reply(200, "登录成功", data);
    }

    private JSONObject registerQuick(Map<String, String> p) {
        Account a = newAccount(generatedName(), randomString("abcdefghijkmnpqrstuvwxyz23456789", 8), p.get("udid"));
        return reply(200, "注册成功", accountData(a));
    }

    private JSONObject register(Map<String, String> p) {
        String name = p.get("username");
        String pw = p.get("password");
        if (name == null || !name.matches("[A-Za-z0-9_]{4,20}")) return reply(401, "用户名须为4-20位字母、数字或下划线", null);
        if (byName(name) != null) return reply(401, "用户名已被注册", null);
        if (pw == null || pw.length() < 6) return reply(402, "密码至少6位", null);
        if (!pw.equals(p.get("password_repeat"))) return reply(402, "两次密码不一致", null);
        return reply(200, "注册成功", accountData(newAccount(name, pw, p.get("udid"))));
    }

    private JSONObject registerGuest(Map<String, String> p) throws Exception {
        if (!"1".equals(p.get("is_g"))) return reply(400, "参数错误", null);
        Account a = newAccount(generatedName(), randomString("abcdefghijkmnpqrstuvwxyz23456789", 8), p.get("udid"));
        a.guest = true;
        JSONObject data = accountData(a);
        data.put("is_g", "1");
        data.put("g_ra", guestTimes());
        return reply(200, "注册成功", data);
    }

    private JSONObject editPassword(Map<String, String> p) {
        Account a = byName(p.get("username"));
        if (a == null) return reply(404, "用户不存在", null);
        String pw = p.get("password");
        if (empty(p.get("password_old")) || !p.get("password_old").equals(a.password)) return reply(406, "原密码错误", null);
        if (pw == null || !pw.equals(p.get("password_repeat"))) return reply(402, "两次密码不一致", null);
        if (pw.length() < 6) return reply(402, "密码至少6位", null);
        a.password = pw;
        return reply(200, "修改成功", null);
    }

    private JSONObject sendMobileCode(Map<String, String> p) {
        String type = p.get("codetype");
        String mobile = p.get("mobile");
        if (!"bind".equals(type) && !"login".equals(type) && !"findpass".equals(type)) return reply(402, "参数错误", null);
        if (mobile == null || !mobile.matches(MOBILE)) return reply(402, "手机号格式错误", null);
        if (type.equals("findpass") && byMobile(mobile) == null) return reply(406, "该手机号未绑定帐号", null);
        return issueCode(type, mobile);
    }

    private JSONObject sendEmailCode(Map<String, String> p) {
        String email = p.get("email");
        if (!"findpass".equals(p.get("codetype"))) return reply(402, "参数错误", null);
        if (email == null || !email.contains("@")) return reply(402, "邮箱格式错误", null);
        if (byEmail(email) == null) return reply(406, "该邮箱未绑定帐号", null);
        return issueCode("findpass", email);
    }

    private JSONObject smsLogin(Map<String, String> p) throws Exception {
        String mobile = p.get("mobile");
        if (!codeOk("login", mobile, p.get("smscode"))) return reply(406, "验证码错误", null);
        codes.remove("login:" + mobile);
        Account a = byMobile(mobile);
        if (a == null) {
            a = newAccount("", "", p.get("udid"));
            a.mobile = mobile;
        }
        JSONObject data = obj("msg", "登录成功", "uid", a.uid, "token", a.token, "password", a.password,
                "username", a.username, "mobile_bind", mobileBind(a));
        return reply(200, "登录成功", data);
    }

    private JSONObject isBind(Map<String, String> p) {
        Account a = byName(p.get("condition"));
        if (a == null) return reply(404, "用户不存在", null);
        return reply(200, "ok", obj("mobile", a.mobile, "email", a.email));
    }

    private JSONObject verify(Map<String, String> p, String field) {
        String target = p.get(field);
        if (!codeOk("findpass", target, p.get("vcode"))) return reply(406, "验证码错误", null);
        codes.remove("findpass:" + target);
        String auth = randomString("0123456789abcdef", 16);
        authCodes.put(target, auth);
        return reply(200, "验证成功", obj("auth_code", auth));
    }

    private JSONObject resetPass(Map<String, String> p, String field) {
        String target = p.get(field);
        String pw = p.get("password");
        if (target == null || empty(p.get("auth_code")) || !p.get("auth_code").equals(authCodes.get(target))) {
            return reply(406, "验证已失效", null);
        }
        if (pw == null || !pw.equals(p.get("password_repeat"))) return reply(402, "两次密码不一致", null);
        if (pw.length() < 6) return reply(402, "密码至少6位", null);
        Account a = field.equals("mobile") ? byMobile(target) : byEmail(target);
        if (a == null) return reply(404, "用户不存在", null);
        a.password = pw;
        authCodes.remove(target);
        return reply(200, "密码已重置", null);
    }

    private JSONObject mobileBind(Map<String, String> p) {
        Account a = byUid(p.get("uid"));
        String mobile = p.get("mobile");
        if (a == null || empty(p.get("token")) || !p.get("token").equals(a.token)) return reply(401, "登录已失效", null);
        if (!codeOk("bind", mobile, p.get("smscode"))) return reply(406, "验证码错误", null);
        if (!a.mobile.isEmpty() && !a.mobile.equals(mobile) && !"1".equals(p.get("replace"))) {
            return reply(300, "已经绑定了其他手机号,是否替换绑定手机号?", obj("mobile", a.mobile));
        }
        codes.remove("bind:" + mobile);
        bindMobile(a, mobile);
        return reply(200, "绑定成功", obj("mobile", mobile));
    }

    private JSONObject kefu() {
        return reply(200, "ok", obj("appkey", setting("kefu_appkey"), "robot_id", setting("kefu_robot_id"),
                "session_opt", setting("kefu_session_opt"), "session_id", setting("kefu_session_id"),
                "url", setting("kefu_url")));
    }

    // ---------------------------------------------------------------- platform

    private JSONObject sysParam() throws Exception {
        if ("1".equals(setting("sys_fail"))) return reply(500, "系统错误", null);
        JSONObject data = obj("pfid", setting("pfid"), "agreement", setting("agreement"),
                "login_mode", setting("login_mode"), "phone_login", setting("phone_login"),
                "parent_url", setting("parent_url"), "real_auth_tips", setting("real_auth_tips"),
                "pop_img", setting("pop_img"), "pop_gf_img", setting("pop_gf_img"),
                "menu", new JSONArray(setting("menu")),
                "menu_default", Integer.parseInt(setting("menu_default")),
                "kefu_i", Integer.parseInt(setting("kefu_i")), "kefu_url", setting("kefu_url"));
        return reply(200, "ok", data);
    }

    private JSONObject userLogin(Map<String, String> p) {
        Account a = byUid(p.get("openid"));
        if (a == null || empty(p.get("token")) || !p.get("token").equals(a.token)) return reply(401, "登录已失效", null);
        a.nbToken = randomString("0123456789abcdef", 32);
        return reply(200, "登录成功", obj("uid", a.uid, "token", a.nbToken, "cp_uid", "cp" + a.uid,
                "real_auth", realAuthFlag(a)));
    }

    private JSONObject realAuth(Map<String, String> p) {
        String name = p.get("rn_name");
        if (name == null || name.trim().isEmpty()) return reply(402, "请填写真实姓名", null);
        if (!validResidentId(p.get("rn_id"))) return reply(403, "身份证号码不正确", null);
        Account a = byUid(p.get("pf_uid"));
        if (a == null) return reply(404, "用户不存在", null);
        a.verified = true;
        a.guest = false;
        return reply(200, "实名认证成功", null);
    }

    private JSONObject gameCheck(Map<String, String> p) {
        if (nbLoggedIn(p) == null) return reply(401, "登录已失效", null);
        return reply(200, "ok", obj("msg", setting("game_check_msg"), "logout", setting("game_check_logout")));
    }

    private JSONObject payOrder(Map<String, String> p) {
        Account a = nbLoggedIn(p);
        if (a == null) return reply(401, "请先登录", null);
        if (empty(p.get("cp_order_id"))) return reply(400, "缺少cp_order_id", null);
        long amount = parseAmount(p.get("order_amount"));
        if (amount <= 0) return reply(400, "金额错误", null);
        Order o = new Order();
        o.uid = a.uid;
        o.cpOrderId = p.get("cp_order_id");
        o.goodsId = p.get("goods_id") == null ? "" : p.get("goods_id");
        o.amount = amount;
        String id = "nb" + System.currentTimeMillis() + (++orderSeq);
        orders.put(id, o);
        return reply(200, "ok", obj("sdk_order_id", id, "sdk_order_amount", String.valueOf(amount),
                "sdk_goods_id", o.goodsId, "pay_type", setting("pay_type"), "real_auth", realAuthFlag(a)));
    }

    private JSONObject weixinOrderInfo(Map<String, String> p) {
        String id = p.get("sdk_order_id");
        Order o = id == null ? null : orders.get(id);
        if (o == null || parseAmount(p.get("order_amount")) != o.amount) return reply(404, "订单不存在", null);
        return reply(200, "ok", obj("pay_url", base() + "/pf/weixin/pay?sdk_order_id=" + id));
    }

    private JSONObject bonusCode(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches(MOBILE)) return reply(402, "手机号格式错误", null);
        return issueCode("bonus", mobile);
    }

    private JSONObject bonusBind(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (!codeOk("bonus", mobile, p.get("code"))) return reply(406, "验证码错误", null);
        Account a = byUid(p.get("uid"));
        if (a == null) return reply(404, "用户不存在", null);
        codes.remove("bonus:" + mobile);
        bindMobile(a, mobile);
        return reply(200, "绑定成功", obj("mobile", mobile));
    }

    private JSONObject bonusCheck(Map<String, String> p) {
        Account a = nbLoggedIn(p);
        if (a == null) return reply(401, "登录已失效", null);
        return reply(200, "ok", obj("mobile_bind", a.mobile.isEmpty() ? "0" : "1", "mobile", a.mobile));
    }

    private JSONObject redPointCheck() {
        JSONArray items = new JSONArray();
        for (int i : redItems) items.put(i);
        return reply(200, "ok", obj("pop", popRed ? "1" : "0", "items", items));
    }

    private JSONObject redPointAck(Map<String, String> p) {
        try {
            redItems.remove(Integer.parseInt(p.get("item")));
        } catch (NumberFormatException e) {
            return reply(400, "参数错误", null);
        }
        if (redItems.isEmpty()) popRed = false;
        return reply(200, "ok", null);
    }

    // ---------------------------------------------------------------- state helpers

    private Account newAccount(String username, String password, String udid) {
        Account a = new Account();
        a.username = username;
        a.password = password;
        a.uid = "1000" + (accounts.size() + 1);
        a.token = randomString("0123456789abcdef", 32);
        a.fp = randomString("0123456789abcdef", 32);
        a.udid = udid == null ? "" : udid;
        accounts.add(a);
        return a;
    }

    private JSONObject accountData(Account a) {
        return obj("username", a.username, "password", a.password, "uid", a.uid, "token", a.token,
                "mobile_bind", mobileBind(a));
    }

    /** A number belongs to one account; binding also makes a guest a normal account. */
    private void bindMobile(Account a, String mobile) {
        for (Account other : accounts) {
            if (other.mobile.equals(mobile)) other.mobile = "";
        }
        a.mobile = mobile;
        a.guest = false;
    }

    private JSONObject issueCode(String type, String target) {
        String code = randomString("0123456789", 6);
        codes.put(type + ":" + target, code);
        lastCodes.put(target, code);
        return reply(200, "验证码已发送", obj("delay", 60));
    }

    private boolean codeOk(String type, String target, String code) {
        return target != null && !empty(code) && code.equals(codes.get(type + ":" + target));
    }

    private Account nbLoggedIn(Map<String, String> p) {
        Account a = byUid(p.get("uid"));
        String token = p.get("token");
        return a != null && !empty(token) && token.equals(a.nbToken) ? a : null;
    }

    private String mobileBind(Account a) {
        return "1".equals(setting("mobile_bind")) && a.mobile.isEmpty() ? "1" : "0";
    }

    private String realAuthFlag(Account a) {
        return a.verified || "0".equals(setting("real_auth")) ? "0" : setting("real_auth");
    }

    private JSONArray guestTimes() {
        JSONArray list = new JSONArray();
        for (long s : guestTimes) list.put(s);
        return list;
    }

    private String setting(String key) {
        String v = settings.get(key);
        if (v != null) return v;
        if (key.equals("kefu_url")) return base() + "/page/kefu";
        if (key.equals("menu")) {
            return new JSONArray()
                    .put(obj("name", "用户中心", "icon", "", "url", base() + "/page/user"))
                    .put(obj("name", "客服", "icon", "", "url", base() + "/page/kefu")).toString();
        }
        return "";
    }

    private Account byName(String name) {
        for (Account a : accounts) {
            if (!empty(name) && a.username.equalsIgnoreCase(name)) return a;
        }
        return null;
    }

    private Account byMobile(String mobile) {
        for (Account a : accounts) {
            if (!empty(mobile) && a.mobile.equals(mobile)) return a;
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts) {
            if (!empty(email) && a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    private Account byUid(String uid) {
        for (Account a : accounts) {
            if (a.uid.equals(uid)) return a;
        }
        return null;
    }

    private String generatedName() {
        String name;
        do {
            name = "nb" + randomString("0123456789", 6);
        } while (byName(name) != null);
        return name;
    }

    private String randomString(String chars, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---------------------------------------------------------------- checks and plumbing

    /** 18-character PRC resident id: 17 digits, ISO 7064 MOD 11-2 check character, a real birth date. */
    private static boolean validResidentId(String id) {
        if (id == null) return false;
        id = id.toUpperCase();
        if (!id.matches("\\d{17}[0-9X]")) return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        if (id.charAt(17) != "10X98765432".charAt(sum % 11)) return false;
        try {
            LocalDate birth = LocalDate.of(Integer.parseInt(id.substring(6, 10)),
                    Integer.parseInt(id.substring(10, 12)), Integer.parseInt(id.substring(12, 14)));
            return birth.getYear() >= 1900 && !birth.isAfter(LocalDate.now());
        } catch (DateTimeException e) {
            return false;
        }
    }

    /** sign = md5(other params sorted by key as "k=v" joined by "&", then the game key), lowercase hex. */
    private boolean signOk(Map<String, String> p) throws Exception {
        String sign = p.get("sign");
        if (empty(sign)) return false;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (e.getKey().equals("sign")) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest((sb + gameKey).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) hex.append(String.format("%02x", b & 0xff));
        return hex.toString().equals(sign);
    }

    private static long parseAmount(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static JSONObject reply(int code, String msg, Object data) {
        return obj("code", code, "msg", msg, "data", data == null ? new JSONObject() : data);
    }

    private static String html(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (form == null || form.isEmpty()) return p;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return p;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
