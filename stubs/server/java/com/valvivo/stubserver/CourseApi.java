/*
 * All handlers share the JsonArrays of the seed's "course" section and change them in place, so a
 * save, publish or record edit shows in every later call while the server runs. Plan weeks and
 * course days are matched by comparing yyyy-MM-dd strings, so a course belongs to every plan whose
 * starttime..endtime range holds its day.
 */
package com.valvivo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the app's backend: the course (teaching) module: course/*. Data: section "course" of seed.json.
 * <p>
 * plans {planid, index (week number), starttime, endtime (yyyy-MM-dd), state ("0" not published, "1"
 * published), year_term}; courses, one per course put in a half-day {ID, week_time, meridiem, temp_id,
 * activity, ctype, lines, viewpoint, status, state, homework, words}, where status is the homework state
 * ("0" none, "1" can be assigned, "2" saved, "3" sent); templates {course1 (unit headings), course2
 * (activity-day courses), detail (main-course lessons)}; records (observation records by activity_id).
 * A course belongs to the plan whose week holds its date.
 */
public class CourseApi {

    public static void register(final StubServer server) {
        final JsonObject course = server.section("course");
        final JsonArray plans = course.getAsJsonArray("plans");
        final JsonArray courses = course.getAsJsonArray("courses");
        final JsonObject templates = course.getAsJsonObject("templates");

        // 本周和下周的计划
        server.on("course/coursePlanByWeek", req -> {
            String today = StubServer.today();
            JsonObject now = null;
            JsonObject next = null;
            for (JsonElement e : plans) {
                JsonObject p = e.getAsJsonObject();
                if (holds(p, today)) {
                    now = p;
                } else if (StubServer.str(p, "starttime").compareTo(today) > 0 && (next == null
                        || StubServer.str(p, "starttime").compareTo(StubServer.str(next, "starttime")) < 0)) {
                    next = p;
                }
            }
            if (now == null || next == null) {
                throw new ApiError(ApiError.NOT_FOUND, "暂无本周和下周的课程计划");
            }
            JsonObject week = new JsonObject();
            for (String k : new String[]{"now", "next"}) {
                JsonObject p = "now".equals(k) ? now : next;
                week.addProperty(k + "index", StubServer.str(p, "index"));
                week.addProperty(k + "starttime", StubServer.str(p, "starttime"));
                week.addProperty(k + "endtime", StubServer.str(p, "endtime"));
                week.addProperty(k + "planid", StubServer.str(p, "planid"));
                week.addProperty(k + "state", StubServer.str(p, "state"));
            }
            JsonArray out = new JsonArray();
            out.add(week);
            return out;
        });

        // 往期计划：已经过去的周，最近的在前
        server.on("course/coursePlanByWeekHistory", req -> {
            List<JsonObject> past = new ArrayList<JsonObject>();
            for (JsonElement e : plans) {
                if (StubServer.str(e.getAsJsonObject(), "endtime").compareTo(StubServer.today()) < 0) {
                    past.add(e.getAsJsonObject());
                }
            }
            past.sort(Comparator.comparing((JsonObject p) -> StubServer.str(p, "starttime")).reversed());
            JsonArray out = new JsonArray();
            for (JsonObject p : past) {
                JsonObject o = new JsonObject();
                o.addProperty("ID", StubServer.str(p, "index"));
                o.addProperty("starttime", StubServer.str(p, "starttime"));
                o.addProperty("endtime", StubServer.str(p, "endtime"));
                o.addProperty("year_term", StubServer.str(p, "year_term"));
                out.add(o);
            }
            return out;
        });

        // 一周的课程表：每节课一行
        server.on("course/coursePlanGetList", req -> {
            JsonObject plan = plan(plans, "index", req.need("week"));
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement e : courses) {
                if (holds(plan, day(e.getAsJsonObject()))) {
                    list.add(e.getAsJsonObject());
                }
            }
            list.sort(Comparator.comparing(CourseApi::day).thenComparing(c -> StubServer.str(c, "meridiem")));
            JsonArray out = new JsonArray();
            for (JsonObject c : list) {
                JsonObject o = new JsonObject();
                o.addProperty("plan_id", StubServer.str(plan, "planid"));
                o.addProperty("week_time", day(c));
                o.addProperty("meridiem", StubServer.str(c, "meridiem"));
                o.addProperty("activity", StubServer.str(c, "activity"));
                o.addProperty("ctype", StubServer.str(c, "ctype"));
                out.add(o);
            }
            return out;
        });

