/*
 * Lets a teacher pick at most two courses for one day of a week plan and save them. On start it
 * reads the WeekCourse passed in the intent, asks CourseViewModel for the selectable courses, and
 * fills a shared list of slots from the entries the server reports as already chosen. Taps on the
 * main list, on the slide-in panel of unit-design details, or on the two delete icons in the
 * header all change that slot list and then redraw the header through updateHead. Saving sends the
 * slots to the server and, on success, rewrites the day's activity list and returns it to the
 * caller.
 */
package com.valvivo.ieepteacher.business_modules.teach.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvivo.core.net.OnAppRequestListener;
import com.valvivo.core.util.TimeUtil;
import com.valvivo.core.widget.LoadingControlView;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.CourseViewModel;
import com.valvivo.ieepteacher.business_modules.teach.adapter.ChooseCourseAdapter;
import com.valvivo.ieepteacher.business_modules.teach.adapter.MainCoursesAdapter;
import com.valvivo.ieepteacher.business_modules.teach.entity.ChooseCourse;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekCourse;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;
import com.valvivo.ieepteacher.util.ScreenSizeHolder;
import com.valvivo.ieepteacher.widget.CustomRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择课程
 */

public class ChooseCourseActivity extends BaseActivity{
    /**
     * Server response with the detail rows, course rows and already-selected entries; stays null
     * until getData succeeds.
     */
    private ChooseCourse mDatas;
    /**
     * The day being edited, read from the "weekcourse" extra in init. It is the argument of both
     * requests and, after a save, the object handed back to the caller.
     */
    private WeekCourse weekCourse;
    private RecyclerView mRecyclerView;
    private ChooseCourseAdapter mAdapter;
    private LoadingControlView loadingControlView;
    /**
     * Once getData pads it, this holds at least two slots, and only indexes 0 and 1 are shown or
     * edited. An empty slot is null. A slot may hold a Detail, a Course or a Selected object, so
     * every reader checks the type before casting.
     */
    private List<Object> selectedCourses = new ArrayList<>();//选择的课程
    private Object[] selectedCourseArray = new Object[2];

