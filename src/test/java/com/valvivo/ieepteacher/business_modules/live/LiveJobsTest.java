/*
 * Drives the live-lesson screens end to end under Robolectric against a StubServer started and
 * logged into in setUp, with Wi-Fi reported as the active network. Each test opens
 * LiveEntryActivity or a screen started from its rows, then checks lists, texts, popups and the
 * server's stored JSON lists. It checks them through await, which runs the main looper in 20 ms
 * steps kept with real time so replies from other threads get delivered. anchor calls the server's
 * broadcaster endpoints to switch the stream or post a question group, and member joins the IM
 * room as a second ShowManager. Every controller opened and every member started is recorded so
 * tearDown can close them. screen saves PNGs under target/screens.
 */
package com.valvivo.ieepteacher.business_modules.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.valvivo.core.widget.MyLoadingLayout;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.live.IM.ShowManager;
import com.valvivo.ieepteacher.business_modules.live.IM.ShowManagerDelegate;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveActivity;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveEntryActivity;
import com.valvivo.ieepteacher.business_modules.live.activity.LivePlanActivity;
import com.valvivo.ieepteacher.business_modules.live.activity.LiveReViewActivity;
import com.valvivo.ieepteacher.business_modules.live.entity.Live;
import com.valvivo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live lessons' jobs, started from LiveEntryActivity against the stand-in server and its IM peer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LiveJobsTest {

    private StubServer server;
    /**
     * Every controller still open; leave removes its entry so tearDown does not destroy that
     * screen twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Extra IM members started by member, stopped in tearDown.
     */
    private final List<ShowManager> members = new ArrayList<>();

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.login();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is the default; the mobile-data test replaces it with
        // TYPE_MOBILE.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Each still-open screen goes through pause, stop and destroy in lifecycle order.
            c.pause().stop().destroy();
        }
        for (ShowManager m : members) {
            m.stop();
        }
    }

    @Test
    public void liveListAndReplayListPageToTheEnd() {
        LiveEntryActivity entry = open(LiveEntryActivity.class, null);
        RecyclerView lives = list(entry);
        // The live tab lists three shows.
        await(() -> lives.getAdapter().getItemCount() == 3);
        assertEquals("集体教研", text(entry, R.id.navigation_title));
        screen(entry, "live_list");

        entry.findViewById(R.id.rbtn_live_entry_review).performClick();
        // The replay tab adds its own visible list, so the check first waits for list() to return
        // a different RecyclerView before counting 11 rows.
        await(() -> list(entry) != lives && list(entry).getAdapter().getItemCount() == 11);
        RecyclerView replays = list(entry);
        // Scrolling to row 10 loads the next page, giving 12 rows; scrolling to the last row asks
        // again and ends with the no-more toast.
        replays.smoothScrollToPosition(10);
        await(() -> replays.getAdapter().getItemCount() == 12);
        replays.smoothScrollToPosition(11);
        await(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        screen(entry, "replay_list");
    }

    @Test
    public void aShowNotLiveOpensThePlanPage() {
        LiveEntryActivity entry = open(LiveEntryActivity.class, null);
        // Row 2 is a show that is not live; clickRow only returns the started Intent, so the test
        // opens the page itself.
        Intent intent = clickRow(entry, 2);
        assertEquals(LivePlanActivity.class.getName(), intent.getComponent().getClassName());
        LivePlanActivity plan = open(LivePlanActivity.class, intent);
        assertEquals("绘本阅读指导", text(plan, R.id.tv_live_detail_title));
        assertTrue(text(plan, R.id.tv_live_plan_duration).startsWith("直播时间："));
        // The thumbnail loads asynchronously, so its drawable is awaited.
        await(() -> ((ImageView) plan.findViewById(R.id.iv_live_plan_thumbnail)).getDrawable() != null);
        screen(plan, "live_plan");
    }

    @Test
    public void liveShowPlaysWhenStreamOnShowsRelayedChatAndPostsAComment() throws Exception {
        // The stream is switched off before the screen opens, so the room joins without playing.
        anchor("push?show_id=3001&push=0");
        LiveEntryActivity entry = open(LiveEntryActivity.class, null);
        LiveActivity live = open(LiveActivity.class, clickRow(entry, 0));
        ListView chats = live.findViewById(R.id.lv_chat);
        // Two chats come from the server's stored history.
        await(() -> chats.getCount() == 2);
        await(() -> text(live, R.id.tv_live_roomstatus).contains("已加入 未开播"));
        PLVideoTextureView video = live.findViewById(R.id.VideoView);
        assertFalse(video.isPlaying());
        assertEquals(View.GONE, live.findViewById(R.id.iv_sign).getVisibility());

        // Switching the stream on must start playback and change the status text.
        anchor("push?show_id=3001&push=1");
        await(() -> video.isPlaying() && text(live, R.id.tv_live_roomstatus).contains("直播中"));

        List<String> heard = new CopyOnWriteArrayList<>();
        // A second member with uid 10002 joins, which raises the visitor count to two.
        ShowManager other = member(10002, heard);
        await(() -> "2人观看".equals(text(live, R.id.tv_live_visitors)));
        // sendMsg is retried inside await until it returns true.
        await(() -> other.sendMsg("李老师", "大家好"));
        // The other member's message shows up as the third chat row.
        await(() -> chats.getCount() == 3 && "大家好".equals(chatText(chats, 2)));

        live.findViewById(R.id.tv_chat_smallwindow).performClick();
        // The small-window chat button opens a reply popup.
        View reply = latestPopup().getContentView();
        ((EditText) reply.findViewById(R.id.et_reply)).setText("今天学到了");
        reply.findViewById(R.id.btn_reply_send).performClick();
        // The reply appears locally, reaches the other member over IM with the sender's nickname,
        // and is stored by the server with contents and nickname.
        await(() -> chats.getCount() == 4 && "今天学到了".equals(chatText(chats, 3)));
        await(() -> heard.contains("王丽 今天学到了"));
        JsonArray stored = server.list("show", "chats");
        JsonObject last = stored.get(stored.size() - 1).getAsJsonObject();
        assertEquals("今天学到了", last.get("contents").getAsString());
        assertEquals("王丽", last.get("nickname").getAsString());
        latestPopup().dismiss();
        screen(live, "live_show");

        // Fullscreen reparents the video view into fullscreenwindow.
        live.findViewById(R.id.iv_live_zoom_fullscreen).performClick();
        await(() -> live.findViewById(R.id.fullscreenwindow).getHeight() > 0);
        assertEquals(live.findViewById(R.id.fullscreenwindow), video.getParent());
        // the loading overlay follows the video 500 ms later, still hidden over the playing stream
        android.view.ViewGroup full = live.findViewById(R.id.fullscreenwindow);
        await(() -> full.getChildAt(full.getChildCount() - 1) instanceof MyLoadingLayout);
        assertEquals(View.GONE, full.getChildAt(full.getChildCount() - 1).getVisibility());
        screen(live, "live_fullscreen");
        // Back leaves fullscreen and returns the video beside small_window_controll.
        live.onBackPressed();
        await(() -> live.findViewById(R.id.fullscreenwindow).getHeight() == 0);
        assertEquals(live.findViewById(R.id.small_window_controll).getParent(), video.getParent());
    }

    @Test
    public void signInWorksInTheTenMinutesBeforeTheStartAndIsRefusedOutside() {
        LiveEntryActivity entry = open(LiveEntryActivity.class, null);
        // Row 1 is show 3005, which is inside its sign-in window, so the sign button and red-bag
        // timer show.
        LiveActivity live = open(LiveActivity.class, clickRow(entry, 1));
        View sign = live.findViewById(R.id.iv_sign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.rlayout_redbag_time).getVisibility());
        screen(live, "live_sign_window");

        JsonObject show = StubServer.find(server.list("show", "shows"), "show_id", "3005");
        String start = show.get("start_time").getAsString();
        // Moving the start 20 minutes ahead puts now outside the ten minutes before it, so the
        // click is refused with a toast and the button stays unselected.
        show.addProperty("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 20 * 60000)));
        sign.performClick();
        await(() -> "不在签到时间内".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sign.isSelected());

        // With the original start restored, the sign is accepted: the stored signs grow to two and
        // a reward popup with the user's money opens.
        show.addProperty("start_time", start);
        sign.performClick();
        await(() -> server.list("show", "signs").size() == 2);
        await(() -> latestPopup() != null && latestPopup().getContentView().findViewById(R.id.tv_signtip_mymoney) != null);
        assertTrue(sign.isSelected());
        assertEquals("签到红包", lastReward().get("title").getAsString());
        screen(latestPopup().getContentView(), "live_sign");
    }

    @Test
    public void answeringAQuizGroupPaysTheMoney() throws Exception {
        LiveEntryActivity entry = open(LiveEntryActivity.class, null);
        LiveActivity live = open(LiveActivity.class, clickRow(entry, 0));
        await(() -> text(live, R.id.tv_live_roomstatus).contains("已加入"));
        // The first asks for the group fail (the show is briefly unknown); a later tick asks again.
        JsonObject show = StubServer.find(server.list("show", "shows"), "show_id", "3001");
        anchor("group?show_id=3001&group=1");
        // Holding server.data() keeps the server from answering while show_id is renamed and later
        // restored.
        synchronized (server.data()) {
            show.addProperty("show_id", "3001-away");
        }
        // Lets 2.5 s of looper time pass while the show is unknown, so the first lookup fails.
        settle(2500);
        synchronized (server.data()) {
            show.addProperty("show_id", "3001");
        }
        await(() -> latestPopup() != null && latestPopup().getContentView().findViewById(R.id.lv_live_question_answers) != null);
        View quiz = latestPopup().getContentView();
        // The tab names the first group's countdown.
        assertEquals("第一环节倒计时", text(quiz, R.id.tv_live_question_tab));
        screen(quiz, "live_quiz");
        // Question one is answered with 2, then the centre button moves on; question two is
        // answered with 1 and 3, and the right button submits.
        answer(quiz, "2");
        quiz.findViewById(R.id.btn_live_question_center).performClick();
        answer(quiz, "1", "3");
        quiz.findViewById(R.id.btn_live_question_right).performClick();

        await(() -> latestPopup().getContentView().findViewById(R.id.lv_live_result) != null);
        View result = latestPopup().getContentView();
        ListView lv = result.findViewById(R.id.lv_live_result);
        // The result list has three rows; row 0 is the title row holding the money won.
        await(() -> lv.getAdapter() != null && lv.getCount() == 3);
        TextView score = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_live_result_title);
        // Getting both right pays 3.00, stored as a live-quiz reward, with two user_answers rows.
        assertEquals(" 恭喜你获得了3.00元红包 ", score.getText().toString());
        assertEquals("直播答题红包", lastReward().get("title").getAsString());
        assertEquals("3.00", lastReward().get("money").getAsString());
        assertEquals(2, server.list("show", "user_answers").size());
        screen(result, "live_quiz_result");

        // The next group gets its own countdown, answers and counts.
        result.findViewById(R.id.btn_live_question_center).performClick();
        anchor("group?show_id=3001&group=2");
        // Group 2 reuses the same popup content, with its own tab text.
        await(() -> latestPopup().isShowing() && latestPopup().getContentView() == quiz
                && "第二环节倒计时".equals(text(quiz, R.id.tv_live_question_tab)));
        answer(quiz, "2");
        quiz.findViewById(R.id.btn_live_question_center).performClick();
        // A one-question group gives a two-row result, and the wrong answer pays 0.00.
        await(() -> latestPopup().getContentView() == result && lv.getCount() == 2);
        assertEquals("答对了 0 道题目!\n\n答错了 1 道题目!", text(result, R.id.tv_result_desc).trim());
        await(() -> " 恭喜你获得了0.00元红包 ".equals(score.getText().toString()));
    }

    @Test
    public void replayPlaysCountsTheViewShowsTheChatAndRunsTheQuiz() {
        LiveEntryActivity entry = open(LiveEntryActivity.class, null);
        entry.findViewById(R.id.rbtn_live_entry_review).performClick();
        // Row 0 of the replay list is show 3003, which opens LiveReViewActivity.
        await(() -> list(entry).getAdapter().getItemCount() == 11);
        Intent intent = clickRow(entry, 0);
        assertEquals(LiveReViewActivity.class.getName(), intent.getComponent().getClassName());
        LiveReViewActivity replay = open(LiveReViewActivity.class, intent);
        assertEquals("36次观看", text(replay, R.id.tv_live_visitors));
        // Opening the replay counts the view, so the server's viewer_cnt reaches 36.
        await(() -> "36".equals(StubServer.find(server.list("show", "shows"), "show_id", "3003").get("viewer_cnt").getAsString()));
        ListView chats = replay.findViewById(R.id.lv_chat);
        await(() -> chats.getCount() == 2);
        // Replays offer no chat reply button.
        assertEquals(View.GONE, replay.findViewById(R.id.tv_chat_smallwindow).getVisibility());
        PLVideoTextureView video = replay.findViewById(R.id.VideoView);
        await(video::isPlaying);
        screen(replay, "replay");
        // An ACTION_UP tap on the video shows the player controls; await(() -> true) just runs the
        // looper once before the screenshot.
        video.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        await(() -> true);
        screen(replay, "replay_controls");
        replay.findViewById(R.id.iv_controller_zoom).performClick();
        await(() -> replay.findViewById(R.id.fullscreenwindow).getHeight() > 0);
        video.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        await(() -> true);
        screen(replay, "replay_fullscreen");
        replay.onBackPressed();
        await(() -> replay.findViewById(R.id.fullscreenwindow).getHeight() == 0);
        // After leaving fullscreen the quiz button is visible.
        assertEquals(View.VISIBLE, replay.findViewById(R.id.iv_live_question).getVisibility());

        replay.findViewById(R.id.iv_live_question).performClick();
        await(() -> latestPopup() != null && latestPopup().getContentView().findViewById(R.id.lv_live_question_answers) != null);
        // Opening the quiz pauses the replay.
        assertFalse(video.isPlaying());
        View quiz = latestPopup().getContentView();
        answer(quiz, "3");
        quiz.findViewById(R.id.btn_live_question_center).performClick();
        answer(quiz, "1");
        quiz.findViewById(R.id.btn_live_question_right).performClick();
        await(() -> latestPopup().getContentView().findViewById(R.id.lv_live_result) != null);
        ListView lv = latestPopup().getContentView().findViewById(R.id.lv_live_result);
        await(() -> lv.getAdapter() != null && lv.getCount() == 3);
        TextView score = (TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_live_result_title);
        // One right answer here pays 1.00, stored as a replay-quiz reward.
        assertEquals(" 恭喜你获得了1.00元红包 ", score.getText().toString());
        assertEquals("回放答题红包", lastReward().get("title").getAsString());
        screen(latestPopup().getContentView(), "replay_quiz_result");
    }

    @Test
    public void onMobileDataTheLiveShowWaitsForTheUserAndStaysPausedBehindOtherScreens() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile data: the screen shows an overlay warning about the mobile network instead of
        // playing.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        anchor("push?show_id=3001&push=1");
        LiveEntryActivity entry = open(LiveEntryActivity.class, null);
        LiveActivity live = open(LiveActivity.class, clickRow(entry, 0));
        PLVideoTextureView video = live.findViewById(R.id.VideoView);
        await(() -> overlay(video) != null && overlay(video).getVisibility() == View.VISIBLE
                && overlayText(video).contains("移动网络"));
        assertFalse(video.isPlaying());
        // Neither waiting nor a pause and resume may start playback while the overlay is shown.
        settle(2500);
        assertFalse(video.isPlaying());
        ActivityController<?> c = controller(live);
        c.pause().resume();
        settle(1500);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, overlay(video).getVisibility());

        // Tapping the overlay is the user's consent and starts playback.
        overlay(video).performClick();
        await(video::isPlaying);
        // Pausing stops the stream, and resuming plays it again.
        c.pause();
        settle(2500);
        assertFalse(video.isPlaying());
        c.resume();
        await(video::isPlaying);
    }

    @Test
    public void leavingBeforeAnAnswerOrDuringACountdownLeavesNothingBehind() throws Exception {
        // The live list, and then the replay list, answer as the user leaves.
        ActivityController<LiveEntryActivity> lists;
        // Building the screen while holding server.data() keeps the list reply pending, so
        // leaveAsTheAnswerArrives can deliver it just as the screen goes.
        synchronized (server.data()) {
            lists = Robolectric.buildActivity(LiveEntryActivity.class).setup();
            opened.add(lists);
        }
        leaveAsTheAnswerArrives(lists.get());
        LiveEntryActivity replays = open(LiveEntryActivity.class, null);
        await(() -> list(replays).getAdapter().getItemCount() == 3);
        // The replay tab's request is likewise held until leaveAsTheAnswerArrives.
        synchronized (server.data()) {
            replays.findViewById(R.id.rbtn_live_entry_review).performClick();
            shadowOf(getMainLooper()).idle();
        }
        leaveAsTheAnswerArrives(replays);
        LiveEntryActivity entry = open(LiveEntryActivity.class, null);
        await(() -> list(entry).getAdapter().getItemCount() == 3);

        // Signing in, then leaving before the reply.
        LiveActivity signing = open(LiveActivity.class, clickRow(entry, 1));
        // The sign request goes out and the screen closes before its reply; the server still
        // records it.
        signing.findViewById(R.id.iv_sign).performClick();
        leave(signing);
        await(() -> server.list("show", "signs").size() == 2);
        // Lets the late reply run with the screen gone.
        settle(500);

        // A second question group replaces the first one's countdown, which stops when the user leaves.
        LiveActivity live = open(LiveActivity.class, clickRow(entry, 0));
        await(() -> text(live, R.id.tv_live_roomstatus).contains("已加入"));
        anchor("group?show_id=3001&group=1");
        await(() -> latestPopup() != null && latestPopup().getContentView().findViewById(R.id.lv_live_question_answers) != null);
        View quiz = latestPopup().getContentView();
        anchor("group?show_id=3001&group=2");
        await(() -> "第二环节倒计时".equals(text(quiz, R.id.tv_live_question_tab)));
        // Over 3 s the shown value may fall by at most 4, allowing for tick rounding, so a single
        // countdown drives it.
        int before = secondsLeft(quiz);
        settle(3000);
        assertTrue(before - secondsLeft(quiz) <= 4);
        // After leaving, the countdown must stay frozen.
        leave(live);
        settle(200);
        int left = secondsLeft(quiz);
        settle(2500);
        assertEquals(left, secondsLeft(quiz));

        // A replay left within its first second.
        entry.findViewById(R.id.rbtn_live_entry_review).performClick();
        await(() -> list(entry).getAdapter().getItemCount() == 11);
        // Opened and left at once; settle lets anything the replay posted run.
        leave(open(LiveReViewActivity.class, clickRow(entry, 0)));
        settle(1500);
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() and visible() run the screen to resumed and attached; idling once runs what its
        // start posted.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup().visible();
        opened.add(c);
        await(() -> true);
        return c.get();
    }

    private ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> c : opened) {
            if (c.get() == activity) {
                return c;
            }
        }
        // Asking for a screen that was never opened is a test error.
        throw new AssertionError("not opened: " + activity);
    }

    /** Leaves the screen as Back does, running nothing queued meanwhile */
    private void leave(Activity activity) {
        ActivityController<?> c = controller(activity);
        // Removed first so tearDown does not close the screen again.
        opened.remove(c);
        c.pause().stop().destroy();
    }

    /** Runs only the delivery of the server's answer (held until now), then leaves before the refresh it posts */
    private void leaveAsTheAnswerArrives(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Real time is polled without idling, so the held reply stays queued until runOneTask.
        while (shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).runOneTask();
        leave(activity);
        // Whatever is left, including the refresh the reply posted, runs after the screen is
        // destroyed.
        shadowOf(getMainLooper()).idle();
    }

    /** The loading overlay over the video, or null */
    private static MyLoadingLayout overlay(View video) {
        // The overlay is a sibling of the video inside the same parent.
        android.view.ViewGroup parent = (android.view.ViewGroup) video.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof MyLoadingLayout) {
                return (MyLoadingLayout) parent.getChildAt(i);
            }
        }
        return null;
    }

    private static String overlayText(View video) {
        // The overlay's first child holds the message as its second child.
        android.view.ViewGroup content = (android.view.ViewGroup) overlay(video).getChildAt(0);
        return ((TextView) content.getChildAt(1)).getText().toString();
    }

    /** Seconds left on the question countdown shown */
    private static int secondsLeft(View quiz) {
        // Minutes times 60 plus seconds, so "01" and "30" give 90.
        return Integer.parseInt(text(quiz, R.id.tv_live_question_minute)) * 60 + Integer.parseInt(text(quiz, R.id.tv_live_question_second));
    }

    /** Runs the main looper, its clock kept with real time, for ms */
    private static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // await runs the looper in 20 ms steps until real time reaches the end.
        await(() -> System.currentTimeMillis() >= end);
    }

    private static RecyclerView list(Activity activity) {
        // The last visible fragment in fragment_container is the tab on screen, and its
        // recyclerView is returned.
        View container = activity.findViewById(R.id.fragment_container);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) container).getChildCount(); i++) {
            View child = ((android.view.ViewGroup) container).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                found.add(child.findViewById(R.id.recyclerView));
            }
        }
        return (RecyclerView) found.get(found.size() - 1);
    }

    /** Taps row i of the list shown and returns the activity it starts */
    private Intent clickRow(Activity activity, int i) {
        RecyclerView rv = list(activity);
        // Waits until the row has a bound view holder before tapping it.
        await(() -> rv.findViewHolderForAdapterPosition(i) != null);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        // Robolectric records the Intent instead of launching it.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String chatText(ListView list, int position) {
        // Inflates a fresh row view from the adapter to read its text.
        return text(list.getAdapter().getView(position, null, list), R.id.tv_chat_item_content);
    }

    /** Checks the answers with these numbers on the question shown (row 0 is the question header) */
    private static void answer(View quiz, String... nums) {
        ListView lv = quiz.findViewById(R.id.lv_live_question_answers);
        for (String num : nums) {
            // Starts at 1 to skip the header row, and matches labels such as "2.".
            for (int i = 1; i < lv.getCount(); i++) {
                View row = lv.getAdapter().getView(i, null, lv);
                if ((num + ".").equals(text(row, R.id.tv_live_answer_num))) {
                    row.performClick();
                }
            }
        }
        // Runs the looper so the row clicks take effect.
        await(() -> true);
    }

    private static PopupWindow latestPopup() {
        // The popup most recently shown by the application, which may be null.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private JsonObject lastReward() {
        // The reward list's last entry is the newest reward.
        JsonArray rewards = server.list("reward", "rewards");
        return rewards.get(rewards.size() - 1).getAsJsonObject();
    }

    /** Another member of show 3001 on the IM peer, through the app's own IM classes */
    private ShowManager member(long uid, List<String> heard) throws Exception {
        // The room's IM port comes from showIMGetinfo for uid 10001, the logged-in user.
        JsonObject im = com.google.gson.JsonParser.parseString(get("show/showIMGetinfo?uid=10001")).getAsJsonObject()
                .getAsJsonArray("result").get(0).getAsJsonObject();
        ShowManager m = new ShowManager();
        m.setDatas("127.0.0.1", im.get("server_port").getAsInt(), uid, 3001);
        m.SetDelegate(new ShowManagerDelegate() {
            @Override
            public void onGotVisitors(int total, int online) {
            }

            @Override
            public void onGotMsg(long fromUid, String name, String msg) {
                heard.add(name + " " + msg);
            }
        }, "李老师");
        m.start();
        members.add(m);
        return m;
    }

    /** The broadcaster's calls of the stand-in (stream on/off, question group) */
    private void anchor(String call) throws Exception {
        get("anchor/" + call);
    }

    private String get(String call) throws Exception {
        // A plain HTTP GET on the server's base URL, read as UTF-8.
        try (InputStream in = new URL(server.getBaseUrl() + call).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Runs the main looper, its clock kept with real time, until cond holds (15 s at most) */
    private static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        // The first idle runs whatever is already due before the condition is checked.
        shadowOf(getMainLooper()).idle();
        boolean met;
        while (!(met = cond.getAsBoolean()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The looper clock advances 20 ms for each 20 ms of real sleep, so timers and network
            // replies move in step.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The flag from the last evaluation is asserted, so a timeout fails the test.
        assertTrue(met);
    }

    private static void screen(Activity activity, String name) {
        screen(activity.getWindow().getDecorView(), name);
    }

    private static void screen(View view, String name) {
        // Views never laid out, such as popup content, are measured within 1080×1920 and laid out
        // before drawing.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // A bitmap of the view's size receives the drawing; PNG is lossless, so the quality of 100
        // has no effect.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
