package stub.backend;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's HTTPS backend, which can't be had here (contract: shared notes, backend.md).
 * It serves every endpoint under /v1 from memory: accounts, captchas (the SMS gateway's stand-in
 * writes them to {@link #smsLog} and standard output), tokens, profiles, published content, follows,
 * image resources, the shop QR code (encoded with ZXing), agents and WeChat order numbers. As a billing
 * stand-in it records orders and never marks a membership paid.
 * Run: java stub.backend.BackendServer [key store (PKCS12, password changeit)] [port]
 */
public class BackendServer {
    static final long TOKEN_LIFETIME_MILLIS = 7L * 24 * 3600 * 1000;
    static final int SMALL_IMAGE_SIZE = 200;

    public static class User {
        public String userId, phone, password, recommenCode, invitedBy;
        public String userName = "", userType = "", imageHead = "", contactPhone = "", wechatId = "", addr = "";
        /** Membership end, "yyyy-MM-dd HH:mm:ss"; empty = not a member. Only a real payment would set it. */
        public String overTime = "";
        public String agentAccount = "", agentStatus = "0";
    }

    public static class Content {
        public String cotentId, userId, cotent, resId, curPrice, origPrice, shopCode, contentType, region, keyWord;
    }

    public final Map<String, User> users = new ConcurrentHashMap<>();
    public final List<Content> contents = new CopyOnWriteArrayList<>();
    /** "shop" or "factory" to follower id to the followed ids. */
    public final Map<String, Map<String, Set<String>>> follows = new ConcurrentHashMap<>();
    public final Map<String, byte[]> resources = new ConcurrentHashMap<>();
    /** Order numbers submitted through pay/order-save, each with its user id. */
    public final List<String[]> orders = new CopyOnWriteArrayList<>();
    /** What the SMS gateway stand-in has "sent", one line a message. */
    public final List<String> smsLog = new CopyOnWriteArrayList<>();

    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    private final Map<String, String> tokenUsers = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private int sequence = 1000;
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        String keyStore = args.length > 0 ? args[0] : "target/test-tls/server.p12";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8091;
        new BackendServer().start("127.0.0.1", port, sslContext(keyStore, SSLContext.getInstance("TLS")));
        System.out.println("backend stand-in listening on https://127.0.0.1:" + port + "/v1");
    }

    /** A TLS context over the PKCS12 key store (password changeit), for the given context instance. */
    public static SSLContext sslContext(String keyStorePath, SSLContext context) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public BackendServer start(String host, int port, SSLContext sslContext) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/v1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/v1/".length());
            Map<String, String> form = query(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> files = new HashMap<>();
            readMultipart(exchange, form, files);
            String token = exchange.getRequestHeaders().getFirst("token");
            Object reply;
            synchronized (this) {
                reply = route(path, form, files, token);
            }
            if (reply instanceof byte[]) {
                send(exchange, 200, imageType((byte[]) reply), (byte[]) reply);
            } else if (reply instanceof String) {
                send(exchange, 200, "text/plain; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
            } else if (reply == null) {
                send(exchange, 404, "application/json; charset=utf-8", json(404, "没有该资源", null));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=utf-8", json(500, "服务器错误", null));
        }
    }

    private byte[] json(int code, String msg, Object data) {
        return gson.toJson(result(code, msg, data)).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Reads a multipart/form-data body: text parts into form, parts with a file name into files. */
    private static void readMultipart(HttpExchange exchange, Map<String, String> form, Map<String, byte[]> files) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type == null || !type.startsWith("multipart/form-data") || !type.contains("boundary=")) return;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int partStart = pos + boundary.length;
            if (partStart + 2 > body.length || (body[partStart] == '-' && body[partStart + 1] == '-')) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int next = indexOf(body, boundary, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] value = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) files.put(name, value);
                else form.put(name, new String(value, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) at = headers.indexOf(";" + key + "=\"");
        if (at < 0) return null;
        int start = at + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String imageType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') return "image/png";
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
        if (data.length > 11 && data[8] == 'W' && data[9] == 'E' && data[10] == 'B') return "image/webp";
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ endpoints

    private static Map<String, Object> result(int code, String msg, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        if (data != null) map.put("data", data);
        return map;
    }

    private Object route(String path, Map<String, String> f, Map<String, byte[]> files, String token) throws Exception {
        switch (path) {
            case "user/getIdeCode": return requestCaptcha(f.get("phone"), f.get("type"));
            case "user/register": return register(f);
            case "user/login": {
                User user = userByPhone(f.get("phone"));
                if (user == null || !user.password.equals(f.get("password"))) return result(400, "手机号或密码错误", null);
                return login(user);
            }
            case "user/loginByCaptcha": {
                User user = userByPhone(f.get("phone"));
                if (user == null) return result(400, "该手机号尚未注册", null);
                if (!takeCaptcha(f.get("phone"), "2", f.get("captcha"))) return result(400, "验证码错误", null);
                return login(user);
            }
            case "user/updatePasswd": {
                User user = userByPhone(f.get("phone"));
                if (user == null) return result(400, "该手机号尚未注册", null);
                if (empty(f.get("newPw"))) return result(400, "请输入新密码", null);
                if (!takeCaptcha(f.get("phone"), "3", f.get("captcha"))) return result(400, "验证码错误", null);
                user.password = f.get("newPw");
                tokenUsers.values().removeIf(user.userId::equals);
                return result(200, "密码修改成功", null);
            }
            case "resource/download": return resources.get(f.get("resId"));
            case "resource/downloadSmallImg": {
                byte[] image = resources.get(f.get("resId"));
                return image == null ? null : smallImage(image);
            }
            default:
                break;
        }
        User me = userByToken(token);
        if (me == null) return result(401, "登录已过期，请重新登录", null);
        switch (path) {
            case "user/updateTokenExpire":
                tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
                return result(200, "登录已续期", null);
            case "user/getUser": return profile(users.get(f.getOrDefault("userId", me.userId)));
            case "user/updateUserBaseMsg": return updateProfile(me, f);
            case "user/set-identity":
                if (!"1".equals(f.get("userType")) && !"2".equals(f.get("userType"))) return result(400, "用户类型错误", null);
                me.userType = f.get("userType");
                return result(200, "设置成功", null);
            case "user/get-qrcode": return qrCode("https://www.app-service.example:8091/v1/shop?userId=" + me.userId);
            case "pay/order-save":
                if (empty(f.get("orderCode"))) return result(400, "请输入订单号", null);
                orders.add(new String[]{me.userId, f.get("orderCode").trim()});
                return result(200, "订单号已提交，等待审核", null);
            case "content/publish": return publish(me, f);
            case "content/all-content-shop": return contentList("1", f);
            case "content/all-content-factory": return contentList("2", f);
            case "focus/add-shop": return follow(me, "shop", "1", f.get("userIdFocus"), true);
            case "focus/del-shop": return follow(me, "shop", "1", f.get("userIdFocus"), false);
            case "focus/add-factory": return follow(me, "factory", "2", f.get("userIdFocus"), true);
            case "focus/del-factory": return follow(me, "factory", "2", f.get("userIdFocus"), false);
            case "focus/get-shop": return followedList(me, "shop");
            case "focus/get-factory": return followedList(me, "factory");
            case "resource/upload": {
                byte[] file = files.get("file");
                if (file == null || file.length == 0) return "";
                String resId = "r" + (++sequence);
                resources.put(resId, file);
                return resId;
            }
            case "agent/get-agent-info": {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("acount", me.agentAccount);
                data.put("imageHead", me.imageHead);
                data.put("agent_status", me.agentStatus);
                data.put("recommendCode", me.recommenCode);
                return result(200, "ok", data);
            }
            case "agent/become-agent":
                if (empty(f.get("account"))) return result(400, "请输入支付宝账号", null);
                me.agentAccount = f.get("account").trim();
                me.agentStatus = "2";
                return result(200, "申请已提交，等待审核", Collections.singletonMap("recommendCode", me.recommenCode));
            default:
                return null;
        }
    }

    private Object requestCaptcha(String phone, String type) {
        if (phone == null || !phone.matches("1\\d{10}")) return result(400, "手机号码错误", null);
        if (!Arrays.asList("1", "2", "3").contains(type)) return result(400, "验证码类型错误", null);
        if ("1".equals(type) == (userByPhone(phone) != null)) {
            return result(400, "1".equals(type) ? "该手机号已注册" : "该手机号尚未注册", null);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        captchas.put(phone + "/" + type, code);
        String sms = "SMS to " + phone + ": 您的验证码是" + code + " (type " + type + ")";
        smsLog.add(sms);
        System.out.println("[backend stand-in] " + sms);
        return result(200, "验证码已发送", null);
    }

    /** A captcha is good once: it is removed when it matches. */
    private boolean takeCaptcha(String phone, String type, String captcha) {
        String key = phone + "/" + type;
        if (captcha == null || !captcha.equals(captchas.get(key))) return false;
        captchas.remove(key);
        return true;
    }

    private Object register(Map<String, String> f) {
        String phone = f.get("phone");
        if (phone == null || !phone.matches("1\\d{10}")) return result(400, "手机号码错误", null);
        if (userByPhone(phone) != null) return result(400, "该手机号已注册", null);
        if (empty(f.get("password"))) return result(400, "请输入密码", null);
        String inviter = f.get("recommentCode");
        if (!empty(inviter) && users.values().stream().noneMatch(u -> inviter.equals(u.recommenCode))) {
            return result(400, "邀请码不存在", null);
        }
        if (!takeCaptcha(phone, "1", f.get("captcha"))) return result(400, "验证码错误", null);
        User user = new User();
        user.userId = String.valueOf(++sequence);
        user.phone = phone;
        user.password = f.get("password");
        user.invitedBy = empty(inviter) ? null : inviter;
        user.recommenCode = "R" + user.userId;
        users.put(user.userId, user);
        return result(200, "注册成功", null);
    }

    private Object login(User user) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokenUsers.put(token, user.userId);
        tokenExpiry.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("userType", empty(user.userType) ? 0 : Integer.parseInt(user.userType));
        data.put("userId", user.userId);
        return result(200, "登录成功", data);
    }

    private Object profile(User user) {
        if (user == null) return result(400, "用户不存在", null);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userName", user.userName);
        data.put("userType", user.userType);
        data.put("imageHead", user.imageHead);
        data.put("contactPhone", user.contactPhone);
        data.put("wechatId", user.wechatId);
        data.put("addr", user.addr);
        data.put("recommenCode", user.recommenCode);
        data.put("overTime", user.overTime);
        return result(200, "ok", data);
    }

    private Object updateProfile(User me, Map<String, String> f) {
        String[] keys = {"userName", "imageHead", "addr", "contactPhone", "wechatId"};
        for (String key : keys) {
            String value = f.get(key);
            if (value == null) continue;
            value = value.trim();
            switch (key) {
                case "userName": me.userName = value; break;
                case "imageHead":
                    if (!resources.containsKey(value)) return result(400, "图片不存在", null);
                    me.imageHead = value;
                    break;
                case "addr": me.addr = value; break;
                case "contactPhone": me.contactPhone = value; break;
                default: me.wechatId = value; break;
            }
            return result(200, "保存成功", null);
        }
        return result(400, "没有要保存的信息", null);
    }

    private Object publish(User me, Map<String, String> f) {
        if (empty(me.userType)) return result(400, "请先选择您的身份", null);
        if (empty(f.get("content"))) return result(400, "请输入商品描述", null);
        if (empty(f.get("resId"))) return result(400, "请添加商品图片", null);
        for (String resId : f.get("resId").split(";")) {
            if (!resources.containsKey(resId)) return result(400, "图片不存在", null);
        }
        Content c = new Content();
        c.cotentId = "c" + (++sequence);
        c.userId = me.userId;
        c.cotent = f.get("content");
        c.resId = f.get("resId");
        c.curPrice = f.get("curPrice");
        c.origPrice = f.get("origPrice");
        c.shopCode = f.get("shopCode");
        c.contentType = f.get("contentType");
        c.region = f.get("contentRegion");
        c.keyWord = f.get("keyWord");
        contents.add(c);
        return result(200, "发布成功", null);
    }

    private Object contentList(String ownerType, Map<String, String> f) {
        List<Map<String, Object>> matched = new ArrayList<>();
        for (int i = contents.size() - 1; i >= 0; i--) {
            Content c = contents.get(i);
            User owner = users.get(c.userId);
            if (owner == null || !ownerType.equals(owner.userType)) continue;
            if (!empty(f.get("userIdFocus")) && !f.get("userIdFocus").equals(c.userId)) continue;
            if (!empty(f.get("contentType")) && !f.get("contentType").equals(c.contentType)) continue;
            if (!empty(f.get("contentRegion")) && !f.get("contentRegion").equals(c.region)) continue;
            if (!empty(f.get("content")) && (c.cotent == null || !c.cotent.contains(f.get("content")))) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("cotentId", c.cotentId);
            item.put("cotent", c.cotent);
            item.put("curPrice", c.curPrice);
            item.put("origPrice", c.origPrice);
            item.put("shopCode", c.shopCode);
            item.put("contentType", c.contentType);
            item.put("region", c.region);
            item.put("resId", c.resId);
            item.put("userId", owner.userId);
            item.put("userName", owner.userName);
            item.put("imageHead", owner.imageHead);
            item.put("contactPhone", owner.contactPhone);
            item.put("wechatId", owner.wechatId);
            item.put("fansNum", String.valueOf(fans(owner.userId)));
            matched.add(item);
        }
        int start = Math.max(0, parse(f.get("start"), 0));
        int limit = Math.max(0, parse(f.get("limit"), 20));
        List<Map<String, Object>> page = matched.subList(Math.min(start, matched.size()), Math.min(start + limit, matched.size()));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", matched.size());
        data.put("array", new ArrayList<>(page));
        return result(200, "ok", data);
    }

    private long fans(String userId) {
        return follows.values().stream().flatMap(m -> m.values().stream()).filter(s -> s.contains(userId)).count();
    }

    private Object follow(User me, String kind, String targetType, String targetId, boolean add) {
        User target = targetId == null ? null : users.get(targetId);
        if (target == null) return result(400, "用户不存在", null);
        Set<String> followed = follows.computeIfAbsent(kind, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(me.userId, k -> Collections.synchronizedSet(new LinkedHashSet<>()));
        if (add) {
            if (!targetType.equals(target.userType)) return result(400, "店铺类型错误", null);
            if (target.userId.equals(me.userId)) return result(400, "不能关注自己", null);
            followed.add(targetId);
            return result(200, "关注成功", null);
        }
        if (!followed.remove(targetId)) return result(400, "尚未关注", null);
        return result(200, "已取消关注", null);
    }

    private Object followedList(User me, String kind) {
        Set<String> followed = follows.getOrDefault(kind, Collections.emptyMap()).getOrDefault(me.userId, Collections.emptySet());
        List<Map<String, Object>> array = new ArrayList<>(followed).stream().map(users::get).filter(u -> u != null).map(u -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("userId", u.userId);
            item.put("userName", u.userName);
            item.put("imageHead", u.imageHead);
            return item;
        }).collect(Collectors.toList());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", array.size());
        data.put("array", array);
        return result(200, "ok", data);
    }

    /** The image scaled down to at most SMALL_IMAGE_SIZE pixels a side, as PNG; bytes no decoder reads come back as they are. */
    private static byte[] smallImage(byte[] image) throws IOException {
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        if (source == null) return image;
        double scale = Math.min(1.0, (double) SMALL_IMAGE_SIZE / Math.max(source.getWidth(), source.getHeight()));
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        return out.toByteArray();
    }

    private static byte[] qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private User userByPhone(String phone) {
        return phone == null ? null : users.values().stream().filter(u -> phone.equals(u.phone)).findFirst().orElse(null);
    }

    private User userByToken(String token) {
        if (token == null || !tokenUsers.containsKey(token)) return null;
        if (tokenExpiry.getOrDefault(token, 0L) < System.currentTimeMillis()) {
            tokenUsers.remove(token);
            return null;
        }
        return users.get(tokenUsers.get(token));
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
