/*
 * Runs ViewModel and AppServer against a StubServer that TestSupport starts fresh before each
 * test. Calls finish on other threads, so each test polls TestSupport.waitFor until a callback has
 * filled a field. call() clears answer, fires callInterface with the keep listener and waits until
 * keep has stored the code, message and payload, which the tests then read slot by slot. count()
 * tallies a server list by status, so the expected sizes come from the server's own data and not
 * from fixed numbers.
 */
package com.valvivo.ieepteacher.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvivo.core.net.AppServer;
import com.valvivo.core.net.LoginIpList;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.net.OnDownloadListener;
import com.valvivo.core.net.OnSendRequestListener;
import com.valvivo.core.net.OnSendRequestListenerFriend;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's network layer against the running stand-in backend: envelope, common params, paging,
 * login gateway, downloads and the error codes the screens toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewModelTest {

    private StubServer server;
    /** code, message, payload of the last answer */
    private Object[] answer;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        answer = null;
    }

    private final OnAppRequestListener keep = new OnAppRequestListener() {
        @Override
        public void onAppRequest(int code, String message, Object obj) {
            // All three values are stored as one new array, so a reader never sees the code of one
            // answer next to the message of an older one.
            answer = new Object[]{code, message, obj};
        }
    };

    private void call(String path, HashMap<String, String> params) {
        answer = null;
        ViewModel.getInstance().callInterface(AppConfig.MAIN_GATEWAY + path, params, keep);
        TestSupport.waitFor(() -> answer != null);
    }

    /**
     * For example, shows with statuses "1", "0", "0" and a status of "0" give 2.
     */
    private int count(String section, String list, String status) {
        int n = 0;
        for (JsonElement e : server.section(section).getAsJsonArray(list)) {
            n += status.equals(e.getAsJsonObject().get("status").getAsString()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void loginAndCallsReachTheServer() {
        // The account is read from the server's first user, so the test follows whatever data the
        // server holds.
        String account = server.list("main", "users").get(0).getAsJsonObject().get("account").getAsString();
        HashMap<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("password", AppUtils.getShaMD5("wrong"));
        call("main/loginV2", params);
        // A wrong password comes back with a positive code and the server's message passed through
        // unchanged.
        assertTrue((Integer) answer[0] > 0);
        assertEquals("账号或密码错误", answer[1]);

        // Clearing last_succ_url first means the later check proves that this login set it.
        LoginIpList.last_succ_url = null;
        params.put("password", AppUtils.getShaMD5(TestSupport.PASSWORD));
        call("main/loginV2", params);
        assertEquals(0, answer[0]);
        // The payload is the raw JSON string, and the user record sits under "user".
        JsonObject user = JsonParser.parseString((String) answer[2]).getAsJsonObject().getAsJsonObject("user");
        assertEquals(account, user.get("account").getAsString());
        // the gateway that answered the login becomes the gateway of every later call
        assertEquals(server.getBaseUrl(), LoginIpList.last_succ_url);

        // the common uid identifies the teacher to the server
        TestSupport.login();
        // After TestSupport.login, the list holds every show whose status is not "0"; for example,
        // 5 shows with 2 at "0" give 3 entries.
        call("show/showLiveGetlist", new HashMap<String, String>());
        assertEquals(0, answer[0]);
        assertEquals(server.section("show").getAsJsonArray("shows").size() - count("show", "shows", "0"),
                JsonParser.parseString((String) answer[2]).getAsJsonArray().size());

        // the update check goes through AppServer with a Host header, before login
        final String[] version = new String[1];
        AppServer.getInstance(AppContext.getInstance()).sendLiteHttpRequestString(new HashMap<String, String>(),
                AppConfig.MAIN_GATEWAY + "pub/getVersionInfo", "api.example", new OnSendRequestListener() {
                    @Override
                    public void onSendRequest(int code, String message, String result) {
                        // The listener receives the result as a raw string, and the test expects
                        // code 0 together with the server's "version" field.
                        version[0] = code + ":" + JsonParser.parseString(result).getAsJsonObject().get("version").getAsString();
                    }
                });
        TestSupport.waitFor(() -> version[0] != null);
        assertEquals("0:" + server.section("main").getAsJsonObject("version").get("version").getAsString(), version[0]);
    }

    @Test
    public void pagesWalkToNextIdZero() {
        TestSupport.login();
        final List<JsonElement> items = new ArrayList<>();
        final int[] next = {-1};
        int pages = 0;
        do {
            // A new flag for each page makes each wait hold until that page's own callback has
            // run.
            final boolean[] done = {false};
            ViewModel.getInstance().callInterfaceByPage(AppConfig.MAIN_GATEWAY + "show/showReviewGetlist",
                    new HashMap<String, String>(), "1", next[0], new OnSendRequestListenerFriend() {
                        @Override
                        public void onSendRequestfriend(int code, String message, String result, int nextid) {
                            assertEquals(0, code);
                            for (JsonElement e : JsonParser.parseString(result).getAsJsonArray()) {
                                items.add(e);
                            }
                            next[0] = nextid;
                            done[0] = true;
                        }
                    });
            TestSupport.waitFor(() -> done[0]);
            assertTrue(done[0]);
            pages++;
        } while (next[0] != 0 && pages < 20);
        assertEquals(0, next[0]);
        assertEquals(count("show", "shows", "0"), items.size());
        // More than one page shows that the status "0" shows really were split across pages and
        // then put back together.
        assertTrue(pages > 1);
    }

    @Test
    public void downloadReportsProgressAndWritesFile() {
        final File file = new File(AppContext.getInstance().getCacheDir(), "dl/app.apk");
        final List<String> events = new ArrayList<>();
        AppServer.getInstance(AppContext.getInstance()).downloadFile(AppConfig.FILE_HOST + "files/app/ieepteacher.apk",
                file.getPath(), new OnDownloadListener() {
                    public void onDownloadStart(int code, String message) {
                        events.add("start");
                    }

                    public void onDownloading(int code, String message, int process) {
                        events.add("" + process);
                    }

                    public void onDownloadEnd(int code, String message, String path) {
                        events.add("end:" + path);
                    }

                    public void onDownloadError(int code, String message) {
                        events.add("error");
                    }
                });
        // "end:" and "error" both start with "e", so the wait also stops when the download fails
        // instead of timing out.
        TestSupport.waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith("e"));
        assertEquals("start", events.get(0));
        assertTrue(events.size() > 4);
        // The last progress report before the end is 100, and there are at least three progress
        // reports, since more than four events were recorded.
        assertEquals("100", events.get(events.size() - 2));
        assertEquals("end:" + file.getPath(), events.get(events.size() - 1));
        assertTrue(file.length() >= 262144);
    }

    @Test
    public void failuresComeBackAsNegativeCodes() throws Exception {
        // Binding to port 0 and closing the socket again yields a port that nothing listens on, so
        // the request fails to connect.
        ServerSocket socket = new ServerSocket(0);
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        answer = null;
        ViewModel.getInstance().callInterface(closed + "main/loginV2", new HashMap<String, String>(), keep);
        TestSupport.waitFor(() -> answer != null);
        // A connection failure comes back as -2 with the network message.
        assertEquals(-2, answer[0]);
        assertEquals("网络异常，请检查网络", answer[1]);

        // an answer that is not the JSON envelope (here a web page) is a data error
        call("web/help", new HashMap<String, String>());
        // A reply that is not the envelope comes back as -1 with the data message and a null
        // payload.
        assertEquals(-1, answer[0]);
        assertEquals("数据异常", answer[1]);
        assertNull(answer[2]);
    }
}
