/*
 * Gives tests one StubServer at a time, kept in a static field, and points the app's gateway, file
 * host and last login url at it. login writes the preferences a successful login would leave,
 * reading the first user and the url map from that same server. waitFor runs the main looper's due
 * tasks while real time passes, so answers from network threads get handled. login starts a server
 * itself if none was started yet.
 */
package com.valvivo.ieepteacher;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvivo.core.net.LoginIpList;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.stubserver.StubServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test support: the stand-in backend in-process, the seeded teacher logged in, and waiting for the
 * main-looper callbacks of network calls. Call startServer() in the test or its @Before (after the
 * application is created, since AppContext.onCreate sets the gateway from the resources).
 */
public class TestSupport {

    /** The seeded teacher's plain password (seed.json keeps its getShaMD5 hash) */
    public static final String PASSWORD = "123456";

    /**
     * The last server started. startServer stops it before making the next one, so two never run
     * at once.
     */
    private static StubServer server;

    /**
     * Starts a stand-in server with a fresh seed on a free port (stopping the one started before) and points
     * AppConfig.MAIN_GATEWAY and FILE_HOST at it.
     */
    public static StubServer startServer() {
        if (server != null) {
            server.stop();
        }
        // Port 0 takes any free port, and getBaseUrl then names the port actually bound.
        server = new StubServer(0);
        server.start();
        AppConfig.MAIN_GATEWAY = server.getBaseUrl();
        AppConfig.FILE_HOST = server.getBaseUrl();
        // All three addresses the app reads are set to the same base url.
        LoginIpList.last_succ_url = server.getBaseUrl();
        return server;
    }

    /**
     * Stores the seeded teacher (the first user of seed.json) as LoginActivity does after a login: the
     * userid/account/password prefs, the account info and the login's url map.
     */
    public static void login() {
        if (server == null) {
            startServer();
        }
        JsonObject user = server.list("main", "users").get(0).getAsJsonObject();
        // Gson fills the Account from the user's JSON fields by name.
        Account account = new Gson().fromJson(user, Account.class);
        SharedPreferencesHelper helper = SharedPreferencesHelper.getInstance(AppContext.getInstance());
        helper.setString("userid", account.getUid());
        helper.setString("account", user.get("account").getAsString());
        helper.setString("password", PASSWORD);
        SharedPreferencesHelper.saveAccountInfo(account);
        // The per-user file gets the password too, matching what a login stores.
        SharedPreferencesHelper.getInstance(AppContext.getInstance(), "user_" + account.getUid())
                .setString("password", PASSWORD);
        // The url map's keys go into the default preferences as they are.
        for (Map.Entry<String, JsonElement> e : server.section("main").getAsJsonObject("url").entrySet()) {
            helper.setString(e.getKey(), e.getValue().getAsString());
        }
    }

    /**
     * Runs the main looper's pending tasks until cond holds, for at most 10 s.
     */
    public static void waitFor(BooleanSupplier cond) {
        // A 10 s deadline in real time. The looper clock is not moved, so only tasks already due
        // run.
        long end = System.currentTimeMillis() + 10000;
        // Runs once before the first check, so a condition that pending tasks already meet passes
        // without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        // On timeout the method just returns, and the caller's next assertion reports the failure.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
