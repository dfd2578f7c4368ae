/*
 * Shows the current and next week's course plans, both taken from one WeekPlan object that a
 * single request returns. Tapping row 0 opens WeekCoursesActivity with the current week's fields;
 * tapping any other row opens it with the next week's fields. A broadcast receiver for
 * "ACTION_UPDATE_COURSE_STATE" sets the matching week's state to "1" in that same object, using
 * the same row-0-or-other rule. The receiver is registered in onCreate and unregistered in
 * onDestroy. The right-hand navigation text opens HistoryPlanActivity.
 */
package com.valvivo.ieepteacher.business_modules.teach.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.CourseViewModel;
import com.valvivo.ieepteacher.business_modules.teach.adapter.WeekPlanAdapter;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekPlan;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

public class CoursePlanActivity extends BaseActivity {
    private TextView tvTitle;
    private ImageView ivBack;
    private TextView tvRight;
    private LoadingControlView loadingControlView;
    private ListView lvPlan;
    /**
     * Holds both weeks' data; it stays null until the first successful reply, and each later reply
     * replaces the whole object.
     */
    private WeekPlan mDatas;

    /**
     * Lives from onCreate to onDestroy; it is registered and unregistered as a pair on this
     * activity.
     */
    private MyBroadCastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_plan);
        // The receiver is registered before any views are looked up, so a broadcast can reach
        // onReceive while the plan is still loading.
        receiver = new MyBroadCastReceiver();
        IntentFilter ifilter = new IntentFilter("ACTION_UPDATE_COURSE_STATE");
        registerReceiver(receiver, ifilter);
        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivBack = (ImageView) findViewById(R.id.navigation_left_iv);
        tvRight = (TextView) findViewById(R.id.navigation_right_tv);
        lvPlan = (ListView) findViewById(R.id.lv_plan);
        loadingControlView = (LoadingControlView) findViewById(R.id.loadingControlView);

        init();
    }

    private void init() {
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvTitle.setText("课程周计划");
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("往期计划");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(HistoryPlanActivity.class);
            }
        });
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);

        lvPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CoursePlanActivity.this, WeekCoursesActivity.class);
                // Row 0 takes the now* fields and every other position takes the next* fields, so
                // only the first two rows map to distinct weeks.
                if (position == 0) {
                    intent.putExtra("index", mDatas.getNowindex());
                    intent.putExtra("starttime", mDatas.getNowstarttime());
                    intent.putExtra("planid", mDatas.getNowplanid());
                    intent.putExtra("state", mDatas.getNowstate());
                } else {
                    intent.putExtra("index", mDatas.getNextindex());
                    intent.putExtra("starttime", mDatas.getNextstarttime());
                    intent.putExtra("planid", mDatas.getNextplanid());
                    intent.putExtra("state", mDatas.getNextstate());
                }
                // The row position is passed along with the plan fields; the receiver below
                // applies the same 0-versus-other split to the position extra it receives.
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });

        getData();
    }

    private void getData() {
        CourseViewModel.getInstance().coursePlanByWeek(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String msg, final Object data) {
                AsyncRefreshUIHelper.asyncRefresh(CoursePlanActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            // Each successful reply builds a new WeekPlanAdapter around the new
                            // object instead of updating an existing adapter.
                            mDatas = (WeekPlan) data;
                            lvPlan.setAdapter(new WeekPlanAdapter(CoursePlanActivity.this, mDatas));
                        } else {
                            showToast(msg);
                        }
                        // The overlay is hidden after either outcome, so a failed load leaves an
                        // empty list with a toast instead of a spinner.
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate; Android throws if a receiver is
        // unregistered without having been registered.
        unregisterReceiver(receiver);
    }

    class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the broadcast has no position extra, the default of 0 means the current week is
            // the one updated.
            int position = intent.getIntExtra("position", 0);
            if (position == 0) {
                // Only the shared WeekPlan object changes here; the adapter that displays it is
                // not rebuilt or notified in this method.
                mDatas.setNowstate("1");
            } else {
                mDatas.setNextstate("1");
            }
        }
    }

}
