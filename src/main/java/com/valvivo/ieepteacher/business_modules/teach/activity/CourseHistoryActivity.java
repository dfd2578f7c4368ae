/*
 * Shows a list of past course topics, fetched for today's date, in a pull-to-refresh list. Tapping
 * a topic fetches its course detail and opens CourseActivity with it, then closes this screen.
 * getData sends the request through CourseViewModel, and the reply is applied on screen through
 * AsyncRefreshUIHelper. The single mDatas list is shared with the adapter, so every reload changes
 * that list in place and then notifies the adapter. The loading overlay stays visible until the
 * first reply arrives, whether it succeeds or fails.
 */
package com.valvivo.ieepteacher.business_modules.teach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.core.log.UtilsLog;
import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.CourseViewModel;
import com.valvivo.ieepteacher.business_modules.teach.adapter.CourseHistoryAdapter;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CourseHistoryActivity extends BaseActivity {
    private TextView tvTitle;
    private ImageView ivLeft;
    private LoadingControlView loadingControlView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The adapter keeps this exact list instance, so updates must use clear and addAll on it;
     * assigning a new list here would leave the adapter drawing the old one.
     */
    private ArrayList<Course> mDatas;
    private CourseHistoryAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_history);
        // All views are looked up before init runs, because init dereferences every one of them.
        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivLeft = (ImageView) findViewById(R.id.navigation_left_iv);
        loadingControlView = (LoadingControlView) findViewById(R.id.loadingControlView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        init();
    }

    private void init() {
        tvTitle.setText("往期主题");
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mDatas = new ArrayList<>();
        // The adapter is created with mDatas, so both refer to the same backing list from here on.
        mRecyclerView.setAdapter(mAdapter = new CourseHistoryAdapter(this, mDatas));
        mAdapter.setOnItemClickListener(new CourseHistoryAdapter.RecyclerViewOnItemClickLitener() {
            @Override
            public void onItemClick(View view, String title) {
                // The adapter passes the tapped item's title, and that title is the key for the
                // detail request.
                getCoursesData(title);
            }
        });

        swipeRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UtilsLog.e("CourseHistoryActivity", "onRefresh");
                // A pull repeats the same request as the first load; the spinner is stopped only
                // when the reply has been handled in getData.
                getData();
            }
        });

        getData();
    }

    private void getData() {
        // The list is requested for the current day, using the date string from
        // TimeUtil.getCurrentTimeYMD().
        CourseViewModel.getInstance().courseHistoryGetlist(TimeUtil.getCurrentTimeYMD(), new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String msg, final Object data) {
                // The reply is not applied directly; it goes through AsyncRefreshUIHelper, whose
                // onRefresh callback receives a Context and does all the view work.
                AsyncRefreshUIHelper.asyncRefresh(CourseHistoryActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            // Clearing first makes a refresh replace the old rows instead of
                            // appending to them; an empty or null reply leaves the list empty and
                            // shows a toast.
                            mDatas.clear();
                            List<Course> list = (List<Course>) data;
                            if(list == null || list.size() == 0) {
                                showToast("暂无数据");
                            } else {
                                mDatas.addAll(list);
                            }
                            // The adapter is notified on both the empty and the filled path, so
                            // rows that were just cleared also disappear from the screen.
                            mAdapter.notifyDataSetChangedOverride();
                        } else {
                            // On a failed reply the previous rows are kept and only the message is
                            // shown.
                            showToast(msg);
                        }
                        // Both outcomes stop the pull spinner and hide the first-load overlay, so
                        // neither stays on screen after an error.
                        swipeRefreshLayout.setRefreshing(false);
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void getCoursesData(String title) {
        // The blocking dialog opened here is closed in both branches of the reply, at the end of
        // the callback.
        showLoadingDialog("加载中...");
        CourseViewModel.getInstance().courseGetdetail(title, new OnAppRequestListener() {
            @Override
            public void onAppRequest(int code, String msg, Object data) {
                if(code == 0) {
                    Intent intent = new Intent(CourseHistoryActivity.this, CourseActivity.class);
                    // The reply is cast to a list of Parcelable courses and passed under the key
                    // "courseList"; a reply of any other type fails at this cast.
                    intent.putParcelableArrayListExtra("courseList", (ArrayList<? extends Parcelable>) data);
                    startActivity(intent);
                    // Calling finish means that going back from CourseActivity does not return to
                    // this history list.
                    CourseHistoryActivity.this.finish();
                } else {
                    showToast(msg);
                }
                cancelLoadingDialog();
            }
        });
    }
}
