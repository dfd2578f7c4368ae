/*
 * Hosts HomeFragment in a bare activity and checks it against a StubServer seeded with missions
 * and messages. It covers how the home list groups, badges and opens missions, how
 * MyMessageActivity lists messages and marks them read, and how stored data is shown once the
 * server stops. setUp finishes old activities, closes the database, starts a fresh server and
 * writes the seeded login, so every test starts from the same state. A test sets its read marks
 * under user_10001 before starting the home screen, since the list reads them when it draws.
 * Helpers read the list back from the laid-out rows' views, so the assertions see what the screen
 * shows.
 */
package com.valvivo.ieepteacher.business_modules.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvivo.core.TestMedia;
import com.valvivo.core.util.AppManager;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveEntryActivity;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MyMoneyActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.CourseActivity;
import com.valvivo.ieepteacher.business_modules.teach.activity.PublishHomeworkActivity;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.DbHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.activity.BrowserActivity;
import com.valvivo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home tab and my messages against the stand-in backend: the grouped mission
 * list, the unread badge with bell, opening each mission, the notice page, reading messages, and
 * the database fallback when the backend is down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

    /** Hosts the home tab as MainActivity does */
    public static class HostActivity extends BaseActivity {
        /**
         * Kept so tests can call getData on it to load again.
         */
        HomeFragment home;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            // The fragment transaction needs a container with an id.
            frame.setId(View.generateViewId());
            setContentView(frame);
            home = new HomeFragment();
            // commitNow adds the fragment at once, so its view exists when setup returns.
            getSupportFragmentManager().beginTransaction().add(frame.getId(), home).commitNow();
        }
    }

    private StubServer server;
    private String today;
    private String monday;

    @Before
    public void setUp() {
        // Activities left by an earlier test are finished, so they don't react to this test's
        // data.
        AppManager.getAppManager().finishAllActivity();
        // Closed, so the next open doesn't reuse a database connection from an earlier test.
        DbHelper.closedb();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        server = TestSupport.startServer();
        TestSupport.login();
        // Read marks carry a time. today and monday give this day's and this week's time, e.g. on
        // a Sunday monday is six days back.
        today = StubServer.today() + " 08:00:00";
        monday = LocalDate.now().with(DayOfWeek.MONDAY) + " 08:00:00";
    }

    @After
    public void tearDown() {
        // Closed again, so the next test's deleteDatabase or open starts from the file.
        DbHelper.closedb();
    }

    @Test
    public void missionsInGroupsWithUnreadBadgeAndBell() throws Exception {
        // 红包 was read before: it goes last in today's group
        readMarks().setString("mission_read", "1_" + today + "&");
        // The read marks are written before the fragment draws, because the list reads them then.
        HostActivity host = startHome();
        // Waits until the list is in and the message row shows 2.
        waitForUnread(host, 2);

        assertEquals(AppContext.getInstance().getString(R.string.app_name),
                text(host, R.id.navigation_title));
        assertEquals("发通知", text(host, R.id.navigation_right_tv));
        // Rows in order, in the groups format: today's four rows, then this week's two.
        assertEquals("今日待办|直播课,我的消息,今日课程,红包|本周待办|家庭作业,班级情况", groups(host));
        assertEquals("今天有未读消息2条", text(row(host, 1), R.id.tv_home_item_content));
        assertEquals("2", text(row(host, 1), R.id.tv_home_item_num));
        // Row 3 was marked read today, so no badge. Row 0 is unread and shows one.
        assertEquals(View.GONE, row(host, 3).findViewById(R.id.tv_home_item_num).getVisibility());
        assertEquals(View.VISIBLE, row(host, 0).findViewById(R.id.tv_home_item_num).getVisibility());
        // key_word highlighted; for homework the "highlight" of its JSON
        assertEquals("幼儿情绪管理", highlighted(row(host, 0)));
        // Row 4 is the homework row, which takes its highlight from a different field.
        assertEquals("认识颜色", highlighted(row(host, 4)));
        // bell and one vibration
        assertTrue(AppContext.getInstance().getMediaPlayer().isPlaying());
        // The vibration pattern waits 300 ms, then vibrates 500 ms, once.
        assertArrayEquals(new long[]{300, 500}, shadowOf((Vibrator) AppContext.getInstance()
                .getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        TestMedia.shot(host, "home_missions", 1000);
    }

    @Test
    public void tappedMissionIsMarkedReadAndOpensItsScreenOrPage() throws Exception {
        // Marks are "id_time&" entries. Mission 2 carries a past date and so still counts as
        // unread, while mission 7 was marked today.
        readMarks().setString("mission_read", "2_2000-01-01 08:00:00&7_" + today + "&");
        HostActivity host = startHome();
        waitForUnread(host, 2);
        ShadowActivity shadow = shadowOf(host);
        String[] opened = new String[6];
        // Clicks all six rows and records the simple class name each one opens.
        for (int i = 0; i < 6; i++) {
            row(host, i).performClick();
            Intent intent = shadow.getNextStartedActivity();
            // Drops everything up to the last dot, leaving the class name.
            opened[i] = intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
            // Row 4 opens the course with its id and state as extras.
            if (i == 4) {
                assertEquals("5001", intent.getStringExtra("courseId"));
                assertEquals("1", intent.getStringExtra("state"));
            } else if (i == 5) {
                assertEquals(server.getBaseUrl() + "web/class_situation?cid=301", intent.getStringExtra("url"));
            }
        }
        assertArrayEquals(new String[]{MyMoneyActivity.class.getSimpleName(), LiveEntryActivity.class.getSimpleName(),
                MyMessageActivity.class.getSimpleName(), CourseActivity.class.getSimpleName(),
                PublishHomeworkActivity.class.getSimpleName(), BrowserActivity.class.getSimpleName()}, opened);
        // the old live mark was replaced, the course mark kept, the others appended once each
        assertEquals("2_" + today + "&7_" + today + "&1_" + today + "&4_" + today + "&8_" + monday + "&5_" + monday + "&",
                readMarks().getString("mission_read", ""));

        // 2 s later the list is drawn again: every row read, no badge left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After the redraw no row has a badge.
        for (int i = 0; i < 6; i++) {
            assertEquals(View.GONE, row(host, i).findViewById(R.id.tv_home_item_num).getVisibility());
        }

        // 发通知 opens the notice page of the login's url map
        host.findViewById(R.id.navigation_right_tv).performClick();
        // getNextStartedActivity, since every row's intent was already taken in the loop.
        Intent notice = shadow.getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), notice.getComponent().getClassName());
        // startsWith, so query parameters after uid may follow.
        assertTrue(notice.getStringExtra("url").startsWith(server.getBaseUrl() + "web/send_notice?uid=10001"));
    }

    @Test
    public void myMessagesListedAndReadThenNoBadge() throws Exception {
        HostActivity host = startHome();
        waitForUnread(host, 2);
        rowNamed(host, "我的消息").performClick();
        // Started for a result, so the result can be given back to the host below.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Built from the intent the home row started, as the system would.
        MyMessageActivity messages = Robolectric.buildActivity(MyMessageActivity.class, started.intent).setup().visible().get();

        // newest first: the public notice (description and picture), then the system message
        RecyclerView list = messages.findViewById(R.id.recyclerView);
        // Two rows once the messages arrive.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        assertEquals("我的消息", text(messages, R.id.navigation_title));
        assertEquals("园所公告", text(list.getChildAt(0), R.id.tv_newsitem_title));
        assertEquals("家长会通知", text(list.getChildAt(0), R.id.tv_newsitem_content));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_newsitem_pic).getVisibility());
        assertEquals("欢迎使用IEEP教师端", text(list.getChildAt(1), R.id.tv_newsitem_content));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iv_newsitem_pic).getVisibility());
        // The result is OK while the list is still open.
        assertEquals(Activity.RESULT_OK, shadowOf(messages).getResultCode());
        TestMedia.shot(messages, "home_my_messages", 1000);

        // a tap on the notice opens its page
        list.getChildAt(0).performClick();
        assertEquals(server.getBaseUrl() + "web/notice?id=7002",
                shadowOf(messages).getNextStartedActivity().getStringExtra("url"));

        // back home the badge is gone; a second check (pull to refresh) finds no unread message
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Receiving the result clears the badge at once, without fetching again.
        assertEquals(View.GONE, rowNamed(host, "我的消息").findViewById(R.id.tv_home_item_num).getVisibility());
        // Loads again. The messages were marked read on the server, so the count must come back as
        // 0.
        host.home.getData();
        waitForUnread(host, 0);
    }

    @Test
    public void myMessagesFetchedWhenNoneStoredAndMarkedReadOnServer() {
        // Built with no intent, straight after login, so the list is fetched from the server.
        MyMessageActivity messages = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        RecyclerView list = messages.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        // Opening the list marks the messages read on the server. This is waited for separately,
        // since that request may finish after the list shows.
        TestSupport.waitFor(() -> unreadOnServer() == 0);
        assertEquals(0, unreadOnServer());

        // nothing stored and nothing new: the empty case
        DbHelper.closedb();
        // The per-user database is deleted after it was closed, so nothing is stored for the next
        // open.
        AppContext.getInstance().deleteDatabase("ieepteacher_10001.db");
        messages = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        View loading = messages.findViewById(R.id.loadingControlView);
        // The loading view goes away when the fetch ends, which is when the empty toast is shown.
        TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) messages.findViewById(R.id.recyclerView)).getChildCount());
        assertEquals("还没有任何消息哦！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownFallsBackToStoredMissions() throws Exception {
        // The first run stores the fetched missions and messages in the database.
        HostActivity first = startHome();
        waitForUnread(first, 2);
        // Every request after this fails.
        server.stop();

        HostActivity host = startHome();
        View loading = host.findViewById(R.id.loadingControlView);
        TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals("网络异常，请检查网络,请稍后尝试下拉刷新", ShadowToast.getTextOfLatestToast());
        // Six rows come from the database, the same as the server sent.
        assertEquals(6, ((RecyclerView) host.findViewById(R.id.recyclerView)).getChildCount());
        // Only the shape is checked, four titles today and two this week, not the titles
        // themselves.
        assertTrue(groups(host), groups(host).matches("今日待办\\|[^|]*,[^|]*,[^|]*,[^|]*\\|本周待办\\|[^|]*,[^|]*"));
        // the stored unread messages still count
        waitForUnread(host, 2);
        // The unread count is shown as a badge as well.
        assertEquals("2", text(rowNamed(host, "我的消息"), R.id.tv_home_item_num));
        TestMedia.shot(host, "home_offline", 1000);
    }

    @Test
    public void unreadRulesHiddenRewardAndMessagesSwitchedOff() {
        // a message older than 3 days and one the server withdraws (action -1) are not counted
        JsonArray stored = server.list("main", "messages");
        // Four days back, older than the three-day limit.
        stored.add(message("7004", "1", LocalDate.now().minusDays(4) + " 10:00:00"));
        // Dated now, but withdrawn with action -1.
        stored.add(message("7005", "-1", StubServer.now()));
        // the teacher hides the wallet: no 红包 row, also when it comes after 我的消息
        JsonArray missions = server.list("main", "missions");
        // Moves the first mission to the end of the list.
        missions.add(missions.remove(0));
        JsonObject user = server.user("10001");
        // hide_Reward is set on the server's user. login() runs again so the stored account takes
        // it up.
        user.addProperty("hide_Reward", "1");
        TestSupport.login();
        HostActivity host = startHome();
        waitForUnread(host, 2);
        assertEquals("今日待办|直播课,我的消息,今日课程|本周待办|家庭作业,班级情况", groups(host));

        // show_msg "0": no badge update, and my messages shows nothing
        SharedPreferencesHelper.getInstance(AppContext.getInstance()).setString("show_msg", "0");
        host.home.getData();
        // Nothing should change, so there is no condition to wait on: the looper simply runs for
        // 1.5 s of real time.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        // The count stays 0, as set when the list draws.
        assertEquals("今天有未读消息0条", text(rowNamed(host, "我的消息"), R.id.tv_home_item_content));
        MyMessageActivity messages = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
        assertEquals("还没有任何消息哦！", ShadowToast.getTextOfLatestToast());
        // Nothing is fetched, so the loading view is already gone.
        assertEquals(View.GONE, messages.findViewById(R.id.loadingControlView).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject message(String pmid, String action, String date) {
        // A message for uid 10001 with status "0", meaning unread, plus the given pmid, action and
        // date.
        return JsonParser.parseString("{\"uid\":\"10001\",\"pmid\":\"" + pmid + "\",\"action\":\"" + action
                + "\",\"publicid\":\"\",\"title\":\"t\",\"content\":\"c\",\"date\":\"" + date + "\",\"status\":\"0\"}")
                .getAsJsonObject();
    }

    private int unreadOnServer() {
        int n = 0;
        for (int i = 0; i < server.list("main", "messages").size(); i++) {
            JsonObject m = server.list("main", "messages").get(i).getAsJsonObject();
            // Counts messages of uid 10001 whose status is still "0".
            n += "10001".equals(StubServer.str(m, "uid")) && "0".equals(StubServer.str(m, "status")) ? 1 : 0;
        }
        return n;
    }

    private static SharedPreferencesHelper readMarks() {
        // The per-user preferences file that holds the mission_read marks.
        return SharedPreferencesHelper.getInstance(AppContext.getInstance(), "user_10001");
    }

    private static HostActivity startHome() {
        // visible so the list lays out its rows for the row helpers.
        return Robolectric.buildActivity(HostActivity.class).setup().visible().get();
    }

    /** Waits until the list is in and the 我的消息 row tells count unread messages. */
    private static void waitForUnread(HostActivity host, int count) {
        RecyclerView list = host.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Checks every laid-out row for the exact text, e.g. count 2 expects "今天有未读消息2条".
                // An older count fails the match.
                if (("今天有未读消息" + count + "条").equals(text(list.getChildAt(i), R.id.tv_home_item_content))) {
                    return true;
                }
            }
            return false;
        });
    }

    private static View row(Activity host, int i) {
        // Index among laid-out children, which equals the adapter position while the list is
        // unscrolled.
        return ((RecyclerView) host.findViewById(R.id.recyclerView)).getChildAt(i);
    }

    private static View rowNamed(Activity host, String title) {
        RecyclerView list = host.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the row title exactly. No match fails the test.
            if (title.equals(text(list.getChildAt(i), R.id.tv_home_item_name))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** "header|title,title|header|title" as the rows show */
    private static String groups(Activity host) {
        RecyclerView list = host.findViewById(R.id.recyclerView);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row with a visible group header starts a new group. For example, rows A (header
            // X), B, and C (header Y) give "X|A,B|Y|C".
            if (row.findViewById(R.id.llayout_home_group).getVisibility() == View.VISIBLE) {
                out.append(i == 0 ? "" : "|").append(text(row, R.id.tv_home_group)).append("|");
            } else {
                out.append(",");
            }
            out.append(text(row, R.id.tv_home_item_name));
        }
        return out.toString();
    }

    private static String highlighted(View row) {
        Spanned content = (Spanned) ((TextView) row.findViewById(R.id.tv_home_item_content)).getText();
        // The first colour span of the content. The test fails if its colour is not opaque
        // 0x4aa5ff.
        ForegroundColorSpan span = content.getSpans(0, content.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xff4aa5ff, span.getForegroundColor());
        // Returns only the text the span covers.
        return content.subSequence(content.getSpanStart(span), content.getSpanEnd(span)).toString();
    }
}
