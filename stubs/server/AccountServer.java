// Stand-in for the app's account server, which can't be had: XMVailUser.ashx and
// XMUserPwdMod.ashx, served on 127.0.0.1, with the accounts kept in memory.
package server;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talnotia.xcsafe.butil.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

    /** One device's account: the real password and the fake one, each with its own user id. */
    private static class Account {
        String realPwd;
        String fakePwd = "";
        String realUserId;
        String fakeUserId;
        int userVip;
        int available;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private int nextUserId = 10001;
    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/XMVailUser.ashx", this::handle);
        server.createContext("/XMUserPwdMod.ashx", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = form(exchange.getRequestBody());
        JSONObject answer;
        synchronized (this) {
            answer = exchange.getRequestURI().getPath().endsWith("XMVailUser.ashx") ? verifyUser(p) : changePwd(p);
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** type 0 registers the device, 1 logs in with the real or fake password, 2 sets the fake one. */
    private JSONObject verifyUser(Map<String, String> p) {
        String imei = p.get("imei");
        String pwd = p.get("pwd");
        if (imei == null || pwd == null || !StringHelper.buildKey(p.get("timestamp"), imei, pwd).equals(p.get("token"))) {
            return answer(-1, "Invalid request", null);
        }
        Account account = accounts.get(imei);
        String type = p.get("type");
        if ("0".equals(type)) {
            if (account != null) {
                return answer(-4, "This device already has an account, please log in", null);
            }
            account = new Account();
            account.realPwd = pwd;
            account.realUserId = String.valueOf(nextUserId++);
            accounts.put(imei, account);
            return answer(1, "", user(account, true));
        }
        if (account == null) {
            return answer(-3, "No account on this device yet, please set a password", null);
        }
        if ("1".equals(type)) {
            if (pwd.equals(account.realPwd)) {
                return answer(1, "", user(account, true));
            }
            if (pwd.equals(account.fakePwd)) {
                return answer(1, "", user(account, false));
            }
            return answer(-1, "Wrong password", null);
        }
        if ("2".equals(type)) {
            if (pwd.equals(account.realPwd)) {
                return answer(-1, "The fake password must differ from the real one", null);
            }
            setFake(account, pwd);
            return answer(1, "", user(account, false));
        }
        return answer(-1, "Unknown type", null);
    }

    /** type 0 changes the real password, 1 the fake one; the old one must match. */
    private JSONObject changePwd(Map<String, String> p) {
        String userId = p.get("userid");
        if (userId == null || !StringHelper.buildKey(p.get("timestamp"), userId).equals(p.get("token"))) {
            return answer(-1, "Invalid request", null);
        }
        Account account = null;
        for (Account a : accounts.values()) {
            if (userId.equals(a.realUserId) || userId.equals(a.fakeUserId)) {
                account = a;
            }
        }
        if (account == null) {
            return answer(-3, "No such account", null);
        }
        String oldPwd = p.containsKey("oldpwd") ? p.get("oldpwd") : "";
        String newPwd = p.get("newpwd");
        boolean real = "0".equals(p.get("type"));
        if (newPwd == null || !oldPwd.equals(real ? account.realPwd : account.fakePwd)) {
            return answer(-1, "The old password is wrong", null);
        }
        if (newPwd.equals(real ? account.fakePwd : account.realPwd)) {
            return answer(-1, "The real and the fake password must differ", null);
        }
        if (real) {
            account.realPwd = newPwd;
        } else {
            setFake(account, newPwd);
        }
        return answer(1, "The password is changed", user(account, real));
    }

    private void setFake(Account account, String pwd) {
        account.fakePwd = pwd;
        if (account.fakeUserId == null) {
            account.fakeUserId = String.valueOf(nextUserId++);
        }
    }

    private JSONObject user(Account account, boolean real) {
        String userId = real ? account.realUserId : account.fakeUserId;
        JSONObject u = new JSONObject();
        u.put("userID", userId);
        u.put("word1", account.realPwd);
        u.put("word2", account.fakePwd);
        u.put("isReal", real ? 1 : 0);
        u.put("userVip", account.userVip);
        u.put("available", account.available);
        u.put("availableToken", StringHelper.buildKey(userId, account.available + ""));
        return u;
    }

    private static JSONObject answer(int code, String des, JSONObject result) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("des", des);
        if (result != null) {
            o.put("result", result);
        }
        return o;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> map = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
