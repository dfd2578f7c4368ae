/*
 * Drives WebViewUtil, BrowserActivity and ClassIntroFragment through Robolectric's ShadowWebView,
 * which records loaded URLs, history and JavaScript interfaces instead of rendering pages. Each
 * test starts a StubServer and logs in, so URL placeholders resolve against the saved account, and
 * the server is stopped afterwards. The main test follows one page from openWebBrowser's intent
 * through URL filling, a bridge call, the title update, back navigation and teardown. Native
 * graphics mode and a fixed screen size let snapshot draw the real window into a PNG.
 */
package com.valvivo.ieepteacher.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassIntroFragment;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.ieepteacher.util.WebViewUtil;
import com.valvivo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-app web pages: placeholders filled, the page shown in BrowserActivity, the JS bridge
 * answering the page; the class introduction tab and its back button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BrowserActivityTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void openWebBrowserShowsPageAndAnswersJs() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> params = new HashMap<>();
        params.put("ids", "5");
        // The template mixes {name} and [name] forms; {ids} takes "5" from params, [hxuid] becomes
        // the account uid followed by "a0", and [client] becomes 1.
        WebViewUtil.getInstance().openWebBrowser(from,
                AppConfig.MAIN_GATEWAY + "help?uid={uid}&hx=[hxuid]&ids={ids}&c=[client]", params);
        // openWebBrowser only starts an activity, so the test takes the intent it started and
        // builds BrowserActivity from that intent itself.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup().visible();
        BrowserActivity browser = controller.get();

        Account account = SharedPreferencesHelper.getAccount();
        WebView webView = (WebView) browser.findViewById(R.id.wv_browser);
        ShadowWebView page = shadowOf(webView);
        assertEquals(AppConfig.MAIN_GATEWAY + "help?uid=" + account.getUid() + "&hx=" + account.getUid()
                + "a0&ids=5&c=1", page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.navigation_left_iv).getVisibility());

        // The page calls window.localJS.handleLocalJS(name, data); the answer comes back as trigger(..)
        Object bridge = page.getJavascriptInterface("localJS");
        // The bridge is found by its runtime class, and setAccessible makes the call work even if
        // that class is not public.
        Method call = bridge.getClass().getMethod("handleLocalJS", String.class, String.class);
        call.setAccessible(true);
        // The answer is delivered asynchronously, and the data is escaped for a single-quoted
        // script string: it's plus a newline becomes it\'s\n inside trigger('share', ...).
        call.invoke(bridge, "share", "it's\nok");
        TestSupport.waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:"));
        assertEquals("javascript:trigger('share','it\\'s\\nok')", page.getLastLoadedUrl());

        // a loaded page names the title bar
        page.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(AppConfig.MAIN_GATEWAY + "web/help");
        TextView title = (TextView) browser.findViewById(R.id.navigation_title);
        TestSupport.waitFor(() -> title.length() > 0);
        assertEquals(webView.getTitle(), title.getText().toString());
        snapshot(browser, "browser.png");

        // back goes back in the page, then closes the browser
        page.pushEntryToHistory("a");
        page.pushEntryToHistory("b");
        browser.onBackPressed();
        assertEquals("a", webView.getUrl());
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());

        // an answer still to run when the page closes is dropped
        String shown = page.getLastLoadedUrl();
        call.invoke(bridge, "share", "late");
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> true);
        assertEquals(shown, page.getLastLoadedUrl());
    }

    @Test
    public void classIntroShowsItsUrlAndGoesBack() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().visible().get();
        ClassIntroFragment intro = ClassIntroFragment.newInstance("http://127.0.0.1/class?cid=3", null);
        // commitNow adds the fragment synchronously, so its WebView can be looked up right after.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, intro).commitNow();

        WebView webView = (WebView) host.findViewById(R.id.wv_browser);
        assertEquals("http://127.0.0.1/class?cid=3", shadowOf(webView).getLastLoadedUrl());
        // Inside the class tab the browser's own title bar is hidden.
        assertEquals(View.GONE, host.findViewById(R.id.browser_title_bar).getVisibility());
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/class?cid=3");
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/teacher?id=9");
        intro.goBack();
        assertEquals("http://127.0.0.1/class?cid=3", webView.getUrl());
        // At the first history entry goBack leaves the URL as it is instead of failing.
        intro.goBack();
        assertEquals("http://127.0.0.1/class?cid=3", webView.getUrl());
    }

    @Test
    public void handleUrlFillsPlaceholders() {
        Account account = SharedPreferencesHelper.getAccount();
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "7");
        // Values in params win over the account for both {uid} and [uid], but {hxuid} is still
        // built from the account uid plus "a0", and an unknown placeholder such as {none} is left
        // untouched.
        String url = WebViewUtil.getInstance().handleUrl(
                "x?a={client}&b=[appver]&c={appid}&u=[uid]&v={uid}&k={kid}&i=[cid]&h={hxuid}&r=[role]&n={none}", params);
        assertEquals("x?a=1&b=" + AppUtils.getVersionName() + "&c=ieepls&u=7&v=7&k=" + account.getKid()
                + "&i=" + account.getCid() + "&h=" + account.getUid() + "a0&r=" + account.getRole() + "&n={none}", url);
    }

    private static void snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Native graphics mode makes the draw produce real pixels, and the PNG is written into the
        // "target" folder, which has to exist already.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File("target", name));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
