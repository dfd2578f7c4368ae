/*
 * Drives one background image-upload task end to end against the stub server. A task is queued
 * with two real photos and one missing path, and the second photo's copy is deleted so the run
 * pauses after the first upload. The copy is then restored, and a tap on the task's row in
 * MyBackUploadActivity resumes it. The manager's delegate records every status, so the test can
 * check the latest result and that progress never goes back. The postTwitter handler collects the
 * final form posts, and the first uploaded file is fetched back from the file host to check its
 * size.
 */
package com.valvivo.kindergaten.upload.BackUploads.Model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.core.TestMedia;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.kindergaten.upload.BackUploads.Activity.MyBackUploadActivity;
import com.valvivo.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The upload task's rules: its progress, a failure that pauses it with what is up kept (saved to
 * its file), a resume that sends only the rest, and the final post: the task's params with the
 * files' urls in order, the big image scaled down; a photo that cannot be read is left out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BackUploadTest {

    @Test
    public void progressFailureResumeAndFinalPost() throws Exception {
        StubServer server = TestSupport.startServer();
        TestSupport.login();
        // The postTwitter handler may run on a thread other than the test's, so its captures go
        // into a copy-on-write list.
        List<Map<String, String>> posted = new CopyOnWriteArrayList<Map<String, String>>();
        server.on("classgroup/postTwitter", req -> {
            posted.add(new HashMap<String, String>(req.params()));
            return null;
        });
        List<BackUploadResult> results = new ArrayList<BackUploadResult>();
        List<Float> progress = new ArrayList<Float>();
        BackUploadManager manager = BackUploadManager.getInstance();
        manager.setDelegate(status -> {
            results.add(status.result);
            progress.add(status.task.tmp_progress);
        });

        File dir = Environment.getExternalStorageDirectory();
        File big = new File(dir, "big.jpg");
        // A 2000x1000 photo is wider than what gets uploaded, so the end of the test can see it
        // scaled to 1280x640: both sides are multiplied by 0.64, which keeps the 2:1 shape.
        Bitmap bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(big)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File small = TestMedia.image(dir, "small.jpg");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", "10001");
        params.put("content", "画画");
        params.put("ftype", "1");
        // Left empty because the manager fills the param named by the "imgs" argument below with
        // the uploaded urls, comma-joined in file order.
        params.put("imgs", "");
        params.put("key", "YOUR_API_KEY");
        // a third photo was deleted before publishing: it cannot be copied, so it is left out
        manager.addImagesTask(null, "班级动态", new ArrayList<String>(Arrays.asList(big.getPath(), small.getPath(),
                        new File(dir, "deleted.jpg").getPath())),
                params, AppConfig.MAIN_GATEWAY + "classgroup/postTwitter", "imgs", "ieepfiles", "YOUR_UPLOAD_SECRET", false);
        // The task just added is taken as the pool's last one; its files 0 and 1 are the copies of
        // big.jpg and small.jpg, in the order given.
        List<BackUploadTask> tasks = manager.getPool().getTasks();
        BackUploadTask task = tasks.get(tasks.size() - 1);
        BackUploadFile first = task.array_files.get(0);
        BackUploadFile second = task.array_files.get(1);

        // the second copy is gone before its turn: the first goes up, then the task stops
        new File(second.file_url).delete();
        TestSupport.waitFor(() -> task.is_error_paused);
        assertEquals(BackUploadResult.Fail, results.get(results.size() - 1));
        assertTrue(first.upload_url.startsWith(AppConfig.FILE_HOST + "files/ieepfiles/"));
        assertNull(second.upload_url);
        // With one of two files done, progress is strictly between 0 and 1; on failure the message
        // shows the actual value.
        assertTrue(String.valueOf(task.tmp_progress), task.tmp_progress > 0 && task.tmp_progress < 1);
        assertTrue(posted.isEmpty());
        // A fresh task read back from task_file shows that the pause, the first url and the post
        // params reached disk before any resume.
        BackUploadTask saved = new BackUploadTask();
        assertTrue(saved.fromFile(task.task_file));
        assertTrue(saved.is_error_paused);
        assertEquals(first.upload_url, saved.array_files.get(0).upload_url);
        assertEquals("画画", saved.dict_post_params.get("content"));

        // the queue shows it stopped; a tap resumes it, sending only the second file (the first's copy is gone too)
        Files.copy(small.toPath(), new File(second.file_url).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Deleting the first copy shows the resume does not upload it again, since any retry of
        // that file would fail.
        new File(first.file_url).delete();
        MyBackUploadActivity screen = Robolectric.buildActivity(MyBackUploadActivity.class).setup().visible().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_back_upload);
        // The test takes the adapter's rows to be in pool order, so the row is the task's index in
        // the pool list.
        int row = tasks.indexOf(task);
        TextView status = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_back_upload_status);
        assertEquals("文件上传失败，点击重试", status.getText().toString());
        TestMedia.shot(screen, "screens/back_upload_failed", 300);
        // The click on the failed row is what restarts the task; no view is needed for it.
        list.performItemClick(null, row, row);
        TestSupport.waitFor(() -> task.is_all_finish);
        assertEquals(BackUploadResult.Post, results.get(results.size() - 1));
        // Every reported progress, across both the pause and the resume, must be no lower than the
        // one before it.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(1f, task.tmp_progress, 0f);

        // one post: the params as given, imgs = the urls in order
        assertEquals(1, posted.size());
        Map<String, String> post = posted.get(0);
        assertEquals(first.upload_url + "," + second.upload_url, post.get("imgs"));
        assertEquals("画画", post.get("content"));
        assertEquals("YOUR_API_KEY", post.get("key"));
        assertEquals("1", post.get("ftype"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The first file is fetched back from the file host, and only its bounds are decoded, to
        // check the scaled size.
        byte[] up = get(first.upload_url);
        BitmapFactory.decodeByteArray(up, 0, up.length, bounds);
        assertEquals(1280, bounds.outWidth);
        assertEquals(640, bounds.outHeight);
        // Once the task has finished, its saved state file is removed.
        assertFalse(new File(task.task_file).exists());
    }

    /**
     * Reads the whole body of a plain GET to url.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
