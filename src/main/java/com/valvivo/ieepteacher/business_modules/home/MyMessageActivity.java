/*
 * Shows the user's messages in a RecyclerView and marks them read. On start, if the "show_msg"
 * preference is "1", up to 100 stored Message rows are listed, and getData fetches from the
 * network only when none are stored. getData saves the fetched system and public messages, deletes
 * rows whose action is "-1", then reruns the same 100-row query so the list matches the database.
 * After loading, every stored message is set to status '1' and RESULT_OK is returned, and the
 * refresh spinner and loading view are dismissed.
 */
package com.valvivo.ieepteacher.business_modules.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.home.adapter.MyMessageAdapter;
import com.valvivo.ieepteacher.business_modules.home.entity.Message;
import com.valvivo.ieepteacher.business_modules.home.entity.MyMessageEntity;
import com.valvivo.ieepteacher.common.AppContext;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.DbHelper;
import com.valvivo.ieepteacher.common.SharedPreferencesHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息
 */
public class MyMessageActivity extends BaseActivity {

    private TextView tvTitle;
    private ImageView ivLeft;
    private LoadingControlView loadingControlView;
    private RecyclerView mRecyclerView;
    /**
     * The same list instance is handed to mAdapter, so it is changed in place with clear and
     * addAll and then notifyDataSetChanged; assigning a new list here would detach it from the
     * adapter.
     */
    private ArrayList<Message> mDatas;
    private MyMessageAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivLeft = (ImageView) findViewById(R.id.navigation_left_iv);
        loadingControlView = (LoadingControlView) findViewById(R.id.loadingControlView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        init();
    }

    private void init() {
        // The loading view stays up until one of the data paths below hides it.
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        tvTitle.setText("我的消息");
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDatas = new ArrayList<>();
        mRecyclerView.setAdapter(mAdapter = new MyMessageAdapter(this, mDatas));

        int color1 = getResources().getColor(R.color.color1);
        int color2 = getResources().getColor(R.color.color2);
        int color3 = getResources().getColor(R.color.color3);
        int color4 = getResources().getColor(R.color.color4);
        swipeRefreshLayout.setColorSchemeColors(color1, color2, color3, color4);
        // Pull-to-refresh always goes to the network through getData, and the spinner is stopped
        // at the end of its callback.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UtilsLog.e("MyMessageActivity", "onRefresh");
                getData();
            }
        });
        // The default "1" means a missing preference still shows messages; any other value skips
        // both the database and the network and only hides the loading view and shows a toast.
        String showMsg = SharedPreferencesHelper.getInstance(AppContext.getInstance()).getString("show_msg", "1");
        if("1".equals(showMsg)) {
            try {
                // The query is sorted by the date column with the descending flag set and capped
                // at 100 rows.
                List<Message> msgList = DbHelper.getDB(AppContext.getInstance()).findAll(Selector.from(Message.class).orderBy("date", true).limit(100));
                if (msgList != null && msgList.size() != 0) {
                    mDatas.addAll(msgList);
                    mAdapter.notifyDataSetChanged();
                    try {
                        // With no where clause this marks every stored message as read, not only
                        // the 100 shown; RESULT_OK reaches the caller only if it started this
                        // activity for a result.
                        DbHelper.getDB(AppContext.getInstance()).execNonQuery("update message set status = '1'");
                        setResult(RESULT_OK, null);
                    } catch (DbException e) {
                        e.printStackTrace();
                        Log.e("MyMessageActivity", "DbException:" + e.getMessage());
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    loadingControlView.setVisibility(View.GONE);
                } else {
                    Log.e("MyMessageActivity", "local missionlist no data");
                    // Empty local data falls back to the network, and the loading view stays
                    // visible until getData's callback hides it.
                    getData();
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }else{
            loadingControlView.setVisibility(View.GONE);
            showToast("还没有任何消息哦！");
        }
    }

    private void getData() {
        // The response is handled inside the callback given to AsyncRefreshUIHelper.asyncRefresh,
        // which is where every list and view change below happens.
        HomeViewModel.getInstance().getNewMessages(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String message, final Object obj) {
                AsyncRefreshUIHelper.asyncRefresh(MyMessageActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            // On code 0, obj is cast to MyMessageEntity; system messages are added
                            // ahead of public ones, and this order only remains if the database
                            // reload below finds nothing.
                            MyMessageEntity messageEntity = (MyMessageEntity) obj;
                            mDatas.clear();
                            List<Message> publicMessages = messageEntity.getPublics();
                            List<Message> systemMessages = messageEntity.getSystems();
                            mDatas.addAll(systemMessages);
                            mDatas.addAll(publicMessages);
                            mAdapter.notifyDataSetChanged();
                            if (mDatas.size() >= 0) {
                                try {
                                    for (Message msg : mDatas) {
                                        // Each save has its own try, so one failing message does
                                        // not stop the rest from being stored.
                                        try {
                                            DbHelper.getDB(AppContext.getContext()).save(msg);
                                        } catch (Exception e) {
                                            Log.e("MyMessageActivity", "db fail: " + e.getMessage());
                                        }
                                    }
                                    // This delete runs after the saves, so a message the server
                                    // sends with action "-1" is removed from the store even if it
                                    // was just saved.
                                    DbHelper.getDB(AppContext.getInstance()).delete(Message.class, WhereBuilder.b("action", "=", "-1"));
                                } catch (DbException e) {
                                    Log.e("MyMessageActivity", "DbException:" + e.getMessage());
                                }
                                // This is called only after a successful fetch, once the store has
                                // been updated.
                                HomeViewModel.getInstance().pushMessageUpdateIEEP(null);
                            } else {
                                UtilsLog.e("MyMessageActivity", "new date size = 0");
                            }
                        } else {
                            // 获取消息列表失败
                            Log.e("MyMessageActivity", "get net message list fail");
                            // The server's message is shown with a hint to pull down and retry;
                            // the list then falls back to whatever is cached.
                            showToast(message + ",请稍后尝试下拉刷新");
                        }
                        try {
                            // This reload runs on both success and failure: on success it replaces
                            // the network order with the database order, limited to 100 rows, and
                            // on failure it shows the cached messages.
                            List<Message> msgList = DbHelper.getDB(AppContext.getInstance()).findAll(Selector.from(Message.class).orderBy("date", true).limit(100));
                            if (msgList != null && msgList.size() != 0) {
                                mDatas.clear();
                                mDatas.addAll(msgList);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                Log.e("MyMessageActivity", "local missionlist no data");
                                showToast("还没有任何消息哦！");
                            }
                        } catch (DbException e) {
                            Log.e("MyMessageActivity", "DbException:" + e.getMessage());
                        }
                        try {
                            // The messages are marked read again after every fetch, including
                            // failed ones, so the caller always receives RESULT_OK once this step
                            // succeeds.
                            DbHelper.getDB(AppContext.getInstance()).execNonQuery("update message set status = '1'");
                            setResult(RESULT_OK, null);
                        } catch (DbException e) {
                            e.printStackTrace();
                            Log.e("MyMessageActivity", "DbException:" + e.getMessage());
                        }
                        swipeRefreshLayout.setRefreshing(false);
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}
