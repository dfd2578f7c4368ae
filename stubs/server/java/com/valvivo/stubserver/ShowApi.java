package com.valvivo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Stand-in for the app's backend: the show (live lessons) module: show/*. Data: section "show" of seed.json
 * (shows, chats, questions with their money, answers, user_answers, signs, logs). Also starts the UDP IM peer
 * ({@link ImPeer}) and offers two calls that play the broadcaster:
 * anchor/push {show_id, push "1"/"0"} (stream on/off) and anchor/group {show_id, group} (question group N).
 */
public class ShowApi {

    public static void register(final StubServer server) {
        final JsonObject data = server.section("show");
        final ImPeer peer = new ImPeer(server);
        server.onStop(peer::stop);

        // 直播列表：未回放的场次，带本人的签到状态
        server.on("show/showLiveGetlist", req -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("shows")) {
                JsonObject show = e.getAsJsonObject();
                if (!"0".equals(StubServer.str(show, "status"))) {
                    out.add(withSign(data, show, req.user()));
                }
            }
            return out;
        });

        // 回放列表（分页）
        server.on("show/showReviewGetlist", req -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("shows")) {
                JsonObject show = e.getAsJsonObject();
                if ("0".equals(StubServer.str(show, "status"))) {
                    out.add(withSign(data, show, req.user()));
                }
            }
            return StubServer.page(req, out);
        });

        server.on("show/showIMGetinfo", req -> {
            JsonObject im = new JsonObject();
            im.addProperty("server_ip", "127.0.0.1");
            im.addProperty("server_port", String.valueOf(peer.port()));
            JsonArray out = new JsonArray();
            out.add(im);
            return out;
        });

        // 评论列表，最新的在前
        server.on("show/showMessageGetlist", req -> {
            String showId = show(data, req).get("show_id").getAsString();
            JsonArray out = new JsonArray();
            JsonArray chats = StubServer.filter(data.getAsJsonArray("chats"), "show_id", showId);
            for (int i = chats.size() - 1; i >= 0; i--) {
                out.add(chats.get(i));
            }
            return StubServer.page(req, out);
        });

        // 发评论：只存下来，IM 转发由发言人自己的 UDP 消息完成
        server.on("show/showMessageSend", req -> {
            JsonObject show = show(data, req);
            String contents = req.need("contents").trim();
            if (contents.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "评论内容不能为空");
            }
            JsonObject chat = new JsonObject();
            chat.addProperty("show_id", StubServer.str(show, "show_id"));
            chat.addProperty("uid", req.uid());
            chat.addProperty("nickname", StubServer.str(req.user(), "realname"));
            chat.addProperty("contents", contents);
            chat.addProperty("date", StubServer.now());
            data.getAsJsonArray("chats").add(chat);
            return null;
        });

        // 一组问题（group 0 = 全部）及其选项，带本人已交的答案
        server.on("show/showQuestionGetlist", req -> {
            String showId = StubServer.str(show(data, req), "show_id");
            String group = req.need("group");
            String uid = req.user().get("uid").getAsString();
            JsonArray questions = new JsonArray();
            JsonArray answers = new JsonArray();
            for (JsonElement e : StubServer.filter(data.getAsJsonArray("questions"), "show_id", showId)) {
                JsonObject q = e.getAsJsonObject();
                if (!"0".equals(group) && !group.equals(StubServer.str(q, "group"))) {
                    continue;
                }
                String qid = StubServer.str(q, "question_id");
                JsonObject mine = userAnswer(data, uid, qid);
                JsonObject out = new JsonObject();
                out.addProperty("question_id", qid);
                out.addProperty("question_type", StubServer.str(q, "question_type"));
                out.addProperty("content", StubServer.str(q, "content"));
                out.addProperty("user_answers", mine == null ? "" : StubServer.str(mine, "user_answers"));
                out.addProperty("correct_answers", StubServer.str(q, "correct_answers"));
                questions.add(out);
                answers.addAll(StubServer.filter(data.getAsJsonArray("answers"), "question_id", qid));
            }
            JsonObject out = new JsonObject();
            out.add("question", questions);
            out.add("answer", answers);
            return out;
        });

        // 交答案：存下本人的答案，新答对的题目的钱作为红包记入钱包
        server.on("show/showQuestionCommitV2", req -> {
            String showId = StubServer.str(show(data, req), "show_id");
            String uid = req.user().get("uid").getAsString();
            JsonArray list;
            try {
                list = JsonParser.parseString(req.need("answerlist")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new ApiError(ApiError.BAD_PARAM, "答案格式不对");
            }
            double money = 0;
            for (JsonElement e : list) {
                JsonObject item = e.getAsJsonObject();
                String qid = StubServer.str(item, "question_id");
                JsonObject q = StubServer.find(data.getAsJsonArray("questions"), "question_id", qid);
                if (q == null || !showId.equals(StubServer.str(q, "show_id"))) {
                    throw new ApiError(ApiError.NOT_FOUND, "题目不存在");
                }
                JsonObject mine = userAnswer(data, uid, qid);
                if (mine == null) {
                    mine = new JsonObject();
                    mine.addProperty("uid", uid);
                    mine.addProperty("show_id", showId);
                    mine.addProperty("question_id", qid);
                    mine.addProperty("paid", false);
                    data.getAsJsonArray("user_answers").add(mine);
                }
                String answer = StubServer.str(item, "user_answers");
                mine.addProperty("user_answers", answer);
                mine.addProperty("is_review", req.get("is_review", "0"));
                mine.addProperty("date", StubServer.now());
                if (answer.equals(StubServer.str(q, "correct_answers")) && !mine.get("paid").getAsBoolean()) {
                    mine.addProperty("paid", true);
                    money += Double.parseDouble(StubServer.str(q, "money"));
                }
            }
            String amount = String.format(Locale.US, "%.2f", money);
            if (money > 0) {
                addReward(server, uid, "1".equals(req.get("is_review")) ? "回放答题红包" : "直播答题红包", amount);
            }
            JsonObject out = new JsonObject();
            out.addProperty("money", amount);
            return out;
        });

        server.on("show/showUpdateViewerCnt", req -> {
            JsonObject show = show(data, req);
            int add = Integer.parseInt(req.get("viewer_cnt", "1").trim());
            show.addProperty("viewer_cnt", String.valueOf(Integer.parseInt(StubServer.str(show, "viewer_cnt")) + add));
            return null;
        });

        for (String action : new String[]{"showReviewLogEnter", "showReviewLogExit", "showRoomLogEnter", "showRoomLogExit"}) {
            server.on("show/" + action, req -> {
                JsonObject log = new JsonObject();
                log.addProperty("uid", req.user().get("uid").getAsString());
                log.addProperty("show_id", StubServer.str(show(data, req), "show_id"));
                log.addProperty("action", action);
                log.addProperty("date", StubServer.now());
                data.getAsJsonArray("logs").add(log);
                return null;
            });
        }

        // 签到：只在开播前十分钟内，签到红包记入钱包
        server.on("show/showSign", req -> {
            JsonObject show = show(data, req);
            String uid = req.user().get("uid").getAsString();
            if (signed(data, uid, StubServer.str(show, "show_id"))) {
                return null;
            }
            long diff;
            try {
                diff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(StubServer.str(show, "start_time")).getTime()
                        - System.currentTimeMillis();
            } catch (ParseException e) {
                throw new ApiError(ApiError.REFUSED, "不在签到时间内");
            }
            if (diff <= 0 || diff > 10 * 60 * 1000) {
                throw new ApiError(ApiError.REFUSED, "不在签到时间内");
            }
            JsonObject sign = new JsonObject();
            sign.addProperty("uid", uid);
            sign.addProperty("show_id", StubServer.str(show, "show_id"));
            sign.addProperty("date", StubServer.now());
            data.getAsJsonArray("signs").add(sign);
            String money = StubServer.str(show, "sign_money");
            if (!money.isEmpty() && Double.parseDouble(money) > 0) {
                addReward(server, uid, "签到红包", money);
            }
            return null;
        });

        // 主播端：推流开关、发布第N组问题，经 IM 告诉在场的成员
        server.on("anchor/push", req -> {
            JsonObject show = show(data, req);
            show.addProperty("push_status", "1".equals(req.need("push")) ? "1" : "0");
            peer.sendState(StubServer.str(show, "show_id"));
            return null;
        });
        server.on("anchor/group", req -> {
            JsonObject show = show(data, req);
            show.addProperty("group", String.valueOf(Integer.parseInt(req.need("group").trim())));
            peer.sendState(StubServer.str(show, "show_id"));
            return null;
        });
    }

    private static JsonObject show(JsonObject data, StubServer.Request req) throws ApiError {
        return StubServer.found(data.getAsJsonArray("shows"), "show_id", req.need("show_id"), "直播不存在");
    }

    private static JsonObject withSign(JsonObject data, JsonObject show, JsonObject user) {
        JsonObject out = show.deepCopy();
        out.addProperty("issigned", signed(data, user.get("uid").getAsString(), StubServer.str(show, "show_id")) ? "1" : "0");
        return out;
    }

    private static boolean signed(JsonObject data, String uid, String showId) {
        for (JsonElement e : StubServer.filter(data.getAsJsonArray("signs"), "uid", uid)) {
            if (showId.equals(StubServer.str(e.getAsJsonObject(), "show_id"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject userAnswer(JsonObject data, String uid, String questionId) {
        for (JsonElement e : StubServer.filter(data.getAsJsonArray("user_answers"), "uid", uid)) {
            if (questionId.equals(StubServer.str(e.getAsJsonObject(), "question_id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A red packet in the wallet (section "reward", read by RewardApi) */
    private static void addReward(StubServer server, String uid, String title, String money) {
        JsonObject reward = new JsonObject();
        reward.addProperty("uid", uid);
        reward.addProperty("title", title);
        reward.addProperty("money", money);
        reward.addProperty("adddate", StubServer.now());
        server.list("reward", "rewards").add(reward);
    }
}
