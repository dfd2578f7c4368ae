/*
 * Drives the wallet screens in Robolectric against a StubServer that is started and logged into
 * before each test, and checks what the screens show against that server's seeded data. Reward
 * counts are derived from server.list("reward", ...) rather than written out, while the balance
 * and packet-count strings are fixed. The helpers count list rows without header and footer views,
 * tap the load-more footer, and draw a decor view into a PNG under target. The withdrawal tests
 * open WithdrawActivity from the intent the wallet started, then build the wallet again to read
 * the server's updated balance and records.
 */
package com.valvivo.ieepteacher.business_modules.mymoney;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.TestSupport;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MonthMoneyActivity;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MyMoneyActivity;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.MyRedbagActivity;
import com.valvivo.ieepteacher.business_modules.mymoney.activity.WithdrawActivity;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wallet jobs run from their screens against the stand-in backend (seed: balance 186.50 from 15 red
 * packets, 11 withdrawal records).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WalletTest {

    /**
     * A new server per test from setUp; the tests read its seeded lists, and one replaces a
     * handler through on().
     */
    private StubServer server;

    @Before
    public void setUp() {
        // The server is started before login, so each test begins with a new server and a
        // logged-in user.
        server = TestSupport.startServer();
        TestSupport.login();
    }

    @Test
    public void thisMonthTotalAndRecords() {
        // setup().visible() takes the activity to resumed with its window attached, which the
        // later snap and recreate() rely on.
        ActivityController<MyMoneyActivity> controller = Robolectric.buildActivity(MyMoneyActivity.class).setup().visible();
        MyMoneyActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.lv_detail);
        // The expected count comes from the server: rewardsOf counts the rewards whose adddate
        // starts with the current year-month, so it changes with the month the test runs in.
        int thisMonth = rewardsOf(TimeUtil.getCurrentTimeYM());
        // The thisMonth > 0 part keeps the wait from being met by an empty list when no seeded
        // reward falls in the current month.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == thisMonth && thisMonth > 0);
        assertEquals("我的钱包", text(activity, R.id.navigation_title));
        assertEquals("186.50", text(activity, R.id.tv_total));
        assertEquals("共收到15个红包", text(activity, R.id.tv_count));
        assertEquals(thisMonth, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_tip).getVisibility());
        snap(activity.getWindow().getDecorView(), "wallet_month");

        // turned (recreated with its saved state): one month page, not a new one over the restored one
        controller.recreate();
        ListView again = controller.get().findViewById(R.id.lv_detail);
        TestSupport.waitFor(() -> again.getAdapter().getCount() == thisMonth);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void pointsWording() {
        // reward_contents is stored before the activity is built, so it is already in place when
        // the screen reads it; it switches the wording from money to points.
        SharedPreferencesHelper.getInstance(AppContext.getInstance()).setString("reward_contents", "答题得积分");
        MyMoneyActivity activity = Robolectric.buildActivity(MyMoneyActivity.class).setup().visible().get();
        ListView list = activity.findViewById(R.id.lv_detail);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("我的积分", text(activity, R.id.navigation_title));
        assertEquals("积分历史", text(activity, R.id.rbtn_history));
        assertEquals("获得积分", text(activity, R.id.textView));
        // INVISIBLE rather than GONE, so tv_count still takes up its space in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_count).getVisibility());
        // measure(0, 0) passes UNSPECIFIED specs (0 means UNSPECIFIED with size 0) before a row is
        // built through the adapter.
        list.measure(0, 0);
        View row = list.getAdapter().getView(0, null, list);
        // In points wording the first row's amount reads "12", with no two-decimal money format.
        assertEquals("12", ((TextView) row.findViewById(R.id.tv_luckymoney_item_money)).getText().toString());
    }

    @Test
    public void monthHistoryAndOneMonthDetail() {
        MyMoneyActivity activity = Robolectric.buildActivity(MyMoneyActivity.class).setup().visible().get();
        activity.findViewById(R.id.rbtn_history).performClick();
        // The LinkedHashSet keeps each distinct yyyy-MM prefix once, in server order; its size is
        // the expected number of history rows, so rewards dated in three different months give
        // three rows.
        Set<String> months = new LinkedHashSet<String>();
        for (JsonElement e : server.list("reward", "rewards")) {
            months.add(StubServer.str(e.getAsJsonObject(), "adddate").substring(0, 7));
        }
        // lv_history exists only once the history page is shown, so the null check has to come
        // first.
        TestSupport.waitFor(() -> activity.findViewById(R.id.lv_history) != null
                && ((ListView) activity.findViewById(R.id.lv_history)).getAdapter().getCount() == months.size());
        ListView history = activity.findViewById(R.id.lv_history);
        assertEquals(months.size(), history.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.rbtn_history).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_tip).getVisibility());
        snap(activity.getWindow().getDecorView(), "wallet_history");

        // the oldest month: 优秀教师奖励 250.00 only
        int last = history.getAdapter().getCount() - 1;
        // The row is built through the adapter rather than taken from the screen, so it works even
        // when the last month is scrolled out of view.
        View row = history.getAdapter().getView(last, null, history);
        String month = ((TextView) row.findViewById(R.id.tv_history_month)).getText().toString();
        assertEquals("250.00", ((TextView) row.findViewById(R.id.tv_history_money)).getText().toString());
        // Under Robolectric the item click only records the started intent; the detail activity is
        // then built from that intent so it gets the same extras.
        history.performItemClick(row, last, last);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<MonthMoneyActivity> controller = Robolectric.buildActivity(MonthMoneyActivity.class, intent).setup().visible();
        MonthMoneyActivity detail = controller.get();
        ListView list = detail.findViewById(R.id.lv_detail);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(month + "收入", text(detail, R.id.navigation_title));
        // The row's own month text is used as the prefix, so the label's format has to match the
        // start of adddate.
        assertEquals(rewardsOf(month), list.getAdapter().getCount());
        assertEquals(View.GONE, detail.findViewById(R.id.layout).getVisibility());
        snap(detail.getWindow().getDecorView(), "wallet_month_detail");

        // turned: the restored detail only
        controller.recreate();
        // This is the same restore check as for MyMoneyActivity: exactly one fragment after
        // recreate.
        ListView again = controller.get().findViewById(R.id.lv_detail);
        TestSupport.waitFor(() -> again.getAdapter().getCount() > 0);
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void redPacketsAndWithdrawalRecordsPageToTheEnd() {
        MyRedbagActivity activity = Robolectric.buildActivity(MyRedbagActivity.class).setup().visible().get();
        ListView list = activity.findViewById(R.id.lv_luckymoney);
        // rows() counts only the wrapped adapter, so 10 means the first page of data, without the
        // header and footer.
        TestSupport.waitFor(() -> rows(list) == 10);
        assertEquals("186.50", text(activity, R.id.tv_luckmoney));
        assertEquals("共收到15个红包", text(activity, R.id.tv_luckmoney_detail));
        snap(activity.getWindow().getDecorView(), "wallet_redbag");
        // The second tap brings all 15 packets; the third finds nothing more, and the screen shows
        // a toast instead.
        loadMore(list);
        TestSupport.waitFor(() -> rows(list) == 15);
        assertEquals(15, rows(list));
        loadMore(list);
        assertEquals("没有更多数据了...", ShadowToast.getTextOfLatestToast());

        // The withdrawal tab reuses the same ListView. getCount() includes headers and footers, so
        // more than 12 with 10 data rows means at least three extra views are attached.
        activity.findViewById(R.id.rbtn_redbag_withdraw_record).performClick();
        TestSupport.waitFor(() -> rows(list) == 10 && list.getAdapter().getCount() > 12);
        loadMore(list);
        TestSupport.waitFor(() -> rows(list) == 11);
        assertEquals(11, rows(list));
        // The toast is reset so the check below sees a new toast, not the one left over from the
        // red-packet list.
        ShadowToast.reset();
        loadMore(list);
        assertEquals("没有更多数据了...", ShadowToast.getTextOfLatestToast());
        snap(activity.getWindow().getDecorView(), "wallet_withdraw_records");
    }

    @Test
    public void withdrawalRefusedInputsThenAccepted() {
        MyRedbagActivity wallet = Robolectric.buildActivity(MyRedbagActivity.class).setup().visible().get();
        ListView records = wallet.findViewById(R.id.lv_luckymoney);
        TestSupport.waitFor(() -> rows(records) == 10);
        // navigation_right_tv starts the withdrawal screen; its intent is checked for the target
        // class, then used to build that screen.
        wallet.findViewById(R.id.navigation_right_tv).performClick();
        Intent intent = shadowOf(wallet).getNextStartedActivity();
        assertEquals(WithdrawActivity.class.getName(), intent.getComponent().getClassName());
        WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class, intent).setup().visible().get();
        assertEquals("可提现金额: 186.50元", text(activity, R.id.withdraw_max_money));
        assertEquals("wang@example.com", text(activity, R.id.et_withdraw_account));
        snap(activity.getWindow().getDecorView(), "wallet_withdraw");

        // Each call fills both fields and expects a toast and no dialog. In order: no account, no
        // amount, a malformed amount, 186.51 above the 186.50 balance, and 49.99 below the 50
        // minimum.
        assertRefused(activity, "", "60", "请输入支付宝账号");
        assertRefused(activity, "li@example.com", "", "请输入金额");
        assertRefused(activity, "li@example.com", "6.0.0", "您输入的金额格式不合法");
        assertRefused(activity, "li@example.com", "186.51", "你的提现金额已经超出额度");
        assertRefused(activity, "li@example.com", "49.99", "每笔提现不得低于50元");
        // None of the refused attempts reached the server: it still holds the 11 seeded
        // withdrawals.
        assertEquals(11, server.list("reward", "withdrawals").size());

        // withdraw_all_money fills in the whole balance, which is then overwritten with 60.
        activity.findViewById(R.id.withdraw_all_money).performClick();
        assertEquals("186.50", text(activity, R.id.et_withdraw_money));
        ((EditText) activity.findViewById(R.id.et_withdraw_money)).setText("60");
        activity.findViewById(R.id.btn_withdraw).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("60", ((TextView) confirm.findViewById(R.id.tv_money)).getText().toString());
        confirm.findViewById(R.id.btn_confirm).performClick();
        // The completion dialog follows the confirm dialog once the server answers; waiting for a
        // different latest dialog keeps the assertions off the confirm dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        Dialog complete = ShadowDialog.getLatestDialog();
        assertEquals("提现申请已提交，审核通过后1-3个工作日到账",
                ((TextView) complete.findViewById(R.id.tv_message)).getText().toString());
        snap(complete.getWindow().getDecorView(), "wallet_withdraw_done");
        complete.findViewById(R.id.btn_cancel).performClick();
        // Cancel on the completion dialog also finishes the withdrawal screen.
        assertTrue(activity.isFinishing());

        // The new record heads the withdrawal records, under review, and the balance went down.
        MyRedbagActivity again = Robolectric.buildActivity(MyRedbagActivity.class).setup().visible().get();
        ListView list = again.findViewById(R.id.lv_luckymoney);
        TestSupport.waitFor(() -> rows(list) == 10);
        // 186.50 minus the 60 withdrawn is 126.50, read back from the server in a new wallet.
        assertEquals("126.50", text(again, R.id.tv_luckmoney));
        again.findViewById(R.id.rbtn_redbag_withdraw_record).performClick();
        TestSupport.waitFor(() -> rows(list) == 10 && list.getAdapter().getCount() > 12);
        // Position getHeaderViewsCount() skips the header rows to the first record; amounts are
        // shown with two decimals.
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("提现60.00元", ((TextView) first.findViewById(R.id.tv_luckymoney_item_project)).getText().toString());
        assertEquals("审核中", ((TextView) first.findViewById(R.id.tv_luckymoney_item_state)).getText().toString());
    }

    @Test
    public void withdrawalWithoutBalanceIsRefused() {
        // the summary comes without a balance: no amount is within the limit
        server.on("reward/getRewardSummary", req -> new JsonObject());
        MyRedbagActivity wallet = Robolectric.buildActivity(MyRedbagActivity.class).setup().visible().get();
        ListView records = wallet.findViewById(R.id.lv_luckymoney);
        TestSupport.waitFor(() -> rows(records) == 10);
        wallet.findViewById(R.id.navigation_right_tv).performClick();
        WithdrawActivity activity = Robolectric.buildActivity(WithdrawActivity.class,
                shadowOf(wallet).getNextStartedActivity()).setup().visible().get();
        // With no balance, even a valid 60 gets the over-limit toast.
        assertRefused(activity, "li@example.com", "60", "你的提现金额已经超出额度");
    }

    @Test
    public void moneyFormat() {
        // Accepted: an integer with no leading zero, or one with up to two decimals. Float.valueOf
        // throws if a string does not parse, so every accepted form is also a number.
        for (String ok : new String[]{"50", "120.5", "186.50", "0.05"}) {
            assertTrue(ok, Utils.isMoneyFormat(ok));
            Float.valueOf(ok);
        }
        // Refused: empty, a leading zero, three decimals, two points, a sign, a trailing point,
        // and text that is not digits.
        for (String bad : new String[]{"", "05", "1.234", "6.0.0", "-60", "60.", "六十"}) {
            assertFalse(bad, Utils.isMoneyFormat(bad));
        }
    }

    /**
     * Makes one withdrawal attempt that must be refused with the given toast text and must not
     * open a dialog.
     */
    private static void assertRefused(Activity activity, String account, String money, String toast) {
        // The reset makes getTextOfLatestToast null until this attempt's toast appears, which the
        // wait below depends on.
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.et_withdraw_account)).setText(account);
        ((EditText) activity.findViewById(R.id.et_withdraw_money)).setText(money);
        activity.findViewById(R.id.btn_withdraw).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Either no dialog at all or one that is not showing means the confirm dialog never
        // opened.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Counts the server's rewards whose adddate starts with the given prefix; a yyyy-MM prefix
     * counts every reward of that month.
     */
    private int rewardsOf(String month) {
        int n = 0;
        for (JsonElement e : server.list("reward", "rewards")) {
            JsonObject r = e.getAsJsonObject();
            if (StubServer.str(r, "adddate").startsWith(month)) {
                n++;
            }
        }
        return n;
    }

    /** Rows of the list's own adapter, without headers and footer */
    private static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // A missing adapter counts as zero rows; otherwise the cast relies on the ListView having
        // wrapped its adapter in a HeaderViewListAdapter.
        return adapter == null ? 0 : ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount();
    }

    /** Taps the load-more footer */
    private static void loadMore(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // The footer is the last adapter position; its view is built through getView and clicked,
        // then waitFor runs once with a condition that always holds.
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
        TestSupport.waitFor(() -> true);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void snap(View view, String name) {
        TestSupport.waitFor(() -> true);
        // The width is fixed at 720 px, which is 360dp at xhdpi's factor of 2. The height is the
        // view's own, or at most 1280 if it has not been laid out.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight() > 0 ? view.getHeight() : 1280, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // The bitmap takes the laid-out size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The image is written as target/NAME.png; any failure is rethrown unchecked so the test
        // fails.
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
