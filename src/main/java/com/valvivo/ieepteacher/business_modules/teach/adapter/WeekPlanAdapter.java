/*
 * Shows exactly two rows built from one WeekPlan: position 0 for the current week and position 1
 * for the next week. Each row has a week marker, selected only on the first row, and a title built
 * from that week's index and its start and end times, formatted through TimeUtil.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekPlan;

public class WeekPlanAdapter extends BaseAdapter {

    WeekPlan weekPlan;

    Context context;

    public WeekPlanAdapter(Context context, WeekPlan weekPlan) {
        this.context = context;
        this.weekPlan = weekPlan;
    }

    @Override
    public int getCount() {
        // The count is fixed at two whatever the WeekPlan holds, matching the two branches in
        // getView.
        return 2;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new view is inflated on every call and convertView is not reused.
        View itemView = View.inflate(context, R.layout.item_course_weekplan,null);

        TextView tvWeek = (TextView) itemView.findViewById(R.id.tv_weekplan_week);

        TextView tvTitle = (TextView) itemView.findViewById(R.id.tv_weekplan_title);

        String title = "";

        if(position==0){
            // Only the first row's marker is selected. The "\n" in the label stacks its two
            // characters vertically.
            tvWeek.setSelected(true);
            tvWeek.setText("本\n周");
            // The title joins the week index with the start and end times. Each time passes
            // through TimeUtil.getFormatMDDotted, and the two are joined by "~" inside
            // parentheses.
            title = "第"+weekPlan.getNowindex()+"周探究计划("+TimeUtil.getFormatMDDotted(weekPlan.getNowstarttime())+"~"
                    +TimeUtil.getFormatMDDotted(weekPlan.getNowendtime())+")";
        }else if(position==1){
            tvWeek.setSelected(false);
            tvWeek.setText("下\n周");
            title = "第"+weekPlan.getNextindex()+"周探究计划("+TimeUtil.getFormatMDDotted(weekPlan.getNextstarttime())+"~"
                    +TimeUtil.getFormatMDDotted(weekPlan.getNextendtime())+")";
        }
        tvTitle.setText(title);

        return itemView;
    }
}
