/*
 * Robolectric tests of the observation-record editor for activity 5001. In the first test, text,
 * image, audio and video rows are added and a seeded record is edited and deleted before saving.
 * The test then steps ObserveRecordTaskService by hand while TaskProgressActivity lists its tasks,
 * and finally checks the server's records, uploaded files and course counts. The second test
 * writes RecordItem rows into the local database directly, runs the service, and checks which
 * operate codes are sent, in what order, and what stays pending. The local table read through
 * XUtils3DbHelper is shared by the editor and the service: saving leaves rows marked with an
 * operate code, and the service sends them. The helpers drive RecyclerView rows, read the server
 * over HTTP, and draw screens to PNG files.
 */
package com.valvivo.ieepteacher.business_modules.teach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvivo.core.TestMedia;
import com.valvivo.core.audio.record.AudioRecordActivity;
import com.valvivo.core.photo.imagechooser.imageloader.ImageFolderActivity;
import com.valvivo.core.video.chooser.Video;
import com.valvivo.core.video.chooser.VideoSelectedActivity;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.teach.activity.AddObserveRecordActivity;
import com.valvivo.ieepteacher.business_modules.teach.entity.RecordItem;
import com.valvivo.ieepteacher.common.XUtils3DbHelper;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;
import com.valvivo.ieepteacher.taskmanager.ObserveRecordTaskService;
import com.valvivo.ieepteacher.taskmanager.TaskListener;
import com.valvivo.ieepteacher.taskmanager.activity.TaskProgressActivity;
import com.valvivo.ieepteacher.taskmanager.entity.Task;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Observation records edited on their screen, saved through ObserveRecordTaskService while
 * TaskProgressActivity shows the tasks, against the stand-in backend; and the operate rules: what
 * is added, updated, deleted and sent again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ObserveRecordTest {

    /**
     * A new server per test, started in setUp.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.login();
        // as MainActivity sets it when the app starts
        ScreenSizeHolder.setScreenSize(360, 640);
    }

    @Test
    public void addMoveDeleteSaveAndUpload() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // The media are real files, so the later byte comparisons of the uploaded image and the
        // transcoded video have something to compare against.
        File image = TestMedia.image(dir, "observe.png");
        File video = TestMedia.video(dir, "observe.mp4", 320, 240, 30);
        File audio = new File(dir, "observe.amr");
        Files.write(audio.toPath(), new byte[]{35, 33, 65, 77, 82, 10});
        // The player's duration comes from this registered info (2500 ms), not from the file; it
        // is shown as 3' further down.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(2500, 0));

        AddObserveRecordActivity a = open();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Position 0 is the header with the activity name; positions 1 and 2 are the two seeded
        // records.
        assertEquals("认识颜色", ((TextView) row(rv, 0).findViewById(R.id.tv_activity)).getText().toString());
        assertEquals("孩子们都能说出红黄蓝三种颜色", content(rv, 1));
        assertEquals("小组找颜色", content(rv, 2));

        // a text on top, an image picked (a cancelled pick first), a sound recorded after the last row
        row(rv, 0).findViewById(R.id.tv_text).performClick();
        ((EditText) row(rv, 1).findViewById(R.id.et_content)).setText("小组合作搭积木");
        row(rv, 0).findViewById(R.id.tv_pic).performClick();
        // A cancelled pick adds nothing: header plus three records is still 4.
        shadowOf(a).receiveResult(started(a, ImageFolderActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("取消", ShadowToast.getTextOfLatestToast());
        assertEquals(4, rv.getAdapter().getItemCount());
        row(rv, 0).findViewById(R.id.tv_pic).performClick();
        shadowOf(a).receiveResult(started(a, ImageFolderActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("choose_images", image.getPath()));
        // The add controls on the last record (position 4) put the recorded audio right after it.
        row(rv, 4).findViewById(R.id.tv_add_record).performClick();
        row(rv, 4).findViewById(R.id.iv_add_audio).performClick();
        shadowOf(a).receiveResult(started(a, AudioRecordActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("audio_path", audio.getPath()));
        // a local video on top
        row(rv, 0).findViewById(R.id.tv_video).performClick();
        // Item 1 of the video dialog leads to the local video chooser; its result carries a Video
        // with a size and a 30000 ms duration.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Video v = new Video();
        v.setPath(video.getPath());
        v.setWidth(320);
        v.setHeight(240);
        v.setDuration(30000);
        shadowOf(a).receiveResult(started(a, VideoSelectedActivity.class), Activity.RESULT_OK, new Intent().putExtra("video", v));
        // the first record is edited (and moved down by the new ones), the server's image deleted
        ((EditText) row(rv, 4).findViewById(R.id.et_content)).setText("孩子们都能说出五种颜色");
        // Position 5 is now the second seeded record; the delete only takes effect after confirm()
        // presses the dialog's positive button.
        row(rv, 5).findViewById(R.id.iv_delete).performClick();
        confirm();
        // The header plus the video, image, text, edited record and audio makes 6.
        assertEquals(6, rv.getAdapter().getItemCount());
        assertEquals("3'", ((TextView) row(rv, 5).findViewById(R.id.tv_audioduration)).getText().toString());
        shot(a, "observe_record_edit");

        // Saving finishes the editor and starts both TaskProgressActivity and the service. Neither
        // runs by itself here, so both are built from the recorded intents.
        a.findViewById(R.id.navigation_right_tv).performClick();
        assertTrue(a.isFinishing());
        Intent progress = started(a, TaskProgressActivity.class);
        Intent start = shadowOf(a).getNextStartedService();
        assertEquals("TASK_OBSERVE_RECORD", start.getStringExtra("handle_type"));
        TaskProgressActivity p = Robolectric.buildActivity(TaskProgressActivity.class, progress).setup().visible().get();
        ListView lv = p.findViewById(R.id.lv_tasks);
        // startCommand(0, 1) delivers the intent to onStartCommand with flags 0 and start id 1.
        Service service = Robolectric.buildService(ObserveRecordTaskService.class, start).create().startCommand(0, 1).get();

        // the video is transcoded first: its task shows progress before it ends
        boolean seen = false;
        long end = System.currentTimeMillis() + 60000;
        // The main looper is stepped one task at a time, so the task list can be laid out and read
        // between updates. An idle looper means the work is elsewhere, so the loop sleeps briefly.
        // The 60 s bound ends the loop if the service never stops itself.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            layout(p);
            if (!seen && lv.getChildCount() > 0
                    && ((TextView) lv.getChildAt(0).findViewById(R.id.tv_task_progress)).getText().toString().matches("[1-9]\\d*%")) {
                seen = true;
                shot(p, "observe_task_progress");
                assertEquals("视频转码", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_task_title)).getText().toString());
            }
        }
        assertTrue(seen);
        // Finished tasks are removed from the list, so an empty adapter means all of them ended.
        TestSupport.waitFor(() -> lv.getAdapter().getCount() == 0);
        assertEquals(0, lv.getAdapter().getCount());

        // the stand-in now holds exactly the edited records, in their order, with the media uploaded
        JsonArray records = records("5001");
        assertEquals(5, records.size());
        String files = server.getBaseUrl() + "files/observe/5001_";
        // Expected ctype by position: video 3, image 1, new text 0, edited record 0, audio 2.
        // orderno runs 1 to 5 with no gap left by the deleted record.
        String[] ctypes = {"3", "1", "0", "0", "2"};
        for (int i = 0; i < 5; i++) {
            JsonObject r = records.get(i).getAsJsonObject();
            assertEquals(ctypes[i], r.get("ctype").getAsString());
            assertEquals(i + 1, r.get("orderno").getAsInt());
        }
        assertTrue(body(records, 0).startsWith(files) && body(records, 0).endsWith(".mp4"));
        assertTrue(body(records, 1).startsWith(files));
        assertEquals("小组合作搭积木", body(records, 2));
        // The edited record keeps its server ID 9101, so it was updated in place rather than added
        // again.
        assertEquals("9101", records.get(3).getAsJsonObject().get("ID").getAsString());
        assertEquals("孩子们都能说出五种颜色", body(records, 3));
        assertTrue(body(records, 4).startsWith(files));
        // The image the server serves is byte-for-byte the picked file.
        try (InputStream in = new URL(body(records, 1)).openStream()) {
            assertArrayEquals(Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
        // the video sent is the transcoded one
        try (InputStream in = new URL(body(records, 0)).openStream()) {
            assertFalse(Arrays.equals(Files.readAllBytes(video.toPath()), in.readAllBytes()));
        }

        // the course's counts follow: 3 attachments, 2 texts
        JsonObject course = get("course/courseGetdetailV2?course_date=" + LocalDate.now()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("5001", course.get("ID").getAsString());
        assertEquals("3", course.get("cnt").getAsString());
        assertEquals("2", course.get("ccnt").getAsString());

        // opened again, nothing is pending: the stand-in's records show
        AddObserveRecordActivity again = open();
        RecyclerView rv2 = again.findViewById(R.id.recyclerView);
        // The header plus the five saved records; the edited text is at position 4, after the
        // video, image and new text.
        assertEquals(6, rv2.getAdapter().getItemCount());
        assertEquals("孩子们都能说出五种颜色", content(rv2, 4));
        rv2.scrollToPosition(0);
        TestMedia.shot(again, "observe_record_saved", 1000);
    }

    @Test
    public void operateRules() throws Exception {
        // an edit in place and a delete are only written locally; the local copy shows until they are sent
        AddObserveRecordActivity a = open();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        ((EditText) row(rv, 1).findViewById(R.id.et_content)).setText("孩子们都能说出四种颜色");
        // Position 2 is record 9102, the one deleted here.
        row(rv, 2).findViewById(R.id.iv_delete).performClick();
        confirm();
        a.findViewById(R.id.navigation_right_tv).performClick();
        // After saving, the in-place edit carries operate "4" and the delete "3". The server still
        // holds both records, while reopening shows only the header and the edited one, read from
        // the local rows.
        RecordItem edited = local("9101");
        assertEquals("4", edited.getOperate());
        assertEquals("孩子们都能说出四种颜色", edited.getBody());
        assertEquals("3", local("9102").getOperate());
        assertEquals(2, records("5001").size());
        assertEquals(2, ((RecyclerView) open().findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // two new records: an empty text (the stand-in refuses it) and an image already on the file host
        String uploaded = server.getBaseUrl() + "files/img/record9102.png";
        // These rows have no recordid and carry operate "2", which marks an add; orderno 3 and 4
        // place them after the two existing records. The empty body is the one the server refuses.
        RecordItem empty = newItem("0", "", "2", 3);
        RecordItem image = newItem("1", uploaded, "1", 4);
        XUtils3DbHelper.getDB().save(empty);
        XUtils3DbHelper.getDB().save(image);

        // Each event is begin, success or failure, then the task type and content. All four tasks
        // have type 1; image tasks show "图片" as content, and the empty text shows nothing.
        List<String> events = runService();
        // in orderno order: the update, the delete, the refused add, the add without an upload
        assertEquals("[begin 1 孩子们都能说出四种颜色, success 1 孩子们都能说出四种颜色, begin 1 图片, success 1 图片, "
                + "begin 1 , failure 1 , begin 1 图片, success 1 图片]", events.toString());
        JsonArray records = records("5001");
        assertEquals(2, records.size());
        assertEquals("孩子们都能说出四种颜色", body(records, 0));
        assertEquals(uploaded, body(records, 1));
        // Once the delete is sent, its local row is gone, so local() returns null.
        assertEquals(null, local("9102"));
        RecordItem added = local(records.get(1).getAsJsonObject().get("ID").getAsString());
        // A sent add is stored locally under its new server ID with operate "0" and state 1.
        assertEquals("0", added.getOperate());
        assertEquals(1, added.getState());
        // Any row whose operate is not "0" is still pending; only the refused add is left, still
        // marked "2".
        List<RecordItem> pending = XUtils3DbHelper.getDB().selector(RecordItem.class).where("operate", "!=", "0").findAll();
        assertEquals(1, pending.size());
        assertEquals("2", pending.get(0).getOperate());

        // started again, only the refused record is sent, once it has content
        pending.get(0).setBody("补上的记录");
        XUtils3DbHelper.getDB().saveOrUpdate(pending.get(0));
        assertEquals("[begin 1 补上的记录, success 1 补上的记录]", runService().toString());
        assertEquals("补上的记录", body(records("5001"), 1));
        assertEquals(3, records("5001").size());
    }

    private AddObserveRecordActivity open() {
        // open() builds the editor for activity 5001 and waits until the RecyclerView has an
        // adapter before any row is read.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddObserveRecordActivity.class).putExtra("activityId", "5001");
        AddObserveRecordActivity a = Robolectric.buildActivity(AddObserveRecordActivity.class, intent).setup().visible().get();
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> rv.getAdapter() != null);
        return a;
    }

    /** The laid-out row at an adapter position (0 = header) */
    private static View row(RecyclerView rv, int position) {
        // Idling before the scroll applies pending adapter changes; idling after lays the row out,
        // so findViewHolderForAdapterPosition finds a holder.
        shadowOf(Looper.getMainLooper()).idle();
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** 确定 on the delete dialog */
    private static void confirm() {
        // After pressing the positive button of the latest alert dialog, the looper is idled so
        // the removal reaches the adapter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String content(RecyclerView rv, int position) {
        return ((EditText) row(rv, position).findViewById(R.id.et_content)).getText().toString();
    }

    private static Intent started(Activity a, Class<?> target) {
        // Checks the class of the next started activity and returns its intent, for receiveResult
        // or for building the activity.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The stand-in's records of an activity, as the screen loads them */
    private JsonArray records(String activityId) throws Exception {
        return get("course/courseActivityAssessGetModel?activity_id=" + activityId).getAsJsonObject().getAsJsonArray("course_assess");
    }

    /** The result of a stand-in call */
    private JsonElement get(String call) throws Exception {
        try (InputStream in = new URL(server.getBaseUrl() + call).openStream()) {
            // The whole response is read as UTF-8, parsed as an object, and only its "result"
            // member is returned.
            return server.gson().fromJson(new String(in.readAllBytes(), "UTF-8"), JsonObject.class).get("result");
        }
    }

    private static String body(JsonArray records, int i) {
        return records.get(i).getAsJsonObject().get("body").getAsString();
    }

    private static RecordItem local(String id) throws Exception {
        // Looks the row up by recordid; the result is null when no local row has that ID, as with
        // a delete that has been sent.
        List<RecordItem> list = XUtils3DbHelper.getDB().selector(RecordItem.class).where("recordid", "=", id).findAll();
        return list.isEmpty() ? null : list.get(0);
    }

    private static RecordItem newItem(String ctype, String body, String operate, int orderno) {
        RecordItem item = new RecordItem();
        item.setActivity_id("5001");
        item.setCtype(ctype);
        item.setBody(body);
        item.setOperate(operate);
        item.setOrderno(orderno);
        return item;
    }

    /** Runs the service to its end and gives what it told its listener */
    private static List<String> runService() {
        final List<String> events = new ArrayList<>();
        // The listener is set statically on the service class, so each run replaces the earlier
        // one. Progress is ignored, which keeps the event list independent of timing.
        ObserveRecordTaskService.setTaskListener(new TaskListener() {
            @Override
            public void onTaskBegin(Task task) {
                events.add("begin " + task.getType() + " " + task.getContent());
            }

            @Override
            public void onTaskProgress(Task task, int progress) {
            }

            @Override
            public void onTaskSuccess(Task task) {
                events.add("success " + task.getType() + " " + task.getContent());
            }

            @Override
            public void onTaskFailure(Task task) {
                events.add("failure " + task.getType() + " " + task.getContent());
            }
        });
        // The intent carries the same handle_type extra the editor sends when saving.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ObserveRecordTaskService.class)
                .putExtra("handle_type", "TASK_OBSERVE_RECORD");
        ServiceController<ObserveRecordTaskService> service = Robolectric.buildService(ObserveRecordTaskService.class, start)
                .create().startCommand(0, 1);
        // The wait lasts until the service stops itself, after which all its listener events are
        // in the list.
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return events;
    }

    private static View layout(Activity a) {
        View decor = a.getWindow().getDecorView();
        // The decor is measured again at its current window size with EXACTLY specs, so views
        // changed by list updates are laid out before they are read or drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        return decor;
    }

    /** Lays the screen out as it is now and draws it into target/NAME.png */
    private static void shot(Activity a, String name) throws Exception {
        View decor = layout(a);
        // The bitmap takes the decor's size and receives the drawing; it is written as a PNG under
        // target.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