        // 发布周计划
        server.on("course/coursePlanSend", req -> {
            plan(plans, "planid", req.need("plan_id")).addProperty("state", "1");
            return StubServer.reply(null, "发布成功");
        });

        // 半天可选的课程：单元、单元里的课（本周别的半天已排的 state 为"1"）、活动日课程、已选的课
        server.on("course/coursePlanGetCourse", req -> {
            JsonObject plan = plan(plans, "planid", req.need("plan_id"));
            String date = req.need("week_time").substring(0, 10);
            String meridiem = req.need("meridiem");
            JsonArray detail = new JsonArray();
            for (JsonElement e : templates.getAsJsonArray("detail")) {
                JsonObject d = e.getAsJsonObject().deepCopy();
                String used = "0";
                for (JsonElement ce : courses) {
                    JsonObject c = ce.getAsJsonObject();
                    if (StubServer.str(c, "temp_id").equals(StubServer.str(d, "temp_id")) && holds(plan, day(c))
                            && !(day(c).equals(date) && StubServer.str(c, "meridiem").equals(meridiem))) {
                        used = "1";
                    }
                }
                d.addProperty("state", used);
                detail.add(d);
            }
            JsonArray selected = new JsonArray();
            for (JsonObject c : slot(courses, date, meridiem)) {
                JsonObject s = new JsonObject();
                s.addProperty("temp_id", StubServer.str(c, "temp_id"));
                s.addProperty("activity", StubServer.str(c, "activity"));
                s.addProperty("ctype", StubServer.str(c, "ctype"));
                selected.add(s);
            }
            JsonObject out = new JsonObject();
            out.add("course1", templates.getAsJsonArray("course1"));
            out.add("course2", templates.getAsJsonArray("course2"));
            out.add("detail", detail);
            out.add("selected", selected);
            return out;
        });

        // 保存半天的课程（最多两节）：替换原来的课，留下的课保留作业
        server.on("course/coursePlanSave", req -> {
            JsonObject plan = plan(plans, "planid", req.need("plan_id"));
            String date = req.need("week_time").substring(0, 10);
            String meridiem = req.need("meridiem");
            if (!holds(plan, date) || !("am".equals(meridiem) || "pm".equals(meridiem))) {
                throw new ApiError(ApiError.BAD_PARAM, "日期不在该周计划内");
            }
            List<JsonObject> old = slot(courses, date, meridiem);
            for (JsonObject c : old) {
                courses.remove(c);
            }
            for (int i = 1; i <= 2; i++) {
                String tempId = req.get("temp_id" + i, "");
                if (tempId.isEmpty()) {
                    continue;
                }
                JsonObject c = StubServer.find(toArray(old), "temp_id", tempId);
                if (c == null) {
                    JsonObject d = StubServer.find(templates.getAsJsonArray("detail"), "temp_id", tempId);
                    JsonObject t = d != null ? d : StubServer.find(templates.getAsJsonArray("course2"), "ID", tempId);
                    c = new JsonObject();
                    c.addProperty("ID", server.newId());
                    c.addProperty("plan_id", StubServer.str(plan, "planid"));
                    c.addProperty("week_time", date);
                    c.addProperty("meridiem", meridiem);
                    c.addProperty("temp_id", tempId);
                    c.addProperty("activity", req.get("activity" + i, ""));
                    c.addProperty("ctype", d != null ? StubServer.str(d, "ctype") : "0");
                    c.addProperty("lines", t != null ? StubServer.str(t, "themes") : "");
                    c.addProperty("viewpoint", "");
                    c.addProperty("status", "1");
                    c.addProperty("state", "0");
                    c.add("homework", null);
                    c.addProperty("words", "");
                }
                courses.add(c);
            }
            return StubServer.reply(null, "保存成功");
        });

