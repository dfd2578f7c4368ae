package com.valvivo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

        // ---- 首页：待办任务和消息
        // 首页待办任务列表
        server.on("main/ieepMissionGetList", req -> server.list("main", "missions").deepCopy());

        // 这个用户的未读消息（status "0"），publicid 为空的是系统消息，其余是公共消息
        server.on("message/getNewMessages", req -> {
            JsonArray systems = new JsonArray();
            JsonArray publics = new JsonArray();
            for (JsonElement e : StubServer.filter(server.list("main", "messages"), "uid", req.user().get("uid").getAsString())) {
                JsonObject msg = e.getAsJsonObject().deepCopy();
                if ("0".equals(StubServer.str(msg, "status"))) {
                    msg.remove("uid");
                    (StubServer.str(msg, "publicid").isEmpty() ? systems : publics).add(msg);
                }
            }
            JsonObject result = new JsonObject();
            result.add("systems", systems);
            result.add("publics", publics);
            return result;
        });

        // 阅读消息：pmids（逗号分隔）的状态改为 status
        server.on("message/pushMessageUpdate", req -> {
            String status = req.need("status");
            for (String pmid : req.need("pmids").split(",")) {
                JsonObject msg = StubServer.find(server.list("main", "messages"), "pmid", pmid.trim());
                if (msg != null && StubServer.str(msg, "uid").equals(req.uid())) {
                    msg.addProperty("status", status);
                }
            }
            return null;
        });

        // 一键已读：这个用户的消息都标为已读
        server.on("message/pushMessageUpdateIEEP", req -> {
            for (JsonElement e : StubServer.filter(server.list("main", "messages"), "uid", req.user().get("uid").getAsString())) {
                e.getAsJsonObject().addProperty("status", "1");
            }
            return null;
        });

        // ---- 我：资料、头像、密码、意见反馈
        // 修改密码：oldpw/newpw 都是 getShaMD5 哈希；旧密码不对不改，改后登录用新密码
        server.on("main/updatePassword", req -> {
            JsonObject user = req.user();
            if (!StubServer.str(user, "password").equalsIgnoreCase(req.need("oldpw"))) {
                throw new ApiError(ApiError.REFUSED, "原密码错误");
            }
            user.addProperty("password", req.need("newpw"));
            return null;
        });

        // 头像：avatar 是已传到文件服务器的图片地址
        server.on("main/uploadAvatar", req -> {
            JsonObject user = req.user();
            user.addProperty("avatar", req.need("avatar"));
            JsonObject result = new JsonObject();
            result.addProperty("avatar", StubServer.str(user, "avatar"));
            return result;
        });

        // 个人资料（V3 另有个人简介 ieep_info）
        server.on("main/updatePersonalInfoV2", req -> updatePersonalInfo(req, "gender", "realname", "birthday", "telephone"));
        server.on("main/updatePersonalInfoV3", req -> updatePersonalInfo(req, "gender", "realname", "birthday", "telephone", "ieep_info"));

        // 意见反馈：存到 main.feedbacks
        server.on("sys/feedback", req -> {
            String txt = req.need("txt").trim();
            if (txt.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "反馈内容不能为空");
            }
            if (!main.has("feedbacks")) {
                main.add("feedbacks", new JsonArray());
            }
            JsonObject feedback = new JsonObject();
            feedback.addProperty("uid", req.user().get("uid").getAsString());
            feedback.addProperty("txt", txt);
            feedback.addProperty("date", StubServer.now());
            main.getAsJsonArray("feedbacks").add(feedback);
            return null;
        });
        // ---- 我（完）

        // ---- 资源包
        // 资源包的最新版本 {resourcever} 和下载地址 {url}（文件主机上的zip）
        server.on("main/lastversion", req -> main.getAsJsonObject("resource"));
        server.on("main/lastresource", req -> main.getAsJsonObject("resource"));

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

    /** Sets the given fields of the caller's record from the params; the real name may not be empty */
    private static Object updatePersonalInfo(StubServer.Request req, String... fields) throws ApiError {
        JsonObject user = req.user();
        if (req.need("realname").trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "姓名不能为空");
        }
        for (String field : fields) {
            user.addProperty(field, req.need(field));
        }
        return null;
    }

    /** The Account of a user record as the app reads it (without the password hash and push id) */
    static JsonObject account(JsonObject user) {
        JsonObject account = user.deepCopy();
        account.remove("password");
        account.remove("clientid");
        return account;
    }
}
