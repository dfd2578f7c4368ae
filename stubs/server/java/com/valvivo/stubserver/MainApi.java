package com.valvivo.stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the app's backend: the main/pub/message module (start-up, login, account) and the WebView
 * pages that the login's url map points at. Data: section "main" of seed.json.
 */
public class MainApi {

    public static void register(final StubServer server) {
        final JsonObject main = server.section("main");

        // 版本信息（登录前调用，没有uid）
        server.on("pub/getVersionInfo", req -> main.getAsJsonObject("version"));

        // 登录：password 是 AppUtils.getShaMD5(明文)，与保存的哈希比较
        server.on("main/loginV2", req -> {
            JsonObject user = StubServer.find(server.list("main", "users"), "account", req.need("account"));
            if (user == null || !StubServer.str(user, "password").equalsIgnoreCase(req.need("password"))) {
                throw new ApiError(ApiError.BAD_LOGIN, "账号或密码错误");
            }
            user.addProperty("clientid", req.get("clientid", "0"));
            JsonObject result = new JsonObject();
            result.add("user", account(user));
            result.add("url", main.getAsJsonObject("url"));
            return result;
        });

        // 更新个推ClientID
        server.on("main/updateClientID", req -> {
            req.user().addProperty("clientid", req.need("clientid"));
            return null;
        });

        // 登出：不再给这台设备推送
        server.on("main/logout", req -> {
            req.user().addProperty("clientid", "");
            return null;
        });

        // 上周没有登录的小朋友人数和明细页（数据在 class 一节）
        server.on("main/childNoLoginCnt", req -> server.list("class", "nologon"));

        // 登录返回的 url 里的网页
        server.onPrefix("web/", req -> {
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                    .append(req.path()).append("</title></head><body><h3>").append(req.path()).append("</h3>");
            for (Map.Entry<String, String> e : req.params().entrySet()) {
                html.append("<p>").append(e.getKey()).append(": ").append(e.getValue()).append("</p>");
            }
            html.append("</body></html>");
            return new StubServer.Raw(200, "text/html; charset=utf-8",
                    html.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The Account of a user record as the app reads it (without the password hash and push id) */
    static JsonObject account(JsonObject user) {
        JsonObject account = user.deepCopy();
        account.remove("password");
        account.remove("clientid");
        return account;
    }
}