        // 某天的课程，上午在前
        server.on("course/courseGetdetailV2", req -> {
            String date = req.need("course_date").substring(0, 10);
            List<JsonObject> list = slot(courses, date, "am");
            list.addAll(slot(courses, date, "pm"));
            return withCounts(course, plans, list);
        });

        // 某天的课程（发动态时"同步到"）
        server.on("course/courseGetdetail", req -> {
            String date = req.need("course_date").substring(0, 10);
            List<JsonObject> list = slot(courses, date, "am");
            list.addAll(slot(courses, date, "pm"));
            JsonArray out = new JsonArray();
            for (JsonObject c : list) {
                JsonObject o = new JsonObject();
                o.addProperty("ID", StubServer.str(c, "ID"));
                o.addProperty("activity", StubServer.str(c, "activity"));
                o.addProperty("words", StubServer.str(c, "words"));
                out.add(o);
            }
            return out;
        });

        // 往期主题：今天以前的课，最近的一天在前
        server.on("course/courseHistoryGetlistV2", req -> {
            String before = req.need("year_term").substring(0, 10);
            List<JsonObject> past = new ArrayList<JsonObject>();
            for (JsonElement e : courses) {
                if (day(e.getAsJsonObject()).compareTo(before) < 0) {
                    past.add(e.getAsJsonObject());
                }
            }
            past.sort(Comparator.comparing(CourseApi::day).reversed().thenComparing(c -> StubServer.str(c, "meridiem")));
            return withCounts(course, plans, past);
        });

        // 一节课的作业
        server.on("course/courseHomeworkGetmodel", req -> {
            JsonObject c = find(courses, req.need("activity_id")).deepCopy();
            if (StubServer.str(c, "homework").isEmpty()) {
                c.addProperty("homework", "");
            }
            JsonArray out = new JsonArray();
            out.add(c);
            return out;
        });

        // 保存作业
        server.on("course/courseHomeworkUpdate", req -> {
            JsonObject c = find(courses, req.need("activity_id"));
            String homework = req.need("homework");
            if ("0".equals(StubServer.str(c, "status"))) {
                throw new ApiError(ApiError.REFUSED, "这节课没有家庭作业");
            }
            if ("3".equals(StubServer.str(c, "status"))) {
                throw new ApiError(ApiError.REFUSED, "作业已发送，不能修改");
            }
            if (homework.trim().isEmpty()) {
                throw new ApiError(ApiError.BAD_PARAM, "请添加作业内容");
            }
            c.addProperty("homework", homework);
            c.addProperty("status", "2");
            return StubServer.reply(null, "保存成功");
        });

        // 发送作业
        server.on("course/courseHomeworkSend", req -> {
            JsonObject c = find(courses, req.need("activity_id"));
            if (StubServer.str(c, "homework").isEmpty()) {
                throw new ApiError(ApiError.REFUSED, "请先保存作业内容");
            }
            c.addProperty("status", "3");
            c.addProperty("state", "3");
            return StubServer.reply(null, "发送成功");
        });

        // ---- 观察记录: records of a course by activity_id, in orderno order; every stored record has state 1
        final JsonArray records = course.getAsJsonArray("records");

