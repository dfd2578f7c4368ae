package com.valvivo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's backend: the class module: contact/*, classgroup/*, main/childNoLoginCnt.
 * Data: section "class" of seed.json (the users are in "main").
 * <p>
 * posts, newest first {twrid, uid, realname, avatar, date, content, imgs, videoid, ftype, activityid,
 * comments [{cmtid, twrid, uid, realname, touid ("-1" = on the post), torealname, content}],
 * likers [{uid, realname, twrid}]}; nologon [{stucnt, url}] (children not logged in last week).
 * Contacts are the users of the caller's class: role "1" teachers, role "2" parents.
 */
public class ClassApi {

    public static void register(final StubServer server) {
        final JsonObject data = server.section("class");
        final JsonArray posts = data.getAsJsonArray("posts");

        // 通讯录：本班老师和家长
        server.on("contact/getTeachersAndParentsByCid", req -> {
            JsonObject me = req.user();
            JsonObject contact = new JsonObject();
            contact.addProperty("cname", StubServer.str(me, "cname"));
            JsonArray teachers = new JsonArray();
            JsonArray parents = new JsonArray();
            for (JsonElement e : StubServer.filter(server.list("main", "users"), "cid", StubServer.str(me, "cid"))) {
                JsonObject u = e.getAsJsonObject();
                JsonObject item = new JsonObject();
                for (String k : new String[]{"uid", "role", "realname", "avatar", "birthday", "birthdaystatus", "job"}) {
                    item.addProperty(k, StubServer.str(u, k));
                }
                ("1".equals(StubServer.str(u, "role")) ? teachers : parents).add(item);
            }
            contact.add("teachers", teachers);
            contact.add("parents", parents);
            JsonArray out = new JsonArray();
            out.add(contact);
            return out;
        });

        // 资料卡
        server.on("contact/viewInfo", req -> {
            JsonObject u = server.user(req.need("tuid"));
            if (u == null) {
                throw new ApiError(ApiError.NO_USER, "用户不存在");
            }
            JsonObject info = new JsonObject();
            for (String k : new String[]{"account", "uid", "role", "avatar", "gender", "realname", "telephone",
                    "birthday", "child_health_url"}) {
                info.addProperty(k, StubServer.str(u, k));
            }
            return info;
        });

        // 班级动态，分页
        server.on("classgroup/getGroupTwitters", req -> StubServer.page(req, posts));

        // 点赞：已赞过就取消
        server.on("classgroup/like", req -> {
            JsonObject post = post(posts, req.need("twrid"));
            String uid = StubServer.str(req.user(), "uid");
            JsonArray likers = post.getAsJsonArray("likers");
            JsonObject mine = StubServer.find(likers, "uid", uid);
            if (mine != null) {
                likers.remove(mine);
            } else {
                JsonObject liker = new JsonObject();
                liker.addProperty("uid", uid);
                liker.addProperty("realname", req.get("uname", StubServer.str(req.user(), "realname")));
                liker.addProperty("twrid", StubServer.str(post, "twrid"));
                likers.add(liker);
            }
            return null;
        });

        // 评论，touid 不是"-1"时是回复这个人
        server.on("classgroup/comment", req -> {
            JsonObject post = post(posts, req.need("twrid"));
            String content = req.need("content");
            if (content.trim().isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "请输入评论内容");
            }
            String touid = req.get("touid", "-1");
            String torealname = "";
            if (!"-1".equals(touid)) {
                JsonObject to = server.user(touid);
                if (to == null) {
                    throw new ApiError(ApiError.NO_USER, "回复的用户不存在");
                }
                torealname = StubServer.str(to, "realname");
            }
            JsonObject me = req.user();
            JsonObject comment = new JsonObject();
            comment.addProperty("cmtid", server.newId());
            comment.addProperty("twrid", StubServer.str(post, "twrid"));
            comment.addProperty("uid", StubServer.str(me, "uid"));
            comment.addProperty("realname", StubServer.str(me, "realname"));
            comment.addProperty("touid", touid);
            comment.addProperty("torealname", torealname);
            comment.addProperty("content", content);
            post.getAsJsonArray("comments").add(comment);
            return comment;
        });

