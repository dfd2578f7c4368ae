/*
 * Builds image folders on the emulated external storage with ffmpeg, then drives the folder picker
 * and the image viewer through their views and reads their result intents. Scanning and saving
 * finish later, so each check that depends on them waits with TestSupport.waitFor first.
 */
package com.valvivo.core.photo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.valvivo.core.R;
import com.valvivo.core.TestMedia;
import com.valvivo.core.photo.imagechooser.imageloader.ImageFolderActivity;
import com.valvivo.core.photo.imagescan.ImageScanActivity;
import com.valvivo.ieepteacher.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking images from the device's folders and viewing, deleting and saving them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /**
     * Builds the item's view from the adapter and fires the grid's item click with the position
     * also as id, as a tap would.
     */
    private static void click(GridView gv, int position) {
        gv.performItemClick(gv.getAdapter().getView(position, null, gv), position, position);
    }

    @Test
    public void imagesChosenFromFolderAndReturned() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        File other = new File(Environment.getExternalStorageDirectory(), "Pictures/.hidden");
        camera.mkdirs();
        other.mkdirs();
        // Camera gets three pictures, mixing jpg and png, so both kinds count.
        TestMedia.image(camera, "a.jpg");
        TestMedia.image(camera, "b.png");
        TestMedia.image(camera, "c.jpg");
        // Neither a hidden folder's picture nor a file that is no picture counts.
        TestMedia.image(other, "d.jpg");
        new File(camera, "notes.txt").createNewFile();

        // choose_type 2 picks several, at most 2.
        Intent intent = new Intent().putExtra("choose_type", 2).putExtra("max", 2).putExtra("save_dir", "/tmp");
        Activity activity = Robolectric.buildActivity(ImageFolderActivity.class, intent).setup().get();
        GridView gv = activity.findViewById(R.id.gv_images);
        // Waits for the background scan to fill the folder list.
        TestSupport.waitFor(() -> gv.getAdapter().getCount() > 0);
        // One entry, the Camera folder; tapping it switches the grid to its three images.
        assertEquals(1, gv.getAdapter().getCount());
        click(gv, 0);
        assertEquals(3, gv.getAdapter().getCount());
        TestMedia.shot(activity, "image_folder", 1500);

        // The third tap goes over max 2: it is refused with a toast, and the done label keeps 2/2.
        click(gv, 0);
        click(gv, 1);
        click(gv, 2);
        assertEquals("最多只能选择2张图片", ShadowToast.getTextOfLatestToast());
        TextView done = activity.findViewById(R.id.navigation_right_tv);
        assertEquals("完成(2/2)", done.getText().toString());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Chosen paths come back joined by commas.
        String chosen = shadowOf(activity).getResultIntent().getStringExtra("choose_images");
        assertEquals(2, chosen.split(",").length);
        for (String path : chosen.split(",")) {
            assertTrue(path, path.startsWith(camera.getPath()));
        }

        // One at a time: the tap returns it.
        Activity single = Robolectric.buildActivity(ImageFolderActivity.class, new Intent().putExtra("choose_type", 1)).setup().get();
        GridView gv1 = single.findViewById(R.id.gv_images);
        TestSupport.waitFor(() -> gv1.getAdapter().getCount() > 0);
        // choose_type 1 here: the first tap opens the folder and the second picks image 1, which
        // ends the screen with one path, hence a match with no comma.
        click(gv1, 0);
        click(gv1, 1);
        assertTrue(shadowOf(single).getResultIntent().getStringExtra("choose_images").matches("[^,]+"));
    }

    @Test
    public void imageListViewedAndOneDeleted() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        ArrayList<String> images = new ArrayList<>(Arrays.asList(TestMedia.image(dir, "a.jpg").getPath(),
                TestMedia.image(dir, "b.jpg").getPath(), TestMedia.image(dir, "c.jpg").getPath()));

        // View mode with a save folder: 保存 copies the shown image there.
        File saveDir = new File(dir, "saved");
        // type 1 is viewing; position 2 is the third image, so the title reads 3/3 as place over
        // count.
        Intent view = new Intent().putExtra("type", 1).putExtra("imagelist", images).putExtra("position", 2)
                .putExtra("savedir", saveDir.getPath());
        Activity viewer = Robolectric.buildActivity(ImageScanActivity.class, view).setup().get();
        TextView title = viewer.findViewById(R.id.navigation_title);
        assertEquals("3/3", title.getText().toString());
        TestMedia.shot(viewer, "image_scan", 1000);
        viewer.findViewById(R.id.navigation_right_tv).performClick();
        // The copy is written later, so the test waits for one file in the folder, then checks it
        // has the same byte length as c.jpg.
        TestSupport.waitFor(() -> saveDir.list() != null && saveDir.list().length == 1);
        assertEquals(new File(images.get(2)).length(), saveDir.listFiles()[0].length());

        // Edit mode: 删除 drops the shown image; closing returns what is left and what went.
        Intent edit = new Intent().putExtra("type", 2).putExtra("imagelist", new ArrayList<>(images)).putExtra("position", 1);
        Activity editor = Robolectric.buildActivity(ImageScanActivity.class, edit).setup().get();
        // Deleting b.jpg leaves two, shown at place 2 of 2.
        editor.findViewById(R.id.navigation_right_tv).performClick();
        assertEquals("2/2", ((TextView) editor.findViewById(R.id.navigation_title)).getText().toString());
        // Back ends the screen with RESULT_OK and two lists: the deleted paths and those left, in
        // order.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Arrays.asList(images.get(1)), result.getStringArrayListExtra("imagelist_delete"));
        assertEquals(Arrays.asList(images.get(0), images.get(2)), result.getStringArrayListExtra("imagelist_left"));
    }
}
