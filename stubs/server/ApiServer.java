// Replacement for the app's server, which can't be had here: serves com.video.api.Api's four calls
// on 127.0.0.1, keeps accounts in memory and "delivers" SMS codes by printing them.
// Run: java stubs/server/ApiServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class ApiServer {

    static class Account {
        String phone, platform, openId, token;
    }

    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer api = new ApiServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", api::handle);
        server.start();
        System.out.println("ApiServer on http://127.0.0.1:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String reply;
        try {
            reply = "{\"code\":0,\"message\":\"ok\",\"data\":" + route(exchange.getRequestURI().getPath(), form,
                    exchange.getRequestHeaders().getFirst("token")) + "}";
        } catch (ApiError e) {
            reply = "{\"code\":" + e.code + ",\"message\":\"" + e.getMessage() + "\"}";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String route(String path, Map<String, String> form, String token) throws ApiError {
        String phone = form.get("phone");
        switch (path) {
            case "/sms/send":
                if (phone == null || !phone.matches("^1[3-9]\\d{9}$")) {
                    throw new ApiError(1001, "手机号格式不正确");
                }
                String code = String.format("%06d", random.nextInt(1_000_000));
                smsCodes.put(phone, code);
                System.out.println("SMS code for " + phone + ": " + code);
                return "{}";
            case "/login/mobile": {
                useSmsCode(phone, form.get("smsCode"));
                Account account = find(a -> phone.equals(a.phone));
                boolean first = account == null;
                if (first) {
                    account = new Account();
                    account.phone = phone;
                    accounts.add(account);
                }
                return login(account, first);
            }
            case "/login/third": {
                String platform = form.get("platform"), openId = form.get("openId");
                if (platform == null || openId == null || openId.isEmpty()) {
                    throw new ApiError(1003, "授权信息不完整");
                }
                Account account = find(a -> platform.equals(a.platform) && openId.equals(a.openId));
                boolean first = account == null;
                if (first) {
                    account = new Account();
                    account.platform = platform;
                    account.openId = openId;
                    accounts.add(account);
                }
                return login(account, first);
            }
            case "/user/bindPhone": {
                Account account = token == null ? null : find(a -> token.equals(a.token));
                if (account == null) {
                    throw new ApiError(1004, "请先登录");
                }
                Account holder = find(a -> Objects.equals(phone, a.phone));
                if (holder != null && holder != account) {
                    throw new ApiError(1005, "该手机号已绑定其他账号");
                }
                useSmsCode(phone, form.get("smsCode"));
                account.phone = phone;
                return "{}";
            }
            default:
                throw new ApiError(404, "接口不存在");
        }
    }

    /** The last code sent to the phone, used once. */
    private void useSmsCode(String phone, String code) throws ApiError {
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) {
            throw new ApiError(1002, "验证码错误");
        }
        smsCodes.remove(phone);
    }

    private String login(Account account, boolean first) {
        account.token = UUID.randomUUID().toString();
        return "{\"token\":\"" + account.token + "\",\"isFirstLogin\":" + (first ? 1 : 0) + "}";
    }

    private Account find(java.util.function.Predicate<Account> test) {
        for (Account account : accounts) {
            if (test.test(account)) {
                return account;
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