        // 删除自己的评论
        server.on("classgroup/delComment", req -> {
            String cmtid = req.need("cmtid");
            for (JsonElement e : posts) {
                JsonArray comments = e.getAsJsonObject().getAsJsonArray("comments");
                JsonObject comment = StubServer.find(comments, "cmtid", cmtid);
                if (comment != null) {
                    if (!StubServer.str(comment, "uid").equals(StubServer.str(req.user(), "uid"))) {
                        throw new ApiError(ApiError.REFUSED, "只能删除自己的评论");
                    }
                    comments.remove(comment);
                    return StubServer.reply(null, "删除成功");
                }
            }
            throw new ApiError(ApiError.NOT_FOUND, "评论不存在");
        });

        // 删除自己的动态
        server.on("classgroup/delTwitter", req -> {
            JsonObject post = post(posts, req.need("twrid"));
            if (!StubServer.str(post, "uid").equals(StubServer.str(req.user(), "uid"))) {
                throw new ApiError(ApiError.REFUSED, "只能删除自己的动态");
            }
            posts.remove(post);
            return StubServer.reply(null, "删除成功");
        });

        // 分享出去的动态页面
        server.on("share/wx_share_twitter", req -> {
            JsonObject post = StubServer.find(posts, "twrid", req.get("id", ""));
            return page(post == null ? "动态已删除"
                    : StubServer.str(post, "realname") + "：" + StubServer.str(post, "content"));
        });

        // 默认的生日祝福页面（登录返回的 birthday_url 优先）
        server.on("Communicate/Birthday_Temp", req -> page("祝" + req.get("names", "") + "生日快乐！"));

        // ---------------------------------------------------------------- 发动态

        // 发动态：ftype "0" 文字，"1" 图片（imgs = 逗号分隔的地址），"3" 视频（videoid = 地址）；
        // activity_id 不是"0"时同步到那节课
        server.on("classgroup/postTwitter", req -> {
            String ftype = req.get("ftype", "0");
            String imgs = req.get("imgs", "");
            String videoid = req.get("videoid", "");
            if ("1".equals(ftype) && imgs.isEmpty() || "3".equals(ftype) && videoid.isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "图片或视频没有上传");
            }
            JsonObject post = newPost(server, req, ftype, imgs, videoid, req.get("activity_id", "0"));
            posts.asList().add(0, post);
            return StubServer.reply(post, "发布成功");
        });

        // 班级视频：成为一条视频动态
        server.on("classgroup/addVideo", req -> {
            JsonObject post = newPost(server, req, "3", "", req.need("videoid"), "0");
            posts.asList().add(0, post);
            return StubServer.reply(post, "上传成功");
        });
    }

    private static JsonObject newPost(StubServer server, StubServer.Request req, String ftype, String imgs,
                                      String videoid, String activityid) throws ApiError {
        String content = req.need("content");
        if (content.trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "请输入内容");
        }
        JsonObject me = req.user();
        JsonObject post = new JsonObject();
        post.addProperty("twrid", server.newId());
        for (String k : new String[]{"uid", "realname", "avatar"}) {
            post.addProperty(k, StubServer.str(me, k));
        }
        post.addProperty("date", StubServer.now());
        post.addProperty("content", content);
        post.addProperty("imgs", imgs);
        post.addProperty("videoid", videoid);
        post.addProperty("ftype", ftype);
        post.addProperty("activityid", activityid);
        post.add("comments", new JsonArray());
        post.add("likers", new JsonArray());
        return post;
    }

    private static JsonObject post(JsonArray posts, String twrid) throws ApiError {
        return StubServer.found(posts, "twrid", twrid, "动态不存在或已删除");
    }

    private static StubServer.Raw page(String text) {
        String html = "<html><head><meta charset=\"utf-8\"></head><body><p>" + text + "</p></body></html>";
        return new StubServer.Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
