/*
 * Shows one week of a course plan as 14 half-day slots, a morning and an afternoon for each day
 * from Monday to Sunday, and can publish that week. initCoursestable builds empty slots from the
 * "starttime" extra into mDatas and puts the same objects into map, keyed by date plus meridiem.
 * getData then fetches the week's items with coursePlanGetList, and addToTable places each item in
 * its slot through the map. Because the list and the map share the same objects, a change made
 * through map appears once notifyDataSetChanged runs. The slots must exist before getData returns,
 * or no lookup will match. A result for request 18 replaces the activity list of one slot.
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
import com.valvivo.ieepteacher.business_modules.teach.adapter.WeekCourseAdapter;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekCourse;
import com.valvivo.ieepteacher.common.AsyncRefreshUIHelper;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class WeekCoursesActivity extends BaseActivity {
    private TextView tvTitle;
    private ImageView ivBack;
    private TextView tvRight;
    private ListView lvCourse;
    private LoadingControlView loadingControlView;

    /**
     * Week number from the intent; it is shown in the title and passed to both coursePlanGetList
     * and coursePlanSend.
     */
    private String index;
    /**
     * Stamped on every slot and sent when publishing; an empty string makes the slots
     * non-clickable.
     */
    private String planid;

    private WeekCourseAdapter mAdapter;
    //课程表
    private ArrayList<WeekCourse> mDatas = new ArrayList<WeekCourse>();
    /**
     * Read only once, when the adapter is built in init, so it must be settled before that point.
     */
    private boolean clickable = true;
    /**
     * The key is a slot's week_time in yyyy-MM-dd form followed by "am" or "pm". The values are
     * the same objects held in mDatas.
     */
    HashMap<String, WeekCourse> map = new HashMap<String, WeekCourse>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_week_courses);
        tvTitle = (TextView) this.findViewById(R.id.navigation_title);
        ivBack = (ImageView) this.findViewById(R.id.navigation_left_iv);
        tvRight = (TextView) this.findViewById(R.id.navigation_right_tv);
        lvCourse = (ListView) this.findViewById(R.id.lv_daily_course);
        loadingControlView = (LoadingControlView)this.findViewById(R.id.loadingControlView);

        init();
    }

    private void init(){
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        index = this.getIntent().getStringExtra("index");
        planid = this.getIntent().getStringExtra("planid");
        // Only an exactly empty planid turns clicking off. This check must come before the adapter
        // is created.
        if("".equals(planid)){
            clickable = false;
        }
        tvTitle.setText("第"+index+"周");

        String state = this.getIntent().getStringExtra("state");
        // The publish action is offered only when the state extra is "0".
        if("0".equals(state)){
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText("发布");
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   showLoadingDialog("正在发布。。。");
                   // On code 0 it broadcasts ACTION_UPDATE_COURSE_STATE with the caller's
                   // "position" extra (0 if absent) and hides the button, so this screen cannot
                   // publish twice. The toast and the dialog close follow on both outcomes.
                   CourseViewModel.getInstance().coursePlanSend(planid, index, new OnAppRequestListener() {
                       @Override
                       public void onAppRequest(int code, String message, Object obj) {
                           if(code == 0){
                               Intent intent = new Intent("ACTION_UPDATE_COURSE_STATE");
                               intent.putExtra("position",getIntent().getIntExtra("position",0));
                               sendBroadcast(intent);
                               tvRight.setVisibility(View.GONE);
                           }
                           showToast(message);
                           cancelLoadingDialog();
                       }
                   });
                }
            });
        }

        loadingControlView.setData("努力加载中...", R.drawable.common_loading_anim);

        // The adapter is given mDatas itself, so the slots added later by initCoursestable, and
        // their activity lists, appear through it.
        mAdapter = new WeekCourseAdapter(this,mDatas,clickable);
        lvCourse.setAdapter(mAdapter);

        String starttime = this.getIntent().getStringExtra("starttime");
        // Builds the slots and the map before getData starts, so that addToTable has keys to
        // match.
        initCoursestable(starttime);

        getData();
    }
    private void getData(){
        CourseViewModel.getInstance().coursePlanGetList(index,
                new OnAppRequestListener() {
                    @Override
                    public void onAppRequest(final int code, final String message, final Object obj) {
                        AsyncRefreshUIHelper.asyncRefresh(WeekCoursesActivity.this,
                                new AsyncRefreshUIHelper.OnRefreshUIListener() {

                                    @Override
                                    public void onRefresh(Context context) {
                                        // On success, even a null list still triggers
                                        // notifyDataSetChanged, which draws the empty slots. The
                                        // loading view is hidden on both outcomes.
                                        if(code == 0){
                                            List<WeekCourse> list = (List<WeekCourse>) obj;
                                            if(list != null){
                                                addToTable(list);
                                            }
                                            mAdapter.notifyDataSetChanged();
                                        }else{
                                            showToast(message);
                                        }
                                        loadingControlView.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
    }
    private void initCoursestable(String starttime){
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // UTC has no daylight saving, so each 24 h step below is one calendar day.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Only the text before the first space is parsed, so a value carrying a time part
            // still works. A parse failure jumps to the catch block with mDatas still empty.
            Date date = f.parse(starttime.split(" ")[0]);
            //日历类对象
            Calendar c =  Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(date);
            //星期几，用于推算本周一
            int n = c.get(Calendar.DAY_OF_WEEK);
            long mondaytime = 0l;
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Each weekday steps back n-2 days,
            // and Sunday steps back 6, so the week is Monday to Sunday. For example, Thursday is 5
            // and steps back 3 days.
            switch(n){
                case 1:
                    mondaytime = date.getTime()  - 6 * 24 * 60 * 60 * 1000;
                    break;
                case 2:
                    mondaytime = date.getTime() ;
                    break;
                case 3:
                    mondaytime = date.getTime() - 24 * 60 * 60 * 1000;
                    break;
                case 4:
                    mondaytime = date.getTime() - 2 * 24 * 60 * 60 * 1000;
                    break;
                case 5:
                    mondaytime = date.getTime() - 3 * 24 * 60 * 60 * 1000;
                    break;
                case 6:
                    mondaytime = date.getTime() - 4 * 24 * 60 * 60 * 1000;
                    break;
                case 7:
                    mondaytime = date.getTime() - 5 * 24 * 60 * 60 * 1000;
                    break;
            }

            // Adds 14 entries, morning before afternoon for each day, so the list order is Monday
            // am, Monday pm, Tuesday am, and so on.
            for(int i=0;i<7;i++){
                long newTime = mondaytime + i*24 * 60 * 60 * 1000;
                c.setTime(new Date(newTime));
                WeekCourse amCourse = new WeekCourse();
                // week_time is formatted with the same UTC formatter used for parsing, so it is
                // plain yyyy-MM-dd text and forms the first part of the map key.
                amCourse.setWeek_time(f.format(c.getTime()));
                amCourse.setMeridiem("am");
                // Calendar.MONTH is zero-based, hence the +1 for display.
                amCourse.setMonth((c.get(Calendar.MONTH)+1)+"月");
                amCourse.setDate(c.get(Calendar.DAY_OF_MONTH)+"日");
                amCourse.setPlan_id(planid);
                mDatas.add(amCourse);

                WeekCourse pmCourse = new WeekCourse();
                pmCourse.setWeek_time(f.format(c.getTime()));
                pmCourse.setMeridiem("pm");
                pmCourse.setMonth((c.get(Calendar.MONTH)+1)+"月");
                pmCourse.setDate(c.get(Calendar.DAY_OF_MONTH)+"日");
                pmCourse.setPlan_id(planid);
                mDatas.add(pmCourse);


                // i is the day offset from Monday, so 0 gives Monday and 6 gives Sunday.
                switch(i){
                    case 0:
                        amCourse.setWeekday("周一");
                        pmCourse.setWeekday("周一");
                        break;
                    case 1:
                        amCourse.setWeekday("周二");
                        pmCourse.setWeekday("周二");
                        break;
                    case 2:
                        amCourse.setWeekday("周三");
                        pmCourse.setWeekday("周三");
                        break;
                    case 3:
                        amCourse.setWeekday("周四");
                        pmCourse.setWeekday("周四");
                        break;
                    case 4:
                        amCourse.setWeekday("周五");
                        pmCourse.setWeekday("周五");
                        break;
                    case 5:
                        amCourse.setWeekday("周六");
                        pmCourse.setWeekday("周六");
                        break;
                    case 6:
                        amCourse.setWeekday("周日");
                        pmCourse.setWeekday("周日");
                        break;
                }
                // Both halves of the day are registered under their own keys, so a date matches
                // two distinct slots.
                map.put(amCourse.getWeek_time()+amCourse.getMeridiem(), amCourse);
                map.put(pmCourse.getWeek_time()+pmCourse.getMeridiem(), pmCourse);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
    /**
     * Places fetched items in the prebuilt slots. An item whose key has no slot, for example one
     * dated outside this week, is dropped. A matched slot takes the item's plan_id, which
     * overrides the planid from the intent.
     */
    private void addToTable(List<WeekCourse> list){
        for (WeekCourse w : list) {
            // TimeUtil.getTimeYMD has to produce the same yyyy-MM-dd text that f.format produced,
            // or no item will match its slot.
            WeekCourse tabledata = map.get(TimeUtil.getTimeYMD(w.getWeek_time()) + w.getMeridiem());
            if(tabledata!=null){
                tabledata.getActivityList().add(w);
                tabledata.setPlan_id(w.getPlan_id());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles request 18 with RESULT_OK. The slot is found with the same key rule as
        // addToTable, and only its activity list is replaced; notifyDataSetChanged then redraws
        // it, because that slot is also an entry of mDatas.
        if(requestCode == 18 && resultCode == RESULT_OK){
            WeekCourse w = (WeekCourse)data.getSerializableExtra("weekcourse");
            map.get(TimeUtil.getTimeYMD(w.getWeek_time())+w.getMeridiem()).setActivityList(w.getActivityList());
            mAdapter.notifyDataSetChanged();
        }
    }
}
