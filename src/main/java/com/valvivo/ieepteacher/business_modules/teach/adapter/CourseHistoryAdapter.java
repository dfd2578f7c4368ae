/*
 * Shows course history as one row per date group. Each row has a Chinese month-day date and
 * weekday, then the morning and afternoon activities, numbered when there are several. handleData
 * turns the raw courses list into CourseGroup rows, and notifyDataSetChangedOverride runs it
 * before refreshing; until then mDatas is empty and nothing is shown. getItemViewType reads each
 * group's type to choose between a header row and a content row. Tapping a content row passes that
 * group's date to the registered listener.
 */
package com.valvivo.ieepteacher.business_modules.teach.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvivo.core.util.TimeUtil;
import com.valvivo.ieepteacher.R;
import com.valvivo.ieepteacher.business_modules.teach.entity.Course;
import com.valvivo.ieepteacher.business_modules.teach.entity.CourseGroup;

import java.util.ArrayList;
import java.util.List;

public class CourseHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values serve both as RecyclerView view types and as the types stored through
     * CourseGroup.setType.
     */
    public static final int VIEWTYPE_GROUP = 1;
    public static final int VIEWTYPE_CONTENT = 2;

    /**
     * The rows actually shown, rebuilt from courses on each handleData call.
     */
    ArrayList<CourseGroup> mDatas = new ArrayList<CourseGroup>();
    Context context;
    /**
     * Positions of group-type rows, added by getItemViewType as rows are laid out.
     */
    private List<Integer> groupPosList = new ArrayList<>();

    // 课程历史
    ArrayList<Course> courses;

    public CourseHistoryAdapter(Context context, ArrayList<Course> courses) {
        this.context = context;
        this.courses = courses;
    }

    /**
     * Receives the tapped row's view and the date of its group.
     */
    public interface RecyclerViewOnItemClickLitener{
        void onItemClick(View view, String date);
    }
    private RecyclerViewOnItemClickLitener mOnItemClickLitener;
    public void setOnItemClickListener(RecyclerViewOnItemClickLitener mOnItemClickLitener){
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEWTYPE_GROUP) {
            // Inflated without a parent, so width and height are set explicitly on the next line.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course_history_group, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder = new GroupViewHolder(view);
        } else if (viewType == VIEWTYPE_CONTENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course_history_content, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            viewHolder = new ContentViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            // Group rows show only the group's lines text.
            groupHolder.tvGroup.setText(mDatas.get(position).getLines());
        } else if (holder instanceof ContentViewHolder) {
            ContentViewHolder contentHolder = (ContentViewHolder) holder;
            // Kept so the row's click listener can look up this group's date.
            contentHolder.position = position;
            CourseGroup group = mDatas.get(position);

            String date = group.getDate();
            // Joins the getFormatMDChinese result and the getWhichDay result with a space.
            contentHolder.tvDate.setText(TimeUtil.getFormatMDChinese(date) + " " + TimeUtil.getWhichDay(date));

            List<Course> amList = group.getAmList();
            List<Course> pmList = group.getPmList();
            // With no morning courses the row shows 无 (none) and with one it shows the bare
            // activity. Several are numbered from 1 and joined by newlines, such as
            // "1.Art\n2.Music", with no trailing newline.
            if(amList.size() == 0){
                contentHolder.tvTitle1.setText("无");
            }else if(amList.size() == 1){
                Course c = amList.get(0);
                if("2".equals(c.getCtype())){
                    contentHolder.tvTitle1.setText(getImportantText(c.getActivity()));
                }else{
                    contentHolder.tvTitle1.setText(c.getActivity());
                }
            }else{
                // Cleared first because the holder may be reused and the loop below only appends.
                contentHolder.tvTitle1.setText("");
                for(int i = 0; i< amList.size();i++){
                    Course c = amList.get(i);
                    if("2".equals(c.getCtype())){
                        // The important marker comes before the number, so the icon precedes
                        // "2.Music".
                        contentHolder.tvTitle1.append(getImportantText((i+1)+"."+c.getActivity()));
                    }else{
                        contentHolder.tvTitle1.append((i+1)+"."+c.getActivity());
                    }
                    if(i != amList.size() - 1){
                        contentHolder.tvTitle1.append("\n");
                    }
                }
            }

            // Applies the same rules as the morning list, using pmList and the second title.
            if(pmList.size() == 0){
                contentHolder.tvTitle2.setText("无");
            }else if(pmList.size() == 1){
                Course c = pmList.get(0);
                if("2".equals(c.getCtype())){
                    contentHolder.tvTitle2.setText(getImportantText(c.getActivity()));
                }else{
                    contentHolder.tvTitle2.setText(c.getActivity());
                }
            }else{
                contentHolder.tvTitle2.setText("");
                for(int i = 0; i< pmList.size();i++){
                    Course c = pmList.get(i);
                    if("2".equals(c.getCtype())){
                        contentHolder.tvTitle2.append(getImportantText((i+1)+"."+c.getActivity()));
                    }else{
                        contentHolder.tvTitle2.append((i+1)+"."+c.getActivity());
                    }
                    if(i != pmList.size() - 1){
                        contentHolder.tvTitle2.append("\n");
                    }
                }
            }
        }
    }

    private SpannableString getImportantText(String title) {
        // The first space carries the icon, and everything from index 1 to title length + 2 is
        // red. For "1.Art", the icon covers 0..1 and the red colour covers 1..7.
        SpannableString spanString = new SpannableString("  " + title);

        Drawable d = context.getResources().getDrawable(R.drawable.teach_icon_important);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        spanString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan span1 = new ForegroundColorSpan(context.getResources().getColor(R.color.maincolor_red));
        spanString.setSpan(span1, 1, title.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    @Override
    public int getItemCount() {
        // One row per CourseGroup, not per course.
        return mDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        CourseGroup courseGroup = mDatas.get(position);
        if (courseGroup.getType() == VIEWTYPE_GROUP) {
            // The contains check records each position once, since RecyclerView asks for view
            // types many times.
            if (!groupPosList.contains(position)) {
                groupPosList.add(position);
            }
        }
        return courseGroup.getType();
    }

    class ContentViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvDate;
        private final TextView tvTitle1;
        private final TextView tvTitle2;
        int position;

        public ContentViewHolder(View view) {
            super(view);
            tvDate = (TextView) view.findViewById(R.id.tv_course_history_date);
            tvTitle1 = (TextView) view.findViewById(R.id.tv_course_history_title1);
            tvTitle2 = (TextView) view.findViewById(R.id.tv_course_history_title2);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickLitener != null) {
                        // Uses the position stored at bind time to pick the group whose date is
                        // reported.
                        mOnItemClickLitener.onItemClick(v, mDatas.get(position).getDate());
                    }
                }
            });
        }
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvGroup;

        public GroupViewHolder(View view) {
            super(view);
            tvGroup = (TextView) view.findViewById(R.id.tv_course_history_group);
        }
    }

    // Groups consecutive courses of the same date into one item, split into morning and afternoon
    private void handleData() {
        mDatas.clear();

        // This starting group is never added to mDatas; it only gives the first course a date to
        // compare against.
        CourseGroup currentGroup = new CourseGroup();
        currentGroup.setDate("");
        for (int i = 0; i < courses.size(); i++) {
            Course course = courses.get(i);
            // Only consecutive courses with the same week_time share a group, so the dates A, A,
            // B, A produce three groups.
            if(currentGroup.getDate().equals(course.getWeek_time())){
                // Any meridiem other than "am", including null, goes to the afternoon list; the
                // new-group branch uses the same rule.
                if ("am".equals(course.getMeridiem())) {
                    currentGroup.getAmList().add(course);
                } else {
                    currentGroup.getPmList().add(course);
                }
            }else{
                currentGroup = new CourseGroup();
                if ("am".equals(course.getMeridiem())) {
                    currentGroup.getAmList().add(course);
                } else {
                    currentGroup.getPmList().add(course);
                }

                currentGroup.setDate(course.getWeek_time());
                // A new group takes its lines text and plan ID from its first course only.
                currentGroup.setLines(course.getLines());
                currentGroup.setPlan_id(course.getPlan_id());
                // Every row built here is a content row.
                currentGroup.setType(VIEWTYPE_CONTENT);
                mDatas.add(currentGroup);
            }
        }
    }

    /**
     * Call this after courses changes so that mDatas is rebuilt; courses is the caller's list and
     * is read again on each call.
     */
    public void notifyDataSetChangedOverride() {

        handleData();
        notifyDataSetChanged();
    }
}
