/*
 * Drives the app from its launcher activity through login into the main screen's tabs while a
 * StubServer runs, and writes a PNG of every screen on the way. run starts each activity from the
 * intent the previous one started, using open and next, and clicks the tabs with settle after each
 * click. open, next and settle all run the main looper while real time passes, so network answers
 * posted back to it are handled. The shot counter is shared by every snap, so the files sort in
 * the order the screens appeared. The server is stopped in finally, so a failed step still frees
 * the port.
 */
package com.valvivo.ieepteacher;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.valvivo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): the stand-in backend on this machine's port 8480 (the gateway of
 * res/values/config.xml), then the app as a user sees it, with Robolectric as its host: the manifest's launcher
 * activity, each screen it opens, login with the seeded teacher, the four tabs. Each screen is written to
 * target/start/. Not part of the test suite (its name does not end in Test): {@code mvn -B test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /**
     * Running count of screens written, used as the file name prefix. The first file starts with
     * 1_, the second with 2_, and so on.
     */
    private int shot;

    @Test
    public void run() throws Exception {
        // The app keeps the gateway from its resources in this run, so the server listens on the
        // fixed port that gateway names rather than on a free one.
        StubServer server = new StubServer(StubServer.DEFAULT_PORT);
        server.start();
        // the host plays no sound files: the new-message bell gets half a second of silence
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The loading activity is kept only for its screenshot. Login is reached through the
            // intent it starts.
            Activity loading = open(launcher);
            // Blocks until the loading screen starts its successor, which may take a delayed task
            // plus a network answer.
            Activity login = open(next());
            ((EditText) login.findViewById(R.id.et_regist_phone)).setText("13800000001");
            ((EditText) login.findViewById(R.id.et_regist_code)).setText("123456");
            // Login goes over the network, so the following next() must keep running the looper
            // until the answer starts the main activity.
            login.findViewById(R.id.btn_login).performClick();
            Activity main = open(next());
            // Home is the tab shown on open, so only the other three are clicked. Each file name
            // uses the button's resource entry name, e.g. MainActivity_btn_teach.
            for (int tab : new int[]{R.id.btn_teach, R.id.btn_class, R.id.btn_me}) {
                main.findViewById(tab).performClick();
                // Gives the tab's fragment time to fetch and draw its data before the shot.
                settle();
                snap(main, "MainActivity_" + main.getResources().getResourceEntryName(tab));
            }
        } finally {
            // Runs even when a step throws, so the fixed port is free for the next run.
            server.stop();
        }
    }

    /** Creates and shows the activity an intent names, as the system would, and writes its screen */
    private Activity open(Intent intent) throws Exception {
        // Intents from the launcher and from next() only carry a class name, so the class is
        // loaded by name. asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume, and visible attaches the window, so the decor view
        // has a size when snap draws it.
        Activity a = Robolectric.buildActivity(type, intent).setup().visible().get();
        settle();
        snap(a, a.getClass().getSimpleName());
        return a;
    }

    /** Runs the app until it starts another activity (at most 20 s) */
    private static Intent next() throws InterruptedException {
        // At most 200 rounds. Each round moves the looper clock on 100 ms and also sleeps 100 ms
        // of real time so network threads can answer: 200 × 100 ms gives the 20 s limit. peek
        // leaves the intent in place for the call below.
        for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // getNextStartedActivity removes the intent, so the next call of next() waits for a new
        // start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            // Reached after 20 s with no start, so a stuck screen fails the run instead of hanging
            // it.
            throw new AssertionError("no screen opened");
        }
        return next;
    }

    /** Lets answers from the network arrive (2 s) */
    private static void settle() throws InterruptedException {
        // 20 rounds of a 100 ms sleep, each followed by running the tasks now due on the main
        // looper. Unlike next(), the looper clock is not moved on explicitly.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Draws the decor view into an ARGB bitmap of its current size and writes it at full PNG
     * quality. A window not yet laid out has width or height 0, and createBitmap throws on that.
     */
    private void snap(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        File out = new File("target/start/" + (++shot) + "_" + name + ".png");
        // The result is ignored, since the directory normally exists after the first shot.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // Prints each path so the console shows where every screen went.
        System.out.println("screen: " + out);
    }
}
