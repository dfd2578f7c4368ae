/*
 * Exercises the app's base layer under Robolectric by building real BaseActivity screens and then
 * reading back the process-wide singletons they touch. AppManager's screen stack, AppContext's
 * current context and the SharedPreferencesHelper store all outlive a single test, so the stack is
 * emptied before every test. Each test drives one public entry point and checks the visible
 * outcome, such as digests, stored preferences, finishing flags, popup visibility, footer
 * visibility or callbacks recorded in local lists.
 */
package com.valvivo.ieepteacher.common;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.valvivo.core.util.AppManager;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.common.entity.Account;
import com.valvivo.ieepteacher.util.AppUtils;
import com.valvivo.ieepteacher.widget.CustomRecyclerViewAdapter;
import com.valvivo.ieepteacher.widget.MyReplyLayout;
import com.valvivo.ieepteacher.widget.UpdateInfoDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the app's base layer that every screen rests on: request and password digests, the
 * stored account, the screen stack, UI refresh delivery, popups, the list footer and the update
 * prompt's "skip this version".
 */
@RunWith(RobolectricTestRunner.class)
public class CommonBaseTest {

    @Before
    public void emptyStack() {
        // AppManager is a singleton, so screens built by an earlier test would otherwise still sit
        // below the top and change what finishActivitiesBelowTop and currentActivity return here.
        AppManager.getAppManager().finishAllActivity();
    }

