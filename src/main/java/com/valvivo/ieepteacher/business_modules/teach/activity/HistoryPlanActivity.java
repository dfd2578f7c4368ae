/*
 * Lists past weekly plans by reusing the layout of the current-plan screen. getData fetches the
 * plans and blanks any repeated year/term labels so that each term shows its label once, then
 * builds the adapter from that changed list. Tapping a row opens WeekCoursesActivity for that
 * week, passing the plan's ID as "index", its start time, and an empty plan id.
 */
package com.valvivo.ieepteacher.business_modules.teach.activity;

import android.content.Context;
import android.content.Intent;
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
import com.valvivo.ieepteacher.business_modules.teach.adapter.HistoryPlanAdapter;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekHistoryPlan;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

import java.util.List;

public class HistoryPlanActivity extends BaseActivity {
    private TextView tvTitle;
    private ImageView ivBack;
    private LoadingControlView loadingControlView;
    private ListView lvPlan;
    /**
     * Assigned only from a successful reply, and the click handler reads rows from it by position.
     */
    private List<WeekHistoryPlan> mDatas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reuses activity_course_plan; its right-hand navigation text is never looked up
        // here, so it keeps whatever state the layout gives it.
        setContentView(R.layout.activity_course_plan);
        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivBack = (ImageView) findViewById(R.id.navigation_left_iv);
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
        tvTitle.setText("往期计划");
        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);

        lvPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WeekHistoryPlan plan = mDatas.get(position);
                Intent intent = new Intent(HistoryPlanActivity.this, WeekCoursesActivity.class);
                // Unlike the current-plan screen, no "state" or "position" extras are sent, and
                // "planid" is an empty string.
                intent.putExtra("index", plan.getID());
                intent.putExtra("starttime", plan.getStarttime());
                intent.putExtra("planid", "");
                startActivity(intent);
            }
        });

        getData();
    }

    private void getData() {
        CourseViewModel.getInstance().coursePlanByWeekHistory(new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String msg, final Object data) {
                AsyncRefreshUIHelper.asyncRefresh(HistoryPlanActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context context) {
                        if (code == 0) {
                            mDatas = (List<WeekHistoryPlan>) data;
                            // Show the year/term label only on the first plan of each term
                            String term = null;
                            // For example, terms A, A, null, B become A, "", "", B. A null or
                            // repeated term is blanked once a term has been seen, and term changes
                            // only in the else branch, so blanking never affects later
                            // comparisons; a leading null leaves term unset until the first
                            // non-null value.
                            for (WeekHistoryPlan plan : mDatas) {
                                if (term != null && (plan.getYear_term() == null || plan.getYear_term().equals(term))) {
                                    plan.setYear_term("");
                                } else {
                                    term = plan.getYear_term();
                                }
                            }
                            // The adapter receives the list with repeated labels already blanked,
                            // so the label rows depend on the order the reply gives.
                            lvPlan.setAdapter(new HistoryPlanAdapter(HistoryPlanActivity.this, mDatas));
                        } else {
                            showToast(msg);
                        }
                        // The overlay is hidden on both success and failure.
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}
