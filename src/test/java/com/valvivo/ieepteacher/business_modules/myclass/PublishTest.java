/*
 * Covers publishing to the class feed: ClassFragment hosted in a bare BaseActivity with its tabs
 * and its publish popup, and PublishNewsActivity for text, photo and video posts. publish() taps a
 * popup entry and builds the publish screen from the intent that entry started, keeping the intent
 * so a result can be handed back to the host. Photo and video posts finish the publish screen at
 * once and upload in the background. postedToFeed() therefore waits first for the server's newest
 * post, then for the feed's first row. Uploaded files are fetched back over HTTP and compared byte
 * for byte with the local files.
 */
package com.valvivo.ieepteacher.business_modules.myclass;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.duanqu.qupai.android.app.RecordActivity;
import com.duanqu.qupai.editor.EditorResult;
import com.google.gson.JsonObject;
import com.tencent.smtt.sdk.WebView;
import com.valvivo.core.TestMedia;
import com.valvivo.core.photo.imagechooser.imageloader.ImageFolderActivity;
import com.valvivo.core.photo.imagescan.ImageScanActivity;
import com.valvivo.core.video.chooser.Video;
import com.valvivo.core.video.chooser.VideoSelectedActivity;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestActivity;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.myclass.activity.PublishNewsActivity;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassContactsFragment;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassIntroFragment;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;
import com.valvivo.kindergaten.upload.BackUploads.Activity.MyBackUploadActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class screen, choosing what to publish, photo and text posts, video posts
 * through the background upload and its queue screen, and the upload test screen,
 * against the stand-in backend and file host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PublishTest {

    private StubServer server;
    private BaseActivity host;
    private ClassFragment classFragment;
    private RecyclerView feed;
    /**
     * Set by publish() so a test can deliver the publish screen's result to the host against the
     * same request intent.
     */
    private Intent publishIntent;

    @Before
    public void setUp() {
        new File("target/screens").mkdirs();
        server = TestSupport.startServer();
        TestSupport.login();
        ScreenSizeHolder.setScreenSize(360, 640);
    }

    /** The class screen in a plain activity, its feed loaded */
    private void openClass() {
        // Builds and shows the host so its views are laid out, then waits until the feed adapter
        // holds items.
        host = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        classFragment = new ClassFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, classFragment).commitNow();
        feed = (RecyclerView) classFragment.getView().findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> feed.getAdapter().getItemCount() > 0);
    }

    private View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /** "发动态", then the popup's entry; gives the started publish screen */
    private PublishNewsActivity publish(int entry) {
        // Opens the publish popup, taps the given entry, and checks that it started
        // PublishNewsActivity. The started intent is stored in publishIntent before the screen is
        // built from it.
        classFragment.getView().findViewById(R.id.navigation_right_tv).performClick();
        popup().findViewById(entry).performClick();
        publishIntent = shadowOf(host).getNextStartedActivity();
        assertEquals(PublishNewsActivity.class.getName(), publishIntent.getComponent().getClassName());
        return Robolectric.buildActivity(PublishNewsActivity.class, publishIntent).setup().visible().get();
    }

    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_publish_news)).setText(text);
    }

    private static void send(Activity activity) {
        activity.findViewById(R.id.navigation_right_tv).performClick();
    }

    private JsonObject newest() {
        // The server lists posts newest first, so index 0 is the latest post; this fails if the
        // list is empty.
        return server.list("class", "posts").get(0).getAsJsonObject();
    }

    /** Waits for the queued post to be uploaded and posted, then for the feed to show it first */
    private View postedToFeed(String content) {
        // Waits twice because the post reaches the server before the feed reloads. Row 0 may not
        // exist yet, hence the null check.
        TestSupport.waitFor(() -> content.equals(StubServer.str(newest(), "content")));
        TestSupport.waitFor(() -> {
            RecyclerView.ViewHolder row = feed.findViewHolderForAdapterPosition(0);
            return row != null && content.equals(text(row.itemView, R.id.tv_class_news_content));
        });
        return feed.findViewHolderForAdapterPosition(0).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the whole response body; used to compare what the file host stores with the files that
     * were picked.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The screen and the popup showing over it, into target/screens/NAME.png */
    private static void shot(Activity activity, String name) throws Exception {
        // Idles the main looper ten times for 50 ms, 500 ms in all, so popups and layout settle
        // before drawing. The popup is drawn after moving the canvas to its on-screen location, so
        // it lands where it shows over the screen.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            View content = popup.getContentView().getRootView();
            int[] at = new int[2];
            content.getLocationOnScreen(at);
            canvas.translate(at[0], at[1]);
            content.draw(canvas);
        }
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Returns the first child fragment of ClassFragment that is not hidden, which is the current
     * tab's page, or null when all are hidden.
     */
    private Fragment shown() {
        for (Fragment f : classFragment.getChildFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    /**
     * The intro tab shows ClassIntroFragment, whose WebView loads the class_situation page for
     * class 301, and it shows the web back button; the contacts tab makes that button INVISIBLE
     * again. The expected tab line x of 120 is one third of the 360-wide screen with its three tab
     * buttons.
     */
    @Test
    public void classScreenTabsAndPublishChoice() throws Exception {
        openClass();
        assertEquals("大一班", text(classFragment.getView(), R.id.navigation_title));
        View webBack = classFragment.getView().findViewById(R.id.iv_web_back);

        classFragment.getView().findViewById(R.id.rbtn_class_intro).performClick();
        TestSupport.waitFor(() -> shown() instanceof ClassIntroFragment);
        assertEquals(View.VISIBLE, webBack.getVisibility());
        assertEquals(server.getBaseUrl() + "web/class_situation?cid=301",
                shadowOf((WebView) shown().getView().findViewById(R.id.wv_browser)).getLastLoadedUrl());
        assertEquals(120f, classFragment.getView().findViewById(R.id.tabline_class).getX(), 0.5f);
        classFragment.getView().findViewById(R.id.rbtn_class_contacts).performClick();
        TestSupport.waitFor(() -> shown() instanceof ClassContactsFragment);
        assertEquals(View.INVISIBLE, webBack.getVisibility());
        classFragment.getView().findViewById(R.id.rbtn_class_news).performClick();
        assertTrue(classFragment.getView().findViewById(R.id.rbtn_class_news).isSelected());

        // the upload icon opens the queue
        classFragment.getView().findViewById(R.id.iv_class_news_upload_state).performClick();
        assertEquals(MyBackUploadActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // the popup's two entries
        classFragment.getView().findViewById(R.id.navigation_right_tv).performClick();
        // The video entry starts an activity with type "3" and closes the popup; the image entry
        // opens the publish screen titled "发图文".
        shot(host, "class_publish_popup");
        popup().findViewById(R.id.tv_class_addvideo).performClick();
        Intent video = shadowOf(host).getNextStartedActivity();
        assertEquals("3", video.getStringExtra("type"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PublishNewsActivity images = publish(R.id.tv_class_addimage);
        assertEquals("发图文", text(images.getWindow().getDecorView(), R.id.navigation_title));
    }

    /**
     * A blank text is refused with a toast and posts nothing. Pressing back asks before leaving,
     * and the negative button keeps the screen open. A valid text is posted with ftype "0" and
     * activityid "0", and the screen finishes with RESULT_OK.
     */
    @Test
    public void textPostIsCheckedSentAndShownInTheFeed() throws Exception {
        openClass();
        int before = server.list("class", "posts").size();
        PublishNewsActivity activity = publish(R.id.tv_class_addimage);

        type(activity, "   ");
        send(activity);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.list("class", "posts").size());

        // leaving asks first; 否 stays
        activity.onBackPressed();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否放弃当前编辑？", shadowOf(leave).getTitle().toString());
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        type(activity, "今天天气很好");
        send(activity);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0", StubServer.str(newest(), "ftype"));
        assertEquals("0", StubServer.str(newest(), "activityid"));

        // the class screen takes the result and reloads the feed
        shadowOf(host).receiveResult(publishIntent, Activity.RESULT_OK,
                shadowOf(activity).getResultIntent());
        postedToFeed("今天天气很好");
    }

    /**
     * Text typed before recreate() survives into the rebuilt activity, and the sent post carries
     * it. screen.get() is read again after recreate() because it then returns the new instance.
     */
    @Test
    public void textTypedBeforeARotationIsSent() {
        openClass();
        classFragment.getView().findViewById(R.id.navigation_right_tv).performClick();
        popup().findViewById(R.id.tv_class_addimage).performClick();
        ActivityController<PublishNewsActivity> screen = Robolectric.buildActivity(PublishNewsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().visible();
        type(screen.get(), "转屏前写好的");
        screen.recreate();
        PublishNewsActivity activity = screen.get();
        send(activity);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("转屏前写好的", StubServer.str(newest(), "content"));
    }

    /**
     * The picker request is ImageFolderActivity with choose_type 2 and a max of 50. Paths come
     * back joined by commas, and the grid grows from the 1 cell it started with to 3.
     */
    @Test
    public void photoPostUploadsTwoImagesThenShowsInTheFeed() throws Exception {
        openClass();
        PublishNewsActivity activity = publish(R.id.tv_class_addimage);
        GridView grid = (GridView) activity.findViewById(R.id.gv_publish_news_image);
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageFolderActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(2, pick.getIntExtra("choose_type", 0));
        assertEquals(50, pick.getIntExtra("max", 0));
        File dir = Environment.getExternalStorageDirectory();
        File a = TestMedia.image(dir, "a.jpg");
        File b = TestMedia.image(dir, "b.png");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("choose_images", a.getPath() + "," + b.getPath()));
        assertEquals(3, grid.getAdapter().getCount());

        // a picture opens the viewer
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, scan.getIntExtra("position", -1));
        TestMedia.shot(activity, "screens/publish_image", 500);

        type(activity, "小朋友们画的画");
        send(activity);
        // Sending a photo post finishes the screen at once, without waiting for the upload, and
        // starts the MyBackUploadActivity queue.
        assertTrue(activity.isFinishing());
        Intent queue = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyBackUploadActivity.class.getName(), queue.getComponent().getClassName());
        Activity queueScreen = Robolectric.buildActivity(MyBackUploadActivity.class, queue).setup().visible().get();
        ImageView state = (ImageView) classFragment.getView().findViewById(R.id.iv_class_news_upload_state);

        // No result is delivered to the host here, yet the feed's new first row must appear. The
        // post has ftype "1" and two image URLs under FILE_HOST files/ieepfiles/, whose bytes
        // equal the picked files. The upload state icon ends on upload_ic10.
        View row = postedToFeed("小朋友们画的画");
        JsonObject post = newest();
        assertEquals("1", StubServer.str(post, "ftype"));
        String[] urls = StubServer.str(post, "imgs").split(",");
        assertEquals(2, urls.length);
        assertTrue(urls[0], urls[0].startsWith(AppConfig.FILE_HOST + "files/ieepfiles/"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), get(urls[0]));
        assertArrayEquals(Files.readAllBytes(b.toPath()), get(urls[1]));
        assertEquals(2, ((GridView) row.findViewById(R.id.gv_class_news_images)).getAdapter().getCount());
        assertEquals(R.drawable.upload_ic10, shadowOf(state.getDrawable()).getCreatedFromResId());

        // The queue's last task must read "已完成" with its progress bar at 100.
        ListView tasks = (ListView) queueScreen.findViewById(R.id.lv_back_upload);
        TestSupport.waitFor(() -> tasks.getChildCount() > 0);
        View last = tasks.getChildAt(tasks.getChildCount() - 1);
        assertEquals("已完成", text(last, R.id.tv_back_upload_status));
        assertEquals(100, ((ProgressBar) last.findViewById(R.id.pb_back_upload)).getProgress());
        TestMedia.shot(queueScreen, "screens/back_upload_queue", 500);
        TestMedia.shot(host, "screens/class_feed_after_photo_post", 1000);
    }

    /**
     * For a local video, item 1 of the add-video dialog opens VideoSelectedActivity. A rotation of
     * "0" is registered for the clip so the shadow MediaMetadataRetriever can answer for it. The
     * 1280x720 clip is posted with ftype "3" under files/and-ieep/ and comes back at 640x360, half
     * of each side. The vframe/jpg/offset/1 URL must answer too, checked only by its first byte.
     */
    @Test
    public void videoPostsTranscodedAndRecorded() throws Exception {
        openClass();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();

        // a local video: chosen, transcoded, uploaded
        PublishNewsActivity activity = publish(R.id.tv_class_addvideo);
        activity.findViewById(R.id.iv_add_video).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoSelectedActivity.class.getName(), pick.getComponent().getClassName());
        File clip = TestMedia.video(dir, "clip.mp4", 1280, 720, 2);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        Video video = new Video();
        video.setPath(clip.getPath());
        video.setWidth(1280);
        video.setHeight(720);
        video.setDuration(2000);
        video.setType("video/mp4");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("video_path", clip.getPath()).putExtra("video", video));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_video).getVisibility());
        TestMedia.shot(activity, "screens/publish_video", 300);
        type(activity, "户外活动视频");
        send(activity);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(MyBackUploadActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        postedToFeed("户外活动视频");
        String url = StubServer.str(newest(), "videoid");
        assertEquals("3", StubServer.str(newest(), "ftype"));
        assertTrue(url, url.startsWith(AppConfig.FILE_HOST + "files/and-ieep/"));
        assertEquals("640x360", TestMedia.size(write(get(url), "posted.mp4")));
        assertEquals((byte) 0xff, get(url + "?vframe/jpg/offset/1")[0]);

        // a recorded one goes up as it is
        activity = publish(R.id.tv_class_addvideo);
        // For a recorded video, item 0 opens RecordActivity, whose result carries the path and a
        // duration of 1000 ms. The file is uploaded byte for byte unchanged and shown in the feed
        // with its play button.
        activity.findViewById(R.id.iv_add_video).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        File recorded = TestMedia.video(dir, "rec.mp4", 480, 480, 1);
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent()
                .putExtra(EditorResult.EXTRA_PATH, recorded.getPath()).putExtra(EditorResult.EXTRA_DURATION, 1000L));
        type(activity, "录的小视频");
        send(activity);
        assertTrue(activity.isFinishing());
        View row = postedToFeed("录的小视频");
        assertArrayEquals(Files.readAllBytes(recorded.toPath()), get(StubServer.str(newest(), "videoid")));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_video_play).getVisibility());
    }

    /**
     * Writes downloaded bytes to external storage so TestMedia.size can read the video's
     * dimensions from a file.
     */
    private static File write(byte[] bytes, String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * The course words stay INVISIBLE until a course is chosen. The course popup lists three rows,
     * the last being "不同步"; choosing the first and confirming labels the selector "同步到：认识颜色".
     * Tapping the words twice appends them to the typed text only once, and the post carries
     * activityid 5001.
     */
    @Test
    public void courseSyncAddsTheCourseWordsOnce() throws Exception {
        openClass();
        PublishNewsActivity activity = publish(R.id.tv_class_addimage);
        TextView words = (TextView) activity.findViewById(R.id.tv_words);
        assertEquals(View.INVISIBLE, words.getVisibility());

        activity.findViewById(R.id.rlayout_select).performClick();
        TestSupport.waitFor(() -> {
            PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return w != null && w.isShowing();
        });
        ListView courses = (ListView) popup().findViewById(R.id.lv_courses);
        TestSupport.waitFor(() -> courses.getChildCount() == 3);
        assertEquals("不同步", text(courses.getChildAt(2), R.id.textview));
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        shot(activity, "publish_course_select");
        popup().findViewById(R.id.navigation_right_tv).performClick();
        assertEquals("同步到：认识颜色", text(activity.getWindow().getDecorView(), R.id.tv_select));
        assertEquals(View.VISIBLE, words.getVisibility());

        type(activity, "小朋友们：");
        words.performClick();
        words.performClick();
        assertEquals("小朋友们：今天我们认识了颜色", ((EditText) activity.findViewById(R.id.et_publish_news)).getText().toString());
        send(activity);
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("5001", StubServer.str(newest(), "activityid"));
    }

    /**
     * TestActivity starts uploading yey/temp.mp4 by itself when built. The log is cleared first so
     * only this run's lines are searched. The stored name must end in "_temp.mp4" with bytes equal
     * to the local file, and the screen must show 100% and a speed per second.
     */
    @Test
    public void testActivityUploadsAndReportsTheKey() throws Exception {
        File yey = new File(Environment.getExternalStorageDirectory(), "yey");
        yey.mkdirs();
        File file = TestMedia.video(yey, "temp.mp4", 320, 240, 1);
        ShadowLog.clear();
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().visible().get();
        String done = AppConfig.FILE_HOST + "files/";
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("TestActivity").stream().anyMatch(l -> l.msg.contains(done)));
        String log = ShadowLog.getLogsForTag("TestActivity").stream().filter(l -> l.msg.contains(done))
                .findFirst().get().msg;
        // The URL is taken as everything from FILE_HOST files/ to the end of the first
        // TestActivity log line that contains it.
        String url = log.substring(log.indexOf(done));
        assertTrue(url, url.endsWith("_temp.mp4"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), get(url));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.v_trans).getVisibility());
        assertEquals("上传中 100%", text(activity.getWindow().getDecorView(), R.id.tv_progress));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.tv_speed).endsWith("/秒"));
        TestMedia.shot(activity, "screens/test_upload", 200);
    }
}
