/*
 * Runs LoadingActivity, LoginActivity and MainActivity against a fresh StubServer per test, and
 * checks what each step stores, sends and opens. Activities are not chained by the framework here.
 * The next helper waits until the activity under test starts an intent, and the test builds the
 * target activity from that intent, as toLogin, loginToMain and toMain do in turn. Server data is
 * read and changed in place through section and list. A test can therefore alter the version
 * record or a user before the app asks for it, and afterwards check what the app sent. State
 * shared between steps lives in the app's preferences helper and in the listener held by
 * GetuiReceiver, which tearDown releases.
 */
package com.valvivo.ieepteacher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.igexin.sdk.PushManager;
import com.valvivo.ieepteacher.appupdate.ForceUpdateActiviy;
import com.valvivo.ieepteacher.business_modules.home.HomeFragment;
import com.valvivo.ieepteacher.business_modules.me.MeFragment;
import com.valvivo.ieepteacher.business_modules.me.activity.AboutUsActivity;
import com.valvivo.ieepteacher.business_modules.me.activity.AccountSafeActivity;
import com.valvivo.ieepteacher.business_modules.me.activity.MeInfoActivity;
import com.valvivo.ieepteacher.business_modules.myclass.ClassFragment;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MyMoneyActivity;
import com.valvivo.ieepteacher.business_modules.teach.TeachFragment;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.GetuiReceiver;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BrowserActivity;
import com.valvivo.ieepteacher.common.fragment.BaseFragment;
import com.valvivo.ieepteacher.loading.LoadingActivity;
import com.valvivo.ieepteacher.login.LoginActivity;
import com.valvivo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start path run from LoadingActivity against the stand-in backend: the version check and its three
 * outcomes, login, the push client id, the main tabs, the exit, the Me menu and
 * logout and push messages.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartPathTest {

    private StubServer server;

    @Before
    public void setUp() {
        // The gateway is repointed at this server before any activity is built, so every request
        // of the test reaches it.
        server = TestSupport.startServer();
        // Every media source reports 500 ms of length and no preparation delay, so the app's
        // MediaPlayer calls work under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        // Drops the listener registered on GetuiReceiver, so pushes in the next test don't reach
        // this test's activities.
        GetuiReceiver.releaseListener();
    }

    /** Same version: login a second after the answer; the push client id is kept for it. No answer: login too. */
    @Test
    public void noUpdateGoesToLogin() {
        // Made visible so that snap has a laid-out window to draw.
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().visible().get();
        snap(a, "start_loading");
        // show_msg being written marks that the version answer was handled. The wait runs due
        // tasks without moving the looper clock, so the delayed start of login has not fired yet.
        TestSupport.waitFor(() -> prefs().getString("show_msg", null) != null);
        // The stored push client id has 32 characters. The default "0" would fail with length 1.
        assertEquals(32, prefs().getString("clientid", "0").length());
        assertNull(app().peekNextStartedActivity());
        // Moving the looper clock on one second fires the delayed start of login.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // With the server stopped the version request fails, and the loading screen must still
        // lead to login.
        server.stop();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // next() moves the clock itself, so the delayed start fires without an explicit idle here.
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }

    /** A newer version: the dialog; "later" with "skip" goes to login and skips it next time; "update" installs. */
    @Test
    public void optionalUpdate() {
        // Edits the server's version record in place, so the next version request answers 1.1.
        version("1.1", 0);
        Robolectric.buildActivity(LoadingActivity.class).setup().visible();
        // The dialog is shown from a looper callback once the version answer arrives, so it is
        // waited for.
        Dialog dialog = waitForDialog();
        assertEquals("发现新版本 1.1", ((TextView) dialog.findViewById(R.id.tv_update_title)).getText().toString());
        snapView(dialog.getWindow().getDecorView(), "start_update_dialog");
        ((CheckBox) dialog.findViewById(R.id.cb_update_pass)).setChecked(true);
        // Cancel with the skip box ticked must both open login and store the offered version under
        // pass_update_version.
        dialog.findViewById(R.id.btn_update_cancel).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertEquals("1.1", prefs().getString("pass_update_version", null));

        // reset clears the latest dialog, so the assertNull below only sees a dialog shown by this
        // second launch.
        ShadowDialog.reset();
        // The server still offers 1.1, the version just skipped, so login follows with no dialog.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        // 1.2 is not the skipped version, so the dialog has to show again.
        version("1.2", 0);
        Robolectric.buildActivity(LoadingActivity.class).setup().visible();
        // Removes an APK left by an earlier run, so the length check below proves this download
        // wrote the file.
        new File(AppConfig.APK_SAVE_PATH).delete();
        waitForDialog().findViewById(R.id.btn_update_ok).performClick();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        // The install intent is started only after the download ends, and next() waits for it.
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(AppConfig.APK_SAVE_PATH, install.getData().getPath());
        assertTrue(new File(AppConfig.APK_SAVE_PATH).length() > 0);
    }

    /** A newer forced version: the force screen with the version and log, and no way on to login */
    @Test
    public void forcedUpdate() {
        // Same version record with force set to 1.
        version("1.1", 1);
        LoadingActivity a = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The forced update screen gets the offered version and the server's changelog as extras.
        Intent force = next();
        assertEquals(ForceUpdateActiviy.class.getName(), force.getComponent().getClassName());
        assertEquals("1.1", force.getStringExtra("appver"));
        assertEquals(version().get("changelog").getAsString(), force.getStringExtra("changelog"));
        // Two seconds of looper time pass with no further start: the loading activity stays open
        // and login never opens.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(app().peekNextStartedActivity());
        assertFalse(a.isFinishing());

        // 1.10 is newer than an installed 1.9
        shadowOf(AppContext.getInstance().getPackageManager())
                .getInternalMutablePackageInfo(AppContext.getInstance().getPackageName()).versionName = "1.9";
        // Installed 1.9 against offered 1.10. Compared as text, 1.10 would sort below 1.9, so this
        // only passes if the parts are compared as numbers (10 > 9).
        version("1.10", 1);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertEquals("1.10", next().getStringExtra("appver"));
    }

    @Test
    public void login() {
        // Reached through the loading screen, as a user would.
        LoginActivity a = toLogin();
        snap(a, "start_login");
        // login() resets toasts before each attempt, so every returned toast belongs to that
        // attempt. An empty account is reported before an empty password.
        assertEquals("请输入账号", login(a, "", ""));
        assertEquals("请输入密码", login(a, "13800000001", ""));
        // A wrong password answers with a toast, and the current uid stays "0", meaning no user.
        assertEquals("账号或密码错误", login(a, "13800000001", "654321"));
        assertEquals("0", AppContext.getInstance().getCurrentUid());

        // A null toast means the wait ended because an activity was started.
        assertNull(login(a, "13800000001", TestSupport.PASSWORD));
        assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("10001", AppContext.getInstance().getCurrentUid());
        assertEquals("王丽", SharedPreferencesHelper.getAccount().getRealname());
        // The password is also kept in a per-user preferences file named user_ plus the uid.
        assertEquals(TestSupport.PASSWORD, SharedPreferencesHelper.getInstance(AppContext.getInstance(), "user_10001")
                .getString("password", null));
        // Every key of the url map in the server's main section must be copied into the app
        // preferences unchanged.
        for (Map.Entry<String, JsonElement> e : server.section("main").getAsJsonObject("url").entrySet()) {
            assertEquals(e.getValue().getAsString(), prefs().getString(e.getKey(), null));
        }
        // the push client id reached the stand-in with the login
        assertEquals(prefs().getString("clientid", null), user().get("clientid").getAsString());
        // The login answer must not have moved the gateway away from this server.
        assertEquals(server.getBaseUrl(), AppConfig.MAIN_GATEWAY);

        // A fresh login screen must fill both fields from the stored account and password.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000001", text(again, R.id.et_regist_phone));
        assertEquals(TestSupport.PASSWORD, text(again, R.id.et_regist_code));
    }

    /** The client id is sent when the main screen starts and again whenever the push service gives one */
    @Test
    public void clientIdSentOnStartAndUpdate() {
        // Stops at the intent that would open MainActivity, so the test can blank the server's
        // client id before the main screen starts.
        Intent main = loginToMain();
        String clientId = prefs().getString("clientid", null);
        // Blanking the id on the server means the wait below only succeeds after a new send.
        user().addProperty("clientid", "");
        // Built from the intent the login started, as the system would.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        TestSupport.waitFor(() -> clientId.equals(user().get("clientid").getAsString()));
        assertEquals(clientId, user().get("clientid").getAsString());

        // Blanked again so the wait below shows a second, separate send.
        user().addProperty("clientid", "");
        // initialize makes the push client give its id again, and the app must send it again.
        PushManager.getInstance().initialize(AppContext.getInstance());
        TestSupport.waitFor(() -> clientId.equals(user().get("clientid").getAsString()));
        assertEquals(clientId, user().get("clientid").getAsString());
    }

    @Test
    public void tabs() {
        // Goes through loading and login first, so the url map and the account are stored as after
        // a real login.
        MainActivity m = toMain();
        assertShown(m, HomeFragment.class, R.id.btn_home, m.getString(R.string.app_name));
        // At start only the home fragment has been added. The other tabs add theirs on first
        // click, which gives four after the loop.
        assertEquals(1, tabsAdded(m));
        snap(m, "start_tab_home");
        // Each row holds the button id, the fragment class, the expected title and the shot name.
        // The last row goes back home with no shot.
        Object[][] tabs = {{R.id.btn_teach, TeachFragment.class, "教研", "start_tab_teach"},
                {R.id.btn_class, ClassFragment.class, "大一班", "start_tab_class"},
                {R.id.btn_me, MeFragment.class, "我", "start_tab_me"},
                {R.id.btn_home, HomeFragment.class, m.getString(R.string.app_name), null}};
        for (Object[] tab : tabs) {
            m.findViewById((Integer) tab[0]).performClick();
            // Runs the fragment transaction the click posted before the visibility checks.
            ShadowLooper.idleMainLooper();
            assertShown(m, (Class<?>) tab[1], (Integer) tab[0], (String) tab[2]);
            if (tab[3] != null) {
                snap(m, (String) tab[3]);
            }
        }
        assertEquals(4, tabsAdded(m));
    }

    @Test
    public void backTwiceExits() {
        MainActivity m = toMain();
        // The first back press only shows the toast. The second press, right after it, finishes
        // the activity.
        m.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    /** Each Me row opens its screen or page; logout ends the session and goes back to login */
    @Test
    public void meMenuAndLogout() {
        MainActivity m = toMain();
        m.findViewById(R.id.btn_me).performClick();
        // Commits the switch to the Me tab so that its view exists.
        ShadowLooper.idleMainLooper();
        // The fragment helper takes the first added MeFragment.
        View me = fragment(m, MeFragment.class).getView();
        assertEquals("王丽老师", ((TextView) me.findViewById(R.id.tv_me_name)).getText().toString());
        RecyclerView rows = (RecyclerView) me.findViewById(R.id.recyclerView);
        String[] names = {"详细资料", "我的钱包", "账号安全", "班级留言板", "客服帮助", "关于IEEP教师"};
        // Each entry is either an activity class or a url read from the preferences the login
        // filled. Rows with a url open BrowserActivity.
        Object[] opens = {MeInfoActivity.class, MyMoneyActivity.class, AccountSafeActivity.class,
                prefs().getString("message_board_url_teacher", null), prefs().getString("ieep_help_url", null),
                AboutUsActivity.class};
        // Checking the count first means a row added or dropped fails here rather than in the
        // loop.
        assertEquals(names.length, rows.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            // findViewHolderForAdapterPosition returns null for rows not laid out, so all six rows
            // have to fit on the 640dp screen.
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(names[i], texts(row).contains(names[i]));
            row.performClick();
            // getNextStartedActivity removes each intent, so every row is checked against its own
            // start.
            Intent opened = app().getNextStartedActivity();
            if (opens[i] instanceof Class) {
                assertEquals(((Class<?>) opens[i]).getName(), opened.getComponent().getClassName());
            } else {
                assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
                // Only the part before '?' is compared, since the opened url may carry more query
                // parameters. For example, "a/b?x=1" is compared as the prefix "a/b".
                assertTrue(opened.getStringExtra("url").startsWith(((String) opens[i]).split("\\?")[0]));
            }
        }

        // Logout must both end the session locally and tell the server.
        me.findViewById(R.id.btn_logout).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(m.isFinishing());
        // A uid of "0" means no user is logged in.
        assertEquals("0", AppContext.getInstance().getCurrentUid());
        // Logout blanks the client id on the server. Waiting for it shows the logout request was
        // sent.
        TestSupport.waitFor(() -> "".equals(user().get("clientid").getAsString()));
        assertEquals("", user().get("clientid").getAsString());
    }

    /** A push with a negative action reloads the home list; any other is kept and counted as unread */
    @Test
    public void pushRefreshesHome() {
        // Goes through the full login first, so the home list loads with the seeded missions and
        // stored messages.
        MainActivity m = toMain();
        View home = fragment(m, HomeFragment.class).getView();
        // The list first shows "0条" and the count of the stored unread messages follows (the seed has some)
        TestSupport.waitFor(() -> texts(home).matches("(?s).*今天有未读消息[1-9]\\d*条.*"));
        // Keeps only the digits between the fixed texts, to compare against after one more message
        // arrives.
        String unread = texts(home).replaceAll("(?s).*今天有未读消息(\\d+)条.*", "$1");

        // The server's mission list is changed in place, so the app's next fetch returns the added
        // entry.
        JsonArray missions = server.list("main", "missions");
        // deepCopy, so setting the new id and contents does not alter mission 1 itself.
        JsonObject mission = missions.get(1).getAsJsonObject().deepCopy();
        mission.addProperty("id", "9100");
        mission.addProperty("contents", "今天有直播课：绘本共读");
        missions.add(mission);
        // Delivered through the push client. An action of -1 makes the home list fetch again,
        // which brings the added mission in.
        PushManager.getInstance().deliver("{\"pmid\":\"7100\",\"action\":\"-1\"}".getBytes(StandardCharsets.UTF_8));
        TestSupport.waitFor(() -> texts(home).contains("绘本共读"));
        assertTrue(texts(home).contains("绘本共读"));

        // Action 1, status "0" and today's date, so the message counts as one more unread message
        // today.
        String msg = "{\"pmid\":\"7101\",\"action\":\"1\",\"title\":\"系统通知\",\"content\":\"明天放假\",\"status\":\"0\","
                + "\"publicid\":\"\",\"date\":\"" + StubServer.now() + "\"}";
        PushManager.getInstance().deliver(msg.getBytes(StandardCharsets.UTF_8));
        // For example, an unread count of 2 expects the text for 3.
        String more = "今天有未读消息" + (Integer.parseInt(unread) + 1) + "条";
        TestSupport.waitFor(() -> texts(home).contains(more));
        assertTrue(texts(home).contains(more));
        snap(m, "start_push_home");
    }

    // ---------------------------------------------------------------- helpers

    private static ShadowApplication app() {
        // The shadow of the application, which records every activity start of the test.
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static SharedPreferencesHelper prefs() {
        // The app's default preferences, shared by the app and the test.
        return SharedPreferencesHelper.getInstance(AppContext.getInstance());
    }

    private JsonObject user() {
        // The first seeded user, held live in the server's data. Changes here show in its answers,
        // and what the app sends is written into it.
        return server.list("main", "users").get(0).getAsJsonObject();
    }

    private JsonObject version() {
        return server.section("main").getAsJsonObject("version");
    }

    /**
     * Both fields are written into the server's version record, which is read on every version
     * request.
     */
    private void version(String v, int force) {
        version().addProperty("version", v);
        version().addProperty("force", force);
    }

    /** Runs the main looper with the clock moving on until an activity is started, and returns its intent */
    private static Intent next() {
        // Each check also moves the looper clock on 100 ms, so delayed starts such as the
        // one-second wait before login fire. The overall limit is still the 10 s of real time in
        // waitFor.
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return app().peekNextStartedActivity() != null;
        });
        // Removes the intent, so a later next() waits for a new start.
        return app().getNextStartedActivity();
    }

    private static Dialog waitForDialog() {
        // The dialog is shown from a network callback, so only waiting proves it appeared.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static LoginActivity toLogin() {
        // The loading activity is built first, and its started intent then builds the login
        // screen.
        Robolectric.buildActivity(LoadingActivity.class).setup();
        return Robolectric.buildActivity(LoginActivity.class, next()).setup().visible().get();
    }

    /** Fills in the login page, taps 登录 and waits; returns the toast (null when the next screen opened) */
    private static String login(LoginActivity a, String account, String password) {
        ((EditText) a.findViewById(R.id.et_regist_phone)).setText(account);
        ((EditText) a.findViewById(R.id.et_regist_code)).setText(password);
        // Cleared, so a toast left by an earlier attempt doesn't end the wait at once.
        ShadowToast.reset();
        a.findViewById(R.id.btn_login).performClick();
        // Ends on whichever comes first, a toast or a started activity. On timeout the toast is
        // simply null.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || app().peekNextStartedActivity() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** From the loading screen through login with the seeded teacher: the intent that opens MainActivity */
    private static Intent loginToMain() {
        // The toast is ignored here. The started intent is read by next() instead.
        login(toLogin(), "13800000001", TestSupport.PASSWORD);
        return next();
    }

    private static MainActivity toMain() {
        // Built from the login's intent and made visible, so tabs and snaps work.
        return Robolectric.buildActivity(MainActivity.class, loginToMain()).setup().visible().get();
    }

    private static Fragment fragment(MainActivity m, Class<?> type) {
        // Looks through the added fragments, and the first instance of the type wins.
        for (Fragment f : m.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        // Fails the test at once when the tab's fragment has not been added.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static long tabsAdded(MainActivity m) {
        // Counts only BaseFragment instances, so fragments of other kinds added by the activity
        // don't change the tab count.
        return m.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof BaseFragment).count();
    }

    /** Only the tab's fragment shows, with its title, and only its button is selected */
    private static void assertShown(MainActivity m, Class<?> type, int button, String title) {
        for (Fragment f : m.getSupportFragmentManager().getFragments()) {
            // Each added fragment must be visible exactly when it has the expected type. The
            // message names the fragment that fails.
            assertEquals(f.getClass().getSimpleName(), type.isInstance(f), f.isVisible());
        }
        // Every tab fragment has its own navigation_title, so the title is read from the shown
        // fragment's view.
        TextView tvTitle = (TextView) fragment(m, type).getView().findViewById(R.id.navigation_title);
        assertEquals(title, tvTitle.getText().toString());
        for (int id : new int[]{R.id.btn_home, R.id.btn_teach, R.id.btn_class, R.id.btn_me}) {
            // Only the given button may be selected.
            assertEquals(id == button, m.findViewById(id).isSelected());
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** All texts shown in a view tree */
    private static String texts(View v) {
        // Texts are joined with newlines, which is why the regexes in the tests use (?s).
        List<String> out = new ArrayList<>();
        collect(v, out);
        return String.join("\n", out);
    }

    private static void collect(View v, List<String> out) {
        // Only shown TextViews count, so text in hidden tabs or gone views is never matched.
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void snap(Activity a, String name) {
        // Draws the whole decor view, so dialogs in their own windows need snapView.
        snapView(a.getWindow().getDecorView(), name);
    }

    private static void snapView(View v, String name) {
        // A window not yet laid out has size 0, and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        // Written straight under target/, with no directory created, and the same name overwrites
        // earlier runs.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // Wrapped, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
