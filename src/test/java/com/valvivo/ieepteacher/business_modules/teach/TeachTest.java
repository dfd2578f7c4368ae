/*
 * Drives the teach screens through Robolectric: the weekly plan lists, the week timetable, the
 * course chooser, homework, today's courses, the course history, the teach menu and the resource
 * library. Each test calls the server's methods on the StubServer started in setUp and checks two
 * things: what the widgets show, and what landed in the server's JSON lists ("course"/"courses"
 * and "course"/"plans"). Every screen is opened through start(). Most steps are followed by
 * settle(), because loads, list layout and click handlers only run as main-looper work. Expected
 * dates are built from TODAY and MONDAY, so the checks follow the week the run happens in. shot()
 * also writes a PNG of each screen it is given under target.
 */
package com.valvivo.ieepteacher.business_modules.teach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveEntryActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.ChooseCourseActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.CourseActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.CourseHistoryActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.IEEPLibActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.CoursePlanActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.HistoryPlanActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.PublishHomeworkActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.WeekCoursesActivity;
import com.valvivo.ieepteacher.business_modules.teach.adapter.CourseHistoryAdapter;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekCourse;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.activity.BrowserActivity;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The teach jobs run from their screens against the stand-in backend, and the rules they rest
 * on: building the week, the two-course limit, grouping the history by date.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TeachTest {

    /**
     * Captured once when the class loads, so every test and every expected string built from it
     * agree on the same day.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * with(DayOfWeek.MONDAY) stays inside the ISO week and only moves back on later days, e.g.
     * Sunday 2024-03-03 gives Monday 2024-02-26, never the following Monday.
     */
    private static final LocalDate MONDAY = TODAY.with(DayOfWeek.MONDAY);

    /**
     * Handle to the server whose lists the tests read and edit directly; it is assigned again
     * before every test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from what startServer and login set up;
        // several tests remove or change server data and rely on this.
        server = TestSupport.startServer();
        TestSupport.login();
    }

    @Test
    public void coursePlanShowsThisAndNextWeek() {
        CoursePlanActivity a = start(CoursePlanActivity.class, null);
        ListView lv = a.findViewById(R.id.lv_plan);
        // The plan list gets its adapter only after the load answers, so the test waits for it
        // instead of checking right after start.
        TestSupport.waitFor(() -> lv.getAdapter() != null);
        shot(a, "course_plan");

        assertEquals(2, lv.getAdapter().getCount());
        // Each title holds a week number and the Monday-to-Sunday range in MM.dd form, e.g. a
        // MONDAY of 2024-02-26 gives the range 02.26~03.03.
        assertEquals("第12周探究计划(" + md(MONDAY) + "~" + md(MONDAY.plusDays(6)) + ")", text(lv, 0, R.id.tv_weekplan_title));
        assertEquals("第13周探究计划(" + md(MONDAY.plusDays(7)) + "~" + md(MONDAY.plusDays(13)) + ")", text(lv, 1, R.id.tv_weekplan_title));
        // The view argument is null, so this only works while the item listener uses the position
        // and not the clicked view.
        lv.performItemClick(null, 1, 1);
        Intent week = shadowOf(a).getNextStartedActivity();
        assertEquals(WeekCoursesActivity.class.getName(), week.getComponent().getClassName());
        // The timetable gets the week index and the state as strings, and the list position as an
        // int.
        assertEquals("13", week.getStringExtra("index"));
        assertEquals("6002", week.getStringExtra("planid"));
        assertEquals("0", week.getStringExtra("state"));
        // The position travels on to the timetable and comes back in the publish broadcast checked
        // in publishTheWeek.
        assertEquals(1, week.getIntExtra("position", -1));

        // The right-hand title action is the way into the past plans.
        a.findViewById(R.id.navigation_right_tv).performClick();
        assertEquals(HistoryPlanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pastPlanOpensReadOnly() {
        HistoryPlanActivity h = start(HistoryPlanActivity.class, null);
        ListView lv = h.findViewById(R.id.lv_plan);
        TestSupport.waitFor(() -> lv.getAdapter() != null);
        assertEquals(2, lv.getAdapter().getCount());
        // The first past plan is last week, Monday seven days back through the Sunday before
        // MONDAY.
        assertEquals("第11周探究计划(" + md(MONDAY.minusDays(7)) + "~" + md(MONDAY.minusDays(1)) + ")", text(lv, 0, R.id.tv_weekplan_title));
        // the term is named on its first plan only
        assertEquals("本学期", text(lv, 0, R.id.tv_year_term));
        // The term label is set to an empty string rather than hidden, so the text is compared
        // with "".
        assertEquals("", text(lv, 1, R.id.tv_year_term));

        lv.performItemClick(null, 0, 0);
        Intent intent = shadowOf(h).getNextStartedActivity();
        // A past plan hands the timetable an empty planid, and the intent is passed on unchanged.
        assertEquals("", intent.getStringExtra("planid"));
        WeekCoursesActivity w = start(WeekCoursesActivity.class, intent);
        ListView table = w.findViewById(R.id.lv_daily_course);
        // The loading view going GONE marks the end of the week load; the rows are only checked
        // after that.
        TestSupport.waitFor(() -> w.findViewById(R.id.loadingControlView).getVisibility() == View.GONE);
        shot(w, "past_week");

        assertEquals("第11周", ((TextView) w.findViewById(R.id.navigation_title)).getText().toString());
        // A past week shows no right-hand action at all, so it cannot be published.
        assertEquals(View.GONE, w.findViewById(R.id.navigation_right_tv).getVisibility());
        // Wednesday afternoon of last week holds a seeded course; no slot opens the chooser
        View wednesday = table.getChildAt(2);
        // Rows run Monday first, so index 2 is Wednesday.
        assertEquals("颜色找朋友", ((TextView) wednesday.findViewById(R.id.tv_weekcourse_pm_course1)).getText().toString());
        wednesday.findViewById(R.id.rlayout_course_pm).performClick();
        wednesday.findViewById(R.id.rlayout_course_am).performClick();
        // Null means neither the filled afternoon slot nor the empty morning slot started any
        // screen.
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test
    public void chooseTwoCoursesForTodayAndSeeThemInTheTimetable() {
        WeekCoursesActivity w = start(WeekCoursesActivity.class, thisWeek());
        ListView table = w.findViewById(R.id.lv_daily_course);
        TestSupport.waitFor(() -> w.findViewById(R.id.loadingControlView).getVisibility() == View.GONE);
        // getValue() runs from Monday as 1 to Sunday as 7, so subtracting 1 gives the row index,
        // e.g. Wednesday 3 becomes row 2.
        int row = TODAY.getDayOfWeek().getValue() - 1;
        // getChildAt returns null until the list has laid out its rows, so the looper is run
        // first.
        settle();
        table.getChildAt(row).findViewById(R.id.rlayout_course_am).performClick();
        ShadowActivity.IntentForResult request = shadowOf(w).getNextStartedActivityForResult();
        // 18 is the request code for the chooser; 17 is the homework request in
        // todaysCoursesThenTheEmptyDay.
        assertEquals(18, request.requestCode);

        // The chooser is started with the exact intent the timetable sent, so it receives the same
        // slot extras as in real navigation.
        ChooseCourseActivity c = start(ChooseCourseActivity.class, request.intent);
        TestSupport.waitFor(() -> c.findViewById(R.id.loadingControlView).getVisibility() == View.GONE);
        settle();
        TextView chip1 = c.findViewById(R.id.tv_course1);
        TextView chip2 = c.findViewById(R.id.tv_course2);
        // the slot's saved course is chosen already
        assertEquals("认识颜色", chip1.getText().toString());
        // The empty second chip is INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, chip2.getVisibility());

        // rows: tab, 3 unit headings, tab, the activity-day courses 彩虹的颜色 and 全家福
        RecyclerView list = c.findViewById(R.id.recyclerView);
        // Position 5 adds the first activity-day course to the empty second chip.
        click(list, 5);
        assertEquals("彩虹的颜色", chip2.getText().toString());
        click(list, 6);
        // With both chips filled, a third pick is refused with the limit toast and the chips stay
        // as they were.
        assertEquals("一次最多选择两节课", ShadowToast.getTextOfLatestToast());
        assertEquals("彩虹的颜色", chip2.getText().toString());
        shot(c, "choose_course_list");
        // a unit heading slides in its lessons; a third one is refused there as well
        click(list, 1);
        View panel = c.findViewById(R.id.layout_main_courses);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("颜色的世界", ((TextView) panel.findViewById(R.id.tv_tab_name)).getText().toString());
        settle();
        RecyclerView lessons = panel.findViewById(R.id.recyclerView);
        // The slid-in panel has its own RecyclerView, holding that unit's two lessons.
        assertEquals(2, lessons.getAdapter().getItemCount());
        // Clears the earlier limit toast, so the next assertion can only pass if the panel shows
        // the toast again.
        ShadowToast.reset();
        click(lessons, 1);
        assertEquals("一次最多选择两节课", ShadowToast.getTextOfLatestToast());
        shot(c, "choose_course_panel");
        // The panel is closed before saving, so the save button acts on the main chooser.
        panel.findViewById(R.id.tv_tab_back).performClick();

        c.findViewById(R.id.navigation_right_tv).performClick();
        // Saving finishes the chooser once the server answers, so the test waits for isFinishing
        // before reading the result.
        TestSupport.waitFor(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // Collects today's morning courses in the order the server stores them; the expected list
        // puts the first chip before the second.
        List<String> saved = new ArrayList<String>();
        for (JsonElement e : server.list("course", "courses")) {
            JsonObject o = e.getAsJsonObject();
            if (TODAY.toString().equals(StubServer.str(o, "week_time")) && "am".equals(StubServer.str(o, "meridiem"))) {
                saved.add(StubServer.str(o, "activity"));
            }
        }
        assertEquals(List.of("认识颜色", "彩虹的颜色"), saved);

        // Hands the chooser's result intent back to the timetable, as Android would on return, so
        // the timetable's own result handling refreshes the row.
        shadowOf(w).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        settle();
        View day = table.getChildAt(row);
        // The timetable numbers the courses of a half day, 1. and 2., in chip order.
        assertEquals("1. 认识颜色", ((TextView) day.findViewById(R.id.tv_weekcourse_am_course1)).getText().toString());
        assertEquals("2. 彩虹的颜色", ((TextView) day.findViewById(R.id.tv_weekcourse_am_course2)).getText().toString());
        shot(w, "week_courses");
        // a fresh timetable reads the same from the stand-in
        WeekCoursesActivity again = start(WeekCoursesActivity.class, thisWeek());
        ListView table2 = again.findViewById(R.id.lv_daily_course);
        TestSupport.waitFor(() -> again.findViewById(R.id.loadingControlView).getVisibility() == View.GONE);
        settle();
        assertEquals("2. 彩虹的颜色", ((TextView) table2.getChildAt(row).findViewById(R.id.tv_weekcourse_am_course2)).getText().toString());
    }

    @Test
    public void publishTheWeek() {
        // Next week's plan 6002, still unpublished with state "0", at list position 1, starting on
        // the following Monday.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeekCoursesActivity.class)
                .putExtra("index", "13").putExtra("starttime", MONDAY.plusDays(7).toString())
                .putExtra("planid", "6002").putExtra("state", "0").putExtra("position", 1);
        WeekCoursesActivity w = start(WeekCoursesActivity.class, intent);
        TextView publish = w.findViewById(R.id.navigation_right_tv);
        // An unpublished week offers the publish action under the right-hand title.
        assertEquals("发布", publish.getText().toString());
        publish.performClick();
        // The publish action is hidden once publishing succeeds, so its going GONE marks the end
        // of the call.
        TestSupport.waitFor(() -> publish.getVisibility() == View.GONE);

        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // Publishing sets the plan's state on the server from "0" to "1".
        assertEquals("1", StubServer.str(StubServer.find(server.list("course", "plans"), "planid", "6002"), "state"));
        // Takes the first broadcast sent by the application, so this only holds while nothing
        // earlier in the test broadcasts.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("ACTION_UPDATE_COURSE_STATE", sent.getAction());
        // The broadcast carries the position from the intent, so the plan list can update the
        // matching row.
        assertEquals(1, sent.getIntExtra("position", -1));
    }

    @Test
    public void homeworkRefusedWhenEmptyThenSavedAndSent() {
        // Course 5001 in state "1", whose homework can still be edited.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishHomeworkActivity.class)
                .putExtra("courseId", "5001").putExtra("state", "1");
        PublishHomeworkActivity a = start(PublishHomeworkActivity.class, intent);
        TextView title = a.findViewById(R.id.tv_course_homework_title);
        // The title is filled only after the course loads, so a non-empty title shows the load is
        // done.
        TestSupport.waitFor(() -> title.length() > 0);
        assertEquals("认识颜色", title.getText().toString());
        TextView content = a.findViewById(R.id.et_course_homework_content);
        assertEquals("和家长一起找一找家里的红色物品", content.getText().toString());
        // The assertions below read this same object, so they see the changes the server makes to
        // it.
        JsonObject course = StubServer.find(server.list("course", "courses"), "ID", "5001");

        // Empty content is refused with a toast before anything is sent, and the server status
        // stays "1".
        content.setText("");
        a.findViewById(R.id.btn_course_homework_save).performClick();
        assertEquals("请添加作业内容", ShadowToast.getTextOfLatestToast());
        assertEquals("1", StubServer.str(course, "status"));

        content.setText("画一道彩虹");
        shot(a, "homework");
        a.findViewById(R.id.btn_course_homework_save).performClick();
        // A successful send finishes the screen and returns the courseId in the result intent.
        TestSupport.waitFor(a::isFinishing);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals("5001", shadowOf(a).getResultIntent().getStringExtra("courseId"));
        // The send moves the course status from "1" to "3" and stores the new text as its
        // homework.
        assertEquals("3", StubServer.str(course, "status"));
        assertEquals("画一道彩虹", StubServer.str(course, "homework"));

        // sent homework can only be read
        PublishHomeworkActivity sent = start(PublishHomeworkActivity.class, intent.putExtra("state", "3"));
        // The intent is reused with state overwritten to "3", which opens the screen read-only.
        TextView button = sent.findViewById(R.id.btn_course_homework_save);
        assertEquals("已发送", button.getText().toString());
        assertFalse(sent.findViewById(R.id.et_course_homework_content).isFocusable());
        // The button gets no click listener at all, so it cannot be pressed.
        assertFalse(button.hasOnClickListeners());
    }

    @Test
    public void weekIsBuiltMondayToSundayFromAnyStartDay() {
        // starts on a Sunday; the week runs Mon 2024-02-26 .. Sun 03-03, and courses of other weeks are dropped
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeekCoursesActivity.class)
                .putExtra("index", "12").putExtra("starttime", "2024-03-03 00:00:00").putExtra("planid", "");
        // The start time is given with a time part; the week is still built from its date alone.
        WeekCoursesActivity w = start(WeekCoursesActivity.class, intent);
        ListView table = w.findViewById(R.id.lv_daily_course);
        TestSupport.waitFor(() -> w.findViewById(R.id.loadingControlView).getVisibility() == View.GONE);
        // Always seven rows, one per day from Monday to Sunday.
        assertEquals(7, table.getAdapter().getCount());
        // 2024 is a leap year, so February ends on the 29th and Friday is the 1st.
        String[] dates = {"周一\n26日", "周二\n27日", "周三\n28日", "周四\n29日", "周五\n1日", "周六\n2日", "周日\n3日"};
        // The month label is shown on the first row and again on the row where the month changes;
        // other rows get an empty string.
        String[] months = {"2月", "", "", "", "3月", "", ""};
        settle();
        for (int i = 0; i < 7; i++) {
            View day = table.getChildAt(i);
            assertEquals(dates[i], ((TextView) day.findViewById(R.id.tv_weekcourse_date)).getText().toString());
            assertEquals(months[i], ((TextView) day.findViewById(R.id.tv_weekcourse_month)).getText().toString());
            // past days: empty and no add sign
            assertEquals(View.GONE, day.findViewById(R.id.llayout_course_am_text).getVisibility());
            assertEquals(View.GONE, day.findViewById(R.id.iv_add_pm).getVisibility());
        }
    }

    @Test
    public void teachMenuOpensEachJob() {
        // A plain BaseActivity hosts the fragment, so the menu is tested without the app's main
        // screen.
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        // commitNow attaches the fragment at once, so its views exist before the looper runs.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TeachFragment()).commitNow();
        settle();
        shot(host, "teach_menu");
        RecyclerView menu = host.findViewById(R.id.recyclerView);
        assertEquals(6, menu.getAdapter().getItemCount());
        // The target screen of each menu row, in row order; rows 2 and 4 both open the browser
        // with different pages.
        Class<?>[] screens = {CoursePlanActivity.class, CourseActivity.class, BrowserActivity.class,
                LiveEntryActivity.class, BrowserActivity.class, IEEPLibActivity.class};
        for (int i = 0; i < screens.length; i++) {
            click(menu, i);
            Intent next = shadowOf(host).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 2 || i == 4) {
                // The two browser rows differ only by their url; the homework page carries uid and
                // cid in its query.
                assertTrue(next.getStringExtra("url").contains(i == 2 ? "web/course_homework?uid=10001&cid=301" : "web/micro_course"));
            }
        }
    }

    @Test
    public void todaysCoursesThenTheEmptyDay() {
        CourseActivity a = start(CourseActivity.class, null);
        ListView lv = a.findViewById(R.id.lv_course);
        // Waiting for two children means both the morning and the afternoon row of today are laid
        // out.
        TestSupport.waitFor(() -> lv.getChildCount() == 2);
        settle();
        shot(a, "course_today");
        View am = lv.getChildAt(0);
        View pm = lv.getChildAt(1);
        // The date label is the ISO date followed by the half-day label.
        assertEquals(TODAY + " 上午", ((TextView) am.findViewById(R.id.tv_course_item_date)).getText().toString());
        // The theme text starts with two spaces, which the list adds in front of the course name.
        assertEquals("  认识颜色", ((TextView) am.findViewById(R.id.tv_course_item_theme)).getText().toString());
        assertEquals("附件：1个；文字：1个", ((TextView) am.findViewById(R.id.tv_course_item_more)).getText().toString());
        assertEquals("布置", ((TextView) am.findViewById(R.id.tv_course_item_homework)).getText().toString());
        assertEquals(TODAY + " 下午", ((TextView) pm.findViewById(R.id.tv_course_item_date)).getText().toString());
        // The afternoon course shows its no-homework marker.
        assertEquals(View.VISIBLE, pm.findViewById(R.id.tv_course_item_no_homework).getVisibility());

        // the observation page of the course
        am.findViewById(R.id.textView2).performClick();
        // The observation page is opened in the browser with the course id at the end of its url.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("ids=5001"));
        // homework of the course: once sent, the row says so
        am.findViewById(R.id.textView3).performClick();
        ShadowActivity.IntentForResult homework = shadowOf(a).getNextStartedActivityForResult();
        // 17 is the homework request code, and the course is passed by its courseId.
        assertEquals(17, homework.requestCode);
        assertEquals("5001", homework.intent.getStringExtra("courseId"));
        // The result names the course by courseId; the list then shows that row's homework as
        // sent.
        shadowOf(a).receiveResult(homework.intent, Activity.RESULT_OK, new Intent().putExtra("courseId", "5001"));
        settle();
        assertEquals("已发送", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_course_item_homework)).getText().toString());

        // the day emptied through the chooser's save: no courses left
        for (String meridiem : new String[]{"am", "pm"}) {
            // One slot per half day of today in plan 6001 is saved with no courses.
            WeekCourse slot = new WeekCourse();
            slot.setPlan_id("6001");
            slot.setWeek_time(TODAY.toString());
            slot.setMeridiem(meridiem);
            // Calls the view model singleton directly, with no screen; Arrays.asList(null, null)
            // gives a two-item list whose items are both null.
            CourseViewModel.getInstance().coursePlanSave(Arrays.asList(null, null), slot, null);
        }
        // The saves answer later, so the test waits until the server holds no course dated today
        // before opening a new screen.
        TestSupport.waitFor(() -> StubServer.filter(server.list("course", "courses"), "week_time", TODAY.toString()).size() == 0);
        CourseActivity empty = start(CourseActivity.class, null);
        ViewGroup loading = empty.findViewById(R.id.loadingControlView);
        // The loading view doubles as the empty view, and its child 1 holds the message text.
        TestSupport.waitFor(() -> "暂无课程安排哦～".equals(((TextView) loading.getChildAt(1)).getText().toString()));
        // On an empty day the loading view stays VISIBLE to show that message.
        assertEquals(View.VISIBLE, loading.getVisibility());
        shot(empty, "course_empty");
    }

    @Test
    public void historyLeadsBackToADay() {
        CourseHistoryActivity h = start(CourseHistoryActivity.class, null);
        RecyclerView list = h.findViewById(R.id.recyclerView);
        // Two history rows: yesterday's date and last week's Wednesday.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        settle();
        shot(h, "course_history");
        LocalDate yesterday = TODAY.minusDays(1);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The date is shown as MM月dd日, followed by the weekday name TimeUtil.getWhichDay gives for
        // that date.
        assertEquals(yesterday.format(DateTimeFormatter.ofPattern("MM月dd日")) + " " + TimeUtil.getWhichDay(yesterday.toString()),
                ((TextView) row.findViewById(R.id.tv_course_history_date)).getText().toString());
        assertEquals("我的家人", ((TextView) row.findViewById(R.id.tv_course_history_title1)).getText().toString());
        // A date with no afternoon course shows the placeholder in the second column.
        assertEquals("无", ((TextView) row.findViewById(R.id.tv_course_history_title2)).getText().toString());

        // The day screen is already running before the history row is clicked, so the next intent
        // can be handed to it through newIntent.
        ActivityController<CourseActivity> today = Robolectric.buildActivity(CourseActivity.class).setup().visible();
        // Clicking a row starts the day screen for that date and finishes the history screen.
        row.performClick();
        TestSupport.waitFor(h::isFinishing);
        Intent day = shadowOf(h).getNextStartedActivity();
        // newIntent delivers the date to the running day screen, which reloads and shows only that
        // date's courses.
        today.newIntent(day);
        settle();
        ListView lv = today.get().findViewById(R.id.lv_course);
        assertEquals(1, lv.getChildCount());
        assertEquals(yesterday + " 上午", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_course_item_date)).getText().toString());
        assertEquals("已发送", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_course_item_homework)).getText().toString());

        // last week's Wednesday holds an afternoon course only: its first row is headed 下午
        CourseHistoryActivity again = start(CourseHistoryActivity.class, null);
        RecyclerView days = again.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null until the row is laid out, so the wait
        // also checks that row 1 exists.
        TestSupport.waitFor(() -> days.getAdapter().getItemCount() == 2 && days.findViewHolderForAdapterPosition(1) != null);
        days.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.waitFor(again::isFinishing);
        today.newIntent(shadowOf(again).getNextStartedActivity());
        settle();
        assertEquals(1, lv.getChildCount());
        // MONDAY minus 5 days is last week's Wednesday: Monday minus 7 plus 2.
        assertEquals(MONDAY.minusDays(5) + " 下午", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_course_item_date)).getText().toString());
    }

    @Test
    public void historyPulledEmptyShowsNoRows() throws Exception {
        CourseHistoryActivity h = start(CourseHistoryActivity.class, null);
        RecyclerView list = h.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The array returned is the list the server answers from, so emptying it in place empties
        // the next history load.
        JsonArray courses = server.list("course", "courses");
        while (courses.size() > 0) {
            courses.remove(0);
        }
        // pulled down: the widget calls its listener once the spinner is in place
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(h.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        // The empty answer is signalled by the toast, so the test waits for it.
        TestSupport.waitFor(() -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
        // Both the adapter and the on-screen children drop to zero, so the old rows are cleared
        // and not left in place.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void libraryRowsOpenTheirPages() {
        IEEPLibActivity a = start(IEEPLibActivity.class, null);
        shot(a, "ieeplib");
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // The expected page name in each row's url, in row order.
        String[] pages = {"resources_course", "resources_sleepstory", "resources_greatmusic", "resources_music",
                "resources_story", "resources_song"};
        for (int i = 0; i < pages.length; i++) {
            click(list, i);
            Intent web = shadowOf(a).getNextStartedActivity();
            assertEquals(BrowserActivity.class.getName(), web.getComponent().getClassName());
            // Passing the url as the message shows the wrong url when the check fails.
            assertTrue(web.getStringExtra("url"), web.getStringExtra("url").contains("web/" + pages[i] + "?uid=10001"));
        }
        // a page the login did not give opens nothing
        SharedPreferencesHelper.getInstance(AppContext.getInstance()).setString("resources_song_url", "");
        // Row 5 is the song page whose stored url was just set to empty.
        click(list, 5);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void historyGroupsAdjacentCoursesOfADate() {
        // Gson.fromJson with a string reads leniently, which is why unquoted names and
        // single-quoted values parse.
        ArrayList<Course> courses = new Gson().fromJson("[{week_time:'2024-03-01',meridiem:'am',activity:'a'},"
                + "{week_time:'2024-03-01',meridiem:'am',activity:'b',ctype:'2'},{week_time:'2024-03-01',activity:'c'},"
                + "{week_time:'2024-02-29',meridiem:'pm',activity:'d'},{week_time:'2024-03-01',meridiem:'am',activity:'e'}]",
                new TypeToken<ArrayList<Course>>() { }.getType());
        CourseHistoryAdapter adapter = new CourseHistoryAdapter(RuntimeEnvironment.getApplication(), courses);
        // The grouped rows are built only by this call; getItemCount depends on it having run.
        adapter.notifyDataSetChangedOverride();
        // only neighbours share a row; no meridiem counts as afternoon
        assertEquals(3, adapter.getItemCount());
        // Traced: a and b are neighbours on 03-01 in the morning, so they share one numbered cell;
        // c on 03-01 with no meridiem fills that row's afternoon; d on 02-29 afternoon starts row
        // two with an empty morning; e is on 03-01 again but not next to a or b, so it gets row
        // three.
        String[][] rows = {{"1.a\n  2.b", "c"}, {"无", "d"}, {"e", "无"}};
        for (int i = 0; i < 3; i++) {
            // A bare FrameLayout stands as the parent, so rows are made and bound without a
            // RecyclerView.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            assertEquals(rows[i][0], ((TextView) holder.itemView.findViewById(R.id.tv_course_history_title1)).getText().toString());
            assertEquals(rows[i][1], ((TextView) holder.itemView.findViewById(R.id.tv_course_history_title2)).getText().toString());
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Intent thisWeek() {
        // This week's plan 6001 with state "0" at list position 0, starting on MONDAY.
        return new Intent(RuntimeEnvironment.getApplication(), WeekCoursesActivity.class)
                .putExtra("index", "12").putExtra("starttime", MONDAY.toString())
                .putExtra("planid", "6001").putExtra("state", "0").putExtra("position", 0);
    }

    /**
     * A null intent is allowed; buildActivity then gives the activity a default one.
     */
    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window, so views can be drawn and measured.
        T a = Robolectric.buildActivity(c, intent).setup().visible().get();
        settle();
        return a;
    }

    /** Runs pending main-looper work and a few frames, so lists are laid out */
    private static void settle() {
        // The main looper is paused, so this runs every task due within the next 600 ms of its
        // clock, including delayed posts and layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    /**
     * Settles before the click because the view holder is null until the row is laid out, and
     * after it so the click's effects have run.
     */
    private static void click(RecyclerView list, int position) {
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private static String text(ListView lv, int row, int id) {
        // getView with a null convertView builds a new row from the adapter, so the text can be
        // read even when the on-screen row is not laid out.
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    private static String md(LocalDate d) {
        // Two-digit month and day, e.g. 2024-03-01 becomes 03.01.
        return d.format(DateTimeFormatter.ofPattern("MM.dd"));
    }

    /** Draws the screen into target/teach-NAME.png */
    static void shot(Activity a, String name) {
        // Settles first so the decor view has been laid out; Bitmap.createBitmap throws for a
        // width or height of zero.
        settle();
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target is missing, the open fails and
        // the test fails through the RuntimeException below.
        try (FileOutputStream out = new FileOutputStream("target/teach-" + name + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            // The IOException is rethrown unchecked so that a failed write fails the test that
            // took the shot.
            throw new RuntimeException(e);
        }
    }
}