    @Test
    public void digests() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", AppUtils.Md5("123456"));
        // The two spellings are compared with each other rather than with a fixed value, so
        // callers can use either one only as long as both keep producing the same digest.
        assertEquals(AppUtils.Md5("1.0YOUR_SIGN_SALT"), AppUtils.md5("1.0YOUR_SIGN_SALT"));
        // sha1(md5 hex): the form the backend stores passwords in
        assertEquals("10470c3b4b1fed12c3baac014be15fac67c6e815", AppUtils.getShaMD5("123456"));
        // Version name and gateway are pinned to the test build, so a change in build
        // configuration fails here first.
        assertEquals("1.0", AppUtils.getVersionName());
        assertEquals("http://127.0.0.1:8480/", AppConfig.MAIN_GATEWAY);
    }

    @Test
    public void savedAccountBelongsToCurrentUser() {
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(AppContext.getInstance());
        // A fresh app reports uid "0", which the rest of this test treats as nobody logged in.
        assertEquals("0", AppContext.getInstance().getCurrentUid());
        Account account = new Gson().fromJson("{\"uid\":\"10001\",\"cid\":\"301\",\"realname\":\"王丽\",\"hide_Reward\":\"1\"}", Account.class);
        SharedPreferencesHelper.saveAccountInfo(account);
        // Saving alone is not enough: while the "userid" preference is still "0", getAccount
        // returns null even though account 10001 was just stored.
        assertNull(SharedPreferencesHelper.getAccount());

        prefs.setString("userid", "10001");
        // Once "userid" holds the same uid as the saved account, the stored fields come back
        // through the getters, including hide_Reward.
        Account back = SharedPreferencesHelper.getAccount();
        assertEquals("王丽", back.getRealname());
        assertEquals("301", back.getCid());
        assertEquals("1", back.getHide_Reward());

        // logout resets userid to "0": no account any more
        prefs.setString("userid", "0");
        assertNull(SharedPreferencesHelper.getAccount());
    }

    @Test
    public void screensJoinAndLeaveTheStack() {
        // Each setup() runs the activity lifecycle, so every BaseActivity joins AppManager's stack
        // in build order, and the last one built becomes AppContext's context (checked on the next
        // line but one).
        ActivityController<BaseActivity> loading = Robolectric.buildActivity(BaseActivity.class).setup();
        ActivityController<BaseActivity> login = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity main = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertSame(main, AppContext.getContext());

        // This only marks the lower screens as finishing, and Robolectric does not destroy them by
        // itself, so the test destroys them before asking for currentActivity.
        AppManager.getAppManager().finishActivitiesBelowTop();
        assertTrue(loading.get().isFinishing() && login.get().isFinishing());
        assertFalse(main.isFinishing());
        loading.destroy();
        login.destroy();
        assertSame(main, AppManager.getAppManager().currentActivity());

        BaseActivity me = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // exitApp finishes every screen still on the stack, and AppContext then falls back to the
        // application instance as its context.
        AppUtils.exitApp(me);
        assertTrue(main.isFinishing() && me.isFinishing());
        assertSame(AppContext.getInstance(), AppContext.getContext());
    }

    @Test
    public void refreshArrivesOnMainThreadWithSameContext() throws Exception {
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final AtomicReference<Context> got = new AtomicReference<Context>();
        final AtomicReference<Thread> thread = new AtomicReference<Thread>();
        final List<String> calls = new ArrayList<String>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AsyncRefreshUIHelper.asyncRefresh(activity, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        got.set(context);
                        thread.set(Thread.currentThread());
                    }
                });
                // a detached fragment's getActivity(): nothing to refresh
                AsyncRefreshUIHelper.asyncRefresh(null, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        calls.add("null");
                    }
                });
            }
        });
        worker.start();
        // join makes sure both calls have been made before the main looper is idled, so idle()
        // runs whatever they posted and nothing arrives after the asserts.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, got.get());
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        // A null context never reaches the listener, so code that refreshes through a detached
        // fragment does nothing instead of crashing.
        assertTrue(calls.isEmpty());
    }

    @Test
    public void popupReplacesAndHidesTheLastOne() {
        // visible() attaches the decor view, which a popup needs as its anchor before it can show.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        View anchor = activity.getWindow().getDecorView();
        PopupWindow first = activity.getPopupWindow(1);
        first.setContentView(new View(activity));
        first.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        assertTrue(first.isShowing());

        final List<String> replies = new ArrayList<String>();
        MyReplyLayout reply = new MyReplyLayout(activity);
        reply.setOnReplyListener(new MyReplyLayout.OnReplyListener() {
            @Override
            public void onReply(String content) {
                replies.add(content);
            }
        });
        PopupWindow second = activity.getPopupWindow(2);
        // Asking the activity for another popup hides the one it handed out before, so at most one
        // popup from this activity is showing at a time.
        assertFalse(first.isShowing());
        second.setContentView(reply);
        second.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        // The popup returned for argument 2 fills the height of the screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, second.getHeight());

        EditText input = (EditText) reply.findViewById(R.id.et_reply);
        // The first click, with the input still empty, must send nothing; the padded text is then
        // trimmed, so exactly one reply, "好的", is recorded.
        reply.findViewById(R.id.btn_reply_send).performClick();
        input.setText("  好的 ");
        reply.findViewById(R.id.btn_reply_send).performClick();
        assertEquals(1, replies.size());
        assertEquals("好的", replies.get(0));

        // hidePopWindow hides the popup handed out most recently, here the second one.
        activity.hidePopWindow();
        assertFalse(second.isShowing());
    }

    @Test
    public void footerFollowsShowAndHideEvenBeforeItExists() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        FooterOnlyAdapter adapter = new FooterOnlyAdapter();
        // The footer is hidden before the adapter is attached and before any footer holder exists,
        // so the adapter has to remember the request and apply it once the view is created.
        adapter.hideFooterView();
        list.setAdapter(adapter);
        // A fixed 480 by 800 measure and layout makes the RecyclerView create and bind its single
        // row without a real frame, so child 0 is the footer.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View footer = list.getChildAt(0);
        assertEquals(View.GONE, footer.getVisibility());
        adapter.showFooterView();
        // Visibility changes right away without a new layout pass, so show and hide act on the
        // footer view that is already bound.
        assertEquals(View.VISIBLE, footer.getVisibility());
        adapter.hideFooterView();
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void skipThisVersionIsRememberedOnlyWhenTicked() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        final List<String> cancels = new ArrayList<String>();
        View.OnClickListener onCancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancels.add("cancel");
            }
        };
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(AppContext.getInstance());

        UpdateInfoDialog dialog = new UpdateInfoDialog(activity);
        dialog.initData("2.0", "修复问题", null, onCancel);
        dialog.show();
        dialog.findViewById(R.id.btn_update_cancel).performClick();
        // The box is not ticked, so nothing is stored and the default "0" is read back.
        assertEquals("0", prefs.getString("pass_update_version", "0"));

        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_update_pass)).setChecked(true);
        dialog.findViewById(R.id.btn_update_cancel).performClick();
        // With the box ticked, cancel stores "2.0", the version given to initData, and the
        // listener has now run twice.
        assertEquals("2.0", prefs.getString("pass_update_version", "0"));
        assertEquals(2, cancels.size());

        // "check for updates" in About hides the box: nothing is remembered
        UpdateInfoDialog about = new UpdateInfoDialog(activity);
        about.initData("3.0", "", null, onCancel);
        about.hideCheckbox();
        ((android.widget.CheckBox) about.findViewById(R.id.cb_update_pass)).setChecked(true);
        about.findViewById(R.id.btn_update_cancel).performClick();
        // Once hideCheckbox has been called, a ticked box is ignored and the earlier "2.0" stays
        // in place.
        assertEquals("2.0", prefs.getString("pass_update_version", "0"));
    }

    /** A list that shows only the load-more footer row, built the way the app's adapters build it. */
    private static class FooterOnlyAdapter extends CustomRecyclerViewAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with a null root drops the layout's own root params, which is why full
            // width is set explicitly on the next line.
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_footerview, null);
            footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FooterViewHolder(footerView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemViewType(int position) {
            return Integer.MIN_VALUE;
        }

        @Override
        public int getItemCount() {
            // A single row in total, which is the footer.
            return 1;
        }
    }
}
