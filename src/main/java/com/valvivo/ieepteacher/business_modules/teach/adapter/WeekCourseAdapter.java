/*
 * Renders a week schedule in which each row is one day holding a morning slot and an afternoon
 * slot. The rows are read from a flat list of WeekCourse stored in AM/PM pairs. An empty slot
 * shows an add icon; otherwise it shows one or two activity titles colored by ctype. Days on or
 * after today open ChooseCourseActivity for result when the adapter is clickable, while earlier
 * days get a non-editable background and no add icon. A month label appears only on the first row
 * bound for each month, tracked in monthMap, which notifyDataSetChanged clears.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.activity.ChooseCourseActivity;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekCourse;
import com.valvivo.ieepteacher.common.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WeekCourseAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        // Each row consumes two entries, so 14 entries give 7 rows. A trailing odd entry is never
        // shown.
        return mDatas.size() / 2;
    }

    Context context;

    ArrayList<WeekCourse> mDatas;

    /**
     * The slot listeners check this only when tapped, not when bound. They are installed either
     * way and act only while it is true.
     */
    boolean clickable;

    /**
     * Maps a row position to the month label that row carries. The first row bound with a given
     * month claims it.
     */
    private HashMap<Integer, String> monthMap = new HashMap<>();

    public WeekCourseAdapter(Context context, ArrayList<WeekCourse> mDatas, boolean clickable) {
        this.context = context;
        this.mDatas = mDatas;
        this.clickable = clickable;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused, so nothing from a
        // previous row carries into this one.
        View itemView = View.inflate(context, R.layout.item_course_weekcourse, null);

        TextView tvDate = (TextView) itemView.findViewById(R.id.tv_weekcourse_date);

        TextView tvMonth = (TextView) itemView.findViewById(R.id.tv_weekcourse_month);

        View layoutAM = itemView.findViewById(R.id.rlayout_course_am);

        View layoutPM = itemView.findViewById(R.id.rlayout_course_pm);

        View ivAM = itemView.findViewById(R.id.iv_add_am);

        View ivPM = itemView.findViewById(R.id.iv_add_pm);

        View layoutAMText = itemView.findViewById(R.id.llayout_course_am_text);

        TextView tvAMCourse1 = (TextView) itemView.findViewById(R.id.tv_weekcourse_am_course1);

        TextView tvAMCourse2 = (TextView) itemView.findViewById(R.id.tv_weekcourse_am_course2);

        View layoutPMText = itemView.findViewById(R.id.llayout_course_pm_text);

        TextView tvPMCourse1 = (TextView) itemView.findViewById(R.id.tv_weekcourse_pm_course1);

        TextView tvPMCourse2 = (TextView) itemView.findViewById(R.id.tv_weekcourse_pm_course2);

        // Row 3, for example, reads the entries at index 6 (morning) and 7 (afternoon). The month
        // and date labels come from the morning entry only.
        final WeekCourse amCourse = mDatas.get(position * 2);

        final WeekCourse pmCourse = mDatas.get(position * 2 + 1);

        //set title
        if(monthMap.containsKey(position)){
            // A row that already claimed a month shows it again when rebound, so its label stays
            // put as rows scroll back into view.
            tvMonth.setText(amCourse.getMonth());
        }else{
            // An unrecorded row shows a blank label if another row already claimed this month;
            // otherwise it claims the month. So if rows 0 and 1 share a month, whichever is bound
            // first carries the label.
            if(monthMap.containsValue(amCourse.getMonth())){
                tvMonth.setText("");
            }else{
                monthMap.put(position,amCourse.getMonth());
                tvMonth.setText(amCourse.getMonth());
            }
        }
        // The weekday and the date are shown on two lines.
        tvDate.setText(amCourse.getWeekday() + "\n" + amCourse.getDate());

        boolean addable = true;

        // The slot's date is compared with the current date. A result of zero or more means today
        // or later, and only those days get tap handlers.
        if (TimeUtil.getTimeYMD(amCourse.getWeek_time()).compareTo(TimeUtil.getCurrentTimeYMD()) >= 0) {
            layoutAM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable) {
                        // Each listener passes its own slot's WeekCourse under the "weekcourse"
                        // extra. context must be a BaseActivity, because the activity is started
                        // for result through it with request code 18.
                        Intent intent = new Intent(context, ChooseCourseActivity.class);
                        intent.putExtra("weekcourse", amCourse);
                        ((BaseActivity) context).startActivityForResult(intent, 18);
                    }
                }
            });
            layoutPM.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickable) {
                        Intent intent = new Intent(context, ChooseCourseActivity.class);
                        intent.putExtra("weekcourse", pmCourse);
                        ((BaseActivity) context).startActivityForResult(intent, 18);
                    }
                }
            });
        } else {
            // On past days both slots get the non-editable background and addable becomes false.
            // That later skips the white empty-slot background and hides the add icons.
            layoutAM.setBackgroundResource(R.drawable.teach_background_course_notedible);
            layoutPM.setBackgroundResource(R.drawable.teach_background_course_notedible);
            addable = false;
        }

        //AM
        if (amCourse.getActivityList().size() == 0) {
            // An empty morning slot shows the add icon and hides the text. The white background
            // applies only on editable days, so past days keep the non-editable one.
            ivAM.setVisibility(View.VISIBLE);
            layoutAMText.setVisibility(View.GONE);
            if (addable) {
                layoutAM.setBackgroundColor(Color.WHITE);
            }
        } else if (amCourse.getActivityList().size() == 1) {
            // A single activity shows on one unnumbered line, and the second line is hidden.
            ivAM.setVisibility(View.GONE);
            layoutAMText.setVisibility(View.VISIBLE);
            tvAMCourse1.setVisibility(View.VISIBLE);
            tvAMCourse2.setVisibility(View.GONE);
            WeekCourse c =  amCourse.getActivityList().get(0);
            tvAMCourse1.setText(c.getActivity());
            // ctype "2" colors the title with the maincolor_red resource; any other value,
            // including null, uses a fixed color.
            if("2".equals(c.getCtype())){
                tvAMCourse1.setTextColor(context.getResources().getColor(R.color.maincolor_red));
            }else{
                tvAMCourse1.setTextColor(Color.parseColor("#305780"));
            }
        } else if (amCourse.getActivityList().size() >= 2) {
            // With two or more activities, only the first two are shown, numbered "1. " and "2. ".
            // Any further entries are left out of the row.
            ivAM.setVisibility(View.GONE);
            layoutAMText.setVisibility(View.VISIBLE);
            tvAMCourse1.setVisibility(View.VISIBLE);
            tvAMCourse2.setVisibility(View.VISIBLE);
            WeekCourse c1 = amCourse.getActivityList().get(0);
            WeekCourse c2 = amCourse.getActivityList().get(1);
            tvAMCourse1.setText("1. "+c1.getActivity());
            tvAMCourse2.setText("2. "+c2.getActivity());
            if("2".equals(c1.getCtype())){
                tvAMCourse1.setTextColor(context.getResources().getColor(R.color.maincolor_red));
            }else{
                tvAMCourse1.setTextColor(Color.parseColor("#305780"));
            }
            if("2".equals(c2.getCtype())){
                tvAMCourse2.setTextColor(context.getResources().getColor(R.color.maincolor_red));
            }else{
                tvAMCourse2.setTextColor(Color.parseColor("#305780"));
            }
        }

        //PM
        if (pmCourse.getActivityList().size() == 0) {
            // The afternoon slot follows the same size-based rules as the morning slot.
            ivPM.setVisibility(View.VISIBLE);
            layoutPMText.setVisibility(View.GONE);
            if (addable) {
                layoutPM.setBackgroundColor(Color.WHITE);
            }
        } else if (pmCourse.getActivityList().size() == 1) {
            ivPM.setVisibility(View.GONE);
            layoutPMText.setVisibility(View.VISIBLE);
            tvPMCourse1.setVisibility(View.VISIBLE);
            tvPMCourse2.setVisibility(View.GONE);
            WeekCourse c = pmCourse.getActivityList().get(0);
            tvPMCourse1.setText(c.getActivity());
            if("2".equals(c.getCtype())){
                tvPMCourse1.setTextColor(context.getResources().getColor(R.color.maincolor_red));
            }else{
                tvPMCourse1.setTextColor(Color.parseColor("#305780"));
            }
            tvPMCourse1.setText(pmCourse.getActivityList().get(0).getActivity());
        } else if (pmCourse.getActivityList().size() >= 2) {
            ivPM.setVisibility(View.GONE);
            layoutPMText.setVisibility(View.VISIBLE);
            tvPMCourse1.setVisibility(View.VISIBLE);
            tvPMCourse2.setVisibility(View.VISIBLE);
            WeekCourse c1 = pmCourse.getActivityList().get(0);
            WeekCourse c2 = pmCourse.getActivityList().get(1);
            tvPMCourse1.setText("1. "+c1.getActivity());
            tvPMCourse2.setText("2. "+c2.getActivity());
            if("2".equals(c1.getCtype())){
                tvPMCourse1.setTextColor(context.getResources().getColor(R.color.maincolor_red));
            }else{
                tvPMCourse1.setTextColor(Color.parseColor("#305780"));
            }
            if("2".equals(c2.getCtype())){
                tvPMCourse2.setTextColor(context.getResources().getColor(R.color.maincolor_red));
            }else{
                tvPMCourse2.setTextColor(Color.parseColor("#305780"));
            }
        }

        // This runs after both slot branches, so on past days it overrides the VISIBLE that an
        // empty slot set on its add icon.
        if (!addable) {
            ivAM.setVisibility(View.GONE);
            ivPM.setVisibility(View.GONE);
        }
        return itemView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing before the redraw lets month labels be reassigned from scratch against the new
        // data. Otherwise a row that claimed a month under the old list would keep it, or block
        // other rows from it.
        monthMap.clear();
        super.notifyDataSetChanged();
    }
}
