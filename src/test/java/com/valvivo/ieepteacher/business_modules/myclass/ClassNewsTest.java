/*
 * Exercises ClassNewsFragment, the class feed RecyclerView, inside a bare BaseActivity. Each
 * open() builds a new activity and fragment and replaces the activity, feed and list fields, so
 * calling it again reloads from the server and proves a change was stored. post() reads the same
 * post straight from the server's class posts list. row() scrolls a position into view before
 * reading its holder, and popup() and send() drive the comment box that the feed shows as a
 * PopupWindow. The last test checks CommentsAdapter on its own, fed with comments parsed by Gson.
 */
package com.valvivo.ieepteacher.business_modules.myclass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import android.support.v7.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valvivo.core.photo.imagescan.ImageScanActivity;
import com.valvivo.core.video.videoplayer.PLVideoTextureActivity;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.myclass.adaper.CommentsAdapter;
import com.valvivo.ieepteacher.business_modules.myclass.entity.Comment;
import com.valvivo.ieepteacher.business_modules.myclass.fragment.ClassNewsFragment;
import com.valvivo.ieepteacher.common.AppConfig;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.activity.BrowserActivity;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class feed in a plain screen, against the stand-in backend: paging, the tip, likes,
 * comments, replies, deletes (each seen again after a reload), photos, video and share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ClassNewsTest {

    private StubServer server;
    /**
     * Replaced on every open() call, so helpers always work on the most recently opened feed;
     * views kept from before a reopen belong to the discarded screen.
     */
    private BaseActivity activity;
    private ClassNewsFragment feed;
    private RecyclerView list;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.login();
        // MainActivity sets it at start; comment rows take their text size from it
        ScreenSizeHolder.setScreenSize(360, 640);
    }

    /** Opens (or reopens) the feed and waits for its first page */
    private void open() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        feed = new ClassNewsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();
        list = (RecyclerView) feed.getView().findViewById(R.id.recyclerView);
        // Waits only for a non-empty adapter; rows are laid out later, which row() handles.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    private View row(int position) {
        // A holder exists only for laid-out positions, so the list is scrolled there and the main
        // looper idled for 100 ms first. Without this, findViewHolderForAdapterPosition returns
        // null and the call fails.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds each comment's view straight from the adapter instead of reading children, so every
     * comment is read even if the inner ListView has not laid it out.
     */
    private List<String> comments(View row) {
        ListView lv = (ListView) row.findViewById(R.id.lv_class_comments);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            out.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
        }
        return out;
    }

    /**
     * Unlike comments(), this clicks a laid-out child, so index must be on screen within that
     * row's comment list.
     */
    private void clickComment(int position, int index) {
        ListView lv = (ListView) row(position).findViewById(R.id.lv_class_comments);
        lv.performItemClick(lv.getChildAt(index), index, index);
    }

    /**
     * Asserts that the latest popup is showing, so a closed, stale popup fails the test here
     * instead of being typed into.
     */
    private View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    /**
     * Types into the open reply box and taps send; popup() fails if the box is not open.
     */
    private void send(String content) {
        View reply = popup();
        ((EditText) reply.findViewById(R.id.et_reply)).setText(content);
        reply.findViewById(R.id.btn_reply_send).performClick();
    }

    /**
     * Returns null once the post with that twrid is gone from the server, which the delete test
     * waits on.
     */
    private JsonObject post(String twrid) {
        return StubServer.find(server.list("class", "posts"), "twrid", twrid);
    }

    /**
     * Draws the popup's root at the bitmap origin without moving the canvas, so an open popup
     * lands in the top-left corner of the shot rather than where it sits on screen.
     */
    private void save(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            popup.getContentView().getRootView().draw(canvas);
        }
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Smooth-scrolls to the last item and idles three seconds, so the scroll finishes and any page
     * request started at the end can complete.
     */
    private void scrollToEnd() {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Rows map to server posts: row 0 is video post 8003, row 1 is photo post 8002 with two images
     * and two comments, and row 2 is post 8001. The delete icon is hidden on row 0 and shown on
     * row 1.
     */
    @Test
    public void feedShowsTheSeededPostsAndPagesToTheEnd() throws Exception {
        open();
        // the first page (10 posts) and the footer
        assertEquals(11, list.getAdapter().getItemCount());
        View video = row(0);
        assertEquals("李老师", text(video, R.id.tv_class_news_name));
        assertEquals(View.GONE, video.findViewById(R.id.iv_class_news_delete).getVisibility());
        View photos = row(1);
        assertEquals("今天我们认识了颜色，孩子们找到了好多红色的东西", text(photos, R.id.tv_class_news_content));
        assertEquals(2, ((GridView) photos.findViewById(R.id.gv_class_news_images)).getAdapter().getCount());
        assertEquals("        小红爸爸", text(photos, R.id.tv_classnews_goods));
        assertEquals("2", text(photos, R.id.tv_class_news_comment));
        assertEquals(View.VISIBLE, photos.findViewById(R.id.iv_class_news_delete).getVisibility());
        row(0);
        save("class_news");

        scrollToEnd();
        // The first scroll to the end takes the count from 11 to 13, two more items from the next
        // page. A second scroll loads nothing and only shows the "没有更多了" toast.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertEquals(13, list.getAdapter().getItemCount());
        scrollToEnd();
        assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
    }

    /** The last onShow or onHide the feed's scroll listener called */
    private static String shownOrHidden() {
        // Keeps the last matching message by reducing each pair to its second element; returns
        // null if the fragment never logged either one.
        return ShadowLog.getLogsForTag("ClassNewsFragment").stream().map(l -> l.msg)
                .filter(m -> m.equals("onShow") || m.equals("onHide")).reduce((a, b) -> b).orElse(null);
    }

    /**
     * Scrolls down 30 steps of 30 px, 900 px in all, so the feed logs onHide. Scrolling back 15 px
     * is not yet enough; a further 15 px, 30 px up in all, makes it log onShow.
     */
    @Test
    public void scrollingDownHidesUntilScrolledBackUp() {
        open();
        row(0);
        for (int i = 0; i < 30; i++) {
            list.scrollBy(0, 30);
        }
        assertEquals("onHide", shownOrHidden());
        list.scrollBy(0, -15);
        assertEquals("onHide", shownOrHidden());
        list.scrollBy(0, -15);
        assertEquals("onShow", shownOrHidden());
    }

    /**
     * The tip appears only after its request returns, hence the wait. Its link is built on
     * AppConfig.MAIN_GATEWAY rather than the server's base URL, with class id 301.
     */
    @Test
    public void tipOpensTheChildrenNotLoggedIn() {
        open();
        View tip = feed.getView().findViewById(R.id.rlayout_classnews_tip);
        TestSupport.waitFor(() -> tip.getVisibility() == View.VISIBLE);
        assertEquals("上周没有登录的小朋友2人，点击查看明细", text(tip, R.id.tv_classnews_tip));
        tip.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AppConfig.MAIN_GATEWAY + "web/nologon?cid=301", next.getStringExtra("url"));
    }

    /**
     * Liking marks the button selected at once, and the test then waits for the server's likers
     * array to change. Each reopen checks that the liker name and the selected state, and later
     * their removal, come back from the server.
     */
    @Test
    public void likeAndUnlikeShowAfterReload() {
        open();
        row(2).findViewById(R.id.tv_class_news_good).performClick();
        assertTrue(row(2).findViewById(R.id.tv_class_news_good).isSelected());
        TestSupport.waitFor(() -> post("8001").getAsJsonArray("likers").size() == 1);

        open();
        assertEquals("        王丽", text(row(2), R.id.tv_classnews_goods));
        assertTrue(row(2).findViewById(R.id.tv_class_news_good).isSelected());
        row(2).findViewById(R.id.tv_class_news_good).performClick();
        TestSupport.waitFor(() -> post("8001").getAsJsonArray("likers").size() == 0);

        open();
        assertEquals(View.GONE, row(2).findViewById(R.id.rlayout_classnews_goods).getVisibility());
        assertFalse(row(2).findViewById(R.id.tv_class_news_good).isSelected());
    }

    /**
     * Comments on row 2 (post 8001), then replies to the first comment of row 1 (post 8002), whose
     * two comments grow to three. The reply box's hint names the comment's author. After a reload
     * the reply reads author, "回复", target, then the text.
     */
    @Test
    public void commentAndReplyShowAfterReload() throws Exception {
        open();
        row(2).findViewById(R.id.tv_class_news_comment).performClick();
        // an empty comment is not sent
        send("  ");
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        send("周五见");
        // the box closes once the comment is in
        TestSupport.waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(1, post("8001").getAsJsonArray("comments").size());

        // someone else's comment offers only 回复, addressed to its author
        clickComment(1, 0);
        View selector = popup();
        assertEquals(View.GONE, selector.findViewById(R.id.btn_classnews_comment_delete).getVisibility());
        selector.findViewById(R.id.btn_classnews_comment_reply).performClick();
        assertEquals("@小明妈妈", ((EditText) popup().findViewById(R.id.et_reply)).getHint().toString());
        save("class_news_reply");
        send("谢谢支持");
        TestSupport.waitFor(() -> post("8002").getAsJsonArray("comments").size() == 3);

        open();
        assertEquals(Arrays.asList("王丽：周五见"), comments(row(2)));
        assertEquals(Arrays.asList("小明妈妈：孩子回家说了好多颜色", "王丽回复小明妈妈：小明今天表现很棒",
                "王丽回复小明妈妈：谢谢支持"), comments(row(1)));
    }

    /**
     * Deleting one's own comment goes through the comment menu with no confirmation and leaves
     * post 8002 with one comment. Deleting a post asks first.
     */
    @Test
    public void deletingOwnCommentAndPostShowsAfterReload() {
        open();
        // one's own comment offers only 删除
        clickComment(1, 1);
        View selector = popup();
        assertEquals(View.GONE, selector.findViewById(R.id.btn_classnews_comment_reply).getVisibility());
        selector.findViewById(R.id.btn_classnews_comment_delete).performClick();
        TestSupport.waitFor(() -> post("8002").getAsJsonArray("comments").size() == 1);
        TestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));

        row(2).findViewById(R.id.iv_class_news_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认删除这条动态？", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> post("8001") == null);

        open();
        assertEquals(Arrays.asList("小明妈妈：孩子回家说了好多颜色"), comments(row(1)));
        // Post 8001 is gone, so the post that followed it moves up into row 2.
        assertEquals("下周一开始穿秋季园服，请家长提前准备", text(row(2), R.id.tv_class_news_content));
    }

    /**
     * Opens the second image of post 8002 in ImageScanActivity, passing its position and the full
     * image URL list. It then plays the video of post 8003 and shares post 8002 with its text and
     * a share link whose key is not checked.
     */
    @Test
    public void photosVideoAndShareOpenTheirScreens() {
        open();
        GridView grid = (GridView) row(1).findViewById(R.id.gv_class_news_images);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, scan.getIntExtra("position", -1));
        assertEquals(server.getBaseUrl() + "files/img/post8002b.png",
                ((List<?>) scan.getSerializableExtra("imagelist")).get(1));

        row(0).findViewById(R.id.iv_video_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PLVideoTextureActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "files/video/post8003.mp4", play.getStringExtra("videoPath"));

        row(1).findViewById(R.id.iv_share).performClick();
        // Takes the last OnekeyShare recorded by getShared(), the one the share button just built.
        List<OnekeyShare> shared = OnekeyShare.getShared();
        OnekeyShare share = shared.get(shared.size() - 1);
        assertEquals("今天我们认识了颜色，孩子们找到了好多红色的东西", share.getText());
        assertTrue(share.getUrl().startsWith(server.getBaseUrl() + "share/wx_share_twitter?id=8002&key="));
    }

    /**
     * A plain comment, whose touid is "-1", reads author, colon, text. A reply reads author, "回复",
     * target, colon, text, and both names get a ForegroundColorSpan.
     */
    @Test
    public void commentTextNamesTheReplyTarget() {
        Gson gson = new Gson();
        List<Comment> data = Arrays.asList(
                gson.fromJson("{\"realname\":\"李\",\"touid\":\"-1\",\"torealname\":\"\",\"content\":\"好\"}", Comment.class),
                gson.fromJson("{\"realname\":\"李\",\"touid\":\"20001\",\"torealname\":\"李\",\"content\":\"嗯\"}", Comment.class));
        CommentsAdapter adapter = new CommentsAdapter(RuntimeEnvironment.getApplication(), data);
        assertEquals("李：好", ((TextView) adapter.getView(0, null, null)).getText().toString());
        Spanned reply = (Spanned) ((TextView) adapter.getView(1, null, null)).getText();
        assertEquals("李回复李：嗯", reply.toString());
        // both names coloured, the target found after the author's name
        ForegroundColorSpan[] spans = reply.getSpans(0, reply.length(), ForegroundColorSpan.class);
        // Author and target are both "李" here, so the target's span must start at index 3, after
        // "李回复", and not at 0 where the same name first appears.
        assertEquals(2, spans.length);
        assertEquals(Color.parseColor("#284767"), spans[1].getForegroundColor());
        assertEquals(3, reply.getSpanStart(spans[1]));
    }
}
