/*
 * Stand-in for the app's backend server (not available): an in-process HTTP server on a free loopback
 * port that answers every path the app calls from stubs/server/data.json and its own state (users, SMS
 * codes, tokens, carts), and serves the media, image and APK files under stubs/server/files.
 */
package com.caldanex.pencilenglish.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private static final int PAGE_SIZE = 15;
    private static final int GRID_SIZE = 6;
    private static final String PASSWORD = "[A-Za-z0-9]{6,16}";

    private final JSONObject data;
    private final Map<Integer, JSONObject> courses = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> lessons = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<Map<String, String>> requestParams = new ArrayList<>();
    private final List<String> failing = new ArrayList<>();
    private final List<String> cutting = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final String signKey = hex(16);
    private final HttpServer server;
    private final ExecutorService executor;
    private int osid;
    private int rstatus;
    private int nextUid;
    private int nextOrder;

    /** Public fields so fastjson can fill the seeded users from data.json. */
    static class User {
        public int uid, pot;
        public String mobile, ncode, pwd, alias, face, qq, weixin, qqOpenid, wxOpenid, unionid, token;
        final Set<Integer> cart = new LinkedHashSet<>();
        /** Marked by test code only: nothing here takes a payment. */
        final Set<Integer> bought = new LinkedHashSet<>();
    }

    private BackendServer(File dir) throws IOException {
        data = JSON.parseObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        for (File f : new File(dir, "files").listFiles()) {
            files.put(f.getName(), f);
        }
        for (JSONObject c : list(data.getJSONArray("courses"))) {
            courses.put(c.getInteger("tid"), c);
            for (JSONObject l : list(c.getJSONArray("lessons"))) {
                l.put("tid", c.getInteger("tid"));
                lessons.put(l.getInteger("aid"), l);
                if (l.getString("file") != null) {
                    files.put(l.getString("file"), new File(dir, "files/" + l.getString("src")));
                }
            }
        }
        for (JSONObject j : list(data.getJSONArray("users"))) {
            User u = j.toJavaObject(User.class);
            users.add(u);
            nextUid = Math.max(nextUid, u.uid + 1);
        }
        osid = data.getJSONObject("version").getIntValue("osid");
        rstatus = data.getJSONObject("version").getIntValue("rstatus");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer(new File(System.getProperty("basedir", "."), "stubs/server"));
        backend.server.start();
        return backend;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized String lastSmsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized void failPath(String pathPrefix) {
        failing.add(pathPrefix);
    }

    /** Replies to these paths drop the connection after the headers and a part of the body. */
    public synchronized void cutPath(String pathPrefix) {
        cutting.add(pathPrefix);
    }

    public synchronized void setVersion(int osid, int rstatus) {
        this.osid = osid;
        this.rstatus = rstatus;
    }

    public synchronized int requestCount(String pathPrefix) {
        int n = 0;
        for (String path : requests) {
            n += path.startsWith(pathPrefix) ? 1 : 0;
        }
        return n;
    }

    /** The parameters of each request whose path starts with the prefix, oldest first. */
    public synchronized List<Map<String, String>> received(String pathPrefix) {
        List<Map<String, String>> out = new ArrayList<>();
        for (int i = 0; i < requests.size(); i++) {
            if (requests.get(i).startsWith(pathPrefix)) {
                out.add(requestParams.get(i));
            }
        }
        return out;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = HttpIo.params(ex);
        Object reply;
        synchronized (this) {
            requests.add(path);
            requestParams.add(params);
            for (String prefix : failing) {
                if (path.startsWith(prefix)) {
                    ex.sendResponseHeaders(500, -1);
                    return;
                }
            }
            for (String prefix : cutting) {
                if (path.startsWith(prefix)) {
                    ex.sendResponseHeaders(200, 100);
                    ex.getResponseBody().write("{\"result\":".getBytes(StandardCharsets.UTF_8));
                    ex.getResponseBody().flush();
                    return;
                }
            }
            try {
                reply = path.startsWith("/files/") ? files.get(path.substring(7)) : route(path, params);
            } catch (NumberFormatException e) {
                reply = fail("参数错误");
            }
        }
        if (reply instanceof File) {
            HttpIo.sendFile(ex, (File) reply);
        } else if (reply instanceof JSONObject) {
            HttpIo.send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect));
        } else if (reply != null) {
            HttpIo.send(ex, 200, "text/html; charset=utf-8", (String) reply);
        } else {
            HttpIo.send(ex, 404, "text/plain; charset=utf-8", "not found: " + path);
        }
    }

    private Object route(String path, Map<String, String> p) {
        User u = find(true, p.get("token"));
        switch (path) {
            case "/aos/user/mb/login":
                return login(p);
            case "/aos/pls/sms/login":
                return sendCode(p, null);
            case "/aos/pls/sms/very":
                return u == null ? note("token已失效") : sendCode(p, u);
            case "/aos/user/mb/sign":
                return signByCode(p);
            case "/aos/user/qq/sign":
            case "/aos/user/mp/sign":
                return signByOpenid(p, path.contains("qq"));
            case "/aos/user/token/chk":
                return note(u == null ? "token已失效" : "SUCCESS");
            case "/aos/user/i/full":
                return u == null ? fail("token已失效") : ok(obj("uid", u.uid, "alias", u.alias,
                        "face", u.face != null ? u.face : url("avatar.png"), "mobile", u.mobile,
                        "ipwd", u.pwd != null ? 1 : 0, "qq", u.qq, "weixin", u.weixin));
            case "/aos/user/sms/bind":
                return bind(u, p);
            case "/aos/user/set/pwd":
                return setPassword(u, p.get("val"));
            case "/aos/user/mdf/pwd":
                return changePassword(u, p.get("opwd"), p.get("npwd"));
            case "/aos/man/gcls/get":
                return ok(withUrls(data.getJSONArray("categories")));
            case "/aos/man/topi/pager":
                return pager(p);
            case "/aos/man/topi/l/ltime":
            case "/aos/man/topi/l/free":
                return ok(rows(sorted(path.substring(path.lastIndexOf('/') + 1), courses.values()), GRID_SIZE));
            case "/aos/recmd/am/200":
                return ok(withUrls(data.getJSONArray("banners")));
            case "/aos/recmd/am/201":
                return ok(withUrls(data.getJSONArray("am201")));
            case "/aos/recmd/am/202":
                JSONArray grid = new JSONArray();
                for (Object tid : data.getJSONArray("am202")) {
                    JSONObject c = courses.get(tid);
                    grid.add(obj("img", url(c.getString("img")), "title", c.getString("title"), "url", String.valueOf(tid)));
                }
                return ok(grid);
            case "/aos/cart/rmv/":
                return removeFromCart(u, p.getOrDefault("id", ""));
            case "/aos/cart/clr":
                if (u == null) {
                    return note("token已失效");
                }
                u.cart.clear();
                return note("操作成功");
            case "/aos/pay/im/prv":
                return priceList(u, p);
            case "/aos/bonus/guse":
                return u == null ? fail("token已失效") : ok(coupons(new BigDecimal(p.getOrDefault("tol", "0")),
                        Integer.parseInt(p.getOrDefault("cot", "0"))));
            case "/aos/pay/im/alx":
            case "/aos/pay/im/mp":
                return order(u, p, path.endsWith("alx"));
            case "/aos/us/mine":
                if (u == null) {
                    return fail("token已失效");
                }
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject c : courses.values()) {
                    if (owns(u, c.getIntValue("tid"))) {
                        mine.add(c);
                    }
                }
                return ok(rows(mine, Integer.MAX_VALUE));
            case "/os/ver/aos/ini":
                return ok(obj("osid", osid, "rstatus", rstatus, "url", url(data.getJSONObject("version").getString("apk"))));
            case "/aos/wei/windex":
                StringBuilder b = new StringBuilder(u == null ? "" : "<p>你好，" + esc(u.alias) + "</p>");
                for (JSONObject c : sorted("ltime", courses.values())) {
                    b.append("<p><a href=\"/aos/man/topi/v/").append(c.get("tid")).append("\">")
                            .append(esc(c.getString("title"))).append("</a> ").append(esc(c.getString("subtitle"))).append("</p>");
                }
                return html("发现", b.toString());
            case "/aos/bonus/mine":
                return couponPage(u);
            case "/aos/pot/mine":
                return html("我的学分", u == null ? "<p>请先登录</p>" : "<p>" + esc(u.alias) + " 的学分：" + u.pot + "</p>");
            default:
                break;
        }
        if (path.startsWith("/aos/man/topi/dtl/")) {
            return detail(courses.get(tail(path)), u);
        } else if (path.startsWith("/aos/atmt/get/a/")) {
            JSONObject l = lessons.get(tail(path));
            return l == null ? fail("课时不存在") : files(playlist(l));
        } else if (path.startsWith("/aos/atmt/get/t/")) {
            JSONObject c = courses.get(tail(path));
            return c == null ? fail("课程不存在") : files(list(c.getJSONArray("lessons")));
        } else if (path.startsWith("/aos/cart/add/")) {
            return addToCart(u, courses.get(tail(path)));
        } else if (path.startsWith("/aos/man/topi/v/")) {
            return coursePage(courses.get(tail(path)));
        } else if (path.startsWith("/aos/man/ale/v/")) {
            JSONObject l = lessons.get(tail(path));
            return l == null ? null : html(l.getString("title"), "<p>" + esc(courses.get(l.getInteger("tid")).getString("title"))
                    + "</p>" + (l.getIntValue("level") == 0 ? "<p>试听课</p>" : "")
                    + (l.getString("file") == null ? "<p>暂无课件，请阅读本页讲义。</p>" : ""));
        }
        return null;
    }

    // ---- users

    private Object login(Map<String, String> p) {
        User u = find(false, p.get("mobile"));
        String error = u == null ? "该手机号未注册" : u.pwd == null ? "该账号未设置密码，请使用验证码登录"
                : !u.pwd.equals(p.get("pwd")) ? "密码错误" : null;
        return error != null ? note(error) : signedIn(u);
    }

    private Object sendCode(Map<String, String> p, User binding) {
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches("86".equals(p.get("ncode")) ? "1\\d{10}" : "\\d{5,15}")) {
            return note("手机号格式不正确");
        }
        User owner = find(false, mobile);
        if (binding != null && owner != null && owner != binding) {
            return note("该手机号已被绑定");
        }
        smsCodes.put(mobile, String.format("%06d", random.nextInt(1000000)));
        return note("SUCCESS");
    }

    /** True when code is the last one sent to mobile; a code is good for one use. */
    private boolean takeCode(String mobile, String code) {
        return code != null && code.equals(smsCodes.get(mobile)) && smsCodes.remove(mobile) != null;
    }

    private Object signByCode(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (!takeCode(mobile, p.get("code"))) {
            return note("验证码错误");
        }
        User u = find(false, mobile);
        if (u == null) {
            u = newUser("用户" + mobile.substring(Math.max(0, mobile.length() - 4)));
            u.mobile = mobile;
            u.ncode = p.get("ncode");
            u.pwd = p.get("pwd") == null || p.get("pwd").isEmpty() ? null : p.get("pwd");
        }
        return signedIn(u);
    }

    private Object signByOpenid(Map<String, String> p, boolean qq) {
        String openid = p.get("openid");
        if (openid == null || openid.isEmpty()) {
            return note("授权信息缺失，请重新授权");
        }
        for (User u : users) {
            if (openid.equals(qq ? u.qqOpenid : u.wxOpenid)) {
                return signedIn(u);
            }
        }
        User u = newUser(p.get("name"));
        u.face = p.get("iconurl") == null || p.get("iconurl").isEmpty() ? null : p.get("iconurl");
        if (qq) {
            u.qqOpenid = openid;
            u.qq = p.get("name");
        } else {
            u.wxOpenid = openid;
            u.weixin = p.get("name");
            u.unionid = p.get("unionid");
        }
        return signedIn(u);
    }

    private User newUser(String alias) {
        User u = new User();
        u.uid = nextUid++;
        u.alias = alias;
        users.add(u);
        return u;
    }

    /** Each sign-in issues a new token; the user's previous token stops working. */
    private JSONObject signedIn(User u) {
        u.token = hex(16);
        return ok(obj("token", u.token));
    }

    private Object bind(User u, Map<String, String> p) {
        User owner = find(false, p.get("mobile"));
        String error = u == null ? "token已失效" : owner != null && owner != u ? "该手机号已被绑定"
                : !takeCode(p.get("mobile"), p.get("code")) ? "验证码错误" : null;
        if (error != null) {
            return note(error);
        }
        u.mobile = p.get("mobile");
        u.ncode = p.get("ncode");
        return note("SUCCESS");
    }

    private Object setPassword(User u, String val) {
        String error = u == null ? "token已失效" : u.mobile == null ? "请先绑定手机号" : u.pwd != null
                ? "已设置过密码，请使用修改密码" : val == null || !val.matches(PASSWORD) ? "密码须为6-16位数字或字母" : null;
        if (error != null) {
            return note(error);
        }
        u.pwd = val;
        return note("设定成功");
    }

    private Object changePassword(User u, String opwd, String npwd) {
        String error = u == null ? "token已失效" : u.pwd == null || !u.pwd.equals(opwd) ? "原密码错误"
                : npwd == null || !npwd.matches(PASSWORD) ? "密码须为6-16位数字或字母" : null;
        if (error != null) {
            return note(error);
        }
        u.pwd = npwd;
        return note("修改成功");
    }

    User find(boolean byToken, String value) {
        for (User u : users) {
            if (value != null && value.equals(byToken ? u.token : u.mobile)) {
                return u;
            }
        }
        return null;
    }

    // ---- catalogue

    private static boolean isFree(JSONObject c) {
        return c.getString("price") == null || c.getIntValue("level") == 0;
    }

    /** Bought by the user, directly or in a bought package. */
    private boolean owns(User u, int tid) {
        if (u == null) {
            return false;
        }
        for (int b : u.bought) {
            JSONArray items = courses.get(b).getJSONArray("items");
            if (b == tid || items != null && items.contains(tid)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject row(JSONObject c) {
        JSONObject d = obj();
        for (String key : new String[]{"tid", "isone", "title", "subtitle", "price", "level", "isdone", "ujoin"}) {
            d.put(key, c.get(key));
        }
        d.put("cota", parts(c).size());
        d.put("img", url(c.getString("img")));
        d.put("cover", url(c.getString("cover")));
        return d;
    }

    /** A whole course's lessons, or a package's courses. */
    private List<JSONObject> parts(JSONObject c) {
        List<JSONObject> out = list(c.getJSONArray("lessons"));
        for (Object tid : c.getIntValue("isone") == 1 ? new JSONArray() : c.getJSONArray("items")) {
            out.add(courses.get(tid));
        }
        return out;
    }

    private JSONArray rows(List<JSONObject> list, int max) {
        JSONArray a = new JSONArray();
        for (JSONObject c : list.subList(0, Math.min(max, list.size()))) {
            a.add(row(c));
        }
        return a;
    }

    /** bd "free": free courses only; "ltime": newest first; "ujoin": most joined first; otherwise catalogue order. */
    private static List<JSONObject> sorted(final String bd, Iterable<JSONObject> all) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : all) {
            if (!"free".equals(bd) || isFree(c)) {
                out.add(c);
            }
        }
        if ("ltime".equals(bd) || "ujoin".equals(bd)) {
            out.sort(new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return "ltime".equals(bd) ? b.getString("date").compareTo(a.getString("date"))
                            : Integer.compare(b.getIntValue("ujoin"), a.getIntValue("ujoin"));
                }
            });
        }
        return out;
    }

    private JSONObject pager(Map<String, String> p) {
        List<JSONObject> all = new ArrayList<>();
        int cid = Integer.parseInt(p.getOrDefault("cid", "-1"));
        for (JSONObject c : courses.values()) {
            if (cid == -1 || c.getIntValue("cid") == cid) {
                all.add(c);
            }
        }
        List<JSONObject> list = sorted(p.get("bd"), all);
        int from = Math.min((Math.max(1, Integer.parseInt(p.getOrDefault("pageNo", "1"))) - 1) * PAGE_SIZE, list.size());
        return ok(rows(list.subList(from, list.size()), PAGE_SIZE));
    }

    private JSONArray withUrls(JSONArray items) {
        JSONArray a = new JSONArray();
        for (JSONObject item : list(items)) {
            JSONObject d = (JSONObject) item.clone();
            d.put("img", url(d.getString("img")));
            a.add(d);
        }
        return a;
    }

    /** result.data "0" = bought (or free), "1" = to be bought. */
    private JSONObject detail(JSONObject c, User u) {
        if (c == null) {
            return reply(1, "课程不存在", "1", null);
        }
        int tid = c.getIntValue("tid");
        JSONArray ales = new JSONArray();
        JSONArray topis = new JSONArray();
        if (c.getIntValue("isone") == 1) {
            for (JSONObject l : list(c.getJSONArray("lessons"))) {
                ales.add(obj("aid", l.get("aid"), "title", l.get("title"), "level", l.get("level")));
            }
            for (JSONObject pkg : courses.values()) {
                if (pkg.getJSONArray("items") != null && pkg.getJSONArray("items").contains(tid)) {
                    topis.add(row(pkg));
                }
            }
        } else {
            topis.addAll(rows(parts(c), Integer.MAX_VALUE));
        }
        JSONObject d = row(c);
        d.put("ales", ales);
        d.put("topis", topis);
        return reply(0, "SUCCESS", isFree(c) || owns(u, tid) ? "0" : "1", d);
    }

    /** A lesson, then (when it has a file) the later lessons of its course with the same file type and no higher level. */
    private List<JSONObject> playlist(JSONObject l) {
        List<JSONObject> out = new ArrayList<>(Collections.singletonList(l));
        String file = l.getString("file");
        if (file == null) {
            return out;
        }
        String ext = file.substring(file.lastIndexOf('.'));
        for (JSONObject o : list(courses.get(l.getInteger("tid")).getJSONArray("lessons"))) {
            if (o.getIntValue("aid") > l.getIntValue("aid") && o.getString("file") != null
                    && o.getString("file").endsWith(ext) && o.getIntValue("level") <= l.getIntValue("level")) {
                out.add(o);
            }
        }
        return out;
    }

    /** The playable files of the given lessons; none gives the "暂无课件" reply. */
    private JSONObject files(List<JSONObject> lessonList) {
        JSONArray a = new JSONArray();
        for (JSONObject l : lessonList) {
            String file = l.getString("file");
            if (file != null) {
                a.add(obj("aid", l.get("aid"), "title", l.get("title"), "url", url(file),
                        "fext", file.substring(file.lastIndexOf('.') + 1), "fsize", files.get(file).length(),
                        "duration", data.getJSONObject("durations").getIntValue(l.getString("src"))));
            }
        }
        return a.isEmpty() ? fail("暂无课件") : ok(a);
    }

    private String coursePage(JSONObject c) {
        if (c == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("<img src=\"" + url(c.getString("cover")) + "\" width=\"100%\"><p>")
                .append(esc(c.getString("subtitle"))).append("</p><p>")
                .append(c.getString("price") == null ? "免费" : "￥" + c.getString("price"))
                .append("，").append(c.getIntValue("ujoin")).append("人正在学习</p><ol>");
        for (JSONObject part : parts(c)) {
            b.append("<li>").append(esc(part.getString("title"))).append("</li>");
        }
        return html(c.getString("title"), b.append("</ol>").toString());
    }

    // ---- cart, coupons, orders

    private Object addToCart(User u, JSONObject c) {
        return note(u == null ? "token已失效" : c == null ? "课程不存在" : isFree(c) ? "免费课程无需购买"
                : owns(u, c.getIntValue("tid")) ? "您已购买该课程" : !u.cart.add(c.getIntValue("tid")) ? "该课程已在课单中" : "添加成功");
    }

    private Object removeFromCart(User u, String ids) {
        if (u == null) {
            return note("token已失效");
        }
        boolean removed = false;
        for (String id : ids.split(",")) {
            removed |= u.cart.remove(Integer.parseInt(id.trim()));
        }
        return note(removed ? "移除成功" : "课单中没有这些课程");
    }

    /** The courses a price list or order is for: one course ("tid") or the whole cart ("ucart" 1); a String on error. */
    private Object items(User u, Map<String, String> p) {
        if (u == null) {
            return "token已失效";
        }
        List<Integer> tids = new ArrayList<>();
        if ("1".equals(p.get("ucart"))) {
            tids.addAll(u.cart);
        } else if (p.get("tid") != null) {
            tids.add(Integer.parseInt(p.get("tid")));
        }
        List<JSONObject> list = new ArrayList<>();
        for (int tid : tids) {
            JSONObject c = courses.get(tid);
            if (c == null || isFree(c) || owns(u, tid)) {
                return c == null ? "课程不存在" : isFree(c) ? "免费课程无需购买" : "您已购买该课程";
            }
            list.add(c);
        }
        return list.isEmpty() ? "课单为空" : list;
    }

    private static BigDecimal total(List<JSONObject> list) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject c : list) {
            total = total.add(new BigDecimal(c.getString("price")));
        }
        return total;
    }

    @SuppressWarnings("unchecked")
    private JSONObject priceList(User u, Map<String, String> p) {
        Object items = items(u, p);
        if (items instanceof String) {
            return fail((String) items);
        }
        JSONArray lst = new JSONArray();
        for (JSONObject c : (List<JSONObject>) items) {
            lst.add(obj("tid", c.get("tid"), "title", c.get("title"), "img", url(c.getString("img")),
                    "price", new BigDecimal(c.getString("price"))));
        }
        return ok(obj("total", total((List<JSONObject>) items), "lst", lst));
    }

    /** A coupon's rule: the order total reaches "min" and the course count reaches "mincot". */
    private static boolean usable(JSONObject coupon, BigDecimal tol, int cot) {
        BigDecimal min = coupon.getBigDecimal("min");
        return tol.compareTo(min == null ? BigDecimal.ZERO : min) >= 0 && cot >= coupon.getIntValue("mincot");
    }

    private JSONArray coupons(BigDecimal tol, int cot) {
        JSONArray a = new JSONArray();
        for (JSONObject c : list(data.getJSONArray("coupons"))) {
            a.add(obj("id", c.getString("id"), "vtype", c.getIntValue("vtype"), "val", c.getIntValue("val"),
                    "ican", usable(c, tol, cot) ? 1 : 0, "expire", c.getIntValue("expire")));
        }
        return a;
    }

    private String couponPage(User u) {
        if (u == null) {
            return html("我的红包", "<p>请先登录</p>");
        }
        StringBuilder b = new StringBuilder();
        for (JSONObject c : list(data.getJSONArray("coupons"))) {
            b.append("<p>").append(c.getIntValue("vtype") == 1 ? "￥" + c.getIntValue("val") : c.getIntValue("val") + "折")
                    .append(c.getDoubleValue("min") > 0 ? "，满" + c.getString("min") + "元可用" : "")
                    .append(c.getIntValue("mincot") > 0 ? "，" + c.getIntValue("mincot") + "门课程起用" : "")
                    .append(c.getIntValue("expire") == 0 ? "" : "（已过期）").append("</p>");
        }
        return html("我的红包", b.toString());
    }

    /** Makes a new unpaid order (nothing here ever pays it) and answers Alipay's order text or WeChat's pay request. */
    @SuppressWarnings("unchecked")
    private JSONObject order(User u, Map<String, String> p, boolean alipay) {
        Object items = items(u, p);
        if (items instanceof String) {
            return fail((String) items);
        }
        List<JSONObject> list = (List<JSONObject>) items;
        BigDecimal amount = total(list);
        String ubid = p.get("ubid");
        if (ubid != null) {
            JSONObject coupon = null;
            for (JSONObject c : list(data.getJSONArray("coupons"))) {
                coupon = ubid.equals(c.getString("id")) ? c : coupon;
            }
            if (coupon == null || coupon.getIntValue("expire") != 0 || !usable(coupon, amount, list.size())) {
                return fail("红包不可用");
            }
            amount = coupon.getIntValue("vtype") == 1 ? amount.subtract(coupon.getBigDecimal("val")).max(new BigDecimal("0.01"))
                    : amount.multiply(coupon.getBigDecimal("val")).divide(BigDecimal.TEN, 2, RoundingMode.HALF_UP);
        }
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++nextOrder);
        if (alipay) {
            String subject = list.get(0).getString("title") + (list.size() > 1 ? "等" + list.size() + "门课程" : "");
            String biz = obj("out_trade_no", no, "total_amount", amount.toPlainString(), "subject", subject,
                    "product_code", "QUICK_MSECURITY_PAY").toJSONString();
            // The order text has only biz_content, charset and method. It lacks the app_id,
            // timestamp, version and sign that Alipay's SDK needs, so no real payment can start
            // from it.
            return reply(0, "SUCCESS", "biz_content=" + URLEncoder.encode(biz, StandardCharsets.UTF_8) + "&charset=utf-8&method=alipay.trade.app.pay", null);
        }
        String nonce = hex(16);
        long time = System.currentTimeMillis() / 1000;
        // Unlike WeChat's APP-pay signature, this signed text leaves out appid and uses a key
        // drawn at random on each server run. WeChat would refuse a request signed this way.
        String signed = "noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + data.getString("partnerId")
                + "&prepayid=wx" + no + "&timestamp=" + time + "&key=" + signKey;
        return ok(obj("partnerId", data.getString("partnerId"), "prepayId", "wx" + no, "nonceStr", nonce,
                "timeStamp", time, "package", "Sign=WXPay", "sign", md5(signed)));
    }

    // ---- replies and helpers

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject reply(int code, String msg, String resultData, Object data) {
        return obj("result", obj("code", code, "msg", msg, "data", resultData), "data", data);
    }

    private static JSONObject ok(Object data) {
        return reply(0, "SUCCESS", "", data);
    }

    /** A failure whose data is the message text: a model expecting an object or list cannot bind it, so the app takes its failure path. */
    private static JSONObject fail(String msg) {
        return reply(1, msg, "", msg);
    }

    /** A reply read by its msg only (account and cart replies). */
    private static JSONObject note(String msg) {
        return reply("SUCCESS".equals(msg) || msg.endsWith("成功") ? 0 : 1, msg, "", null);
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : array == null ? new JSONArray() : array) {
            out.add((JSONObject) o);
        }
        return out;
    }

    private String url(String file) {
        return baseUrl() + "/files/" + file;
    }

    private static int tail(String path) {
        return Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h2>"
                + esc(title) + "</h2>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String md5(String s) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
