/*
 * Shows today's courses in a list. On start it asks CourseViewModel for the current day's detail
 * and fills courseList, which the adapter reads directly. An empty result turns the loading view
 * into an empty-state message. A new intent replaces the list with the courses it carries, a
 * result for request code 17 sets the returned course's status to "3", and the header's right
 * button opens CourseHistoryActivity.
 */
package com.valvivo.ieepteacher.business_modules.teach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.CourseViewModel;
import com.valvivo.ieepteacher.business_modules.teach.adapter.CourseDailyAdapter;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CourseActivity extends BaseActivity{
    private TextView tvTitle,tvRight;
    private ImageView ivBack;
    private LoadingControlView loadingControlView;
    private ListView lvCourse;
    /**
     * The one list object behind adapter. Every update clears and refills it in place, so the
     * adapter always sees the current rows.
     */
    private ArrayList<Course> courseList;

    private CourseDailyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course);

        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivBack = (ImageView) findViewById(R.id.navigation_left_iv);
        tvRight = (TextView) findViewById(R.id.navigation_right_tv);
        lvCourse = (ListView) findViewById(R.id.lv_course);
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

        tvTitle.setText("本日课程");
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("往期主题");
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(CourseHistoryActivity.class);
            }
        });

        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);
        courseList = new ArrayList<>();
        adapter = new CourseDailyAdapter(this, courseList);
        lvCourse.setAdapter(adapter);

        // Today's date, from TimeUtil, is the only argument of the request.
        getData(TimeUtil.getCurrentTimeYMD());
    }

    private void getData(String time) {
        CourseViewModel.getInstance().courseGetdetail(time, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String msg, final Object object) {
                AsyncRefreshUIHelper.asyncRefresh(CourseActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context ctx) {
                        // On success the list is cleared before the empty check, so an empty reply
                        // also removes rows left from an earlier load.
                        if (code == 0) {
                            courseList.clear();
                            List<Course> list = (List<Course>) object;
                            if (list == null || list.size() == 0) {
                                // The three-argument setData keeps the loading view on screen as
                                // an empty-state message. On a failed request the view is hidden
                                // instead, and only the toast remains.
                                loadingControlView.setData("暂无课程安排哦～", R.drawable.teach_icon_no_course, 1);
                            } else {
                                courseList.addAll(list);
                                loadingControlView.setVisibility(View.GONE);
                            }

                            // Any exception from the adapter refresh is printed rather than thrown
                            // out of the UI callback.
                            try {
                                adapter.notifyDataSetChangedOverride();
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(msg);
                            loadingControlView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, getIntent returns this new intent. Without it, the extra below would be
        // read from the intent that first started the activity.
        setIntent(intent);

        courseList.clear();
        ArrayList<Course> list = getIntent().getParcelableArrayListExtra("courseList");
        if (list != null) {
            courseList.addAll(list);
        }
        if (list == null || list.size() == 0) {
            loadingControlView.setData("暂无课程安排哦～", R.drawable.teach_icon_no_course, 1);
        } else {
            loadingControlView.setVisibility(View.GONE);
        }
        try {
            adapter.notifyDataSetChangedOverride();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 17 with RESULT_OK. Each course whose ID equals the returned
        // "courseId" gets status "3", and the list is redrawn.
        if (requestCode == 17 && resultCode == RESULT_OK) {
            String id = data.getStringExtra("courseId");

            for (int i = 0; i < courseList.size(); i++) {
                Course course = courseList.get(i);
                if (course.getID().equals(id)) {
                    course.setStatus("3");
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