        // 一节课的观察记录：课程名、观察要点和记录
        server.on("course/courseActivityAssessGetModel", req -> {
            JsonObject c = find(courses, req.need("activity_id"));
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement e : StubServer.filter(records, "activity_id", StubServer.str(c, "ID"))) {
                list.add(e.getAsJsonObject());
            }
            list.sort(Comparator.comparing((JsonObject r) -> r.get("orderno").getAsInt()));
            JsonObject out = new JsonObject();
            out.addProperty("activity", StubServer.str(c, "activity"));
            out.addProperty("viewpoint", StubServer.str(c, "viewpoint"));
            out.add("course_assess", toArray(list));
            return out;
        });

        // 添加一条观察记录，返回它的 ID
        server.on("course/courseActivityAssessAdd", req -> {
            JsonObject r = new JsonObject();
            r.addProperty("ID", server.newId());
            r.addProperty("activity_id", StubServer.str(find(courses, req.need("activity_id")), "ID"));
            record(r, req);
            records.add(r);
            JsonObject out = new JsonObject();
            out.addProperty("ID", StubServer.str(r, "ID"));
            return out;
        });

        // 修改一条观察记录（内容、说明、顺序）
        server.on("course/courseActivityAssessUpdate", req -> {
            record(assess(records, req.need("ID")), req);
            return null;
        });

        // 删除一条观察记录
        server.on("course/courseActivityAssessDelete", req -> {
            records.remove(assess(records, req.need("ID")));
            return null;
        });
        // ---- 观察记录（完）
    }

    /** Copies of the courses with their plan (by date) and their counts of records: cnt media, ccnt text */
    private static JsonArray withCounts(JsonObject course, JsonArray plans, List<JsonObject> list) {
        JsonArray out = new JsonArray();
        for (JsonObject c : list) {
            JsonObject o = c.deepCopy();
            int cnt = 0;
            int ccnt = 0;
            for (JsonElement e : StubServer.filter(course.getAsJsonArray("records"), "activity_id", StubServer.str(c, "ID"))) {
                if ("0".equals(StubServer.str(e.getAsJsonObject(), "ctype"))) {
                    ccnt++;
                } else {
                    cnt++;
                }
            }
            o.addProperty("cnt", String.valueOf(cnt));
            o.addProperty("ccnt", String.valueOf(ccnt));
            for (JsonElement e : plans) {
                if (holds(e.getAsJsonObject(), day(c))) {
                    o.addProperty("plan_id", StubServer.str(e.getAsJsonObject(), "planid"));
                }
            }
            out.add(o);
        }
        return out;
    }

    /** Sets a record's fields from an add or update call; a record without content is refused */
    private static void record(JsonObject r, StubServer.Request req) throws ApiError {
        String ctype = req.need("ctype");
        String body = req.get("body", "");
        if (!("0".equals(ctype) || "1".equals(ctype) || "2".equals(ctype) || "3".equals(ctype))) {
            throw new ApiError(ApiError.BAD_PARAM, "记录类型不对");
        }
        if (body.trim().isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "记录内容不能为空");
        }
        r.addProperty("ctype", ctype);
        r.addProperty("body", body);
        r.addProperty("describe", req.get("describe", ""));
        r.addProperty("orderno", Integer.parseInt(req.need("orderno")));
        r.addProperty("state", 1);
    }

    private static JsonObject assess(JsonArray records, String id) throws ApiError {
        return StubServer.found(records, "ID", id, "观察记录不存在");
    }

    /** The courses of one half-day */
    private static List<JsonObject> slot(JsonArray courses, String date, String meridiem) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : courses) {
            JsonObject c = e.getAsJsonObject();
            if (day(c).equals(date) && StubServer.str(c, "meridiem").equals(meridiem)) {
                list.add(c);
            }
        }
        return list;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray arr = new JsonArray();
        for (JsonObject o : list) {
            arr.add(o);
        }
        return arr;
    }

    private static JsonObject plan(JsonArray plans, String field, String value) throws ApiError {
        return StubServer.found(plans, field, value, "课程计划不存在");
    }

    private static JsonObject find(JsonArray courses, String id) throws ApiError {
        return StubServer.found(courses, "ID", id, "课程不存在");
    }

    private static boolean holds(JsonObject plan, String date) {
        return StubServer.str(plan, "starttime").compareTo(date) <= 0 && StubServer.str(plan, "endtime").compareTo(date) >= 0;
    }

    /** The yyyy-MM-dd of a course */
    private static String day(JsonObject c) {
        String time = StubServer.str(c, "week_time");
        return time.length() > 10 ? time.substring(0, 10) : time;
    }
}
