/*
 * Shows a two-section picker list built from one ChooseCourse: a red "IEEP主课程" tab at position 0,
 * then the getCourse1 themes, then a blue "活动日" tab, then the getCourse2 lines with a checkbox
 * state. getItemViewType maps each position to type 2 (tab), 3 (course1 row) or 4 (course2 row),
 * and onCreateViewHolder inflates the matching layout. onBindViewHolder and the click listeners
 * turn the adapter position back into a list index using the same offsets. Both lists are read
 * from mDatas on every call, so their sizes must not change without a notify call.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.entity.ChooseCourse;
import com.valvivo.ieepteacher.widget.CustomRecyclerViewAdapter;

import java.util.List;

public class ChooseCourseAdapter extends CustomRecyclerViewAdapter {

    /**
     * Supplies both lists; it and both of its lists must be non-null before the adapter is
     * measured, since getItemCount reads their sizes.
     */
    ChooseCourse mDatas;
    Context context;


    public ChooseCourseAdapter(Context context, ChooseCourse mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 2, 3 or 4.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 2) {
            // Inflated without a parent, so the layout's root params are not applied; the next
            // line sets full width and wrapped height explicitly.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choosecourse_tab, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder = new MyTabHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choosecourse_item1, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder = new MyItem1Holder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choosecourse_item2, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder = new MyItem2Holder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyTabHolder) {
            MyTabHolder tabHolder = (MyTabHolder) holder;
            // Tab rows occur only at position 0 and at course1 size + 1, so any tab other than the
            // first is the activity-day header.
            if (position == 0) {
                tabHolder.tvTab.setText("IEEP主课程");
                tabHolder.tvTab.setBackgroundColor(context.getResources().getColor(R.color.maincolor_red));
            } else {
                tabHolder.tvTab.setText("活动日");
                tabHolder.tvTab.setBackgroundColor(context.getResources().getColor(R.color.maincolor_blue));
            }
        } else if (holder instanceof MyItem1Holder) {
            MyItem1Holder item1Holder = (MyItem1Holder) holder;
            // Stored so the click listener in MyItem1Holder can map this row back to a course1
            // entry.
            item1Holder.position = position;

            List<ChooseCourse.Course> course1 = mDatas.getCourse1();
            // Subtracts the leading tab, so position 1 is course1 index 0.
            int index = position - 1;
            item1Holder.tvTitle.setText(course1.get(index).getThemes());
        } else if (holder instanceof MyItem2Holder) {
            MyItem2Holder item2Holder = (MyItem2Holder) holder;
            item2Holder.position = position;

            List<ChooseCourse.Course> course2 = mDatas.getCourse2();
            // Skips the first tab, all course1 rows and the second tab. With 3 course1 entries,
            // position 5 gives 5 - 1 - 3 - 1 = 0, the first course2 entry.
            int index = position - 1 - mDatas.getCourse1().size() - 1;
            ChooseCourse.Course course = course2.get(index);
            item2Holder.tvTitle.setText(course.getLines());
            // Both branches set the state because holders are reused and would otherwise keep the
            // checkbox state of a previously bound course.
            if (course.isSelect()) {
                item2Holder.ivCheckbox.setSelected(true);
            } else {
                item2Holder.ivCheckbox.setSelected(false);
            }

        }
    }

    @Override
    public int getItemCount() {
        // The 2 accounts for the two tab rows. With 3 course1 and 2 course2 entries there are 7
        // rows.
        return 2 + mDatas.getCourse1().size() + mDatas.getCourse2().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position of the second tab. With 3 course1 entries it is 4, so positions 1 to 3 are type
        // 3 and positions 5 onward are type 4.
        int course1Pos = mDatas.getCourse1().size() + 1;
        if (position == 0 || position == course1Pos) {
            return 2;
        } else if (position > 0 && position < (course1Pos)) {
            return 3;
        } else if (position > course1Pos) {
            return 4;
        }
        // Only reached for a negative position.
        return 0;
    }

    class MyTabHolder extends RecyclerView.ViewHolder {

        private final TextView tvTab;

        public MyTabHolder(View view) {
            super(view);
            tvTab = (TextView) view.findViewById(R.id.tv_choosecourse_tab);
        }
    }

    class MyItem1Holder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        /**
         * Set in onBindViewHolder before any click can reach this row.
         */
        int position;

        public MyItem1Holder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tv_theme_title);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onItemClickListener is not declared in this file and is inherited from the
                    // base adapter. The row's Course is passed with -1 as the third argument.
                    if (onItemClickListener != null) {
                        int p = position - 1;
                        onItemClickListener.onItemClick(v, mDatas.getCourse1().get(p), -1);
                    }
                }
            });
        }
    }

    class MyItem2Holder extends RecyclerView.ViewHolder {

        private final TextView tvTitle;
        private final View ivCheckbox;
        int position;

        public MyItem2Holder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tv_theme_title);
            ivCheckbox = view.findViewById(R.id.iv_checkbox);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        // Uses the same offset as onBindViewHolder, so the clicked row and the
                        // course passed to the listener match.
                        int p = position - 1 - mDatas.getCourse1().size() - 1;
                        onItemClickListener.onItemClick(v, mDatas.getCourse2().get(p), -1);
                    }
                }
            });
        }
    }

}
