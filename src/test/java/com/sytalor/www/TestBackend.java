package com.sytalor.www;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.sytalor.www.app.App;
import com.sytalor.www.app.UserCacheInfo;
import com.sytalor.www.network.account.GetUserInfoTask;
import com.sytalor.www.network.account.LoginPasswordTask;
import com.telravio.android.superapp.os.net.TrbHttpResponseParser;

import org.conscrypt.Conscrypt;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import stub.backend.BackendServer;

/** Test rule: the backend stand-in on 127.0.0.1:8091 for one test, and helpers that wait for the app. */
public class TestBackend extends ExternalResource {
    public BackendServer server;

    @Override
    protected void before() throws Exception {
        Glide.tearDown(); // Glide of an earlier test would write to that test's cache directory
        SSLContext context = BackendServer.sslContext(System.getProperty("stub.keystore"),
                SSLContext.getInstance("TLS", Conscrypt.newProvider()));
        server = new BackendServer().start("127.0.0.1", 8091, context);
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** An error page the stand-in gives at this path (e.g. "user/login") instead of its answer. */
    public void breakPath(String path) throws Exception {
        answer(path, null, 502, ERROR_PAGE.length, ERROR_PAGE);
    }

    /** Holds each request at this path until the latch is counted down, then gives the error page. */
    public CountDownLatch holdPath(String path) throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        answer(path, release, 502, ERROR_PAGE.length, ERROR_PAGE);
        return release;
    }

    /** A reply at this path whose connection drops partway through the body. */
    public void cutPath(String path) throws Exception {
        answer(path, null, 200, 1000, "img".getBytes(StandardCharsets.UTF_8));
    }

    private static final byte[] ERROR_PAGE = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);

    private void answer(String path, CountDownLatch hold, int status, int length, byte[] body) throws Exception {
        httpServer().createContext("/v1/" + path, exchange -> {
            exchange.getRequestBody().readAllBytes();
            try {
                if (hold != null) hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(status, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
            }
        });
    }

    /** The stand-in answers at this path again. */
    public void healPath(String path) throws Exception {
        httpServer().removeContext("/v1/" + path);
    }

    private HttpServer httpServer() throws Exception {
        Field field = BackendServer.class.getDeclaredField("server");
        field.setAccessible(true);
        return (HttpServer) field.get(server);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text of the latest TrbToast (all of them share one TextView). */
    public static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : String.valueOf(((TextView) ShadowToast.getLatestToast().getView()).getText());
    }

    public static void awaitToast(String text) {
        await(() -> text.equals(toast()));
    }

    /** The last captcha the SMS gateway stand-in "sent" to the phone. */
    public String captcha(String phone) {
        for (int i = server.smsLog.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("SMS to " + phone + ": \\D*(\\d{6})").matcher(server.smsLog.get(i));
            if (m.find()) return m.group(1);
        }
        return null;
    }

    /** Adds an account to the stand-in; userType "" (none), "1" (seller) or "2" (wholesaler). */
    public BackendServer.User user(String phone, String password, String userType, String name) {
        BackendServer.User user = new BackendServer.User();
        user.userId = String.valueOf(100 + server.users.size());
        user.phone = phone;
        user.password = password;
        user.userType = userType;
        user.userName = name;
        user.recommenCode = "R" + user.userId;
        if (!userType.isEmpty()) {
            user.contactPhone = phone;
            user.wechatId = "wx" + phone;
            user.addr = "杭州市";
        }
        server.users.put(user.userId, user);
        return user;
    }

    /** A PNG image stored as a resource of the stand-in; returns its id. */
    public String image(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) for (int y = 0; y < 300; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        String resId = "img" + server.resources.size();
        server.resources.put(resId, out.toByteArray());
        return resId;
    }

    /** An item as if the owner had published it (newest last). */
    public BackendServer.Content content(BackendServer.User owner, String text, String contentType, String region, String resIds) {
        BackendServer.Content c = new BackendServer.Content();
        c.cotentId = "c" + server.contents.size();
        c.userId = owner.userId;
        c.cotent = text;
        c.contentType = contentType;
        c.region = region;
        c.resId = resIds;
        c.curPrice = "10";
        c.origPrice = "20";
        c.shopCode = "NO-" + server.contents.size();
        server.contents.add(c);
        return c;
    }

    /** Logs in through the app's own tasks and caches what LoginActivity caches. */
    public static void signIn(BackendServer.User user) {
        LoginPasswordTask task = new LoginPasswordTask();
        task.inputParams.phone = user.phone;
        task.inputParams.password = user.password;
        AtomicReference<LoginPasswordTask.OutputParams> result = new AtomicReference<>();
        task.post(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                result.set(new Gson().fromJson(TrbHttpResponseParser.parseWithUTF8(response), LoginPasswordTask.OutputParams.class));
            }
        });
        await(() -> result.get() != null);
        UserCacheInfo.getEditor().clear();
        UserCacheInfo.put("userPhone", user.phone);
        UserCacheInfo.put("userID", result.get().data.userID);
        UserCacheInfo.put("userToken", result.get().data.userToken);
        UserCacheInfo.save();
        GetUserInfoTask profile = new GetUserInfoTask();
        profile.inputParams.token = result.get().data.userToken;
        profile.inputParams.userID = user.userId;
        profile.get();
        await(() -> UserCacheInfo.get("recommendCode") != null);
    }
}
