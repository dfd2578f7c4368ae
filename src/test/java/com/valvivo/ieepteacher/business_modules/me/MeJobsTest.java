/*
 * Robolectric tests that drive the Me screens against a local StubServer: password change, profile
 * and avatar edits, feedback, app sharing and the about screen's version check. Each test builds
 * an activity, fills its views or taps a list row, then waits on TestSupport.waitFor until a
 * toast, a started activity or a dialog shows the async result. Success is checked both on screen
 * and in the server's JSON records, which user() and version() read directly. setUp starts the
 * server and logs in before every test, and version(String, int) edits the server record before an
 * about screen is opened. snap writes PNGs of the drawn windows under target/.
 */
package com.valvivo.ieepteacher.business_modules.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.appupdate.ForceUpdateActiviy;
import com.valvivo.ieepteacher.business_modules.me.activity.AboutUsActivity;
import com.valvivo.ieepteacher.business_modules.me.activity.AccountSafeActivity;
import com.valvivo.core.photo.imagechooser.imageloader.ImageFolderActivity;
import com.valvivo.ieepteacher.business_modules.me.activity.MeInfoActivity;
import com.valvivo.ieepteacher.business_modules.me.activity.MeOpinionActivity;
import com.valvivo.ieepteacher.business_modules.me.activity.MeShareActivity;
import com.valvivo.ieepteacher.business_modules.me.entity.MeInfoItem;
import com.valvivo.ieepteacher.business_modules.me.entity.MeItem;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Me jobs run from their screens against the stand-in backend: profile, avatar, password and feedback,
 * sharing the app and the update check on the about screen; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MeJobsTest {

    /**
     * Started fresh for each test; tests read and change its "main" section directly to check or
     * arrange the backend state.
     */
    private StubServer server;

    /**
     * Login must follow the server start, so that the session belongs to the account that user()
     * reads as the first entry in "users".
     */
    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.login();
    }

    @Test
    public void changePassword() {
        Activity a = Robolectric.buildActivity(AccountSafeActivity.class).setup().visible().get();
        // Kept so that a refused change can be shown to leave the stored value untouched.
        String seeded = user().get("password").getAsString();

        // the checks before the call: nothing reaches the server
        assertEquals("请输入原密码", submitPassword(a, "", "654321", "654321"));
        // Both new fields are empty here, so this message comes from the empty-new-password check
        // rather than from the mismatch check.
        assertEquals("请输入新密码", submitPassword(a, "123456", "", ""));
        assertEquals("两次输入的新密码不一致", submitPassword(a, "123456", "654321", "654320"));
        // a wrong old password is refused by the server
        assertEquals("原密码错误", submitPassword(a, "111111", "654321", "654321"));
        // The wrong old password, like the three local checks above, must leave the stored
        // password unchanged and keep the screen open.
        assertEquals(seeded, user().get("password").getAsString());
        assertFalse(a.isFinishing());
        snap(a, "me_account_safe");

        // TestSupport.PASSWORD is the password used for login, so only this call passes the
        // old-password check.
        assertEquals("密码修改成功", submitPassword(a, TestSupport.PASSWORD, "654321", "654321"));
        assertTrue(a.isFinishing());
        // the next login (which compares this hash) takes the new one; the login page fills it in
        assertEquals(AppUtils.getShaMD5("654321"), user().get("password").getAsString());
        // The plain new password is written to shared preferences under "password".
        assertEquals("654321", SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("password", null));
    }

    @Test
    public void editProfile() {
        Activity a = Robolectric.buildActivity(MeInfoActivity.class).setup().visible().get();
        assertEquals("王丽", infoRow(a, "姓名").getInfo());
        assertEquals("女", infoRow(a, "性别").getInfo());

        clickInfoRow(a, "姓名");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText(" 王丽 ");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // ShadowToast was reset in clickInfoRow, so this waits for the toast from this edit and
        // not one left from before.
        TestSupport.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        clickInfoRow(a, "性别");
        // Picking the first item of the gender list makes the server store "3", which the reopened
        // screen shows as 男.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("王丽", user().get("realname").getAsString());
        assertEquals("3", user().get("gender").getAsString());

        // seen again when the screen is opened anew (the next login reads the same record)
        Activity reopened = Robolectric.buildActivity(MeInfoActivity.class).setup().visible().get();
        assertEquals("王丽", infoRow(reopened, "姓名").getInfo());
        assertEquals("男", infoRow(reopened, "性别").getInfo());
        snap(reopened, "me_info");
    }

    @Test
    public void changeAvatar() throws Exception {
        // The picked image is written under target/, and its absolute path is handed back as the
        // "choose_images" result.
        File picked = new File("target/me_avatar_pick.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff7b4fa0);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity a = Robolectric.buildActivity(MeInfoActivity.class).setup().visible().get();
        clickInfoRow(a, "头像");
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The avatar row must open ImageFolderActivity with choose_type 1; receiveResult then
        // feeds the picked file back as if the chooser had returned.
        assertEquals(ImageFolderActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("choose_type", 0));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("choose_images", picked.getAbsolutePath()));
        TestSupport.waitFor(() -> "头像已更换".equals(ShadowToast.getTextOfLatestToast()));

        String avatar = user().get("avatar").getAsString();
        // The stored URL is the server base plus files/avatar/ and the user id 10001, followed by
        // a suffix the test does not fix.
        assertTrue(avatar, avatar.startsWith(server.getBaseUrl() + "files/avatar/10001_"));
        assertEquals(avatar, infoRow(a, "头像").getAvatar());
        try (InputStream in = new URL(avatar).openStream()) {
            // The served file must equal the picked PNG byte for byte, so the image is uploaded
            // as-is and not re-encoded.
            assertArrayEquals(Files.readAllBytes(picked.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void feedback() {
        Activity a = Robolectric.buildActivity(MeOpinionActivity.class).setup().visible().get();
        ((EditText) a.findViewById(R.id.et_opinion)).setText("   ");
        a.findViewById(R.id.btn_opinion_submit).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(server.section("main").has("feedbacks"));

        ((EditText) a.findViewById(R.id.et_opinion)).setText("希望能导出周计划");
        snap(a, "me_opinion");
        a.findViewById(R.id.btn_opinion_submit).performClick();
        // The screen finishes only after a successful submit, so this wait also orders the toast
        // and storage checks after the server's reply.
        TestSupport.waitFor(a::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.section("main").getAsJsonArray("feedbacks").get(0).getAsJsonObject();
        assertEquals("希望能导出周计划", stored.get("txt").getAsString());
        // The feedback record carries the logged-in user's id as a string.
        assertEquals("10001", stored.get("uid").getAsString());
    }

    @Test
    public void shareApp() {
        // Row 2 of the about list opens the share screen, and its intent is replayed to build that
        // screen.
        AboutUsActivity about = openAbout();
        clickRow(about, 2);
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(MeShareActivity.class.getName(), next.getComponent().getClassName());

        Activity a = Robolectric.buildActivity(MeShareActivity.class, next).setup().visible().get();
        snap(a, "me_share");
        // The shared list holds every share made in this run, so the count is taken first and the
        // new entry is looked up at that index.
        int before = OnekeyShare.getShared().size();
        a.findViewById(R.id.btn_share_app).performClick();
        List<OnekeyShare> shared = OnekeyShare.getShared();
        assertEquals(before + 1, shared.size());
        OnekeyShare share = shared.get(before);
        assertEquals(a.getString(R.string.app_name), share.getTitle());
        // The share carries the app name as title and AppConfig.APP_DOWNLOAD_URL as link.
        assertEquals(AppConfig.APP_DOWNLOAD_URL, share.getUrl());
    }

    @Test
    public void sameVersionIsTheLatest() {
        AboutUsActivity a = openAbout();
        // With the server version left as set up, row 3 shows 已经是最新版本, and the version label ends
        // with the installed version 1.0.
        assertEquals("已经是最新版本", row(a, 3).getInfo());
        assertTrue(((TextView) a.findViewById(R.id.tv_about_app_version)).getText().toString().endsWith(" 版本 1.0"));
        clickRow(a, 3);
        TestSupport.waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
        // A manual check that finds no newer version shows only a toast and starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        snap(a, "me_about");
    }

    @Test
    public void newerVersionDownloadsAndInstalls() {
        // Version 1.1 with force 0 is newer than the installed 1.0 but not forced, so opening the
        // screen only marks row 3.
        version("1.1", 0);
        AboutUsActivity a = openAbout();
        assertEquals("发现新版本", row(a, 3).getInfo());
        // the silent check on opening offers nothing; the manual one shows the dialog without the checkbox
        clickRow(a, 3);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_update_ok) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1", ((TextView) dialog.findViewById(R.id.tv_update_title)).getText().toString());
        // The skip checkbox cb_update_pass is hidden when the dialog comes from a manual check.
        assertEquals(View.GONE, dialog.findViewById(R.id.cb_update_pass).getVisibility());
        snapDialog(dialog, "me_about_update_dialog");

        // Removing any earlier APK means the size check below can pass only on a fresh download.
        new File(AppConfig.APK_SAVE_PATH).delete();
        dialog.findViewById(R.id.btn_update_ok).performClick();
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(AppConfig.APK_SAVE_PATH, apk.getPath());
        assertEquals(server.getBaseUrl() + "files/app/ieepteacher.apk", version().get("update_url").getAsString());
        // The downloaded file must be larger than 262144 bytes (256 KiB), so a truncated or empty
        // download fails.
        assertTrue(apk.length() > 262144);
        // the progress was shown up to the end
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The last dialog shown is the progress dialog, and its message must have reached 100%.
        assertEquals("正在下载100%", shadowOf(progress).getMessage().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateOpensTheForceScreen() {
        // A newer version with force 1 skips row marking: opening the screen starts
        // ForceUpdateActiviy at once, passing the version as "appver".
        version("1.1", 1);
        AboutUsActivity a = openAbout();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ForceUpdateActiviy.class.getName(), next.getComponent().getClassName());
        assertEquals("1.1", next.getStringExtra("appver"));

        Activity force = Robolectric.buildActivity(ForceUpdateActiviy.class, next).setup().visible().get();
        String info = ((TextView) force.findViewById(R.id.tv_force_update_info)).getText().toString();
        assertTrue(info, info.startsWith("版本已更新至1.1\n更新日志：\n1. 修复已知问题"));
        snap(force, "me_force_update");
        // The force screen's button opens the download URL in a browser with ACTION_VIEW instead
        // of downloading in the app.
        force.findViewById(R.id.force_upload_bt).performClick();
        Intent browse = shadowOf(force).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(AppConfig.APP_DOWNLOAD_URL, browse.getDataString());
        // The download URL points at the local host, where the test server runs.
        assertTrue(AppConfig.APP_DOWNLOAD_URL.startsWith("http://127.0.0.1:"));
    }

    /** Only a version newer than this one (part by part, as numbers) is offered; force counts only then. */
    @Test
    public void updateDecision() {
        // Version 1.0 equals the installed one, so force 1 is ignored and nothing is started.
        version("1.0", 1);
        assertNull(shadowOf(openAbout()).getNextStartedActivity());
        version("0.9", 0);
        assertEquals("已经是最新版本", row(openAbout(), 3).getInfo());
        version("1.0.1", 0);
        assertEquals("发现新版本", row(openAbout(), 3).getInfo());
        // With the installed version set to 1.9, a server version of 1.10 is newer part by part
        // (10 > 9), although "1.10" sorts before "1.9" as text.
        shadowOf(AppContext.getInstance().getPackageManager())
                .getInternalMutablePackageInfo(AppContext.getInstance().getPackageName()).versionName = "1.9";
        version("1.10", 0);
        assertEquals("发现新版本", row(openAbout(), 3).getInfo());

        // With the server stopped, the silent check on opening fails, and the error toast is what
        // lets openAbout stop waiting.
        server.stop();
        openAbout();
        assertEquals("获取更新异常,请检查网络", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject user() {
        // Tests treat the first user as the logged-in account, uid 10001.
        JsonArray users = server.list("main", "users");
        return users.get(0).getAsJsonObject();
    }

    private JsonObject version() {
        return server.section("main").getAsJsonObject("version");
    }

    /**
     * Both properties are written into the object that version() returns, so the change reaches
     * the server only while section returns its live record.
     */
    private void version(String v, int force) {
        version().addProperty("version", v);
        version().addProperty("force", force);
    }

    /** Opens the about screen and waits for its silent version check */
    private static AboutUsActivity openAbout() {
        // Clearing old toasts keeps a toast from an earlier screen from ending the wait below too
        // early.
        ShadowToast.reset();
        AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().visible().get();
        // The check ends in one of three ways: row 3 gets its text, an error toast appears, or a
        // forced update starts an activity; waiting for any of them covers all outcomes.
        TestSupport.waitFor(() -> row(a, 3).getInfo() != null || ShadowToast.getTextOfLatestToast() != null
                || shadowOf(a).peekNextStartedActivity() != null);
        return a;
    }

    private static MeItem row(Activity a, int position) {
        return (MeItem) ((ListView) a.findViewById(R.id.lv_about_services)).getItemAtPosition(position);
    }

    private static void clickRow(Activity a, int position) {
        // The reset lets callers wait for a toast caused by this click only.
        ShadowToast.reset();
        shadowOf((ListView) a.findViewById(R.id.lv_about_services)).performItemClick(position);
    }

    private static MeInfoItem infoRow(Activity a, String name) {
        ListView list = (ListView) a.findViewById(R.id.lv_me_info);
        for (int i = 0; i < list.getCount(); i++) {
            MeInfoItem item = (MeInfoItem) list.getItemAtPosition(i);
            if (item.getName().equals(name)) {
                return item;
            }
        }
        // Failing here gives a clear message in place of a null dereference in the test.
        throw new AssertionError("no row " + name);
    }

    private static void clickInfoRow(Activity a, String name) {
        ShadowToast.reset();
        ListView list = (ListView) a.findViewById(R.id.lv_me_info);
        // Every row whose name matches is clicked; if none matches, nothing is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (((MeInfoItem) list.getItemAtPosition(i)).getName().equals(name)) {
                shadowOf(list).performItemClick(i);
            }
        }
    }

    /** Fills the three fields, taps 确定, waits for the answer and returns the toast */
    private static String submitPassword(Activity a, String old, String pw, String again) {
        // Reset first, so that the returned toast is the one caused by this submit.
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) a.findViewById(R.id.et_new_password)).setText(pw);
        ((EditText) a.findViewById(R.id.et_new_password_again)).setText(again);
        a.findViewById(R.id.btn_update_password).performClick();
        // Local checks give their toast at once, while server answers arrive later; waiting for
        // any toast covers both.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static void snap(Activity a, String name) {
        snapView(a.getWindow().getDecorView(), name);
    }

    static void snapDialog(Dialog d, String name) {
        snapView(d.getWindow().getDecorView(), name);
    }

    private static void snapView(View v, String name) {
        // The view must already be laid out, since createBitmap rejects a zero width or height;
        // the callers' visible() and the fixed w360dp-h640dp qualifiers give it a size.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        // Any write failure is rethrown unchecked so the calling test fails.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