    private RelativeLayout activity;
    private TextView tvTitle, tvRight, tvHeadDate;
    private ImageView ivBack;
    private View rlayoutChoosed;
    private TextView tvCourse1, tvCourse2;
    private ImageView ivDelete1,ivDelete2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_course);

        activity = (RelativeLayout) findViewById(R.id.activity_choose_course);
        tvTitle = (TextView) findViewById(R.id.navigation_title);
        ivBack = (ImageView) findViewById(R.id.navigation_left_iv);
        tvRight = (TextView) findViewById(R.id.navigation_right_tv);
        tvHeadDate = (TextView) findViewById(R.id.tv_date);
        rlayoutChoosed = findViewById(R.id.rlayout_choosed);
        tvCourse1 = (TextView) findViewById(R.id.tv_course1);
        tvCourse2 = (TextView) findViewById(R.id.tv_course2);
        ivDelete1 = (ImageView) findViewById(R.id.iv_course1_delete);
        ivDelete2 = (ImageView) findViewById(R.id.iv_course2_delete);
        loadingControlView = (LoadingControlView) findViewById(R.id.loadingControlView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // init must run after all views are found, since it sets text and listeners on them and
        // reads the intent.
        init();
    }

    private void init() {
        tvTitle.setText("选择课程");
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText("保存");
        tvRight.setTextColor(Color.parseColor("#ae2c2e"));
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingDialog("正在保存...");
                // Sends the current slots, nulls included, together with the day; the rest of this
                // handler runs in the result callback.
                CourseViewModel.getInstance().coursePlanSave(selectedCourses, weekCourse, new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(int code, String msg, Object object) {
                        if (code == 0) {
                            //覆盖
                            weekCourse.getActivityList().clear();
                            for (Object obj : selectedCourses) {
                                if (obj != null) {
                                    WeekCourse wc = new WeekCourse();
                                    if (obj instanceof ChooseCourse.Detail) {
                                        wc.setActivity(((ChooseCourse.Detail) obj).getActivity());
                                        wc.setCtype(((ChooseCourse.Detail) obj).getCtype());
                                    } else if (obj instanceof ChooseCourse.Course) {
                                        wc.setActivity(((ChooseCourse.Course) obj).getLines());
                                        wc.setCtype("0");
                                    } else if (obj instanceof ChooseCourse.Selected) {
                                        wc.setActivity(((ChooseCourse.Selected) obj).getActivity());
                                        wc.setCtype(((ChooseCourse.Selected) obj).getCtype());
                                    }
                                    weekCourse.getActivityList().add(wc);
                                }
                            }

                            // The updated weekCourse goes back under the same "weekcourse" key it
                            // arrived with, so the caller can read it the same way.
                            Intent intent = new Intent();
                            intent.putExtra("weekcourse", weekCourse);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            showToast(msg);
                        }

                        // Reached on both outcomes, so the saving dialog is dismissed whether or
                        // not the activity is finishing.
                        cancelLoadingDialog();
                    }
                });
            }
        });

        // Empties slot 0. The row object behind it is unmarked and its list redrawn so its tick
        // disappears. A Selected entry has no row, so only the slot is cleared. The slot is set to
        // null rather than removed so that slot 1 keeps its position.
        ivDelete1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedCourses.get(0)instanceof ChooseCourse.Detail){
                    ((ChooseCourse.Detail) selectedCourses.get(0)).setSelect(false);
                    // mainCoursesAdapter exists only after showMainCourses has run once.
                    if(mainCoursesAdapter!=null){
                        mainCoursesAdapter.notifyDataSetChanged();
                    }
                }else if(selectedCourses.get(0)instanceof ChooseCourse.Course){
                    ((ChooseCourse.Course)selectedCourses.get(0)).setSelect(false);
                    mAdapter.notifyDataSetChanged();
                }

                selectedCourses.set(0, null);
                updateHead();
            }
        });
        // Same steps as the first delete icon, applied to slot 1.
        ivDelete2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedCourses.get(1)instanceof ChooseCourse.Detail){
                    ((ChooseCourse.Detail) selectedCourses.get(1)).setSelect(false);
                    if(mainCoursesAdapter!=null){
                        mainCoursesAdapter.notifyDataSetChanged();
                    }
                }else if(selectedCourses.get(1)instanceof ChooseCourse.Course){
                    ((ChooseCourse.Course)selectedCourses.get(1)).setSelect(false);
                    mAdapter.notifyDataSetChanged();
                }

                selectedCourses.set(1, null);
                updateHead();
            }
        });

        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Must be read before getData, which passes it to the request. The header shows its date,
        // its weekday and the two-course limit.
        weekCourse = (WeekCourse) getIntent().getSerializableExtra("weekcourse");
        tvHeadDate.setText(TimeUtil.getFormatMDChinese(weekCourse.getWeek_time()) +
                "  " + TimeUtil.getWhichDay(weekCourse.getWeek_time()) + "  (一次最多选择两节课)");

        getData();
    }

    /**
     * Loads the choices for weekCourse. The callback is moved onto the UI thread through
     * AsyncRefreshUIHelper before any view is touched. On failure the message is shown and the
     * activity closes.
     */
    private void getData() {
        CourseViewModel.getInstance().coursePlanGetCourse(weekCourse, new OnAppRequestListener() {
            @Override
            public void onAppRequest(final int code, final String msg, final Object object) {
                AsyncRefreshUIHelper.asyncRefresh(ChooseCourseActivity.this, new AsyncRefreshUIHelper.OnRefreshUIListener() {
                    @Override
                    public void onRefresh(Context ctx) {
                        // A Selected entry is matched to rows by text: Detail.activity or
                        // Course.lines must equal Selected.activity. The first matching row is
                        // marked selected and stored in place of the Selected entry.
                        if (code == 0) {
                            mDatas = (ChooseCourse) object;
                            //设置已经选中的课程
                            for (ChooseCourse.Selected sl : mDatas.getSelected()) {
                                boolean exist=false;
                                for (ChooseCourse.Detail d : mDatas.getDetail()) {
                                    if (!exist && d.getActivity().equals(sl.getActivity())) {
                                        selectedCourses.add(d);
                                        d.setSelect(true);
                                        exist=true;
                                    }
                                }
                                for (ChooseCourse.Course c : mDatas.getCourse2()) {
                                    if (!exist && c.getLines().equals(sl.getActivity())) {
                                        selectedCourses.add(c);
                                        c.setSelect(true);
                                        exist=true;
                                    }
                                }
                                if(!exist){
                                    selectedCourses.add(sl);
                                }
                            }
                            //不足位数补全
                            int temp = 2 - selectedCourses.size();
                            for (; temp > 0; temp--) {
                                selectedCourses.add(null);
                            }

                            // The adapter is created only after the slots are filled, and
                            // updateHead then draws the header from them.
                            mAdapter = new ChooseCourseAdapter(ChooseCourseActivity.this, mDatas);
                            mRecyclerView.setAdapter(mAdapter);
                            updateHead();

                            mAdapter.setOnItemClickListener(new CustomRecyclerViewAdapter.OnItemClickLitener() {
                                @Override
                                public void onItemClick(View view, Object obj, int position) {
                                    // Each row reaching this listener is cast to Course. A row
                                    // with a null ID stands for a unit-design theme. Tapping it
                                    // does not toggle selection; it opens the detail panel filled
                                    // with the Detail rows whose themes equal this row's themes.
                                    ChooseCourse.Course c = (ChooseCourse.Course) obj;
                                    if (c.getID() == null) {
                                        //单元设计的详细课程
                                        showMainCourses();
                                        // showMainCourses must come first, because on its first
                                        // call it creates tvMainName and mainCoursesAdapter, which
                                        // are used below.
                                        mainCourseList.clear();
                                        tvMainName.setText(c.getThemes());
                                        for (ChooseCourse.Detail d : mDatas.getDetail()) {
                                            if (c.getThemes().equals(d.getThemes())) {
                                                mainCourseList.add(d);
                                            }
                                        }

                                        mainCoursesAdapter.notifyDataSetChanged();
                                    } else {
                                        if (c.isSelect()) {
                                            c.setSelect(false);
                                            //从selectedcourses中移除
                                            int i = selectedCourses.indexOf(c);
                                            selectedCourses.set(i, null);
                                            mAdapter.notifyDataSetChanged();
                                            updateHead();
                                        } else {
                                            // Selecting needs a free slot, and the first free one
                                            // takes the course, slot 0 before slot 1. Example:
                                            // slots [null, X] put the tapped course into slot 0.
                                            // With both slots full, only a toast is shown.
                                            if (selectedCourses.get(0) != null && selectedCourses.get(1) != null) {
                                                showToast("一次最多选择两节课");
                                            } else {
                                                c.setSelect(true);
                                                //其中一个null，放在0,1结果
                                                if (selectedCourses.get(0) == null) {
                                                    selectedCourses.set(0, c);
                                                } else {
                                                    selectedCourses.set(1, c);
                                                }
                                                mAdapter.notifyDataSetChanged();
                                                updateHead();
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            showToast(msg);
                            finish();
                        }

                        // Hides the loading view once the reply is handled; on failure finish()
                        // has already been requested.
                        loadingControlView.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Redraws the two header chips from slots 0 and 1. An empty slot makes its text INVISIBLE,
     * which keeps its space, and its delete icon GONE. A filled slot shows the Detail activity,
     * the Course lines or the Selected activity, depending on its type.
     */
    private void updateHead() {
        if (selectedCourses.get(0) == null) {
            tvCourse1.setVisibility(View.INVISIBLE);
            ivDelete1.setVisibility(View.GONE);
        } else {
            tvCourse1.setVisibility(View.VISIBLE);
            ivDelete1.setVisibility(View.VISIBLE);
            if(selectedCourses.get(0) instanceof ChooseCourse.Detail){
                tvCourse1.setText(((ChooseCourse.Detail)selectedCourses.get(0)).getActivity());
            }else if(selectedCourses.get(0) instanceof ChooseCourse.Course){
                tvCourse1.setText(((ChooseCourse.Course)selectedCourses.get(0)).getLines());
            }else if(selectedCourses.get(0) instanceof ChooseCourse.Selected) {
                tvCourse1.setText(((ChooseCourse.Selected) selectedCourses.get(0)).getActivity());
            }

        }
        if (selectedCourses.get(1) == null) {
            tvCourse2.setVisibility(View.INVISIBLE);
            ivDelete2.setVisibility(View.GONE);
        } else {
            tvCourse2.setVisibility(View.VISIBLE);
            ivDelete2.setVisibility(View.VISIBLE);

            if(selectedCourses.get(1) instanceof ChooseCourse.Detail){
                tvCourse2.setText(((ChooseCourse.Detail)selectedCourses.get(1)).getActivity());
            }else if(selectedCourses.get(1) instanceof ChooseCourse.Course){
                tvCourse2.setText(((ChooseCourse.Course)selectedCourses.get(1)).getLines());
            }else if(selectedCourses.get(1) instanceof ChooseCourse.Selected) {
                tvCourse2.setText(((ChooseCourse.Selected) selectedCourses.get(1)).getActivity());
            }
        }
    }

    /**
     * Detail panel views, found on the first showMainCourses call.
     */
    private View layoutMainCourses;
    TextView tvMainName;
    RecyclerView rcMainCourses;
    MainCoursesAdapter mainCoursesAdapter;
    /**
     * The same list object is given to mainCoursesAdapter, so the course click handler refills it
     * in place and then notifies the adapter.
     */
    List<ChooseCourse.Detail> mainCourseList = new ArrayList<>();
    /**
     * On its first call it finds the panel views and builds the adapter, the click handler and the
     * back handler. Every call then slides the panel in from the screen's right edge over 500 ms
     * and makes it visible.
     */
    public void showMainCourses() {
        if (layoutMainCourses == null) {
            layoutMainCourses = findViewById(R.id.layout_main_courses);
            tvMainName = (TextView) layoutMainCourses.findViewById(R.id.tv_tab_name);
            TextView tvBack = (TextView) layoutMainCourses.findViewById(R.id.tv_tab_back);
            rcMainCourses = (RecyclerView) layoutMainCourses.findViewById(R.id.recyclerView);
            mainCoursesAdapter = new MainCoursesAdapter(this, mainCourseList);
            rcMainCourses.setLayoutManager(new LinearLayoutManager(this));
            rcMainCourses.setAdapter(mainCoursesAdapter);

            mainCoursesAdapter.setOnItemClickListener(new CustomRecyclerViewAdapter.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, Object obj, int position) {
                    // Follows the same toggle rules as course rows: deselect nulls the matching
                    // slot, and select fills the first free slot or refuses when both are taken.
                    // These Detail objects are the ones held in mDatas, so the flag set here is
                    // still there when the panel is reopened for the same theme.
                    ChooseCourse.Detail c = (ChooseCourse.Detail) obj;
                    if (c.isSelect()) {
                        c.setSelect(false);
                        //从selectedcourses中移除
                        int i = selectedCourses.indexOf(c);
                        selectedCourses.set(i, null);
                        mainCoursesAdapter.notifyDataSetChanged();
                        updateHead();
                    } else {
                        if (selectedCourses.get(0) != null && selectedCourses.get(1) != null) {
                            showToast("一次最多选择两节课");
                        } else {
                            c.setSelect(true);
                            //其中一个为空，放在0,1结果
                            if (selectedCourses.get(0) == null) {
                                selectedCourses.set(0, c);
                            } else {
                                selectedCourses.set(1, c);
                            }
                            mainCoursesAdapter.notifyDataSetChanged();
                            updateHead();
                        }
                    }
                }
            });

            tvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back only slides the panel off to the right and leaves it VISIBLE. The next
                    // showMainCourses slides it in from that same offset.
                    ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(layoutMainCourses, "translationX", 0, ScreenSizeHolder.screenWidth);
                    valueAnimator.setDuration(500);
                    valueAnimator.start();
                }
            });
        }

        ObjectAnimator valueAnimator = ObjectAnimator.ofFloat(layoutMainCourses, "translationX", ScreenSizeHolder.screenWidth, 0);
        valueAnimator.setDuration(500);
        valueAnimator.start();
        layoutMainCourses.setVisibility(View.VISIBLE);
    }
}
