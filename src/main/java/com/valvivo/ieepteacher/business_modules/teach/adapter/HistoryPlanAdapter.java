/*
 * Lists past weekly plans, one row per WeekHistoryPlan. Each row shows a title with the plan ID
 * and date range, plus the plan's year_term text.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.entity.WeekHistoryPlan;

import java.util.List;

public class HistoryPlanAdapter extends BaseAdapter {

    Context context;
    List<WeekHistoryPlan> mDatas;

    public HistoryPlanAdapter(Context context, List<WeekHistoryPlan> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    /**
     * Only sets last_year_term back to null; mDatas is left unchanged.
     */
    public void clear() {
        last_year_term = null;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Starts as null and is set back to null by clear.
     */
    String last_year_term = null;
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the view passed in is not reused.
        View itemView = View.inflate(context, R.layout.item_course_historyplan, null);
        TextView tvTitle = (TextView) itemView.findViewById(R.id.tv_weekplan_title);

        WeekHistoryPlan plan = mDatas.get(i);
        // Built from the plan ID and the start and end dates formatted by getFormatMDDotted.
        String text = "第" + plan.getID() + "周探究计划(" + TimeUtil.getFormatMDDotted(plan.getStarttime()) + "~" + TimeUtil.getFormatMDDotted(plan.getEndtime()) + ")";
        tvTitle.setText(text);

        TextView tv_year_term = (TextView) itemView.findViewById(R.id.tv_year_term);
        // Each row shows its own plan's year_term, so rows of the same term repeat the same text.
        tv_year_term.setText(plan.getYear_term());

        return itemView;
    }


}
